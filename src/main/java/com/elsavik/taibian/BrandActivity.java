/*
 * Shows a brand list read from a JSON file whose path comes from the launching intent's "filePath"
 * extra, grouped by each brand's first letter behind a leading group of collected brands from
 * BrandDBHelper, and returns the tapped brand as the activity result. onCreate builds the views,
 * then loadData parses and groups on a background thread and posts the result to the adapter
 * through MainHandler. The letters list is shared state, holding one entry per group plus one per
 * brand, which handleScroll and positionForLetter treat as list positions. Typing in the search
 * field hands the raw JSON array to a BrandThread and shows its results, or restores the full list
 * when the text is empty or nothing matches.
 */
package com.elsavik.taibian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.adapters.BrandAdapter;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.customViews.IndexesBubbleView;
import com.elsavik.taibian.customViews.IndexesView;
import com.elsavik.taibian.customViews.layoutManagers.CustomLinearLayoutManager;
import com.elsavik.taibian.dataModels.BrandInfo;
import com.elsavik.taibian.dataModels.GroupBrandInfo;
import com.elsavik.taibian.dbHelpers.BrandDBHelper;
import com.elsavik.taibian.tools.BrandThread;
import com.elsavik.taibian.tools.MainHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandActivity extends JABaseActivity implements IndexesView.OnIndexesListener, BrandAdapter.BrandAdapterListener {

    private BrandAdapter brandAdapter;
    private RecyclerView recyclerView;
    private ConstraintLayout mainView;
    private IndexesView indexesView;
    /**
     * One entry per group plus one per brand, so it can be indexed by adapter position; it is
     * rebuilt by getGroupItems and insertCollections, edited by the collect callbacks, and emptied
     * while search results are shown.
     */
    private List<String> letters = new ArrayList<>();
    private IndexesBubbleView indexesBubbleView;
    private BrandDBHelper brandDBHelper;

    /**
     * Last value from onScrollStateChanged; RecyclerView uses 0 for idle, so a value above 0 means
     * the list is being dragged or is settling.
     */
    private int scrollState;

    /**
     * Raw parsed brand array, kept so a search thread can be given it without reading the file
     * again.
     */
    private JSONArray brandsArray;
    /**
     * Non-null only while a search is running; stopThread clears it so the next keystroke starts a
     * new thread.
     */
    private BrandThread brandThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_NOTHING keeps the window from resizing or panning when the keyboard opens for the
        // search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        setContentView(R.layout.activity_brand);

        // Views and the adapter must exist before loadData, because its posted callback calls
        // brandAdapter.updateGroupItems.
        initViews();
        loadData();
    }

    private void initViews() {
        CustomNavigationBar customNavigationBar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        customNavigationBar.setTitle(getString(R.string.select_brand));
        customNavigationBar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View button) {
                finish();
            }

            @Override
            public void rightButtonClick(View button) {
            }
        };

        recyclerView = (RecyclerView) this.findViewById(R.id.recycle_view);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                Log.d("scroll", "newState:" + newState);
                scrollState = newState;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only user drags and flings update the index highlight; callbacks that arrive
                // while the state is idle are ignored.
                if (scrollState > 0) {
                    handleScroll();
                }
            }
        });

        brandAdapter = new BrandAdapter(this);
        brandAdapter.adapterListener = this;
        recyclerView.setAdapter(brandAdapter);

        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        indexesView = (IndexesView) findViewById(R.id.indexes_view);
        indexesView.onIndexesListener = this;
        // Starts the index on the collection group's marker, the same string insertCollections
        // always places at the front of letters.
        indexesView.setCurrentLetter("\u2764\ufe0f");

        mainView = (ConstraintLayout) this.findViewById(R.id.main_view);
        indexesBubbleView = (IndexesBubbleView) this.findViewById(R.id.bubble_view);
    }

    private void handleScroll() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();

        // letters is empty before data loads and while search results are shown, so there is no
        // letter to highlight then.
        if (letters.size() == 0) {
            return;
        }
        // Maps the first visible adapter position to its entry in letters; for example, with
        // letters [X, X, A, A, A], position 3 highlights A.
        String willLetter = letters.get(firstVisible);

        indexesView.setCurrentLetter(willLetter);
    }

    private void loadData() {
        // load data
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Reads the file and the database off the main thread, then hands the result to
                // loadDataFinished, which posts it to the main thread before it touches the
                // adapter.
                List<GroupBrandInfo> groupBrandInfos = initData();

                loadDataFinished(groupBrandInfos);
            }
        }).start();
    }

    /**
     * Builds the full grouped list: parses the file, orders groups by first letter with an English
     * Collator, sorts letters so equal entries sit together, then puts the collection group in
     * front. It runs on whatever thread calls it, including the main thread from the search paths.
     */
    private List<GroupBrandInfo> initData() {

        Intent intent = getIntent();
        String filePath = intent.getStringExtra("filePath");
        List<GroupBrandInfo> groupBrandInfos = getGroupItems(this, filePath);

        final Collator collator = Collator.getInstance(Locale.ENGLISH);
        Collections.sort(groupBrandInfos, new Comparator<GroupBrandInfo>() {
            @Override
            public int compare(GroupBrandInfo t1, GroupBrandInfo t2) {
                return collator.getCollationKey(t1.firstLetter).compareTo(collator.getCollationKey(t2.firstLetter));
            }
        });

        // Sorting brings the per-brand entries of each letter together, because getGroupItems
        // appends them in file order.
        Collections.sort(letters);

        insertCollections(groupBrandInfos);

        return groupBrandInfos;
    }

    private void loadDataFinished(final List<GroupBrandInfo> groupBrandInfos) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                brandAdapter.updateGroupItems(groupBrandInfos);
            }
        });
    }

    private List<GroupBrandInfo> getGroupItems(Context context, String filePath) {

        try {

            File file = new File(filePath);
            InputStream inputReader = new FileInputStream(file);

            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputReader));
            String line = "";

            StringBuilder builder = new StringBuilder();
            // Lines are joined without separators; this is enough for JSON, which needs no line
            // breaks between tokens.
            while ((line = bufReader.readLine()) != null){
                builder.append(line);
            }
            inputReader.close();
            bufReader.close();

            try{

                // Cleared before parsing so repeated calls from the search paths do not stack
                // entries.
                letters.clear();

                JSONArray jsonArray = new JSONArray(builder.toString());
                // Stored as soon as the text parses, so it is set even if a later object fails
                // inside the loop.
                brandsArray = jsonArray;

                List<GroupBrandInfo> groupBrandInfos = new ArrayList<>();

                for(int i = 0; i < jsonArray.length(); i++ ){
                    JSONObject obj = jsonArray.getJSONObject(i);
                    BrandInfo brandInfo = new BrandInfo(obj);

                    String firstLetter = brandInfo.getFirstLetter();

                    boolean create = false;
                    GroupBrandInfo groupBrandInfo = getGroupBrandInfoByFirstLetter(firstLetter, groupBrandInfos);
                    if (groupBrandInfo == null) {
                        groupBrandInfo = new GroupBrandInfo();
                        create = true;
                        // A new group adds an extra entry here on top of the per-brand entry added
                        // below, so each letter ends up with its brand count plus one entries.
                        letters.add(firstLetter);
                    }
                    // The group's letter is set on every pass, but it only matters for a newly
                    // created group, since found groups already match.
                    groupBrandInfo.firstLetter = firstLetter;

                    letters.add(firstLetter);
                    Log.d("firstLetter", firstLetter);

                    groupBrandInfo.getItems().add(brandInfo);

                    if (create) {
                        groupBrandInfos.add(groupBrandInfo);
                    }
                }
                return groupBrandInfos;

            }catch (JSONException e){
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any read or JSON failure leaves an empty list and no letters, so the screen shows no
        // groups.
        letters.clear();
        return new ArrayList<>();
    }

    private void insertCollections(List<GroupBrandInfo> groupBrandInfos) {
        // Collected brands come from the database on each call and always go into one group keyed
        // by the marker string at index 0.
        List<BrandInfo> collectionBrandInfos = getBrandDBHelper().getAllItems();
        for (int i = 0; i < collectionBrandInfos.size(); i++) {
            BrandInfo brandInfo = collectionBrandInfos.get(i);

            boolean create = false;
            GroupBrandInfo groupBrandInfo = getGroupBrandInfoByFirstLetter("\u2764\ufe0f", groupBrandInfos);
            if (groupBrandInfo == null) {
                groupBrandInfo = new GroupBrandInfo();
                create = true;
                // Same counting as in getGroupItems: k collected brands add k + 1 marker entries
                // at the front of letters.
                letters.add(0, "\u2764\ufe0f");
            }
            groupBrandInfo.firstLetter = "\u2764\ufe0f";
            letters.add(0, "\u2764\ufe0f");

            groupBrandInfo.getItems().add(brandInfo);

            if (create) {
                groupBrandInfos.add(0, groupBrandInfo);
            }
        }
        // With no collected brands an empty marker group is still added, so the collection section
        // and its single letters entry are always present.
        if (collectionBrandInfos.size() == 0) {
            // add empty
            GroupBrandInfo groupBrandInfo = new GroupBrandInfo();
            groupBrandInfo.firstLetter = "\u2764\ufe0f";

            groupBrandInfos.add(0, groupBrandInfo);
            letters.add(0, groupBrandInfo.firstLetter);
        }
    }

    /**
     * Linear scan that returns the first group whose firstLetter equals the given one, or null;
     * each group must have a non-null firstLetter.
     */
    private GroupBrandInfo getGroupBrandInfoByFirstLetter(String firstLetter, List<GroupBrandInfo> groupBrandInfos) {

        for (int i = 0; i < groupBrandInfos.size(); i++) {
            GroupBrandInfo groupBrandInfo = groupBrandInfos.get(i);
            if (groupBrandInfo.firstLetter.equals(firstLetter)) {
                return groupBrandInfo;
            }
        }
        return null;
    }

    /**
     * Returns the first index of the letter in letters, or -1; while search results are shown
     * letters is empty, so index taps do nothing.
     */
    private int positionForLetter(String letter) {

        for (int i = 0; i < letters.size(); i++) {
            String tempLetter = letters.get(i);
            if (tempLetter.equals(letter)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void didSelectedWithText(String text, int currentY) {

        int index = positionForLetter(text);
        if (index != -1) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Scrolls to the row after the letter's first entry and places it at the top with zero
            // offset.
            linearLayoutManager.scrollToPositionWithOffset(index + 1, 0);

            // Centers the bubble on the touch point: with currentY 400 and a 60-pixel bubble, top
            // is 370.
            int top = (int) (currentY - indexesBubbleView.getHeight() * 0.5);
            Log.d("bubble top", "bubble top:" + top);

            showBubbleViweAtTop(top, text);
        }
    }

    private void showBubbleViweAtTop(int top, String text) {

        // Clones the current constraints, moves only the bubble's top margin, and applies them
        // back so the other views keep their layout.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mainView);

        constraintSet.connect(R.id.bubble_view, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, top);
        constraintSet.applyTo(mainView);

        indexesBubbleView.updateLetter(text);
    }

    /**
     * Creates the helper on first use, normally from initData on the loader thread, and keeps it
     * for the activity's lifetime.
     */
    private BrandDBHelper getBrandDBHelper() {

        if (brandDBHelper == null) {
            String tempDBFileName = BrandDBHelper.getDbFileName();
            brandDBHelper = new BrandDBHelper(this, tempDBFileName);
        }
        return brandDBHelper;
    }

    @Override
    public void didSelectedWithBrandInfo(BrandInfo brandInfo) {
        // Reuses the launching intent, so the result carries its original extras such as
        // "filePath" along with "brand_info".
        Intent intent = getIntent();
        intent.putExtra("brand_info", brandInfo);

        this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void addCollectWithBrandInfo(BrandInfo brandInfo) {
        // Edits the list returned by the adapter and passes it back, keeping the collection group
        // first and letters in step with it.
        List<GroupBrandInfo> groupItems = brandAdapter.getGroupItems();

        boolean create = false;
        GroupBrandInfo groupBrandInfo = getGroupBrandInfoByFirstLetter("\u2764\ufe0f", groupItems);
        if (groupBrandInfo == null) {
            groupBrandInfo = new GroupBrandInfo();
            create = true;
            letters.add(0, "\u2764\ufe0f");
        }
        groupBrandInfo.firstLetter = "\u2764\ufe0f";
        // One marker entry per added brand, plus one more when the group is created, matching the
        // counting in insertCollections.
        letters.add(0, "\u2764\ufe0f");

        groupBrandInfo.getItems().add(brandInfo);

        if (create) {
            groupItems.add(0, groupBrandInfo);
        }

        brandAdapter.updateGroupItems(groupItems);
    }

    @Override
    public void cancelCollectWithBrandInfo(BrandInfo brandInfo) {
        List<GroupBrandInfo> groupItems = brandAdapter.getGroupItems();
        GroupBrandInfo collectionGroupBrandInfo = getGroupBrandInfoByFirstLetter("\u2764\ufe0f", groupItems);
        if (collectionGroupBrandInfo == null) {
            return;
        }
        // Matches on brand_id and not object identity, so the brand passed in may be a different
        // instance from the one in the group.
        int removeIndex = getChildPositionWithBrandInfo(collectionGroupBrandInfo, brandInfo);
        if (removeIndex != -1) {
            // Drops one marker entry to match the removed brand; the group and its extra entry
            // stay even when the group becomes empty.
            letters.remove(0);
            collectionGroupBrandInfo.getItems().remove(removeIndex);

            brandAdapter.updateGroupItems(groupItems);
        }
    }

    @Override
    public void editBecomActive(EditText editText) {
        // Scrolling is turned off for 300 ms when the field gains focus and then turned back on by
        // the delayed post.
        final CustomLinearLayoutManager layoutMange = (CustomLinearLayoutManager) recyclerView.getLayoutManager();
        layoutMange.setScrollEnabled(false);

        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutMange.setScrollEnabled(true);
            }
        }, 300);

        // Each keystroke goes to searchWithKey; clearing the text restores the full list.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("text 1", s.toString());

                searchWithKey(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard and consumes the action; other actions
                // return false so their default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideSoftInput();
                    return true;
                }
                return false;
            }
        });
    }

    private int getChildPositionWithBrandInfo(GroupBrandInfo groupBrandInfo, BrandInfo brandInfo) {

        List<BrandInfo> brandInfos = groupBrandInfo.getItems();
        for (int i = 0; i < brandInfos.size(); i++) {
            BrandInfo tempBrandInfo = brandInfos.get(i);
            if (tempBrandInfo.brand_id.equals(brandInfo.brand_id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Interrupts the search thread and drops the reference, so the next searchWithKey call creates
     * a fresh thread.
     */
    public void stopThread() {
        if (brandThread != null) {
            brandThread.interrupt();
            brandThread = null;
        }
    }

    private void searchWithKey(String key) {

        // An empty key rebuilds the full list with initData on the calling thread and shows the
        // side index again.
        if (TextUtils.isEmpty(key)) {
            brandAdapter.updateGroupItems(initData());
            indexesView.setVisibility(View.VISIBLE);
            return;
        }

        // Only one search thread runs at a time; keys typed while it is alive are passed to it
        // through setKey.
        if (brandThread == null) {
            brandThread = new BrandThread() {
                @Override
                public void onSearchDataFinished(List<GroupBrandInfo> groupBrandInfos) {
                    searchDataFinished(groupBrandInfos);
                }
            };

            brandThread.brandsArray = brandsArray;
            brandThread.setKey(key);
            brandThread.start();
        }
        brandThread.setKey(key);
    }

    private void searchDataFinished(final List<GroupBrandInfo> groupBrandInfos) {

        // Results are applied on the main thread; matches hide the index and clear letters so
        // scroll and index lookups stop, and no matches restore the full list.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (groupBrandInfos.size() > 0) {
                    indexesView.setVisibility(View.INVISIBLE);
                    letters.clear();
                    brandAdapter.updateGroupItems(groupBrandInfos);
                }
                else {
                    brandAdapter.updateGroupItems(initData());
                    indexesView.setVisibility(View.VISIBLE);
                }

                // Runs after either branch, so each search ends its thread once it has reported.
                stopThread();
            }
        });
    }

}
