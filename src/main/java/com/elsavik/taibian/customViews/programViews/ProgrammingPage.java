/*
 * Runs the screen for programming one tire sensor at a time: it builds a tire diagram, a table of
 * rows and signal indicators sized by the car's tire count, then starts either a manual run or the
 * automatic flow in BatchProgramManager. A manual run passes through an input dialog and a confirm
 * dialog to willStartSensorProgram, which sends a version check over Bluetooth. Replies come back
 * through receiveReponseInfo, which may fetch a bin file through BinFileManager, stream it through
 * BLEFileInfo, and then send the program command whose progress replies go to handleResponse. The
 * isProgramming flag, the checked table row and the id strings kept in fields are shared across
 * these asynchronous steps, so each step relies on the earlier ones having filled them in. While
 * the view is attached, a local broadcast receiver updates the header row's menu id.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elsavik.taibian.R;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.customViews.AnimteSignal;
import com.elsavik.taibian.customViews.TireImageView;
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
import com.elsavik.taibian.dataModels.CarInfo;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.dataModels.ErrorInfo;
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
import com.elsavik.taibian.managers.OEMManager;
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
 * Page view that owns the manual programming flow and also receives the table's selection
 * callbacks, the two create buttons' clicks and the bin download result.
 */
public class ProgrammingPage extends JABasePage implements View.OnClickListener, ProgramTableView.ProgramTableViewListener, TouchButton2.TouchButton2Listener, BinFileManager.BinFileManagerListener{

    private BinFileManager binFileManager;

    private BatchProgramManager batchProgramManager;

    private TouchButton2 handCreateButton;
    private TouchButton2 autoCreateButton;
    private ProgramTableView customTableView;

    /**
     * Tire views in the same order as table rows 1 to n, so tire i always shows row i+1 (row 0 is
     * the header).
     */
    private List<TireImageView> tireItems = new ArrayList<TireImageView>();
    /**
     * Signal animations indexed the same way as tireItems, so a signal index is also the table row
     * minus one.
     */
    private List<AnimteSignal> signalItems = new ArrayList<AnimteSignal>();

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Set through updateProgramingStatus; while false, receiveReponseInfo drops single-sensor
     * replies, and while true, canExit refuses to let the page close.
     */
    private boolean isProgramming;

    private TextView dataTV;
    private TextView appTV;
    private TextView mcuTV;

    private ComposeInfo composeInfo;
    private OEMInfo oemInfo;

    /**
     * Client code bytes followed by the two random bytes from the latest version check;
     * handleResponse passes them to checkEncryption to verify the handshake reply.
     */
    private List<String> encryptionHex;

    private int sentFileSize = 0;
    private int fileIndex = 0;

    private int testCount = 0;

    /**
     * The bin transfer in progress; each 110D reply advances its count until it reports finished.
     */
    private BLEFileInfo bleFileInfo;
    private String binFilePath;
    /**
     * Built from the 110F reply; checkHand reads its sensorHw, so program replies can only be
     * handled after a 110F reply has arrived.
     */
    private BLESensorCheckResponseInfo sensorCheckResponseInfo;

    /**
     * Form of the confirmed id produced by getIdString8 when the run starts; it is sent only after
     * the bin step completes.
     */
    private String idHexString;
    /**
     * Confirmed id converted by converIdStringToHex; addLog falls back to it when no sensor id was
     * reported.
     */
    private String sendIDString;
    private String hexId;

    /**
     * Sensor id taken from program replies at the handshake step, or at step 5 if still empty; it
     * updates the row's id and the log entry.
     */
    private String programingSensorId;

    /**
     * Set by showConfirmAlert from the copy-mode check; addLog maps true to operation type 3 and
     * false to 2.
     */
    private boolean mIsCopy;

    private boolean isInAutoCreatePage;

    public ProgrammingPage(Context context) {
        super(context);
    }

