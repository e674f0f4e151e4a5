/*
 * A RecyclerView adapter for a system settings list whose rows are given as titles; the row
 * position decides what each row shows and does. Row 0 shows the chosen server and opens a server
 * picker, row 1 opens the program log screen, and row 2 shows the device sleep time and opens a
 * sleep picker when Bluetooth is connected. Both pickers are CustomActionSheets whose first entry
 * is a title that cannot be selected, so a chosen index is reduced by one to reach the backing
 * list. Sleep time is read and written by sending command bytes over BluetoothControl and showing
 * a loading HUD. The host passes replies to receiveReponseInfo, which hides the HUD, updates
 * sleepingValue and redraws row 2.
 */
package com.elsavik.taibian.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.ProgramLogsActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.customViews.actionsheet.CustomActionSheet;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.huds.LoadingHUD;
import com.elsavik.taibian.dataModels.ActionSheetItem;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.dataModels.ServerInfo;
import com.elsavik.taibian.dataModels.SleepingInfo;
import com.elsavik.taibian.interfaces.CellSelectedListener;
import com.elsavik.taibian.managers.CmdsManager;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.tools.BytesHelper;
import com.elsavik.taibian.tools.HexUtil;
import com.elsavik.taibian.viewHolders.UpdateCommonViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SystemSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements UpdateCommonViewHolder.UpdateCommonViewHolderLisenter{
    private Context mContext;
    /**
     * Row titles; their positions must match the fixed roles 0, 1 and 2 used in onBindViewHolder
     * and didSelectedWithTag.
     */
    private List<String> items;
    /**
     * Null until updateServerList runs; while it is null the server picker is not shown.
     */
    private List<ServerInfo> serverInfos;
    private List<SleepingInfo> sleepingInfos;
    /**
     * The sleep option picked in the sheet; receiveReponseInfo commits its value only when a
     * successful "100B" reply arrives.
     */
    private SleepingInfo sleepingInfo;
    /**
     * Last confirmed sleep value: 10, 20, 30, or -2 for never. It stays 0 until a reply sets it,
     * and row 2 shows an empty string for 0.
     */
    private int sleepingValue;

    private ServerInfo mServerInfo;

    public SystemSettingAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.cell_update_common, parent, false);
            return new UpdateCommonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UpdateCommonViewHolder updateCommonViewHolder = (UpdateCommonViewHolder) holder;
        String itemTitle = items.get(position);
        updateCommonViewHolder.setTitle(itemTitle);
        updateCommonViewHolder.cellLisenter = this;
        // Only rows 0 and 2 get content text; row 0 keeps whatever the view holder shows until
        // mServerInfo is set.
        if (position == 0){
            if (mServerInfo != null){
                updateCommonViewHolder.setContent(mServerInfo.name);
            }
        } else if (position == 2) {
            updateCommonViewHolder.setContent(getSleepingByValue(this.sleepingValue));
        }
        // The position tag comes back as a String in didSelectedWithTag and is parsed to choose
        // the action.
        updateCommonViewHolder.setTag(""+position);

    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public void updateItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<String> getItems() {
        return this.items;
    }

    private List<ActionSheetItem> getActionSheetItems() {
        // A null result tells showServerActionSheet not to open the sheet because no server list
        // has been loaded yet.
        if (serverInfos == null){
            return null;
        }
        List<ActionSheetItem> actionSheetItems = new ArrayList<>();
        // Header entry at sheet index 0; selectServerActionSheetAtIndex depends on it being there
        // when it subtracts one.
        ActionSheetItem actionSheetItem = new ActionSheetItem();
        actionSheetItem.logoId = 0;
        actionSheetItem.title = mContext.getString(R.string.select_server);
        actionSheetItem.textColorId = mContext.getColor(R.color.common_dark_color);
        actionSheetItem.canSelected = false;
        actionSheetItems.add(actionSheetItem);
        ServerInfo selectedServer = DataManager.getInstance().getServerInfo();
        for (int i = 0; i < serverInfos.size(); i++) {
            ServerInfo serverinfo = serverInfos.get(i);
            ActionSheetItem item = new ActionSheetItem();
            item.logoId = 0;
            item.title = serverinfo.name;
            item.textColorId = mContext.getColor(R.color.common_dark_color);
            item.canSelected = true;
            // The stored server is matched by name here, but updateServerList matches it by index.
            if (selectedServer != null){
                if (serverinfo.name.equals(selectedServer.name)) {
                    item.checked = true;
                }
                else {
                    item.checked = false;
                }
            }
            else {
                // With no stored server, the first server is shown as checked, which matches the
                // default that updateServerList picks.
                if (i == 0) {
                    item.checked = true;
                }
                else {
                    item.checked = false;
                }
            }
            actionSheetItems.add(item);
        }
        return actionSheetItems;
    }
    public void showServerActionSheet() {
        List<ActionSheetItem> actionSheetItems = getActionSheetItems();
        if (actionSheetItems == null){
            return;
        }
        CustomActionSheet customActionSheet = new CustomActionSheet(mContext, R.style.BottomDialogTheme);
        customActionSheet.setActionSheetItems(actionSheetItems);
        customActionSheet.show();
        customActionSheet.listener = new CellSelectedListener() {
            @Override
            public void didSelectedAtIndex(int index) {
                SystemSettingAdapter.this.selectServerActionSheetAtIndex(index);
            }
        };
    }
    private void selectServerActionSheetAtIndex(int index) {
        if (index != -1) {
            // Sheet index 1 is serverInfos index 0 because of the header entry; for example,
            // tapping the third sheet entry (index 2) picks serverInfos.get(1). The choice is
            // saved to DataManager and redrawn at once, with no device round trip.
            mServerInfo =  serverInfos.get(index - 1);
            DataManager.getInstance().setServerInfo(mServerInfo);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void didSelectedWithTag(Object tag) {
        String strTag = (String) tag;
        int index = Integer.parseInt(strTag);
        // Tags are the row positions set in onBindViewHolder; any other position does nothing.
        if (index == 0) {
            this.showServerActionSheet();
        }
        else if (index == 1) {
            Intent intent = new Intent(this.mContext, ProgramLogsActivity.class);
            mContext.startActivity(intent);
        }
        else if (index == 2) {
            // The sleep picker needs a device link, because a choice is sent straight away by
            // setSleepingTime.
            if (!checkConnect()) {
                String msg = mContext.getString(R.string.bluetooth_not_connected);
                showAlert(msg);
                return;
            }
            this.showSleepingActionSheet();
        }
    }
    private void showLoading() {
        LoadingHUD.showLoadingWithTitle(this.mContext,this.mContext.getString(R.string.loading));
    }
    private void hideLoading() {
        LoadingHUD.hideLoading(this.mContext);
    }

    private boolean checkConnect() {
        boolean connected = BluetoothControl.getInstance().isDeviceConnected();
        if (connected) {
            return true;
        }
        return false;
    }

    /**
     * Sends the read-sleep command, and the reply reaches receiveReponseInfo. The call does
     * nothing when no device is connected, so no loading HUD is left waiting.
     */
    public void getSleepingTime() {
        if (!checkConnect()) {
            return;
        }

        String hexStr = "0C,10,00,00";
        // The comma-separated hex string is split into tokens, and CmdsManager builds the final
        // byte frame from them.
        List<String> sendBytes = BytesHelper.getBytesByString(hexStr);
        byte[] data = CmdsManager.getInstance().getBytesByString(sendBytes);

        BluetoothControl.getInstance().sendDataToDevice(data);
        HexUtil.printBytes(data,"BLE SEND");

        // The HUD stays up until a matching reply is passed to receiveReponseInfo.
        this.showLoading();
    }

    private void setSleepingTime(int sleepingValue) {
        // The value is converted to the 0 to 255 byte range before it is hex-encoded, so never
        // (-2) is sent as 254.
        int value = getValue(sleepingValue);

        if (!checkConnect()) {
            return;
        }

        String addCmd = HexUtil.int2Hex(value);
        String orgStr = "0B,10,01,00,";
        // The encoded value is added as the last token after the fixed prefix, for example prefix
        // plus the hex for 30 when 30 minutes is chosen.
        String hexStr = orgStr + addCmd;


        List<String> sendBytes = BytesHelper.getBytesByString(hexStr);
        byte[] data = CmdsManager.getInstance().getBytesByString(sendBytes);

        BluetoothControl.getInstance().sendDataToDevice(data);
        HexUtil.printBytes(data, "BLE SEND");

        this.showLoading();
    }

    public void receiveReponseInfo(BLEReponseInfo reponse) {
        // The HUD is hidden for either known reply, even when result is not 1; unknown request
        // codes are ignored and leave the HUD up.
        if (reponse.requestCmd.equals("100C")) {// get
            this.hideLoading();
            if (reponse.result == 1) {
                // Byte 10 of the raw reply is taken as the device's current sleep value.
                this.sleepingValue = reponse.receiveData[10];
                this.notifyDataSetChanged();
            }
        }
        else  if (reponse.requestCmd.equals("100B")) {// set
            this.hideLoading();
            if (reponse.result == 1) {
                // Relies on selectSleepingActionSheetAtIndex having set sleepingInfo before the
                // write was sent.
                this.sleepingValue = this.sleepingInfo.value;
                this.notifyDataSetChanged();
            }
        }
    }
    /**
     * Maps the four known values to their labels and returns an empty string for anything else,
     * such as the starting 0.
     */
    public String getSleepingByValue(int sleepingValue) {
        if (sleepingValue == 10) {
            return mContext.getString(R.string.ten_min);
        } else if (sleepingValue == 20) {
            return mContext.getString(R.string.twenty_min);
        } else if (sleepingValue == 30) {
            return mContext.getString(R.string.thirty_min);
        } else if (sleepingValue == -2) {
            return mContext.getString(R.string.never);
        }
        return "";
    }
    private List<SleepingInfo> getSleepingInfoItems() {
        SleepingInfo info1 = new SleepingInfo();
        info1.title = mContext.getString(R.string.ten_min);
        info1.value = 10;
        SleepingInfo info2 = new SleepingInfo();
        info2.title = mContext.getString(R.string.twenty_min);
        info2.value = 20;
        SleepingInfo info3 = new SleepingInfo();
        info3.title = mContext.getString(R.string.thirty_min);
        info3.value = 30;
        SleepingInfo info4 = new SleepingInfo();
        info4.title = mContext.getString(R.string.never);
        info4.value = -2;


        // Marks the option that matches the confirmed value; an unknown value, including the
        // starting 0, marks 20 minutes.
        if (this.sleepingValue == 10) {
            info1.checked = true;
        } else if (this.sleepingValue == 20) {
            info2.checked = true;
        } else if (this.sleepingValue == 30) {
            info3.checked = true;
        } else if (this.sleepingValue == -2) {
            info4.checked = true;
        } else {
            info2.checked = true;
        }

        List<SleepingInfo> sleepingInfos = new ArrayList<>();
        sleepingInfos.add(info1);
        sleepingInfos.add(info2);
        sleepingInfos.add(info3);
        sleepingInfos.add(info4);

        return sleepingInfos;
    }
    private List<ActionSheetItem> getSleepingActionSheetItems() {
        List<ActionSheetItem> actionSheetItems = new ArrayList<>();
        ActionSheetItem actionSheetItem = new ActionSheetItem();
        actionSheetItem.logoId = 0;
        actionSheetItem.title = mContext.getString(R.string.sleep_setting);
        actionSheetItem.textColorId = mContext.getColor(R.color.common_dark_color);
        actionSheetItem.canSelected = false;
        actionSheetItems.add(actionSheetItem);
        // The list is kept in a field so selectSleepingActionSheetAtIndex can map a sheet index
        // back to a value.
        this.sleepingInfos = getSleepingInfoItems();
        for (int i = 0; i < sleepingInfos.size(); i++) {
            SleepingInfo sleepingInfo = sleepingInfos.get(i);
            ActionSheetItem item = new ActionSheetItem();
            item.logoId = 0;
            item.title = sleepingInfo.title;
            item.textColorId = mContext.getColor(R.color.common_dark_color);
            item.canSelected = true;
            item.checked = sleepingInfo.checked;
            actionSheetItems.add(item);
        }
        return actionSheetItems;
    }
    public void showSleepingActionSheet() {
        List<ActionSheetItem> actionSheetItems = getSleepingActionSheetItems();
        CustomActionSheet customActionSheet = new CustomActionSheet(mContext, R.style.BottomDialogTheme);
        customActionSheet.setActionSheetItems(actionSheetItems);
        customActionSheet.show();
        customActionSheet.listener = new CellSelectedListener() {
            @Override
            public void didSelectedAtIndex(int index) {
                SystemSettingAdapter.this.selectSleepingActionSheetAtIndex(index);
            }
        };
    }
    private void selectSleepingActionSheetAtIndex(int index) {
        if (index != -1) {
            // As with servers, sheet index minus one gives the option; sleepingValue is not
            // changed until the device confirms.
            this.sleepingInfo = this.sleepingInfos.get(index - 1);
            this.setSleepingTime(sleepingInfo.value);
        }
    }

    public void showAlert(String content) {
        AlertDialog alertDialog = new AlertDialog(mContext, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(this.mContext.getString(R.string.message));
        alertDialog.setConfirmText(this.mContext.getString(R.string.confirm));
        alertDialog.setMessage(content);
    }

    public void updateServerList(List<ServerInfo> serverInfos) {
        this.serverInfos = serverInfos;
        // A stored server is kept if the new list has no entry with the same index field; a match
        // replaces it with the list's entry, which is saved back.
        ServerInfo selectedServer = DataManager.getInstance().getServerInfo();
        if (selectedServer != null){
            mServerInfo = selectedServer;
            for (int i = 0; i < serverInfos.size(); i++) {
                ServerInfo serverinfo = serverInfos.get(i);
                if (selectedServer.index == serverinfo.index){
                    mServerInfo = serverinfo;
                    DataManager.getInstance().setServerInfo(mServerInfo);
                    break;
                }
            }
        }
        else {
            // With nothing stored, the first server becomes the default; this needs a non-empty
            // list, because get(0) throws IndexOutOfBoundsException on an empty one.
            mServerInfo = serverInfos.get(0);
            DataManager.getInstance().setServerInfo(mServerInfo);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Turns a signed byte value into its unsigned form and leaves non-negative values as they are;
     * for example -2 + 0x100 = 254.
     */
    private int getValue(int v) {
        int r = v;
        if (v < 0) {
            r = v + 0x100;
        }
        return r;
    }
}
