/*
 * The header row of a device list. It shows the auto-connect switch, the serial number and the
 * Bluetooth connection status, and it handles three buttons. Refresh spins its icon and asks
 * BluetoothControl to refresh the list. The device cell opens BoardInfoActivity, but only while
 * connected. Disconnect is forwarded to the listener. Construction reads the switch state, serial
 * number and logo once from the singletons. The status text, disconnect button and cached flag are
 * set only through setupViews or setConnected, which callers invoke when the connection changes.
 */
package com.elsavik.taibian.viewHolders;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.BoardInfoActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.bluecontroller.tools.BlueDataManager;
import com.elsavik.taibian.customViews.SwitchButton;
import com.elsavik.taibian.managers.DataManager;

public class AddDevicesHeaderViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, SwitchButton.SwitchButtonListener {

    public interface AddDevicesHeaderViewHolderListener {
        void onDisconnectBtnClick();
    }

    private SwitchButton switchButton;
    private TextView psnTV;
    private ImageView connectLogoIV;
    private TextView statusIV;
    private View refreshBtn;
    private View myDeviceCell;
    private View disconnectBtn;

    /**
     * Set only by setConnected, so it stays false after construction until setupViews or
     * setConnected runs. Until then, tapping the device cell shows the not-connected toast.
     */
    private boolean connected;

    public AddDevicesHeaderViewHolderListener listener;

    public AddDevicesHeaderViewHolder(@NonNull View itemView) {
        super(itemView);
        initViews(itemView);
    }

    private void initViews(View headerView) {
        this.switchButton = headerView.findViewById(R.id.switch_btn);
        this.psnTV = headerView.findViewById(R.id.psn_tv);
        this.connectLogoIV = headerView.findViewById(R.id.ble_connect_iv);
        this.statusIV = headerView.findViewById(R.id.status_tv);
        this.refreshBtn = headerView.findViewById(R.id.refresh_btn);
        this.myDeviceCell = headerView.findViewById(R.id.cell_item2);
        this.disconnectBtn = headerView.findViewById(R.id.diconnect_btn);

        this.refreshBtn.setOnClickListener(this);
        this.myDeviceCell.setOnClickListener(this);
        this.disconnectBtn.setOnClickListener(this);
        // The switch reports changes through this public field rather than a click listener.
        this.switchButton.listener = this;

        initData();
    }

    /**
     * Sets the logo from the live connection state, but leaves the status text and disconnect
     * button untouched.
     */
    private void initData() {
        Context context = this.itemView.getContext();
        boolean autoConnectEnable = BlueDataManager.getInstance().getAutoConnectEnable();
        this.switchButton.setChecked(autoConnectEnable);
        String sn = DataManager.getInstance().getSN();
        this.psnTV.setText(sn);

        boolean isConnect = checkConnect();
        int logoId = R.mipmap.img_device_not_connect;
        if (isConnect) {
            logoId = R.mipmap.img_device_connect;
        }
        this.connectLogoIV.setImageResource(logoId);
    }

    public void setupViews() {
        setConnected(BluetoothControl.getInstance().isDeviceConnected());
    }

    @Override
    public void onClick(View v) {
        Context context = this.itemView.getContext();
        // Views are told apart by id. If two of these views shared an id, the first matching
        // branch would win.
        if (v.getId() == this.refreshBtn.getId()) {
            startAnimation();
            BluetoothControl.getInstance().refreshList(context);
        } else if (v.getId() == this.myDeviceCell.getId()) {
            // Checks the cached flag rather than asking BluetoothControl again.
            if (this.connected == false) {
                String showMsg = v.getContext().getString(R.string.bluetooth_not_connected);
                Toast.makeText(v.getContext(), showMsg, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(context, BoardInfoActivity.class);
            context.startActivity(intent);
        } else if (v.getId() == this.disconnectBtn.getId()) {
            if (this.listener != null) {
                this.listener.onDisconnectBtnClick();
            }
        }
    }

    @Override
    public void onSwitchButtonChangeState(SwitchButton button) {
        boolean on = button.isChecked();
        BlueDataManager.getInstance().setAutoConnectEnable(on);
    }

    /**
     * Keeps the status text, disconnect button and logo in step. GONE removes the button from the
     * layout, not just from view.
     */
    public void setConnected(boolean isConnected) {
        Context context = this.itemView.getContext();
        this.connected = isConnected;
        int logoId = R.mipmap.img_device_not_connect;
        if (isConnected) {
            this.statusIV.setText(context.getString(R.string.ble_status_connected));
            this.disconnectBtn.setVisibility(View.VISIBLE);
            logoId = R.mipmap.img_device_connect;
        } else {
            this.statusIV.setText(context.getString(R.string.ble_status_not_connect));
            this.disconnectBtn.setVisibility(View.GONE);
        }
        this.connectLogoIV.setImageResource(logoId);
    }

    /**
     * Gives the same answer as isDeviceConnected.
     */
    private boolean checkConnect() {
        BluetoothControl control = BluetoothControl.getInstance();
        boolean deviceConnected = control.isDeviceConnected();
        if (deviceConnected == false) {
            return false;
        }
        return true;
    }

    private void startAnimation() {
        // Each tap starts a fresh 500 ms full turn. A tap during a running turn starts a second
        // animator on the same rotation property.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.refreshBtn, "rotation", 0f, 360f);
        animator.setDuration(500);

        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(0);
        animator.start();
    }

}
