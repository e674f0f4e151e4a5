/*
 * Runs the home screen: a tab menu switches between two main views, the navigation bar shows
 * Bluetooth and battery state, and a chain of server requests keeps the program data current. The
 * chain starts once the privacy dialog is accepted. It runs server list (chosen in an action
 * sheet), then client info, then the app version check, then, when no app update is needed, the
 * program info check, the zip download and a background unzip, and ends with the MCU update check.
 * Bluetooth callbacks feed the same chain: a connection requests board info, and a board info
 * update restarts the chain and refreshes the universal flag. Most state lives in the DataManager,
 * SettingManager and OEMManager singletons; isShowActionSheet and isUpdatingProgramData stop the
 * sheet and the download from starting twice.
 */
package com.elsavik.taibian;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elsavik.taibian.apis.ApiBase;
import com.elsavik.taibian.apis.ApiConfig;
import com.elsavik.taibian.apis.ResponseData;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.bluecontroller.bluetooth.OnBTListener;
import com.elsavik.taibian.bluecontroller.dataModels.BTDeviceInfo;
import com.elsavik.taibian.bluecontroller.tools.BlueDataManager;
import com.elsavik.taibian.bluecontroller.tools.BlueDeviceManager;
import com.elsavik.taibian.customViews.EnterMainView;
import com.elsavik.taibian.customViews.HomeNaviBar;
import com.elsavik.taibian.customViews.HomePopupMenu;
import com.elsavik.taibian.customViews.OEMMainView;
import com.elsavik.taibian.customViews.TabMenuView;
import com.elsavik.taibian.customViews.actionsheet.CustomActionSheet;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.dialogs.ScrollableAlertDialog;
import com.elsavik.taibian.customViews.dialogs.UniveralInputDialog;
import com.elsavik.taibian.customViews.huds.FileDownloaderHUD;
import com.elsavik.taibian.dataModels.ActionSheetItem;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.dataModels.BatteryInfo;
import com.elsavik.taibian.dataModels.BrandInfo;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.dataModels.MenuCellItem;
import com.elsavik.taibian.dataModels.ModelInfo;
import com.elsavik.taibian.dataModels.ProgramInfo;
import com.elsavik.taibian.dataModels.ServerInfo;
import com.elsavik.taibian.dataModels.SupplierOemInfo;
import com.elsavik.taibian.dataModels.YearsInfo;
import com.elsavik.taibian.enums.HomePopupMenuId;
import com.elsavik.taibian.interfaces.CellSelectedListener;
import com.elsavik.taibian.interfaces.HomeMainListener;
import com.elsavik.taibian.interfaces.HttpRequestListener;
import com.elsavik.taibian.managers.AppManager;
import com.elsavik.taibian.managers.AppVersionManger;
import com.elsavik.taibian.managers.BoardInfoManager;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.JALocationManager;
import com.elsavik.taibian.managers.OEMManager;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.managers.UpdateMCUManager;
import com.elsavik.taibian.managers.UrlsManager;
import com.elsavik.taibian.tools.AndroidVersion;
import com.elsavik.taibian.tools.CommonUtil;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.JAFileUtil;
import com.elsavik.taibian.tools.MainHandler;
import com.elsavik.taibian.tools.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Implements every listener interface itself, so the Bluetooth control, the tab and popup menus,
 * both main views, the board info manager and the location manager all call back into this one
 * activity.
 */
public class MainActivity extends JABaseActivity implements View.OnClickListener, OnBTListener, TabMenuView.TabMenuViewListener, HomePopupMenu.HomePopupMenuListener , HomeMainListener, BoardInfoManager.BoardInfoListener, JALocationManager.LocationManagerListener {

    private HomeNaviBar navigationBar;
    private TabMenuView tabMenuView;

    private EnterMainView enterMainView;
    private OEMMainView oemMainView;

    /**
     * Server list from the latest successful server-list response; the action sheet puts a header
     * row above these entries, so a sheet index is one higher than the list index.
     */
    private List<ServerInfo> serverInfos;
    /**
     * Set while the server action sheet is open so a second list response cannot open another
     * sheet; cleared in selectServerActionSheetAtIndex.
     */
    private boolean isShowActionSheet;
    /**
     * Created on first use by getApiConfig; all HTTP requests in this activity go through it.
     */
    private ApiConfig apiConfig;

    /**
     * The three managers below are also created on first use by their getters, so none of them
     * exists until a step of the chain or a connection needs it.
     */
    private AppVersionManger appVersionManger;
    private UpdateMCUManager mcuManager;
    private JALocationManager locationManager;


    /**
     * 0 while the enter view is shown and 1 while the OEM view is shown; it picks the history
     * screen and which view handles a market change.
     */
    private int menuIndex;




    /**
     * True from the start of a program zip download until downloadZipFileFinished runs; while set,
     * program info responses are ignored and onUpdateBoardInfo does not restart the server chain.
     */
    private boolean isUpdatingProgramData;
    /**
     * Program info from the server, kept until its zip has downloaded, then stored in DataManager.
     */
    private ProgramInfo newProgramInfo;

    /**
     * The single disconnect alert on screen, if any; it is nulled on dismiss so
     * dismissBleAlertDialog and a later alert never act on a closed dialog.
     */
    private AlertDialog bleAlertDialog;

    /**
     * Makes initBT run at most once for this activity instance, however often onResume runs.
     */
    private boolean isInitBlue;
    /**
     * The receiver is registered in addNotifications during onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Request codes for the two history screens; showHistoryActivity passes them and
     * onActivityResult matches them.
     */
    static final int kCompose_Request_code = 1003;
    static final int kSupplier_OEM_Request_code = 1004;




