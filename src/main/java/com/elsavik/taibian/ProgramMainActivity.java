/*
 * Runs one programming session for the chosen car. It builds three swipeable pages with a segment
 * bar whose underline follows the pager, then pushes the current OEM configuration to the
 * connected Bluetooth device. Each LF entry is fetched off the main thread and sent in chunks
 * answered under code 110A. After the last LF entry, the RF data follows under 110B, and the
 * loading HUD closes on completion or on the first failed reply. Replies with other codes go to
 * the visible page, which can also block leaving behind a confirmation.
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
import com.elsavik.taibian.customViews.programViews.ActivationPage;
import com.elsavik.taibian.customViews.programViews.JABasePage;
import com.elsavik.taibian.customViews.programViews.ProgramNaviBar;
import com.elsavik.taibian.customViews.programViews.ProgrammingPage;
import com.elsavik.taibian.customViews.programViews.StudyPage;
import com.elsavik.taibian.dataModels.BLEFileInfo;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.dataModels.CarInfo;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.dataModels.CountryInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.managers.CmdsManager;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.DataStatisticManager;
import com.elsavik.taibian.managers.GetTpmsLib;
import com.elsavik.taibian.managers.LFSenderManager;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.tools.BytesHelper;
import com.elsavik.taibian.tools.HexUtil;
import com.elsavik.taibian.tools.MainHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own Bluetooth listener and as the listener for the activation and programming pages,
 * so those pages reach each other only through this activity.
 */
public class ProgramMainActivity extends JABaseActivity implements View.OnClickListener, OnBTListener, JABasePage.JABasePageListener {

    private ProgramNaviBar navigationBar;
    private LinearLayout mSegmentBar;
    private View mSegmentLine;
    /**
     * Distance the underline travels from the first to the last segment; it is set only in
     * updateSegmentLinePosition and then read by didPageScrolled.
     */
    private int mMaxDistance;
    private ViewPager mViewPager;

    /**
     * Index of the selected segment, which is also the index of the current page in mListViews.
     */
    private int mSegmentIndex;
    private ComposeInfo composeInfo;
    private OEMInfo oemInfo;

    /**
     * Holds the pages in a fixed order (0 activation, 1 programming, 2 study) that copyIDAtIndex
     * and onUpdateActivateSensorId rely on when casting.
     */
    List<View> mListViews;

