/*
 * Shows a header row followed by one row per Bluetooth device in items. The header and the device
 * rows report back to this adapter through their listener interfaces, and the adapter turns those
 * reports into AddDevicesAdapterListener calls. A connect request becomes the device's index in
 * items, found by matching address, and the header's disconnect button is passed straight through.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.bluecontroller.dataModels.BTDeviceInfo;
import com.elsavik.taibian.viewHolders.AddDeviceCellViewHolder;
import com.elsavik.taibian.viewHolders.AddDevicesHeaderViewHolder;

import java.util.List;

public class AddDevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AddDeviceCellViewHolder.AddDeviceCellViewHolderListener, AddDevicesHeaderViewHolder.AddDevicesHeaderViewHolderListener {
    static final int VIEW_TYPE_HEADER = 0;
    static final int VIEW_TYPE_ITEM = 1;

    private Context mContext;
    private List<BTDeviceInfo> items;

    // listener.
    public AddDevicesAdapterListener listener;
    // connected.
    private boolean connected;

    public AddDevicesAdapter(Context context) {
        mContext = context;
    }

    public int getItemsSize() {
        // Treats a null list like an empty one, so getItemCount still returns 1 for the header.
        if (items == null || items.size() == 0) {
            return 0;
        }
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_add_devices_header_view, parent,false);
            return new AddDevicesHeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_device_item, parent,false);
            return new AddDeviceCellViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            AddDevicesHeaderViewHolder headerViewHolder = (AddDevicesHeaderViewHolder)holder;
            // The listener is reassigned on each bind, so a recycled header always reports to this
            // adapter.
            headerViewHolder.listener = this;
            headerViewHolder.setupViews();
        } else {
            AddDeviceCellViewHolder cellViewHolder = (AddDeviceCellViewHolder)holder;
            // Device rows start at adapter position 1, so position 1 shows items.get(0).
            BTDeviceInfo deviceInfo = items.get(position - 1);
            cellViewHolder.setDeviceInfo(deviceInfo);
            cellViewHolder.listener = this;
        }
    }

    @Override
    public int getItemCount() {
        return getItemsSize() + 1;
    }

    public void updateItems(List<BTDeviceInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<BTDeviceInfo> getItems() {
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    /**
     * Matches on address rather than object identity, so a separate BTDeviceInfo for the same
     * device still finds its row. It returns the first matching index in items, or -1 when nothing
     * matches.
     */
    public int indexOfDeviceInfo(BTDeviceInfo deviceInfo) {
        for (int i = 0; i < items.size(); i++) {
            BTDeviceInfo info = items.get(i);
            if (info.address.equals(deviceInfo.address)) {
                return i;
            }
        }
        return -1;
    }

    // AddDeviceCellViewHolderListener
    @Override
    public void onConnectDevice(BTDeviceInfo deviceInfo) {
        int index = indexOfDeviceInfo(deviceInfo);
        // A device that is no longer in items gives -1 and is ignored, and so is a call when no
        // listener is set.
        if (index != -1) {
            if (listener != null) {
                listener.didSelectedAtIndex(index);
            }
        }
    }

    // set connect status.
    public void setConnected(boolean connected) {
        // Stores the flag and rebinds every row, header included.
        this.connected = connected;
        notifyDataSetChanged();
    }

    // AddDevicesHeaderViewHolderListener
    @Override
    public void onDisconnectBtnClick() {
        if (listener != null) {
            listener.didDisconnectedBtnClick();
        }
    }

    public interface AddDevicesAdapterListener {
        public void didSelectedAtIndex(int index);
        public void didDisconnectedBtnClick();
    }
}
