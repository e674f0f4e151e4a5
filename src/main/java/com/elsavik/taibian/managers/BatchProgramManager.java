/*
 * Runs a batch sensor-programming session over Bluetooth. A confirm dialog starts it, and a
 * version check (command 0F,11) carrying the client code and two random bytes is sent; replies
 * passed into didReceiveData then drive the later steps. Depending on the check reply, a bin file
 * is either downloaded through BinFileManager and streamed in chunks (0D,11) or skipped, and then
 * the programming command (03,11) goes out. Programming replies bring a handshake that is verified
 * against the saved challenge bytes, then a user-confirmed start (06,11), progress percentages and
 * a final result that opens the result page or an error alert. oemInfo, the check reply, the
 * challenge bytes and the collected ids live in fields, so replies must come in that order, and
 * cancelling sends 04,11,00,00.
 */
package com.elsavik.taibian.managers;

import android.content.Context;
import android.content.DialogInterface;

import com.elsavik.taibian.R;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.dialogs.CircleProgressDialog;
import com.elsavik.taibian.customViews.dialogs.ConfirmBatchDialog;
import com.elsavik.taibian.customViews.huds.LoadingHUD;
import com.elsavik.taibian.customViews.huds.SearchingHUD;
import com.elsavik.taibian.customViews.programViews.AutoCreatePage;
import com.elsavik.taibian.dataModels.BLEFileInfo;
import com.elsavik.taibian.dataModels.BLEProgramResponseInfo;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.dataModels.BLESensorCheckResponseInfo;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.dataModels.ProgrammingInfo;
import com.elsavik.taibian.enums.ProgramResult;
import com.elsavik.taibian.enums.ProgrammingStep;
import com.elsavik.taibian.enums.SensorProgramProcess;
import com.elsavik.taibian.tools.BytesHelper;
import com.elsavik.taibian.tools.CommonUtil;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.DeviceUtil;
import com.elsavik.taibian.tools.HexUtil;
import com.elsavik.taibian.tools.ImpactEffectHelper;
import com.elsavik.taibian.tools.MainHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for bin downloads, the searching HUD's cancel button and the progress
 * dialog's cancel button, so all those callbacks land back in this object's state.
 */
public class BatchProgramManager implements BinFileManager.BinFileManagerListener, SearchingHUD.SearchingHUDListener, CircleProgressDialog.ProgressDialogListener {
    /**
     * Parsed reply to the version check. Its sensorHw decides which steps count as the handshake
     * and whether several sensors may be programmed together, and its download flag decides
     * whether a bin file is fetched.
     */
    private BLESensorCheckResponseInfo sensorCheckResponseInfo;
    /**
     * The sensor-count confirmation dialog, kept so that a 1106 timeout reply can close it; its
     * dismiss listener clears it.
     */
    private AlertDialog multiAlertDialog;
    private OEMInfo oemInfo;
    /**
     * Number of sensors reported by the successful handshake, shown in the confirmation and
     * progress dialog texts.
     */
    private int sensorNum;
    private String binFilePath;
    private BLEFileInfo bleFileInfo;
    /**
     * Id placed in the programming command; startProgram sets it to "FFFFFFFF".
     */
    private String idHexString;
    /**
     * Client code followed by the two random bytes of the latest version check; the handshake
     * reply's code is checked against this list.
     */
    private List<String> encryptionHex;
    private BinFileManager binFileManager;
    private CircleProgressDialog progressDialog;
    private String displayIDString;
    public boolean isPrograming;
    /**
     * Filled from the successful handshake and handed both to DataStatisticManager and to the
     * result page.
     */
    private List<String> programingSensorIds;//批量编程的时候所有制作完成的传感器id
    /**
     * Result and step of the latest programming reply; getErrroMessage reads it to pick the
     * failure text.
     */
    private ProgrammingInfo mProgrammingInfo;
    private int countOfPrograming = 0;
    private int testCount = 0;

    public BatchProgramManager() {
        mProgrammingInfo = new ProgrammingInfo();
    }

