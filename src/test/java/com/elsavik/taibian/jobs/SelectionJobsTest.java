/*
 * Covers market, vehicle and OEM selection on the home screen's two tabs, plus the vehicle and OEM
 * histories, with StandInServer supplying the data package. Screens started for a result are
 * followed through child(), which starts the activity from the recorded intent and keeps that
 * intent in requests. finishInto() later hands the child's result back to its parent under the
 * same intent, so each child must go through child() before finishInto(). Helpers read what a view
 * shows through texts(), find rows by their text, and judge a button enabled by whether its first
 * child has a touch listener.
 */
package com.elsavik.taibian.jobs;

import static com.elsavik.taibian.AppTestSupport.find;
import static com.elsavik.taibian.AppTestSupport.installDataPackage;
import static com.elsavik.taibian.AppTestSupport.openHome;
import static com.elsavik.taibian.AppTestSupport.start;
import static com.elsavik.taibian.AppTestSupport.tap;
import static com.elsavik.taibian.AppTestSupport.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.AppTestSupport;
import com.elsavik.taibian.MainActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.SuppliersActivity;
import com.elsavik.taibian.customViews.popupMenu.JACustomPopupMenu;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.dataModels.SupplierOemInfo;
import com.elsavik.taibian.dbHelpers.BrandDBHelper;
import com.elsavik.taibian.dbHelpers.ComposeDBHelper;
import com.elsavik.taibian.dbHelpers.SupplierOEMDBHelper;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.ProramDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.server.StandInServer;