    /**
     * Dialogs still on screen; each one removes itself when either button is pressed.
     */
    private List<AlertDialog> dialogList = new ArrayList<>();
    private CmdLoadingView cmdLoadingView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_program);
        // initData must run before initViews, because the title is built from composeInfo.
        initData();
        initViews();

        checkCar();
        // Removing first keeps the activity from being registered twice, so each reply is handled
        // once.
        BluetoothControl.getInstance().removeBTListener(this);
        BluetoothControl.getInstance().addBTListener(this);
        // Needs navigationBar, so it comes after initViews.
        updateConnectedUI();
        start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BluetoothControl.getInstance().removeBTListener(this);
        if (DataManager.getInstance().isOEMToEnter){
            DataManager.getInstance().isOEMToEnter = false;
            DataManager.getInstance().currentOEMInfo = DataManager.getInstance().preOEMInfo;
        }
        // Ends any chunked transfer still in progress when the screen goes away.
        if (bleFileInfo!=null){
            bleFileInfo.sendDataToBLEFinished();
        }
    }


    private boolean isSendingCmd;


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Widths are zero until layout has run, so the underline is placed here rather than in
        // onCreate; this also gives mMaxDistance its first value.
        updateSegmentLinePosition(mSegmentIndex);

    }

    private void initData(){
        composeInfo = DataManager.getInstance().compseInfo;
    }

    private void start(){
        sendConfig();
    }

    private void initViews(){
        CountryInfo countryInfo = ProramDataManager.getInstance().getCountryInfo();
        // Title reads brand, an arrow, then the model followed directly by the country display
        // code.
        String title = composeInfo.brand_name + "\u2192" + composeInfo.model_name +countryInfo.getDisplayCode() ;
        String years_name = composeInfo.years_name;


        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(title);
        navigationBar.setSubTitle(years_name);
        navigationBar.mListener = new ProgramNaviBar.ProgramNaviBarBarListener() {
            @Override
            public void leftButtonClick(View v) {
                leftButtonClicked();
            }

            @Override
            public void rightButtonClick(View v) {

            }
        };




        mListViews = new ArrayList<>();

        ActivationPage activationPage = new ActivationPage(this);
        ProgrammingPage programmingPage = new ProgrammingPage(this);
        StudyPage studyPage = new StudyPage(this);
        // Only these two pages get the listener; the study page is added without one.
        activationPage.basePageListener = this;
        programmingPage.basePageListener = this;
        mListViews.add(activationPage);
        mListViews.add(programmingPage);
        mListViews.add(studyPage);

        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(new ProgramAdapter(mListViews));
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                didPageScrolled(position,positionOffset,positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Skips re-selecting when the change came from setSelectedIndex via onClick, which
                // already updated the bar.
                if(position != mSegmentIndex){
                    setSelectedIndex(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mSegmentLine = findViewById(R.id.segment_line);

        mSegmentBar = findViewById(R.id.segment_bar);
        int childCount = mSegmentBar.getChildCount();
        // Each segment child is cast to LinearLayout, so the layout must hold only LinearLayouts
        // whose first child is a TextView.
        for(int i = 0; i < childCount; i++){
            LinearLayout childView = (LinearLayout)mSegmentBar.getChildAt(i);
            childView.setOnClickListener(this);
        }

        setSelectedIndex(0);
        cmdLoadingView = findViewById(R.id.lock_loading);


        DataStatisticManager.getInstance().title1 = title;
        DataStatisticManager.getInstance().title2 = years_name;

    }

    /**
     * Same rule as onBackPressed: a page that cannot exit gets the quit confirmation instead of
     * closing.
     */
    private void leftButtonClicked(){
        JABasePage page = getCurrentPage();

        if (!page.canExit())
            showAlert();
        else{
            BluetoothControl.getInstance().removeBTListener(this);
            finish();
        }

    }


    private void checkCar(){
        CarInfo info =  composeInfo.carInfo;
        // A car with is_open equal to 0 only gets a notice; the session still goes on.
        if (info.is_open == 0)
            showAlert(getString(R.string.car_not_available));

    }

    /**
     * Centres the underline under a segment. For example, with width 900, three segments and a
     * 60-wide line: baseWidth is 300 and mMaxDistance is 600. Index 1 gives 300 + 150 - 30 = 420
     * as the left margin.
     */
    private void updateSegmentLinePosition(int _courrentIndex){

        int totalWidth = mSegmentBar.getWidth();
        int childCount = mSegmentBar.getChildCount();
        int baseWidth = totalWidth / childCount;
        int lineWidth = mSegmentLine.getWidth();
        mMaxDistance = totalWidth - baseWidth;

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mSegmentLine.getLayoutParams();
        layoutParams.leftMargin = (int)((int)(_courrentIndex * baseWidth + baseWidth * 0.5) - lineWidth * 0.5);
        mSegmentLine.setLayoutParams(layoutParams);

    }



    /**
     * Moves the underline in step with the swipe by mapping pager progress onto mMaxDistance. With
     * width 900 and three segments, the denominator is 1800. Position 0 at offset 0.5 gives a
     * numerator of 450, a ratio of 0.25 and a move of 150. The margin is then 150 + 150 - 30 =
     * 270, halfway between 120 and 420.
     */
    private void didPageScrolled(int position, float positionOffset, int positionOffsetPixels){
        int totalWidth = mSegmentBar.getWidth();
        int childCount = mSegmentBar.getChildCount();
        int baseWidth = totalWidth / childCount;
        int denominator = (childCount - 1) * totalWidth;
        int numerator = (int)(position * totalWidth + positionOffset * totalWidth);
        float deltaRatio = ((float)numerator) / denominator;
        float deltaDistance = mMaxDistance * deltaRatio;

        int lineWidth = mSegmentLine.getWidth();
        int leftMargin = (int)((float)(baseWidth * 0.5 + deltaDistance) - lineWidth * 0.5);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mSegmentLine.getLayoutParams();
        layoutParams.leftMargin = leftMargin;
        mSegmentLine.setLayoutParams(layoutParams);
    }

    /**
     * Resets every label to the title colour and then marks only the chosen one, so exactly one
     * label is highlighted.
     */
    private void setSelectedIndex(int _index){
        int mainColor = getResources().getColor(R.color.main_color);
        int titleColor = getResources().getColor(R.color.main_title_color);
        int total = mSegmentBar.getChildCount();
        for (int i=0;i<total;i++){
            TextView tv = getTextViewAtIndex(i);
            tv.setTextColor(titleColor);
        }

        TextView selectedTV = getTextViewAtIndex(_index);
        selectedTV.setTextColor(mainColor);

        mSegmentIndex = _index;

        updateListUI();
    }

    /**
     * Refreshes only the page that is now selected; the others keep their state until they are
     * chosen.
     */
    private void updateListUI(){
        int count = mListViews.size();
        for(int i = 0;i<count;i++){
            JABasePage page = (JABasePage) mListViews.get(i);
            if (mSegmentIndex == i){
                page.updateUI();
            }
        }
    }

    private TextView getTextViewAtIndex(int _index){
        LinearLayout child = (LinearLayout) mSegmentBar.getChildAt(_index);
        TextView tv = (TextView) child.getChildAt(0);
        return tv;
    }


    @Override
    public void onClick(View view) {


        // A click from an unlisted view falls back to segment 0.
        int segmentIndex = 0;
        switch (view.getId()){

            case R.id.segment_item1: {
                segmentIndex = 0;
            }
            break;

            case R.id.segment_item2: {
                segmentIndex = 1;
            }
            break;

            case R.id.segment_item3: {
                segmentIndex = 2;
            }
            break;

        }

        setSelectedIndex(segmentIndex);
        // Selection comes first, so onPageSelected then sees the same index and does nothing more.
        mViewPager.setCurrentItem(segmentIndex);

    }


    /**
     * Confirm only cancels the current page's action after one second and does not close the
     * activity; the user still has to leave again.
     */
    private void showAlert(){
        AlertDialog alertDialog = new AlertDialog(this, R.style.ActivityMenuTheme);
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
                exitProgram();
            }
        };
        dialogList.add(alertDialog);
    }

    private void exitProgram(){
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didExitProgram();
            }
        },1000);
    }

    private void didExitProgram(){
        JABasePage page =  getCurrentPage();
        page.cancelAction();

    }

    /**
     * Dismisses every tracked dialog and then empties the list; removing while iterating is
     * avoided by clearing afterwards.
     */
    private void closeAllDialg(){
        int count = dialogList.size();
        for (int i=0;i<count;i++){
            dialogList.get(i).dismiss();
        }
        dialogList.clear();
    }



    /**
     * An informational dialog with a confirm label only; either button just drops it from
     * dialogList.
     */
    public void showAlert(String  message) {
        AlertDialog alertDialog = new AlertDialog(this, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(getString(R.string.message));
        alertDialog.setConfirmText(getString(R.string.confirm));
        alertDialog.setMessage(message);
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

    private boolean checkConnect(){
        if (BluetoothControl.getInstance().isDeviceConnected()){
            return true;
        }
        return false;
    }


    public void updateConnectedUI(){
        boolean connected = checkConnect();
        navigationBar.updateBLEConnectStatus(connected);
    }

    @Override
    public void updateGranted(boolean result) {
        if (!result){
            BlueDeviceManager.getInstance().getMyDeviceInfo().setConnected(false);
            updateConnectedUI();
        }
    }

    @Override
    public void connectedDeviceWithState(boolean result, int result_error_code) {
        // Refreshes the icon half a second later whatever the result, reading the live connection
        // state instead of the passed flag.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateConnectedUI();
            }
        },500);

    }

    private JABasePage getCurrentPage() {
        return (JABasePage) mListViews.get(mSegmentIndex);
    }

    /**
     * Drives the upload chain. A reply with result 1 counts one chunk and sends the next. When an
     * LF file is done, the next LF entry follows, or RF after 100 ms once every LF entry is sent.
     * When the RF file is done, the session finishes after 100 ms. Any other result stops the
     * chain and hides the HUD.
     */
    @Override
    public void receiveReponseInfo(BLEReponseInfo responseInfo) {

        if (!isMyCmd(responseInfo)){
            JABasePage page = getCurrentPage();
            page.receiveReponseInfo(responseInfo);
            return;
        }

        if (responseInfo.result == 1){
            if (responseInfo.requestCmd.equals("110A")){
                bleFileInfo.addCount();
                if (bleFileInfo.isFinished()) {
                    if (getLfSenderManager().isFinished()) {

                        MainHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendRFConfig();
                            }
                        }, 100);
                        bleFileInfo.sendDataToBLEFinished();

                    }else{
                        sendLFConfigAtIndex(getLfSenderManager().currentIndex + 1);
                    }
                }  else {
                    bleFileInfo.sendDataToBLE();
                }
            }else if (responseInfo.requestCmd.equals("110B")){
                bleFileInfo.addCount();
                if (bleFileInfo.isFinished()){

                    MainHandler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendConfigFinished();
                        }
                    },100);
                    bleFileInfo.sendDataToBLEFinished();


                }else {

                    bleFileInfo.sendDataToBLE();
                }
            }
        }else{
            sendFailed(responseInfo);
        }
    }

    /**
     * Only 110A (LF upload) and 110B (RF upload) replies belong to this activity; everything else
     * goes to the pages.
     */
    boolean isMyCmd(BLEReponseInfo responseInfo){
        if (responseInfo.requestCmd.equals("110A")){
            return true;
        }else if (responseInfo.requestCmd.equals("110B")){
            return true;
        }
        return false;
    }

    private LFSenderManager lfSenderManager;

    /**
     * Created on first use and then reused, so currentIndex carries over between steps of the
     * chain.
     */
    public LFSenderManager getLfSenderManager() {
        if (lfSenderManager == null ){
            lfSenderManager = new LFSenderManager();
        }
        return lfSenderManager;
    }

    /**
     * Written on a worker thread in sendLFConfigAtIndex and read on the main thread after the
     * post, so each send uses the data fetched just before it.
     */
    private GetTpmsLib.SLibData libData;

    private void sendConfig(){

        LoadingHUD.showLoadingWithTitle(this,getString(R.string.loading));
        oemInfo = DataManager.getInstance().currentOEMInfo;
        String lfNum = oemInfo.LFSendCfg;

        getLfSenderManager().setLfSendCfg(lfNum);
        // With no LF entries the chain never starts, so neither LF nor RF is sent and the loading
        // HUD opened above is hidden at once.
        if (getLfSenderManager().getCount()>0)
        sendLFConfigAtIndex(0);
        else
        sendConfigFinished();
        // Runs right after the first send starts, so a car remark dialog can appear while the HUD
        // is still loading.
        checkIfShowRemark();


    }

    /**
     * Works on a copy of the OEM info whose LFSendCfg holds only this entry, fetches the library
     * data off the main thread, then continues with sendLFConfig on the main thread.
     */
    private void sendLFConfigAtIndex(int index){
        final OEMInfo libOemInfo = new OEMInfo(oemInfo);
        getLfSenderManager().LFNumAtIndex(index);
        final  int i = index;

        libOemInfo.LFSendCfg = getLfSenderManager().LFNumAtIndex(index);
        new Thread(new Runnable() {
            @Override
            public void run() {

                libData = CmdsManager.getInstance().getSLibData(libOemInfo);

                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        sendLFConfig(i);
                    }
                });
            }
        }).start();

    }
    private BLEFileInfo bleFileInfo;


    /**
     * Header values are the total LF count, then the one-based entry number: index 0 of 2 sends
     * int2HexZero(2), then int2HexZero(1), followed by the entry's own hexes.
     */
    private void sendLFConfig(int index) {
        String num = getLfSenderManager().LFNumAtIndex(index);
        int count = getLfSenderManager().getCount();
        String  LFCountStr = HexUtil.int2HexZero(count);
        String  LFIndexStr = HexUtil.int2HexZero(index + 1);

        List<String> LFNumHexs = BytesHelper.getNumHexs(num);

        if (LFNumHexs.size() == 0) {
            // An entry with no hexes hides the HUD and ends the chain without sending RF.
            LoadingHUD.hideLoading(this);
            return;
        }

        List<String> Numhexs = new ArrayList<>();
        Numhexs.add(LFCountStr);
        Numhexs.add(LFIndexStr);
        Numhexs.addAll(LFNumHexs);
        bleFileInfo = new BLEFileInfo();
        bleFileInfo.timeoutInterval = 2000;
        String lfData = libData.LFData;
        if (TextUtils.isEmpty(lfData)){
            // Missing LF data opens an alert whose confirm closes the activity.
            showDataErrorAlert(getString(R.string.lf_data_error));
            return;
        }
        Log.d("LFData","LFData:"+lfData);
        bleFileInfo.sendBytes = lfData.getBytes();
        List<String> cmdBytes = BytesHelper.getBytesByString("0A,11");
        bleFileInfo.cmdBytes = cmdBytes;
        bleFileInfo.offsetLen = 6;
        bleFileInfo.numHexs = Numhexs;
        bleFileInfo.sendDataToBLE();
        // Recorded after sending so that the 110A handler knows which entry to advance from.
        getLfSenderManager().currentIndex = index;



    }


    /**
     * Uses the libData from the last LF fetch. Empty RF settings skip straight to finishing, and
     * missing RF data opens the closing alert.
     */
    private void sendRFConfig() {
        List<String> RFRecCfgHexs =  BytesHelper.getNumHexs(oemInfo.RfRecCfg);
        if (RFRecCfgHexs.size() == 0) {
            sendConfigFinished();
            return;
        }
        bleFileInfo = new BLEFileInfo();
        bleFileInfo.timeoutInterval = 2000;
        String rfData = libData.RFRecData;
        if (TextUtils.isEmpty(rfData)){
            showDataErrorAlert(getString(R.string.rf_rec_data));
            return;
        }
        bleFileInfo.sendBytes = rfData.getBytes();
        List<String> cmdBytes = BytesHelper.getBytesByString("0B,11");;
        bleFileInfo.cmdBytes = cmdBytes;
        // Offset is 4 here against 6 for LF, which adds the two header values.
        bleFileInfo.offsetLen = 4;
        bleFileInfo.numHexs = RFRecCfgHexs;
        bleFileInfo.sendDataToBLE();
    }

    /**
     * Any failed reply ends the session's upload by hiding the HUD; nothing is retried.
     */
    private void sendFailed(BLEReponseInfo responseInfo) {

        LoadingHUD.hideLoading(this);

    }

    private void sendConfigFinished() {
        LoadingHUD.hideLoading(this);
    }



    @Override
    public View getShadowView() {
        return findViewById(R.id.shadow_view);
    }

    @Override
    public FrameLayout getPopupContainer() {
        return (FrameLayout)findViewById(R.id.popup_container);
    }

    /**
     * Programming and activating share one overlay, so either call showing or hiding it also
     * affects the other.
     */
    @Override
    public void updateProgrammingStatu(boolean isProgramming) {
        if (isProgramming){
            cmdLoadingView.setVisibility(View.VISIBLE);;
        }else{
            cmdLoadingView.setVisibility(View.GONE);;
        }
    }

    @Override
    public void updateActivateStatu(boolean isActivating) {
        if (isActivating){
            cmdLoadingView.setVisibility(View.VISIBLE);;
        }else{
            cmdLoadingView.setVisibility(View.GONE);;
        }
    }

    /**
     * Reads sensor IDs from the activation page at position 0 in mListViews.
     */
    @Override
    public String copyIDAtIndex(int index) {
        return ((ActivationPage) mListViews.get(0)).getSensorIDAtIndex(index);
    }

    /**
     * Passes an activated sensor ID on to the programming page at position 1.
     */
    @Override
    public void onUpdateActivateSensorId(String sensorID,int index) {
        ((ProgrammingPage) mListViews.get(1)).updateActivateSensorId(sensorID,index);
    }

    @Override
    public void onBackPressed() {
        JABasePage page = getCurrentPage();
        if (!page.canExit())
            showAlert();
        else{
            BluetoothControl.getInstance().removeBTListener(this);
            super.onBackPressed();
        }

    }

    /**
     * Not added to dialogList, so closeAllDialg never dismisses it; confirming closes the
     * activity.
     */
    public void showDataErrorAlert(String  message) {
        hideLoading();
        AlertDialog alertDialog = new AlertDialog(this, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(getString(R.string.message));
        alertDialog.setConfirmText(getString(R.string.confirm));
        alertDialog.setMessage(message);
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {

            }

            @Override
            public void confirmBtnClicked() {
                finish();
            }
        };
    }

    private void checkIfShowRemark(){
        // Looks the car up again by the OEM's car_code and shows its remark, if any, in a plain
        // informational dialog.
        CarInfo carInfo = DataManager.getInstance().getCarInfoByCarCode(oemInfo.car_code);
        if (!TextUtils.isEmpty(carInfo.car_remark)){

            showAlert(carInfo.car_remark);

        }
    }


}
