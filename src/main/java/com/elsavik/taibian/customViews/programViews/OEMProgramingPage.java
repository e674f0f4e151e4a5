/*
 * A page view that programs a sensor with an ID over Bluetooth, showing a header row plus 20
 * numbered rows whose checked row receives each result. The manual button runs an input dialog,
 * then a confirm dialog, then willStartSensorProgram. The automatic button hands control to
 * BatchProgramManager, and while its isPrograming flag is set every BLE reply goes there instead.
 * Otherwise a version check (0F,11) is sent first. Its reply may trigger a firmware download and a
 * chunked file transfer (0D,11) before the program command (03,11), whose progress replies drive
 * handleResponse. The isProgramming flag, the saved ID strings, encryptionHex and the parsed check
 * reply carry state between these steps, so the commands must run in that order.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elsavik.taibian.R;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.customViews.AnimteSignal;
import com.elsavik.taibian.customViews.TouchButton2;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.dialogs.CopyDialog;
import com.elsavik.taibian.customViews.dialogs.InputDialog;
import com.elsavik.taibian.customViews.huds.LoadingHUD;
import com.elsavik.taibian.dataModels.ActivationInfo;
import com.elsavik.taibian.dataModels.BLEFileInfo;
import com.elsavik.taibian.dataModels.BLEProgramResponseInfo;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.dataModels.BLESensorCheckResponseInfo;
import com.elsavik.taibian.dataModels.BoardInfo;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.dataModels.MenuItemInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.dataModels.ProgramInfo;
import com.elsavik.taibian.deviceUtil.VibrateSoundUtil;
import com.elsavik.taibian.enums.ButtonState;
import com.elsavik.taibian.enums.ProgramResult;
import com.elsavik.taibian.enums.ProgrammingStep;
import com.elsavik.taibian.enums.SensorProgramProcess;
import com.elsavik.taibian.enums.TireState;
import com.elsavik.taibian.managers.BatchProgramManager;
import com.elsavik.taibian.managers.BinDataManager;
import com.elsavik.taibian.managers.BinFileManager;
import com.elsavik.taibian.managers.CmdsManager;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.DataStatisticManager;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.tools.BytesHelper;
import com.elsavik.taibian.tools.CommonUtil;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.DeviceUtil;
import com.elsavik.taibian.tools.HexUtil;
import com.elsavik.taibian.tools.ImpactEffectHelper;
import com.elsavik.taibian.tools.MainHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The page is its own listener for table clicks, the two touch buttons and bin downloads, so every
 * callback below runs against the same fields.
 */