/** Jobs J10-J14: market, vehicle and OEM selection and both histories, from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SelectionJobsTest {
    private static final String SN = "TPMS-SEL-01";
    /**
     * Maps each started child to the intent it was started with, for receiveResult in finishInto.
     */
    private final Map<Activity, Intent> requests = new HashMap<>();
    private StandInServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        server = StandInServer.start().useForApp();
        server.resetData();
    }

    /** J10 checks: no SN gives the connect-the-tool toast; no data package asks for it instead of a menu. */
    @Test
    public void marketNeedsToolThenDataPackage() throws Exception {
        long asked = serverListRequests();
        main = openHome(true).get();
        View market = main.findViewById(R.id.enter_main_view).findViewById(R.id.market_button);
        tap(market);
        assertEquals(main.getString(R.string.connect_ble_tip), ShadowToast.getTextOfLatestToast());

        assertTrue(AppTestSupport.waitFor(() -> serverListRequests() == asked + 1, 10000));
        DataManager.getInstance().setSN(SN);
        tap(market);
        // With a serial set but no data package, the tap brings a second server-list request and
        // no market menu.
        assertTrue(AppTestSupport.waitFor(() -> serverListRequests() == asked + 2, 10000));
        assertNull(find(main.getWindow().getDecorView(), JACustomPopupMenu.class));
    }

    /** J10 and J11: market, then brand (search, favourite), model (search) and year; OK only after a year, and
     * again disabled when the market changes. */
    @Test
    public void chooseMarketBrandModelAndYear() throws Exception {
        server.setData("program/package/country_list.json", "[{\"country_code\": \"EU\", \"app_disp_name\": \"Europe\", "
                + "\"file_name\": \"Europe\"}, {\"country_code\": \"NO\", \"app_disp_name\": \"Nordic\", \"file_name\": \"Nordic\"}]");
        // Two markets are offered, and Nordic's oem.json is set to an empty list.
        server.setData("program/package/Nordic/oem.json", "[]");
        installDataPackage(server, SN);
        main = openHome(false).get();
        View enter = main.findViewById(R.id.enter_main_view);
        chooseMarket(enter, "Europe");
        // Choosing a market on tab 0 also sets it on the OEM tab and enables that tab's OEM
        // button.
        assertEquals("Europe", title(main.findViewById(R.id.oem_main_view), R.id.market_button));
        assertTrue(enabled(main.findViewById(R.id.oem_main_view).findViewById(R.id.oem_button)));
        // Model stays disabled until a brand is chosen.
        assertFalse(enabled(enter.findViewById(R.id.model_button)));

        tap(enter.findViewById(R.id.brand_button));
        Activity brands = child(main);
        RecyclerView list = brands.findViewById(R.id.recycle_view);
        assertTrue(AppTestSupport.waitFor(() -> texts(list).contains("Cobalt"), 5000));
        // search takes the expected rows with the search text first; a match shows under its
        // letter header, so Bor gives Bor, B, Borealis.
        search(list, "Bor", "Bor", "B", "Borealis");
        // With the text cleared, the full list returns grouped under letters, with an empty
        // Favorites header at the top.
        search(list, "", "", "Favorites", "A", "Aurora", "B", "Borealis", "C", "Cobalt");
        rowOf(list, "Cobalt").performLongClick();
        chooseMenuItem("Add to favorites");
        // Adding Cobalt puts it under Favorites while it also stays under C, and stores it in the
        // brand database.
        assertEquals(Arrays.asList("", "Favorites", "Cobalt", "A", "Aurora", "B", "Borealis", "C", "Cobalt"), texts(list));
        assertTrue(new BrandDBHelper(brands, BrandDBHelper.getDbFileName()).isContainName("Cobalt"));
        tap(rowOf(list, "Aurora"));
        finishInto(brands, main);
        assertEquals("Aurora", title(enter, R.id.brand_button));
        // Year stays disabled after a brand is chosen, until a model is chosen too.
        assertFalse(enabled(enter.findViewById(R.id.years_button)));

        tap(enter.findViewById(R.id.model_button));
        Activity models = child(main);
        RecyclerView modelList = models.findViewById(R.id.recycle_view);
        // Each model row shows a > after its name; the first entry is the empty search bar.
        assertEquals(Arrays.asList("", "Alto", ">", "Avanti", ">"), texts(modelList));
        search(modelList, "Ava", "Ava", "Avanti", ">");
        // A search with no match, such as Zz, shows every model instead of none.
        search(modelList, "Zz", "Zz", "Alto", ">", "Avanti", ">");
        tap(rowOf(modelList, "Alto"));
        finishInto(models, main);
        assertEquals("Alto", title(enter, R.id.model_button));
        assertFalse(enabled(enter.findViewById(R.id.ok_btn)));

        tap(enter.findViewById(R.id.years_button));
        Activity years = child(main);
        assertEquals(Arrays.asList("2016-2020", "2021-2024"), texts(years.findViewById(R.id.recycle_view)));
        tap(rowOf(years.findViewById(R.id.recycle_view), "2021-2024"));
        finishInto(years, main);
        assertEquals("2021-2024", title(enter, R.id.years_button));
        // OK is enabled only once market, brand, model and year are all chosen.
        assertTrue(enabled(enter.findViewById(R.id.ok_btn)));

        // Changing the market clears the choices below it, so model and OK go back to disabled.
        chooseMarket(enter, "Nordic");
        assertFalse(enabled(enter.findViewById(R.id.model_button)));
        assertFalse(enabled(enter.findViewById(R.id.ok_btn)));
    }

    /** J12: a vehicle from the history fills every button of tab 0. */
    @Test
    public void vehicleHistoryRestoresChoice() throws Exception {
        installDataPackage(server, SN);
        ComposeInfo saved = new ComposeInfo();
        saved.brand_id = "1";
        saved.brand_num = "001";
        saved.brand_name = "Aurora";
        saved.model_id = "12";
        saved.model_num = "02";
        saved.model_name = "Avanti";
        saved.years_id = "121";
        saved.years_num = "01";
        saved.years_name = "2017-2023";
        saved.country_code = "EU";
        saved.createTime = System.currentTimeMillis() - 1000;
        new ComposeDBHelper(RuntimeEnvironment.getApplication(), ComposeDBHelper.getDbFileName()).insert(saved);
        main = openHome(false).get();
        View enter = main.findViewById(R.id.enter_main_view);
        // a choice of a market that the data no longer has is not restored
        saved.country_code = "NO";
        AppTestSupport.chooseFromHistory(main, new Intent().putExtra("compose_info", saved));
        assertFalse(enabled(enter.findViewById(R.id.ok_btn)));

        main.findViewById(R.id.history_right_item).performClick();
        Activity history = child(main);
        RecyclerView list = history.findViewById(R.id.recycle_view);
        // The history row shows brand→model, with the year under it.
        assertEquals(Arrays.asList("Aurora→Avanti", "2017-2023"), texts(list));
        tap(rowOf(list, "Aurora→Avanti"));
        finishInto(history, main);

        // texts lists labels and values in order, so this checks every title restored from the
        // saved vehicle, with the market code EU shown as Europe.
        assertEquals(Arrays.asList("Market", "Europe", "Brand", "Aurora", "Model", "Avanti", "Year", "2017-2023", "OK"), texts(enter));
        for (int id : new int[]{R.id.brand_button, R.id.model_button, R.id.years_button, R.id.ok_btn}) {
            assertTrue(enabled(enter.findViewById(id)));
        }
    }

    /** J13 and J10 on tab 1: market, then a supplier's OEMs, then all OEMs with a search. */
    @Test
    public void chooseOemThroughSupplier() throws Exception {
        installDataPackage(server, SN);
        main = openHome(false).get();
        // menu_item2 switches to the OEM tab, tab 1.
        main.findViewById(R.id.menu_item2).performClick();
        AppTestSupport.idle(100);
        View oemView = main.findViewById(R.id.oem_main_view);
        chooseMarket(oemView, "Europe");
        assertFalse(enabled(oemView.findViewById(R.id.ok_btn)));

        tap(oemView.findViewById(R.id.oem_button));
        // The OEM button starts SuppliersActivity with a plain start, not for a result, so it is
        // read with getNextStartedActivity and started directly.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SuppliersActivity.class.getName(), intent.getComponent().getClassName());
        Activity suppliers = start(intent).get();
        RecyclerView list = suppliers.findViewById(R.id.recycle_view);
        assertTrue(AppTestSupport.waitFor(() -> texts(list).contains("Kestrel Electronics"), 5000));
        // All OEMs comes first, then the suppliers in the order the data gives them.
        assertEquals(Arrays.asList("All OEMs", "Northwave Sensors", "Delta Valve", "Kestrel Electronics"), texts(list));

        tap(rowOf(list, "Kestrel Electronics"));
        Activity oems = child(suppliers);
        RecyclerView oemList = oems.findViewById(R.id.recycle_view);
        assertTrue(AppTestSupport.waitFor(() -> texts(oemList).contains("KE-433C"), 5000));
        assertEquals(Arrays.asList("", "KE-433C"), texts(oemList));
        // Going back from a supplier's OEM list returns no choice, so the suppliers screen stays
        // open.
        oems.findViewById(R.id.navi_left_item).performClick();
        finishInto(oems, suppliers);
        assertFalse(suppliers.isFinishing());

        tap(rowOf(list, "All OEMs"));
        Activity allOems = child(suppliers);
        RecyclerView allList = allOems.findViewById(R.id.recycle_view);
        assertTrue(AppTestSupport.waitFor(() -> texts(allList).contains("KE-433C"), 5000));
        assertEquals(Arrays.asList("", "NW-433A", "DV-315B", "KE-433C"), texts(allList));
        // Searching for 433 keeps the OEMs whose names contain it and drops DV-315B.
        search(allList, "433", "433", "NW-433A", "KE-433C");
        tap(rowOf(allList, "NW-433A"));
        finishInto(allOems, suppliers);
        // A chosen OEM closes the suppliers screen too, and the OEM tab takes the name and enables
        // OK.
        assertTrue(suppliers.isFinishing());
        assertEquals("NW-433A", title(oemView, R.id.oem_button));
        assertTrue(enabled(oemView.findViewById(R.id.ok_btn)));
    }

    /** J14: an OEM from the OEM history restores the OEM, market and OK; clearing empties the history. */
    @Test
    public void oemHistoryRestoresAndClears() throws Exception {
        installDataPackage(server, SN);
        main = openHome(false).get();
        ProramDataManager.getInstance().setCurrent_country_code("EU"); // the market of an earlier session
        main.findViewById(R.id.menu_item2).performClick();
        View oemView = main.findViewById(R.id.oem_main_view);
        assertEquals(Arrays.asList("Market", "", "OEM", "", "OK"), texts(oemView));
        SupplierOemInfo saved = new SupplierOemInfo();
        saved.supplier = "Delta Valve";
        saved.oem = "DV-315B";
        saved.country_code = "EU";
        SupplierOEMDBHelper db = new SupplierOEMDBHelper(main, SupplierOEMDBHelper.getDbFileName("EU"));
        db.insert(saved);
        // the same OEM under another supplier, then the first pair chosen again: only that pair moves up, and the
        // page after it still holds the other
        SupplierOemInfo other = new SupplierOemInfo();
        other.supplier = "Northwave Sensors";
        other.oem = "DV-315B";
        other.country_code = "EU";
        // The sleeps give each insert a later createTime, so no two rows share one.
        Thread.sleep(5);
        db.insert(other);
        Thread.sleep(5);
        db.insert(saved);
        assertEquals(1, db.getItemsByCreateTime(db.getAllItems().get(0).createTime).size());

        main.findViewById(R.id.history_right_item).performClick();
        Activity history = child(main);
        RecyclerView list = history.findViewById(R.id.recycle_view);
        // The re-chosen Delta Valve pair is listed first and the other pair after it, each as
        // supplier then OEM, and the first pair is not listed twice.
        assertEquals(Arrays.asList("Delta Valve", "DV-315B", "Northwave Sensors", "DV-315B"), texts(list));
        tap(rowOf(list, "Delta Valve"));
        finishInto(history, main);
        // Choosing from the history fills the market from the saved EU code and the OEM, and
        // enables OK.
        assertEquals(Arrays.asList("Market", "Europe", "OEM", "DV-315B", "OK"), texts(oemView));
        assertTrue(enabled(oemView.findViewById(R.id.ok_btn)));

        main.findViewById(R.id.history_right_item).performClick();
        Activity again = child(main);
        again.findViewById(R.id.navi_right_item).performClick();
        // Clearing from the bar's menu empties both the screen's list and the EU history database.
        chooseMenuItem("Clear history");
        assertEquals(View.VISIBLE, again.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, ((RecyclerView) again.findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        assertEquals(0, db.getCount());
    }

    private void chooseMarket(View tab, String market) {
        tap(tab.findViewById(R.id.market_button));
        tap(rowOf(find(main.getWindow().getDecorView(), JACustomPopupMenu.class), market));
        // The chosen market must then show as the title of the tab's market button.
        assertEquals(market, title(tab, R.id.market_button));
    }

    private long serverListRequests() {
        // Counts every logged request that contains the server-list path; callers compare the
        // result with a count taken earlier.
        return server.requests().stream().filter(r -> r.contains(StandInServer.SERVER_LIST_PATH)).count();
    }

    /** The activity {@code from} started for a result. */
    private Activity child(Activity from) throws Exception {
        // Takes the next start-for-result that the activity recorded, so each call uses one up,
        // and from must have started one.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        Activity child = start(started.intent).get();
        requests.put(child, started.intent);
        AppTestSupport.idle(100);
        return child;
    }

    private void finishInto(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        // Delivers the child's result code and data to the parent under the intent the child was
        // started with, as the system does on finish; the child must have come from child().
        shadowOf(parent).receiveResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppTestSupport.idle(100);
    }

    /** Types into the list's search bar; the list then shows {@code rows}, the search bar's text first. */
    private static void search(RecyclerView list, String key, String... rows) throws InterruptedException {
        EditText edit = list.findViewById(R.id.edit_text);
        edit.requestFocus();
        edit.setText(key);
        // Waits up to 5 s for the filtered rows, then asserts, so after a timeout the failure
        // shows the rows actually on screen.
        AppTestSupport.waitFor(() -> texts(list).equals(Arrays.asList(rows)), 5000);
        assertEquals(Arrays.asList(rows), texts(list));
    }

    /** Picks an item of the app's open androidx PopupMenu. */
    private static void chooseMenuItem(String title) {
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Matches items by their text and clicks each match by its position, which is also
            // passed as the item id.
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        AppTestSupport.idle(100);
    }

    /** An OptionTextButton or TouchButton takes touches only while enabled. */
    private static boolean enabled(View button) {
        // Reads the touch listener of the button's first child, so the button must be a ViewGroup
        // whose first child handles the touches.
        return shadowOf(((ViewGroup) button).getChildAt(0)).getOnTouchListener() != null;
    }

    private static String title(View parent, int buttonId) {
        // The first text that the button shows is taken as its title.
        return texts(parent.findViewById(buttonId)).get(0);
    }

    /** The row of a list that shows the text. */
    private static View rowOf(View root, String text) {
        View v = find(root, t -> t instanceof TextView && text.equals(((TextView) t).getText().toString()));
        assertNotNull(text, v);
        // Climbs from the matching TextView to the view whose parent is the RecyclerView, which is
        // the row itself; the text must therefore sit inside a RecyclerView.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }
}