    /**
     * Views must be looked up in initViews before initData, because initData calls updateSN on
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        initData();
        keepScreenOn(true);

        // Starts with the universal flag on; client info and the universal check later replace it
        // with the server's check_pwd value.
        SettingManager.getInstance().setIsUniversal(true);

        addNotifications();

        // The privacy dialog blocks first use: the server chain starts only once the user agrees
        // (agreeProtocol), or here on later launches.
        SharedPreferences sp = getSharedPreferences("preference",Context.MODE_PRIVATE);
        // The flag is written by agreeProtocol to the same "preference" file, so the dialog shows
        // only until it is accepted once.
        boolean isShowPrivacy = sp.getBoolean("has-show-privacy",false);
        if (!isShowPrivacy){
            showDialog();
        }else{
            checkServerConfig();
        }


    }



    /**
     * Reconnects to the saved device, re-registers the Bluetooth listener and refreshes the
     * connection icon each time the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BTDeviceInfo deviceInfo = getCurrentDeviceInfo();
        // Auto-reconnect runs only when a saved device exists, auto-connect is enabled and no
        // device is connected at the moment.
        if (deviceInfo != null && BlueDataManager.getInstance().getAutoConnectEnable() && checkConnect() == false)
        {
            if (isInitBlue == false) {
                isInitBlue = true;
                BluetoothControl.getInstance().initBT(this);
            }
            String localName = deviceInfo.localName;
            // Both the saved local name and address must be non-empty; otherwise no connection is
            // attempted.
            if (!TextUtils.isEmpty(localName)) {
                String address = deviceInfo.address;
                if (!TextUtils.isEmpty(address)) {
                    // On Android 12 and later connecting needs the BLUETOOTH_CONNECT runtime
                    // permission; when it is not granted the attempt is skipped and no permission
                    // is asked for here.
                    if (AndroidVersion.isAndroid12()){
                        boolean isGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                        if (isGranted){
                            // The lookup can return null, for example for an address the adapter
                            // no longer knows, and then nothing is connected.
                            BluetoothDevice device = BluetoothControl.getInstance().getBluetoothDeviceByAddress(address);
                            if (device != null){
                                BluetoothControl.getInstance().connectDevice(device,this);
                            }
                        }
                    }else {
                        BluetoothDevice device = BluetoothControl.getInstance().getBluetoothDeviceByAddress(address);
                        if (device != null){
                            BluetoothControl.getInstance().connectDevice(device,this);
                        }
                    }
                }
            }
        }

        //reomveListener
        BluetoothControl.getInstance().removeBTListener(this);
        // Removing before adding keeps the activity registered once, since onResume runs many
        // times over the activity's life.
        BluetoothControl.getInstance().addBTListener(this);

        updateConnectedUI();

        // The battery reading is refreshed on every resume while a device is connected; the result
        // arrives through onUpdateBatteryInfo.
        if (checkConnect()){
            BoardInfoManager.getInstance().getDeviceBattery();
        }
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.programing_study));
        // The navigation bar's three buttons open the popup menu, the history screen for the
        // current tab, and the device screen.
        navigationBar.listener = new HomeNaviBar.HomeNaviBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                showMenuPopupView();
            }

            @Override
            public void historyButtonClick(View sender) {
                showHistoryActivity();
            }

            @Override
            public void bleButtonClick(View sender) {
                showBlueDeviceActivity();
            }
        };
        enterMainView = findViewById(R.id.enter_main_view);
        oemMainView = findViewById(R.id.oem_main_view);
        tabMenuView = findViewById(R.id.tab_menu_view);
        // Tab clicks arrive in clickAtMenuIndex; program data requests, market changes and client
        // checks from either main view arrive in this activity.
        tabMenuView.listener = this;
        enterMainView.setHomeMainListener(this);

        oemMainView.setHomeMainListener(this);


    }

    /**
     * The SN display is refreshed only when an SN is already stored; otherwise the views keep
     * their initial state until board info arrives.
     */
    private void initData() {
        String sn = DataManager.getInstance().getSN();
        if(!TextUtils.isEmpty(sn)) {
            enterMainView.updateSN();
            oemMainView.updateSN();
        }
    }

    private void showMenuPopupView() {
        HomePopupMenu homePopupMenu = new HomePopupMenu(this);
        homePopupMenu.listener = this;
        homePopupMenu.show();
    }




    /**
     * Tab 0 opens the compose history and any other tab opens the OEM history; the chosen record
     * comes back through onActivityResult.
     */
    private void showHistoryActivity() {



        if (menuIndex == 0) {
            Intent intent = new Intent(this, HistoryActivity.class);
            startActivityForResult(intent, kCompose_Request_code);
        }else {
            Intent intent = new Intent(this, OEMHistoryActivity.class);
            startActivityForResult(intent, kSupplier_OEM_Request_code);
        }

    }

    /**
     * A program data request from a main view restarts the whole server chain, not only the
     * program step.
     */
    private void sendProgramDataRequest() {
        checkServerConfig();
    }
    private void updateClientInfo() {
    }

