/*
 * Runs a batch sensor check over Bluetooth and shows the results as a table. Pressing the begin
 * button clears the table, shows a searching HUD, starts the button's loading state and sends a
 * fixed command. Each reply then reaches didReceiveData, which adds one row and stops the loading
 * state once the row count matches the sensor count in the reply. Cancelling from the HUD or
 * through cancelActivate sends a different command and restores the placeholder rows and the idle
 * button.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.adapters.CheckSensorAdapter;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.customViews.LoadingButton;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.huds.SearchingHUD;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.dataModels.BLESensorResponseInfo;
import com.elsavik.taibian.dataModels.CheckSensorInfo;
import com.elsavik.taibian.enums.ButtonState;
import com.elsavik.taibian.interfaces.MenuClickListener;
import com.elsavik.taibian.managers.CmdsManager;
import com.elsavik.taibian.tools.BytesHelper;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class CheckSensorPage extends FrameLayout implements LoadingButton.LoadingButtonListener, View.OnClickListener, MenuClickListener, SearchingHUD.SearchingHUDListener {
    private BatchCheckCell headerCell;
    private RecyclerView recyclerView;
    private CheckSensorAdapter adapter;
    private LoadingButton beginButton;
    private View closeButton;
    /**
     * This flag is true from the start of a check until the first reply arrives or the check is
     * cancelled.
     */
    private boolean isActivating;
    private int updateIndex;
    private int total;
    private TextView titleTV;
    public CheckSensorPage(Context context) {
        super(context);
        initViews(context);
    }

    public CheckSensorPage(Context context, AttributeSet attrs){
        super(context, attrs);
        initViews(context);
    }

    public CheckSensorPage(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * initData must run last because it writes to headerCell, the adapter and titleTV, which are
     * all looked up above.
     */
    private void initViews(Context context){
        View rootView = View.inflate(context, R.layout.view_check_sensor_page, null);
        addView(rootView);

        closeButton = findViewById(R.id.close_container);
        closeButton.setOnClickListener(this);

        beginButton = findViewById(R.id.begin_btn);
        beginButton.setButtonState(ButtonState.STATE_NORMAL);
        beginButton.setButtonTitle(context.getString(R.string.start_check_sensors));
        beginButton.listener = this;

        headerCell = (BatchCheckCell) findViewById(R.id.header_cell);

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        adapter = new CheckSensorAdapter(context);

        recyclerView.setAdapter(adapter);

       titleTV =  (TextView) findViewById(R.id.sensor_title);

        initData();
    }

    /**
     * Builds the idle state: a header row of column labels and 20 empty rows numbered "1" to "20",
     * then the plain title. cancelActivate calls this again to reset the table.
     */
    private void initData(){
        Context context = getContext();

        CheckSensorInfo headerInfo = new CheckSensorInfo();

        headerInfo.psn = context.getString(R.string.psn_code);
        headerInfo.battery = "V";
        headerInfo.bar = "Bar";
        headerInfo.temperature = "℃";
        headerInfo.softVersion = context.getString(R.string.soft_version);
        headerInfo.hardVersion = context.getString(R.string.hard_version);
        headerInfo.index = context.getString(R.string.indexes);

        headerCell.setCheckSensorInfo(headerInfo);

        List<CheckSensorInfo> items = new ArrayList<>();

        for (int i = 0; i < 20; i++) {
            CheckSensorInfo info = new CheckSensorInfo();
            info.itemId = "" + (i + 1);

            items.add(info);
        }

        adapter.updateItems(items);

        updateCount(0);
    }

    /**
     * With a count of 0 only the base title is shown. Otherwise the count text is appended with
     * its "nn" placeholder replaced, so a count of 4 puts "4" in its place.
     */
    private void updateCount(int count){
        Context context = getContext();
        String string = context.getString(R.string.sensor_info);
        if(count != 0){
            String string2 = context.getString(R.string.check_sensor_count);
            string = string + string2.replace("nn", "" + count);
        }
        titleTV.setText(string);
    }


    /**
     * Clears the placeholder rows first so that the size comparison in didReceiveData counts only
     * rows added from replies.
     */
    @Override
    public void touchButtonClick(View button) {
        List<CheckSensorInfo> items = adapter.getItems();
        items.clear();
        adapter.updateItems(items);

        updateCount(0);

        isActivating = true;

        showSearchingHUD();

        Context context = getContext();

        String checking_sensors = context.getString(R.string.checking_sensors);
        beginButton.startLoading(checking_sensors);

        // The hex string is split by BytesHelper, converted to bytes by CmdsManager, sent, and
        // then logged under the "BLE" tag.
        List<String> ori = BytesHelper.getBytesByString("0E,11,00,00");
        byte[] bytes = CmdsManager.getInstance().getBytesByString(ori);
        BluetoothControl.getInstance().sendDataToDevice(bytes);
        HexUtil.printBytes(bytes, "BLE");
    }


    /**
     * Only the close container is registered for clicks here. Closing is left to pageListener, and
     * nothing happens when no listener is set.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == closeButton.getId()){
            if(pageListener != null){
                pageListener.checkSensorPageClose();
            }
        }
    }

    private void setMenuButtonsState(ButtonState state){
        beginButton.setButtonState(state);
    }

    /**
     * Handles one reply. A reply with sensorNum 0 adds no row and shows an alert; any other reply
     * adds one row built from the parsed response.
     */
    public void didReceiveData(BLEReponseInfo info){
        hideSearchingHUD();
        isActivating = false;

        BLESensorResponseInfo responseInfo = new BLESensorResponseInfo(info.receiveData);

        List<CheckSensorInfo> items = adapter.getItems();
        if(responseInfo.sensorNum == 0){
            Context context = getContext();
            String text = context.getString(R.string.sensor_not_detected);
           showAlert(text);
        }else{
            CheckSensorInfo sensorInfo = new CheckSensorInfo();
            sensorInfo.copyFromResponseInfo(responseInfo);

            items.add(sensorInfo);
            adapter.updateItems(items);
        }

        updateCount(responseInfo.sensorNum);

        // With sensorNum 3, the third row makes the size 3 and restores the button title. A zero
        // reply on an empty table also stops loading, because 0 equals 0.
        if(items.size() == responseInfo.sensorNum){
            beginButton.stopLoading(getContext().getString(R.string.start_check_sensors));
        }
    }

    private void showAlert(String content){
        Context context = getContext();
        AlertDialog alertDialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setConfirmText(context.getString(R.string.confirm));
        alertDialog.setMessage(content);
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {}

            @Override
            public void cancelBtnClicked() {}
        };
    }

    /**
     * The HUD is shown through ContextVal's context, not this view's context. This page becomes
     * its listener so the HUD's cancel button reaches onCancelBtnClicked.
     */
    private void showSearchingHUD(){
        Context context = ContextVal.getContext();
        SearchingHUD hudView = SearchingHUD.showHUDWithTitle(context, context.getString(R.string.searching_sensor));
        hudView.listener = this;
    }

    private void hideSearchingHUD(){
        Context context =  ContextVal.getContext();
        SearchingHUD.hideSearchingHUD(context);
    }

    @Override
    public void onCancelBtnClicked() {
        cancelActivate();
    }

    /**
     * Public so the host can abort a check. It hides the HUD, sends the cancel command, rebuilds
     * the placeholder table and returns the button to its idle title.
     */
    public void cancelActivate() {
        hideSearchingHUD();

        isActivating = false;

        List<String> original = BytesHelper.getBytesByString("02,11,00,00");
        byte[] bytes = CmdsManager.getInstance().getBytesByString(original);
        BluetoothControl.getInstance().sendDataToDevice(bytes);


        HexUtil.printBytes(bytes, "BLE SEND");

        initData();

        Context context = ContextVal.getContext();
        beginButton.setButtonState(ButtonState.STATE_NORMAL);
        beginButton.setButtonTitle(context.getString(R.string.start_check_sensors));
    }

    @Override
    public void menuBtnClick(int tag) {
        hideCircleLoading();
        beginButton.setButtonState(ButtonState.STATE_NORMAL);
    }

    private void resetAllLoading(){

    }

    public void showCircleLoading(){
    }

    public void hideCircleLoading(){
    }

    public interface CheckSensorPageListener{
        public void checkSensorPageClose();
    }

    public CheckSensorPageListener pageListener;

    public boolean getIsActivating(){
        return isActivating;
    }


}
