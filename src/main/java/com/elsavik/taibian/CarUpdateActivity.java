/*
 * Lets the user check a server for a newer program package, download it as a zip, unpack it, and
 * toggle the saved auto-update setting. A button click reads the server address and serial number
 * from DataManager, posts the serial to the server and, on success, compares version codes with
 * the stored program info; a mismatch opens an update dialog whose confirm starts a download HUD.
 * A finished download stores the new info, unzips on a background thread, then returns to the main
 * thread to refresh the shown version and send a local broadcast. newProgramInfo is set by the
 * check response and read by the download and unpack steps, so those steps need a successful check
 * first.
 */
package com.elsavik.taibian;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elsavik.taibian.apis.ApiBase;
import com.elsavik.taibian.apis.ApiConfig;
import com.elsavik.taibian.apis.ResponseData;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.customViews.SwitchButton;
import com.elsavik.taibian.customViews.TouchButton;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.dialogs.UpdateAlertDialog;
import com.elsavik.taibian.customViews.huds.FileDownloaderHUD;
import com.elsavik.taibian.dataModels.ProgramInfo;
import com.elsavik.taibian.dataModels.ServerInfo;
import com.elsavik.taibian.enums.ButtonState;
import com.elsavik.taibian.interfaces.HttpRequestListener;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.tools.JAFileUtil;
import com.elsavik.taibian.tools.MainHandler;
import com.elsavik.taibian.tools.Utils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Serves as its own listener for the check button and the auto-update switch, so the two callbacks
 * below are where user input enters.
 */
public class CarUpdateActivity extends JABaseActivity implements TouchButton.TouchButtonListener, SwitchButton.SwitchButtonListener {

    private TouchButton okButton;
    private TextView versionTV;
    private SwitchButton switchButton;