    public ProgrammingPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgrammingPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void updateUI() {
        // The first call defers view creation by 200 ms through MainHandler; later calls only
        // refresh stored ids, and a call inside those 200 ms reaches updateActiveIds while
        // customTableView is still null, so it returns without effect.
        if (!isUpdated) {
            isUpdated = true;
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initViews(getContext());
                }
            }, 200);
        } else {
            updateActiveIds();
        }
    }

    private void initViews(Context context) {
        composeInfo = DataManager.getInstance().compseInfo;
        CarInfo carInfo = composeInfo.carInfo;
        // Takes the first OEM entry for the car code; an empty list makes get(0) throw
        // IndexOutOfBoundsException and stops view creation.
        oemInfo = OEMManager.getInstance().getOEMItemsByCarCode(getContext(), carInfo.car_code).get(0);
        View view = null;
        // Six-tire cars use their own layout; every other tire count shares the default one.
        if (composeInfo.tire_num == 6) {
            view = View.inflate(context, R.layout.view_programming_page2, null);
        } else {
            view = View.inflate(context, R.layout.view_programming_page, null);
        }
        addView(view);
        customTableView = (ProgramTableView) view.findViewById(R.id.custom_table_view);
        customTableView.tableViewListener = this;

        // Tire and signal views must be collected before initData, because initData calls
        // updateTireImages, which walks tireItems.
        initTireViews(view);

        initSignalViews(view);

        handCreateButton = (TouchButton2)view.findViewById(R.id.hand_create_btn);
        autoCreateButton = (TouchButton2)view.findViewById(R.id.auto_create_btn);

        handCreateButton.setButtonState(ButtonState.STATE_NORMAL);
        autoCreateButton.setButtonState(ButtonState.STATE_NORMAL);

        handCreateButton.setButtonTitle(context.getString(R.string.manually_created));
        autoCreateButton.setButtonTitle(context.getString(R.string.automatically_created));

        handCreateButton.listener = this;
        autoCreateButton.listener = this;

        appTV = (TextView) view.findViewById(R.id.app_tv);
        mcuTV = (TextView) view.findViewById(R.id.mcu_tv);
        dataTV = (TextView) view.findViewById(R.id.data_tv);
        initData();

        updateActiveIds();

        // Runs after both buttons are set to normal, so disabling them for a closed car model is
        // not undone here.
        checkCar();

        setupInfoTVs();

    }

    /**
     * Fills the three version labels and copies the same values into DataStatisticManager so later
     * log entries carry them; with no board info nothing is shown or recorded.
     */
    private void setupInfoTVs() {
        BoardInfo boardInfo =  DataManager.getInstance().getBoardInfo();
        if (boardInfo != null) {
            String appVersion = "APP:" + CommonUtil.getVersionName(getContext());
            appTV.setText(appVersion);

            String mcuVersion = "MCU:" + boardInfo.appVer;
            mcuTV.setText(mcuVersion);

            ProgramInfo programInfo = DataManager.getInstance().getProgramInfo();
            String dataVersion = "Data:" + programInfo.version_name;
            dataTV.setText(dataVersion);

            DataStatisticManager.getInstance().isOEM = 0;
            DataStatisticManager.getInstance().appVer = CommonUtil.getVersionName(getContext());
            DataStatisticManager.getInstance().mcuVer = boardInfo.appVer;
            DataStatisticManager.getInstance().dataVer = programInfo.version_name;

        }
    }

    private void checkCar() {
        CarInfo carInfo = DataManager.getInstance().compseInfo.carInfo;
        // is_open 0 disables both create buttons; otherwise a remark that is non-empty and not the
        // literal text "null" is shown in an alert.
        if (carInfo.is_open == 0) {
            //车型已经关闭，禁止编程
            handCreateButton.setButtonState(ButtonState.STATE_DISABLE);
            autoCreateButton.setButtonState(ButtonState.STATE_DISABLE);
        } else if (!carInfo.car_remark.equals("null") && (carInfo.car_remark.length() != 0)) {
            //车型加载后弹出提示语
            showAlert(carInfo.car_remark);
        }
    }

    /**
     * The order of adds fixes each tire's index and must match the row order of initData and the
     * signal order of initSignalViews; for five tires, indices 0 to 4 are left top, right top,
     * right bottom, middle bottom (spare) and left bottom, matching rows 1 to 5.
     */
    private void initTireViews(View view) {
        //轮胎图片
        TireImageView tireView = null;

        tireView = (TireImageView) view.findViewById(R.id.car_tire_left_top);
        tireItems.add(tireView);
        tireView = (TireImageView) view.findViewById(R.id.car_tire_right_top);
        tireItems.add(tireView);
        if (composeInfo.tire_num == 6) {
            tireView = (TireImageView) view.findViewById(R.id.car_tire_right_bottom_out);
            tireItems.add(tireView);
            tireView = (TireImageView) view.findViewById(R.id.car_tire_right_bottom);
            tireItems.add(tireView);
            tireView = (TireImageView) view.findViewById(R.id.car_tire_left_bottom);
            tireItems.add(tireView);
            tireView = (TireImageView) view.findViewById(R.id.car_tire_left_bottom_out);
            tireItems.add(tireView);
        } else {
            tireView = (TireImageView) view.findViewById(R.id.car_tire_right_bottom);
            tireItems.add(tireView);
            if (composeInfo.tire_num == 4) {
                tireView = (TireImageView) view.findViewById(R.id.car_tire_left_bottom);
                tireItems.add(tireView);
            } else if (composeInfo.tire_num == 5) {
                tireView = (TireImageView) view.findViewById(R.id.car_tire_middle_bottom);
                // The middle tire and its footer are made visible here for five-tire cars.
                tireView.setVisibility(View.VISIBLE);
                tireItems.add(tireView);
                View middleView = view.findViewById(R.id.car_middle_footer);
                middleView.setVisibility(View.VISIBLE);
                tireView = (TireImageView) view.findViewById(R.id.car_tire_left_bottom);
                tireItems.add(tireView);
            }
        }

        for (int i = 0; i < tireItems.size(); i++) {
            TireImageView item = tireItems.get(i);
            // The tag stores the list index so onClick can turn a tap into a table selection.
            item.setTag(i);
            item.setOnClickListener(this);
        }
    }

    /**
     * Collects signal views in exactly the tire order used by initTireViews, so
     * updateSignalViewsAtIndex can use the same index.
     */
    private void initSignalViews(View view) {
        AnimteSignal signal = null;

        signal = (AnimteSignal) view.findViewById(R.id.signal_left_top);
        signalItems.add(signal);
        signal = (AnimteSignal) view.findViewById(R.id.signal_right_top);
        signalItems.add(signal);

        if (composeInfo.tire_num == 6) {
            signal = (AnimteSignal) view.findViewById(R.id.signal_right_bottom_out);
            signalItems.add(signal);
            signal = (AnimteSignal) view.findViewById(R.id.signal_right_bottom);
            signalItems.add(signal);
            signal.isH = true;
            signal = (AnimteSignal) view.findViewById(R.id.signal_left_bottom);
            signalItems.add(signal);
            signal.isH = true;
            signal = (AnimteSignal) view.findViewById(R.id.signal_left_bottom_out);
            signalItems.add(signal);
        } else {
            signal = (AnimteSignal) view.findViewById(R.id.signal_right_bottom);
            signalItems.add(signal);
            if (composeInfo.tire_num == 4) {
                signal = (AnimteSignal) view.findViewById(R.id.signal_left_bottom);
                signalItems.add(signal);
            } else if (composeInfo.tire_num == 5) {
                signal = (AnimteSignal) view.findViewById(R.id.signal_middle_bottom);
                signal.setVisibility(View.VISIBLE);
                signal.isH = true;
                signalItems.add(signal);
                signal = (AnimteSignal) view.findViewById(R.id.signal_left_bottom);
                signalItems.add(signal);
            }
        }
    }

    /**
     * Builds the table rows: row 0 is the header with units, menu id and itemId 0, and each later
     * row gets itemId 1, 2, … matching the stored activation records that updateActiveIds looks
     * up; for four tires this gives rows 0 to 4 with the last one flagged isLastIndex.
     */
    private void initData() {
        List<ActivationInfo> list = new ArrayList<>();
        //init title item
        ActivationInfo item = new ActivationInfo();
        item.title = "";
        item.id = SettingManager.getInstance().current_menu_id;
        item.bar = SettingManager.getInstance().getBar();
        item.hz = "MHz";
        item.temperature = SettingManager.getInstance().getTemperature();
        item.battery = getContext().getString(R.string.battery);
        item.itemId = 0;
        item.isFirstIndex = true;
        list.add(item);

        item = new ActivationInfo();
        item.itemId = 1;
        item.title = getContext().getString(R.string.front_left);
        // Front left starts checked, so the first run targets row 1 unless the user picks another
        // tire.
        item.checked = true;
        list.add(item);

        item = new ActivationInfo();
        item.itemId = 2;
        item.title = getContext().getString(R.string.front_right);
        list.add(item);

        if (composeInfo.tire_num == 6) {
            item = new ActivationInfo();
            item.itemId = 3;
            item.title = getContext().getString(R.string.rear_right_outide);
            list.add(item);

            item = new ActivationInfo();
            item.itemId = 4;
            item.title = getContext().getString(R.string.rear_right_inside);
            list.add(item);

            item = new ActivationInfo();
            item.itemId = 5;
            item.title = getContext().getString(R.string.rear_left_inside);
            list.add(item);

            item = new ActivationInfo();
            item.itemId = 6;
            item.title = getContext().getString(R.string.rear_left_outside);
            item.isLastIndex = true;
            list.add(item);

        } else {
            item = new ActivationInfo();
            item.itemId = 3;
            item.title = getContext().getString(R.string.rear_right);
            list.add(item);

            if (composeInfo.tire_num == 5) {
                item = new ActivationInfo();
                item.itemId = 4;
                item.isH = true;
                item.title = getContext().getString(R.string.backup_tire);
                list.add(item);
                //左后方
                item = new ActivationInfo();
                item.itemId = 5;
                item.title = getContext().getString(R.string.rear_left);
                item.isLastIndex = true;
                list.add(item);
            } else {
                //左后方
                item = new ActivationInfo();
                item.itemId = 4;
                item.title = getContext().getString(R.string.rear_left);
                item.isLastIndex = true;
                list.add(item);
            }
        }

        // The table must hold the new rows before updateTireImages reads items.get(i+1).
        customTableView.updateItems(list);
        updateTireImages();
        updateActiveIds();
    }

    /**
     * Copies activeId, frequency and the measured values from the database records of the current
     * OEM car code into rows with the same itemId, then redraws; rows without a record keep their
     * values, and nothing happens before the table exists or when car_code is empty.
     */
    private void updateActiveIds() {
        if (customTableView == null) {
            return;
        }

        // Replaces oemInfo with the manager's current entry, overriding the first-entry value
        // chosen in initViews.
        oemInfo = DataManager.getInstance().currentOEMInfo;
        if (TextUtils.isEmpty(oemInfo.car_code)) {
            return;
        }

        List<ActivationInfo> items = customTableView.getItems();
        List<ActivationInfo> infos = getDBHelper().getActivationItems(oemInfo.car_code);
        for (int i = 0; i < items.size(); i++) {
            ActivationInfo item =items.get(i);
            ActivationInfo tmp = infoByItemId(item.itemId, infos);
            if (tmp != null) {
                item.activeId = tmp.id;
                item.hz = tmp.hz;
                item.temperatureValue = tmp.temperatureValue;
                item.pressureValue = tmp.pressureValue;
                item.voltageValue = tmp.voltageValue;
            }
        }

        customTableView.reloadData();
    }

    /**
     * Linear search returning the first record with a matching itemId, or null when none matches.
     */
    private ActivationInfo infoByItemId(int itemId, List<ActivationInfo> items) {
        for (int i = 0; i < items.size(); i++) {
            ActivationInfo tmp = items.get(i);
            if (tmp.itemId == itemId) {
                return tmp;
            }
        }
        return null;
    }

    private void setMenuButtonsState(ButtonState buttonState) {
        handCreateButton.setButtonState(buttonState);
        autoCreateButton.setButtonState(buttonState);
    }

    /**
     * Tire i shows row i+1 because row 0 is the header; with four tires, tires 0 to 3 take rows 1
     * to 4.
     */
    private void updateTireImages() {
        List<ActivationInfo> items = customTableView.getItems();
        for (int i = 0; i < tireItems.size(); i++) {
            TireImageView item = tireItems.get(i);
            ActivationInfo info = items.get(i+1);
            item.setActivationInfo(info);
        }
    }

    /**
     * index is a tire index (table row minus one); only that signal animates, and a value outside
     * the list, such as -1, stops every signal.
     */
    private void updateSignalViewsAtIndex(int index) {
        for (int i = 0; i < signalItems.size(); i++) {
            AnimteSignal item = signalItems.get(i);
            if (index == i) {
                item.startAnim();
            } else {
                item.stopAnim();
            }
        }
    }

    private void stopAllSignalViews() {
        for (int i = 0; i < signalItems.size(); i++) {
            AnimteSignal item = signalItems.get(i);
            item.stopAnim();
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof  TireImageView) {
            TireImageView tireImageView = (TireImageView) v;
            int index = (int) tireImageView.getTag();
            customTableView.setTireIndex(index);
        }
    }

    @Override
    public void touchButtonClick(View v) {
        if (v.getId() == handCreateButton.getId()) {
            showInputAlert();
        } else if (v.getId() == autoCreateButton.getId()) {
            getBatchProgramManager().isPrograming = false;
            getBatchProgramManager().showConfirmDialog();
        }
    }

    ////ProgramTableViewListener delegate
    @Override
    public void didSelectedAtIndex(int index) {
        // Redraws tires so the highlighted tire follows the selected row.
        updateTireImages();
    }
    ////ProgramTableViewListener delegate end
    ////

    private void showCopyAlert() {
        // Reads the saved activation list at the table's current index; index -1 or a row without
        // an id stops here, otherwise the id converted by convertId goes to showConfirmAlert with
        // the current hex setting.
        List<ActivationInfo> items = SettingManager.getInstance().currentActivationInfos;
        int index = customTableView.getCurrentIndex();
        if (index == -1) {
            return;
        }

        ActivationInfo item = items.get(index);
        if (TextUtils.isEmpty(item.id)) {
            showAlert(getContext().getString(R.string.no_available_id));
            return;
        }

        boolean isHex = SettingManager.getInstance().isHex();
        String idString = SettingManager.getInstance().convertId(item.id);

        String idString1 = null;
        if (isHex) {
            idString1 = getContext().getString(R.string.id_hex);
        } else {
            idString1 = getContext().getString(R.string.id_dec);
        }

        showConfirmAlert(idString, isHex);
    }

    public void showAlert(String msg) {
        Context context = getContext();

        AlertDialog alertDialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();

        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setConfirmText(context.getString(R.string.confirm));
        alertDialog.setMessage(msg);
    }

    private InputDialog mInputDialog;
    /**
     * Any previous input dialog is dismissed first so only one is open; the copy id for the
     * current row comes from basePageListener and is kept in copyIdString, which getModeByIdString
     * later compares against, and the field is prefilled with handInputString, which
     * programFinished clears.
     */
    private void showInputAlert() {
        if (mInputDialog != null) {
            mInputDialog.dismiss();
        }

        int index = customTableView.getCurrentIndex();
        String copyIdString =  basePageListener.copyIDAtIndex(index);
        this.copyIdString = copyIdString;

        Context context = getContext();

        InputDialog inputDialog = new InputDialog(context, R.style.InputTheme);
        inputDialog.show();
        if (!TextUtils.isEmpty(SettingManager.getInstance().handInputString)) {
            inputDialog.setText(SettingManager.getInstance().handInputString);
        }
        inputDialog.sensorCopyId = copyIdString;
        inputDialog.setTitle(context.getString(R.string.manually_created));
        inputDialog.setConfirmText(context.getString(R.string.confirm));
        inputDialog.listener = new InputDialog.InputDialogListener() {
            @Override
            public void cancelBtnClicked() {
                mInputDialog = null;
            }

            @Override
            public void confirmBtnClicked(String text, boolean isHex) {
                mInputDialog = null;
                showConfirmAlert(text, isHex);
            }
        };
        mInputDialog = inputDialog;
    }

    /**
     * Shows the final confirmation and prepares the ids: hexId keeps a hex form, and decimal input
     * goes through Long.parseLong, which throws NumberFormatException for non-numeric text; for
     * example decimal "255" becomes HexUtil.long2Hex(255).
     */
    private void showConfirmAlert(String text, boolean isHex) {
        Context context = getContext();
        CopyDialog alertDialog = new CopyDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();

        hexId = text;
        String msg1 = getContext().getString(R.string.program_the_sensor);
        String idType = null;
        if (isHex) {
            idType = getContext().getString(R.string.id_hex);
        } else {
            idType = getContext().getString(R.string.id_dec);
            hexId = HexUtil.long2Hex(Long.parseLong(text));
        }
        String msg3 = getContext().getString(R.string.as);
        String msg = String.format("%s%s%s%s%s", msg1, "\n", idType, msg3, text);

        sendIDString = CmdsManager.getInstance().converIdStringToHex(text, isHex);
        //填入的ID和默认id相同则复制模式，否则新建模式
        boolean isCopy = getModeByIdString(sendIDString).equals("02");

        String title = isCopy?context.getString(R.string.manually_created):context.getString(R.string.manually_created);
        alertDialog.setTitle(title);
        String confirmText = context.getString(R.string.confirm);
        alertDialog.setConfirmText(confirmText);
        alertDialog.setMessage(msg);

        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                // Confirming starts the run with the sendIDString field as it stands at that
                // moment; cancelling changes nothing.
                willStartSensorProgram(sendIDString);
            }

            @Override
            public void cancelBtnClicked() {

            }
        };

        // Recorded when the dialog is shown; addLog reads it once a run completes.
        mIsCopy = isCopy;
    }

    /**
     * Refuses when the current bin file is missing; otherwise writes the copy id into the selected
     * row, skipping the update when no row is selected.
     */
    private void confirmCopyId(String copyId) {
        if (!BinDataManager.getInstance().isCurrentBinExists(getContext())) {
            showAlert(getContext().getString(R.string.bin_not_exist));
            return;
        }

        int index = customTableView.getCurrentIndex();
        if (index >= 0) {
            customTableView.updateCopyId(copyId, index);
        }
    }

    /**
     * Same bin check as confirmCopyId; decimal text is converted to hex before it is written into
     * the selected row.
     */
    private void handleInputText(String text, boolean isHex) {
        if (BinDataManager.getInstance().isCurrentBinExists(getContext()) == false) {
            showAlert(getContext().getString(R.string.bin_not_exist));
            return;
        }

        int index = customTableView.getCurrentIndex();
        if (index >= 0) {
            if (isHex == false) {
                text = HexUtil.long2Hex(Long.parseLong(text));
            }
            customTableView.updateInputId(text, index);
        }
    }

    /**
     * Returns the child position of view inside frameLayout, or -1 when it is not a direct child.
     */
    private int isContainView(FrameLayout frameLayout, View view) {
        int result = -1;
        int count = frameLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            if (frameLayout.getChildAt(i) == view) {
                return i;
            }
        }
        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters the receiver whenever the page leaves the window, so menu broadcasts only
        // arrive while it is attached.
        super.onDetachedFromWindow();
        removeNotifications();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addNotifications();
    }

    /**
     * Each attach creates and registers a new receiver for kPopupMenuSelectedNotification;
     * removeNotifications undoes it.
     */
    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter("kPopupMenuSelectedNotification");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String menuData = intent.getStringExtra("popup_menu");
                didReceiveNotification(menuData);

            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Expects JSON with type, unit and index keys; when unit is kUnit_Type_ID, index picks a menu
     * item whose title becomes the current menu id and the header row's id, and any parse error or
     * out-of-range index is caught, leaving the table unchanged.
     */
    private void didReceiveNotification(String menuData) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(menuData);
            int type = jsonObject.getInt("type");
            int tag = jsonObject.getInt("unit");
            int menuId = jsonObject.getInt("index");
            if (tag == SettingManager.kUnit_Type_ID) {
                List<MenuItemInfo> items = SettingManager.getInstance().getMenuItemIDs();
                MenuItemInfo menuItemInfo = items.get(menuId);
                SettingManager.getInstance().current_menu_id = menuItemInfo.title;
                List<ActivationInfo> activationInfoList = customTableView.getItems();
                for (int i = 0; i < activationInfoList.size(); i++) {
                    ActivationInfo info = activationInfoList.get(i);
                    if (i == 0) {
                        info.id = menuItemInfo.title;
                    }
                }
                customTableView.updateItems(activationInfoList);
            }
        } catch (Exception e) {
        }
    }

    private void removeNotifications() {
        if (localBroadcastManager != null) {
            // The manager is nulled afterwards, so a second call does nothing.
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            localBroadcastManager = null;
        }
    }

    ////custom functions
    //////////
    private void cmdFailedWithError(ErrorInfo errorInfo) {
        // Shows the error on the table, restores the buttons, stops all signals and redraws the
        // tire of the current row (tire index is row minus one) before the error sound and
        // vibration.
        customTableView.updateErrorInfo(errorInfo);
        setMenuButtonsState(ButtonState.STATE_NORMAL);
        stopAllSignalViews();

        //更新Views
        int index = customTableView.getCurrentIndex();
        ActivationInfo item = customTableView.getItems().get(index);
        TireImageView tireImageView = tireItems.get(index - 1);
        tireImageView.setActivationInfo(item);
        ///播放声音，震动
        VibrateSoundUtil.getInstance().startSoundAndVibrateError();
    }

    /**
     * Marks the current row successful and moves the check to the next row, staying on the last
     * one; with four tires, finishing row 4 keeps row 4 checked.
     */
    private void programFinished() {
        setMenuButtonsState(ButtonState.STATE_NORMAL);
        stopAllSignalViews();

        //选择下一个轮胎
        int index = customTableView.getCurrentIndex();
        if (index >= 0) {
            ActivationInfo item = customTableView.getItems().get(index);
            item.tireState = TireState.TIRE_STATE_SUCCESS;
            item.programmingStep = ProgrammingStep.STEP_SEND_SUCCESS;
            TireImageView tireImageView = tireItems.get(index - 1);
            tireImageView.setActivationInfo(item);

            int nextIndex = index + 1;
            if (nextIndex >= customTableView.getItems().size()) {
                customTableView.setCheckedAtIndex(index);
            } else {
                customTableView.setCheckedAtIndex(nextIndex);
            }
        }
        ///播放声音，震动
        VibrateSoundUtil.getInstance().startSoundAndVibrate();

        insertStatistic();

        // Cleared so the next manual input dialog opens without the previous text.
        SettingManager.getInstance().handInputString = "";
    }

    private void insertStatistic() {
    }

    @Override
    public void reStartUI() {
        super.reStartUI();

        handCreateButton.setButtonState(ButtonState.STATE_NORMAL);
        autoCreateButton.setButtonState(ButtonState.STATE_NORMAL);

        List<ActivationInfo> items = customTableView.getItems();
        for (int i = 1; i < items.size(); i++) {
            ActivationInfo info = items.get(i);
            if (info.programmingStep != ProgrammingStep.STEP_NONE) {
                info.programmingStep = ProgrammingStep.STEP_SEND_USER_CANCEL;
            }
        }
        customTableView.updateItems(items);
        updateTireImages();
        stopAllSignalViews();
    }

     /////////////////////sensor program functions
     //////////////////

    private   String copyIdString = "";
    /**
     * Order matters: the batch flag is cleared so replies reach this page, the id for the later
     * program command is stored, the checked row is reset to request state, and programming is
     * switched on before the version check is sent so its reply is not dropped.
     */
    private  void willStartSensorProgram(String sendId) {
        getBatchProgramManager().isPrograming = false;

        idHexString = CmdsManager.getInstance().getIdString8(sendId);

        int index = customTableView.getCurrentIndex();
        ActivationInfo activationInfo = customTableView.getCheckedItem();
        activationInfo.programmingStep = ProgrammingStep.STEP_SEND_REQUEST;
        activationInfo.progress = 0;
        customTableView.reloadData();

        // The signal index is the table row minus one, matching the tire order.
        updateSignalViewsAtIndex(index - 1);
        updateProgramingStatus(true);

        sensorVerCheck();
    }

    /**
     * Sends the version check frame made of the header, a length field, the SensorFw bytes, the
     * client code bytes and two random bytes; its 110F reply continues the run in
     * receiveReponseInfo.
     */
    private void sensorVerCheck() {
        ClientInfo clientInfo = DataManager.getInstance().getClientInfo();
        List<String> headBytes = BytesHelper.getBytesByString("0F,11");
        List<String> sensorFw = BytesHelper.getNumHexs(oemInfo.SensorFw);
        List<String> len = BytesHelper.getBytesStringByLen(6, true);
        List<String> clientBytes = BytesHelper.getBytesByString(clientInfo.client_code);
        List<String> randomString = getRandomCode();
        List<String> mutalbes = new ArrayList<String>();
        mutalbes.addAll(headBytes);
        mutalbes.addAll(len);
        mutalbes.addAll(sensorFw);
        mutalbes.addAll(clientBytes);
        mutalbes.addAll(randomString);
        byte[] sendBytes = CmdsManager.getInstance().getBytesByString(mutalbes);
        BluetoothControl.getInstance().sendDataToDevice(sendBytes);
        HexUtil.printBytes(sendBytes,"BLE SEND");

        // Kept after sending for the encryption check in handleResponse; a retry through
        // confirmRetry draws new random bytes and replaces this list.
        encryptionHex = new ArrayList<>();
        encryptionHex.addAll(clientBytes);
        encryptionHex.addAll(randomString);

    }

    /**
     * Sends a fixed frame ending in two zero bytes once the handshake reply passes its check; its
     * 1106 reply is only logged.
     */
    private void sensorProgramContirm() {
        List<String> bools = new ArrayList<String>();
        bools.add("00");
        bools.add("00");
        List<String> headBytes = BytesHelper.getBytesByString("06,11");
        List<String> numHex = bools;
        List<String> mutalbes = new ArrayList<String>();
        mutalbes.addAll(headBytes);
        mutalbes.addAll(numHex);
        byte[] sendBytes = CmdsManager.getInstance().getBytesByString(mutalbes);
        BluetoothControl.getInstance().sendDataToDevice(sendBytes);
        HexUtil.printBytes(sendBytes,"BLE SEND");
    }

    /**
     * Two values from CommonUtil.getRandomNumber(0,255), each turned into hex text by int2HexZero.
     */
    List<String> getRandomCode() {
        String first = HexUtil.int2HexZero(CommonUtil.getRandomNumber(0,255));
        String second = HexUtil.int2HexZero(CommonUtil.getRandomNumber(0,255));
        List<String> result = new ArrayList<String>();
        result.add(first);
        result.add(second);
        return result;
    }

    /**
     * Returns "02" when idString equals copyIdString and "01" otherwise; the result is both the
     * copy-mode test and the mode byte of the program command.
     */
    private String getModeByIdString(String idString) {
        String mode = "01";
        if (idString.equals(copyIdString)) {
            mode = "02";
        }

        return mode;
    }

    /**
     * Returns the first checked row, or null when none is; callers use the result directly, so a
     * row must be checked during a run.
     */
    private ActivationInfo getCheckItem() {
        List<ActivationInfo> items = customTableView.getItems();
        for (ActivationInfo item : items) {
            if (item.checked) return item;
        }

        return null;
    }

    /**
     * The single place that flips isProgramming: buttons are disabled during a run, signals stop
     * when it ends, and the page listener is told either way.
     */
    private void updateProgramingStatus(boolean programing) {
        isProgramming = programing;
        if (programing) {
            setMenuButtonsState(ButtonState.STATE_DISABLE);
        } else {
            setMenuButtonsState(ButtonState.STATE_NORMAL);
            stopAllSignalViews();
        }

        if (basePageListener != null) {
            basePageListener.updateProgrammingStatu(programing);
        }
    }

    /**
     * Loads the bin bytes from binFilePath and computes their checksum; if SensorFw yields no
     * bytes it returns without starting a transfer, otherwise sendDataToBLE sends the first part
     * and each 110D reply drives the rest.
     */
    private void sendSensor() {
        byte[] sendBytes = BinDataManager.getInstance().getBindData(getContext(), binFilePath);
        List<String> sensorFw = BytesHelper.getNumHexs(oemInfo.SensorFw);
        if (sensorFw.size() == 0) return;
        List<String> headBytes = BytesHelper.getBytesByString("0D,11");
        List<String> checkSum = CmdsManager.getInstance().getBinCheckSum(sendBytes);

        bleFileInfo = new BLEFileInfo();
        bleFileInfo.sendBytes = sendBytes;
        bleFileInfo.cmdBytes = headBytes;
        bleFileInfo.offsetLen = 5;
        bleFileInfo.numHexs = sensorFw;
        bleFileInfo.isBin = true;
        bleFileInfo.checkSum = checkSum;
        bleFileInfo.sendDataToBLE();


    }

    @Override
    public void receiveReponseInfo(BLEReponseInfo info) {
        Log.d("BLE Reveive", "cmd:" + info.requestCmd);
        final BLEReponseInfo reponseInfo = info;
        if (getBatchProgramManager().isPrograming) {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    getBatchProgramManager().didReceiveData(reponseInfo);
                }
            });
            return;
        }

        if ( !isProgramming) {
            return;
        }

        // A 110F reply with exactly one sensor either downloads the bin when its download flag is
        // 1 or skips straight to the program command; any other sensor count opens the retry
        // alert.
        if (info.requestCmd.equals("110F")) {
            sensorCheckResponseInfo = new BLESensorCheckResponseInfo(info.receiveData);
            DataManager.getInstance().sensorHw = sensorCheckResponseInfo.sensorHw;
            if (sensorCheckResponseInfo.sensorNum == 1) {
                if (sensorCheckResponseInfo.download == 1) {
                    downloadBinFile(sensorCheckResponseInfo.sensorHw);
                } else {
                    this.sendBinFinished();
                }
            } else {
                showSensorNumAlert();
            }

        } else if (info.requestCmd.equals("110D")) {
            // Each transfer reply counts one part; the program command follows once BLEFileInfo
            // reports it has finished.
            bleFileInfo.addCount();
            if (bleFileInfo.isFinished()) {
                this.sendBinFinished();
            } else {
                bleFileInfo.sendNextDelay();
            }
        } else if (info.requestCmd.equals("1103")) {
            handleResponse(info);
        } else if (info.requestCmd.equals("1106")) {
            Log.d("BLE SEND", "握手通过");
        }
    }

    @Override
    public boolean canExit() {
        return !isProgramming;
    }

    @Override
    public void cancelAction() {
        List<String> data = BytesHelper.getBytesByString("04,11,00,00");
        byte[] sendBytes = CmdsManager.getInstance().getBytesByString(data);
        BluetoothControl.getInstance().sendDataToDevice(sendBytes);
        HexUtil.printBytes(sendBytes,"BLE SEND");

        int index = customTableView.getCurrentIndex();
        if (index != -1) {
            ActivationInfo item = customTableView.getItems().get(index);
            item.programmingStep = ProgrammingStep.STEP_SEND_USER_CANCEL;
            item.sensorProgramProcess = SensorProgramProcess.ProgramUserCancel.getCode();
            item.isActivating = false;
            customTableView.reloadItem(item);
            updateProgramingStatus(false);
        }

        getBatchProgramManager().isPrograming = false;
    }

    private void sendBinFinished() {
        // Continues the run with the id stored in willStartSensorProgram once the bin step is over
        // or was skipped.
        startSensorProgram(idHexString);

    }

    /**
     * Builds the program command: header, a length of 5 plus the id byte count (4 id bytes give
     * 9), the SensorFw bytes, the id length from SensorIdLength, SensorIdHead, the mode byte and
     * the id bytes; Integer.parseInt throws NumberFormatException if SensorIdLength is not a
     * decimal number.
     */
    private void startSensorProgram(String idString) {
        String idLengthString = HexUtil.int2HexZero(Integer.parseInt(oemInfo.SensorIdLength));
        String idTypeString = getModeByIdString(idString);

        List<String> headBytes = BytesHelper.getBytesByString("03,11");
        List<String> sensorBytes = BytesHelper.getNumHexs(oemInfo.SensorFw);
        List<String> idBytes = BytesHelper.getIdHexs(idString);
        List<String> lenBytes = BytesHelper.getBytesStringByLen(5 + idBytes.size(), true);
        List<String> mutables = new ArrayList<String>();

        mutables.addAll(headBytes);
        mutables.addAll(lenBytes);
        mutables.addAll(sensorBytes);
        mutables.add(idLengthString);
        mutables.add(oemInfo.SensorIdHead);
        mutables.add(idTypeString);
        mutables.addAll(idBytes);

        byte[] sendBytes = CmdsManager.getInstance().getBytesByString(mutables);
        BluetoothControl.getInstance().sendDataToDevice(sendBytes);
        HexUtil.printBytes(sendBytes,"BLE SEND");
    }

    /**
     * Tells whether a reply is at a handshake step: when DeviceUtil.isSensor88 holds for the
     * hardware from the 110F reply only ProgramSearchSensor counts, otherwise ProgramPacific
     * counts too.
     */
    private boolean checkHand(BLEProgramResponseInfo programResponseInfo) {
        if (DeviceUtil.isSensor88(sensorCheckResponseInfo.sensorHw)) {
            if (programResponseInfo.step == SensorProgramProcess.ProgramSearchSensor.getCode()) {
                return true;
            }
        } else {
            if (programResponseInfo.step == SensorProgramProcess.ProgramSearchSensor.getCode() || programResponseInfo.step == SensorProgramProcess.ProgramPacific.getCode()) {
                return true;
            }
        }
        return false;
    }

    private void handleResponse(BLEReponseInfo info) {
        // Works on the checked row, which willStartSensorProgram prepared for this run.
        ActivationInfo activationInfo = getCheckItem();

        BLEProgramResponseInfo programResponseInfo = new BLEProgramResponseInfo(info.receiveData);

        activationInfo.result = programResponseInfo.result;

        // Checked first so the two multi-sensor cases end the run before any other handling.
        if (checkMultiDevice(programResponseInfo)) return;

        if (checkHand(programResponseInfo)) {

            // The reply code must match encryptionHex; a matching ProgramSuccess reply stores the
            // first reported sensor id and sends the confirm frame, returning before any progress
            // update, while a matching reply with another result falls through to the dispatch
            // below.
            if (CmdsManager.getInstance().checkEncryption(programResponseInfo.code, encryptionHex)) {
                if (programResponseInfo.result == ProgramResult.ProgramSuccess.getCode()) {
                    if (programResponseInfo.sensorIds.size() > 0) {
                        programingSensorId = programResponseInfo.sensorIds.get(0);
                    } else {
                        programingSensorId = "";
                    }

                    sensorProgramContirm();
                    return;
                }
            } else {
                // A failed encryption check ends the run as a custom failure with no message.
                programStrongFailed(SensorProgramProcess.ProgramCustomFailed.getCode(), "");
                return;
            }
        } else if (programResponseInfo.step == 5) {
            //check areaId
            if (!CmdsManager.getInstance().isValidArea(programResponseInfo.code)) {
                String msg = ContextVal.getContext().getString(R.string.area_id_not_match);
                // cancelAction sends the cancel frame and marks the row cancelled;
                // programStrongFailed then overwrites the row as failed with the area message.
                cancelAction();

                programStrongFailed(SensorProgramProcess.ProgramFailedWithMsg.getCode(), msg);
                return;
            } else {
                //update sensorId
                if (TextUtils.isEmpty(programingSensorId)) {
                    if (programResponseInfo.sensorIds.size() > 0) {
                        programingSensorId = programResponseInfo.sensorIds.get(0);
                    } else {
                        programingSensorId = "";
                    }
                }
            }
        }

        // Dispatch on the reply's result: progress, complete, failed, missing file or user cancel;
        // any other result only leaves the stored result on the row.
        if (programResponseInfo.result == ProgramResult.ProgramSuccess.getCode()) {
            activationInfo.programmingStep = ProgrammingStep.STEP_SEND_PROGRESS;
            // Percent becomes a fraction for the row's progress, so a reported 45 becomes 0.45f.
            activationInfo.progress = programResponseInfo.percent * 0.01f;
            activationInfo.sensorProgramProcess = programResponseInfo.step;
            if (!TextUtils.isEmpty(programingSensorId)) {
                int len = Integer.parseInt(oemInfo.SensorIdLength);
                // The reported id is formatted by getIdStringWithLen to SensorIdLength before it
                // is shown.
                activationInfo.id = CmdsManager.getInstance().getIdStringWithLen(programingSensorId, len);
            }

            customTableView.reloadItem(activationInfo);
        } else if (programResponseInfo.result == ProgramResult.ProgramComplete.getCode()) {
            // Completion ends programming, plays the success effect and writes the log entry.
            activationInfo.programmingStep = ProgrammingStep.STEP_SEND_SUCCESS;
            activationInfo.sensorProgramProcess = programResponseInfo.step;
            customTableView.reloadItem(activationInfo);

            updateProgramingStatus(false);

            ImpactEffectHelper.getInstance().playSuccess();

            addLog();
        } else if (programResponseInfo.result == ProgramResult.ProgramFaild.getCode()) {
            activationInfo.programmingStep = ProgrammingStep.STEP_SEND_FAILED;
            activationInfo.sensorProgramProcess = programResponseInfo.step;
            customTableView.reloadItem(activationInfo);
            updateProgramingStatus(false);

            programFailed();
        } else if (programResponseInfo.result == ProgramResult.NotFindFile.getCode()) {
            // A missing file is shown as a failed row with the bin transfer message.
            activationInfo.programmingStep = ProgrammingStep.STEP_SEND_FAILED;
            activationInfo.sensorProgramProcess = SensorProgramProcess.ProgramFailedWithMsg.getCode();
            activationInfo.errMsg = getContext().getString(R.string.bin_transfer_failed);
            customTableView.reloadItem(activationInfo);
            updateProgramingStatus(false);

            programFailed();
        } else if (programResponseInfo.result == ProgramResult.UserCancer.getCode()) {
            // A cancel reported by the device ends the run without the failure effect.
            activationInfo.programmingStep = ProgrammingStep.STEP_SEND_USER_CANCEL;
            activationInfo.sensorProgramProcess = programResponseInfo.step;
            customTableView.reloadItem(activationInfo);
            updateProgramingStatus(false);
        }
    }

    private void sendInfo() {
    }

    private  void programFailed() {
        ImpactEffectHelper.getInstance().playFailed();
    }

    /**
     * Created on first use with this page as listener, so download results reach
     * onDownloadCompleted.
     */
    public BinFileManager getBinFileManager() {
        if (binFileManager == null) {
            binFileManager = new BinFileManager();
            binFileManager.listener = this;
        }
        return binFileManager;
    }

    /**
     * Shows a loading overlay that stays until onDownloadCompleted, re-reads oemInfo as the first
     * OEM entry for the car code, and asks for the bin that matches that OEM and the reported
     * hardware.
     */
    private void downloadBinFile(int sensorHw) {
        Context context = getContext();
        String loadingMsg = context.getString(R.string.loading);
        LoadingHUD.showLoadingWithTitle(context, loadingMsg);
        CarInfo carInfo = composeInfo.carInfo;
        oemInfo = OEMManager.getInstance().getOEMItemsByCarCode(context, carInfo.car_code).get(0);

        getBinFileManager().startGetBinFile(oemInfo.oem, sensorHw);
    }

    @Override
    public void onDownloadCompleted(boolean success, String path, String errMsg) {
        LoadingHUD.hideLoading(getContext());
        if (success) {
            binFilePath = path;
            sendSensor();
        } else {
            programStrongFailed(SensorProgramProcess.ProgramFailedWithMsg.getCode(), errMsg);
        }
    }

    /**
     * Picks the message for zero or for more than one detected sensor; confirming resends the
     * version check, cancelling resets the row to STEP_NONE and ends programming.
     */
    private void showSensorNumAlert() {
        Context context = getContext();
        String msg = "";
        if (sensorCheckResponseInfo.sensorNum == 0) {
            msg = context.getString(R.string.sensor_not_check);
        } else if (sensorCheckResponseInfo.sensorNum > 1) {
            msg = context.getString(R.string.sensor_beyond_check);
        }

        AlertDialog alertDialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();

        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setCancelText(context.getString(R.string.cancel));
        alertDialog.setConfirmText(context.getString(R.string.confirm));
        alertDialog.setMessage(msg);

        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                confirmRetry();
            }

            @Override
            public void cancelBtnClicked() {
                //cancel button
                cancelBtcClick();

            }
        };
    }

    private void cancelBtcClick() {
        ActivationInfo activationInfo = getCheckItem();
        activationInfo.programmingStep = ProgrammingStep.STEP_NONE;
        activationInfo.sensorProgramProcess = 0;
        customTableView.reloadItem(activationInfo);
        updateProgramingStatus(false);
    }

    private void confirmRetry() {
        sensorVerCheck();
    }

    /**
     * Marks the checked row failed with the given process code and message, ends programming and
     * plays the failure effect.
     */
    private void programStrongFailed(int code, String msg) {
        ActivationInfo activationInfo = getCheckItem();
        activationInfo.programmingStep = ProgrammingStep.STEP_SEND_FAILED;
        activationInfo.sensorProgramProcess = code;
        activationInfo.errMsg = msg;
        customTableView.reloadItem(activationInfo);
        updateProgramingStatus(false);

        programFailed();
    }

    @Override
    public void updateActivateSensorId(String activateId, int index) {
        // Refreshes stored ids after the base class records the new activation id.
        super.updateActivateSensorId(activateId, index);
        updateActiveIds();
    }

    /**
     * Created on first use and shared by touchButtonClick, cancelAction and receiveReponseInfo, so
     * all of them see the same isPrograming flag.
     */
    public BatchProgramManager getBatchProgramManager() {

        if (batchProgramManager == null) {
            batchProgramManager = new BatchProgramManager();
        }
        return batchProgramManager;
    }

    private void addLog() {
        // Logs the completed run with the reported sensor id, or the confirmed id when none was
        // reported, formatted to SensorIdLength.
        int operationType = mIsCopy?3:2;

        int len = Integer.parseInt(oemInfo.SensorIdLength);
        String sensorId = !TextUtils.isEmpty(programingSensorId) ? programingSensorId : sendIDString;
        final String idStr = CmdsManager.getInstance().getIdStringWithLen(sensorId, len);

        List<String> ids = new ArrayList<>();
        ids.add(idStr);
        DataStatisticManager.getInstance().ids = ids;
        DataStatisticManager.getInstance().add(operationType);
    }

    private void showAutoCreatePage() {
    }

    /**
     * Confirming switches programming back on and resends the bin through sendSensor with the
     * current binFilePath; it is shown just before programStrongFailed, so programming is already
     * off when the user answers.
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
     * Two step and result pairs, step 8 with result 7 and step 1 with result 3, show the multiple
     * sensor types alert and fail the run; returning true stops handleResponse.
     */
    private boolean checkMultiDevice(BLEProgramResponseInfo programResponseInfo) {

        if (programResponseInfo.step == 8) {
            if (programResponseInfo.result == 7) {

                showAlert2(getContext().getString(R.string.multiple_types_sensors));
                programStrongFailed(SensorProgramProcess.ProgramCustomFailed.getCode(), "");
                return true;
            }
        } else if (programResponseInfo.step == 1) {
            if (programResponseInfo.result == 3) {
                showAlert2(getContext().getString(R.string.multiple_types_sensors));
                programStrongFailed(SensorProgramProcess.ProgramCustomFailed.getCode(), "");
                return true;
            }
        }

        return false;
    }
}
