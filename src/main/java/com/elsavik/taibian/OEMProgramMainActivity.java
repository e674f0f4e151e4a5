/*
 * Hosts a three-page swipe screen (activation, programming, support) for the OEM entry held in
 * DataManager.currentOEMInfo. On creation it uploads that entry's LF send configuration and then
 * its RF receive configuration to the connected Bluetooth device. The LF configuration is split by
 * LFSenderManager into entries. For each entry a background thread builds library data, then
 * sendLFConfig sends the LF bytes in chunks through a BLEFileInfo whose acknowledgements return in
 * receiveReponseInfo. Responses to 110A drive the next chunk, the next entry or the RF phase, and
 * responses to 110B drive the RF chunks until sendConfigFinished hides the loading HUD; every
 * other response goes to the page selected in the segment bar.
 */
package com.elsavik.taibian;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.elsavik.taibian.adapters.ProgramAdapter;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.bluecontroller.bluetooth.OnBTListener;
import com.elsavik.taibian.bluecontroller.tools.BlueDeviceManager;
import com.elsavik.taibian.customViews.CmdLoadingView;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.huds.LoadingHUD;
import com.elsavik.taibian.customViews.programViews.JABasePage;
import com.elsavik.taibian.customViews.programViews.OEMActivationPage;
import com.elsavik.taibian.customViews.programViews.OEMProgramingPage;
import com.elsavik.taibian.customViews.programViews.OEMSupportPage;
import com.elsavik.taibian.customViews.programViews.ProgramNaviBar;
import com.elsavik.taibian.dataModels.BLEFileInfo;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.dataModels.CarInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.managers.CmdsManager;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.DataStatisticManager;
import com.elsavik.taibian.managers.GetTpmsLib;
import com.elsavik.taibian.managers.LFSenderManager;
import com.elsavik.taibian.tools.BytesHelper;
import com.elsavik.taibian.tools.HexUtil;
import com.elsavik.taibian.tools.MainHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with the BluetoothControl singleton as OnBTListener and set as basePageListener of
 * the activation and programming pages, so Bluetooth events and page requests for the shadow view,
 * popup container and loading state all come back to this activity.
 */
public class OEMProgramMainActivity extends JABaseActivity implements View.OnClickListener, OnBTListener, JABasePage.JABasePageListener {
    // 左右滑動
    List<View> mListViews;
    // 導航欄
    private ProgramNaviBar navigationBar;

    // 分頁視統
    private ViewPager mViewPager;
    /**
     * Indicator under the segment bar; updateSegmentLinePosition and didPageScrolled recompute its
     * left margin so it sits centred below the selected or scrolling item.
     */
    private View mSegmentLine;
    private LinearLayout mSegmentBar;
    // 記錄選種的Index
    private int mSegmentIndex;
    /**
     * Set only in updateSegmentLinePosition to the bar width minus one item width, the travel from
     * the first item's centre to the last's; it stays 0 until the window first gains focus, so
     * early scroll callbacks keep the line over the first item.
     */
    private int mMaxDistance;

    // 寫號loading
    private CmdLoadingView cmdLoadingView;


    /**
     * Assigned from DataManager.currentOEMInfo in initViews and again in sendConfig; the upload
     * chain reads its LFSendCfg, RfRecCfg and oem_remark.
     */
    private OEMInfo oemInfo;
    /**
     * Dialogs opened by the two showAlert methods; each one removes itself on either button, so
     * the list holds only dialogs still on screen.
     */
    private List<AlertDialog> dialogList = new ArrayList<>();