public class OEMProgramingPage extends JABasePage implements View.OnClickListener,
        ProgramTableView.ProgramTableViewListener, TouchButton2.TouchButton2Listener, BinFileManager.BinFileManagerListener {

    private OEMInfo oemInfo;
    /**
     * Holds the ID in the form returned by getIdString8, set when programming starts and sent
     * later by sendBinFinished in the program command.
     */
    private String idHexString;
    /**
     * Hex form of the confirmed ID, read by the confirm button when it is clicked and by addLog
     * when the sensor reported no ID of its own.
     */
    private String sendIDString;
    private String hexId;
    /**
     * Filled from basePageListener for the current row when the input dialog opens, then compared
     * against IDs to choose mode "02" (copy) or "01".
     */
    private String copyIdString;
    /**
     * Client code bytes plus the two random bytes sent in the last version check, kept to verify
     * the code the sensor echoes back.
     */
    private List<String> encryptionHex;
    /**
     * First ID reported by the sensor during programming, or "" when it reported none, preferred
     * over the typed ID for display and logging.
     */
    private String programingSensorId;
    private BLESensorCheckResponseInfo sensorCheckResponseInfo;
    private BLEFileInfo bleFileInfo;

    /**
     * Set only through updateProgramingStatus, this flag gates which replies are handled and
     * whether the page may be left.
     */
    private boolean isProgramming;

    private ProgramTableView customTableView;
    private TouchButton2 handCreateButton;
    private TouchButton2 autoCreateButton;
    private InputDialog mInputDialog;
    private AnimteSignal animteSignal;
    private TextView appTV;
    private TextView mcuTV;
    private TextView dataTV;

    public OEMProgramingPage(Context context) {
        super(context);
    }

    public OEMProgramingPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OEMProgramingPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The first call inflates the views after a 100 ms delay on the main handler. Later calls only
     * refresh the active IDs, which updateActiveIds skips while the table is still null.
     */
    @Override
    public void updateUI() {
        if (!isUpdated) {
            isUpdated = true;
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initViews(getContext());
                }
            }, 100);
        } else {
            updateActiveIds();
        }
    }

    /**
     * initData must fill the table before updateActiveIds, because updateActiveIds reads the rows
     * back from the table and returns if there are none.
     */
    private void initViews(Context context) {
        oemInfo = DataManager.getInstance().currentOEMInfo;

        View view = View.inflate(context, R.layout.view_oem_programming_page, null);
        addView(view);

        customTableView = view.findViewById(R.id.custom_table_view);
        customTableView.tableViewListener = this;

        animteSignal = view.findViewById(R.id.signal_view);

        handCreateButton = view.findViewById(R.id.hand_create_btn);
        autoCreateButton = view.findViewById(R.id.auto_create_btn);

        handCreateButton.setButtonState(ButtonState.STATE_NORMAL);
        autoCreateButton.setButtonState(ButtonState.STATE_NORMAL);
        handCreateButton.setButtonTitle(context.getString(R.string.manually_created));
        autoCreateButton.setButtonTitle(context.getString(R.string.automatically_created));

        handCreateButton.listener = this;
        autoCreateButton.listener = this;

        appTV = view.findViewById(R.id.app_tv);
        mcuTV = view.findViewById(R.id.mcu_tv);
        dataTV = view.findViewById(R.id.data_tv);

        initData();
        updateActiveIds();
        checkCar();

        setupInfoTVs();
    }

    private void checkCar() {
    }

    /**
     * Without board info nothing is shown or recorded. Otherwise the app, MCU and data versions go
     * both to the labels and to the statistics manager, flagged as OEM.
     */
    private void setupInfoTVs() {
        BoardInfo boardInfo = DataManager.getInstance().getBoardInfo();
        if (boardInfo == null) {
            return;
        }

        String app = "APP:" + CommonUtil.getVersionName(getContext());
        appTV.setText(app);

        String mcu = "MCU:" + boardInfo.appVer;
        mcuTV.setText(mcu);

        ProgramInfo programInfo = DataManager.getInstance().getProgramInfo();
        String data = "Data:" + programInfo.version_name;
        dataTV.setText(data);

        DataStatisticManager.getInstance().isOEM = 1;
        DataStatisticManager.getInstance().appVer = CommonUtil.getVersionName(getContext());
        DataStatisticManager.getInstance().mcuVer = boardInfo.appVer;
        DataStatisticManager.getInstance().dataVer = programInfo.version_name;
    }

    /**
     * Row 0 is a header carrying the current menu ID and the unit labels with itemId 0. It is
     * followed by 20 rows with itemIds 1..20 titled "1".."20", and the first of those starts
     * checked.
     */
    private void initData() {
        List<ActivationInfo> data = new ArrayList<>();

        ActivationInfo titleData = new ActivationInfo();
        titleData.title = "";
        titleData.id = SettingManager.getInstance().current_menu_id;
        titleData.bar = SettingManager.getInstance().getBar();
        titleData.hz = "MHz";
        titleData.temperature = SettingManager.getInstance().getTemperature();
        titleData.battery = getContext().getString(R.string.battery);
        titleData.itemId = 0;
        titleData.isFirstIndex = true;
        data.add(titleData);

        for (int i = 0; i < 20; i++) {
            ActivationInfo info = new ActivationInfo();
            info.itemId = (i + 1);
            info.title = (i +1) + "";
            if (i == 0) {
                info.checked = true;
            }
            data.add(info);
        }
        customTableView.updateItems(data);
    }

    /**
     * Every row, header included, gets the stored ID whose itemId matches its own, so rows with no
     * stored entry get an empty string.
     */
    private void updateActiveIds() {
        if (customTableView != null) {
            List<ActivationInfo> data = customTableView.getItems();
            if (data == null) {
                return;
            }
            for (int i = 0; i < data.size(); i++) {
                ActivationInfo info = data.get(i);
                info.activeId = getActiveIdByItemId(info.itemId);
            }
            customTableView.updateItems(data);
        }
    }

    /**
     * Linear search where the first matching itemId wins. An empty string is returned when nothing
     * matches, including when the list is empty.
     */
    private String getActiveIdByItemId(int itemId) {
        List<ActivationInfo> activationInfos_ = SettingManager.getInstance().currentActivationInfos;
        for (int i = 0; i < activationInfos_.size(); i++) {
            ActivationInfo activationInfo = activationInfos_.get(i);
            if (activationInfo.itemId == itemId) {
                return activationInfo.id;
            }
        }
        return "";
    }

    private void setMenuButtonsState(ButtonState state) {
        handCreateButton.setButtonState(state);
        autoCreateButton.setButtonState(state);
    }

    @Override
    public void onClick(View view) {
        // The clicked view's tag must hold an Integer row index, otherwise the cast fails.
        int index_ = (int) view.getTag();
        customTableView.setTireIndex(index_);
    }

    @Override
    public void touchButtonClick(View buttonView) {
        if (buttonView.getId() == handCreateButton.getId()) {
            showInputAlert();
        } else if (buttonView.getId() == autoCreateButton.getId()) {
            // Clearing the batch flag before the batch dialog keeps replies routed to this page
            // until the batch manager sets it again.
            getBatchProgramManager().isPrograming = false;
            getBatchProgramManager().showConfirmDialog();
        }
    }

    /**
     * Reads the entry at the table's current index from SettingManager's list rather than from the
     * table, alerts when that entry has no ID, and otherwise opens the same confirm dialog as
     * manual input with the ID converted to the current display base.
     */
    private void showCopyAlert() {
        List<ActivationInfo> activationInfos_ = SettingManager.getInstance().currentActivationInfos;

        int index_ = customTableView.getCurrentIndex();
        if (index_ == -1) {
            return;
        }
        ActivationInfo activationInfo = activationInfos_.get(index_);
        if (TextUtils.isEmpty(activationInfo.id)) {
            showAlert(getContext().getString(R.string.no_available_id));
            return;
        }
        boolean isHex_ = SettingManager.getInstance().isHex();
        String idString = SettingManager.getInstance().convertId(activationInfo.id);
        if (isHex_) {
            getContext().getString(R.string.id_hex);
        } else {
            getContext().getString(R.string.id_dec);
        }

        showConfirmAlert(idString, isHex_);
    }

    public void showAlert(String msg) {
        Context context = getContext();
        AlertDialog alertDialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setConfirmText(context.getString(R.string.confirm));
        alertDialog.setMessage(msg);
    }

    /**
     * Any open input dialog is dismissed first so only one is live. The new one is prefilled with
     * the last hand-typed text and given the copy ID of the current row.
     */
    private void showInputAlert() {
        if (mInputDialog != null) {
            mInputDialog.dismiss();
        }

        int current_index = customTableView.getCurrentIndex();
        copyIdString = basePageListener.copyIDAtIndex(current_index);
        Context context = getContext();
        InputDialog inputDialog = new InputDialog(context, R.style.InputTheme);
        inputDialog.show();
        String handInputString = SettingManager.getInstance().handInputString;
        if (!TextUtils.isEmpty(handInputString)) {
            inputDialog.setText(handInputString);
        }
        String copy_id = copyIdString;
        inputDialog.sensorCopyId = copy_id;
        inputDialog.setTitle(context.getString(R.string.manually_created));
        inputDialog.setConfirmText(context.getString(R.string.confirm));
        inputDialog.listener = new InputDialog.InputDialogListener() {
            @Override
            public void cancelBtnClicked() {
                mInputDialog = null;
            }

            @Override
            public void confirmBtnClicked(String idString, boolean isHex) {
                // Clearing the reference on either button lets the next showInputAlert skip
                // dismissing a dialog that is already closed.
                mInputDialog = null;
                showConfirmAlert(idString, isHex);
            }
        };
        mInputDialog = inputDialog;
    }

    private boolean mIsCopy;
    /**
     * Builds the confirmation text as prompt, newline, ID-type label, the "as" string and the ID.
     * Decimal input goes through Long.parseLong, so non-numeric text throws here.
     */
    private void showConfirmAlert(final String sendString, boolean isHex) {
        String copy_id = copyIdString;
        String modeString = getModeByIdString(sendString);

        Context context = getContext();
        CopyDialog copyDialog = new CopyDialog(context, R.style.ActivityMenuTheme);
        copyDialog.show();

        hexId = sendString;
        String confirm = getContext().getString(R.string.program_the_sensor);

        String idTypeText;
        if (isHex) {
            idTypeText = getContext().getString(R.string.id_hex);
        } else {
            idTypeText = getContext().getString(R.string.id_dec);
            long lengthLong = Long.parseLong(sendString);
            hexId =  HexUtil.long2Hex(lengthLong);
        }
        String msg = String.format("%s%s%s%s%s", confirm, "\n", idTypeText, getContext().getString(R.string.as), sendString);


        // sendIDString and mIsCopy are fields, so the confirm button sends whatever they hold when
        // it is clicked, and addLog later chooses status 3 or 2 from mIsCopy.
        sendIDString = CmdsManager.getInstance().converIdStringToHex(sendString, isHex);
        boolean isCopy = sendIDString.equals(copy_id);

        copyDialog.setTitle(isCopy ? context.getString(R.string.manually_created) : context.getString(R.string.manually_created));
        copyDialog.setConfirmText(context.getString(R.string.confirm));
        copyDialog.setMessage(msg);
        copyDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {

            }

            @Override
            public void confirmBtnClicked() {
                // Programming starts only from this button, and cancelling the dialog leaves the
                // page idle.
                willStartSensorProgram(sendIDString);
            }
        };
        mIsCopy = isCopy;
    }

    /**
     * Requires the current bin file to exist, otherwise alerts. It then writes the given copy ID
     * into the current row, doing nothing when no row is selected.
     */
    private void confirmCopyId(String id) {
        if (!BinDataManager.getInstance().isCurrentBinExists(getContext())) {
            showAlert(getContext().getString(R.string.bin_not_exist));
            return;
        }

        int index_ = customTableView.getCurrentIndex();
        if (index_ >= 0) {
            customTableView.updateCopyId(id, index_);
        }
    }

    /**
     * Decimal text is parsed as a long and converted with HexUtil.long2Hex before being written to
     * the current row, so the table always receives a hex ID.
     */
    private void handleInputText(String idString, boolean isHex) {
        if (!BinDataManager.getInstance().isCurrentBinExists(getContext())) {
            showAlert(getContext().getString(R.string.bin_not_exist));
            return;
        }

        int index_ = customTableView.getCurrentIndex();
        if (index_ >= 0) {
            String hexId;
            if (isHex) {
                hexId = idString;
            } else {
                long lengthLong = Long.parseLong(idString);
                hexId =  HexUtil.long2Hex(lengthLong);
            }

            customTableView.updateInputId(hexId, index_);
        }
    }

    private void startProgramming() {
        int index_ = customTableView.getCurrentIndex();
        //set busy here
        setMenuButtonsState(ButtonState.STATE_DISABLE);
    }

    /**
     * Unregistering on detach pairs with registering on attach, so menu broadcasts only reach the
     * page while it is in a window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeNotifications();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addNotifications();
    }


    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Listens on the local broadcast manager for the popup-menu notification, whose "popup_menu"
     * extra carries a JSON string.
     */
    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter("kPopupMenuSelectedNotification");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String menuString = intent.getStringExtra("popup_menu");
                didReceiveNotification(menuString);
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * The JSON must hold integer "type", "unit" and "index" keys. Any parse error or bad index is
     * swallowed by the catch. Only ID-type menus act: the chosen title becomes the current menu ID
     * and the ID of the header row at index 0.
     */
    private void didReceiveNotification(String menuString) {
        try {
            JSONObject jsonObject = new JSONObject(menuString);
            int type = jsonObject.getInt("type");
            int menuType = jsonObject.getInt("unit");
            int index = jsonObject.getInt("index");

            if (menuType == SettingManager.kUnit_Type_ID) {
                //menu item
                MenuItemInfo itemInfo = SettingManager.getInstance().getMenuItemIDs().get(index);
                SettingManager.getInstance().current_menu_id = itemInfo.title;

                List<ActivationInfo> activationInfos_ = customTableView.getItems();
                for (int i = 0; i < activationInfos_.size(); i++) {
                    ActivationInfo activationInfo = activationInfos_.get(i);
                    if (i == 0) {
                        activationInfo.id = itemInfo.title;
                    }
                }
                customTableView.updateItems(activationInfos_);
            }

        } catch (Exception e) {
        }
    }

    private void removeNotifications() {
        // The null check lets detach run safely without a prior attach, and clearing the field
        // makes a second call do nothing.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            localBroadcastManager = null;
        }
    }

    /**
     * Marks the current row successful and moves the check to the next row but never past the end.
     * With 21 rows, index 20 becomes 21, which is not below 21, so the check stays on row 20. It
     * then plays the sound, records statistics and clears the saved hand input.
     */
    private void programFinished() {
        setMenuButtonsState(ButtonState.STATE_NORMAL);
        int index_ = customTableView.getCurrentIndex();
        if (index_ >= 0) {
            ActivationInfo info = customTableView.getItems().get(index_);
            info.tireState = TireState.TIRE_STATE_SUCCESS;
            info.programmingStep = ProgrammingStep.STEP_SEND_SUCCESS;

            index_ += 1;
            if (index_ >= customTableView.getItems().size()) {
                customTableView.setCheckedAtIndex(index_ - 1);
            } else {
                customTableView.setCheckedAtIndex(index_);
            }
        }
        VibrateSoundUtil.getInstance().startSoundAndVibrate();

        insertStatistic();

        SettingManager.getInstance().handInputString = "";
    }

    private void insertStatistic() {

    }

    /**
     * Multiplication and % bind left to right, so the random double is scaled by 2147483647 and
     * then reduced modulo the range before the start is added. For 0..0xFF, a random value of 0.5
     * gives 1073741823.5 % 256 = 255.5, which casts to 255.
     */
    private int getRandomNumber(int startNum, int endNum) {
        return (int) (startNum + Math.random() * 2147483647 % (endNum - startNum + 1));
    }

    private int sentFileSize = 0;
    private int fileIndex = 0;
    private int testCount = 0;

    /**
     * Re-enables both buttons and marks every data row that had started any step as
     * user-cancelled, skipping the header at index 0.
     */
    @Override
    public void reStartUI() {
        super.reStartUI();

        handCreateButton.setButtonState(ButtonState.STATE_NORMAL);
        autoCreateButton.setButtonState(ButtonState.STATE_NORMAL);

        List<ActivationInfo> activationInfos_ = customTableView.getItems();
        for (int i = 1; i < activationInfos_.size(); i++) {
            ActivationInfo activationInfo = activationInfos_.get(i);
            if (activationInfo.programmingStep != ProgrammingStep.STEP_NONE) {
                activationInfo.programmingStep = ProgrammingStep.STEP_SEND_USER_CANCEL;
            }
        }
        customTableView.updateItems(activationInfos_);
    }

    /**
     * The batch flag is cleared so replies come here. The busy state is set before the version
     * check goes out because receiveReponseInfo drops replies while isProgramming is false. The
     * checked row must exist, since it is dereferenced.
     */
    private void willStartSensorProgram(String id) {
        getBatchProgramManager().isPrograming = false;

        idHexString = CmdsManager.getInstance().getIdString8(id);

        ActivationInfo activationInfo = customTableView.getCheckedItem();
        activationInfo.programmingStep = ProgrammingStep.STEP_SEND_REQUEST;
        activationInfo.progress = 0;
        customTableView.reloadData();

        updateProgramingStatus(true);
        sensorVerCheck();
    }

    /**
     * The frame is 0F,11, then six bytes from getBytesStringByLen, the firmware number bytes, the
     * client code and two random bytes. Its reply arrives under request command "110F".
     */
    private void sensorVerCheck() {
        ClientInfo clientInfo = DataManager.getInstance().getClientInfo();
        List<String> cmdBytes = BytesHelper.getBytesByString("0F,11");
        List<String> numHexs = BytesHelper.getNumHexs(oemInfo.SensorFw);
        List<String> emptyHex = BytesHelper.getBytesStringByLen(6, true);

        List<String> encryption = BytesHelper.getBytesByString(clientInfo.client_code);
        List<String> codeEncryption = getRandomCode();

        List<String> data = new ArrayList<>();
        data.addAll(cmdBytes);
        data.addAll(emptyHex);
        data.addAll(numHexs);
        data.addAll(encryption);
        data.addAll(codeEncryption);

        byte[] sendBytes = CmdsManager.getInstance().getBytesByString(data);
        BluetoothControl.getInstance().sendDataToDevice(sendBytes);
        HexUtil.printBytes(sendBytes, "BLE SEND");


        // Saved after sending so the handshake check in handleResponse compares against exactly
        // the code just sent. A retry rebuilds it with new random bytes.
        encryptionHex = new ArrayList<>();
        encryptionHex.addAll(encryption);
        encryptionHex.addAll(codeEncryption);
    }

    /**
     * Sends 06,11,00,00 after the sensor's echoed code has been verified, letting programming
     * continue.
     */
    private void sensorProgramContirm() {
        List<String> random = new ArrayList<>();
        random.add("00");
        random.add("00");

        List<String> cmdBytes = BytesHelper.getBytesByString("06,11");
        List<String> data = new ArrayList<>();
        data.addAll(cmdBytes);
        data.addAll(random);

        byte[] sendBytes = CmdsManager.getInstance().getBytesByString(data);
        BluetoothControl.getInstance().sendDataToDevice(sendBytes);
        HexUtil.printBytes(sendBytes, "BLE");
    }

    /**
     * Two independent random bytes, each 0..255, turned into hex strings with HexUtil.int2HexZero.
     */
    List<String> getRandomCode() {
        String high = HexUtil.int2HexZero(getRandomNumber(0, 0XFF));
        String low = HexUtil.int2HexZero(getRandomNumber(0, 0XFF));

        List<String> dataList = new ArrayList<>();
        dataList.add(high);
        dataList.add(low);
        return dataList;
    }

    /**
     * Mode "02" is used only when the ID string equals copyIdString exactly, so any difference in
     * form or case yields "01".
     */
    private String getModeByIdString(String idString) {
        boolean isCopy = idString.equals(copyIdString);
        return isCopy ? "02" : "01";
    }

    /**
     * Returns the first checked row, or null when none is checked. Its callers dereference the
     * result, so they rely on a row being checked.
     */
    private ActivationInfo getCheckItem() {
        List<ActivationInfo> infos_ = customTableView.getItems();
        for (ActivationInfo info: infos_) {
            if (info.checked) {
                return info;
            }
        }
        return null;
    }

    /**
     * This is the single place that sets isProgramming. It also toggles the buttons and the signal
     * animation and reports the state to basePageListener when one is set.
     */
    private void updateProgramingStatus(boolean isStart) {
        isProgramming = isStart;

        if (isStart) {
            setMenuButtonsState(ButtonState.STATE_DISABLE);
            animteSignal.setVisibility(View.VISIBLE);
            animteSignal.startAnim();
        } else {
            setMenuButtonsState(ButtonState.STATE_NORMAL);
            animteSignal.setVisibility(View.GONE);
            animteSignal.stopAnim();
        }

        if (basePageListener != null) {
            basePageListener.updateProgrammingStatu(isStart);
        }
    }

    /**
     * Reads the bin from binFilePath, which onDownloadCompleted must set first. An empty firmware
     * number returns before any send, leaving the busy state set. Otherwise BLEFileInfo starts the
     * chunked 0D,11 transfer, and each "110D" reply advances it.
     */
    private void sendSensor() {
        ActivationInfo activationInfo = getCheckItem();
        activationInfo.programmingStep = ProgrammingStep.STEP_SEND_REQUEST;
        activationInfo.progress = 0;
        customTableView.reloadData();

        updateProgramingStatus(true);
        BinDataManager binDataManager = BinDataManager.getInstance();

        byte[] sendBytes = binDataManager.getBindData(getContext(), binFilePath);
        List<String> numHexs = BytesHelper.getNumHexs(oemInfo.SensorFw);
        if (numHexs.size() == 0) {
            return;
        }
        List<String> cmdBytes = BytesHelper.getBytesByString("0D,11");
        List<String> checkSum = CmdsManager.getInstance().getBinCheckSum(sendBytes);

        bleFileInfo = new BLEFileInfo();
        bleFileInfo.sendBytes = sendBytes;
        bleFileInfo.cmdBytes = cmdBytes;
        bleFileInfo.offsetLen = 5;
        bleFileInfo.numHexs = numHexs;
        bleFileInfo.checkSum = checkSum;
        bleFileInfo.isBin = true;
        bleFileInfo.sendDataToBLE();
    }



    /**
     * Batch mode takes precedence and gets the reply on the main thread. Outside batch mode,
     * replies are ignored unless this page is programming. The reply's request command selects the
     * stage.
     */
    @Override
    public void receiveReponseInfo(final BLEReponseInfo responseInfo) {
        super.receiveReponseInfo(responseInfo);

        if (getBatchProgramManager().isPrograming) {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    getBatchProgramManager().didReceiveData(responseInfo);
                }
            });
            return;
        }

        if (!isProgramming) {
            return;
        }
        if (responseInfo.requestCmd.equals("110F")) {
            sensorCheckResponseInfo = new BLESensorCheckResponseInfo(responseInfo.receiveData);

            DataManager.getInstance().sensorHw = sensorCheckResponseInfo.sensorHw;

            // Exactly one sensor must be found. A download flag of 1 fetches and sends the bin
            // first, while any other value goes straight to the program command.
            if (sensorCheckResponseInfo.sensorNum == 1) {
                if (sensorCheckResponseInfo.download == 1) {
                    downloadBinFile(sensorCheckResponseInfo.sensorHw);
                } else {
                    sendBinFinished();
                }
            } else {
                showSensorNumAlert();
            }
        } else if (responseInfo.requestCmd.equals("110D")) {
            // Each acknowledged chunk increments the count. Once all chunks are sent the program
            // command follows, otherwise the next chunk is sent after a delay.
            bleFileInfo.addCount();
            if (bleFileInfo.isFinished()) {
                sendBinFinished();
            } else {
                bleFileInfo.sendNextDelay();
            }
        } else if (responseInfo.requestCmd.equals("1103")) {
            handleResponse(responseInfo);
        }
    }

    /**
     * Uses idHexString saved in willStartSensorProgram, so the program command carries the ID
     * confirmed at the start.
     */
    private void sendBinFinished() {
        String idString = idHexString;
        startSensorProgram(idString);
    }

    /**
     * The frame is 03,11, then filler five bytes longer than the ID, the firmware number, the ID
     * length as hex, the OEM ID head, the mode and the ID bytes. A 4-byte ID gets 9 filler bytes.
     * A non-numeric SensorIdLength throws in parseInt.
     */
    private void startSensorProgram(String idString) {
        String idLengthHex = HexUtil.int2HexZero(Integer.parseInt(oemInfo.SensorIdLength));
        String mode = getModeByIdString(idString);

        List<String> cmdBytes = BytesHelper.getBytesByString("03,11");
        List<String> numHexs = BytesHelper.getNumHexs(oemInfo.SensorFw);
        List<String> idHex = BytesHelper.getIdHexs(idString);
        List<String> emptyHex = BytesHelper.getBytesStringByLen(idHex.size() + 5, true);

        List<String> data = new ArrayList<>();
        data.addAll(cmdBytes);
        data.addAll(emptyHex);
        data.addAll(numHexs);
        data.add(idLengthHex);
        data.add(oemInfo.SensorIdHead);
        data.add(mode);
        data.addAll(idHex);

        byte[] sendBytes = CmdsManager.getInstance().getBytesByString(data);
        BluetoothControl.getInstance().sendDataToDevice(sendBytes);
        HexUtil.printBytes(sendBytes, "BLE");
    }

    /**
     * Decides whether a reply is at the handshake step where the echoed code must be checked. For
     * hardware that isSensor88 accepts, only the search step counts; for other hardware the
     * Pacific step also counts.
     */
    private boolean checkHand(BLEProgramResponseInfo responseInfo) {
        if (DeviceUtil.isSensor88(sensorCheckResponseInfo.sensorHw)) {
            //88
            if (responseInfo.step == SensorProgramProcess.ProgramSearchSensor.getCode()) {
                return true;
            }
        } else {
            if (responseInfo.step == SensorProgramProcess.ProgramSearchSensor.getCode()
                    || responseInfo.step == SensorProgramProcess.ProgramPacific.getCode()) {
                return true;
            }
        }
        return false;
    }
    /**
     * The reply's result is stored on the checked row before any branch, so even early returns
     * leave it recorded.
     */
    private void handleResponse(BLEReponseInfo responseInfo) {
        ActivationInfo activationInfo = getCheckItem();

        BLEProgramResponseInfo responseInfo_ = new BLEProgramResponseInfo(responseInfo.receiveData);
        activationInfo.result = responseInfo_.result;

        if (checkMultiDevice(responseInfo_)) {
            return;
        }

        // At the handshake step the reply never updates progress. A valid code records the first
        // reported ID and sends the confirm command, while a bad code fails the row.
        if (checkHand(responseInfo_)) {
            //verify the encryption code returned by the sensor
            boolean isVerify = CmdsManager.getInstance().checkEncryption(responseInfo_.code, encryptionHex);
            if (isVerify) {
                if (responseInfo_.sensorIds.size() > 0) {
                    programingSensorId = responseInfo_.sensorIds.get(0);
                } else {
                    programingSensorId = "";
                }
                sensorProgramContirm();
            } else {
                programStrongFailed(SensorProgramProcess.ProgramCustomFailed.getCode(), "");
            }
            return;
        } else {
            // At step 5 the returned code must be a valid area. The cancel command goes out first,
            // and programStrongFailed runs after cancelAction so the row ends failed with the
            // message rather than cancelled.
            if (responseInfo_.step == 5) { //check if this device belong to this area
                if (!CmdsManager.getInstance().isValidArea(responseInfo_.code)) {
                    String message = ContextVal.getContext().getString(R.string.area_id_not_match);
                    cancelAction();
                    programStrongFailed(SensorProgramProcess.ProgramFailedWithMsg.getCode(), message);
                    return;
                } else {
                    if (TextUtils.isEmpty(programingSensorId)) {
                        if (responseInfo_.sensorIds.size() > 0) {
                            programingSensorId = responseInfo_.sensorIds.get(0);
                        } else {
                            programingSensorId = "";
                        }
                    }
                }
            }
        }


        // Progress arrives as a percent and is scaled to a fraction, so 45 becomes 0.45. When the
        // sensor reported an ID, the row shows it padded or trimmed to the OEM ID length.
        if (responseInfo_.result == ProgramResult.ProgramSuccess.getCode()) {
            activationInfo.programmingStep = ProgrammingStep.STEP_SEND_PROGRESS;
            activationInfo.progress = (float) responseInfo_.percent * 0.01f;
            activationInfo.sensorProgramProcess = responseInfo_.step;

            if (!TextUtils.isEmpty(programingSensorId)) {
                int idLength = Integer.parseInt(oemInfo.SensorIdLength);
                String id = CmdsManager.getInstance().getIdStringWithLen(programingSensorId, idLength);
                activationInfo.id = id;
            }
            customTableView.reloadItem(activationInfo);
        } else if (responseInfo_.result == ProgramResult.ProgramComplete.getCode()) {
            activationInfo.programmingStep = ProgrammingStep.STEP_SEND_SUCCESS;
            activationInfo.sensorProgramProcess = responseInfo_.step;
            customTableView.reloadItem(activationInfo);
            updateProgramingStatus(false);

            ImpactEffectHelper.getInstance().playSuccess();
            addLog();
        } else if (responseInfo_.result == ProgramResult.ProgramFaild.getCode()) {
            activationInfo.programmingStep = ProgrammingStep.STEP_SEND_FAILED;
            activationInfo.sensorProgramProcess = responseInfo_.step;
            customTableView.reloadItem(activationInfo);
            updateProgramingStatus(false);
        } else if (responseInfo_.result == ProgramResult.NotFindFile.getCode()) {
            activationInfo.programmingStep = ProgrammingStep.STEP_SEND_FAILED;
            activationInfo.sensorProgramProcess = SensorProgramProcess.ProgramFailedWithMsg.getCode();
            activationInfo.errMsg = getContext().getString(R.string.bin_transfer_failed);
            customTableView.reloadItem(activationInfo);
            updateProgramingStatus(false);
            programFailed();
        } else if (responseInfo_.result == ProgramResult.UserCancer.getCode()) {
            activationInfo.programmingStep = ProgrammingStep.STEP_SEND_USER_CANCEL;
            activationInfo.sensorProgramProcess = responseInfo_.step;
            customTableView.reloadItem(activationInfo);
            updateProgramingStatus(false);
        }
    }

    private void programFailed() {
        ImpactEffectHelper.getInstance().playFailed();
    }

    private BinFileManager binFileManager;
    /**
     * Created lazily with this page as its listener, so download results come back to
     * onDownloadCompleted.
     */
    public BinFileManager getBinFileManager() {
        if (binFileManager == null) {
            binFileManager = new BinFileManager();
            binFileManager.listener = this;
        }
        return binFileManager;
    }

    private String binFilePath;
    /**
     * Reloads the current OEM info before asking for the file by OEM and sensor hardware. The
     * loading HUD stays up until onDownloadCompleted hides it.
     */
    private void downloadBinFile(int sensorHw) {
        Context context = getContext();
        LoadingHUD.showLoadingWithTitle(context, context.getString(R.string.loading));

        oemInfo = DataManager.getInstance().currentOEMInfo;
        getBinFileManager().startGetBinFile(oemInfo.oem, sensorHw);
    }

    /**
     * On success the path is stored before sendSensor reads it. On failure the row fails with the
     * downloader's error text.
     */
    @Override
    public void onDownloadCompleted(boolean result, final String filePath, final String errString) {
        LoadingHUD.hideLoading(getContext());
        if (result) {
            binFilePath = filePath;
            sendSensor();
        } else {
            programStrongFailed(SensorProgramProcess.ProgramFailedWithMsg.getCode(), errString);
        }
    }

    /**
     * A count of 0 gets the not-found message and more than 1 gets the too-many message, while a
     * negative count leaves the message empty. Cancel resets the row, and confirm repeats the
     * version check.
     */
    private void showSensorNumAlert() {
        int result = sensorCheckResponseInfo.sensorNum;
        Context context = getContext();
        String message = "";
        if (result == 0) {
            message = context.getString(R.string.sensor_not_check);
        } else if (result > 1){
            message = context.getString(R.string.sensor_beyond_check);
        }

        AlertDialog alertDialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setCancelText(context.getString(R.string.cancel));
        alertDialog.setConfirmText(context.getString(R.string.confirm));
        alertDialog.setMessage(message);
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                cancelBtcClick();
            }

            @Override
            public void confirmBtnClicked() {
                confirmRetry();
            }
        };
    }

    /**
     * Resets the checked row to its untouched state with process 0 and leaves programming mode.
     */
    private void cancelBtcClick() {
        ActivationInfo activationInfo = getCheckItem();
        activationInfo.programmingStep = ProgrammingStep.STEP_NONE;
        activationInfo.sensorProgramProcess = 0;
        customTableView.reloadItem(activationInfo);
        updateProgramingStatus(false);
    }

    /**
     * Resends the version check with fresh random bytes while isProgramming is still true, so the
     * new reply is handled.
     */
    private void confirmRetry() {
        sensorVerCheck();
    }

    /**
     * Marks the checked row failed with the given process code and message, stops programming and
     * plays the failure effect.
     */
    private void programStrongFailed(int code, String errString) {
        ActivationInfo activationInfo = getCheckItem();
        activationInfo.programmingStep = ProgrammingStep.STEP_SEND_FAILED;
        activationInfo.sensorProgramProcess = code;
        activationInfo.errMsg = errString;
        customTableView.reloadItem(activationInfo);
        updateProgramingStatus(false);
        programFailed();
    }

    @Override
    public boolean canExit() {
        return !isProgramming;
    }

    /**
     * Sends the cancel command 04,11,00,00 unconditionally. The row and busy state change only
     * when a row is selected, and the batch flag is always cleared.
     */
    @Override
    public void cancelAction() {
        List<String> cmdBytes = BytesHelper.getBytesByString("04,11,00,00");
        byte[] sendBytes = CmdsManager.getInstance().getBytesByString(cmdBytes);
        BluetoothControl.getInstance().sendDataToDevice(sendBytes);
        HexUtil.printBytes(sendBytes, "BLE SEND");

        int index_ = customTableView.getCurrentIndex();
        if (index_ != -1) {
            ActivationInfo activationInfo = customTableView.getItems().get(index_);
            activationInfo.programmingStep = ProgrammingStep.STEP_SEND_USER_CANCEL;
            activationInfo.sensorProgramProcess = SensorProgramProcess.ProgramUserCancel.getCode();
            activationInfo.isActivating = false;
            customTableView.reloadItem(activationInfo);
            updateProgramingStatus(false);
        }

        getBatchProgramManager().isPrograming = false;
    }

    @Override
    public void didSelectedAtIndex(int item) {

    }


    /**
     * Created lazily and shared, so the isPrograming flag set here is the one receiveReponseInfo
     * checks.
     */
    private BatchProgramManager batchProgramManager;
    public BatchProgramManager getBatchProgramManager() {
        if (batchProgramManager == null) {
            batchProgramManager = new BatchProgramManager();
        }
        return batchProgramManager;
    }

    /**
     * Records status 3 for a copied ID and 2 otherwise. The logged ID is the sensor-reported one
     * when present, else the typed one, formatted to the OEM ID length and set as the ID list
     * before add is called.
     */
    private void addLog() {
        int status = mIsCopy ? 3 : 2;
        int idLength = Integer.parseInt(oemInfo.SensorIdLength);
        String idString_ = !TextUtils.isEmpty(programingSensorId) ? programingSensorId : sendIDString;
        String log = CmdsManager.getInstance().getIdStringWithLen(idString_, idLength);

        List<String> ids = new ArrayList<>();
        ids.add(log);
        DataStatisticManager.getInstance().ids = ids;
        DataStatisticManager.getInstance().add(status);
    }

    /**
     * Confirming resends the bin file through sendSensor, which sets the busy state again, while
     * cancelling leaves the row failed as programStrongFailed left it.
     */
    private void showAlert2(String msg) {
        Context context = getContext();
        AlertDialog alertDialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setCancelText(context.getString(R.string.cancel));
        alertDialog.setConfirmText(context.getString(R.string.confirm));
        alertDialog.setMessage(msg);
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                updateProgramingStatus(true);
                sendSensor();
            }

            @Override
            public void cancelBtnClicked() {

            }
        };
    }

    /**
     * Step 0x08 with result 0x07, or step 0x01 with result 0x03, shows the multiple-types message
     * and fails the row. Returning true stops handleResponse before any progress update.
     */
    private boolean checkMultiDevice(BLEProgramResponseInfo info) {
        if (info.step == 0x08) {
            if (info.result == 0x07) {
                showAlert2(getContext().getString(R.string.multiple_types_sensors));
                programStrongFailed(SensorProgramProcess.ProgramCustomFailed.getCode(), "");
                return true;
            }
        } else if (info.step == 0x01) {
            if (info.result == 0x03) {
                showAlert2(getContext().getString(R.string.multiple_types_sensors));
                programStrongFailed(SensorProgramProcess.ProgramCustomFailed.getCode(), "");
                return true;
            }
        }
        return false;
    }
}
