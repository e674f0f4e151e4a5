/*
 * Drives a tire-sensor activation screen: a 21-row table whose row 0 shows the current ID,
 * pressure and temperature settings, a button that opens a sensor-check sub-page, and a button
 * that sends an activation command over Bluetooth for the selected row. Pressing activate calls
 * startActivte, which blanks the selected row's ID and sends a packet built from the current
 * OEMInfo. The "1101" reply arrives in receiveReponseInfo, which resends while the returned ID
 * repeats one already in the table; otherwise it writes the result into the row and either moves
 * on or shows a failure alert. The isActivating flag, changed only through updateActivateStatu,
 * disables input and blocks exit while a send is pending. Popup-menu broadcasts, received only
 * while the view is attached, rewrite row 0 and the stored settings.
 */
package com.elsavik.taibian.customViews.programViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elsavik.taibian.R;
import com.elsavik.taibian.WebViewActivity;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.customViews.AnimteSignal;
import com.elsavik.taibian.customViews.TouchButton2;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.huds.LoadingHUD;
import com.elsavik.taibian.dataModels.ActivationInfo;
import com.elsavik.taibian.dataModels.BLEActivateResponseInfo;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.dataModels.BoardInfo;
import com.elsavik.taibian.dataModels.MenuItemInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.dbHelpers.ActivationDBHelper;
import com.elsavik.taibian.enums.ActivateResult;
import com.elsavik.taibian.enums.ButtonState;
import com.elsavik.taibian.enums.TireState;
import com.elsavik.taibian.managers.CmdsManager;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.managers.UrlsManager;
import com.elsavik.taibian.tools.BytesHelper;
import com.elsavik.taibian.tools.CommonUtil;
import com.elsavik.taibian.tools.HexUtil;
import com.elsavik.taibian.tools.ImpactEffectHelper;
import com.elsavik.taibian.tools.MainHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OEMActivationPage extends JABasePage implements  View.OnClickListener,
        ActivationTableView.ActivationTableViewListener,
        TouchButton2.TouchButton2Listener,
        CheckSensorPage.CheckSensorPageListener{

    /**
     * Table of ActivationInfo rows; its current index (-1 for none) picks the row that every send,
     * reply and cancel acts on.
     */
    private ActivationTableView customTableView;
    private TouchButton2 checkButton;
    private View headerView;
    private TouchButton2 activeButton;
    private AnimteSignal animteSignal;
    /**
     * True from a send until a reply, cancel or reset clears it through updateActivateStatu; while
     * true, row taps are ignored and canExit returns false.
     */
    private boolean isActivating = false;
    private TextView appTV;
    private TextView mcuTV;
    private TextView dataTV;
    private List<TextView> barItems = new ArrayList<>();

    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private ActivationDBHelper dbHelper;
    /**
     * Non-null only while the sensor-check sub-page is shown; created in showCheckSensorPage and
     * set back to null when its close animation ends.
     */
    private CheckSensorPage checkSensorPage;
    /**
     * Kept in step with checkSensorPage; gates forwarding of "110E" replies and routes cancel and
     * exit checks to the sub-page.
     */
    private boolean isInCheckSensorPage;
    /**
     * Read when the view is built and read again before each send; parseBytes and the reply
     * handler use its frequency and sensor ID length, so it must be set before a reply is handled.
     */
    private OEMInfo oemInfo;
    /**
     * Remaining sends for one activation; activateTire sets it to 50 and each startActivte takes
     * one, so at most 50 packets go out before a repeated duplicate ID is reported as a failure.
     */
    private int tryCount;


    public OEMActivationPage(Context context) {
        super(context);
    }

    public OEMActivationPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public OEMActivationPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Builds the content only on the first call, guarded by isUpdated; the inflation is posted to
     * the main handler with a 100 ms delay instead of running inside the caller.
     */
    public void updateUI() {
        if (!isUpdated){
            isUpdated = true;
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initViews(getContext());
                }
            }, 100);
        }
    }

    /**
     * Inflates the layout and points both buttons and the table back at this page. It then fills
     * the rows, caches the OEM data and shows the version texts; initData must run after
     * customTableView is found, since it writes into it.
     */
    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_oem_activation_page, null);

        addView(view);
        customTableView = view.findViewById(R.id.custom_table_view);

        customTableView.tableViewListener = this;

        checkButton = view.findViewById(R.id.check_btn);
        activeButton = view.findViewById(R.id.active_btn);

        checkButton.setButtonState(ButtonState.STATE_NORMAL);
        activeButton.setButtonState(ButtonState.STATE_NORMAL);

        checkButton.setButtonTitle(context.getString(R.string.check_sensor));
        activeButton.setButtonTitle(context.getString(R.string.activation));

        checkButton.listener = this;
        activeButton.listener = this;

        headerView = view.findViewById(R.id.header_container);
        animteSignal = view.findViewById(R.id.signal_view);

        appTV = view.findViewById(R.id.app_tv);
        mcuTV = view.findViewById(R.id.mcu_tv);
        dataTV = view.findViewById(R.id.data_tv);

        initData();

        checkDB();

        checkCar();

        setupInfoTVs();
    }

    /**
     * Writes the app, MCU and data versions; when no board info is available, all three labels
     * keep their layout text.
     */
    private void setupInfoTVs() {
        BoardInfo boardInfo = DataManager.getInstance().getBoardInfo();
        if (boardInfo != null) {
            String appStr = "APP:" + CommonUtil.getVersionName(getContext());
            appTV.setText(appStr);
            String mcuStr = "MCU:" + boardInfo.appVer;
            mcuTV.setText(mcuStr);
            String dataStr = "Data:" + DataManager.getInstance().getProgramInfo().version_name;
            dataTV.setText(dataStr);
        }
    }

    /**
     * Caches the OEM data chosen elsewhere; sendSensorActivate reads the same field again before
     * each send.
     */
    private void checkCar() {
        oemInfo = DataManager.getInstance().currentOEMInfo;
    }


    /**
     * Row 0 is a header holding the stored ID, pressure and temperature settings. Rows 1 to 20 get
     * their number as both itemId and title, and row 1 starts checked.
     */
    private void initData() {
        List<ActivationInfo> itemList = new ArrayList<>();

        for (int i = 0; i < 21; i++){
            ActivationInfo activationInfo = new ActivationInfo();
            if (i == 0) {
                activationInfo.title = "";
                activationInfo.id = SettingManager.getInstance().current_menu_id;
                activationInfo.bar = SettingManager.getInstance().getBar();
                activationInfo.hz = "MHz";
                activationInfo.temperature = SettingManager.getInstance().getTemperature();
                activationInfo.battery = getContext().getString(R.string.battery);
                activationInfo.itemId = 0;

            }else {
                activationInfo.itemId = i;
                activationInfo.title = "" + i;
            }
            if (i == 1) {
                activationInfo.checked = true;
            }
            itemList.add(activationInfo);
        }
        customTableView.updateItems(itemList);
    }

    @Override
    public void onClick(View v) {
        // Row taps are dropped while a send is pending; the tapped view's tag must hold an Integer
        // row index or the cast fails.
        if (isActivating) {
            return;
        }
        int index = (int) v.getTag();
        customTableView.setTireIndex(index);
    }

    @Override
    public void touchButtonClick(View tag) {
        // Routes by view ID, so a callback from any other view does nothing.
        if (tag.getId() == checkButton.getId()) {
            showCheckSensorPage();
        }else if(tag.getId() == activeButton.getId()){
            activateTire();
        }
    }

    private void showCheckSensorPage() {
        // Does nothing if the sub-page already exists. Otherwise it shows the shadow and popup
        // container, adds a full-size CheckSensorPage, and slides it up from one page height below
        // while the shadow fades in.
        if (checkSensorPage == null){
            View shadowView = getShadowView();
            shadowView.setVisibility(VISIBLE);

            FrameLayout container = getPopupContainer();
            container.setVisibility(VISIBLE);
            checkSensorPage = new CheckSensorPage(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            checkSensorPage.setLayoutParams(lp);
            checkSensorPage.pageListener = this;
            container.addView(checkSensorPage);

            int parentViewHeight = getHeight();
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator animator = ObjectAnimator.ofFloat(checkSensorPage, "translationY", parentViewHeight, 0);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(shadowView, "alpha", 0, 1);
            set.setInterpolator(new DecelerateInterpolator());
            set.playTogether(animator, animator2);
            set.start();
            isInCheckSensorPage = true;
        }
    }

    private void activateTire() {
        // The counter is reset before the selection check, so every new activation starts with the
        // full 50 tries; with no row selected, nothing is sent and the buttons stay enabled.
        tryCount = 50;
        if (customTableView.getCurrentIndex() == -1) {
            return;
        }
        startActivte();
        updateActivateStatu(true);
    }

    private void startActivte() {
        // Decremented before sending: the first send leaves 49 and the fiftieth leaves 0, which
        // makes the next duplicate reply final.
        tryCount -= 1;
        // getCurrentIndex returns -1 when no row is selected. In that case nothing is sent, and
        // activateTire leaves the buttons and the signal animation as they are.
        int currentIndex = customTableView.getCurrentIndex();
        if (currentIndex != -1) {
            List<ActivationInfo> itemList = customTableView.getItems();
            ActivationInfo activationInfo = itemList.get(currentIndex);
            // Blanking the row's ID before the send keeps its previous ID from counting as a
            // duplicate when isContainSensorId checks the reply.
            activationInfo.id = "";
            customTableView.actviateAtCell(currentIndex);
            getCurrentWheel();

            // The packet's tire-index field is 0 here; the selected row decides which table row
            // the reply is written into.
            sendSensorActivate(0);
        }
    }

    @Override
    public void checkSensorPageClose() {
        // Reverses the opening animation over 300 ms. The sub-page is removed and the flag cleared
        // only when the animation ends, so canExit and cancelAction keep delegating to it until
        // then.
        int parentViewHeight = getHeight();
        View shadowView = getShadowView();
        FrameLayout container = getPopupContainer();
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator = ObjectAnimator.ofFloat(checkSensorPage, "translationY", 0, parentViewHeight);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(shadowView, "alpha", 1, 0);
        animator.setInterpolator(new DecelerateInterpolator());
        set.setDuration(300);
        set.setInterpolator(new DecelerateInterpolator());
        set.playTogether(animator, animator2);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                container.removeView(checkSensorPage);
                checkSensorPage = null;

                shadowView.setVisibility(GONE);
                container.setVisibility(GONE);

                isInCheckSensorPage = false;
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {

            }
        });

    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters the broadcast receiver, so a detached page no longer receives menu changes.
        super.onDetachedFromWindow();
        removeNotifications();
    }


    @Override
    protected void onAttachedToWindow() {
        // Registers on each attach, pairing with the unregister in onDetachedFromWindow.
        super.onAttachedToWindow();
        addNotifications();
    }

    @Override
    public void didSelectedAtIndex(int index) {

    }

    private void addNotifications() {
        // Listens for local broadcasts that carry a JSON string under "popup_menu" and hands that
        // string to didReceiveNotification.
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter("kPopupMenuSelectedNotification");
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String str = intent.getStringExtra("popup_menu");
                didReceiveNotification(str);
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void didReceiveNotification(String menuID) {
        // Expects a JSON object with integer "type", "unit" and "index". The unit picks the ID,
        // pressure or temperature menu list and the index picks an item, whose title is stored in
        // SettingManager and copied into row 0 before the table refreshes. For example, unit
        // kUnit_Type_BAR with index 2 stores the third pressure item's title. A missing key, bad
        // JSON or an out-of-range index throws and is swallowed, leaving settings and table
        // unchanged.
        try {
            JSONObject jsonObject = new JSONObject(menuID);
            int type = jsonObject.getInt("type");
            int unit = jsonObject.getInt("unit");
            int index = jsonObject.getInt("index");

            if (unit == SettingManager.kUnit_Type_ID) {
                MenuItemInfo menuItemInfo = SettingManager.getInstance().getMenuItemIDs().get(index);
                SettingManager.getInstance().current_menu_id = menuItemInfo.title;

                List<ActivationInfo> itemList = customTableView.getItems();
                for (int i = 0; i < itemList.size(); i++) {
                    ActivationInfo activationInfo = itemList.get(i);
                    if (i == 0) {
                        activationInfo.id = menuItemInfo.title;
                    }
                }
                customTableView.updateItems(itemList);
            } else if (unit == SettingManager.kUnit_Type_BAR) {
                MenuItemInfo menuItemInfo = SettingManager.getInstance().getMenuItemBars().get(index);
                String bar = menuItemInfo.title;
                SettingManager.getInstance().setBar(bar);

                List<ActivationInfo> itemList = customTableView.getItems();
                for (int i = 0; i < itemList.size(); i++) {
                    ActivationInfo activationInfo = itemList.get(i);
                    if (i == 0) {
                        activationInfo.bar = menuItemInfo.title;
                    }
                }
                customTableView.updateItems(itemList);

            } else if (unit == SettingManager.kUnit_Type_TEMPERATURE) {
                MenuItemInfo menuItemInfo = SettingManager.getInstance().getMenuItemTemps().get(index);
                String temp = menuItemInfo.title;
                SettingManager.getInstance().setTemperature(temp);

                List<ActivationInfo> itemList = customTableView.getItems();
                for (int i = 0; i < itemList.size(); i++) {
                    ActivationInfo activationInfo = itemList.get(i);
                    if (i == 0) {
                        activationInfo.temperature = menuItemInfo.title;
                    }
                }
                customTableView.updateItems(itemList);
            }
        }catch (Exception e){

        }
    }

    private void removeNotifications() {
        // The null check and reset make a second call a no-op, and a detach with no prior attach
        // is tolerated.
        if (localBroadcastManager != null){
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            localBroadcastManager = null;
        }
    }

    private void setMenuButtonsState(ButtonState state) {
        checkButton.setButtonState(state);
        activeButton.setButtonState(state);
    }

    public ActivationInfo parseBytes(byte[] bytes){
        // Needs at least 17 bytes and returns null otherwise. Bytes 6 to 9 form the ID, which
        // CmdsManager converts to the OEM length; byte 10 is the battery, bytes 11–12 the pressure
        // and 13–14 the temperature. Each value is kept as text from HexUtil.int2HexZero rather
        // than as a number. oemInfo must be set, since its frequency fills hz.
        if (bytes.length < 17) {
            return null;
        }

        ActivationInfo activationInfo = new ActivationInfo();

        StringBuilder idBuilder = new StringBuilder();
        for (int i=6; i < 10; i++) {
            idBuilder.append(HexUtil.int2HexZero(bytes[i]));
        }

        String id = idBuilder.toString();
        String finalID = CmdsManager.getInstance().converIdStringToOEMLen(getContext(), id);

        StringBuilder batteryBuilder = new StringBuilder();
        for (int i=10; i < 11; i++) {
            batteryBuilder.append(HexUtil.int2HexZero(bytes[i]));
        }
        String battery = batteryBuilder.toString();

        StringBuilder barBuilder = new StringBuilder();
        for (int i=11; i < 13; i++) {
            barBuilder.append(HexUtil.int2HexZero(bytes[i]));
        }
        String bar = barBuilder.toString();

        StringBuilder temperatureBuilder = new StringBuilder();
        for (int i=13; i < 15; i++) {
            temperatureBuilder.append(HexUtil.int2HexZero(bytes[i]));
        }
        String temperature = temperatureBuilder.toString();

        activationInfo.id = finalID;
        activationInfo.bar = bar;
        activationInfo.hz = oemInfo.frequency;
        activationInfo.temperature = temperature;
        activationInfo.battery = battery;
        return activationInfo;
    }

    private void showAlert() {
        Context context = getContext();
        AlertDialog alertDialog = new AlertDialog(context,R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setCancelText(context.getString(R.string.no));
        alertDialog.setConfirmText(context.getString(R.string.yes));
        alertDialog.setMessage(context.getString(R.string.delete_data_has_test));

        // Yes maps to clearDBData and No maps to updateDBData.
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                clearDBData();
            }

            @Override
            public void cancelBtnClicked() {
                updateDBData();
            }
        };

    }


    private void checkDB() {

    }

    private void clearDBData() {

    }

    private void updateDBData(){

    }


    private ActivationInfo getActivationInfoFromDB(int itemID, List<ActivationInfo> originItems) {

        // Linear search by itemId rather than list position; returns the first match or null.
        for (int i=0; i < originItems.size(); i++){
            ActivationInfo activationInfo = originItems.get(i);
            if (itemID == activationInfo.itemId){
                return activationInfo;
            }
        }
        return null;
    }

    private boolean isTestDeviceId(String deviceId) {

        // Compares each row's id with equals, header row 0 included, so every row's id must be
        // non-null.
        List<ActivationInfo> itemList = customTableView.getItems();

        for (int i = 0; i < itemList.size(); i++){
            ActivationInfo activationInfo = itemList.get(i);
            String id = activationInfo.id;

            if (id.equals(deviceId)){
                return true;
            }

        }
        return false;
    }

    private void showAlert(String message) {
        Context context = getContext();
        AlertDialog alertDialog = new AlertDialog(context,R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setConfirmText(context.getString(R.string.confirm));
        alertDialog.setMessage(message);

        // A single-button notice; this page adds no action to either button.
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {

            }

            @Override
            public void cancelBtnClicked() {

            }
        };
    }

    @Override
    public void reStartUI() {
        // Resets both buttons and marks any row from row 1 on that is still flagged as activating
        // as cancelled by the user; header row 0 is skipped.
        super.reStartUI();
        checkButton.setButtonState(ButtonState.STATE_NORMAL);
        activeButton.setButtonState(ButtonState.STATE_NORMAL);

        List<ActivationInfo> itemList = customTableView.getItems();

        for (int i=1; i < itemList.size(); i++) {
            ActivationInfo activationInfo = itemList.get(i);
            boolean isActivating = activationInfo.isActivating;
            if (isActivating) {
                activationInfo.isActivating = false;
                activationInfo.tireState = TireState.TIRE_STATE_USER_CANCEL;
            }
        }
        customTableView.updateItems(itemList);
    }

    private void updateActivateStatuDelay(boolean isActivate) {
        // Applies the state change after 200 ms on the main handler; the reply paths use this
        // delayed form, while cancel and reset use the immediate one.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateActivateStatu(isActivate);
            }
        }, 200);
    }

    private void updateActivateStatu(boolean isActivate){
        // The only place that changes isActivating. True disables both buttons and shows the
        // running signal animation; false restores them. Either way the base listener is told, so
        // the outer screen can follow.
        isActivating = isActivate;
        if (isActivate) {
            checkButton.setButtonState(ButtonState.STATE_DISABLE);
            activeButton.setButtonState(ButtonState.STATE_DISABLE);

            animteSignal.setVisibility(VISIBLE);
            animteSignal.startAnim();
        }else{
            checkButton.setButtonState(ButtonState.STATE_NORMAL);
            activeButton.setButtonState(ButtonState.STATE_NORMAL);

            animteSignal.setVisibility(GONE);
            animteSignal.stopAnim();
        }
        if (basePageListener != null){
            basePageListener.updateActivateStatu(isActivate);
        }
    }

    public void resetStatus() {
        // Hides any loading overlay and ends the pending state at once.
        LoadingHUD.hideLoading(getContext());
        updateActivateStatu(false);
    }

    private int getCurrentWheel() {
        // Maps the selected row to a wheel number that depends on the tire count. With 4 tires it
        // is the row minus one, so row 3 gives 2; with 5, rows 4 and 5 give 4 and 3; with 6, rows
        // 1–6 give 0, 1, 5, 2, 3, 6. Any other count or row gives 0.
        int id = 0;
        int currentIndex = customTableView.getCurrentIndex();
        int tireNum = DataManager.getInstance().getTireNum();
        if (tireNum == 4) {
            id = currentIndex - 1;
        }else if (tireNum == 5) {
            if (currentIndex == 1) {
                id = 0;
            }else if (currentIndex == 2) {
                id = 1;
            }else if (currentIndex == 3) {
                id = 2;
            }else if (currentIndex == 4) {
                id = 4;
            }else if (currentIndex == 5) {
                id = 3;
            }

        }else if (tireNum == 6) {
            if (currentIndex == 1) {
                id = 0;
            }else if (currentIndex == 2) {
                id = 1;
            }else if (currentIndex == 3) {
                id = 5;
            }else if (currentIndex == 4) {
                id = 2;
            }else if (currentIndex == 5) {
                id = 3;
            }else if (currentIndex == 6) {
                id = 6;
            }

        }
        return id;
    }

    private void sendSensorActivate(int sensorIndex) {
        // Builds the activation packet as hex strings in a fixed order: header 01,11, a length
        // field for 35, the OEM LF send config, the RF receive config, tire count, tire index,
        // sensor ID length, then seven 4-byte ID slots. CmdsManager turns the strings into bytes
        // for Bluetooth. SensorIdLength must parse as an integer, or NumberFormatException is
        // thrown before anything is sent.
        oemInfo = DataManager.getInstance().currentOEMInfo;

        String sendCfg = oemInfo.getFirstLFSendCfg();

        String rfRecCfg = oemInfo.RfRecCfg;

        int tireNum = DataManager.getInstance().getTireNum();

        int sensorLen = Integer.parseInt(oemInfo.SensorIdLength);

        List<String> headerBytes = BytesHelper.getBytesByString("01,11");
        List<String> contentLengthBytes = BytesHelper.getBytesStringByLen(35, true);
        List<String> lfBytes = BytesHelper.getNumHexs(sendCfg);
        List<String> rfBytes = BytesHelper.getNumHexs(rfRecCfg);
        List<String> tireNumBytes = BytesHelper.getNumHex(tireNum);
        List<String> tireIndexBytes = BytesHelper.getNumHex(sensorIndex);
        List<String> idLenBytes = BytesHelper.getNumHex(sensorLen);

        List<String> idHexs = getTireIdsHex();

        List<String> bytes = new ArrayList<>();
        bytes.addAll(headerBytes);
        bytes.addAll(contentLengthBytes);
        bytes.addAll(lfBytes);
        bytes.addAll(rfBytes);
        bytes.addAll(tireNumBytes);
        bytes.addAll(tireIndexBytes);
        bytes.addAll(idLenBytes);
        bytes.addAll(idHexs);

        byte[] sendBytes = CmdsManager.getInstance().getBytesByString(bytes);
        BluetoothControl.getInstance().sendDataToDevice(sendBytes);
        HexUtil.printBytes(sendBytes, "BLE");
    }

    private List<String> getTireIdsHex() {
        // Each slot comes from getIdHexs and is appended in the order 1, 2, 4, 3, 5, 6, 7, giving
        // 28 hex strings in all.
        List<String> list = new ArrayList<>();
        Log.d("tire_num", "tire_num:" + DataManager.getInstance().getTireNum());

        String str1 = "";
        String str2 = "";
        String str3 = "";
        String str4 = "";

        String str5 = "";
        String str6 = "";
        String str7 = "";

        List<String> idHexs = getIdHexs(str1);
        List<String> idHexs2 = getIdHexs(str2);
        List<String> idHexs3 = getIdHexs(str3);
        List<String> idHexs4 = getIdHexs(str4);
        List<String> idHexs5 = getIdHexs(str5);
        List<String> idHexs6 = getIdHexs(str6);
        List<String> idHexs7 = getIdHexs(str7);

        list.addAll(idHexs);
        list.addAll(idHexs2);
        list.addAll(idHexs4);
        list.addAll(idHexs3);

        list.addAll(idHexs5);
        list.addAll(idHexs6);
        list.addAll(idHexs7);

        return list;
    }

    private List<String> getIdHexs(String str1) {
        // An empty ID gives four "00" strings. Otherwise the first eight characters of
        // getIdString8's result are split into two-character pairs, so "1A2B3C4D" becomes 1A, 2B,
        // 3C, 4D.
        List<String> datas = new ArrayList<>();
        if (TextUtils.isEmpty(str1)) {
            datas.add("00");
            datas.add("00");
            datas.add("00");
            datas.add("00");
            return datas;
        }
        String s = CmdsManager.getInstance().getIdString8(str1);

        List<String> list = new ArrayList<>();
        for (int i = 0; i<4; i ++) {
            String str = s.substring(i * 2, i * 2 + 2);
            list.add(str);
        }
        return list;
    }

    @Override
    public void receiveReponseInfo(BLEReponseInfo info) {
        super.receiveReponseInfo(info);
        // "1101" carries an activation result; "110E" belongs to the sensor-check sub-page and is
        // forwarded only while it is shown.
        if (info.requestCmd.equals("1101")) {
            BLEActivateResponseInfo responseInfo = new BLEActivateResponseInfo(info.receiveData);

            int index = customTableView.getCurrentIndex();
            String activeID = "";
            // With no row selected, the duplicate check and row update are skipped and activeID
            // stays empty, so only the result code decides the sound, the alert and moveNext.
            if (index != -1) {

                int sensorLen = Integer.parseInt(oemInfo.SensorIdLength);
                String hexStr = CmdsManager.getInstance().getIdStringWithLen(responseInfo.sensorId, sensorLen);
                activeID = hexStr;

                List<ActivationInfo> itemList = customTableView.getItems();
                ActivationInfo activationInfo = itemList.get(index);

                boolean isContained = isContainSensorId(activeID);

                // A reported ID already present in some row counts as a duplicate. While tries
                // remain, the packet is resent after 50 ms and this reply ends here with the
                // pending state still on.
                if (isContained) {
                    if (tryCount > 0) {
                        MainHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivte();
                            }
                        }, 50);
                        return;
                    }else {
                        // Out of tries: the row is marked as a duplicate, the failure sound and
                        // alert play, and the result code is not checked.
                        updateActivateStatuDelay(false);
                        activationInfo.isActivating = false;

                        activationInfo.tireState = TireState.TIRE_STATE_Double;
                        customTableView.updateActivationAtIndex(activationInfo, index);
                        ImpactEffectHelper.getInstance().playFailed();
                        showReasonAlert();
                        return;
                    }
                }else {
                    // A new ID: the row takes the OEM frequency and the response fields, with the
                    // ID sized to the sensor ID length, and then the result code decides what
                    // follows.
                    updateActivateStatuDelay(false);
                    activationInfo.hz = oemInfo.frequency;
                    activationInfo.updateWithActivateResponseInfo(responseInfo, sensorLen);
                    customTableView.updateActivationAtIndex(activationInfo, index);
                }
            }
            // On success, the table moves on after 100 ms using the new ID; any other code plays
            // the failure sound and offers the reason page.
            if (responseInfo.result == ActivateResult.ActivateSuccess.getCode()) {
                updateActivateStatuDelay(false);
                ImpactEffectHelper.getInstance().playSuccess();
                final String finalActiveID = activeID;
                moveNext(finalActiveID);

            }else {
                updateActivateStatuDelay(false);
                ImpactEffectHelper.getInstance().playFailed();
                showReasonAlert();
            }

        }else if (info.requestCmd.equals("110E")) {
            if (isInCheckSensorPage){
                checkSensorPage.didReceiveData(info);
            }
        }

    }

    public String getSensorIDAtIndex(int index) {
        // Returns the ID at a list position; an index outside the table throws.
        List<ActivationInfo> items = customTableView.getItems();
        return items.get(index).id;
    }

    /**
     *
     * @param targetId 需要校验用的id
     */
    private void moveNext(String targetId) {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                customTableView.moveToNext2(targetId);
            }
        }, 100);
    }

    @Override
    public boolean canExit() {

        // Exit is refused while either the sub-page or this page has a send pending.
        if (isInCheckSensorPage) {
            boolean isActive = checkSensorPage.getIsActivating();
            if (isActive) {
                return false;
            }
        }

        if (isActivating) {
            return false;
        }else {
            return true;
        }
    }

    @Override
    public void cancelAction() {
        // With the sub-page shown, cancel goes to it alone. Otherwise the "02,11,00,00" stop
        // command is sent and, if a row is selected, that row is marked as user-cancelled and the
        // pending state is cleared at once. With no row selected the command still goes out, but
        // the buttons stay disabled.
        if (isInCheckSensorPage) {
            checkSensorPage.cancelActivate();
            return;
        }

        List<String> strings = BytesHelper.getBytesByString("02,11,00,00");
        byte[] cmdBytes = CmdsManager.getInstance().getBytesByString(strings);
        BluetoothControl.getInstance().sendDataToDevice(cmdBytes);
        HexUtil.printBytes(cmdBytes, "BLE SEND");

        int currentIndex = customTableView.getCurrentIndex();
        if (currentIndex != -1) {
            List<ActivationInfo> itemList = customTableView.getItems();
            ActivationInfo activationInfo = itemList.get(currentIndex);
            activationInfo.activateResult = ActivateResult.ActivateUserCancel.getCode();
            activationInfo.tireState = TireState.TIRE_STATE_USER_CANCEL;
            activationInfo.isActivating = false;
            customTableView.updateActivationAtIndex(activationInfo, currentIndex);
            updateActivateStatu(false);
        }
    }

    private boolean isContainSensorId(String targetId) {
        // Same equals scan as isTestDeviceId; since startActivte empties the selected row's id
        // before sending, only other rows, header row 0 included, can match a fresh reply.
        List<ActivationInfo> itemList = customTableView.getItems();
        for (int i = 0; i < itemList.size(); i++) {
            ActivationInfo activationInfo = itemList.get(i);
            String id = activationInfo.id;

            if (id.equals(targetId)) {
                return true;
            }
        }
        return false;
    }

    public void showReasonAlert() {

        Context context = getContext();

        String alertStr = context.getString(R.string.activation_fails);

        AlertDialog alertDialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        // The cancel slot is labelled as the reason check, styled in the main color, and opens the
        // reason page; the confirm slot, labelled cancel, has an empty handler.
        alertDialog.setCancelText(context.getString(R.string.check_reason));
        alertDialog.setCancelColor(context.getColor(R.color.main_color));
        alertDialog.setConfirmText(context.getString(R.string.cancel));
        alertDialog.setConfirmColor(context.getColor(R.color.common_dark_color));
        alertDialog.setMessage(alertStr);
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {

            }

            @Override
            public void cancelBtnClicked() {
                showReasonWeb();
            }
        };
    }


    private void showReasonWeb() {
        // Opens WebViewActivity with the URL from UrlsManager passed under the "webUrl" extra.
        String url = UrlsManager.getInstance().getTiggerUrl();

        Context context = getContext();
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("webUrl", url);
        context.startActivity(intent);

    }

}