    /**
     * Written on a background thread in sendLFConfigAtIndex and read on the main thread by
     * sendLFConfig and sendRFConfig; the RF phase therefore uses the data built for the last LF
     * entry sent.
     */
    private GetTpmsLib.SLibData libData;
    // 是否正在发送指令
    private boolean isSendingCmd;
    /**
     * Created lazily by getLfSenderManager; holds the parsed LF configuration and currentIndex,
     * the entry whose chunks are being sent.
     */
    private LFSenderManager lfSenderManager;
    /**
     * Replaced for each LF entry and again for the RF phase; receiveReponseInfo counts
     * acknowledged chunks on whichever instance is current.
     */
    private BLEFileInfo bleFileInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oem_main_program);
        keepScreenOn(true);
        initData();
        initViews();
        // Removing before adding keeps this instance from being registered twice with the shared
        // BluetoothControl.
        BluetoothControl.getInstance().removeBTListener(this);
        BluetoothControl.getInstance().addBTListener(this);

        // Shows the current connection state before any Bluetooth callback arrives.
        updateConnectedUI();
        start();
    }

    // 停止发送数据
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BluetoothControl.getInstance().removeBTListener(this);
        // bleFileInfo stays null when no chunk send was ever built, for example when the LF
        // configuration has no entries.
        if (bleFileInfo != null) {
            bleFileInfo.sendDataToBLEFinished();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // View widths are only known after layout, so the segment line gets its first position
        // here rather than in initViews.
        updateSegmentLinePosition(mSegmentIndex);
    }


    private void start() {
        sendConfig();
    }

    // 界面
    private void initViews() {
        // oemInfo must be non-null here; the subtitle reads its oem and frequency, so oem ABC at
        // 315 gives "OEM:ABC(315 Mhz)".
        oemInfo = DataManager.getInstance().currentOEMInfo;
        String supplier = getIntent().getStringExtra("supplier");
        String subTitle = String.format("OEM:%s(%s Mhz)", oemInfo.oem, oemInfo.frequency);
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(supplier);
        navigationBar.setSubTitle(subTitle);

        // Only the left button acts; it goes through the same exit check as the back key.
        navigationBar.mListener = new ProgramNaviBar.ProgramNaviBarBarListener() {
            @Override
            public void leftButtonClick(View v) {
                leftButtonClicked();
            }

            @Override
            public void rightButtonClick(View v) {

            }
        };

        // 分头视投
        mListViews = new ArrayList<>();
        // The order of adds below fixes the segment indices: 0 activation, 1 programming, 2
        // support; onClick and copyIDAtIndex depend on it.
        OEMActivationPage activationPage = new OEMActivationPage(this);//激活
        OEMProgramingPage programingPage = new OEMProgramingPage(this);//編程
        OEMSupportPage supportPage = new OEMSupportPage(this);//支援
        supportPage.setOemInfo(DataManager.getInstance().currentOEMInfo);

        // The support page gets no basePageListener, so only the first two pages report back to
        // this activity.
        activationPage.basePageListener = this;
        programingPage.basePageListener = this;

        mListViews.add(activationPage);
        mListViews.add(programingPage);
        mListViews.add(supportPage);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(new ProgramAdapter(mListViews));
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                didPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Skips the refresh when a tap already selected this page, since onClick calls
                // setSelectedIndex before setCurrentItem.
                if (position != mSegmentIndex) {
                    setSelectedIndex(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mSegmentLine = findViewById(R.id.segment_line);
        mSegmentBar = findViewById(R.id.segment_bar);
        int segmentSize = mSegmentBar.getChildCount();

        // Each child of the segment bar is cast to LinearLayout, and getTextViewAtIndex expects
        // its first child to be the title TextView.
        for (int i = 0; i < segmentSize; i++) {
            LinearLayout item = (LinearLayout) mSegmentBar.getChildAt(i);
            item.setOnClickListener(this);

        }

        // Selecting index 0 also runs updateUI on the activation page.
        setSelectedIndex(0);
        //寫號loading
        cmdLoadingView = findViewById(R.id.lock_loading);

        //数据统计

        DataStatisticManager.getInstance().title1 = supplier;
        DataStatisticManager.getInstance().title2 = subTitle;

    }


    private void checkCar() {
        CarInfo carInfo = DataManager.getInstance().getCarInfoByCarCode(oemInfo.car_code);
        if (carInfo != null && carInfo.is_open == 0) {
            showAlert(getString(R.string.car_not_available));
        }
    }

    // 点击返回
    private void leftButtonClicked() {
        // 正在写号不允许退出
        if (!getCurrentPage().canExit()) {
            // Opens the quit confirmation instead of leaving; confirming only cancels the current
            // page's action after a delay and does not finish the activity.
            showAlert();
            return;
        }
        // Unregistering first keeps Bluetooth callbacks from reaching the activity while it
        // closes; onDestroy removes it again.
        BluetoothControl.getInstance().removeBTListener(this);
        finish();
    }

    // 更新segment选种的引导线
    private void updateSegmentLinePosition(int index) {
        int segmentBarWidth = mSegmentBar.getWidth();
        int marginStep = segmentBarWidth / mSegmentBar.getChildCount();
        int lineWidth = mSegmentLine.getWidth();
        // With a 900 px bar and 3 items, marginStep is 300 and the travel is 900 - 300 = 600.
        mMaxDistance = segmentBarWidth - marginStep;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mSegmentLine.getLayoutParams();
        // Centres the line under item index: item start plus half an item minus half the line.
        // With a 900 px bar, 3 items and a 100 px line, index 1 gives 300 + 150 - 50 = 400.
        int margin = (int) ((int) (index * marginStep + marginStep * 0.5) - lineWidth * 0.5);
        params.leftMargin = margin;
        mSegmentLine.setLayoutParams(params);
    }

    /**
     * 线条移动动画
     *
     * @param position             当前页
     * @param positionOffset       偏移占总页面多少
     * @param positionOffsetPixels 偏移像素
     */
    private void didPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int segmentBarWidth = mSegmentBar.getWidth();
        int marginStep = segmentBarWidth / mSegmentBar.getChildCount();

        // The bar width serves as the unit per page; only the ratio to totalWidth is used, so the
        // scale cancels out.
        int scrollWidth = (int) (position * segmentBarWidth + positionOffset * segmentBarWidth);
        int totalWidth = segmentBarWidth * (mSegmentBar.getChildCount() - 1);
        float percent = (float) scrollWidth / totalWidth;
        // Maps scroll progress onto the centre-to-centre travel. With a 900 px bar, 3 items and a
        // 100 px line, position 0 at offset 0.5 gives 450 / 1800 = 0.25, then 0.25 * 600 + 150 -
        // 50 = 250, halfway between 100 and 400.
        int margin = (int) ((float) (percent * mMaxDistance + 0.5 * marginStep) - mSegmentLine.getWidth() * 0.5);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mSegmentLine.getLayoutParams();
        params.leftMargin = margin;
        mSegmentLine.setLayoutParams(params);
    }

    // 设置选中UI
    private void setSelectedIndex(int index) {
        int selectedColor = getResources().getColor(R.color.main_color);
        int disableColor = getResources().getColor(R.color.main_title_color);
        int segmentSize = mSegmentBar.getChildCount();

        // Every title is reset first so only the chosen one keeps the highlight colour.
        for (int i = 0; i < segmentSize; i++) {
            TextView textView = getTextViewAtIndex(i);
            textView.setTextColor(disableColor);

        }

        TextView selectedText = getTextViewAtIndex(index);
        selectedText.setTextColor(selectedColor);

        mSegmentIndex = index;

        updateListUI();
    }
    // 更新视图的数据
    private void updateListUI() {
        // Only the page at mSegmentIndex gets updateUI; the others are refreshed when they are
        // selected.
        for (int i = 0, count = mListViews.size(); i < count; i++) {
            JABasePage baseView = (JABasePage) mListViews.get(i);
            if (mSegmentIndex == i)
                baseView.updateUI();
        }
    }
    // 根据索引取出文本
    private TextView getTextViewAtIndex(int index) {
        LinearLayout segmentItem = (LinearLayout) (mSegmentBar.getChildAt(index));
        TextView textView = (TextView) segmentItem.getChildAt(0);
        return textView;
    }


    @Override
    public void onClick(View view) {
        // The three segment items map to their positions; any other id leaves index at 0.
        int index = 0;
        switch (view.getId()) {
            case R.id.segment_item1:
                index = 0;
                break;
            case R.id.segment_item2:
                index = 1;
                break;
            case R.id.segment_item3:
                index = 2;
                break;
        }
        setSelectedIndex(index);
        mViewPager.setCurrentItem(index);
    }

    private void showAlert() {
        // Each call adds a new dialog to dialogList, and both buttons remove it again.
        final AlertDialog alertDialog = new AlertDialog(this, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(getString(R.string.message));
        alertDialog.setCancelText(getString(R.string.cancel));
        alertDialog.setConfirmText(getString(R.string.confirm));
        alertDialog.setMessage(getString(R.string.quit_programming));
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                dialogList.remove(alertDialog);
            }

            @Override
            public void confirmBtnClicked() {
                dialogList.remove(alertDialog);
                // Confirming does not close the screen; exitProgram cancels the current page's
                // action one second later.
                exitProgram();
            }
        };
        dialogList.add(alertDialog);
    }

    private void exitProgram() {
        // The page may change during the 1000 ms delay; didExitProgram cancels whichever page is
        // current when it runs.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didExitProgram();
            }
        }, 1000);
    }

    private void didExitProgram() {
        JABasePage baseView = getCurrentPage();
        baseView.cancelAction();
    }

    // 关闭所有弹框
    private void closeAllDialg() {
        for (int i = 0; i < dialogList.size(); i++) {
            AlertDialog alertDialog = dialogList.get(i);
            alertDialog.dismiss();
        }
        dialogList.clear();
    }

    // 显示弹框
    public void showAlert(String msg) {
        // Single-button notice; both callbacks only drop it from dialogList.
        final AlertDialog alertDialog = new AlertDialog(this, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(getString(R.string.message));
        alertDialog.setConfirmText(getString(R.string.confirm));
        alertDialog.setMessage(msg);
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                dialogList.remove(alertDialog);
            }

            @Override
            public void confirmBtnClicked() {
                dialogList.remove(alertDialog);
            }
        };
        dialogList.add(alertDialog);
    }

    // 检查是否连接
    private boolean checkConnect() {
        boolean connected = BluetoothControl.getInstance().isDeviceConnected();
        if (!connected) {
            return false;
        }
        return true;
    }

    // 更新连接状态
    public void updateConnectedUI() {
        // Reads the live state from BluetoothControl, so it can be called at any time to resync
        // the navigation bar.
        boolean isConnected = checkConnect();
        navigationBar.updateBLEConnectStatus(isConnected);
    }

    // 订阅后
    @Override
    public void updateGranted(boolean connected) {
        // Only a disconnect is handled: the cached device info is marked disconnected and the bar
        // refreshed; true leaves the UI unchanged.
        if (!connected) {
            BlueDeviceManager.getInstance().getMyDeviceInfo().setConnected(false);
            updateConnectedUI();
        }
    }

    // 连接设备
    @Override
    public void connectedDeviceWithState(boolean isConnected, int reconnect) {
        // The passed state is not used; after 500 ms the bar is refreshed from BluetoothControl's
        // current state.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateConnectedUI();
            }
        }, 500);
    }



    private JABasePage getCurrentPage() {
        // Relies on mSegmentIndex following the page order in mListViews and on every page being a
        // JABasePage.
        JABasePage baseView = (JABasePage) mListViews.get(mSegmentIndex);
        return baseView;
    }

    /**
     * Codes 110A and 110B belong to this activity's upload chain; receiveReponseInfo forwards
     * every other response to the current page. requestCmd must be non-null.
     */
    boolean isMyCmd(BLEReponseInfo cmdInfo) {
        if (cmdInfo.requestCmd.equals("110A")) {
            return true;
        }
        if (cmdInfo.requestCmd.equals("110B")) {
            return true;

        }
        return false;
    }

    // 处理发送指令回调
    @Override
    public void receiveReponseInfo(final BLEReponseInfo cmdInfo) {
        // While DataManager.isOEMToEnter is set, every response is dropped, including those meant
        // for the pages.
        if (DataManager.getInstance().isOEMToEnter) {
            return;
        }
        if (!isMyCmd(cmdInfo)) {
            getCurrentPage().receiveReponseInfo(cmdInfo);
            return;
        }

        // A result other than 1 ends the upload: the HUD is hidden and no further chunk, entry or
        // RF phase is sent.
        if (cmdInfo.result != 1) {
            sendFailed(cmdInfo);
            return;
        }
        if (cmdInfo.requestCmd.equals("110A")) {
            // The acknowledged chunk is counted before checking whether the current LF entry is
            // complete.
            bleFileInfo.addCount();
            if (bleFileInfo.isFinished()) {
                // When LFSenderManager reports finished, the RF phase starts 100 ms later;
                // otherwise the entry after currentIndex is prepared. With 3 entries, entries 0, 1
                // and 2 complete in turn before RF starts.
                if (getLfSenderManager().isFinished()) {
                    MainHandler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendRFConfig();
                        }
                    }, 100);
                    // Called right away, before the delayed RF start runs.
                    bleFileInfo.sendDataToBLEFinished();

                }
                else {
                    sendLFConfigAtIndex(getLfSenderManager().currentIndex + 1);

                }

            } else {
                // Not complete yet: the next chunk goes out and its acknowledgement re-enters this
                // method.
                bleFileInfo.sendDataToBLE();
            }
        }
        else if (cmdInfo.requestCmd.equals("110B")) {
            bleFileInfo.addCount();
            if (bleFileInfo.isFinished()) {
                // Last RF chunk acknowledged: sendConfigFinished hides the HUD 100 ms later.
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendConfigFinished();

                    }
                }, 100);
                bleFileInfo.sendDataToBLEFinished();

            } else {
                bleFileInfo.sendDataToBLE();
            }

        }

        else if (cmdInfo.requestCmd.equals("1104")) {
            finish();
        }
    }

    public LFSenderManager getLfSenderManager() {
        if (lfSenderManager == null) {
            lfSenderManager = new LFSenderManager();
        }
        return lfSenderManager;
    }


    // 发送指令
    private void sendConfig() {

        // The loading HUD stays up until sendFailed, sendConfigFinished or a data error hides it.
        // If count is 0, sendConfigFinished hides it at once.
        LoadingHUD.showLoadingWithTitle(this, getString(R.string.loading));
        oemInfo = DataManager.getInstance().currentOEMInfo;
        String sendCfg = oemInfo.LFSendCfg;
        // getCount is the number of LF entries, sent one at a time starting from index 0.
        getLfSenderManager().setLfSendCfg(sendCfg);
        int count = getLfSenderManager().getCount();
        if (count > 0) {

            // With no LF entries the RF configuration is skipped as well, because only the 110A
            // chain starts sendRFConfig.
            sendLFConfigAtIndex(0);
        } else {
            sendConfigFinished();
        }
        // The OEM remark alert appears while the upload is still running, not after it.
        checkIfShowRemark();

    }


    private void sendLFConfigAtIndex(int index) {
        // libOemInfo, not oemInfo, has its LFSendCfg replaced by this single entry before the
        // library call.
        final OEMInfo libOemInfo = new OEMInfo(oemInfo);
        getLfSenderManager().LFNumAtIndex(index);
        libOemInfo.LFSendCfg = getLfSenderManager().LFNumAtIndex(index);
        // getSLibData runs off the main thread; its result is posted back so sendLFConfig and all
        // BLE sending happen on the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                libData = CmdsManager.getInstance().getSLibData(libOemInfo);

                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        sendLFConfig(index);
                    }
                });
            }
        });
        thread.start();

    }


    private void sendLFConfig(int index) {
        String sendCgf = getLfSenderManager().LFNumAtIndex(index);
        // The header carries the total entry count and this entry's 1-based position as hex; entry
        // index 1 of 3 gives the hex forms of 3 and 2.
        String hexStr = HexUtil.int2HexZero(getLfSenderManager().getCount());
        String indexStr = HexUtil.int2HexZero(index + 1);

        List<String> numHexs = BytesHelper.getNumHexs(sendCgf);
        // If this entry yields no numbers, the send returns without sending anything and the chain
        // stops with the HUD hidden.
        if (numHexs.size() == 0) {
            LoadingHUD.hideLoading(this);
            return;
        }
        List<String> headerHexs = new ArrayList<>();
        headerHexs.add(hexStr);
        headerHexs.add(indexStr);
        headerHexs.addAll(numHexs);
        // A new BLEFileInfo for each entry means acknowledgements are counted on a fresh object.
        bleFileInfo = new BLEFileInfo();
        bleFileInfo.timeoutInterval = 2000;
        String lfData = libData.LFData;
        // Empty LF data shows an error dialog whose confirm button closes the activity; the chain
        // stops here.
        if (TextUtils.isEmpty(lfData)) {
            showDataErrorAlert(getString(R.string.lf_data_error));
            return;
        }
        Log.d("LFData", "LFData:" + lfData);
        // getBytes encodes the LFData text with the platform default charset.
        bleFileInfo.sendBytes = lfData.getBytes();
        List<String> cmdBytes = BytesHelper.getBytesByString("0A,11");
        bleFileInfo.cmdBytes = cmdBytes;
        bleFileInfo.offsetLen = 6;
        bleFileInfo.numHexs = headerHexs;
        bleFileInfo.sendDataToBLE();
        // currentIndex is set after the first chunk is handed off; receiveReponseInfo reads it to
        // pick the next entry.
        getLfSenderManager().currentIndex = index;
    }

    // 发送RF接收配置
    private void sendRFConfig() {
        // RF takes its numbers from the OEM's RfRecCfg and its bytes from the library data of the
        // last LF entry.
        String sendCfg = oemInfo.RfRecCfg;
        List<String> numHexs = BytesHelper.getNumHexs(sendCfg);
        // With no RF numbers the upload ends without an RF phase and the HUD is hidden.
        if (numHexs.size() == 0) {
            sendConfigFinished();
            return;
        }
        bleFileInfo = new BLEFileInfo();
        bleFileInfo.timeoutInterval = 2000;
        String rfData = libData.RFRecData;
        if (TextUtils.isEmpty(rfData)) {
            showDataErrorAlert(getString(R.string.rf_rec_data));
            return;
        }
        bleFileInfo.sendBytes = rfData.getBytes();
        List<String> cmdBytes = BytesHelper.getBytesByString("0B,11");
        bleFileInfo.cmdBytes = cmdBytes;
        bleFileInfo.offsetLen = 4;
        bleFileInfo.numHexs = numHexs;
        bleFileInfo.sendDataToBLE();
    }


    private void sendFailed(BLEReponseInfo cmdInfo) {
        // The failed response is not inspected; only the HUD is hidden.
        LoadingHUD.hideLoading(this);
    }

    private void sendConfigFinished() {
        LoadingHUD.hideLoading(this);
    }

    @Override
    public void onUpdateActivateSensorId(String sensorId, int index) {

    }

    @Override
    public View getShadowView() {
        return findViewById(R.id.shadow_view);
    }

    @Override
    public FrameLayout getPopupContainer() {
        return findViewById(R.id.popup_container);
    }

    @Override
    public void updateProgrammingStatu(boolean isProgramming) {
        // Programming and activation share cmdLoadingView; whichever status arrives last decides
        // its visibility.
        if (isProgramming) {
            cmdLoadingView.setVisibility(View.VISIBLE);
        } else {
            cmdLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateActivateStatu(boolean isActivating) {
        if (isActivating) {
            cmdLoadingView.setVisibility(View.VISIBLE);
        } else {
            cmdLoadingView.setVisibility(View.GONE);

        }
    }

    @Override
    public String copyIDAtIndex(int index) {
        // Sensor IDs always come from the activation page at position 0, whichever page asks.
        OEMActivationPage activationPage = (OEMActivationPage) mListViews.get(0);
        String sensorID = activationPage.getSensorIDAtIndex(index);
        return sensorID;
    }

    @Override
    public void onBackPressed() {
        // 写号时不允许返回
        if (!getCurrentPage().canExit()) {
            // Same rule as the navigation bar's back button: leaving is blocked while the current
            // page cannot exit.
            showAlert();
            return;
        }
        BluetoothControl.getInstance().removeBTListener(this);
        super.onBackPressed();
    }

    public void showDataErrorAlert(String msg) {
        // This dialog is not added to dialogList; cancel does nothing and confirm closes the
        // activity.
        hideLoading();
        final AlertDialog dialog = new AlertDialog(this, R.style.ActivityMenuTheme);
        dialog.show();
        dialog.setTitle(getString(R.string.message));
        dialog.setConfirmText(getString(R.string.confirm));
        dialog.setMessage(msg);
        dialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
            }

            @Override
            public void confirmBtnClicked() {
                finish();
            }
        };
    }


    private void checkIfShowRemark() {
        // A non-empty remark is shown through the single-button notice.
        if (!TextUtils.isEmpty(oemInfo.oem_remark)) {
            showAlert(oemInfo.oem_remark);
            return;
        }
    }

    private void initData() {

    }
}