    /**
     * Shows the dialog whose confirm button starts the session; its cancel button does nothing.
     */
    public void showConfirmDialog() {

        Context context = ContextVal.getContext();
        ConfirmBatchDialog alert = new ConfirmBatchDialog(context, R.style.ActivityMenuTheme);
        // The dialog is shown first and its title, button text and message are filled in
        // afterwards.
        alert.show();

        final String tip = context.getString(R.string.automatically_created);
        final String title = context.getString(R.string.put_sensor_within_10_other_outside_100);

        alert.setTitle(tip);
        alert.setConfirmText(context.getString(R.string.confirm));
        alert.setMessage(title);
        alert.listener = new ConfirmBatchDialog.ConfirmBatchDialogListener() {
            @Override
            public void confirmBtnClicked() {
                startProgram();
            }

            @Override
            public void cancelBtnClicked() {

            }
        };
    }

    private void startProgram() {
        isPrograming = true;
        oemInfo = DataManager.getInstance().currentOEMInfo;

        // The HUD stays up until the 110F reply hides it; its cancel button only sends the cancel
        // command, through onCancelBtnClicked.
        showSearchingHUD();

        willStartSensorProgram("FFFFFFFF");
    }

    private void showProgressDialog() {
        // Created once per session; calling again while the dialog exists keeps the existing
        // dialog and its text.
        if (progressDialog == null) {
            final String tip2 = "" + sensorNum;
            Context context = ContextVal.getContext();
            String tip = context.getString(R.string.sensor_multi_programing);
            // The resource text holds the placeholder nn, which is replaced by the count, e.g.
            // sensorNum 3 puts "3" where nn was.
            tip = tip.replace("nn", tip2);

            progressDialog = new CircleProgressDialog(context, R.style.ActivityMenuTheme);

            progressDialog.show();
            progressDialog.setTipText(tip);
            progressDialog.listener = this;
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling lets the next showProgressDialog build a fresh dialog with the current
            // count, and makes handleResponse skip progress updates meanwhile.
            progressDialog = null;
        }
    }

    private void showSearchingHUD() {
        final String tip = ContextVal.getContext().getString(R.string.searching_sensor);
        Context context = ContextVal.getContext();
        SearchingHUD hud = SearchingHUD.showHUDWithTitle(context, tip);
        hud.listener = this;
    }

    private void hideSearchingHUD() {
        Context context = ContextVal.getContext();
        SearchingHUD.hideSearchingHUD(context);
    }

    @Override
    public void onCancelBtnClicked() {
        // Sends the cancel command only; the searching HUD is not hidden here.
        cancelProgram();
    }

    /**
     * Records the id for the later programming command and refreshes oemInfo from DataManager
     * before the version check is sent.
     */
    private void willStartSensorProgram(String idHexString) {
        this.idHexString = idHexString;

        OEMInfo oemInfo = DataManager.getInstance().currentOEMInfo;
        this.oemInfo = oemInfo;

        sensorVerCheck();
    }

    private void sensorVerCheck() {
        ClientInfo clientInfo = DataManager.getInstance().getClientInfo();

        List<String> cmds = BytesHelper.getBytesByString("0F,11");
        List<String> sensorVer = BytesHelper.getNumHexs(oemInfo.SensorFw);
        List<String> offsetLen = BytesHelper.getBytesStringByLen(6, true);
        List<String> version = BytesHelper.getBytesStringByLen(6, true);
        List<String> clientCode = BytesHelper.getBytesByString(clientInfo.client_code);
        List<String> randomCode = getRandomCode();

        // Order on the wire: command, length field, firmware version bytes, client code, then the
        // two random bytes.
        List<String> bytesStr = new ArrayList<>();
        bytesStr.addAll(cmds);
        bytesStr.addAll(offsetLen);
        bytesStr.addAll(sensorVer);
        bytesStr.addAll(clientCode);
        bytesStr.addAll(randomCode);

        byte[] bytes = CmdsManager.getInstance().getBytesByString(bytesStr);

        BluetoothControl bluetoothControl = BluetoothControl.getInstance();
        bluetoothControl.sendDataToDevice(bytes);
        HexUtil.printBytes(bytes, "BLE");

        // Saved so that the handshake in handleResponse can confirm the sensor answered this
        // challenge; each new check replaces the previous list.
        encryptionHex = new ArrayList<>();
        encryptionHex.addAll(clientCode);
        encryptionHex.addAll(randomCode);
    }

