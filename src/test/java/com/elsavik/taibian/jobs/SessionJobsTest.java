package com.elsavik.taibian.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.AppTestSupport;
import com.elsavik.taibian.MainActivity;
import com.elsavik.taibian.OEMProgramMainActivity;
import com.elsavik.taibian.PhotosViewerActivity;
import com.elsavik.taibian.ProgramMainActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.bluecontroller.tools.BlueDataManager;
import com.elsavik.taibian.customViews.popupMenu.JAPopupMenu;
import com.elsavik.taibian.customViews.programViews.OEMSupportPage;
import com.elsavik.taibian.dataModels.ActivationInfo;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.dataModels.SupplierOemInfo;
import com.elsavik.taibian.dbHelpers.ActivationDBHelper;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.ProramDataManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;
import standin.tool.ToolStandIn;
import standin.tool.TpmsTool;

/**
 * The programming sessions (vehicle and OEM) and their pages (J15-J18, J21-J23), entered from the home screen with the
 * tool and server stand-ins. The server stand-in refuses every client, so all but the first test give DataManager an
 * allowed client through their own call before tapping OK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SessionJobsTest {
    private StandInServer server;
    private ToolStandIn tool;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        server = StandInServer.start().useForApp();
        server.resetData();
        tool = ToolStandIn.install();
    }

    /** Entering from the home screen: the server's client is refused; with an allowed one an indirect car gets only
     * the relearn text and a closed car is refused; no session opens. */
    @Test
    public void enteringRefusedFromHome() throws Exception {
        openHome();
        chooseCar("0010101");
        assertEquals(str(R.string.client_ban), tapOkForAlert());

        allowClient();
        chooseCar("0030101");
        assertEquals(str(R.string.only_study), tapOkForAlert());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agreed).performClick();
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("This vehicle has an indirect system (ABS wheel speed) and no sensors.\nSet"));

        chooseCar("0010102");
        assertEquals(str(R.string.car_not_available), tapOkForAlert());
    }

    /** J15: OK opens the vehicle session, which sends the car's LF and RF configurations to the tool. */
    @Test
    public void vehicleSessionSendsConfig() throws Exception {
        ProgramMainActivity session = openVehicleSession("0010101");
        assertEquals(lib("LfSendCfg/0101.cfg"), new String(tool.lfConfig(0x0101)));
        assertEquals(lib("LfSendCfg/0102.cfg"), new String(tool.lfConfig(0x0102)));
        assertEquals(lib("RfRecCfg/0201.cfg"), new String(tool.rfConfig()));
        assertTrue(text(session, R.id.navi_title).startsWith("Brand1\u2192Model11"));
    }

    /** J17: activation shows the sensor's ID, pressure and temperature on the wheel's row and saves it; a wheel with
     * no sensor answering gets the failure alert. */
    @Test
    public void activationShowsAndSavesSensor() throws Exception {
        ProgramMainActivity session = openVehicleSession("0010101");
        tap(session.findViewById(R.id.active_btn));
        assertTrue(waitFor(() -> !cellText(session, 1, R.id.cell_id).isEmpty(), 3000));
        TpmsTool.Sensor sensor = tool.sensors().get(0);
        assertEquals(sensor.idHex(), cellText(session, 1, R.id.cell_id));
        assertEquals(String.valueOf(sensor.pressureKpa), cellText(session, 1, R.id.cell_bar));
        assertEquals(String.valueOf(sensor.temperatureC), cellText(session, 1, R.id.cell_temperature));
        List<ActivationInfo> saved = new ActivationDBHelper(session, ActivationDBHelper.getDbFileName()).getActivationItems("0010101");
        assertEquals(1, saved.size());
        assertEquals(sensor.idHex(), saved.get(0).id);

        tool.setSensorsInRange(0);
        AppTestSupport.idle(300);
        tap(session.findViewById(R.id.active_btn));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message(ShadowDialog.getLatestDialog()).equals(str(R.string.activation_fails)), 3000));
        assertEquals("", cellText(session, 2, R.id.cell_id));
    }

    /** J18: the sensor check lists every sensor in range; with none it alerts. */
    @Test
    public void sensorCheckListsSensors() throws Exception {
        tool.setSensorsInRange(3);
        ProgramMainActivity session = openVehicleSession("0010101");
        tap(session.findViewById(R.id.check_btn));
        tap(session.findViewById(R.id.begin_btn));
        RecyclerView list = session.findViewById(R.id.recycle_view);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 3, 3000));
        AppTestSupport.idle(100);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.psn_tv)).getText().toString());
        }
        assertEquals(tool.sensorIds(), shown);

        tool.setSensorsInRange(0);
        tap(session.findViewById(R.id.begin_btn));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && message(ShadowDialog.getLatestDialog()).equals(str(R.string.sensor_not_detected)), 3000));
    }

    /** J16: OK on the OEM tab opens the OEM session: supplier and OEM in the title, the OEM's LF and RF
     * configurations sent to the tool, its remark shown. */
    @Test
    public void oemSessionSendsConfig() throws Exception {
        OEMProgramMainActivity session = openOemSession("DV-315B", "Delta Valve");
        assertEquals("Delta Valve", text(session, R.id.navi_title));
        assertEquals("OEM:DV-315B(315 Mhz)", text(session, R.id.navi_sub_title));
        assertEquals(lib("LfSendCfg/0103.cfg"), new String(tool.lfConfig(0x0103)));
        assertEquals(lib("RfRecCfg/0202.cfg"), new String(tool.rfConfig()));
        assertEquals("Valve stem in aluminium.", message(ShadowDialog.getLatestDialog()));
    }

    /** J21: the header menus switch the table to Psi, degrees F and decimal IDs. */
    @Test
    public void unitsRerenderTable() throws Exception {
        ProgramMainActivity session = openVehicleSession("0010101");
        tap(session.findViewById(R.id.active_btn));
        assertTrue(waitFor(() -> !cellText(session, 1, R.id.cell_id).isEmpty(), 3000));
        TpmsTool.Sensor sensor = tool.sensors().get(0);

        chooseUnit(session, R.id.ll_bar, "Psi");
        chooseUnit(session, R.id.ll_temperature, "\u2109");
        chooseUnit(session, R.id.ll_id, "ID(DEC)");
        assertEquals(String.format("%.1f", sensor.pressureKpa / 6.895f), cellText(session, 1, R.id.cell_bar));
        assertEquals(String.valueOf((int) (sensor.temperatureC * 1.8 + 32)), cellText(session, 1, R.id.cell_temperature));
        assertEquals(String.valueOf(Long.parseLong(sensor.idHex(), 16)), cellText(session, 1, R.id.cell_id));
        assertEquals("Psi", cellText(session, 0, R.id.cell_bar));
    }

    /** J22: the relearn page shows the car's procedure and OEM details; the OEM's name opens its photo. */
    @Test
    public void relearnTextAndOemPhoto() throws Exception {
        ProgramMainActivity session = openVehicleSession("0010101");
        session.findViewById(R.id.segment_item3).performClick();
        AppTestSupport.idle(300);
        assertEquals("1. Switch the ignition on.\n2. Trigger each sensor from front left, clockwise.\n3. The horn sounds after each wheel.",
                text(session, R.id.content_tv));
        assertEquals("Northwave Sensors", text(session, R.id.value_text1));
        assertEquals("433Mhz", text(session, R.id.value_text2));
        assertEquals("NW01/NW02", text(session, R.id.value_text5));

        ViewGroup oems = session.findViewById(R.id.oem_list_container);
        assertEquals("NW-433A", ((TextView) oems.getChildAt(0)).getText().toString());
        oems.getChildAt(0).performClick();
        Activity viewer = Robolectric.buildActivity(PhotosViewerActivity.class, shadowOf(session).getNextStartedActivity()).setup().get();
        ImageView photo = viewer.findViewById(R.id.photo_view);
        assertTrue(waitFor(() -> photo.getDrawable() != null, 5000));
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(24, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    /** J23: the OEM's support page lists the vehicles it fits; a closed one is refused, an open one opens its
     * vehicle session. */
    @Test
    public void oemSupportOpensVehicleSession() throws Exception {
        OEMProgramMainActivity oemSession = openOemSession("NW-433A", "Northwave Sensors");
        oemSession.findViewById(R.id.segment_item3).performClick();
        AppTestSupport.idle(300);
        View page = find(oemSession.getWindow().getDecorView(), OEMSupportPage.class);
        RecyclerView list = page.findViewById(R.id.recycle_view);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 3, 3000));
        AppTestSupport.idle(100);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.brand_tv)).getText() + " " + ((TextView) row.findViewById(R.id.model_tv)).getText());
        }
        assertEquals("[Aurora Alto, Aurora Alto, Aurora Avanti]", rows.toString());

        tap(list.getChildAt(1));
        tap(page.findViewById(R.id.enter_car_btn));
        assertEquals(str(R.string.car_not_available), message(ShadowDialog.getLatestDialog()));
        tap(list.getChildAt(0));
        tap(page.findViewById(R.id.enter_car_btn));
        Intent next = shadowOf(oemSession).getNextStartedActivity();
        ProgramMainActivity session = Robolectric.buildActivity(ProgramMainActivity.class, next).setup().get();
        AppTestSupport.idle(200);
        assertTrue(text(session, R.id.navi_title).startsWith("Aurora\u2192Alto"));
        assertEquals("2016-2020", text(session, R.id.navi_sub_title));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens a header menu of the activation table and picks a unit. */
    private static void chooseUnit(Activity session, int menu, String unit) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) session.findViewById(R.id.custom_table_view)).getChildAt(0);
        rows.getChildAt(0).findViewById(menu).performClick();
        AppTestSupport.idle(100);
        View popup = find(session.getWindow().getDecorView(), JAPopupMenu.class);
        ViewGroup cells = popup.findViewById(R.id.ll_container);
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (((TextView) cells.getChildAt(i).findViewById(R.id.text_view)).getText().toString().equals(unit)) {
                tap(cells.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no menu row " + unit);
    }

    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Chooses an OEM on the OEM tab as the OEM history hands it back. */
    private void chooseOem(String oem, String supplier) {
        ((ViewGroup) main.findViewById(R.id.tab_menu_view)).findViewById(R.id.menu_item2).performClick();
        AppTestSupport.idle(100);
        main.findViewById(R.id.history_right_item).performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        SupplierOemInfo info = new SupplierOemInfo();
        info.oem = oem;
        info.supplier = supplier;
        info.country_code = "EU";
        shadowOf(main).receiveResult(history, Activity.RESULT_OK, new Intent().putExtra("supplierOemInfo", info));
    }

    private OEMProgramMainActivity openOemSession(String oem, String supplier) throws Exception {
        openHome();
        allowClient();
        chooseOem(oem, supplier);
        tap(main.findViewById(R.id.oem_main_view).findViewById(R.id.ok_btn));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OEMProgramMainActivity.class.getName(), next.getComponent().getClassName());
        OEMProgramMainActivity session = Robolectric.buildActivity(OEMProgramMainActivity.class, next).setup().get();
        assertTrue(waitFor(() -> tool.rfConfig() != null, 10000));
        AppTestSupport.idle(200);
        return session;
    }

    /** Text of a view in row {@code row} of the activation table (row 0 is the header). */
    private static String cellText(Activity session, int row, int id) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) session.findViewById(R.id.custom_table_view)).getChildAt(0);
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The home screen with the tool paired in an earlier run: it connects, a server is chosen and the program data
     * downloaded. */
    private void openHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("preference", Context.MODE_PRIVATE).edit().putBoolean("has-show-privacy", true).commit();
        BlueDataManager.getInstance().setLocalName("TPMS-TOOL");
        BlueDataManager.getInstance().setAddress(tool.getAddress());
        int requests = server.requests().size();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the tool's board info gives the SN, then the server sheet opens
        assertTrue(waitFor(() -> !DataManager.getInstance().getSN().isEmpty() && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.list_view) != null, 10000));
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.list_view)).getChildAt(1).performClick();
        // the MCU check follows the program download; TpmsLib.bin is the last file the unzip writes
        assertTrue(waitFor(() -> server.requests().subList(requests, server.requests().size()).toString().contains("McuPath")
                && new File(ProramDataManager.getInstance().getTpmsLibPath()).exists(), 10000));
        Thread.sleep(200);
        AppTestSupport.idle(100);
    }

    /** Our own allowed client, as a server that accepts the tool would give (client_code of two bytes). */
    private static void allowClient() throws Exception {
        DataManager.getInstance().setClientInfo(new ClientInfo(new JSONObject(
                "{\"client_id\":\"7\",\"client_code\":\"43,D3\",\"state\":1,\"client_cancel_time\":1}")));
    }

    /** Chooses a car (brand num, model num, years num of the data package) as the compose history hands it back. */
    private void chooseCar(String carCode) {
        main.findViewById(R.id.history_right_item).performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        ComposeInfo info = new ComposeInfo();
        info.brand_num = carCode.substring(0, 3);
        info.model_num = carCode.substring(3, 5);
        info.years_num = carCode.substring(5, 7);
        info.brand_id = String.valueOf(Integer.parseInt(info.brand_num));
        info.model_id = info.brand_id + Integer.parseInt(info.model_num);
        info.years_id = info.model_id + Integer.parseInt(info.years_num);
        info.brand_name = "Brand" + info.brand_id;
        info.model_name = "Model" + info.model_id;
        info.years_name = "Years" + info.years_id;
        info.country_code = "EU";
        shadowOf(main).receiveResult(history, Activity.RESULT_OK, new Intent().putExtra("compose_info", info));
    }

    private String tapOkForAlert() {
        Dialog before = ShadowDialog.getLatestDialog();
        tap(main.findViewById(R.id.enter_main_view).findViewById(R.id.ok_btn));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert != before && alert.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        return message(alert);
    }

    private ProgramMainActivity openVehicleSession(String carCode) throws Exception {
        openHome();
        allowClient();
        chooseCar(carCode);
        tap(main.findViewById(R.id.enter_main_view).findViewById(R.id.ok_btn));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProgramMainActivity.class.getName(), next.getComponent().getClassName());
        ProgramMainActivity session = Robolectric.buildActivity(ProgramMainActivity.class, next).setup().get();
        assertTrue(waitFor(() -> tool.rfConfig() != null, 10000));
        AppTestSupport.idle(200);
        return session;
    }

    private static String lib(String name) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/server-data/program/lib/" + name).toPath()));
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialo_content)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        AppTestSupport.idle(150);
    }

    /** Runs the main looper, its clock moving on, until the condition holds; HTTP threads post back meanwhile. */
    private static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            AppTestSupport.idle(50);
            Thread.sleep(5);
        }
        return true;
    }
}