    /**
     * Lazily creates the ApiConfig and reuses it for every later request.
     */
    public ApiConfig getApiConfig()
    {
        if (apiConfig == null){
            apiConfig = new ApiConfig(this);
        }
        return apiConfig;
    }
    /**
     * With an SN, a missing server leads to the server list and a stored server leads to client
     * info. Without an SN only a missing server triggers the list; a stored server then does
     * nothing until board info supplies an SN.
     */
    private void checkServerConfig() {
        String sn = DataManager.getInstance().getSN();
        if (!TextUtils.isEmpty(sn)){
            if (DataManager.getInstance().getServerInfo() == null){
                getServerList();
            }else {
                getClientInfo();
            }
        }else {
            if (DataManager.getInstance().getServerInfo() == null){
                getServerList();
            }
        }
    }
    /**
     * Shows the loading indicator until the response arrives. A null response shows a network
     * error toast, success passes the list on, code 1 shows no toast, and any other code shows the
     * server message when there is one.
     */
    private void getServerList() {
        JSONObject params = new JSONObject();
        MainActivity activity = this;
        showLoading(getString(R.string.loading));
        // The localized string server_lan is sent with the request as its last argument.
        String serverLan = getString(R.string.server_lan);
        getApiConfig().getSeversConfig(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                hideLoading();
                if (data == null)
                {
                    Toast.makeText(activity,R.string.network_error,Toast.LENGTH_SHORT).show();
                }
                else if (data.code == ResponseData.successCode)
                {
                    getServerListResponse(data.data);
                }
                else
                {
                    if (data.code == 1)
                    {
                        getString(R.string.unvalid_sn);

                    }
                    else
                    {
                        if (data.message != null)
                        {
                            Toast.makeText(activity,data.message,Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }
        },serverLan);



    }

    /**
     * A null payload leaves the previous list unchanged; the cast assumes the API layer has
     * already parsed the payload into ServerInfo objects.
     */
    private void getServerListResponse(Object obj) {
        if (obj != null) {
            serverInfos = (List<ServerInfo>) obj;
            if (!isShowActionSheet){
                isShowActionSheet = true;
                showServerActionSheet();
            }
        }
    }

    /**
     * Builds the sheet rows: a non-selectable header at index 0, then one row per server at index
     * i+1, with the first server pre-checked. For servers [A, B] the rows are [header, A checked,
     * B].
     */
    private List<ActionSheetItem> getActionSheetItems() {
        List<ActionSheetItem> items = new ArrayList<>();
        ActionSheetItem headerItem = new ActionSheetItem();
        headerItem.logoId = 0;
        headerItem.title = getString(R.string.select_server);
        headerItem.textColorId = getColor(R.color.common_dark_color);
        headerItem.canSelected = false;
        items.add(headerItem);
        // Precondition: serverInfos must already be set by getServerListResponse, since it is read
        // here without a null check.
        for (int i = 0;i < serverInfos.size();i++) {
            ServerInfo info = serverInfos.get(i);
            ActionSheetItem item = new ActionSheetItem();
            item.logoId = 0;
            item.title = info.name;
            item.textColorId = getColor(R.color.common_dark_color);
            item.canSelected = true;
            if (i == 0) {
                item.checked = true;
            }else {
                item.checked = false;
            }
            items.add(item);
        }
        return items;
    }

    /**
     * The listener is attached after show(); a selection is passed on with the row index as the
     * sheet reports it.
     */
    public void showServerActionSheet() {
        List<ActionSheetItem> items = getActionSheetItems();
        CustomActionSheet sheet = new CustomActionSheet(this, R.style.BottomDialogTheme);
        sheet.setActionSheetItems(items);
        sheet.show();
        sheet.listener = new CellSelectedListener() {
            @Override
            public void didSelectedAtIndex(int index) {
                selectServerActionSheetAtIndex(index);
            }
        };
    }

    /**
     * Index -1 stores nothing. Any other index is a sheet row, so index-1 maps it to the list: row
     * 2 selects serverInfos[1]. The flag is cleared in both cases so a later list response can
     * open the sheet again.
     */
    private void selectServerActionSheetAtIndex(int index) {

        if (index != -1){
            ServerInfo serverInfo = serverInfos.get(index-1);
            DataManager.getInstance().setServerInfo(serverInfo);
            // After a server is stored the chain continues straight to client info.
            getClientInfo();
        }
        isShowActionSheet = false;


    }

    /**
     * Needs a stored server and does nothing without one. With an SN it posts {"sn": sn} to the
     * server's address:port; without an SN it skips the lookup and goes straight to the app
     * version check.
     */
    private void getClientInfo() {
        ServerInfo serverInfo = DataManager.getInstance().getServerInfo();
        if (serverInfo != null){
            String sn = DataManager.getInstance().getSN();
            if (!TextUtils.isEmpty(sn)) {
                JSONObject params = new JSONObject();
                // If put throws, the exception is ignored and the request goes out with whatever
                // params holds.
                try{
                    params.put("sn",sn);
                }catch (Exception e){

                }

                String host = serverInfo.address;
                int port = serverInfo.port;
                // Joins address and port with a colon: address "h" and port 80 give "h:80"; the
                // address is used exactly as the server list sent it.
                String url = String.format("%s:%d",host,port);
                showLoading(getString(R.string.loading));
                MainActivity activity = this;
                getApiConfig().getClientInfo(url, params, new HttpRequestListener() {
                    @Override
                    public void responseWithData(ResponseData data) {
                        hideLoading();
                        if (data == null)
                        {
                            Toast.makeText(activity,R.string.network_error,Toast.LENGTH_SHORT).show();
                        }
                        else if (data.code == ResponseData.successCode)
                        {
                            getClientInfoResponse(data.data);
                        }
                        else
                        {
                            if (data.code == 1)
                            {
                                getString(R.string.unvalid_sn);

                            }
                            else
                            {
                                if (data.message != null)
                                {
                                    Toast.makeText(activity,data.message,Toast.LENGTH_SHORT).show();
                                }
                            }

                        }

                    }
                });
            }else {
                getAppVersionManger().checkUpdate();
            }
        }
    }

    /**
     * The returned client info gets the local SN before it is stored. The app version check starts
     * next, and its listener moves on to checkProgramUpdate when no app update is needed.
     */
    private void getClientInfoResponse(Object obj) {
        if (obj != null){
            ClientInfo clientInfo = (ClientInfo) obj;
            clientInfo.sn = DataManager.getInstance().getSN();
            DataManager.getInstance().setClientInfo(clientInfo);
            getAppVersionManger().checkUpdate();

            // check_pwd 1 turns the universal flag on and any other value turns it off;
            // didCheckUniversalResponse applies the same rule.
            if (clientInfo.check_pwd == 1){
                SettingManager.getInstance().setIsUniversal(true);
            }else {
                SettingManager.getInstance().setIsUniversal(false);
            }

        }
    }

    /**
     * With car auto-update off, the program step is skipped and the chain goes on to the MCU
     * check. With it on, the chain needs a stored server and an SN; if either is missing it stops
     * here, and the MCU check does not run.
     */
    private void checkProgramUpdate() {
        if (!SettingManager.getInstance().isCarAutoUpdate()){
            //close
            checkUpdateMCU();
            return;
        }
        ServerInfo serverInfo = DataManager.getInstance().getServerInfo();
        if (serverInfo != null){
            String sn = DataManager.getInstance().getSN();
            if (TextUtils.isEmpty(sn)) {
                return;
            }
            JSONObject params = new JSONObject();
            try{
                params.put("sn",sn);
            }catch (Exception e){

            }

            String host = serverInfo.address;
            int port = serverInfo.port;
            String url = String.format("%s:%d",host,port);

            showLoading(getString(R.string.loading));
            MainActivity activity = this;
            getApiConfig().getProgramInfo(url, params, new HttpRequestListener() {
                @Override
                public void responseWithData(ResponseData data) {
                    hideLoading();
                    if (data == null)
                    {
                        Toast.makeText(activity,R.string.network_error,Toast.LENGTH_SHORT).show();
                    }
                    else if (data.code == ResponseData.successCode)
                    {
                        getProgramInfoResponse(data.data);
                    }
                    else
                    {
                        if (data.code == 1)
                        {
                            getString(R.string.unvalid_sn);

                        }
                        else
                        {
                            if (data.message != null)
                            {
                                Toast.makeText(activity,data.message,Toast.LENGTH_SHORT).show();
                            }
                        }

                    }

                }
            });
        }
    }

    /**
     * Ignores responses while a download is running. A stored program with the same version_code
     * skips the download and goes on to the MCU check; a different version, or no stored program
     * at all, starts a download.
     */
    private void getProgramInfoResponse(Object obj) {
        if (isUpdatingProgramData) {
            return;
        }
        if (obj != null){
            newProgramInfo = (ProgramInfo) obj;
            ProgramInfo myPrograminfo = DataManager.getInstance().getProgramInfo();
            if (myPrograminfo != null && myPrograminfo.version_code == newProgramInfo.version_code ) {
                checkUpdateMCU();
            } else {
                ServerInfo serverInfo = DataManager.getInstance().getServerInfo();
                // The file path is the server's address:port followed by the program path from the
                // response: address "a", port 81 and path "/p.zip" give "a:81/p.zip", which
                // ApiBase.getFileUrl turns into the download URL.
                String subPath = String.format("%s:%d%s",serverInfo.address,serverInfo.port,newProgramInfo.path);

                String title;
                // The title says updating when an older program is stored and downloading when
                // this is the first program.
                if (myPrograminfo != null) {
                    title = getString(R.string.program_file_updating);
                } else {
                    title = getString(R.string.program_file_downloading);
                }

                //下载完之后保存到这里
                String zipFolderPath = JAFileUtil.getZipFileFolder();
                String fileName = newProgramInfo.version_name+".zip";
                // The zip is named after version_name and appended to the folder path with no
                // separator added: version "v2" saves as the folder path plus "v2.zip".
                String zipFilePath = zipFolderPath+fileName;


                FileDownloaderHUD downloaderHUD = new FileDownloaderHUD(this);
                downloaderHUD.listener = new FileDownloaderHUD.FileDownloaderHUDListener() {
                    @Override
                    public void onDownloadFinished(String filePath, boolean success) {
                        downloadZipFileFinished(filePath,success);
                    }
                };

                String url = ApiBase.getFileUrl(subPath);
                downloaderHUD.show();
                downloaderHUD.setTitle(title);
                downloaderHUD.startDownloadWithUrl(url,zipFilePath);
                // Set only after the download has started; the HUD listener leads to
                // downloadZipFileFinished, which clears it.
                isUpdatingProgramData = true;

            }
        }
    }

    private void downloadZipFileFinished(String filePath, boolean success) {
        if (success) {
            Log.d("filedownload","filePath:"+filePath);
            // The program info is stored before the unzip finishes, so stored data names the new
            // version while its files may still be unpacking; the unpack folder is named after it.
            // A failed unpack puts the earlier info back, so the next check downloads again.
            ProgramInfo earlierProgramInfo = DataManager.getInstance().getProgramInfo();
            // Both infos get the current SN, so whichever one ends up stored belongs to this
            // board. This step expects a program to be stored already.
            earlierProgramInfo.sn = DataManager.getInstance().getSN();
            newProgramInfo.sn = DataManager.getInstance().getSN();
            DataManager.getInstance().setProgramInfo(newProgramInfo);

            //异步

            String outPathString = ProramDataManager.getInstance().getProgramDestinationPath();
            // Unzipping runs on a new cached thread pool so the UI thread is not blocked while the
            // files unpack.
            ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (!Utils.unZipFolder(filePath, outPathString)) {
                        DataManager.getInstance().setProgramInfo(earlierProgramInfo);
                    }
                    // Runs whether or not the unzip worked, so the views are reset from whatever
                    // program info ends up stored.
                    unzipFileFinished();
                }
            });

        } else {
            Toast.makeText(this,getString(R.string.download_file_failed),Toast.LENGTH_LONG).show();
        }
        // The flag is cleared and the MCU check starts at once, without waiting for the unzip, and
        // it also runs after a failed download.
        isUpdatingProgramData = false;
        checkUpdateMCU();
    }

    /**
     * Posts to the main thread because the unzip worker and the broadcast receiver both call this,
     * and configDataReady updates views.
     */
    private void unzipFileFinished() {

        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                configDataReady();
            }
        });

    }

    /**
     * The MCU update check runs only with a stored SN and a connected device; otherwise it is
     * skipped and nothing is shown.
     */
    private void checkUpdateMCU() {
        String sn = DataManager.getInstance().getSN();
        if(!TextUtils.isEmpty(sn)) {
            if (checkConnect()){
                getMcuManager().startCheckUpdate(0);
            }
        }
    }


    /**
     * Both managers' cached data is cleared before the views reread it, so the views show the
     * newly unpacked program files.
     */
    private void configDataReady() {
        DataManager.getInstance().resetData();
        OEMManager.getInstance().resetData();
        enterMainView.updateSN();
        oemMainView.updateSN();
    }



    /**
     * Sends each picker result to its view by request code. Results are used only on RESULT_OK,
     * and the payload is read from a fixed extra key for each code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //选择车牌品牌
        if (requestCode == EnterMainView.kBrand_Request_code) {
            if (resultCode == Activity.RESULT_OK) {
                BrandInfo info = (BrandInfo) data.getSerializableExtra("brand_info");
                enterMainView.setBrandInfo(info);
            }
        }
        //选择车牌型号
        else if (requestCode == EnterMainView.kModel_Request_code) {
            if (resultCode == Activity.RESULT_OK) {
                ModelInfo info = (ModelInfo) data.getSerializableExtra("model_info");
                enterMainView.setModelInfo(info);
            }
        }
        //选择车牌年份
        else if (requestCode == EnterMainView.kYears_Request_code) {
            if (resultCode == Activity.RESULT_OK) {
                YearsInfo info = (YearsInfo) data.getSerializableExtra("years_info");
                enterMainView.setYearsInfo(info);
            }
        }
        //选择列表车牌
        else if (requestCode == kCompose_Request_code) {
            if (resultCode == Activity.RESULT_OK) {

                // A compose record from history clears both managers' cached data before the enter
                // view applies it.
                OEMManager.getInstance().resetData();
                DataManager.getInstance().resetData();

                ComposeInfo info = (ComposeInfo) data.getSerializableExtra("compose_info");
                enterMainView.setComposeInfo(info);
            }
        }
        else if (requestCode == kSupplier_OEM_Request_code) {
            if (resultCode == Activity.RESULT_OK) {
           SupplierOemInfo info = (SupplierOemInfo) data.getSerializableExtra("supplierOemInfo");
                // The supplier and OEM record from the OEM history goes to the OEM view.
                oemMainView.didSelectedWithInfo(info);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only on request code 10000 with exactly two results, where index 0 is the location
        // permission and index 1 is the Bluetooth permission.
        if (requestCode == 10000 && grantResults.length == 2){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //location
            }
            if(grantResults[1] == PackageManager.PERMISSION_GRANTED){
                //blue
            }
        }
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * Confirming exits the whole app through Utils.exitApp; cancel does nothing.
     */
    private void showTimeoutAlert(String str) {
        AlertDialog alertDialog = new AlertDialog(this, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(getString(R.string.tip));
        alertDialog.setConfirmText(getString(R.string.confirm));
        alertDialog.setMessage(str);
        MainActivity activity =this;
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                Utils.exitApp(activity);
            }

            @Override
            public void cancelBtnClicked() {
            }
        };
    }
    /**
     * Here the roles are reversed: cancel exits the app and confirm does nothing in this listener.
     */
    private void showUniversalAlert(String str) {

        UniveralInputDialog alertDialog = new UniveralInputDialog(this, R.style.InputTheme);
        alertDialog.show();
        MainActivity activity =this;
        alertDialog.listener = new UniveralInputDialog.InputDialogListener() {

            @Override
            public void cancelBtnClicked() {
                Utils.exitApp(activity);
            }

            @Override
            public void confirmBtnClicked() {

            }
        } ;
    }


    /**
     * Every connection check in this activity goes through this call.
     */
    private boolean checkConnect() {
        return BluetoothControl.getInstance().isDeviceConnected();
    }

    /**
     * Returns null when no address is saved. Otherwise it looks up the device by its saved local
     * name, sets the saved address on it and returns it; the lookup result is used without a null
     * check.
     */
    private BTDeviceInfo getCurrentDeviceInfo() {
        String address = BlueDataManager.getInstance().getAddress();
        if (!TextUtils.isEmpty(address)) {
            String localName = BlueDataManager.getInstance().getLocalName();
            BTDeviceInfo deviceInfo = BlueDeviceManager.getInstance().getDeviceByLocalName(localName);
            deviceInfo.address = address;
            return deviceInfo;
        }
        return null;
    }

    public void updateConnectedUI() {
        boolean isConnected = checkConnect();
        navigationBar.updateBLEConnectStatus(isConnected);
    }

    /**
     * When permission is lost while a device counts as connected, the stored device is marked
     * disconnected and the icon refreshed; the connection itself is not closed here.
     */
    @Override
    public void updateGranted(boolean isGranted) {
        if (isGranted == false) {
            if (BluetoothControl.getInstance().isDeviceConnected())
            {
                BTDeviceInfo info = BlueDeviceManager.getInstance().getMyDeviceInfo();
                info.setConnected(false);
                updateConnectedUI();
            }
        }
    }

    /**
     * On connect it marks the device connected, or takes the saved device as the current one. It
     * then asks for board info with this activity as listener, closes any disconnect alert, starts
     * location and reads the battery 500 ms later. On disconnect it marks the device disconnected
     * and hands the state code to didDisconnecedDevice.
     */
    @Override
    public void connectedDeviceWithState(boolean isConnected, int newState) {
        if (isConnected) {
            BTDeviceInfo info = BlueDeviceManager.getInstance().getMyDeviceInfo();
            if (info != null) {
                info.setConnected(true);
            } else {
                BTDeviceInfo myDeviceInfo = getCurrentDeviceInfo();
                if (myDeviceInfo != null) {
                    myDeviceInfo.setConnected(true);
                    BlueDeviceManager.getInstance().setMyDeviceInfo(myDeviceInfo);
                }
            }

            BoardInfoManager.getInstance().getDeviceInfo(this, this);
            dismissBleAlertDialog();
            getLocationManager().startLocation(this);
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BoardInfoManager.getInstance().getDeviceBattery();
                }
            },500);

        } else {
            BTDeviceInfo info = BlueDeviceManager.getInstance().getMyDeviceInfo();
            // Only state codes 19 and 8 broadcast kBleDisconnectedNotification to other local
            // receivers; other disconnect codes skip the broadcast.
            if (newState == 19 || newState == 8 ) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kBleDisconnectedNotification"));
            }
            if (info != null) {
                info.setConnected(false);
            }
            didDisconnecedDevice(newState);

        }
        // The navigation bar icon is refreshed on both connect and disconnect.
        updateConnectedUI();


    }

    @Override
    public void receiveReponseInfo(BLEReponseInfo responseInfo) {
        Log.d("receiveReponseInfo","receiveReponseInfo");
        // Only command codes "1002" and "100A" are passed to BoardInfoManager; responses to any
        // other command are dropped here.
        if (responseInfo.requestCmd.equals("1002") || responseInfo.requestCmd.equals("100A")){
            BoardInfoManager.getInstance().didReceiveReponseInfo(responseInfo);
            return;
        }


    }

    /**
     * Index 0 shows the enter view and index 1 the OEM view. Any other index only updates
     * menuIndex, which showHistoryActivity then treats as the OEM tab.
     */
    @Override
    public void clickAtMenuIndex(int index) {
        menuIndex = index;
        if (index == 0) {
            enterMainView.setVisibility(View.VISIBLE);
            oemMainView.setVisibility(View.GONE);
            tabMenuView.setMenuIndex(0);

        } else if (index == 1) {
            enterMainView.setVisibility(View.GONE);
            oemMainView.setVisibility(View.VISIBLE);
            tabMenuView.setMenuIndex(1);

        }
    }

    /**
     * The back key sends the user to the home screen instead of finishing the activity, and
     * returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent_BACK = new Intent(Intent.ACTION_MAIN);
            intent_BACK.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent_BACK.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent_BACK);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each popup item's menuId is compared with the HomePopupMenuId codes; an id matching none of
     * them is ignored.
     */
    @Override
    public void didSelectedWithMenuCell(MenuCellItem cellItem) {
        if (cellItem.menuId == HomePopupMenuId.MenuIdBluetooth.getCode())
        {
            showBlueDeviceActivity();
        }
        else if (cellItem.menuId == HomePopupMenuId.MenuIdUpdate.getCode())
        {
            Intent intent = new Intent(this, UpdateViewActivity.class);
            startActivity(intent);
        }
        else if (cellItem.menuId == HomePopupMenuId.MenuIdCheck.getCode())
        {
            showCheckCarWeb();
        }
        else if (cellItem.menuId == HomePopupMenuId.MenuIdSetting.getCode())
        {
            Intent intent = new Intent(this, SystemSettingActivity.class);
            startActivity(intent);
        }
        else if (cellItem.menuId == HomePopupMenuId.MenuIdHelp.getCode())
        {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        }
        else if (cellItem.menuId == HomePopupMenuId.MenuIdAbout.getCode())
        {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }
    }
    private void showBlueDeviceActivity() {
        Intent intent = new Intent(this, AddDevicesActivity.class);
        startActivity(intent);

    }

    @Override
    public void onProgramDataRequest() {
        sendProgramDataRequest();
    }

    /**
     * The view that is not shown handles the change: on tab 0 the OEM view reacts, on tab 1 the
     * enter view.
     */
    @Override
    public void onMarketChange() {
        if (menuIndex == 0){
            oemMainView.handleMarketChange();
        }else {
            enterMainView.handleMarketChange();
        }
    }

    /**
     * Expects client info to be stored already. State 2 shows the ban message and returns false, a
     * reached cancel time shows the contact message and returns false, and any other case returns
     * true.
     */
    @Override
    public boolean checkClient() {

        ClientInfo clientInfo = DataManager.getInstance().getClientInfo();
        if (clientInfo.state == 2)
        {
            //禁用
            showClientAlert(getString(R.string.client_ban));
            return false;
        }
        if (clientInfo.isReachCancelTime())
        {
            showClientAlert(getString(R.string.please_connect_factory));
            return false;
        }

        return true;
    }

    public UpdateMCUManager getMcuManager() {
        if (mcuManager == null)
        {
            mcuManager = new UpdateMCUManager();
        }
        return mcuManager;
    }

    /**
     * An empty board SN only shows a toast. Otherwise both views show the new SN, the server chain
     * restarts unless a download is running, and the universal flag is checked again.
     */
    @Override
    public void onUpdateBoardInfo() {
        if (TextUtils.isEmpty(DataManager.getInstance().getBoardInfo().sn))
        {
            Toast.makeText(this,getString(R.string.sn_lose),Toast.LENGTH_SHORT).show();
        }
        else
        {
            enterMainView.updateSN();
            oemMainView.updateSN();
            if (!isUpdatingProgramData)
            {
                checkServerConfig();
            }
            checkUniversal();

        }


    }

    @Override
    public void onUpdateBatteryInfo(BatteryInfo batteryInfo) {
        // Calls the interface's default method first, then shows the battery on the navigation
        // bar.
        BoardInfoManager.BoardInfoListener.super.onUpdateBatteryInfo(batteryInfo);
        navigationBar.setBatteryInfo(batteryInfo);
    }

    /**
     * State codes 1000 and 255 end without an alert. Any other code, on the main thread, tells the
     * MCU manager about the loss and then shows the disconnect alert.
     */
    private void didDisconnecedDevice(int newState) {
        if (newState == 1000 || newState == 255) {return;}
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                getMcuManager().bleDisconnected();
                showAlert(getString(R.string.device_has_disconnected));
            }
        });

    }

    /**
     * Shows the alert only when another activity was in front: backToHome finishes the others and
     * returns true, and the alert is posted 500 ms later. When MainActivity itself is in front,
     * backToHome returns false and no alert is shown.
     */
    public void showAlert(String str) {
        if (backToHome() == false) {
            return;
        }
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didShowBleAlert(str);
            }
        }, 500);

    }




    /**
     * Replaces any open disconnect alert and skips the new one when the current context is a
     * destroyed activity. The dialog is built on the ContextVal context, so it can show over
     * whichever activity is current.
     */
    private void didShowBleAlert(String str) {
        dismissBleAlertDialog();
        Context context = ContextVal.getContext();
        if (context instanceof Activity)
        {
            if (((Activity) context).isDestroyed()) {
                return;
            }
        }

        AlertDialog alertDialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setConfirmText(context.getString(R.string.confirm));
        alertDialog.setMessage(str);
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
            }

            @Override
            public void confirmBtnClicked() {
            }
        };
        // Clearing the field on dismiss keeps bleAlertDialog tracking only the dialog that is
        // still open.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                bleAlertDialog = null;
            }
        });

        bleAlertDialog = alertDialog;

    }

    private void dismissBleAlertDialog() {
        if (bleAlertDialog != null) {
            bleAlertDialog.dismiss();
            bleAlertDialog = null;
        }
    }

    /**
     * Returns false when ContextVal reports MainActivity. Otherwise it finishes every activity
     * except this one and returns true.
     */
    private boolean backToHome() {
        Context context = ContextVal.getContext();
        if (context instanceof MainActivity) {
            return false;
        } else {
            AppManager.getAppManager().finishAllActivityExceptActivity(this);
            return true;
        }
    }

    /**
     * The default back handling, which finishes the activity, runs only while the MCU manager
     * reports an update in progress; at any other time the call is ignored.
     */
    @Override
    public void onBackPressed() {
        if (getMcuManager().getIsUpdating())
        {
            super.onBackPressed();
        }
    }

    /**
     * Needs both an SN and a stored server before it sends the request.
     */
    private void checkUniversal() {
        String sn = DataManager.getInstance().getSN();
        if (!TextUtils.isEmpty(sn) && DataManager.getInstance().getServerInfo() != null){
            didCheckUniversal();
        }
    }

    /**
     * Sends the same client info request as getClientInfo but with no loading indicator and no
     * toast on a null response, and it only updates the universal flag without storing the client
     * info.
     */
    private void didCheckUniversal() {
        ServerInfo serverInfo = DataManager.getInstance().getServerInfo();
        if (serverInfo != null){
            String sn = DataManager.getInstance().getSN();
            JSONObject params = new JSONObject();
            try{
                params.put("sn",sn);
            }catch (Exception e){

            }

            String host = serverInfo.address;
            int port = serverInfo.port;
            String url = String.format("%s:%d",host,port);

            MainActivity activity = this;
            getApiConfig().getClientInfo(url, params, new HttpRequestListener() {
                @Override
                public void responseWithData(ResponseData data) {
                    if (data == null)
                    {

                    }
                    else if (data.code == ResponseData.successCode)
                    {
                        didCheckUniversalResponse(data.data);
                    }
                    else
                    {
                        if (data.code == 1)
                        {
                            getString(R.string.unvalid_sn);

                        }
                        else
                        {
                            if (data.message != null)
                            {
                                Toast.makeText(activity,data.message,Toast.LENGTH_SHORT).show();
                            }
                        }

                    }

                }
            });
        }
    }

    private void didCheckUniversalResponse(Object obj) {
        if (obj != null){
            ClientInfo clientInfo = (ClientInfo) obj;
            if (clientInfo.check_pwd  == 1){
                SettingManager.getInstance().setIsUniversal(true);
            }
            else
            {
                SettingManager.getInstance().setIsUniversal(false);
            }
        }
    }


    /**
     * Shows a message with a confirm button on the ContextVal context; no listener is set.
     */
    private void showClientAlert(String str) {
        Context context = ContextVal.getContext();

        AlertDialog alertDialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setConfirmText(context.getString(R.string.confirm));
        alertDialog.setMessage(str);
    }

    /**
     * Lazily creates the location manager with this activity as its listener; onLocationChange
     * drops it again after one fix.
     */
    public JALocationManager getLocationManager()
    {
        if (locationManager == null){
            locationManager = new JALocationManager();
            locationManager.listener = this;
        }
        return locationManager;
    }

    /**
     * Takes one fix per connection: updates stop, the manager is dropped so the next connection
     * builds a new one, and the coordinates are stored as floats.
     */
    @Override
    public void onLocationChange(double latitude, double longitude, boolean isLegal) {
        getLocationManager().stopGetLocation(this);
        locationManager = null;
        DataManager.getInstance().setLatitude((float) latitude);
        DataManager.getInstance().setLongitude((float) longitude);
    }
    /**
     * Listens on the local broadcast manager for two actions: a program data update resets the
     * views as after an unzip, and a return to the foreground repeats the app version check.
     */
    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("kProgramDataUpdateNotification");
        filter.addAction("kAppInOutNotification");

         broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("kProgramDataUpdateNotification")) {
                    unzipFileFinished();
                } else if (action.equals("kAppInOutNotification")) {
                    boolean isEnterBackground = intent.getBooleanExtra("isEnterBackground", false);
                    // A missing isEnterBackground extra counts as false, so such a broadcast also
                    // triggers the repeat check.
                    if (isEnterBackground == false) {
                        getAppVersionManger().reCheckUpdate();
                    }
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);


    }
    private void removeNotifications() {
        if (localBroadcastManager != null)
        {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeNotifications();
    }

    /**
     * The listener links the chain: when the app itself needs no update, checkProgramUpdate runs
     * next.
     */
    public AppVersionManger getAppVersionManger()
    {
        if (appVersionManger == null)
        {
            appVersionManger = new AppVersionManger();
            appVersionManger.listener = new AppVersionManger.AppVersionMangerListener() {
                @Override
                public void onAppDidNotUpdate() {
                    checkProgramUpdate();
                }
            };
        }
        return appVersionManger;
    }

    /**
     * Links two parts of the agreement text: the first range opens the terms page and the second
     * opens the privacy page, each in the web screen. Declining exits the app and accepting calls
     * agreeProtocol.
     */
    private void showDialog()
    {
        ScrollableAlertDialog dialog = new ScrollableAlertDialog(this);
        dialog.show();
        dialog.setTitle(getString(R.string.protocol_title));
        dialog.setCancelText(getString(R.string.butongyi));
        dialog.setConfirmText(getString(R.string.tongyi));

        String serverProtocol = getString(R.string.protocol);
        String privateProtocol = getString(R.string.privacy);
        String noticeContent = getString(R.string.user_know_term);
        String shenheText = getString(R.string.shenhe_text);
        // The ranges are found with indexOf, so shenhe_text must contain both the protocol and the
        // privacy strings; a missing one gives a start of -1, which setSpan rejects.
        int start_1 = shenheText.indexOf(serverProtocol);
        int end_1 = start_1+serverProtocol.length();

        int start_2 = shenheText.indexOf(privateProtocol);
        int end_2 = start_2+privateProtocol.length();

        SpannableStringBuilder spannable = new SpannableStringBuilder(shenheText);
        serverProtocol = getString(R.string.privacy);
        privateProtocol = getString(R.string.protocol);

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String url = UrlsManager.getInstance().getTermsUrl();
                showWebActivityWithUrl(url);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ff568BDA"));
            }
        }, start_1, end_1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {

                String url = UrlsManager.getInstance().getPrivacyUrl();
                showWebActivityWithUrl(url);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ff568BDA"));
            }
        }, start_2, end_2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        dialog.setContent(spannable);


        dialog.listener = new ScrollableAlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                CommonUtil.exitApp();
            }

            @Override
            public void confirmBtnClicked() {
                agreeProtocol();
            }
        };

    }

    /**
     * Starts the server chain first, then saves the flag that stops the dialog on later launches;
     * commit writes it synchronously.
     */
    private void agreeProtocol()
    {
        checkServerConfig();

        SharedPreferences himoTest = getApplicationContext().getSharedPreferences("preference",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = himoTest.edit();
        editor.putBoolean("has-show-privacy",true);
        editor.commit();
    }


    /**
     * Opens the web screen, passing the URL in the "webUrl" extra.
     */
    private void showWebActivityWithUrl(String url)
    {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("webUrl",url);
        startActivity(intent);
    }

    /**
     * With a stored server it opens address:port plus the query page path and the update_lang
     * language: host "h" and port 80 give "h:80/app_oem_query.aspx?lang=" followed by that value.
     * Without a server it only fetches the server list, and the item must be chosen again
     * afterwards.
     */
    private void showCheckCarWeb() {

        ServerInfo serverInfo = DataManager.getInstance().getServerInfo();
        if (serverInfo != null){
            String host = serverInfo.address;
            int port = serverInfo.port;
            String portUrl = String.format("%s:%d",host,port);
            String url = portUrl +"/app_oem_query.aspx?lang="+getString(R.string.update_lang);

            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl",url);
            startActivity(intent);
        }else {
            getServerList();
        }
    }

}