    /**
     * Builds the two random challenge bytes: two draws from getRandomNumber(0, 255), each
     * formatted by int2HexZero and returned in draw order.
     */
    List<String> getRandomCode() {
        int code1 = CommonUtil.getRandomNumber(0, 255);
        int code2 = CommonUtil.getRandomNumber(0, 255);

        String code1Hex = HexUtil.int2HexZero(code1);
        String code2Hex = HexUtil.int2HexZero(code2);

        List<String> codeHexs = new ArrayList<>();
        codeHexs.add(code1Hex);
        codeHexs.add(code2Hex);
        return codeHexs;
    }

    private void updateProgramingStatus(boolean isPrograming) {
        this.isPrograming = isPrograming;
    }

    /**
     * BinFileManager callback. On success the downloaded path is kept and streaming starts; on
     * failure the loading HUD and progress dialog close and the given message is shown.
     */
    @Override
    public void onDownloadCompleted(boolean isSuccess, String binFilePath, String msg) {
        if (isSuccess) {
            this.binFilePath = binFilePath;

            sendSensor();
            return;
        }

        hideLoading();
        showFailedAlert(msg);
        ImpactEffectHelper.getInstance().playFailed();
        dismissProgressDialog();
    }

    private void insertStatistic() {
    }

    /**
     * Reads the bin bytes from the downloaded path and hands them to BLEFileInfo, which sends the
     * first chunk; each 110D reply in didReceiveData advances it.
     */
    private void sendSensor() {
        Context context = ContextVal.getContext();
        BinDataManager binDataManager = BinDataManager.getInstance();
        byte[] sendByte = binDataManager.getBindData(context, binFilePath);
        List<String> numHexs = BytesHelper.getNumHexs(oemInfo.SensorFw);
        // Without firmware version bytes there is no transfer: the method returns without sending
        // anything and without hiding the loading HUD.
        if (numHexs.size() == 0) {
            return;
        }
        List<String> cmdBytes = BytesHelper.getBytesByString("0D,11");
        // Checksum over the whole bin, computed by CmdsManager and given to BLEFileInfo together
        // with the data.
        List<String> checkSum = CmdsManager.getInstance().getBinCheckSum(sendByte);
        bleFileInfo = new BLEFileInfo();
        bleFileInfo.sendBytes = sendByte;
        bleFileInfo.cmdBytes = cmdBytes;
        bleFileInfo.offsetLen = 5;
        bleFileInfo.numHexs = numHexs;
        bleFileInfo.isBin = true;
        bleFileInfo.checkSum = checkSum;
        bleFileInfo.sendDataToBLE();
    }

    /**
     * Dispatches each Bluetooth reply by its requestCmd tag; replies with any other tag are
     * ignored.
     */
    public void didReceiveData(BLEReponseInfo responseInfo) {
        if (responseInfo.requestCmd.equals("110F")) {//检测传感器协议版本  数据分包发送
            hideSearchingHUD();
            sensorCheckResponseInfo = new BLESensorCheckResponseInfo(responseInfo.receiveData);
            // When more than one sensor is found but the hardware cannot be programmed together,
            // the check has already alerted and sent cancel, so nothing more happens.
            if (!checkSupportMultiDevice()) {
                return;
            }

            if (sensorCheckResponseInfo.sensorNum > 0) {
                confirmProgram();
            } else {
                showNOSensorAlert();
            }
        } else if (responseInfo.requestCmd.equals("110D")) {//传BIN文件 数据分包发送
            // Chunk replies are counted. Once all chunks are acknowledged the programming command
            // follows; otherwise the next chunk is sent after a delay.
            if (bleFileInfo != null) {
                bleFileInfo.addCount();
                if (bleFileInfo.isFinished()) {
                    sendBinFinished();
                } else {
                    bleFileInfo.sendNextDelay();
                }
            }
        } else if (responseInfo.requestCmd.equals("1103")) {//批量传感器编程
            handleResponse(responseInfo);
        } else if (responseInfo.requestCmd.equals("1106")) {
            // Byte 10 equal to 1 counts as a timeout: the sensor-count dialog closes and the
            // timeout alert appears. Any other value is ignored.
            if (responseInfo.receiveData[10] == 1) {
                dismissMultiAlertDialog();
                showTimeOutAlert();
            }
        }
    }

