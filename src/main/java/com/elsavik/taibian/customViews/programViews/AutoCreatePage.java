/*
 * A full-screen overlay that slides up over the activity's decor view and tracks a header row plus
 * twenty numbered programming rows. The header shows the current menu ID, which changes when a
 * local popup-menu broadcast arrives. Bluetooth replies come in through didReceiveData and are
 * routed by request command. Each reply updates the step, progress or process fields of the rows,
 * then refreshes the adapter. Outgoing frames are built as lists of hex byte strings in a fixed
 * field order, turned into bytes by CmdsManager and sent through BluetoothControl, while alerts
 * and a searching HUD show or stop the sequence.
 */
package com.elsavik.taibian.customViews.programViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.adapters.AutoCreateAdapter;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.huds.LoadingHUD;
import com.elsavik.taibian.customViews.huds.SearchingHUD;
import com.elsavik.taibian.dataModels.BLEFileInfo;
import com.elsavik.taibian.dataModels.BLEProgramResponseInfo;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.dataModels.BLESensorCheckResponseInfo;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.dataModels.ErrorInfo;
import com.elsavik.taibian.dataModels.MenuItemInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.dataModels.ProgrammingInfo;
import com.elsavik.taibian.enums.ProgrammingStep;
import com.elsavik.taibian.enums.SensorProgramProcess;
import com.elsavik.taibian.managers.BinDataManager;
import com.elsavik.taibian.managers.BinFileManager;
import com.elsavik.taibian.managers.CmdsManager;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.tools.BytesHelper;
import com.elsavik.taibian.tools.CommonUtil;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.DeviceUtil;
import com.elsavik.taibian.tools.HexUtil;
import com.elsavik.taibian.tools.ImpactEffectHelper;
import com.elsavik.taibian.tools.MainHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own close-button listener, bin-download callback and searching-HUD listener, so each
 * of those events lands in the programming methods below.
 */
public class AutoCreatePage extends FrameLayout implements View.OnClickListener, BinFileManager.BinFileManagerListener, SearchingHUD.SearchingHUDListener {

    private final static String[] hexArray = {"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f"};

    private ConstraintLayout containerLayout;
    private View backgroundView;
    private View closeButton;

    /**
     * Replaced by each sendSensor call; 7001 replies are handed to it to decide whether a chunk
     * was accepted.
     */
    private BLEFileInfo bleFileInfo;
    private View coverView;
    private RecyclerView recyclerView;
    /**
     * Set on the first changed layout so the slide-in plays once per page and not on every
     * relayout.
     */
    private boolean isShow;

    private AutoCreateCell headerCell;
    private AutoCreateAdapter adapter;

    private BinFileManager binFileManager;

    /**
     * Running byte count that grows by 255 for each accepted 7001 reply and feeds the progress
     * fraction.
     */
    private int sentFileSize = 0;
    private int fileIndex = 0;
    private boolean isPrograming;
    /**
     * Number of leading rows that the step, progress, error and confirm updates touch; each loop
     * runs from row 0 up to this count minus one.
     */
    private int countOfPrograming = 0;
    private int testCount = 0;
    private LocalBroadcastManager localBroadcastManager;
    private String idHexString;
    private String binFilePath;
    private String programingSensorId;
    /**
     * Client code bytes followed by the two random bytes of the last version-check frame, saved
     * after that frame is sent.
     */
    private List<String> encryptionHex;
    /**
     * Last 7006 reply; showSensorNumAlert reads its sensorNum and checkHand reads its sensorHw.
     */
    private BLESensorCheckResponseInfo sensorCheckResponseInfo;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Snapshot taken in willStartSensorProgram; it supplies the firmware version, ID length and
     * head, and the oem used for downloads, so it must be set before any frame builder or download
     * runs.
     */
    private OEMInfo oemInfo;
    private String displayIDString;

    public interface AutoCreatePageListener{
        void autoCreatePageClose();
        void autoCreatePageDestroy();
    }