    /**
     * Created on first use by getApiConfig and reused for every later check.
     */
    private ApiConfig apiConfig;
    /**
     * Last info the server returned; null until a check succeeds and replaced by each later
     * successful check.
     */
    private ProgramInfo newProgramInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_update);
        // initViews ends by calling initData, so the view fields are assigned before they are
        // filled.
        initViews();
    }

    private void initViews() {
        CustomNavigationBar customNavigationBar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        customNavigationBar.setTitle(getString(R.string.car_update));
        customNavigationBar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View button) {
                finish();
            }

            @Override
            public void rightButtonClick(View button) {
            }
        };

        okButton = findViewById(R.id.ok_btn);
        okButton.listener = this;
        okButton.setButtonTitle(getString(R.string.check_new_version));
        okButton.setButtonState(ButtonState.STATE_NORMAL);

        versionTV = findViewById(R.id.content_tv);
        switchButton = findViewById(R.id.switch_btn);
        switchButton.listener = this;

        initData();
    }

    private void initData() {
        boolean isAutoUpdate = SettingManager.getInstance().isCarAutoUpdate();
        // The switch is set from the stored setting each time data loads.
        switchButton.setChecked(isAutoUpdate);

        ProgramInfo programInfo = DataManager.getInstance().getProgramInfo();
        // With no stored program info the version label keeps whatever text the layout gave it.
        if (programInfo != null) {
            versionTV.setText(programInfo.version_name);
        }
    }

    /**
     * Rerunning initData after an update shows the newly stored version name and re-reads the
     * switch setting.
     */
    private void reloadData() {

        initData();
    }

    @Override
    public void touchButtonClick(View view) {
        if (view.getId() == okButton.getId()) {
            // check update
            checkProgramUpdate();
        }
    }

    @Override
    public void onSwitchButtonChangeState(SwitchButton switchButton) {
        // Each toggle writes the new checked state straight to the settings.
        SettingManager.getInstance().setIsCarAutoUpdate(switchButton.isChecked());
    }

    public ApiConfig getApiConfig() {
        if (apiConfig == null) {
            apiConfig = new ApiConfig(this);
        }
        return apiConfig;
    }

    private void checkProgramUpdate() {

        ServerInfo serverInfo = DataManager.getInstance().getServerInfo();
        // With no server info the click does nothing: no toast and no loading indicator.
        if (serverInfo != null) {

            String sn = DataManager.getInstance().getSN();

            // A null or empty serial shows a toast and stops before any loading is shown.
            if (TextUtils.isEmpty(sn)) {
                Toast.makeText(this, getString(R.string.unvalid_sn), Toast.LENGTH_SHORT).show();
                return;
            }

            JSONObject params = new JSONObject();
            // A failing put is ignored and the request still goes ahead.
            try {
                params.put("sn", sn);
            } catch (Exception ignored) {
            }

            String url = String.format("%s:%d", serverInfo.address, serverInfo.port);

            // Loading is shown before the request and hidden first thing in the callback, on every
            // path.
            this.showLoading(getString(R.string.loading));
            final Context context = this;
            ApiConfig config = getApiConfig();
            config.getProgramInfo(url, params, new HttpRequestListener() {
                @Override
                public void responseWithData(final ResponseData responseData) {
                    hideLoading();
                    // A null response is treated as a network error; a non-success code shows the
                    // server message only when one is present, otherwise nothing is shown.
                    if (responseData == null) {
                        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if (responseData.code != ResponseData.successCode) {
                            if (responseData.message != null) {
                                Toast.makeText(context, responseData.message, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            getProgramInfoResponse(responseData.data);
                        }
                    }
                }
            });
        }
    }

    private void getProgramInfoResponse(Object response) {

        if (response != null) {
            // The cast relies on the program-info request putting a ProgramInfo in the response
            // data.
            newProgramInfo = (ProgramInfo) response;
            ProgramInfo version = DataManager.getInstance().getProgramInfo();
            // Only version codes are compared: equal codes give the latest-version notice, while
            // any difference, higher or lower, or no stored info, offers the update. For example
            // stored 12 and server 13 leads to the update dialog.
            if (version != null && version.version_code == newProgramInfo.version_code) {
                showAlert(getString(R.string.latest_version));
            }
            else {

                String infoFormatter = "%s%s";
                String versionStr = String.format(infoFormatter, getString(R.string.update_app_version), newProgramInfo.version_name);
                String timeStr = String.format(infoFormatter, getString(R.string.update_date), newProgramInfo.release_date);
                // Produces two lines, each a label followed by its value: version name, then
                // release date.
                String tip = String.format("%s\n%s", versionStr, timeStr);
                showUpdateAlert(tip);
            }
        }
    }

    /**
     * Called from the download HUD listener with the saved zip path and whether the download
     * worked.
     */
    private void downloadZipFileFinished(final String filePath, boolean isSuccess) {
        if (isSuccess) {

            Log.d("filedownload", "filePath:" + filePath);

            // A failed unpack puts the earlier info back, so the update can be downloaded again.
            final ProgramInfo earlierProgramInfo = DataManager.getInstance().getProgramInfo();
            // Both records get the current serial, so whichever one ends up stored carries it.
            earlierProgramInfo.sn = DataManager.getInstance().getSN();
            newProgramInfo.sn = DataManager.getInstance().getSN();
            // The new info is stored before unpacking starts.
            DataManager.getInstance().setProgramInfo(newProgramInfo);

            final String outPathString = ProramDataManager.getInstance().getProgramDestinationPath();

            // A new cached pool is made on each call; the unzip runs on it, off the UI thread.
            ExecutorService service = Executors.newCachedThreadPool();
            service.execute(new Runnable() {
                @Override
                public void run() {
                    if (!Utils.unZipFolder(filePath, outPathString)) {
                        DataManager.getInstance().setProgramInfo(earlierProgramInfo);
                    }

                    // Runs whether or not the unzip worked, so the refresh and broadcast happen on
                    // both paths.
                    unzipFileFinished();
                }
            });
        }
        else {
            Toast.makeText(this, getString(R.string.download_file_failed), Toast.LENGTH_LONG).show();
        }
    }

    private void unzipFileFinished() {
        // Posted to the main handler because configDataReady touches views.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                configDataReady();
            }
        });
    }

    private void configDataReady() {
        reloadData();

        // Receivers registered with LocalBroadcastManager for this action are told that program
        // data changed.
        Intent intent = new Intent("kProgramDataUpdateNotification");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void showUpdateAlert(String updateInfo) {

        UpdateAlertDialog alertDialog = new UpdateAlertDialog(this);
        // The dialog is shown first and its texts are set after.
        alertDialog.show();
        alertDialog.setCancelText(getString(R.string.cancel));
        alertDialog.setTitle(getString(R.string.data_new_version_update));
        alertDialog.setConfirmText(getString(R.string.update));
        alertDialog.setMessage(updateInfo);

        alertDialog.listener = new UpdateAlertDialog.UpdateAlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                confirmUpdate();
            }

            @Override
            public void cancelBtnClicked() {
            }
        };
    }

    private void confirmUpdate() {

        ServerInfo serverInfo = DataManager.getInstance().getServerInfo();
        String urlFormatter = "%s:%d%s";
        // Appends the package path to host and port, for example "host", 80 and "/pkg/a.zip" give
        // "host:80/pkg/a.zip".
        String url = String.format(urlFormatter, serverInfo.address, serverInfo.port, newProgramInfo.path);

        String downloadInfo = this.getString(R.string.program_file_downloading);
        String destinationFolder = JAFileUtil.getZipFileFolder();
        // getName keeps only the last path segment, so a version name of "v1/2.0" yields
        // "2.0.zip".
        String filename = new File(newProgramInfo.version_name + ".zip").getName();
        // Folder and file name are joined with no separator added.
        String destinationPath = destinationFolder + filename;

        FileDownloaderHUD downloaderHUD = new FileDownloaderHUD(this);
        downloaderHUD.listener = new FileDownloaderHUD.FileDownloaderHUDListener() {
            @Override
            public void onDownloadFinished(String filePath, boolean isSuccss) {
                downloadZipFileFinished(filePath, isSuccss);
            }
        };
        // The download URL goes through ApiBase.getFileUrl before use.
        url = ApiBase.getFileUrl(url);
        downloaderHUD.show();
        downloaderHUD.setTitle(downloadInfo);
        // The HUD is shown and titled before the download starts; its listener hands the result to
        // downloadZipFileFinished.
        downloaderHUD.startDownloadWithUrl(url, destinationPath);
    }

    private void showAlert(String tip) {

        // Information-only dialog; both button callbacks below are empty, so pressing them changes
        // no state here.
        AlertDialog alertDialog = new AlertDialog(this, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(getString(R.string.tip));
        alertDialog.setConfirmText(getString(R.string.confirm));
        alertDialog.setMessage(tip);

        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {

            }

            @Override
            public void cancelBtnClicked() {

            }
        };
    }
}