    /**
     * Reached both after the last bin chunk and directly from confirmProgram when no download is
     * needed.
     */
    private void sendBinFinished() {
        startSensorProgram(idHexString);
    }

    /**
     * Sends 06,11,00,00 once the user confirms the sensor count in showMultiSensorAlert.
     */
    private void sensorProgramContirm() {
        List<String> dataList = new ArrayList<>();
        dataList.add("00");
        dataList.add("00");

        List<String> cmds = BytesHelper.getBytesByString("06,11");
        List<String> bytesStr = new ArrayList<>();
        bytesStr.addAll(cmds);
        bytesStr.addAll(dataList);

        byte[] bytes = CmdsManager.getInstance().getBytesByString(bytesStr);
        BluetoothControl bluetoothControl = BluetoothControl.getInstance();
        bluetoothControl.sendDataToDevice(bytes);
        HexUtil.printBytes(bytes, "BLE SEND");
    }

    //启动传感器编程
    private void startSensorProgram(String idHexString) {
        // SensorIdLength must parse as an int, or Integer.parseInt throws NumberFormatException.
        String idLen = HexUtil.int2HexZero(Integer.parseInt(oemInfo.SensorIdLength));
        String mode = getModeByIdString(idHexString);

        List<String> cmdsStr = BytesHelper.getBytesByString("03,11");
        List<String> sensorFwStr = BytesHelper.getNumHexs(oemInfo.SensorFw);
        List<String> idStr = BytesHelper.getIdHexs(idHexString);
        // The length field is the id byte count plus 5; e.g. an id list of 4 entries gives 9.
        List<String> lenStr = BytesHelper.getBytesStringByLen(idStr.size() + 5, true);

        List<String> bytesStr = new ArrayList<>();
        bytesStr.addAll(cmdsStr);
        bytesStr.addAll(lenStr);
        bytesStr.addAll(sensorFwStr);
        bytesStr.add(idLen);
        bytesStr.add(oemInfo.SensorIdHead);
        bytesStr.add(mode);
        bytesStr.addAll(idStr);

        byte[] bytes = CmdsManager.getInstance().getBytesByString(bytesStr);
        BluetoothControl bluetoothControl = BluetoothControl.getInstance();
        bluetoothControl.sendDataToDevice(bytes);
        HexUtil.printBytes(bytes, "BLE");
    }

    /**
     * Returns "00" for every id, so the mode byte in the programming command is constant.
     */
    private String getModeByIdString(String idHexString) {
        return "00";
    }

