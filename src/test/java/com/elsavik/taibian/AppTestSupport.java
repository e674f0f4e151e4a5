package com.elsavik.taibian;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.apis.ApiBase;
import com.elsavik.taibian.apis.ApiConfig;
import com.elsavik.taibian.apis.ResponseData;
import com.elsavik.taibian.bluecontroller.tools.BlueDataManager;
import com.elsavik.taibian.customViews.HomePopupMenu;
import com.elsavik.taibian.customViews.actionsheet.CustomActionSheet;
import com.elsavik.taibian.customViews.popupMenu.JAPopupMenu;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.dataModels.ProgramInfo;
import com.elsavik.taibian.enums.HomePopupMenuId;
import com.elsavik.taibian.interfaces.HttpRequestListener;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.tools.Dimen;
import com.elsavik.taibian.tools.JAFileUtil;
import com.elsavik.taibian.tools.OkHttpDownloader;
import com.elsavik.taibian.tools.Utils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import standin.server.StandInServer;
import standin.tool.ToolStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the Robolectric tests: each test gets a fresh application, so the app's singletons, which keep the
 * context they were first built with, are dropped before it; helpers to let the main looper run; and the steps
 * the job tests take through the app's screens.
 */
public final class AppTestSupport {
    /**
     * Every class listed must have a static field named "singleton". A wrong name makes
     * Class.forName throw in resetApp. A class left out keeps its instance, built on an earlier
     * test's application.
     */
    private static final String[] SINGLETONS = {
            "managers.DataStatisticManager", "managers.SupplierManager", "managers.ProramDataManager",
            "managers.DataManager", "managers.AppManager", "managers.BoardInfoManager", "managers.SettingManager",
            "managers.CmdsManager", "managers.UrlsManager", "managers.CmdErrorManager", "managers.OEMManager",
            "managers.BinDataManager", "deviceUtil.VibrateSoundUtil", "tools.ImpactEffectHelper", "tools.MainHandler",
            "bluecontroller.bluetooth.BluetoothControl", "bluecontroller.tools.BlueDeviceManager",
            "bluecontroller.tools.BlueDataManager"};

    /** How far waitFor moves the main looper's clock on each round. */
    private static final long STEP_MILLIS = 50;

    private AppTestSupport() {
    }

    /** Call first in each test's @Before. */
    public static void resetApp() throws Exception {
        for (String name : SINGLETONS) {
            for (Field f : Class.forName("com.elsavik.taibian." + name).getDeclaredFields()) {
                // Only the field named "singleton" is cleared. Other static state is left as it
                // is.
                if (Modifier.isStatic(f.getModifiers()) && f.getName().equals("singleton")) {
                    // Needed because the fields are private.
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Robolectric's MediaPlayer needs to know the sounds the app plays (raw success and failed).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    // ---------------------------------------------------------------- waiting

    /** Runs the main looper (and so its delayed posts) for the given time. */
    public static void idle(long millis) {
        // Moves the paused main looper's clock forward by that time, running every task that falls
        // due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper, its clock moving on in small steps (delayed posts, timers, the tool's replies), until the
     * condition holds or the real-time limit passes; background threads (HTTP, downloads) post back meanwhile. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // The limit is real time, while each round moves the looper's clock 50 ms and sleeps about
        // 5 ms. A 10 s wait can therefore cover far more looper time, up to about 100 s.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(STEP_MILLIS);
            try {
                // The short real sleep lets background threads post their results back.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Turns an interruption into a test failure.
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** waitFor, failing the test when the condition does not hold within 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        assertTrue("timed out", waitFor(condition, 10000));
    }

    // ---------------------------------------------------------------- screens

    /** The terms as a user agreed them at an earlier start. */
    public static void agreeTerms() {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE)
                .edit().putBoolean("has-show-privacy", true).commit();
    }

    /** Brings up the home screen; termsAgreed as a user who agreed at an earlier start. */
    public static ActivityController<MainActivity> openHome(boolean termsAgreed) {
        if (termsAgreed) {
            agreeTerms();
        }
        // setup runs create, start, postCreate, resume and visible.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the work posted during startup run.
        idle(100);
        return home;
    }

    /** Builds the screen the intent names and brings it up (created, started, resumed). */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Brings up the screen the given one started last. */
    public static ActivityController<? extends Activity> startNext(Activity from) throws ClassNotFoundException {
        // Robolectric removes the intent from its queue, so each call returns the next screen
        // started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return start(intent);
    }

    /** Slides the home screen's side menu in and taps its row; the caller lets the row's screen start. */
    public static void openMenu(Activity home, HomePopupMenuId id) {
        home.findViewById(R.id.navi_left_item).performClick();
        // Gives the menu time to slide in before it is searched for.
        idle(400);
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        HomePopupMenu menu = null;
        // The menu is added to the decor view. If several are there, the last one is used.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof HomePopupMenu) {
                menu = (HomePopupMenu) decor.getChildAt(i);
            }
        }
        View header = menu.findViewById(R.id.header_view);
        // Aims at the middle of the row, 20 px from the left edge. For MenuIdSetting at density 3,
        // that is the header height plus 3.5 × 162 = 567 px.
        touch(menu.getChildAt(0), 20, header.getHeight() + (id.getCode() - 0.5f) * Dimen.dpToPixel(54));
    }

    // ---------------------------------------------------------------- views

    /** A finger down and up at the view's centre (the app's touch buttons and rows act on touches). */
    public static void tap(View v) {
        touch(v, v.getWidth() / 2f, v.getHeight() / 2f);
        // Lets the work posted by the tap run.
        idle(100);
    }

    /** A finger down and up at a point of the view. */
    public static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, so the gesture reads as a tap, not a drag.
        // The points are in the view's own coordinates, since the events go straight to the view.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        // Released only after both events have been dispatched.
        down.recycle();
        up.recycle();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts on show under root, in view order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // A view that is invisible or gone hides its whole subtree, including visible children.
        if (root.getVisibility() != View.VISIBLE) {
            return out;
        } else if (root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    /** The first view of that type under root, root included. */
    public static <T> T find(View root, Class<T> type) {
        return type.cast(find(root, type::isInstance));
    }

    /** The first view under root, root included, that passes the test. */
    public static View find(View root, Predicate<View> test) {
        // Depth first, with each view tested before its children.
        if (test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), test);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The row at that position of the screen's list, or null while it is not laid out. */
    public static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        // Callers wait for a non-null row with waitUntil.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The last dialog of that type that is still showing, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        // The shown list keeps dialogs dismissed since, so isShowing filters them out. The last
        // match wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                found = (T) d;
            }
        }
        return found;
    }

