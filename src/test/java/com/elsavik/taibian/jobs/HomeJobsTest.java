/*
 * Runs the home screen's user jobs end to end under Robolectric. Each test starts the app from
 * SplashActivity, follows started intents into new screens and taps their views, while
 * StandInServer answers HTTP and ToolStandIn answers Bluetooth. The screens map keeps the
 * ActivityController of each screen brought up, so close() can drive a finished screen through
 * pause, stop and destroy, and a test can send one to the background and back. requestsBefore
 * marks where this test's requests begin in the server's log. resetData in setUp and tearDown
 * returns the server's files to their defaults after tests that replace them.
 */
package com.elsavik.taibian.jobs;

import static com.elsavik.taibian.AppTestSupport.agreeTerms;
import static com.elsavik.taibian.AppTestSupport.chooseInSheet;
import static com.elsavik.taibian.AppTestSupport.connectListedTool;
import static com.elsavik.taibian.AppTestSupport.message;
import static com.elsavik.taibian.AppTestSupport.row;
import static com.elsavik.taibian.AppTestSupport.shown;
import static com.elsavik.taibian.AppTestSupport.startNext;
import static com.elsavik.taibian.AppTestSupport.tap;
import static com.elsavik.taibian.AppTestSupport.text;
import static com.elsavik.taibian.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsavik.taibian.AppTestSupport;
import com.elsavik.taibian.MainActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.SplashActivity;
import com.elsavik.taibian.customViews.SwitchButton;
import com.elsavik.taibian.customViews.actionsheet.CustomActionSheet;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.dialogs.ProgramLogDetailDialog;
import com.elsavik.taibian.customViews.dialogs.ScrollableAlertDialog;
import com.elsavik.taibian.customViews.dialogs.UpdateAlertDialog;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.dataModels.StatisticInfo;
import com.elsavik.taibian.dbHelpers.ServerDBHelper;
import com.elsavik.taibian.dbHelpers.StatisticDBHelper2;
import com.elsavik.taibian.enums.HomePopupMenuId;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.tools.JAFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;
import standin.tool.ToolStandIn;