    /**
     * Handles each 1103 reply in a fixed order: the mixed-type rejection first, then the handshake
     * or step 5 area check, then the general result switch.
     */
    private void handleResponse(BLEReponseInfo responseInfo) {
        BLEProgramResponseInfo programInfo = new BLEProgramResponseInfo(responseInfo.receiveData);

        //更新mProgrammingInfo
        mProgrammingInfo.result = programInfo.result;

        //处理多个传感器
        if (checkMultiDevice(programInfo)) {
            return;
        }

        if (checkHand(programInfo)) {
            // The handshake code must match the client code and random bytes saved by
            // sensorVerCheck; a mismatch cancels, closes the progress dialog and shows a failed
            // alert.
            if (!CmdsManager.getInstance().checkEncryption(programInfo.code, encryptionHex)) {
                // This text is shown as written rather than taken from string resources.
                final String tip = "校验失败";
                cancelProgramBtnClicked();
                hideLoading();
                showFailedAlert(tip);
                return;
            }

            // A successful handshake ends here: the ids are trimmed and shared with
            // DataStatisticManager, and the user is asked to confirm the count. A handshake with
            // any other result falls through to the result switch below.
            if (programInfo.result == ProgramResult.ProgramSuccess.getCode()) {//握手验证成功
                programingSensorIds = handleSensorIds(programInfo.sensorIds);
                DataStatisticManager.getInstance().ids = programingSensorIds;

                sensorNum = programInfo.sensorNum;
                hideLoading();
                if (sensorNum > 0) {
                    showMultiSensorAlert();
                } else {
                    showNOSensorAlert();
                }
                return;
            }
        } else if (programInfo.step == 5) {
            if (CmdsManager.getInstance().isValidArea(programInfo.code)) {
                //更新传感器id
                if (programingSensorIds.size() == 0) {
                    programingSensorIds = handleSensorIds(programInfo.sensorIds);
                }
            } else {
                //区域不匹配，退出编程
                cancelProgram();
                programFailed(ContextVal.getContext().getString(R.string.area_id_not_match));
                return;
            }
        }

        Context context = ContextVal.getContext();
        if (programInfo.result == ProgramResult.ProgramSuccess.getCode()) {
            // The reply's percent becomes a fraction for the dialog, e.g. 45 becomes 0.45.
            float percent = programInfo.percent * 0.01f;
            // Progress and the step are recorded only after the user has confirmed and the
            // progress dialog exists.
            if (progressDialog != null) {
                progressDialog.setProgress(percent);
                mProgrammingInfo.programmingStep = ProgrammingStep.STEP_SEND_PROGRESS;
                mProgrammingInfo.sensorProgramProcess = programInfo.step;
            }
        } else if (programInfo.result == ProgramResult.ProgramComplete.getCode()) {
            mProgrammingInfo.programmingStep = ProgrammingStep.STEP_SEND_SUCCESS;
            mProgrammingInfo.sensorProgramProcess = programInfo.step;

            programSuccess();
        } else if (programInfo.result == ProgramResult.ProgramFaild.getCode()) {
            mProgrammingInfo.programmingStep = ProgrammingStep.STEP_SEND_FAILED;
            mProgrammingInfo.sensorProgramProcess = programInfo.step;

            programFailed();
        } else if (programInfo.result == ProgramResult.NotFindFile.getCode()) {//找不到制作文件
            mProgrammingInfo.programmingStep = ProgrammingStep.STEP_SEND_FAILED;
            mProgrammingInfo.sensorProgramProcess = SensorProgramProcess.ProgramFailedWithMsg.getCode();
            mProgrammingInfo.errMsg = context.getString(R.string.bin_transfer_failed);

            programFailed();
        } else if (programInfo.result == ProgramResult.UserCancer.getCode()) {
            //编程取消
        } else {
            //编程失败
            programFailed();
        }
    }

    /**
     * Decides whether a reply is the handshake. For sensor88 hardware only the search-sensor step
     * counts; for other hardware the Pacific step counts too.
     */
    private boolean checkHand(BLEProgramResponseInfo programInfo) {
        boolean isHand = false;
        if (DeviceUtil.isSensor88(sensorCheckResponseInfo.sensorHw)) {
            if (programInfo.step == SensorProgramProcess.ProgramSearchSensor.getCode()) {//88特殊处理
                isHand = true;
            }
        } else {
            if (programInfo.step == SensorProgramProcess.ProgramSearchSensor.getCode()
                || programInfo.step == SensorProgramProcess.ProgramPacific.getCode()) {
                isHand = true;
            }
        }

        return isHand;
    }

    /**
     * Failure whose text is derived from mProgrammingInfo; the overload below takes the text
     * directly.
     */
    private void programFailed() {
        hideLoading();
        ImpactEffectHelper.getInstance().playFailed();
        dismissProgressDialog();

        String message = getErrroMessage();
        showFailedAlert(message);
    }

    /**
     * Plays the success effect, closes the progress dialog and opens the result page, which also
     * logs the ids.
     */
    private void programSuccess() {
        ImpactEffectHelper.getInstance().playSuccess();
        dismissProgressDialog();
        showResultPage();
    }

    private void programFailed(String message) {
        hideLoading();
        ImpactEffectHelper.getInstance().playFailed();
        dismissProgressDialog();
        showFailedAlert(message);
    }

    /**
     * Created on first use with this object as its listener, so onDownloadCompleted comes back
     * here.
     */
    public BinFileManager getBinFileManager() {
        if (binFileManager == null) {
            binFileManager = new BinFileManager();
            binFileManager.listener = this;
        }
        return binFileManager;
    }

    /**
     * Run from the dialog's dismiss listener, so a later timeout reply does not try to dismiss a
     * dialog that is already closed.
     */
    private void reseMultiAlertDialog() {
        multiAlertDialog = null;
    }

    private void dismissMultiAlertDialog() {
        if (multiAlertDialog != null) {
            multiAlertDialog.dismiss();
            multiAlertDialog = null;
        }
    }

