package com.elsavik.taibian.jobs;

import static com.elsavik.taibian.AppTestSupport.chooseInSheet;
import static com.elsavik.taibian.AppTestSupport.connectListedTool;
import static com.elsavik.taibian.AppTestSupport.connected;
import static com.elsavik.taibian.AppTestSupport.message;
import static com.elsavik.taibian.AppTestSupport.openHome;
import static com.elsavik.taibian.AppTestSupport.row;
import static com.elsavik.taibian.AppTestSupport.shown;
import static com.elsavik.taibian.AppTestSupport.startNext;
import static com.elsavik.taibian.AppTestSupport.string;
import static com.elsavik.taibian.AppTestSupport.tap;
import static com.elsavik.taibian.AppTestSupport.text;
import static com.elsavik.taibian.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.elsavik.taibian.AddDevicesActivity;
import com.elsavik.taibian.AppTestSupport;
import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.actionsheet.CustomActionSheet;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.dialogs.UpdateAlertDialog;
import com.elsavik.taibian.enums.HomePopupMenuId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;

import standin.server.StandInServer;
import standin.tool.ToolStandIn;

/** J6-J9: the tool's firmware, connection, status and sleep time, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeviceJobsTest {
    private ToolStandIn tool;
    /**
     * Open screens with the top at the head. The home screen stays at the bottom, which getLast
     * reads.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        StandInServer.start().useForApp().resetData();
        tool = ToolStandIn.install();
        // the terms were agreed on an earlier start
        stack.push(openHome(true));
    }

    @After
    public void tearDown() {
        while (!stack.isEmpty()) {
            // Top screen first, each through pause, stop and destroy.
            stack.pop().pause().stop().destroy();
        }
    }

    /** J6: the MCU screen offers the device screen while no tool is connected; connected, the check offers
     * the server's firmware, which is downloaded and flashed until the tool accepts it. */
    @Test
    public void mcuUpdateFlashesTool() throws Exception {
        // An action sheet is up once the home screen opens. Row 1 is chosen before the menu is
        // used.
        waitUntil(() -> shown(CustomActionSheet.class) != null);
        chooseInSheet(1);
        Activity updates = openMenu(HomePopupMenuId.MenuIdUpdate);
        waitUntil(() -> row(updates, 0) != null);
        Activity mcu = open(() -> tap(row(updates, 0)));
        tap(mcu.findViewById(R.id.ok_btn));
        // With no tool connected, the MCU button alerts instead of checking.
        assertEquals(string(R.string.request_bluetooth_connect), alertMessage());
        // The alert's confirm button opens the device screen.
        AddDevicesActivity devices = (AddDevicesActivity) open(() -> shown(AlertDialog.class).findViewById(R.id.btn_agreed).performClick());

        // connected, the home screen's checks end in the same offer, declined here
        connectListedTool(devices, tool);
        // Once connected, the offer comes without pressing ok again. Declining it must still let
        // the MCU screen check again.
        waitUntil(() -> mcuOffer() != null);
        mcuOffer().findViewById(R.id.btn_cancel).performClick();
        back();
        tap(mcu.findViewById(R.id.ok_btn));
        waitUntil(() -> mcuOffer() != null);
        mcuOffer().findViewById(R.id.btn_agreed).performClick();
        // Polls until the flash ends in the success alert.
        waitUntil(() -> string(R.string.mcu_update_success).equals(alertMessage()));
    }

    /** J7: the device screen lists the tool, connects and disconnects it; the home screen reconnects it on
     * return only while auto-connect is on. "My device" needs a connection. */
    @Test
    public void connectAndDisconnectThroughDeviceScreen() throws Exception {
        AddDevicesActivity devices = openDevices();
        // cell_item2 only toasts while no tool is connected.
        row(devices, 0).findViewById(R.id.cell_item2).performClick();
        assertEquals(string(R.string.bluetooth_not_connected), ShadowToast.getTextOfLatestToast());
        connectListedTool(devices, tool);
        assertEquals(R.mipmap.icon_connected, homeBleIcon());

        row(devices, 0).findViewById(R.id.diconnect_btn).performClick();
        waitUntil(() -> !connected(devices) && !tool.isConnected());
        // The extra second gives any reconnect time to run; the tool must still be disconnected.
        AppTestSupport.idle(1000);
        assertFalse(tool.isConnected());
        assertEquals(R.mipmap.icon_not_connect, homeBleIcon());
        // a disconnect the user asked for neither alerts nor closes the screen
        assertNull(alertMessage());
        assertFalse(devices.isFinishing());
        // Back on the home screen with auto-connect still on, the tool must reconnect.
        back();
        waitUntil(tool::isConnected);

        AddDevicesActivity again = openDevices();
        waitUntil(() -> connected(again));
        // The switch is toggled before this disconnect. After that, two seconds on the home screen
        // must not bring the tool back.
        row(again, 0).findViewById(R.id.switch_btn).performClick();
        row(again, 0).findViewById(R.id.diconnect_btn).performClick();
        waitUntil(() -> !connected(again));
        back();
        AppTestSupport.idle(2000);
        assertFalse(tool.isConnected());
        assertEquals(R.mipmap.icon_not_connect, homeBleIcon());
    }

    /** J8: once connected the home bar shows the tool's battery, and "my device" its board info. */
    @Test
    public void batteryAndBoardInfoOfConnectedTool() throws Exception {
        // Level 3 and charging are set before connecting, so the first report already shows them.
        tool.setBattery(3, true);
        AddDevicesActivity devices = openDevices();
        connectListedTool(devices, tool);
        View battery = stack.getLast().get().findViewById(R.id.battery_view);
        waitUntil(() -> battery.getVisibility() == View.VISIBLE);
        assertEquals(R.mipmap.icon_bat_3, shadowOf(((ImageView) battery.findViewById(R.id.battery_iv)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, battery.findViewById(R.id.charging_iv).getVisibility());

        Activity board = open(() -> row(devices, 0).findViewById(R.id.cell_item2).performClick());
        // Waiting for row 7 means every row is filled before rows 1, 5 and 6 are read.
        waitUntil(() -> row(board, 7) != null);
        assertEquals(tool.getAppVersion(), text(row(board, 1), R.id.cell_content_tv));
        assertEquals("A9200", text(row(board, 5), R.id.cell_content_tv));
        assertEquals(tool.getSerialNumber(), text(row(board, 6), R.id.cell_content_tv));
    }

    /** J9: the sleep row alerts while no tool is connected; connected, it shows the tool's time and sets a new one. */
    @Test
    public void sleepTimeThroughSettings() throws Exception {
        Activity settings = openMenu(HomePopupMenuId.MenuIdSetting);
        // Row 2 is the sleep row.
        waitUntil(() -> row(settings, 2) != null);
        tap(row(settings, 2));
        assertEquals(string(R.string.bluetooth_not_connected), alertMessage());
        back();

        connectListedTool(openDevices(), tool);
        back();
        Activity connectedSettings = openMenu(HomePopupMenuId.MenuIdSetting);
        // Once connected, the row shows the tool's current time, ten_min.
        waitUntil(() -> string(R.string.ten_min).equals(text(row(connectedSettings, 2), R.id.cell_content_tv)));
        tap(row(connectedSettings, 2));
        // Sheet row 3 sets thirty minutes. The tool must then hold 30.
        chooseInSheet(3);
        waitUntil(() -> string(R.string.thirty_min).equals(text(row(connectedSettings, 2), R.id.cell_content_tv)));
        assertEquals(30, tool.getSleepValue());
    }

    // ---------------------------------------------------------------- helpers

    /** The home bar's Bluetooth button opens the device screen. */
    private AddDevicesActivity openDevices() throws Exception {
        return (AddDevicesActivity) open(() -> top().findViewById(R.id.ble_right_item).performClick());
    }

    private int homeBleIcon() {
        ImageView icon = stack.getLast().get().findViewById(R.id.ble_iv);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The home screen's menu (its left bar button) and a tap on one of its rows. */
    private Activity openMenu(HomePopupMenuId id) throws Exception {
        return open(() -> AppTestSupport.openMenu(top(), id));
    }

    private static UpdateAlertDialog mcuOffer() {
        UpdateAlertDialog offer = shown(UpdateAlertDialog.class);
        // Only an UpdateAlertDialog titled mcu_new_version_update counts; any other offer gives
        // null.
        boolean mcu = offer != null && string(R.string.mcu_new_version_update).equals(text(offer.getWindow().getDecorView(), R.id.dialog_title));
        return mcu ? offer : null;
    }

    private static String alertMessage() {
        AlertDialog alert = shown(AlertDialog.class);
        // null when no alert is showing.
        return alert == null ? null : message(alert);
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** Does what starts the next screen on the top one and brings that screen up over it. */
    private Activity open(Runnable action) throws Exception {
        // The idle lets the action start its screen before startNext looks for it. The top pauses
        // before the next screen comes up and stops after.
        action.run();
        AppTestSupport.idle(400);
        stack.peek().pause();
        ActivityController<? extends Activity> next = startNext(top());
        stack.peek().stop();
        stack.push(next);
        AppTestSupport.idle(100);
        return next.get();
    }

    /** The top screen closes and the one under it comes back. */
    private void back() {
        // The reverse order: the closing screen pauses, the one under it restarts and resumes,
        // then the closing one stops and is destroyed.
        ActivityController<? extends Activity> closing = stack.pop();
        closing.pause();
        stack.peek().restart().start().resume();
        closing.stop().destroy();
        AppTestSupport.idle(100);
    }
}
