/*
 * Shows the app version the board reports, keeps the MCU auto-update setting in step with a
 * switch, and starts an update check through UpdateMCUManager when the OK button is pressed. A
 * check needs a connected Bluetooth device; without one, an alert offers to open the
 * device-connection screen. The manager is created lazily and shared by the button handler and the
 * back-press guard, so a hardware back press is ignored while the manager reports an update in
 * progress.
 */
package com.elsavik.taibian;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.customViews.SwitchButton;
import com.elsavik.taibian.customViews.TouchButton;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.dataModels.BoardInfo;
import com.elsavik.taibian.enums.ButtonState;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.managers.UpdateMCUManager;

public class MCUUpdateActivity extends JABaseActivity implements TouchButton.TouchButtonListener , SwitchButton.SwitchButtonListener{

    private TouchButton okButton;
    private TextView contentTV;
    private UpdateMCUManager mcuManager;
    private TextView versionTV;
    private SwitchButton switchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mcu_update);
        keepScreenOn(true);
        initViews();

    }

    private void initViews(){
        CustomNavigationBar naviBar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        naviBar.setTitle(getString(R.string.mcu_update));
        naviBar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                finish();
            }
            @Override
            public void rightButtonClick(View sender) {
            }
        };

        okButton = (TouchButton) findViewById(R.id.ok_btn);
        okButton.listener = this;
        okButton.setButtonTitle(getString(R.string.check_new_version));

        okButton.setButtonState(ButtonState.STATE_NORMAL);

        contentTV = (TextView) findViewById(R.id.content_tv);
        switchButton = (SwitchButton) findViewById(R.id.switch_btn);
        switchButton.listener = this;

        // initData writes to contentTV and switchButton, so it must run only after both are looked
        // up above.
        initData();

    }

    private void initData(){
        // The switch starts from the stored setting, so it shows the saved choice rather than the
        // layout default.
        switchButton.setChecked(SettingManager.getInstance().isMCUAutoUpdate());
        BoardInfo boardInfo = DataManager.getInstance().getBoardInfo();
        // With no board info in DataManager, the text view keeps whatever the layout gave it.
        if (boardInfo != null ){
            contentTV.setText(boardInfo.appVer);
        }
    }

    /**
     * Builds the manager on first use and reuses it after that, so the update check and
     * onBackPressed read the same isUpdating state.
     */
    public UpdateMCUManager getMcuManager(){
        if (mcuManager == null ) {
            mcuManager = new UpdateMCUManager();
        }
        return mcuManager;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void touchButtonClick(View sender) {
        // Only the OK button starts a check; clicks from any other TouchButton routed here are
        // ignored.
        if (sender.getId() == okButton.getId()){
            // Without a connected device no check is started; the user gets the alert instead.
            if (!checkConnect()) {
                showAlert(getString(R.string.request_bluetooth_connect));
                return;
            }

            getMcuManager().startCheckUpdate(1);
        }
    }

    @Override
    public void onSwitchButtonChangeState(SwitchButton sender) {
        // Each toggle is saved at once, so there is nothing to persist in onDestroy.
        boolean isAutoUpdate = sender.isChecked();
        SettingManager.getInstance().setIsMCUAutoUpdate(isAutoUpdate);
    }



    /**
     * Returns true only when BluetoothControl reports a connected device.
     */
    private boolean checkConnect(){
        if (!BluetoothControl.getInstance().isDeviceConnected()){
            return false;
        }
        return true;
    }

    public void showAlert(String message){
        // show() runs before the setters, so the title, button texts and message are applied to a
        // dialog that is already visible.
        AlertDialog alertDialog = new AlertDialog(this,R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(getString(R.string.message));
        alertDialog.setCancelText(getString(R.string.no));
        alertDialog.setConfirmText(getString(R.string.yes));
        alertDialog.setMessage(message);
        alertDialog.listener = new AlertDialog.AlertDialogListener(){

            @Override
            public void confirmBtnClicked() {
                // Confirming opens AddDevicesActivity on top of this screen; cancelling only
                // dismisses, as far as this listener goes.
                gotoConnect();
            }

            @Override
            public void cancelBtnClicked() {

            }
        };
    }

    private void gotoConnect(){
        Intent intent = new Intent(this, AddDevicesActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back presses are dropped while an update is running; the navigation bar's left button
        // still calls finish() directly.
        if (!getMcuManager().getIsUpdating()){
            super.onBackPressed();
        }
    }

}