    public AutoCreatePageListener createPageListener;


    public AutoCreatePage(Context context) {
        super(context);

        initViews(context);
    }

    public AutoCreatePage(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public AutoCreatePage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    /**
     * Inflates the layout with no parent and adds it as this view's child, so the later
     * findViewById calls on this search that tree. The adapter must be attached before initData
     * fills it.
     */
    private void initViews(Context context){
        View view = View.inflate(context, R.layout.view_auto_create_page, null);
        this.addView(view);

        backgroundView = view.findViewById(R.id.background_view);
        containerLayout = view.findViewById(R.id.main_container);

        closeButton = findViewById(R.id.close_container);
        closeButton.setOnClickListener(this);

        headerCell = findViewById(R.id.header_cell);
        recyclerView = findViewById(R.id.recycle_view);
        adapter = new AutoCreateAdapter(getContext());
        recyclerView.setAdapter(adapter);

        coverView = findViewById(R.id.content_view);

        initData();
    }

    /**
     * The header row gets itemId -1 to keep it apart from the list rows, which are numbered from
     * 0.
     */
    private void initData(){
        ProgrammingInfo h = new ProgrammingInfo();
        h.itemId = -1;
        h.title = "";

        SettingManager settingManager = SettingManager.getInstance();
        h.id = settingManager.current_menu_id;

        Context context = getContext();
        h.psn = context.getString(R.string.psn_code);
        headerCell.setProgrammingInfo(h);


        // count is incremented between the two assignments, so itemId 0 gets title "1" and itemId
        // 19 gets title "20".
        List<ProgrammingInfo> items = new ArrayList<>();
        int count = 0;
        while (count<20){
            ProgrammingInfo p = new ProgrammingInfo();
            p.itemId = count;
            count = count + 1;
            p.title = "" + count;
            p.id = "";
            p.psn = "";

            items.add(p);
        }

        adapter.updateItems( items);
    }

    /**
     * Writes the i-th id into the i-th existing row and sets its psn to N/A; rows past the list
     * keep their values. Passing more ids than there are rows makes items.get throw
     * IndexOutOfBoundsException.
     */
    public void setSensorIds(List<String> sensorIds){
        List<ProgrammingInfo> items = adapter.getItems();
        for (int i=0 ; i<sensorIds.size(); i++){
            ProgrammingInfo p = items.get(i);
            p.id = sensorIds.get(i);
            p.psn = "N/A";
        }
        adapter.updateItems(items);
    }

    /**
     * Casts the Context to Activity, so the page must be created with an Activity context or this
     * throws ClassCastException.
     */
    private ViewGroup getMainView(){
        View view = ((Activity)getContext()).getWindow().getDecorView();

        return (ViewGroup)view;
    }

    /**
     * Attaches at full size to the decor view. The slide-in cannot start here because heights are
     * still zero, so onLayout starts it once sizes are known.
     */
    public void show(){
        ViewGroup view = getMainView();
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(this);
    }

    /**
     * Waits for a changed layout because the animation needs real container and page heights;
     * isShow keeps later layouts from replaying it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed && !isShow){
            isShow = true;

            showAnimation();
        }
    }

    /**
     * Example: with a 2000 px page and an 800 px container, the container moves from 2000 to 1200
     * while the dim layer fades from 0 to 0.3 alpha.
     */
    private void showAnimation(){
        int containerHeight = containerLayout.getHeight();
        int pageHeight = this.getHeight();

        AnimatorSet set = new AnimatorSet();
        // This slides the container from just below the view (translationY pageHeight) up until its bottom
        // edge meets this view's bottom edge (pageHeight - containerHeight).
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(containerLayout, "translationY", pageHeight, pageHeight - containerHeight);
        ObjectAnimator alphaAnimator =  ObjectAnimator.ofFloat(backgroundView, "alpha",0f,0.3f);
        set.setInterpolator(new DecelerateInterpolator());
        set.playTogether(translationAnimator, alphaAnimator);

        set.start();
    }

    /**
     * Plays the reverse slide. The fade starts from the current alpha, so a close during the
     * fade-in does not jump back to 0.3.
     */
    private void hideAnimation(){
        int containerHeight = containerLayout.getHeight();
        int pageHeight = this.getHeight();
        float alpha = backgroundView.getAlpha();

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(containerLayout, "translationY", pageHeight - containerHeight, pageHeight);
        ObjectAnimator alphaAnimator =  ObjectAnimator.ofFloat(backgroundView, "alpha", alpha, 0f);
        set.setInterpolator(new DecelerateInterpolator());
        set.playTogether(translationAnimator, alphaAnimator);

        set.start();

        // Removal waits for the end of the slide so the panel stays visible while it moves out.
        // Detaching then triggers onDetachedFromWindow, which unregisters the broadcast receiver.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                 animationFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void animationFinished(){
        ViewGroup v = getMainView();
        v.removeView(this);
    }

    /**
     * Returns the first checked row, or null when no row is checked.
     */
    private ProgrammingInfo getCurrentProgrammingInfo(){
        List<ProgrammingInfo> items = adapter.getItems();
        ProgrammingInfo i = null ;
        for (int j=0; j<items.size(); j++ ){
            ProgrammingInfo p = items.get(j);
            if (p.checked){
                 i = p;
                 break;
            }
        }

        return i;
    }

    /**
     * Returns the position of the first checked row, or -1 when none is checked.
     */
    private int getCurrentIndex(){
        List<ProgrammingInfo> items = adapter.getItems();
        int index = -1;
        for (int i=0; i<items.size(); i++){
            ProgrammingInfo p = items.get(i);
            if (p.checked){
                index =  i;
                break;
            }
        }

        return index;
    }

    /**
     * Leaves exactly the target row checked. A target outside 0..size-1 unchecks every row.
     */
    private void setCurrentIndex(int targetIndex){
        List<ProgrammingInfo> items = adapter.getItems();
        for(int i=0; i<items.size(); i++){

            ProgrammingInfo p = items.get(i);
            if (i==targetIndex){
                p.checked = true;
            }else {
                p.checked = false;
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Gives the first countOfPrograming rows the failed step and the same error object.
     */
    private void updateCurrentProgrammingErrorInfo(ErrorInfo info){
        List<ProgrammingInfo> items = adapter.getItems();

        for (int i=0; i< countOfPrograming; i++ ){
            ProgrammingInfo p = items.get(i);
            p.programmingStep = ProgrammingStep.STEP_SEND_FAILED;
            p.errorInfo = info;


        }

        adapter.notifyDataSetChanged();
        updateIsPrograming(false);
    }

    /**
     * Applies one shared progress fraction to every active row, refreshing the adapter after each
     * row.
     */
    private void updateCurrentProgrammingProgress(float progress){
        List<ProgrammingInfo> items = adapter.getItems();

        for (int i=0; i< countOfPrograming; i++ ){
            ProgrammingInfo p = items.get(i);
            p.programmingStep = ProgrammingStep.STEP_SEND_PROGRESS;
            p.progress = progress;

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves the active rows to the request step before any reply arrives.
     */
    private void updateBeginProgrammingStep(){
        for (int i=0; i< countOfPrograming; i++ ){
            ProgrammingInfo p = adapter.getItems().get(i);
            p.programmingStep = ProgrammingStep.STEP_SEND_REQUEST;
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        removeNotifications();
    }

    /**
     * Ties registration to window attachment, so a page that is removed and shown again registers
     * a fresh receiver.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        addNotifications();
    }

    /**
     * A non-null localBroadcastManager marks the receiver as registered, which stops a second
     * registration.
     */
    private void addNotifications(){
        if (localBroadcastManager==null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            IntentFilter filter1 = new IntentFilter("kPopupMenuSelectedNotification");
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String json = intent.getStringExtra("popup_menu");
                    didReceiveNotification(json);
                }
            };
            localBroadcastManager.registerReceiver(broadcastReceiver, filter1);
        }
    }

    /**
     * Acts only on AutoCreate popup messages whose unit is the ID type. The index picks an entry
     * from the menu item IDs, and its title becomes both the saved current menu id and the header
     * id.
     */
    private void didReceiveNotification(String json){
        try {
            JSONObject object = new JSONObject(json);
            int type = object.getInt("type");
            if (type == SettingManager.kPopupMenu_Type_Program_AutoCreate){
                int unit = object.getInt("unit");
                int index = object.getInt("index");
                if (unit == SettingManager.kUnit_Type_ID){
                    MenuItemInfo info = SettingManager.getInstance().getMenuItemIDs().get(index);

                    SettingManager.getInstance().current_menu_id = info.title;

                    ProgrammingInfo h = headerCell.getProgrammingInfo();
                    h.id = info.title;
                    headerCell.setProgrammingInfo(h);
                    adapter.notifyDataSetChanged();
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Nulls the manager after unregistering so a later attach registers again.
     */
    private void removeNotifications(){
        if (localBroadcastManager!=null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            localBroadcastManager = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == closeButton.getId()){
            hideAnimation();
        }
    }

    /**
     * Entry point for Bluetooth replies; all routing happens in handleResponse.
     */
    public void didReceiveData(BLEReponseInfo info){
           handleResponse(info);


    }

    private void handleResponse(BLEReponseInfo info){
        // Only these five response commands are handled; any other requestCmd is dropped before
        // the replies below, which read 7003 and 7004 as a BLEProgramResponseInfo and 7006 as a
        // BLESensorCheckResponseInfo.
        boolean isCmdRight = (info.requestCmd.equals("7001") || info.requestCmd.equals("7003") || info.requestCmd.equals("7004") || info.requestCmd.equals("7006") || info.requestCmd.equals("700f"));
        if (!isCmdRight){
            return;
        }

        // A 7003 reply carries the device's current step, which becomes sensorProgramProcess on
        // every active row.
        if (info.requestCmd.equals("7003")){
            BLEProgramResponseInfo checkInfo = new BLEProgramResponseInfo(info.receiveData);
            updateUI(checkInfo.step);
        }else if(info.requestCmd.equals("7001")){
            // Progress is sentFileSize divided by the screen width minus 54 dp in pixels, capped
            // at 0.99. Example: 1080 px wide at density 3 gives 1080 - 162 = 918. After three
            // replies, 765/918 ≈ 0.83; after four, 1020/918 exceeds 1 and becomes 0.99.
            boolean isSuccess = bleFileInfo.handleContentResponse(info.requestCmd);
            if (isSuccess){
                sentFileSize = sentFileSize + 255;
                float f = 0;
                f = sentFileSize*1.0f/(SettingManager.getInstance().getScreenWidth() - ContextVal.dp2px(54)) ;

                if (f>=1){

                    f = 0.99f;

                }
                updateCurrentProgrammingProgress(f );
            }
        }else if(info.requestCmd.equals("7004")){
            //confirm info
            BLEProgramResponseInfo confirmInfo = new BLEProgramResponseInfo(info.receiveData);
            // Only a successful confirm marks the rows as confirmed and moves the selection on. A
            // failed confirm changes nothing.
            if (confirmInfo.isConfirmSuccess()){


                List<ProgrammingInfo> items = adapter.getItems();

                for (int i=0; i< countOfPrograming; i++ ){
                    ProgrammingInfo p = items.get(i);
                    p.programmingStep = ProgrammingStep.STEP_SEND_CONFIRM_SUCCESS;

                    adapter.notifyDataSetChanged();
                }

                moveNext();
                insertStatistic();

            }

        }else if(info.requestCmd.equals("7006")){
            //check sensor
            handleSensorResponse(new BLESensorCheckResponseInfo(info.receiveData));
        }
    }

    /**
     * Programming goes on only when exactly one sensor was found. A count of zero, or of more than
     * one, stops and shows an alert instead.
     */
    private void handleSensorResponse(BLESensorCheckResponseInfo info){

        sensorCheckResponseInfo = info;
        if (info.sensorNum != 1){
            showSensorNumAlert();
            return;
        }
        sendInfo();
    }

    /**
     * Stores the device's raw step code on each active row.
     */
    private void updateUI(int process){
        List<ProgrammingInfo> items = adapter.getItems();
        for (int i=0; i< countOfPrograming; i++ ){
            ProgrammingInfo p = items.get(i);
            p.sensorProgramProcess = process;

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true on the search-sensor step, and for hardware that isSensor88 rejects, also on
     * the Pacific step. It needs sensorCheckResponseInfo from an earlier 7006 reply.
     */
    private boolean checkHand(BLEProgramResponseInfo info){
        boolean isPop = false;
        if (DeviceUtil.isSensor88(sensorCheckResponseInfo.sensorHw)){
            if (info.step == SensorProgramProcess.ProgramSearchSensor.getCode()){
                isPop = true;
            }
        }else {
            if (info.step == SensorProgramProcess.ProgramSearchSensor.getCode()
                    || info.step == SensorProgramProcess.ProgramPacific.getCode()){
                isPop = true;
            }
        }

        return isPop;
    }

    /**
     * The dialog is shown first and its texts are set afterwards.
     */
    public void showAlert(String msg){
        Context context = getContext();
        AlertDialog alertView = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertView.show();
        alertView.setTitle(context.getString(R.string.message));
        alertView.setConfirmText(context.getString(R.string.confirm));
        alertView.setMessage(msg);
    }

    /**
     * Both listener bodies are empty, so neither button starts further action from this page.
     */
    public void showCountAlert(String msg){
        Context context = getContext();
        AlertDialog alertView = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertView.show();
        alertView.setTitle(context.getString(R.string.message));
        alertView.setCancelText(context.getString(R.string.cancel));
        alertView.setConfirmText(context.getString(R.string.confirm));
        alertView.setMessage(msg);

        alertView.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
            }

            @Override
            public void cancelBtnClicked() {

            }
        };
    }

    private void resetAllItems(){
        List<ProgrammingInfo> items = adapter.getItems();
        for (int i=0; i<items.size(); i++){
            ProgrammingInfo p = items.get(i);
            p.resetValues();
        }
    }

    /**
     * Stores the ID for the later start frame, snapshots the OEM info, shows the searching HUD and
     * sends the version check. Its 7006 reply continues the sequence through handleSensorResponse.
     */
    private void willStartSensorProgram(String id){

        idHexString = id;

        oemInfo =  DataManager.getInstance().currentOEMInfo;
        updateProgramingStatus(true);

        sensorVerCheck();
    }

    /**
     * Frame order is command head, length field, firmware version bytes, client code bytes, then
     * two random bytes.
     */
    private void sensorVerCheck(){
        ClientInfo info = DataManager.getInstance().getClientInfo();
        String clientCode = info.client_code;

        List<String> cmdHead = BytesHelper.getBytesByString("0F,11");
        List<String> sw = BytesHelper.getNumHexs( oemInfo.SensorFw);
        List<String> num = BytesHelper.getBytesStringByLen(6,true);
        List<String> dataLen = BytesHelper.getBytesStringByLen(6,true);
        List<String> client = BytesHelper.getBytesByString(clientCode);
        List<String> randomNum = getRandomCode();
        List<String> content = new ArrayList<>();
        content.addAll(cmdHead);
        content.addAll(dataLen);
        content.addAll(sw);
        content.addAll(client);
        content.addAll(randomNum);

        byte[] bytes = CmdsManager.getInstance().getBytesByString(content);


        BluetoothControl.getInstance().sendDataToDevice(bytes);

        HexUtil.printBytes(bytes,"BLE");

        // Records the client and random bytes after sending; each call replaces the previous list.
        encryptionHex = new ArrayList<>();
        encryptionHex.addAll(client);
        encryptionHex.addAll(randomNum);
    }

    /**
     * Draws two values between bounds 0 and 255 and formats each as a zero-padded hex byte string,
     * giving a two-byte random code.
     */
    List<String> getRandomCode(){
        int low = 0;
        int high = 255;
        int num1 = CommonUtil.getRandomNumber(low, high);
        int num2 = CommonUtil.getRandomNumber(low, high);

        String s1 = HexUtil.int2HexZero(num1);
        String s2 = HexUtil.int2HexZero(num2);
        List<String> result = new ArrayList<>();
        result.add(s1);
        result.add(s2);

        return result;
    }


    /**
     * Returns the first checked row or null. The senders, cancel and failure paths below all need
     * a checked row.
     */
    private ProgrammingInfo getCheckItem(){

        List<ProgrammingInfo> items = adapter.getItems();

        ProgrammingInfo target = null;
        for (ProgrammingInfo p:
             items) {
            if (p.checked){
                target = p;
                break;
            }
        }

        return target;
    }

    /**
     * Resets the checked row to the request step with zero progress before the bin data is loaded.
     */
    private void sendSensor(){
        ProgrammingInfo info  = getCheckItem();
        info.programmingStep = ProgrammingStep.STEP_SEND_REQUEST;
        info.progress = 0;

        adapter.notifyDataSetChanged();

        BinDataManager manager = BinDataManager.getInstance();
        byte[] bytes = manager.getBindData(getContext(), binFilePath);
        List<String> num = BytesHelper.getNumHexs(oemInfo.SensorFw);
        // An empty firmware version returns early, before any BLEFileInfo is made, and leaves the
        // row at the request step.
        if (num.size() == 0){
            return;
        }

        List<String> cmds = BytesHelper.getBytesByString("0D,11");

       // The checksum covers the whole bin data and is passed to BLEFileInfo with the bytes.
       List<String> checkSum = CmdsManager.getInstance().getBinCheckSum(bytes);

       // Replacing bleFileInfo routes the following 7001 replies to this transfer; BLEFileInfo
       // does the chunked sending itself.
       BLEFileInfo fileInfo = new BLEFileInfo();
       bleFileInfo = fileInfo;
       fileInfo.sendBytes = bytes;
       fileInfo.cmdBytes = cmds;
       fileInfo.offsetLen = 5;
       fileInfo.numHexs = num;
       fileInfo.isBin = true;
       fileInfo.checkSum = checkSum;
       fileInfo.sendDataToBLE();

    }

    /**
     * Once the bin transfer is done, the ID stored by willStartSensorProgram is sent in the start
     * frame.
     */
    private void sendBinFinished(){

        startSensorProgram(idHexString);
    }

    /**
     * Sends the command head followed by two zero status bytes.
     */
    private void sensorProgramContirm(){
        List<String> abnormalStatus = new ArrayList<>();
        abnormalStatus.add("00");
        abnormalStatus.add("00");

        List<String> cmdHead = BytesHelper.getBytesByString("06,11");

        List<String> sendHex = new ArrayList<>();

        sendHex.addAll(cmdHead);
        sendHex.addAll(abnormalStatus);

        byte[] bytes = CmdsManager.getInstance().getBytesByString(sendHex);
        BluetoothControl.getInstance().sendDataToDevice(bytes);

        HexUtil.printBytes(bytes, "BLE SEND");
    }

    /**
     * Frame order is head, length, version, ID length, ID head, mode and ID bytes. The length is
     * the ID byte count plus 5, so four ID bytes give 9. SensorIdLength is parsed as decimal, so
     * "10" becomes the one-byte hex for 10, and a non-numeric value throws NumberFormatException.
     */
    private void startSensorProgram(String id){

        String idLengthHex = HexUtil.int2HexZero(Integer.parseInt(oemInfo.SensorIdLength));
        String idLengthHead = oemInfo.SensorIdHead;
        String modeString  = getModeByIdString(id);

        List<String> cmdHead = BytesHelper.getBytesByString("03,11");
        List<String> version = BytesHelper.getNumHexs(oemInfo.SensorFw);
        List<String> idBytes = BytesHelper.getIdHexs(id);

        List<String> lenHex = BytesHelper.getBytesStringByLen(idBytes.size() + 5, true );

        List<String> content = new ArrayList<>();
        content.addAll(cmdHead);
        content.addAll(lenHex);
        content.addAll(version);
        content.add(idLengthHex);
        content.add(idLengthHead);
        content.add(modeString);
        content.addAll(idBytes);

        byte[] bytes = CmdsManager.getInstance().getBytesByString(content);

        BluetoothControl.getInstance().sendDataToDevice(bytes);

        HexUtil.printBytes(bytes, "BLE");

    }



    private void programFailed(){
        ImpactEffectHelper.getInstance().playFailed();
    }

    /**
     * Creates the manager on first use and sets this page as its listener, so download results
     * arrive in onDownloadCompleted.
     */
    public BinFileManager getBinFileManager(){
        if (binFileManager==null) {
            binFileManager = new BinFileManager();
            binFileManager.listener = this;
        }
        return binFileManager;
    }

    /**
     * Shows a loading HUD that stays up until onDownloadCompleted hides it.
     */
    private void downloadBinFile(int offset){
        Context context = getContext();
        LoadingHUD.showLoadingWithTitle(context, context.getString(R.string.loading));

        getBinFileManager().startGetBinFile(oemInfo.oem, offset);
    }

    /**
     * On success the path is stored before sendSensor reads it. On failure the checked row is
     * marked failed with the error text.
     */
    @Override
    public void onDownloadCompleted(boolean isSuccess, String binPath, String error){
        LoadingHUD.hideLoading(getContext());

        if (isSuccess){
            this.binFilePath = binPath;

            sendSensor();
        }else {
            programStrongFailed(SensorProgramProcess.ProgramFailedWithMsg.getCode(), error);
        }
    }

    private void sendInfo(){
        sendSensor();
    }

    /**
     * A sensorNum of 0 or above 1 picks a message; a negative value leaves it empty. Confirm sends
     * the version check again, and cancel resets the checked row.
     */
    private void showSensorNumAlert(){
        String message = "";
        Context context = getContext();
        if (sensorCheckResponseInfo.sensorNum == 0){
            message = context.getString(R.string.sensor_not_check);
        }else if (sensorCheckResponseInfo.sensorNum > 1){
            message = context.getString(R.string.sensor_beyond_check);
        }

        AlertDialog alertView = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertView.show();
        alertView.setTitle(context.getString(R.string.message));
        alertView.setCancelText(context.getString(R.string.cancel));
        alertView.setConfirmText(context.getString(R.string.confirm));
        alertView.setMessage(message);

        alertView.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                confirmRetry();
            }

            @Override
            public void cancelBtnClicked() {
                cancelBtcClick();
            }
        };
    }

    /**
     * Clears the checked row's step and process and replaces its psn with the current time in
     * milliseconds as text, then hides the searching HUD.
     */
    private void cancelBtcClick(){
        ProgrammingInfo checkItem = getCheckItem();
        checkItem.programmingStep = ProgrammingStep.STEP_NONE;
        checkItem.sensorProgramProcess = 0;

        Calendar cal = Calendar.getInstance();
        long time = cal.getTimeInMillis();

        checkItem.psn = "" +time;
        adapter.notifyDataSetChanged();
        updateProgramingStatus(false);
    }

    private void confirmRetry(){
        sensorVerCheck();
    }

    /**
     * Sends the fixed cancel frame before marking the checked row as user-cancelled and hiding the
     * HUD.
     */
    public void cancelProgram(){
        List<String> strings = BytesHelper.getBytesByString("04,11,00,00");
        byte[] bytes = CmdsManager.getInstance().getBytesByString(strings);
        BluetoothControl.getInstance().sendDataToDevice(bytes);

        HexUtil.printBytes(bytes,"BLE SEND");

        ProgrammingInfo checkItem = getCheckItem();
        checkItem.programmingStep = ProgrammingStep.STEP_SEND_USER_CANCEL;
        checkItem.sensorProgramProcess = SensorProgramProcess.ProgramUserCancel.getCode();
        adapter.notifyDataSetChanged();
        updateProgramingStatus(false);
    }

    /**
     * Marks the checked row failed with the given process code and message, hides the HUD and
     * plays the failure effect.
     */
    private void programStrongFailed(int process, String errorMsg){

        ProgrammingInfo checkItem = getCheckItem();
        checkItem.programmingStep = ProgrammingStep.STEP_SEND_FAILED;
        checkItem.sensorProgramProcess = process;
        checkItem.errMsg = errorMsg;
        adapter.notifyDataSetChanged();
        updateProgramingStatus(false);
        programFailed();
    }


    private void insertStatistic(){

    }

    /**
     * Uses the global ContextVal context rather than this page's. Because this page is the
     * listener, the HUD's cancel button reaches cancelProgram.
     */
    private void showSearchingHUD(){
        Context context = ContextVal.getContext();
        SearchingHUD.showHUDWithTitle(context, context.getString(R.string.searching_sensor)).listener = this;
    }

    private void hideSearchingHUD(){
        Context context = ContextVal.getContext();
        SearchingHUD.hideSearchingHUD(context);
    }

    @Override
    public void onCancelBtnClicked() {
        cancelProgram();
    }

    /**
     * Posts the selection move 100 ms later on the main handler, after the confirm refresh.
     */
    private void moveNext(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                didMoveNext();
            }
        };
        MainHandler.getInstance().postDelayed(runnable, 100);
    }

    /**
     * Moves the check to the next row. With no checked row, or with the last row checked, nothing
     * changes.
     */
    private void didMoveNext(){
        int index = getCurrentIndex();

        if (index!=-1){
            int target = index + 1;
            List<ProgrammingInfo> items = adapter.getItems();

            if ( target < items.size()){
                for (int i = 0; i<items.size(); i++){
                    ProgrammingInfo p = items.get(i);
                    if (i == target){
                        p.checked = true;
                    }else {
                        p.checked = false;
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Confirm sends the cancel frame; the cancel button does nothing further.
     */
    private void showQuitAlert(){
        Context context = ContextVal.getContext();
        AlertDialog alertView = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertView.show();
        alertView.setTitle(context.getString(R.string.message));
        alertView.setCancelText(context.getString(R.string.cancel));
        alertView.setConfirmText(context.getString(R.string.confirm));
        alertView.setMessage(context.getString(R.string.quit_programming));

        alertView.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                cancelProgram();
            }

            @Override
            public void cancelBtnClicked() {

            }
        };
    }

    public boolean getIsPrograming(){
        return isPrograming;
    }

    private void updateIsPrograming(boolean isPrograming){

    }

    /**
     * Pairs the programming flag with the searching HUD: true shows it, false hides it.
     */
    private void updateProgramingStatus(boolean isPrograming){
        if (isPrograming){
            updateIsPrograming(true);
            showSearchingHUD();
        }else {
            updateIsPrograming(false);
            hideSearchingHUD();
        }
    }

    /**
     * Returns "00" for every ID; this is the mode byte of the start frame.
     */
    private String getModeByIdString(String idString){
        String result = "00";

        return result;
    }

}
