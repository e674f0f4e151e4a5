package com.elsavik.taibian.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsavik.taibian.AppTestSupport;
import com.elsavik.taibian.ProgramMainActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.customViews.programViews.AutoCreatePage;
import com.elsavik.taibian.customViews.programViews.ProgrammingCell;
import com.elsavik.taibian.customViews.programViews.ProgrammingPage;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.dataModels.ProgramInfo;
import com.elsavik.taibian.dataModels.ServerInfo;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.OEMManager;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.tools.Utils;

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
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;
import standin.tool.ToolStandIn;
import standin.tool.TpmsTool;

/** J19 program one sensor (new and copy modes) and J20 auto-create, in a vehicle session. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProgramJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ToolStandIn tool;
    private ProgramMainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        server = StandInServer.start().useForApp();
        tool = ToolStandIn.install();
    }

    /** J19 new mode: the typed ID goes to the sensor, the bin the tool asks for is sent first. */
    @Test
    public void programNewId() throws Exception {
        View page = openProgrammingPage();
        Dialog input = openInputDialog(page);
        for (char c : "1A2B3C4D".toCharArray()) {
            tapKey(input, c);
        }
        click(input, R.id.btn_agreed);
        click(ShadowDialog.getLatestDialog(), R.id.btn_agreed);
        assertTrue(await(() -> "1A2B3C4D".equals(tool.sensorIds().get(0)), 15000));
        AppTestSupport.idle(500);

        assertTrue(server.requests().toString().contains("action=OemBin"));
        assertTrue(tool.hasSensorBin(0x1A01));
        assertEquals(1, programFrame()[13]);
        assertEquals("1A2B3C4D", rowId(page, 1));
        assertTrue(await(() -> logged(2, "1A2B3C4D"), 5000));
    }

    /** J19 copy mode: the ID activated on the row is copied with the copy key (mode 02). */
    @Test
    public void programCopiedId() throws Exception {
        openSession();
        View activation = activity.findViewById(R.id.active_btn);
        tap(activation);
        assertTrue(await(() -> tool.frames().size() > 0 && lastCmd() == 0x1101, 3000));
        AppTestSupport.idle(1000);
        String activated = tool.sensorIds().get(0);

        View page = openProgrammingPage();
        Dialog input = openInputDialog(page);
        click(input, R.id.copy_btn);
        click(input, R.id.btn_agreed);
        click(ShadowDialog.getLatestDialog(), R.id.btn_agreed);
        assertTrue(await(() -> tool.sensors().get(0).firmware == 0x1A01, 15000));
        AppTestSupport.idle(500);

        assertEquals(2, programFrame()[13]);
        assertEquals(activated, rowId(page, 1));
        assertTrue(await(() -> logged(3, activated), 5000));
    }

    /** J19 checks in the input dialog: an empty field and an ID beyond the OEM's 8 hex digits. */
    @Test
    public void inputRefusesEmptyAndOutOfRange() throws Exception {
        View page = openProgrammingPage();
        Dialog input = openInputDialog(page);
        click(input, R.id.btn_agreed);
        assertTrue(input.isShowing());
        assertEquals(app.getString(R.string.enter_sensor_id), snackbarText(input));

        for (char c : "123456789".toCharArray()) {
            tapKey(input, c);
        }
        assertEquals("12345678", ((TextView) input.findViewById(R.id.edit_text)).getText().toString());
        assertEquals(app.getString(R.string.input_is_out_of_range_hex).replaceAll("N", "8"), snackbarText(input));
    }

    /** J19 area check: a sensor whose area byte the client may not program is refused and cancelled. */
    @Test
    public void areaMismatchRefused() throws Exception {
        tool.setArea(0x55);
        String before = tool.sensorIds().get(0);
        View page = openProgrammingPage();
        Dialog input = openInputDialog(page);
        for (char c : "1A2B3C4D".toCharArray()) {
            tapKey(input, c);
        }
        click(input, R.id.btn_agreed);
        click(ShadowDialog.getLatestDialog(), R.id.btn_agreed);
        assertTrue(await(() -> lastCmd() == 0x1104, 15000));
        AppTestSupport.idle(2000);

        assertEquals(before, tool.sensorIds().get(0));
        View row = row(page, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.status_view).getVisibility());
        assertEquals(app.getString(R.string.area_id_not_match), ((TextView) row.findViewById(R.id.status_tv)).getText().toString());
    }

    /** J20 auto-create: every blank sensor in range is programmed and the result page lists the IDs. */
    @Test
    public void autoCreateListsNewIds() throws Exception {
        tool.setSensorsInRange(3);
        List<String> ids = new ArrayList<>(tool.sensorIds());
        View page = openProgrammingPage();
        tap(page.findViewById(R.id.auto_create_btn));
        click(ShadowDialog.getLatestDialog(), R.id.btn_agreed);
        assertTrue(await(() -> messageShown(app.getString(R.string.sensor_multi_check).replace("nn", "3")), 15000));
        click(ShadowDialog.getLatestDialog(), R.id.btn_agreed);
        assertTrue(await(() -> resultPage() != null, 15000));
        AppTestSupport.idle(1000);

        List<String> shown = texts(resultPage());
        assertTrue(shown.toString(), shown.containsAll(ids));
        for (TpmsTool.Sensor sensor : tool.sensors()) {
            assertEquals(0x1A01, sensor.firmware);
        }
        assertTrue(await(() -> logged(1, ids.get(2)), 5000));
    }

    /** J20 with no sensor in range: the sensor_not_detected alert. */
    @Test
    public void autoCreateWithoutSensorAlerts() throws Exception {
        tool.setSensorsInRange(0);
        View page = openProgrammingPage();
        tap(page.findViewById(R.id.auto_create_btn));
        click(ShadowDialog.getLatestDialog(), R.id.btn_agreed);
        assertTrue(await(() -> messageShown(app.getString(R.string.sensor_not_detected)), 5000));
        assertEquals(0x110F, lastCmd());
    }

    // ---------------------------------------------------------------- session

    /**
     * What the home screen leaves behind for an allowed client (tool connected, server chosen,
     * program data installed, car 0010101 chosen), then the session opened as EnterMainView opens
     * it. The client record is this test's own: the server stand-in refuses every client.
     */
    private void openSession() throws Exception {
        BluetoothControl control = BluetoothControl.getInstance();
        control.startScan(app);
        AppTestSupport.idle(1000);
        control.stopScan();
        control.connectDevice(control.getBluetoothDeviceByAddress(tool.getAddress()), app);
        AppTestSupport.idle(1000);

        DataManager data = DataManager.getInstance();
        data.setSN(tool.getSerialNumber());
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.address = "http://" + server.host();
        serverInfo.port = server.port();
        data.setServerInfo(serverInfo);
        data.setClientInfo(new ClientInfo(new JSONObject("{\"client_id\":\"1\",\"client_code\":\"43,D3\",\"state\":1,\"client_cancel_time\":1}")));

        ProgramInfo programInfo = new ProgramInfo(new JSONObject("{\"version_name\":\"V1.0.1\",\"version_code\":1}"));
        data.setProgramInfo(programInfo);
        File zip = new File(app.getCacheDir(), "program.zip");
        try (InputStream in = new URL(server.origin() + "/uploads/program/V1.0.1.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ProramDataManager programData = ProramDataManager.getInstance();
        Utils.unZipFolder(zip.getPath(), programData.getProgramDestinationPath());
        programData.setCountryInfo(programData.getCountryInfos().get(0));

        ComposeInfo compose = new ComposeInfo();
        compose.brand_num = "001";
        compose.model_num = "01";
        compose.years_num = "01";
        compose.brand_name = "Aurora";
        compose.model_name = "Alto";
        compose.years_name = "2016-2020";
        compose.country_code = "EU";
        compose.carInfo = data.getCarInfoByCarCode(compose.getCar_code());
        compose.tire_num = compose.carInfo.wheels_count;
        data.currentOEMInfo = OEMManager.getInstance().getOEMItemsByCarCode(app, compose.getCar_code()).get(0);
        data.compseInfo = compose;

        activity = Robolectric.buildActivity(ProgramMainActivity.class).setup().get();
        // the LF and RF configs the session sends on opening
        assertTrue(await(() -> tool.rfConfig() != null, 5000));
        AppTestSupport.idle(500);
    }

    private View openProgrammingPage() throws Exception {
        if (activity == null) {
            openSession();
        }
        activity.findViewById(R.id.segment_item2).performClick();
        AppTestSupport.idle(500);
        View page = activity.findViewById(R.id.hand_create_btn);
        while (!(page instanceof ProgrammingPage)) {
            page = (View) page.getParent();
        }
        return page;
    }

    private Dialog openInputDialog(View page) {
        tap(page.findViewById(R.id.hand_create_btn));
        AppTestSupport.idle(200);
        return ShadowDialog.getLatestDialog();
    }

    // ---------------------------------------------------------------- screen helpers

    /** Lets the main looper's clock run (the tool answers with delayed posts) while HTTP threads work. */
    private static boolean await(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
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

    /** A finger down and up in the middle of the view (the app's touch buttons act on touches). */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppTestSupport.idle(200);
    }

    private static void tapKey(Dialog input, char key) {
        ViewGroup root = (ViewGroup) input.getWindow().getDecorView();
        View button = root.findViewWithTag(String.valueOf(key));
        tap(button);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        AppTestSupport.idle(200);
    }

    private int lastCmd() {
        List<byte[]> frames = tool.frames();
        if (frames.isEmpty()) {
            return -1;
        }
        byte[] f = frames.get(frames.size() - 1);
        return (f[5] & 0xFF) | (f[6] & 0xFF) << 8;
    }

    /** The last 03 11 program request the tool received. */
    private byte[] programFrame() {
        byte[] found = null;
        for (byte[] f : tool.frames()) {
            if ((f[5] & 0xFF) == 0x03 && (f[6] & 0xFF) == 0x11) {
                found = f;
            }
        }
        assertNotNull(found);
        return found;
    }

    /** Row 0 is the header, 1 the front left tyre. */
    private static View row(View page, int index) {
        ViewGroup table = page.findViewById(R.id.custom_table_view);
        List<View> cells = new ArrayList<>();
        collect(table, R.id.cell_id, cells);
        View cell = cells.get(index);
        while (!(cell instanceof ProgrammingCell)) {
            cell = (View) cell.getParent();
        }
        return cell;
    }

    private static String rowId(View page, int index) {
        return ((TextView) row(page, index).findViewById(R.id.cell_id)).getText().toString();
    }

    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, out);
            }
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    private static String snackbarText(Dialog dialog) {
        AppTestSupport.idle(300);
        TextView text = dialog.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static boolean messageShown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView content = d.findViewById(R.id.dialo_content);
            if (d.isShowing() && content != null && message.equals(content.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** The server stand-in received the programming record (idwm 1 auto, 2 new, 3 copy) with the ID. */
    private boolean logged(int idwm, String id) {
        for (JSONObject log : server.receivedLogs()) {
            if (log.optInt("idwm") == idwm && log.optString("idsString").contains(id)) {
                return true;
            }
        }
        return false;
    }

    private AutoCreatePage resultPage() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof AutoCreatePage) {
                return (AutoCreatePage) decor.getChildAt(i);
            }
        }
        return null;
    }
}
