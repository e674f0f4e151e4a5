package com.elsavik.taibian.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.AddDevicesActivity;
import com.elsavik.taibian.AppTestSupport;
import com.elsavik.taibian.MainActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.HomePopupMenu;
import com.elsavik.taibian.customViews.actionsheet.CustomActionSheet;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.dialogs.UpdateAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;
import standin.tool.ToolStandIn;

/** J6-J9: the tool's firmware, connection, status and sleep time, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeviceJobsTest {
    private ToolStandIn tool;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        StandInServer.start().useForApp().resetData();
        tool = ToolStandIn.install();
        // the terms were agreed on an earlier start
        RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE)
                .edit().putBoolean("has-show-privacy", true).commit();
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        AppTestSupport.idle(100);
    }

    @After
    public void tearDown() {
        while (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
    }

    /** J6: the MCU screen offers the device screen while no tool is connected; connected, the check offers
     * the server's firmware, which is downloaded and flashed until the tool accepts it. */
    @Test
    public void mcuUpdateFlashesTool() throws Exception {
        until(() -> shown(CustomActionSheet.class) != null);
        ((ViewGroup) shown(CustomActionSheet.class).findViewById(R.id.list_view)).getChildAt(1).performClick();
        Activity updates = openMenu(1);
        until(() -> row(updates, 0) != null);
        Activity mcu = open(() -> tap(row(updates, 0)));
        tap(mcu.findViewById(R.id.ok_btn));
        assertEquals(string(R.string.request_bluetooth_connect), alertMessage());
        AddDevicesActivity devices = (AddDevicesActivity) open(() -> shown(AlertDialog.class).findViewById(R.id.btn_agreed).performClick());

        // connected, the home screen's checks end in the same offer, declined here
        connect(devices);
        until(() -> mcuOffer() != null);
        mcuOffer().findViewById(R.id.btn_cancel).performClick();
        back();
        tap(mcu.findViewById(R.id.ok_btn));
        until(() -> mcuOffer() != null);
        mcuOffer().findViewById(R.id.btn_agreed).performClick();
        until(() -> string(R.string.mcu_update_success).equals(alertMessage()));
    }

    /** J7: the device screen lists the tool, connects and disconnects it; the home screen reconnects it on
     * return only while auto-connect is on. "My device" needs a connection. */
    @Test
    public void connectAndDisconnectThroughDeviceScreen() throws Exception {
        AddDevicesActivity devices = openDevices();
        row(devices, 0).findViewById(R.id.cell_item2).performClick();
        assertEquals(string(R.string.bluetooth_not_connected), ShadowToast.getTextOfLatestToast());
        connect(devices);
        assertEquals(R.mipmap.icon_connected, homeBleIcon());

        row(devices, 0).findViewById(R.id.diconnect_btn).performClick();
        until(() -> !connected(devices) && !tool.isConnected());
        AppTestSupport.idle(1000);
        assertFalse(tool.isConnected());
        assertEquals(R.mipmap.icon_not_connect, homeBleIcon());
        // a disconnect the user asked for neither alerts nor closes the screen
        assertNull(alertMessage());
        assertFalse(devices.isFinishing());
        back();
        until(tool::isConnected);

        AddDevicesActivity again = openDevices();
        until(() -> connected(again));
        row(again, 0).findViewById(R.id.switch_btn).performClick();
        row(again, 0).findViewById(R.id.diconnect_btn).performClick();
        until(() -> !connected(again));
        back();
        AppTestSupport.idle(2000);
        assertFalse(tool.isConnected());
        assertEquals(R.mipmap.icon_not_connect, homeBleIcon());
    }

    /** J8: once connected the home bar shows the tool's battery, and "my device" its board info. */
    @Test
    public void batteryAndBoardInfoOfConnectedTool() throws Exception {
        tool.setBattery(3, true);
        AddDevicesActivity devices = openDevices();
        connect(devices);
        View battery = stack.getLast().get().findViewById(R.id.battery_view);
        until(() -> battery.getVisibility() == View.VISIBLE);
        assertEquals(R.mipmap.icon_bat_3, shadowOf(((ImageView) battery.findViewById(R.id.battery_iv)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, battery.findViewById(R.id.charging_iv).getVisibility());

        Activity board = open(() -> row(devices, 0).findViewById(R.id.cell_item2).performClick());
        until(() -> row(board, 7) != null);
        assertEquals(tool.getAppVersion(), text(row(board, 1), R.id.cell_content_tv));
        assertEquals("A9200", text(row(board, 5), R.id.cell_content_tv));
        assertEquals(tool.getSerialNumber(), text(row(board, 6), R.id.cell_content_tv));
    }

    /** J9: the sleep row alerts while no tool is connected; connected, it shows the tool's time and sets a new one. */
    @Test
    public void sleepTimeThroughSettings() throws Exception {
        Activity settings = openMenu(3);
        until(() -> row(settings, 2) != null);
        tap(row(settings, 2));
        assertEquals(string(R.string.bluetooth_not_connected), alertMessage());
        back();

        connect(openDevices());
        back();
        Activity connectedSettings = openMenu(3);
        until(() -> string(R.string.ten_min).equals(text(row(connectedSettings, 2), R.id.cell_content_tv)));
        tap(row(connectedSettings, 2));
        ViewGroup choices = shown(CustomActionSheet.class).findViewById(R.id.list_view);
        choices.getChildAt(3).performClick();
        until(() -> string(R.string.thirty_min).equals(text(row(connectedSettings, 2), R.id.cell_content_tv)));
        assertEquals(30, tool.getSleepValue());
    }

    // ---------------------------------------------------------------- helpers

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The home bar's Bluetooth button opens the device screen. */
    private AddDevicesActivity openDevices() throws Exception {
        return (AddDevicesActivity) open(() -> top().findViewById(R.id.ble_right_item).performClick());
    }

    /** Connects the first tool the device screen lists. */
    private void connect(AddDevicesActivity devices) throws Exception {
        until(() -> row(devices, 1) != null);
        assertEquals(tool.getName(), text(row(devices, 1), R.id.name_tv));
        row(devices, 1).findViewById(R.id.connect_btn).performClick();
        until(() -> connected(devices) && tool.isConnected());
    }

    private static boolean connected(AddDevicesActivity devices) {
        return string(R.string.ble_status_connected).equals(text(row(devices, 0), R.id.status_tv));
    }

    private int homeBleIcon() {
        ImageView icon = stack.getLast().get().findViewById(R.id.ble_iv);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The home screen's menu (its left bar button) and a tap on one of its rows. */
    private Activity openMenu(int index) throws Exception {
        return open(() -> {
            top().findViewById(R.id.navi_left_item).performClick();
            AppTestSupport.idle(400);
            ViewGroup decor = (ViewGroup) top().getWindow().getDecorView();
            HomePopupMenu menu = null;
            for (int i = 0; i < decor.getChildCount(); i++) {
                if (decor.getChildAt(i) instanceof HomePopupMenu) {
                    menu = (HomePopupMenu) decor.getChildAt(i);
                }
            }
            View header = menu.findViewById(R.id.header_view);
            float rowHeight = 54 * top().getResources().getDisplayMetrics().density;
            tap(menu.getChildAt(0), 20, header.getHeight() + (index + 0.5f) * rowHeight);
        });
    }

    private static UpdateAlertDialog mcuOffer() {
        UpdateAlertDialog offer = shown(UpdateAlertDialog.class);
        boolean mcu = offer != null && string(R.string.mcu_new_version_update).equals(text(offer.getWindow().getDecorView(), R.id.dialog_title));
        return mcu ? offer : null;
    }

    private static String alertMessage() {
        AlertDialog alert = shown(AlertDialog.class);
        return alert == null ? null : ((TextView) alert.findViewById(R.id.dialo_content)).getText().toString();
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** Does what starts the next screen on the top one and brings that screen up over it. */
    @SuppressWarnings("unchecked")
    private Activity open(Runnable action) throws Exception {
        action.run();
        AppTestSupport.idle(400);
        Intent intent = shadowOf(top()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.peek().pause();
        ActivityController<? extends Activity> next = Robolectric.buildActivity(c, intent).setup();
        stack.peek().stop();
        stack.push(next);
        AppTestSupport.idle(100);
        return next.get();
    }

    /** The top screen closes and the one under it comes back. */
    private void back() {
        ActivityController<? extends Activity> closing = stack.pop();
        closing.pause();
        stack.peek().restart().start().resume();
        closing.stop().destroy();
        AppTestSupport.idle(100);
    }

    /** Lets simulated time run (the tool's replies, timers) while background threads answer (HTTP). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            AppTestSupport.idle(50);
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A finger tap at a point of a view that reacts to touches rather than clicks. */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                found = (T) d;
            }
        }
        return found;
    }
}