/** The home screen's jobs, driven through the app's own screens with the server and tool stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HomeJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ToolStandIn tool;
    /**
     * Size of server.requests() at setUp; requested() reads only the log after this index.
     */
    private int requestsBefore;
    /**
     * Filled by startApp and next, and emptied one screen at a time by close.
     */
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        server = StandInServer.start().useForApp();
        server.resetData();
        requestsBefore = server.requests().size();
        tool = ToolStandIn.install();
    }

    @After
    public void tearDown() {
        server.resetData();
    }

    // ------------------------------------------------------------------ J1 terms

    @Test
    public void termsDeclineExitsAndAgreeIsStored() throws Exception {
        MainActivity main = startApp(false);
        // Without agreed terms, the first start shows the terms dialog and sends no server-list
        // request before the user answers.
        assertFalse(requested(StandInServer.SERVER_LIST_PATH));
        // Declining goes through the app's exit path, which both kills the process and finishes
        // the home screen.
        shown(ScrollableAlertDialog.class).findViewById(R.id.btn_cancel).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(main.isFinishing());

        main = startApp(false);
        shown(ScrollableAlertDialog.class).findViewById(R.id.btn_agreed).performClick();
        // Agreeing stores has-show-privacy in the preference file, so the third start shows no
        // terms.
        assertTrue(app.getSharedPreferences("preference", Context.MODE_PRIVATE).getBoolean("has-show-privacy", false));
        startApp(false);
        assertNull(shown(ScrollableAlertDialog.class));
    }

    // ------------------------------------------------------------------ J2 server choice

    @Test
    public void serverChosenAtFirstStartAndInSettings() throws Exception {
        MainActivity main = startApp(true);
        // With no server chosen yet, a server sheet appears within 3 s of start.
        assertTrue(waitFor(() -> shown(CustomActionSheet.class) != null, 3000));
        LinearLayout serverRows = shown(CustomActionSheet.class).findViewById(R.id.list_view);
        assertEquals("Asia Pacific", ((TextView) serverRows.getChildAt(2)).getText().toString());
        chooseInSheet(2);
        // chooseInSheet takes the same index as the row, so picking 2 stores Asia Pacific, as read
        // back from ServerDBHelper.
        assertEquals("Asia Pacific", new ServerDBHelper(app, ServerDBHelper.getDbFileName()).getSserverInfo().name);

        Activity settings = openMenu(main, HomePopupMenuId.MenuIdSetting);
        // The settings screen fills its first row with the stored server; the wait allows for that
        // to load after opening.
        assertTrue(waitFor(() -> "Asia Pacific".equals(text(row(settings, 0), R.id.cell_content_tv)), 3000));
        tap(row(settings, 0));
        // Choosing row 1 in settings changes both the shown row and the server in DataManager to
        // Europe.
        chooseInSheet(1);
        assertEquals("Europe", text(row(settings, 0), R.id.cell_content_tv));
        assertEquals("Europe", DataManager.getInstance().getServerInfo().name);
    }

    // ------------------------------------------------------------------ J3 client record

    @Test
    public void clientRecordOfTheToolIsFetchedAndTheRefusalStored() throws Exception {
        MainActivity main = startConnected();
        // Connecting the tool sends a DeviceClient request; the record is then awaited before it
        // is read.
        assertTrue(waitFor(() -> requested("action=DeviceClient"), 3000));
        waitFor(() -> DataManager.getInstance().getClientInfo() != null, 3000);

        DataManager.getInstance().resetDataForSN();
        ClientInfo stored = DataManager.getInstance().getClientInfo();
        // The stored record belongs to the connected tool's serial and has state 2, and with that
        // state checkClient refuses.
        assertEquals(tool.getSerialNumber(), stored.sn);
        assertEquals(2, stored.state);
        assertFalse(main.checkClient());
    }

    // ------------------------------------------------------------------ J4 app update

    @Test
    public void appUpdateNoneNewerThenAForcedOneDeclinedExits() throws Exception {
        MainActivity main = startApp(true);
        chooseInSheet(1);
        assertTrue(waitFor(() -> requested("action=AppVersion"), 3000));
        // waitFor on a condition that never holds just idles for 500 ms, giving a late update
        // dialog time to appear before the check that none did.
        waitFor(() -> false, 500);
        assertNull(shown(UpdateAlertDialog.class));

        // The record for app id 4 becomes version 301 with minimum 300 and enforce 3, so the next
        // check offers an update that cannot be declined without exiting.
        server.setData("app_version.json", "{\"4\": {\"version_code\": 301, \"min_code\": 300, \"enforce\": 3,"
                + " \"update_url\": \"/uploads/app/taibian.apk\", \"update_content\": {\"en\": \"Must update\"}}}");
        // the app goes to the background and comes back: the check runs again
        screens.get(main).pause().stop();
        // The stored controller lets the test stop and restart the same MainActivity rather than
        // build a new one.
        screens.get(main).start().resume();
        assertTrue(waitFor(() -> shown(UpdateAlertDialog.class) != null, 3000));
        UpdateAlertDialog alert = shown(UpdateAlertDialog.class);
        assertEquals("Must update", message(alert));
        alert.findViewById(R.id.btn_cancel).performClick();
        // Cancelling the forced update kills the process, as declining the terms does.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // ------------------------------------------------------------------ J5 vehicle data

    @Test
    public void vehicleDataDownloadedAndUnpackedThenAlreadyCurrent() throws Exception {
        // a package that cannot be unpacked (a file stands where its folder goes) is not recorded as installed
        File blocked = new File(JAFileUtil.getZipFileFolder(), "progrom_" + tool.getSerialNumber() + "_1");
        assertTrue(blocked.createNewFile());
        MainActivity main = startConnected();
        // The wait for McuPath and a further 500 ms idle give the package step time to end before
        // version_code is read.
        assertTrue(waitFor(() -> requested("McuPath"), 8000));
        waitFor(() -> false, 500);
        assertEquals(0, DataManager.getInstance().getProgramInfo().version_code);
        // so the tool's next connection downloads it again
        assertTrue(blocked.delete());
        // Switching the tool off and on makes a new connection, which starts the download again
        // now that the path is free.
        tool.switchOff();
        AppTestSupport.idle(1000);
        tool.switchOn();
        assertTrue(waitFor(() -> ProramDataManager.getInstance().isProgramExist(), 8000));
        assertEquals("V1.0.1", DataManager.getInstance().getProgramInfo().version_name);
        // country_list.json in the destination folder shows the package was unpacked, not only
        // downloaded.
        assertTrue(new File(ProramDataManager.getInstance().getProgramDestinationPath(), "country_list.json").exists());

        Activity updates = openMenu(main, HomePopupMenuId.MenuIdUpdate);
        // Row 1 of the update screen opens the vehicle data update, which shows the installed
        // version; OK there finds nothing newer and reports latest_version.
        tap(row(updates, 1));
        Activity carUpdate = next(updates);
        assertEquals("V1.0.1", text(carUpdate, R.id.content_tv));
        tap(carUpdate.findViewById(R.id.ok_btn));
        assertTrue(waitFor(() -> shown(AlertDialog.class) != null, 3000));
        assertEquals(app.getString(R.string.latest_version), message(shown(AlertDialog.class)));
    }

    // ------------------------------------------------------------------ J24 logs

    @Test
    public void programLogListedShownInDetailAndDeleted() throws Exception {
        StatisticInfo log = new StatisticInfo();
        log.itemId = "log-1";
        log.title1 = "Aurora";
        log.title2 = "Alto";
        log.oem = "NW-433A";
        log.idwm = 3;
        log.idString = "1A2B3C4D";
        log.timeStamp = System.currentTimeMillis();
        // The log is put straight into statistic2.db before the app starts, so the log screen
        // lists it at row 1.
        new StatisticDBHelper2(app, "statistic2.db").insert(log);
        MainActivity main = startApp(true);
        chooseInSheet(1);

        Activity settings = openMenu(main, HomePopupMenuId.MenuIdSetting);
        tap(row(settings, 1));
        Activity logs = next(settings);
        View cell = row(logs, 1);
        // The cell's title joins title1 and title2 with a space.
        assertEquals("Aurora Alto", text(cell, R.id.title_tv));
        cell.performClick();
        Dialog detail = shown(ProgramLogDetailDialog.class);
        // The detail shows the id label text followed directly by idString.
        assertEquals(app.getString(R.string.id) + "1A2B3C4D", text(detail.getWindow().getDecorView(), R.id.ids_tv));
        detail.dismiss();

        // The bar's right item turns on selection; tapping the row selects it, and OK deletes it
        // from the database and leaves the empty view shown.
        logs.findViewById(R.id.navi_right_item).performClick();
        AppTestSupport.idle(50);
        row(logs, 1).performClick();
        logs.findViewById(R.id.ok_btn).performClick();
        assertTrue(new StatisticDBHelper2(app, "statistic2.db").getAllItems().isEmpty());
        assertEquals(View.VISIBLE, logs.findViewById(R.id.empty_view).getVisibility());
    }

    // ------------------------------------------------------------------ J25 vehicle query

    @Test
    public void vehicleQueryPageOfTheChosenServerOrTheServerListFirst() throws Exception {
        MainActivity main = startApp(true);
        // Cancelling the first-start server sheet leaves no server chosen, so the query row opens
        // no screen and brings the sheet back instead.
        shown(CustomActionSheet.class).findViewById(R.id.btn_cancel).performClick();
        assertNull(openMenu(main, HomePopupMenuId.MenuIdCheck));
        assertTrue(waitFor(() -> shown(CustomActionSheet.class) != null, 3000));
        chooseInSheet(1);

        Activity web = openMenu(main, HomePopupMenuId.MenuIdCheck);
        WebView page = web.findViewById(R.id.webview);
        // With Europe chosen, the page is the server's origin plus /app_oem_query.aspx with
        // lang=en.
        assertEquals(server.origin() + "/app_oem_query.aspx?lang=en", shadowOf(page).getLastLoadedUrl());
    }

    // ------------------------------------------------------------------ J26 help

    @Test
    public void helpPagesOpenFromTheirRows() throws Exception {
        MainActivity main = startApp(true);
        Activity help = openMenu(main, HomePopupMenuId.MenuIdHelp);
        // Rows 0, 1 and 2 map in order to the install, help and faq pages on a fixed download
        // host, each in English.
        String[] pages = {"install", "help", "faq"};
        for (int i = 0; i < pages.length; i++) {
            tap(row(help, i));
            WebView page = next(help).findViewById(R.id.webview);
            assertEquals("https://downloads.vendor.example/web/en/" + pages[i] + ".html", shadowOf(page).getLastLoadedUrl());
        }
    }

    // ------------------------------------------------------------------ J27 about and universal mode

    @Test
    public void aboutShowsVersionAndUniversalSwitchNeedsThePassword() throws Exception {
        MainActivity main = startConnected();
        assertTrue(waitFor(() -> DataManager.getInstance().getClientInfo() != null, 3000));
        assertFalse(SettingManager.getInstance().isUniversal());

        Activity about = openMenu(main, HomePopupMenuId.MenuIdAbout);
        View header = row(about, 0);
        assertEquals("Version 3.0.0", text(header, R.id.version_tv));
        // Five taps on the logo open the universal-mode screen.
        for (int i = 0; i < 5; i++) {
            header.findViewById(R.id.logo_view).performClick();
        }
        Activity universal = next(about);
        SwitchButton switchButton = universal.findViewById(R.id.switch_btn);
        assertFalse(switchButton.isChecked());
        switchButton.performClick();
        // Turning the switch on shows the password field; OK with the field empty gives the
        // input_password toast.
        assertEquals(View.VISIBLE, universal.findViewById(R.id.edit_container).getVisibility());

        tap(universal.findViewById(R.id.ok_btn));
        assertEquals(app.getString(R.string.input_password), ShadowToast.getTextOfLatestToast());
        ((EditText) universal.findViewById(R.id.edit_text)).setText("1234");
        tap(universal.findViewById(R.id.ok_btn));
        // A password the server refuses gives password_wrong after a PwdCheck request, leaves
        // universal mode off and keeps the screen open.
        assertTrue(waitFor(() -> app.getString(R.string.password_wrong).equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertTrue(requested("action=PwdCheck"));
        assertFalse(SettingManager.getInstance().isUniversal());
        assertFalse(universal.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app from its launcher activity; termsAgreed as a user who agreed at an earlier start. */
    private MainActivity startApp(boolean termsAgreed) throws Exception {
        if (termsAgreed) {
            // agreeTerms records an earlier agreement, so no terms dialog blocks this start.
            agreeTerms();
        }
        ActivityController<SplashActivity> splashScreen = Robolectric.buildActivity(SplashActivity.class).setup();
        Activity splash = splashScreen.get();
        screens.put(splash, splashScreen);
        // A second of idle time lets the splash screen start the home screen, which next() then
        // brings up.
        AppTestSupport.idle(1000);
        MainActivity main = (MainActivity) next(splash);
        // Another 500 ms of idle time for the home screen's own start-up work.
        waitFor(() -> false, 500);
        return main;
    }

    /** The app started, the first server chosen and the tool connected through the device screen. */
    private MainActivity startConnected() throws Exception {
        MainActivity main = startApp(true);
        chooseInSheet(1);
        connectTool(main);
        return main;
    }

    /** Brings up the activity that the given one started last. */
    private Activity next(Activity from) throws Exception {
        // startNext brings up the intent that the activity started last.
        ActivityController<? extends Activity> screen = startNext(from);
        screens.put(screen.get(), screen);
        // A screen that finished itself when it started the next one is closed now, so it does not
        // linger in screens.
        if (from.isFinishing()) {
            close(from);
        }
        AppTestSupport.idle(100);
        return screen.get();
    }

    /** Finishes the screen and takes it through the rest of its life, as the system does. */
    private void close(Activity activity) {
        activity.finish();
        // remove returns the controller and drops the screen from the map in one step, so only
        // screens brought up by startApp or next can be closed.
        screens.remove(activity).pause().stop().destroy();
    }

    /** Taps the side menu's row and returns the screen the row opened, or null. */
    private Activity openMenu(MainActivity main, HomePopupMenuId id) throws Exception {
        AppTestSupport.openMenu(main, id);
        AppTestSupport.idle(400);
        // A row that started no activity gives null, as the query row does before a server is
        // chosen.
        return shadowOf(main).peekNextStartedActivity() == null ? null : next(main);
    }

    /** Connects the tool as a user does: the bar's Bluetooth icon, then Connect on the found tool. */
    private void connectTool(MainActivity main) throws Exception {
        main.findViewById(R.id.ble_right_item).performClick();
        Activity devices = next(main);
        connectListedTool(devices, tool);
        // The device list is closed once the tool is connected, as a user leaves it.
        close(devices);
    }

    /** Whether the app sent such a request to the server stand-in during this test. */
    private boolean requested(String part) {
        List<String> all = server.requests();
        // subList from requestsBefore skips the requests sent before this test's setUp.
        return all.subList(requestsBefore, all.size()).stream().anyMatch(r -> r.contains(part));
    }
}
