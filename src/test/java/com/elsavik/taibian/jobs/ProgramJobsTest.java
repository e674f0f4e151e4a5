/*
 * Drives the programming page of a vehicle session and checks what reaches the tool and the
 * server. Each test starts from resetApp with a fresh StandInServer and ToolStandIn. The session
 * activity is opened lazily by openProgrammingPage and kept in a field for the helpers that
 * follow. Dialogs are reached through ShadowDialog.getLatestDialog, and short idles let the next
 * dialog come up before it is looked for. Results are read from three places: the frames the tool
 * received (lastCmd, programFrame), the server's requests and logs (logged), and the table rows on
 * the page (row, rowId).
 */
package com.elsavik.taibian.jobs;

import static com.elsavik.taibian.AppTestSupport.alertShown;
import static com.elsavik.taibian.AppTestSupport.find;
import static com.elsavik.taibian.AppTestSupport.openVehicleSession;
import static com.elsavik.taibian.AppTestSupport.tap;
import static com.elsavik.taibian.AppTestSupport.texts;
import static com.elsavik.taibian.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsavik.taibian.AppTestSupport;
import com.elsavik.taibian.ProgramMainActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.programViews.AutoCreatePage;
import com.elsavik.taibian.customViews.programViews.ProgrammingCell;
import com.elsavik.taibian.customViews.programViews.ProgrammingPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
    /**
     * Stays null until openSession runs; openProgrammingPage and resultPage depend on it.
     */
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
        View page = programTypedId("1A2B3C4D");
        // The new ID must land on the first sensor of the tool; waitFor is given up to 15 seconds
        // for this.
        assertTrue(waitFor(() -> "1A2B3C4D".equals(tool.sensorIds().get(0)), 15000));
        AppTestSupport.idle(500);

        assertTrue(server.requests().toString().contains("action=OemBin"));
        assertTrue(tool.hasSensorBin(0x1A01));
        // Byte 13 of the program frame carries the mode: 1 here for a typed new ID, 2 in the copy
        // test.
        assertEquals(1, programFrame()[13]);
        assertEquals("1A2B3C4D", rowId(page, 1));
        assertTrue(waitFor(() -> logged(2, "1A2B3C4D"), 5000));
    }

    /** J19 copy mode with the table in ID(DEC): the ID activated on the row (80000000 or above) is copied with the
     * copy key as its decimal value; the tool gets mode 02 and the log says copy. */
    @Test
    public void programCopiedId() throws Exception {
        openSession();
        // In Java, 0xA995CAAF is a negative int. The ID is at or above 80000000 hex, and its
        // unsigned decimal value is 2845166255, which is what the copy key must write.
        tool.setNextSensorId(0xA995CAAF);
        View activation = activity.findViewById(R.id.active_btn);
        tap(activation);
        // The activation must reach the tool as command 0x1101 before the activated ID is read
        // back from the sensor list.
        assertTrue(waitFor(() -> tool.frames().size() > 0 && lastCmd() == 0x1101, 3000));
        AppTestSupport.idle(1000);
        String activated = tool.sensorIds().get(0);

        View page = openProgrammingPage();
        // The header is switched to ID(DEC) before the dialog opens, so the copy key fills the
        // field in decimal rather than hex.
        AppTestSupport.chooseInHeader(row(page, 0), R.id.ll_id, "ID(DEC)");
        Dialog input = openInputDialog(page);
        click(input, R.id.copy_btn);
        assertEquals("2845166255", ((TextView) input.findViewById(R.id.edit_text)).getText().toString());
        click(input, R.id.btn_agreed);
        // The first confirm accepts the typed ID; the latest dialog after it asks to confirm the
        // programming.
        click(ShadowDialog.getLatestDialog(), R.id.btn_agreed);
        assertTrue(waitFor(() -> tool.sensors().get(0).firmware == 0x1A01, 15000));
        AppTestSupport.idle(500);

        assertEquals(2, programFrame()[13]);
        assertEquals("2845166255", rowId(page, 1));
        assertTrue(waitFor(() -> logged(3, activated), 5000));
    }

    /** J19 checks in the input dialog: an empty field and an ID beyond the OEM's 8 hex digits. */
    @Test
    public void inputRefusesEmptyAndOutOfRange() throws Exception {
        View page = openProgrammingPage();
        Dialog input = openInputDialog(page);
        click(input, R.id.btn_agreed);
        assertTrue(input.isShowing());
        assertEquals(app.getString(R.string.enter_sensor_id), snackbarText(input));

        type(input, "123456789");
        // The field holds at most 8 digits, so the ninth key of 123456789 is refused and 12345678
        // remains.
        assertEquals("12345678", ((TextView) input.findViewById(R.id.edit_text)).getText().toString());
        // The range message has its N replaced by the OEM's digit count, 8.
        assertEquals(app.getString(R.string.input_is_out_of_range_hex).replaceAll("N", "8"), snackbarText(input));
    }

    /** J19 area check: a sensor whose area byte the client may not program is refused and cancelled. */
    @Test
    public void areaMismatchRefused() throws Exception {
        tool.setArea(0x55);
        String before = tool.sensorIds().get(0);
        View page = programTypedId("1A2B3C4D");
        assertTrue(waitFor(() -> lastCmd() == 0x1104, 15000));
        AppTestSupport.idle(2000);

        // A refused area leaves the sensor's ID unchanged while the row's status view shows
        // area_id_not_match.
        assertEquals(before, tool.sensorIds().get(0));
        View row = row(page, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.status_view).getVisibility());
        assertEquals(app.getString(R.string.area_id_not_match), ((TextView) row.findViewById(R.id.status_tv)).getText().toString());
    }

    /** J20 auto-create: every blank sensor in range is programmed and the result page lists the IDs. */
    @Test
    public void autoCreateListsNewIds() throws Exception {
        tool.setSensorsInRange(3);
        // The IDs are copied before programming, so the assertions compare against the IDs the
        // sensors had at the start.
        List<String> ids = new ArrayList<>(tool.sensorIds());
        View page = openProgrammingPage();
        tap(page.findViewById(R.id.auto_create_btn));
        click(ShadowDialog.getLatestDialog(), R.id.btn_agreed);
        // The multi-sensor confirmation must name the count in range, 3, in place of nn.
        assertTrue(waitFor(() -> alertShown(app.getString(R.string.sensor_multi_check).replace("nn", "3")), 15000));
        click(ShadowDialog.getLatestDialog(), R.id.btn_agreed);
        assertTrue(waitFor(() -> resultPage() != null, 15000));
        AppTestSupport.idle(1000);

        List<String> shown = texts(resultPage());
        assertTrue(shown.toString(), shown.containsAll(ids));
        for (TpmsTool.Sensor sensor : tool.sensors()) {
            assertEquals(0x1A01, sensor.firmware);
        }
        // Auto-created records are logged with idwm 1; the third sensor's ID is taken as the one
        // to look for.
        assertTrue(waitFor(() -> logged(1, ids.get(2)), 5000));
    }

    /** J20 with no sensor in range: the sensor_not_detected alert. */
    @Test
    public void autoCreateWithoutSensorAlerts() throws Exception {
        tool.setSensorsInRange(0);
        View page = openProgrammingPage();
        tap(page.findViewById(R.id.auto_create_btn));
        click(ShadowDialog.getLatestDialog(), R.id.btn_agreed);
        assertTrue(waitFor(() -> alertShown(app.getString(R.string.sensor_not_detected)), 5000));
        // With nothing in range, the last frame the tool received must be command 0x110F.
        assertEquals(0x110F, lastCmd());
    }

    // ---------------------------------------------------------------- session

    /** The vehicle session of car 0010101 of the data package, for an allowed client. */
    private void openSession() throws Exception {
        activity = openVehicleSession(server, tool, "0010101");
    }

    private View openProgrammingPage() throws Exception {
        if (activity == null) {
            openSession();
        }
        // segment_item2 switches the session to the programming tab; the 500 ms idle lets its
        // views be built.
        activity.findViewById(R.id.segment_item2).performClick();
        AppTestSupport.idle(500);
        View page = activity.findViewById(R.id.hand_create_btn);
        // The page is found by walking up from its hand_create_btn until a ProgrammingPage
        // ancestor is reached.
        while (!(page instanceof ProgrammingPage)) {
            page = (View) page.getParent();
        }
        return page;
    }

    /** Types the ID on the input dialog of the programming page, confirms it and then the programming. */
    private View programTypedId(String id) throws Exception {
        View page = openProgrammingPage();
        Dialog input = openInputDialog(page);
        type(input, id);
        click(input, R.id.btn_agreed);
        click(ShadowDialog.getLatestDialog(), R.id.btn_agreed);
        return page;
    }

    private Dialog openInputDialog(View page) {
        tap(page.findViewById(R.id.hand_create_btn));
        AppTestSupport.idle(200);
        return ShadowDialog.getLatestDialog();
    }

    // ---------------------------------------------------------------- screen helpers

    /** Taps the input dialog's keys. */
    private static void type(Dialog input, String keys) {
        ViewGroup root = (ViewGroup) input.getWindow().getDecorView();
        for (char key : keys.toCharArray()) {
            // Each key of the dialog's keypad is found by a tag equal to its character.
            tap(root.findViewWithTag(String.valueOf(key)));
        }
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // The idle lets the click's effects, such as the next dialog opening, take place before
        // the caller looks for them.
        AppTestSupport.idle(200);
    }

    private int lastCmd() {
        List<byte[]> frames = tool.frames();
        if (frames.isEmpty()) {
            // An empty frame list returns -1, which never equals a command, so waits on lastCmd
            // stay false until the first frame arrives.
            return -1;
        }
        byte[] f = frames.get(frames.size() - 1);
        // Bytes 5 and 6 form the command low byte first: 0x01 then 0x11 reads as 0x1101.
        return (f[5] & 0xFF) | (f[6] & 0xFF) << 8;
    }

    /** The last 03 11 program request the tool received. */
    private byte[] programFrame() {
        byte[] found = null;
        for (byte[] f : tool.frames()) {
            // The loop keeps the last matching frame, so a retried program request leaves only its
            // latest copy.
            if ((f[5] & 0xFF) == 0x03 && (f[6] & 0xFF) == 0x11) {
                found = f;
            }
        }
        // Fails the test when no program request was sent at all.
        assertNotNull(found);
        return found;
    }

    /** Row 0 is the header, 1 the front left tyre. */
    private static View row(View page, int index) {
        ViewGroup table = page.findViewById(R.id.custom_table_view);
        List<View> cells = new ArrayList<>();
        // The cells are collected depth-first in layout order, so index 0 is the header's cell_id
        // and an index past the last row throws from get.
        collect(table, R.id.cell_id, cells);
        View cell = cells.get(index);
        // Walks up from the ID text to the ProgrammingCell that holds the row's status views.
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

    private static String snackbarText(Dialog dialog) {
        // The idle gives the snackbar time to appear; the method returns null when the dialog
        // shows none.
        AppTestSupport.idle(300);
        TextView text = dialog.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The server stand-in received the programming record (idwm 1 auto, 2 new, 3 copy) with the ID. */
    private boolean logged(int idwm, String id) {
        for (JSONObject log : server.receivedLogs()) {
            // optInt and optString give 0 and an empty string for missing fields, so a record
            // without them never matches idwm 1 to 3.
            if (log.optInt("idwm") == idwm && log.optString("idsString").contains(id)) {
                return true;
            }
        }
        return false;
    }

    private AutoCreatePage resultPage() {
        return find(activity.getWindow().getDecorView(), AutoCreatePage.class);
    }
}
