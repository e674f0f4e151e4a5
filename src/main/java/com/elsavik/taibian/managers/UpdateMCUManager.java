/*
 * Checks the server for newer MCU firmware, asks the user to install it, downloads the bin file
 * and then pushes it to the board over Bluetooth. startCheckUpdate fetches release info through
 * ApiConfig; if the version differs from the board's appVer, an update dialog leads to
 * confirmUpdate, which downloads the file. A successful download registers this object as a
 * Bluetooth listener and sends the first command. From then on each device reply in
 * receiveReponseInfo triggers the next command: file size, erase, data chunks, checksum, complete.
 * isUpdating gates that chain and is cleared on success, failure or disconnect, each of which also
 * hides the progress HUD.
 */
package com.elsavik.taibian.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.elsavik.taibian.MainActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.apis.ApiBase;
import com.elsavik.taibian.apis.ApiConfig;
import com.elsavik.taibian.apis.ResponseData;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.bluecontroller.bluetooth.OnBTListener;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.dialogs.UpdateAlertDialog;
import com.elsavik.taibian.customViews.huds.FileDownloaderHUD;
import com.elsavik.taibian.customViews.huds.LoadingHUD;
import com.elsavik.taibian.customViews.huds.ProgressHUD;
import com.elsavik.taibian.dataModels.BLEFileInfo;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.dataModels.BoardInfo;
import com.elsavik.taibian.dataModels.ServerInfo;
import com.elsavik.taibian.interfaces.HttpRequestListener;
import com.elsavik.taibian.tools.BytesHelper;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.HexUtil;
import com.elsavik.taibian.tools.JAFileUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UpdateMCUManager implements OnBTListener {

    private Context mContext;
    private ApiConfig apiConfig;
    /**
     * 1 marks a check where the loading HUD and the already-latest alert are shown; any other
     * value runs without them, though error toasts and the update dialog still appear.
     */
    private int checkType;
    /**
     * Read from the server's enforce field; with 3, showUpdateAlert sets no cancel text.
     */
    private int enforce;//3.强制升级
    private String versionName;
    /**
     * Built as address:port followed by the server path, e.g. port 8080 and path /fw.bin give
     * host:8080/fw.bin.
     */
    private String binUrl;//MCU下载链接
    private String binLocalPath;//下载的bin本地路径
    private BLEFileInfo bleFileInfo;
    /**
     * True only after checkBin has been sent, so the next 1006 reply is read as the check result
     * rather than a chunk acknowledgement; updataInternalFlash resets it.
     */
    private boolean isCheckingBin;
    /**
     * Set when the download succeeds; while false, receiveReponseInfo ignores every device reply.
     */
    private boolean isUpdating;
    /**
     * Created by showUploadHUD before the first command goes out; reply handlers and the finish
     * paths call it directly, so it has to exist before enterUpdataMode sends anything.
     */
    private ProgressHUD mProgressHUD;
    /**
     * The update prompt currently shown, if any; cleared by its dismiss listener, and dismissed on
     * disconnect or when a new prompt replaces it.
     */
    private UpdateAlertDialog currentAlertDialog;

    public UpdateMCUManager() {

    }

    /**
     * Refreshes the context from ContextVal on each check; every later dialog, toast and HUD of
     * this update uses it.
     */
    public void startCheckUpdate(int checkType) {
        this.checkType = checkType;
        this.mContext = ContextVal.getContext();
        getMCUPath();
    }

    public void stopCheckUpdate() {

    }

    /**
     * Lazily created with the context present at first use; later startCheckUpdate calls do not
     * replace it.
     */
    public ApiConfig getApiConfig() {
        if (this.apiConfig == null) {
            this.apiConfig = new ApiConfig(mContext);
        }
        return this.apiConfig;
    }

    private void showLoading() {
        if (this.checkType == 1) {
            String title = mContext.getString(R.string.loading);
            LoadingHUD.showLoadingWithTitle(this.mContext, title);
        }
    }

    private void hideLoading() {
        if (this.checkType == 1) {
            LoadingHUD.hideLoading(this.mContext);
        }
    }

    /**
     * 获取MCU更新地址
     */
    private void getMCUPath() {
        // Without server info nothing is requested and no loading HUD appears.
        ServerInfo serverInfo = DataManager.getInstance().getServerInfo();
        if (null != serverInfo) {
            String local = mContext.getString(R.string.update_lang);
            String sn = DataManager.getInstance().getSN();
            JSONObject params = new JSONObject();
            try {
                params.put("sn", sn);
                params.put("language", local);
            } catch (Exception e) {
            }
            // Server base in the form address:port, e.g. port 8080 gives host:8080.
            final String addr = String.format("%s:%d", serverInfo.address, serverInfo.port);
            final Context context = this.mContext;
            this.showLoading();
            this.getApiConfig().getMCUPath(addr, params, new HttpRequestListener() {
                @Override
                public void responseWithData(ResponseData data) {
                    // Runs on every outcome so the loading HUD never outlives the request.
                    hideLoading();
                    if (null == data) {
                        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                    else if (data.code != ResponseData.successCode) {
                        if (null != data.message) {
                            Toast.makeText(context, data.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Object obj = data.data;
                        getMCUPathResponse(obj);
                    }
                }
            });
        }
    }

    private void getMCUPathResponse(Object data) {
        // A payload that is not a JSONObject, or any missing key, throws and is swallowed by the
        // catch below, so the check ends silently.
        JSONObject object = (JSONObject ) data;
        try {
            String path = object.getString("path");
            String dateString = object.getString("release_date");
            String nVersionName = object.getString("version_name");
            String content = object.getString("update_content");
            int force = object.getInt("enforce");
            // Saved before the version comparison because showUpdateAlert and confirmUpdate read
            // them later.
            this.enforce = force;
            this.versionName = nVersionName;

            BoardInfo boardInfo = DataManager.getInstance().getBoardInfo();
            if (null == boardInfo) {
                return;
            }
            // Exact string match against the board's version; any difference, including an older
            // server version, is offered as an update.
            if (boardInfo.appVer.equals(nVersionName)) {
                if (this.checkType == 1) {
                    showAlert(mContext.getString(R.string.latest_version));
                }
                return;
            }

            //拼binUrl
            ServerInfo serverInfo = DataManager.getInstance().getServerInfo();
            // The path is appended directly after the port, so it has to begin with a slash to
            // form a valid address.
            this.binUrl = String.format("%s:%d%s", serverInfo.address, serverInfo.port, path);

            String v_name = String.format("%s%s", mContext.getString(R.string.update_app_version), nVersionName);
            String r_date = String.format("%s%s", mContext.getString(R.string.update_date), dateString);
            String r_content = String.format("%s\n%s", mContext.getString(R.string.update_content), content);
            // Gives a version line, a date line, then the content label with the notes on the line
            // below it.
            String message = String.format("%s\n%s\n%s", v_name, r_date, r_content);
            showUpdateAlert(message);
        } catch (Exception e) {
        }
    }

    private void showUpdateAlert(String message) {
        // Only one prompt is kept; an older one is closed before the new one is shown.
        if (null != this.currentAlertDialog) {
            this.currentAlertDialog.dismiss();
        }

        Context context = this.mContext;
        final UpdateAlertDialog alertDialog = new UpdateAlertDialog(context);
        alertDialog.show();
        alertDialog.setTitle(this.mContext.getString(R.string.mcu_new_version_update));
        // With enforce 3 no cancel text is set, leaving only the update text.
        if (this.enforce == 3) {
            alertDialog.setConfirmText(this.mContext.getString(R.string.update)); //强制升级
        } else {
            alertDialog.setCancelText(this.mContext.getString(R.string.cancel));
            alertDialog.setConfirmText(this.mContext.getString(R.string.update));
        }
        alertDialog.setMessage(message);
        // Cancelling needs no action here; the dismiss listener below clears the stored reference.
        alertDialog.listener = new UpdateAlertDialog.UpdateAlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                confirmUpdate();
            }

            @Override
            public void cancelBtnClicked() {

            }
        };
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handleDialogDismiss();
            }
        });
        this.currentAlertDialog = alertDialog;
    }

    private void handleDialogDismiss() {
        this.currentAlertDialog = null;
    }

    //确定升级
    private void confirmUpdate() {
        String loading = mContext.getString(R.string.mcu_downloading);

        String filePath = JAFileUtil.getBinFileFolder();
        // Saved as <versionName>_mcu.bin in the bin folder, e.g. version 1.2.0 gives
        // 1.2.0_mcu.bin, so each version has its own file name.
        String binName = String.format("%s_%s", this.versionName, "mcu.bin");
        String filePathWithName = String.format("%s%s", filePath, binName);

        FileDownloaderHUD fileDownloaderHUD = new FileDownloaderHUD(this.mContext);
        fileDownloaderHUD.listener = new FileDownloaderHUD.FileDownloaderHUDListener() {
            @Override
            public void onDownloadFinished(String filePath, boolean success) {
                downloadFileFinished(filePath, success);
            }
        };
        // ApiBase turns binUrl into the full download URL before the HUD starts.
        String url = ApiBase.getFileUrl(this.binUrl);
        fileDownloaderHUD.show();
        fileDownloaderHUD.setTitle(loading);
        fileDownloaderHUD.startDownloadWithUrl(url, filePathWithName);
    }

    private void downloadFileFinished(String filePath, boolean success) {
        if (success) {
            Log.d("filedownload", "filePath:" + filePath);

            // Each later protocol step rereads the file from this path to get its bytes.
            this.binLocalPath = filePath;

            this.isUpdating = true;
            // Removed before being added so that a listener left over from an earlier update is
            // not registered twice.
            BluetoothControl.getInstance().removeBTListener(this);
            BluetoothControl.getInstance().addBTListener(this);
            // HUD first, then the enter-update command whose 1001 reply starts the chain in
            // receiveReponseInfo.
            this.showUploadHUD();
            this.enterUpdataMode();
        } else {
            String errorText = mContext.getString(R.string.download_file_failed);
            Toast.makeText(this.mContext, errorText ,Toast.LENGTH_LONG).show();
        }
    }

    private void showUploadHUD() {
        ProgressHUD progressHUD = new ProgressHUD(this.mContext);
        progressHUD.show();
        progressHUD.setTitle(this.mContext.getString(R.string.mcu_updating));
        progressHUD.setProgress(0);
        this.mProgressHUD = progressHUD;
    }

    /**
     * Copies length bytes from start; a negative length or a range past the end throws, and no
     * caller here catches it.
     */
    private byte[] getSubBytes(byte[] data, int start, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(data, start, bytes, 0, length);
        return bytes;
    }

    /**
     * First protocol step; its reply arrives as requestCmd 1001, the two command bytes in reverse
     * order, as for every command in this class.
     */
    private void enterUpdataMode() {
        List<String> cmd = BytesHelper.getBytesByString("01,10,00,00");
        byte[] data = CmdsManager.getInstance().getBytesByString(cmd);
        BluetoothControl.getInstance().sendDataToDevice(data);
        HexUtil.printBytes(data, "BLE");
    }

    private void updataFileSize() {
        // The first 38 bytes are dropped and only the rest is counted, e.g. a 1038-byte file
        // announces 1000 bytes; a file under 38 bytes makes the length negative and getSubBytes
        // throws.
        byte[] binData = BinDataManager.getInstance().getBindData(mContext, this.binLocalPath);
        int length = binData.length;
        length = length - 38;

        binData = this.getSubBytes(binData, 38, length);
        int binDataLenth = binData.length;

        // Packet: 05,10, the fields from getBytesStringByLen(8, true), the four-byte size, then
        // four zero bytes; the reply comes back as 1005.
        List<String> cmd = BytesHelper.getBytesByString("05,10");
        List<String> binLength = BytesHelper.getBytesStringByLen(8, true);
        List<String> binHexLength = BytesHelper.getBytesStringByLen4(binDataLenth);
        List<String> endCmd = new ArrayList<>();
        endCmd.add("00");
        endCmd.add("00");
        endCmd.add("00");
        endCmd.add("00");
        List<String> result = new ArrayList<>();
        result.addAll(cmd);
        result.addAll(binLength);
        result.addAll(binHexLength);
        result.addAll(endCmd);

        byte[] data = CmdsManager.getInstance().getBytesByString(result);
        BluetoothControl.getInstance().sendDataToDevice(data);
        HexUtil.printBytes(data, "BLE");
    }

    private void updataEraseApp() {
        // Sent once the size is acknowledged; its 1003 reply starts the data transfer.
        List<String> cmd = BytesHelper.getBytesByString("03,10,00,00");
        byte[] data = CmdsManager.getInstance().getBytesByString(cmd);
        BluetoothControl.getInstance().sendDataToDevice(data);
        HexUtil.printBytes(data, "BLE");
    }

    private void updataInternalFlash() {
        // Cleared so 1006 replies during the transfer count as chunk acknowledgements.
        this.isCheckingBin = false;

        byte[] binData = BinDataManager.getInstance().getBindData(mContext, this.binLocalPath);
        int length = binData.length;
        length = length - 38;
        // Keeps bytes 0 to length-38, dropping the last 38; the count equals the size announced in
        // updataFileSize, e.g. 1000 of a 1038-byte file.
        binData = this.getSubBytes(binData, 0, length);

        List<String> cmd = BytesHelper.getBytesByString("06,10");
        // BLEFileInfo holds the bytes and the chunk counter; only the first chunk is sent here,
        // and each 1006 acknowledgement sends the next.
        this.bleFileInfo = new BLEFileInfo();
        this.bleFileInfo.cmdBytes = cmd;
        this.bleFileInfo.setSendBytes(binData);
        this.bleFileInfo.sendDataToBLE2();
    }

    private void checkBin() {
        // Set before sending so the following 1006 reply is read as the check result.
        this.isCheckingBin = true;
        byte[] binData = BinDataManager.getInstance().getBindData(mContext, this.binLocalPath);
        int length = binData.length;
        // Takes the four bytes starting 24 from the end, inside the 38 trailing bytes that were
        // not sent, e.g. bytes 1014 to 1017 of a 1038-byte file.
        binData = this.getSubBytes(binData, length-24, 4);
        byte b1 = binData[0];
        byte b2 = binData[1];
        byte b3 = binData[2];
        byte b4 = binData[3];
        // The four bytes go out in reverse order, last byte first.
        String hex1 = HexUtil.int2HexZero(b4);
        String hex2 = HexUtil.int2HexZero(b3);
        String hex3 = HexUtil.int2HexZero(b2);
        String hex4 = HexUtil.int2HexZero(b1);

        List<String> checks = new ArrayList<>();
        checks.add(hex1);
        checks.add(hex2);
        checks.add(hex3);
        checks.add(hex4);

        List<String> cmd = BytesHelper.getBytesByString("06,10");
        List<String> binLength = BytesHelper.getBytesStringByLen(8, true);
        List<String> endCmd = new ArrayList<>();
        // Four FF bytes, then the reversed bytes, follow the same 06,10 header and length fields
        // as the data command.
        endCmd.add("FF");
        endCmd.add("FF");
        endCmd.add("FF");
        endCmd.add("FF");
        List<String> result = new ArrayList<>();
        result.addAll(cmd);
        result.addAll(binLength);
        result.addAll(endCmd);
        result.addAll(checks);

        byte[] data = CmdsManager.getInstance().getBytesByString(result);
        BluetoothControl.getInstance().sendDataToDevice(data);
        HexUtil.printBytes(data, "BLE");
    }

    private void updataComplete() {
        // Final command; its 1008 reply ends the update in updateFinished.
        List<String> cmd = BytesHelper.getBytesByString("08,10,00,00");
        byte[] data = CmdsManager.getInstance().getBytesByString(cmd);
        BluetoothControl.getInstance().sendDataToDevice(data);
        HexUtil.printBytes(data, "BLE");
    }

    //MARK:OnBTListener

    @Override
    public void receiveReponseInfo(BLEReponseInfo responseInfo) {
        // Replies outside an update, or after a failure or disconnect cleared the flag, are
        // ignored.
        if (!this.isUpdating) {
            return;
        }

        Log.d("requestCmd", "requestCmd:" + responseInfo.requestCmd);

        // Each successful reply sends the next command: 1001 size, 1005 erase, 1003 data, 1006
        // chunks then check, 1008 done; a result other than 1 fails the update, except for chunk
        // acknowledgements.
        if (responseInfo.requestCmd.equals("1001")) {
            if (responseInfo.result == 1) {
                this.updataFileSize();
            } else {
                this.showErrorAlert();
            }
        } else if (responseInfo.requestCmd.equals("1005")) {
            if (responseInfo.result == 1) {
                this.updataEraseApp();
            } else {
                this.showErrorAlert();
            }
        } else if (responseInfo.requestCmd.equals("1003")) {
            if (responseInfo.result == 1) {
                this.updataInternalFlash();
            } else {
                this.showErrorAlert();
            }
        } else if (responseInfo.requestCmd.equals("1006")) {
            if (this.isCheckingBin) {
                if (responseInfo.result == 1) {
                    this.updataComplete();
                } else {
                    this.showErrorAlert();
                }
            } else {
                // During the transfer the result field is not read; each acknowledgement advances
                // the counter and sends either the next chunk or, after the last one, the check
                // command.
                if (this.bleFileInfo != null) {
                    this.bleFileInfo.addCount();
                    if (this.bleFileInfo.isFinished()) {
                        this.checkBin();
                    } else {
                        this.bleFileInfo.sendDataToBLE2();
                    }
                    // Progress is refreshed after every acknowledgement, including the last.
                    float pro = this.bleFileInfo.getUploadProgress();
                    this.mProgressHUD.setProgress(pro);
                }
            }
        } else if (responseInfo.requestCmd.equals("1008")) {
            if (responseInfo.result == 1) {
                this.updateFinished();
            } else {
                this.showErrorAlert();
            }
        }
    }

    private void showErrorAlert() {
        // Clearing the flag makes all later replies ignored.
        this.isUpdating = false;
        this.mProgressHUD.hideAnimation();

        String error = this.mContext.getString(R.string.mcu_update_failed);
        showAlert(error);
    }

    /**
     * Single-button message dialog; both button callbacks are empty, so closing it has no further
     * effect.
     */
    private void showAlert(String message) {
        Context context = this.mContext;

        final AlertDialog dialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        dialog.show();
        dialog.setTitle(this.mContext.getString(R.string.message));
        dialog.setConfirmText(this.mContext.getString(R.string.confirm));
        dialog.setMessage(message);
        dialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {

            }

            @Override
            public void cancelBtnClicked() {

            }
        };
    }

    private void updateFinished() {
        // Stops the chain, closes the progress HUD and unregisters from Bluetooth replies.
        this.isUpdating = false;
        this.mProgressHUD.hideAnimation();

        String success = this.mContext.getString(R.string.mcu_update_success);
        showAlert(success);

        BluetoothControl.getInstance().removeBTListener(this);
    }

    /**
     * 处理蓝牙断开
     */
    public void bleDisconnected() {
        // A pending update prompt is closed even when no update is running.
        if (null != this.currentAlertDialog) {
            this.currentAlertDialog.dismiss();
        }

        if (this.isUpdating) {
            this.isUpdating = false;
            this.mProgressHUD.hideAnimation();
            // The disconnect alert appears only when the stored context is MainActivity.
            if (this.mContext instanceof MainActivity) {
                showDisconnectAlert();
            }

            BluetoothControl.getInstance().removeBTListener(this);
        }
    }

    private void showDisconnectAlert() {
        String text = this.mContext.getString(R.string.update_faild_for_device_disconnected);
        showAlert(text);
    }

    /**
     * True from a successful download until success, failure or disconnect.
     */
    public boolean getIsUpdating() {
        return this.isUpdating;
    }

}
