/*
 * Shows a Bluetooth device's display name in a list row and passes taps on the row's connect
 * button to an optional listener, along with the bound device. setDeviceInfo must run before a
 * tap; otherwise the listener receives null, or the previously bound device when the holder is
 * reused.
 */
package com.elsavik.taibian.viewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.bluecontroller.dataModels.BTDeviceInfo;

public class AddDeviceCellViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView nameTV;
    private View connectBtn;
    private BTDeviceInfo deviceInfo;

    public interface AddDeviceCellViewHolderListener {
        void onConnectDevice(BTDeviceInfo deviceInfo);
    }

    public AddDeviceCellViewHolderListener listener;

    public AddDeviceCellViewHolder(@NonNull View itemView) {
        super(itemView);
        initViews(itemView);
    }

    private void initViews(View parentView) {
        nameTV = parentView.findViewById(R.id.name_tv);
        connectBtn = parentView.findViewById(R.id.connect_btn);
        this.connectBtn.setOnClickListener(this);
    }

    /**
     * Keeps the device so that a click reports the item currently bound to this reused row.
     */
    public void setDeviceInfo(BTDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.nameTV.setText(deviceInfo.displayName);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, the click is ignored.
        if (this.listener != null) {
            this.listener.onConnectDevice(deviceInfo);
        }
    }
}
