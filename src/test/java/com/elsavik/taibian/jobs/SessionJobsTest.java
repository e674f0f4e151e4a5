package com.elsavik.taibian.jobs;

import static com.elsavik.taibian.AppTestSupport.alertShown;
import static com.elsavik.taibian.AppTestSupport.allowClient;
import static com.elsavik.taibian.AppTestSupport.chooseCar;
import static com.elsavik.taibian.AppTestSupport.chooseFromHistory;
import static com.elsavik.taibian.AppTestSupport.find;
import static com.elsavik.taibian.AppTestSupport.message;
import static com.elsavik.taibian.AppTestSupport.openConnectedHome;
import static com.elsavik.taibian.AppTestSupport.openSession;
import static com.elsavik.taibian.AppTestSupport.openVehicleSession;
import static com.elsavik.taibian.AppTestSupport.startNext;
import static com.elsavik.taibian.AppTestSupport.string;
import static com.elsavik.taibian.AppTestSupport.tap;
import static com.elsavik.taibian.AppTestSupport.text;
import static com.elsavik.taibian.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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
import com.elsavik.taibian.customViews.programViews.OEMSupportPage;
import com.elsavik.taibian.customViews.programViews.ProgrammingPage;
import com.elsavik.taibian.dataModels.ActivationInfo;
import com.elsavik.taibian.dataModels.SupplierOemInfo;
import com.elsavik.taibian.dbHelpers.ActivationDBHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
     * the relearn text, a closed car is refused and a car without an OEM gets the config error; no session opens. */
    @Test
    public void enteringRefusedFromHome() throws Exception {
        String oems = new String(Files.readAllBytes(new File("stubs/server-data/program/package/Europe/oem.json").toPath()));
        server.setData("program/package/Europe/oem.json", oems.replace("\"0010201\"", "\"0099901\""));
        main = openConnectedHome(server, tool);
        chooseCar(main, "0010101");
        assertEquals(string(R.string.client_ban), tapOkForAlert());

        allowClient();
        chooseCar(main, "0030101");
        assertEquals(string(R.string.only_study), tapOkForAlert());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agreed).performClick();
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("This vehicle has an indirect system (ABS wheel speed) and no sensors.\nSet"));

        chooseCar(main, "0010102");
        assertEquals(string(R.string.car_not_available), tapOkForAlert());
        // an open car that no OEM names
        chooseCar(main, "0010201");
        assertEquals(string(R.string.oem_config_error), tapOkForAlert());
    }

    /** J15: OK opens the vehicle session, which sends the car's LF and RF configurations to the tool. */
    @Test
    public void vehicleSessionSendsConfig() throws Exception {
        ProgramMainActivity session = openVehicleSession(server, tool, "0010101");
        assertEquals(lib("LfSendCfg/0101.cfg"), new String(tool.lfConfig(0x0101)));
        assertEquals(lib("LfSendCfg/0102.cfg"), new String(tool.lfConfig(0x0102)));
        assertEquals(lib("RfRecCfg/0201.cfg"), new String(tool.rfConfig()));
        assertTrue(text(session, R.id.navi_title).startsWith("Brand1\u2192Model11"));
    }

    /** J17: activation shows the sensor's ID, pressure and temperature on the wheel's row and saves it; a wheel with
     * no sensor answering gets the failure alert. Each wheel keeps its own answer and record. */
    @Test
    public void activationShowsAndSavesSensor() throws Exception {
        ProgramMainActivity session = openVehicleSession(server, tool, "0010101");
        TpmsTool.Sensor sensor = activate(session);
        assertEquals(sensor.idHex(), cellText(session, 1, R.id.cell_id));
        assertEquals(String.valueOf(sensor.pressureKpa), cellText(session, 1, R.id.cell_bar));
        assertEquals(String.valueOf(sensor.temperatureC), cellText(session, 1, R.id.cell_temperature));
        List<ActivationInfo> saved = new ActivationDBHelper(session, ActivationDBHelper.getDbFileName()).getActivationItems("0010101");
        assertEquals(1, saved.size());
        assertEquals(sensor.idHex(), saved.get(0).id);

        tool.setSensorsInRange(0);
        AppTestSupport.idle(300);
        tap(session.findViewById(R.id.active_btn));
        assertTrue(waitFor(() -> alertShown(string(R.string.activation_fails)), 3000));
        assertEquals("", cellText(session, 2, R.id.cell_id));

        // a tyre tapped while a wheel activates leaves the answer on that wheel; activating the first wheel again
        // saves over its own record only
        tool.setSensorsInRange(1);
        AppTestSupport.idle(300);
        tap(session.findViewById(R.id.active_btn));
        session.findViewById(R.id.car_tire_left_top).performClick();
        assertTrue(waitFor(() -> !cellText(session, 2, R.id.cell_id).isEmpty(), 3000));
        assertEquals(sensor.idHex(), cellText(session, 1, R.id.cell_id));
        String second = tool.sensors().get(0).idHex();
        AppTestSupport.idle(300);
        session.findViewById(R.id.car_tire_left_top).performClick();
        tap(session.findViewById(R.id.active_btn));
        assertTrue(waitFor(() -> cellText(session, 1, R.id.cell_id).equals(tool.sensors().get(0).idHex()), 3000));
        List<String> ids = new ArrayList<>();
        for (ActivationInfo info : new ActivationDBHelper(session, ActivationDBHelper.getDbFileName()).getActivationItems("0010101")) {
            ids.add(info.id);
        }
        assertEquals(Arrays.asList(tool.sensors().get(0).idHex(), second), ids);
    }

    /** J18: the sensor check lists every sensor in range; with none it alerts. */
    @Test
    public void sensorCheckListsSensors() throws Exception {
        tool.setSensorsInRange(3);
        ProgramMainActivity session = openVehicleSession(server, tool, "0010101");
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
        assertTrue(waitFor(() -> alertShown(string(R.string.sensor_not_detected)), 3000));
    }

    /** J16: OK on the OEM tab opens the OEM session: supplier and OEM in the title, the OEM's LF and RF
     * configurations sent to the tool, its remark shown. */
    @Test
    public void oemSessionSendsConfig() throws Exception {
        // the same OEM name stands first under another supplier too; the chosen supplier's entry is the one used
        JSONArray oems = new JSONArray(new String(Files.readAllBytes(new File("stubs/server-data/program/package/Europe/oem.json").toPath())));
        JSONArray shared = new JSONArray().put(new JSONObject(oems.getJSONObject(0).toString()).put("oem", "DV-315B"));
        for (int i = 0; i < oems.length(); i++) {
            shared.put(oems.get(i));
        }
        server.setData("program/package/Europe/oem.json", shared.toString());
        OEMProgramMainActivity session = openOemSession("DV-315B", "Delta Valve");
        assertEquals("Delta Valve", text(session, R.id.navi_title));
        assertEquals("OEM:DV-315B(315 Mhz)", text(session, R.id.navi_sub_title));
        assertEquals(lib("LfSendCfg/0103.cfg"), new String(tool.lfConfig(0x0103)));
        assertEquals(lib("RfRecCfg/0202.cfg"), new String(tool.rfConfig()));
        assertEquals("Valve stem in aluminium.", message(ShadowDialog.getLatestDialog()));
    }

    /** J21: the header menus switch the table to Psi, degrees F and decimal IDs; the programming page follows. */
    @Test
    public void unitsRerenderTable() throws Exception {
        ProgramMainActivity session = openVehicleSession(server, tool, "0010101");
        TpmsTool.Sensor sensor = activate(session);

        chooseUnit(session, R.id.ll_bar, "Psi");
        chooseUnit(session, R.id.ll_temperature, "\u2109");
        chooseUnit(session, R.id.ll_id, "ID(DEC)");
        assertEquals(String.format("%.1f", sensor.pressureKpa / 6.895f), cellText(session, 1, R.id.cell_bar));
        assertEquals(String.valueOf((int) (sensor.temperatureC * 1.8 + 32)), cellText(session, 1, R.id.cell_temperature));
        assertEquals(String.valueOf(Long.parseLong(sensor.idHex(), 16)), cellText(session, 1, R.id.cell_id));
        assertEquals("Psi", cellText(session, 0, R.id.cell_bar));

        // the programming page redraws in ID(DEC) too, rows without an ID yet included
        session.findViewById(R.id.segment_item2).performClick();
        AppTestSupport.idle(300);
        View page = find(session.getWindow().getDecorView(), ProgrammingPage.class);
        List<String> rows = AppTestSupport.texts(page.findViewById(R.id.custom_table_view));
        assertEquals(Arrays.asList("Front left", "", String.valueOf(Long.parseLong(sensor.idHex(), 16)), "Front right", "", ""),
                rows.subList(rows.indexOf("Front left"), rows.indexOf("Front right") + 3));
    }

    /** J22: the relearn page shows the car's procedure and OEM details; the OEM's name opens its photo. */
    @Test
    public void relearnTextAndOemPhoto() throws Exception {
        ProgramMainActivity session = openVehicleSession(server, tool, "0010101");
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
        Activity viewer = (PhotosViewerActivity) startNext(session).get();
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
        assertEquals(string(R.string.car_not_available), message(ShadowDialog.getLatestDialog()));
        tap(list.getChildAt(0));
        tap(page.findViewById(R.id.enter_car_btn));
        ProgramMainActivity session = (ProgramMainActivity) startNext(oemSession).get();
        AppTestSupport.idle(200);
        assertTrue(text(session, R.id.navi_title).startsWith("Aurora\u2192Alto"));
        assertEquals("2016-2020", text(session, R.id.navi_sub_title));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens a header menu of the activation table and picks a unit. */
    private static void chooseUnit(Activity session, int menu, String unit) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) session.findViewById(R.id.custom_table_view)).getChildAt(0);
        AppTestSupport.chooseInHeader(rows.getChildAt(0), menu, unit);
    }

    /** Chooses an OEM on the OEM tab as the OEM history hands it back. */
    private void chooseOem(String oem, String supplier) {
        ((ViewGroup) main.findViewById(R.id.tab_menu_view)).findViewById(R.id.menu_item2).performClick();
        AppTestSupport.idle(100);
        SupplierOemInfo info = new SupplierOemInfo();
        info.oem = oem;
        info.supplier = supplier;
        info.country_code = "EU";
        chooseFromHistory(main, new Intent().putExtra("supplierOemInfo", info));
    }

    private OEMProgramMainActivity openOemSession(String oem, String supplier) throws Exception {
        main = openConnectedHome(server, tool);
        allowClient();
        chooseOem(oem, supplier);
        return openSession(main, R.id.oem_main_view, OEMProgramMainActivity.class, tool);
    }

    /** Activates the front left wheel and returns its sensor once the wheel's row shows it. */
    private TpmsTool.Sensor activate(ProgramMainActivity session) {
        tap(session.findViewById(R.id.active_btn));
        assertTrue(waitFor(() -> !cellText(session, 1, R.id.cell_id).isEmpty(), 3000));
        return tool.sensors().get(0);
    }

    /** Text of a view in row {@code row} of the activation table (row 0 is the header). */
    private static String cellText(Activity session, int row, int id) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) session.findViewById(R.id.custom_table_view)).getChildAt(0);
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    private String tapOkForAlert() {
        Dialog before = ShadowDialog.getLatestDialog();
        tap(main.findViewById(R.id.enter_main_view).findViewById(R.id.ok_btn));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert != before && alert.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        return message(alert);
    }

    private static String lib(String name) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/server-data/program/lib/" + name).toPath()));
    }
}