    private void showMultiSensorAlert() {
        // Repeats the multi-sensor support test of checkSupportMultiDevice, this time with the
        // handshake's sensorNum.
        if (sensorNum > 1 && !DeviceUtil.isSupportMultSensor(sensorCheckResponseInfo.sensorHw)) {//判断是否可以进行多传感器编程
            final String message = ContextVal.getContext().getString(R.string.sensor_not_support_multi_together);
            showAlert2(message);
            cancelProgramBtnClicked();
            hideLoading();
            ImpactEffectHelper.getInstance().playFailed();

            return;
        }

        final String tip2 = "" + sensorNum;
        Context context = ContextVal.getContext();
        String tip = context.getString(R.string.sensor_multi_check);
        tip = tip.replace("nn", tip2);
        AlertDialog alert = new AlertDialog(context, R.style.ActivityMenuTheme);
        alert.show();

        final String title = context.getString(R.string.message);
        alert.setTitle(title);
        alert.setCancelText(context.getString(R.string.cancel));
        alert.setConfirmText(context.getString(R.string.confirm));
        alert.setMessage(tip);
        // Confirm opens the progress dialog and sends the start command; cancel sends the cancel
        // command.
        alert.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                cancelProgram();
            }

            @Override
            public void confirmBtnClicked() {
                showProgressDialog();
                sensorProgramContirm();
            }
        };
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                reseMultiAlertDialog();
            }
        });
        multiAlertDialog = alert;
    }

    /**
     * Informational only: neither button does anything.
     */
    private void showNOSensorAlert() {
        Context context = ContextVal.getContext();
        final String title = context.getString(R.string.sensor_not_detected);

        AlertDialog alert = new AlertDialog(context, R.style.ActivityMenuTheme);
        alert.show();

        final String cTitle = context.getString(R.string.message);
        alert.setTitle(cTitle);
        alert.setConfirmText(context.getString(R.string.confirm));
        alert.setMessage(title);
        alert.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
            }

            @Override
            public void confirmBtnClicked() {
            }
        };
    }

    /**
     * Stores the hardware type in DataManager for getErrroMessage, then either downloads a
     * matching bin or goes straight to programming.
     */
    private void confirmProgram() {
        DataManager dataManager = DataManager.getInstance();
        dataManager.sensorHw = sensorCheckResponseInfo.sensorHw;

        if (sensorCheckResponseInfo.download == 1) {//需要下载最新数据
            //注意-2处理
            if (sensorCheckResponseInfo.sensorHw == -2) {
                final String message = ContextVal.getContext().getString(R.string.multiple_types_sensors);
                showAlert2(message);
                cancelProgramBtnClicked();

                return;
            }

            downloadBinFile(sensorCheckResponseInfo.sensorHw);
        } else {
            // No download is needed: the loading HUD is shown and the programming command is sent
            // without any bin transfer.
            showLoading();
            sendBinFinished();
        }
    }

    private void downloadBinFile(int sensorHw) {
        showLoading();
        String api = oemInfo.oem;
        // The OEM's oem value is passed as the api argument, together with the hardware type.
        getBinFileManager().startGetBinFile(api, sensorHw);
    }

    private void confirmRetry() {
        sensorVerCheck();
    }

    /**
     * Returns false after alerting and cancelling when more than one sensor is seen and the
     * hardware doesn't support several together; a count of 0 or 1 always passes.
     */
    private boolean checkSupportMultiDevice() {
        Context context = ContextVal.getContext();
        if (sensorCheckResponseInfo.sensorNum > 1 && !DeviceUtil.isSupportMultSensor(sensorCheckResponseInfo.sensorHw)) {
            final String message = context.getString(R.string.sensor_not_support_multi_together);
            showAlert2(message);

            cancelProgramBtnClicked();
            hideLoading();
            ImpactEffectHelper.getInstance().playFailed();

            return false;
        }

        return true;
    }

    /**
     * Step 8 with result 7, and step 1 with result 3, both get the multiple-types alert and a
     * cancel, and return true so handleResponse stops.
     */
    private boolean checkMultiDevice(BLEProgramResponseInfo programInfo) {
        Context context = ContextVal.getContext();
        if (programInfo.step == 8) {
            if (programInfo.result == 7) {
                final String message = context.getString(R.string.multiple_types_sensors);
                showAlert2(message);
                cancelProgramBtnClicked();
                hideLoading();
                ImpactEffectHelper.getInstance().playFailed();

                return true;
            }
        } else if (programInfo.step == 1) {
            if (programInfo.result == 3) {
                final String message = context.getString(R.string.multiple_types_sensors);
                showAlert2(message);
                cancelProgramBtnClicked();
                hideLoading();
                ImpactEffectHelper.getInstance().playFailed();

                return true;
            }
        }

        return false;
    }

    /**
     * Sends 04,11,00,00 only. It does not close dialogs or reset isPrograming; callers do any
     * cleanup.
     */
    private void cancelProgram() {//确认取消编程
        List<String> cancelCmd = BytesHelper.getBytesByString("04,11,00,00");
        byte[] sendBytes = CmdsManager.getInstance().getBytesByString(cancelCmd);
        BluetoothControl.getInstance().sendDataToDevice(sendBytes);
        HexUtil.printBytes(sendBytes, "BLE SEND");
    }

    private void showFailedAlert(String message) {
        Context context = ContextVal.getContext();
        AlertDialog alert = new AlertDialog(context, R.style.ActivityMenuTheme);
        alert.show();

        final String title = context.getString(R.string.message);
        alert.setTitle(title);
        alert.setConfirmText(context.getString(R.string.confirm));
        alert.setMessage(message);
        alert.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
            }

            @Override
            public void confirmBtnClicked() {
            }
        };
    }

    /**
     * Builds the failure text from mProgrammingInfo, with the hardware type taken from
     * DataManager.sensorHw as set in confirmProgram. A NotFindFile result takes precedence;
     * otherwise the recorded step picks the string.
     */
    private String getErrroMessage() {
        String message = "";
        Context context = ContextVal.getContext();
        if (DeviceUtil.isSensor88(DataManager.getInstance().sensorHw)) {
            if (mProgrammingInfo.result == ProgramResult.NotFindFile.getCode()) {
                message = context.getString(R.string.config_file_error_06);
            } else {
                // For sensor88 hardware the raw step codes 1, 6 and 10 have their own messages,
                // and the boot-info step further splits on a MultiArea result.
                int errCode = mProgrammingInfo.sensorProgramProcess;
                if (errCode == 1) {
                    message = context.getString(R.string.sensor_not_detected);
                } else if (errCode == 6) {
                    message = context.getString(R.string.program_failed_06);
                } else if (errCode == 10) {
                    message = context.getString(R.string.sensor_not_detected);
                } else if (errCode == SensorProgramProcess.ProgramReadSensorBootInfor.getCode()) {
                    if (mProgrammingInfo.result == ProgramResult.MultiArea.getCode()) {
                        message = context.getString(R.string.multi_region_sensor_detected);
                    } else {
                        message = context.getString(R.string.get_sensor_info_failed_08);
                    }
                } else if (errCode == SensorProgramProcess.ProgramCustomFailed.getCode()) {
                    message = context.getString(R.string.check_encryption_failed);
                } else if (errCode == SensorProgramProcess.ProgramFailedWithMsg.getCode()) {
                    message = mProgrammingInfo.errMsg;
                } else {
                    // Steps not matched above show the generic text followed by the step number,
                    // e.g. step 12 appends (12).
                    message = String.format("%s(%d)", context.getString(R.string.programing_failed), errCode);
                }
            }
        } else {//非88老的逻辑
            // Other hardware is matched on enum codes only and does not distinguish MultiArea.
            if (mProgrammingInfo.result == ProgramResult.NotFindFile.getCode()) {
                message = context.getString(R.string.config_file_error_06);
            } else {
                int errCode = mProgrammingInfo.sensorProgramProcess;
                if (errCode == SensorProgramProcess.ProgramSearchSensor.getCode()) {
                    message = context.getString(R.string.sensor_not_detected);
                } else if (errCode == SensorProgramProcess.ProgramWrittingID.getCode()) {
                    message = context.getString(R.string.sensor_not_detected);
                } else if (errCode == SensorProgramProcess.ProgramCustomFailed.getCode()) {
                    message = context.getString(R.string.check_encryption_failed);
                } else if (errCode == SensorProgramProcess.ProgramFailedWithMsg.getCode()) {
                    message = mProgrammingInfo.errMsg;
                } else if (errCode == SensorProgramProcess.ProgramReadSensorBootInfor.getCode()) {
                    message = context.getString(R.string.get_sensor_info_failed_08);
                } else {
                    message = String.format("%s(%d)", context.getString(R.string.programing_failed), errCode);
                }
            }
        }

        return message;
    }

    /**
     * 显示编程结果
     */
    private void showResultPage() {
        // Opens the result page with the collected ids, then records them in statistics.
        Context context = ContextVal.getContext();
        AutoCreatePage autoCreatePage = new AutoCreatePage(context);
        autoCreatePage.show();
        autoCreatePage.setSensorIds(programingSensorIds);

        addLog();
    }

    /**
     * Asked when the progress dialog's cancel is pressed. Confirm closes the progress dialog and
     * sends cancel; cancel leaves programming running.
     */
    private void showQuitAlert() {
        Context context = ContextVal.getContext();

        AlertDialog alert = new AlertDialog(context, R.style.ActivityMenuTheme);
        alert.show();

        final String title = context.getString(R.string.message);
        alert.setTitle(title);
        alert.setCancelText(context.getString(R.string.cancel));
        alert.setConfirmText(context.getString(R.string.confirm));
        String message = context.getString(R.string.quit_programming);
        alert.setMessage(message);
        alert.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                cancelProgramBtnClicked();
            }

            @Override
            public void cancelBtnClicked() {
            }
        };
    }

    private void cancelProgramBtnClicked() {
        dismissProgressDialog();
        cancelProgram();
    }

    @Override
    public void onProgressCancelBtnClicked() {//编程取消
        showQuitAlert();
    }

    private void showLoading() {
        Context context = ContextVal.getContext();
        final String tip = context.getString(R.string.loading);
        LoadingHUD.showLoadingWithTitle(context, tip);
    }

    private void hideLoading() {
        Context context = ContextVal.getContext();
        LoadingHUD.hideLoading(context);
    }

    private void showTimeOutAlert() {
        Context context = ContextVal.getContext();

        AlertDialog alert = new AlertDialog(context, R.style.ActivityMenuTheme);
        alert.show();

        final String title = context.getString(R.string.message);
        alert.setTitle(title);

        alert.setConfirmText(context.getString(R.string.confirm));
        String message = context.getString(R.string.program_time_out);
        alert.setMessage(message);

        alert.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
            }

            @Override
            public void confirmBtnClicked() {
            }
        };
    }

    /**
     * The ids are set again here because a step 5 reply may have replaced an empty list after the
     * handshake stored it.
     */
    private void addLog() {
        DataStatisticManager manager = DataStatisticManager.getInstance();
        manager.ids = programingSensorIds;
        manager.add(1);
    }

    /**
     * Both buttons send cancel. Confirm also restarts the whole session 200 ms later through
     * MainHandler, which runs startProgram and a fresh version check.
     */
    private void showAlert2(String message) {
        Context context = ContextVal.getContext();

        AlertDialog alert = new AlertDialog(context, R.style.ActivityMenuTheme);
        alert.show();

        final String title = context.getString(R.string.message);

        alert.setTitle(title);
        alert.setCancelText(context.getString(R.string.cancel));
        alert.setConfirmText(context.getString(R.string.confirm));
        alert.setMessage(message);
        alert.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                cancelProgram();
            }

            @Override
            public void confirmBtnClicked() {
                cancelProgram();
                //重新开始编程
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startProgram();
                    }
                }, 200);
            }
        };
    }

    /**
     * Keeps only ids at least SensorIdLength characters long and trims each to its last
     * SensorIdLength characters, e.g. with length 8, "0012AB34CD" becomes "12AB34CD". Shorter ids
     * are dropped, and an empty input gives an empty list.
     */
    private List<String> handleSensorIds(List<String> sensorIds) {
        List<String> realIds = new ArrayList<>();
        int idLen = Integer.parseInt(oemInfo.SensorIdLength);

        for (int i = 0; i < sensorIds.size(); i++) {
            String id = sensorIds.get(i);
            if (id.length() >= idLen) {
                id = id.substring(id.length() - idLen, id.length());
                realIds.add(id);
            }
        }

        return realIds;
    }

}