    /** The message of one of the app's alerts. */
    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialo_content)).getText().toString();
    }

    /** Whether the dialog shown last is one of the app's alerts, still showing, with that message. */
    public static boolean alertShown(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, so an alert under a later dialog is not found. The
        // dialo_content view is what marks one of the app's alerts.
        return d != null && d.isShowing() && d.findViewById(R.id.dialo_content) != null && message.equals(message(d));
    }

    /** Picks a row of the action sheet on screen (row 0 is its header). */
    public static void chooseInSheet(int row) {
        // Fails with a NullPointerException when no sheet is showing. Options start at row 1.
        ViewGroup rows = shown(CustomActionSheet.class).findViewById(R.id.list_view);
        rows.getChildAt(row).performClick();
        idle(100);
    }

    /** Opens a menu of a session table's header row (ID, pressure or temperature unit) and picks an item. */
    public static void chooseInHeader(View header, int menu, String item) {
        header.findViewById(menu).performClick();
        idle(100);
        // The popup is searched for from the header's root view, and its rows are matched by exact
        // text.
        ViewGroup cells = find(header.getRootView(), JAPopupMenu.class).findViewById(R.id.ll_container);
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (((TextView) cells.getChildAt(i).findViewById(R.id.text_view)).getText().toString().equals(item)) {
                tap(cells.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no menu row " + item);
    }

    // ---------------------------------------------------------------- the tool, the server and the data

    /** Presses Connect on the tool the device screen lists and waits until the screen, the tool and the app (its
     * SN, from the tool's board info) all have the connection. */
    public static void connectListedTool(Activity devices, ToolStandIn tool) {
        // Row 0 shows the connection status and row 1 is the first tool listed.
        waitUntil(() -> row(devices, 1) != null);
        assertEquals(tool.getName(), text(row(devices, 1), R.id.name_tv));
        row(devices, 1).findViewById(R.id.connect_btn).performClick();
        // All three must hold, since the screen can show the tool as connected before the board
        // info brings the SN.
        waitUntil(() -> connected(devices) && tool.isConnected() && !DataManager.getInstance().getSN().isEmpty());
    }

    /** Whether the device screen shows its tool connected. */
    public static boolean connected(Activity devices) {
        return string(R.string.ble_status_connected).equals(text(row(devices, 0), R.id.status_tv));
    }

    /** The home screen with the tool paired in an earlier run: it connects, the first server is chosen and the
     * program data downloaded. */
    public static MainActivity openConnectedHome(StandInServer server, ToolStandIn tool) throws Exception {
        // The stored name and address make the home screen connect on start, as with a tool paired
        // in an earlier run.
        BlueDataManager.getInstance().setLocalName("TPMS-TOOL");
        BlueDataManager.getInstance().setAddress(tool.getAddress());
        // The count before start, so only the requests made by this start are searched.
        int requests = server.requests().size();
        MainActivity main = openHome(true).get();
        // the tool's board info gives the SN, then the server sheet opens
        assertTrue(waitFor(() -> !DataManager.getInstance().getSN().isEmpty() && shown(CustomActionSheet.class) != null, 10000));
        // Row 1 is the first server, since row 0 is the sheet's header.
        chooseInSheet(1);
        // the MCU check follows the program download; TpmsLib.bin is the last file the unzip writes
        assertTrue(waitFor(() -> server.requests().subList(requests, server.requests().size()).toString().contains("McuPath")
                && new File(ProramDataManager.getInstance().getTpmsLibPath()).exists(), 10000));
        // TpmsLib.bin exists as soon as its write begins, so a short real wait lets the unzip
        // finish.
        Thread.sleep(200);
        idle(100);
        return main;
    }

    /** An allowed client of our own, as a server that accepts the tool would give (client_code of two bytes): the
     * server stand-in refuses every client. */
    public static void allowClient() throws Exception {
        // client_code uses the "HH,LL" form that twoByteFromInt produces.
        DataManager.getInstance().setClientInfo(new ClientInfo(new JSONObject(
                "{\"client_id\":\"7\",\"client_code\":\"43,D3\",\"state\":1,\"client_cancel_time\":1}")));
    }

    /** Opens the history of the home screen's tab (its right bar button) and hands the choice back as the history does. */
    public static void chooseFromHistory(MainActivity main, Intent choice) {
        main.findViewById(R.id.history_right_item).performClick();
        // The history screen is never built. Its result is handed straight back to the home
        // screen.
        Intent history = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(history, Activity.RESULT_OK, choice);
    }

    /** Chooses a car (brand num, model num, years num of the data package) as the compose history hands it back. */
    public static void chooseCar(MainActivity main, String carCode) {
        // carCode needs at least 7 characters: 3 for brand, 2 for model, 2 for years. Ids are
        // built by joining text, not by adding: "0010203" gives brand_id "1", model_id "12" and
        // years_id "123".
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
        chooseFromHistory(main, new Intent().putExtra("compose_info", info));
    }

    /** Taps OK on a home tab (its car or OEM chosen) and brings up the session it opens, once the session has sent
     * the tool its configurations. */
    public static <T extends Activity> T openSession(MainActivity main, int tab, Class<T> type, ToolStandIn tool) throws Exception {
        tap(main.findViewById(tab).findViewById(R.id.ok_btn));
        // Checks the screen type before building it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T session = type.cast(start(next).get());
        // A non-null rfConfig means the session has sent the tool its configurations.
        assertTrue(waitFor(() -> tool.rfConfig() != null, 10000));
        idle(200);
        return session;
    }

    /** The vehicle session of the car for an allowed client, entered from the home screen. */
    public static ProgramMainActivity openVehicleSession(StandInServer server, ToolStandIn tool, String carCode) throws Exception {
        MainActivity main = openConnectedHome(server, tool);
        // Set after the home start, so this client is the one in place when the car is chosen.
        allowClient();
        chooseCar(main, carCode);
        return openSession(main, R.id.enter_main_view, ProgramMainActivity.class, tool);
    }

    /** Makes a request of the app's ApiConfig and waits for its answer (null on a network error). */
    public static ResponseData call(Consumer<HttpRequestListener> request) {
        AtomicReference<ResponseData> result = new AtomicReference<>();
        // Atomic references, so a value set on a background thread is seen by the waiting test
        // thread.
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        request.accept(data -> {
            result.set(data);
            done.set(true);
        });
        // Fails the test if no answer comes within 10 s.
        waitUntil(done::get);
        return result.get();
    }

    /** Downloads with the app's downloader; the download must succeed. */
    public static File download(String url, File file) {
        // Stays null until either callback runs, so null means the download is still going.
        AtomicReference<Boolean> ok = new AtomicReference<>();
        new OkHttpDownloader().download(ApiBase.getFileUrl(url), file, new OkHttpDownloader.ProgressListener() {
            public void onSuccess(File file) {
                ok.set(true);
            }

            public void onFailure(String msg) {
                ok.set(false);
            }

            public void onProgress(int progress) {
            }
        }, false);
        waitUntil(() -> ok.get() != null);
        assertTrue(ok.get());
        return file;
    }

    /** The data package of the tool's SN as J5 gets it: the app's ProgramPath call, its downloader and its unzip. */
    public static ProgramInfo installDataPackage(StandInServer server, String sn) throws Exception {
        DataManager.getInstance().setSN(sn);
        JSONObject params = new JSONObject().put("sn", sn);
        // call gives null on a network error, and reading .data then fails the test.
        ProgramInfo info = (ProgramInfo) call(l -> new ApiConfig(RuntimeEnvironment.getApplication())
                .getProgramInfo(server.origin(), params, l)).data;
        // The zip is named after the data version and saved in the app's zip folder.
        File zip = download(server.origin() + info.path, new File(JAFileUtil.getZipFileFolder(), info.version_name + ".zip"));
        info.sn = sn;
        DataManager.getInstance().setProgramInfo(info);
        // unZipFolder blocks, so the data is in place when this method returns.
        Utils.unZipFolder(zip.getPath(), ProramDataManager.getInstance().getProgramDestinationPath());
        return info;
    }
}
