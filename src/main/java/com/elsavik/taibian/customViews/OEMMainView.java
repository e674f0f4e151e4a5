/*
 * Panel for picking a market (country) and an OEM, then confirming to open the OEM program screen.
 * The market button shows a popup of countries from ProramDataManager, or asks the host to
 * download program data first. Choosing a country enables the OEM button and clears any earlier
 * OEM. The OEM button opens SuppliersActivity. The chosen OEM arrives through the local broadcast
 * kChooseOEMNotification or through didSelectedWithInfo, and either one enables the confirm
 * button. Confirming runs a chain of checks, records the choice in a per-country database, and
 * launches OEMProgramMainActivity. supplierOemInfo and selectedOEMInfo carry the OEM choice
 * between these steps.
 */
package com.elsavik.taibian.customViews;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elsavik.taibian.AddDevicesActivity;
import com.elsavik.taibian.OEMProgramMainActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.SuppliersActivity;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.popupMenu.JACustomPopupMenu;
import com.elsavik.taibian.dataModels.BatteryInfo;
import com.elsavik.taibian.dataModels.CountryInfo;
import com.elsavik.taibian.dataModels.MenuItemInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.dataModels.SupplierOemInfo;
import com.elsavik.taibian.dbHelpers.SupplierOEMDBHelper;
import com.elsavik.taibian.enums.ButtonState;
import com.elsavik.taibian.interfaces.HomeMainListener;
import com.elsavik.taibian.managers.BoardInfoManager;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.OEMManager;
import com.elsavik.taibian.managers.ProramDataManager;

import java.util.ArrayList;
import java.util.List;

public class OEMMainView extends FrameLayout implements
        OptionTextButton.OptionTextButtonListener,
        TouchButton.TouchButtonListener,
        JACustomPopupMenu.CustomPopupMenuListener {
    private OptionTextButton marketButton;
    private OptionTextButton oemButton;
    private TouchButton okButton;
    private HomeMainListener homeMainListener;
    /**
     * The receiver is null exactly when no broadcast registration is active. onAttachedToWindow
     * relies on this to avoid registering twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Set together by onChooseOEM or didSelectedWithInfo. touchButtonClick, getParamErrorString
     * and batteryEnter dereference them, so they must be filled before the confirm button is
     * enabled.
     */
    private SupplierOemInfo supplierOemInfo;
    private OEMInfo selectedOEMInfo;

    public OEMMainView(Context context) {
        super(context);
        initViews(context);
    }

    public OEMMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public OEMMainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Only the market button starts enabled; OEM and confirm stay disabled until a country and
     * then an OEM are chosen. The receiver is registered here, so the first onAttachedToWindow
     * finds it non-null and skips a second registration.
     */
    private void initViews(Context context) {
        View v = inflate(context, R.layout.view_oem_main_view, null);
        addView(v);

        marketButton = (OptionTextButton)findViewById(R.id.market_button);
        marketButton.listener = this;
        marketButton.setButtonState(ButtonState.STATE_NORMAL);

        oemButton = findViewById(R.id.oem_button);
        oemButton.listener = this;
        oemButton.setButtonState(ButtonState.STATE_DISABLE);


        okButton = findViewById(R.id.ok_btn);
        okButton.listener = this;
        okButton.setButtonTitle(context.getString(R.string.confirm));
        okButton.setNormalResId(R.drawable.shape_touch_oem_btn_hl);
        okButton.setHighlightResId(R.drawable.shape_touch_oem_btn_hl);
        okButton.setButtonState(ButtonState.STATE_DISABLE);

        //add message notifications
        addNotifications();
    }

    @Override
    public void optionTextButtonClick(View view) {

        Context ctx = view.getContext();
        if (TextUtils.isEmpty(DataManager.getInstance().getSN())) {
            String message = ctx.getString(R.string.connect_ble_tip);
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
            return;
        }

        Activity act = (Activity)ctx;

        if (view.getId() == marketButton.getId()) {

            //check program data file
            boolean hasProgramData = ProramDataManager.getInstance().isProgramExist();
            // Without program data, this click only asks the host to fetch it. The menu appears on
            // a later click once the data exists.
            if (!hasProgramData) {
                //download program data file
                if (homeMainListener != null) {
                    homeMainListener.onProgramDataRequest();
                }

            } else {
                List<MenuItemInfo> menuItemInfos = getMenuItemInfos();
                JACustomPopupMenu popupMenu = new JACustomPopupMenu(ctx);
                popupMenu.listener = this;

                // A null list means no countries are loaded. In that case no popup is shown and
                // the button is not rotated.
                if (menuItemInfos != null) {
                    //update menu
                    int count = menuItemInfos.size();
                    // Hides the divider under the last entry only. With 3 countries, the item at
                    // index 2 gets showLine false.
                    if (count > 0) {
                        MenuItemInfo mii = menuItemInfos.get(count-1);
                        mii.showLine = false;
                    }
                    popupMenu.showAtView(view, menuItemInfos);
                    // The arrow rotation is undone in onPopupmenuDismissed.
                    marketButton.setRotated(true);
                }
            }


        } else if (view.getId() == oemButton.getId()) {
            // The OEM selection is applied later by onChooseOEM or didSelectedWithInfo, not here.
            Intent intent = new Intent(ctx, SuppliersActivity.class);

            ctx.startActivity(intent);
        }

    }

    public void setHomeMainListener(HomeMainListener listener) {
        this.homeMainListener = listener;
    }


    /**
     * Clears the market and OEM titles, disables the OEM and confirm buttons and resets
     * OEMManager. The country stored in ProramDataManager is left as is.
     */
    public void updateSN() {
        resetMarket();

    }

    /**
     * Linear search returning the first country whose country_code equals code. Returns null when
     * the list is missing or nothing matches.
     */
    private CountryInfo getCountryInfoByCode(String code) {
        List<CountryInfo> countryInfos = ProramDataManager.getInstance().getCountryInfos();
        if (countryInfos == null)
            return null;
        for (int i = 0; i < countryInfos.size(); i++) {
            CountryInfo countryInfo = countryInfos.get(i);
            if (countryInfo.country_code.equals(code)) {
                return countryInfo;
            }
        }
        return null;
    }

    /**
     * Builds one menu item per country: its title is app_disp_name and its id is file_name. An
     * item is checked when its file_name equals the current country's. With no current country,
     * checked stays at its default. Returns null without a country list and an empty list for an
     * empty one.
     */
    private List<MenuItemInfo> getMenuItemInfos() {
        List<MenuItemInfo> menuItemInfos = new ArrayList<>();
        List<CountryInfo> countryInfos = ProramDataManager.getInstance().getCountryInfos();
        if (countryInfos == null) {
            return null;
        }

        CountryInfo ci = ProramDataManager.getInstance().getCountryInfo();
        for (int i = 0; i < countryInfos.size(); i ++) {
            CountryInfo countryInfo = countryInfos.get(i);
            MenuItemInfo menuItemInfo = new MenuItemInfo();
            menuItemInfo.title = countryInfo.app_disp_name;
            menuItemInfo.showLine = true;
            menuItemInfo.id = countryInfo.file_name;
            if (ci != null) {
                if (countryInfo.file_name.equals(ci.file_name)) {
                    menuItemInfo.checked = true;
                } else {
                    menuItemInfo.checked = false;
                }
            }
            menuItemInfos.add(menuItemInfo);
        }

        return menuItemInfos;
    }

    @Override
    public void onSelectedAtIndex(int index, String title) {
        CountryInfo countryInfo = null;
        List<CountryInfo> countryInfos = ProramDataManager.getInstance().getCountryInfos();
        for (int i = 0; i < countryInfos.size(); i++) {
            CountryInfo ci = countryInfos.get(i);
            if (ci.file_name.equals(title)) {
                countryInfo = ci;
                break;
            }
        }

        if (countryInfo != null) {
            confirmCountry(countryInfo);
        }
    }

    @Override
    public void onPopupmenuDismissed() {
        marketButton.setRotated(false);
    }


    //选择了一个国家后的处理过程
    private void confirmCountry(CountryInfo countryInfo) {
        if (countryInfo != null) {
            didConfirmCountry(countryInfo);

            if (homeMainListener != null) {
                homeMainListener.onMarketChange();
            }
        }
    }

    private void resetMarket() {
        //market
        marketButton.setTitle("");

        //oem
        oemButton.setButtonState(ButtonState.STATE_DISABLE);
        oemButton.setTitle("");

        //ok btn
        okButton.setButtonState(ButtonState.STATE_DISABLE);

        OEMManager.getInstance().resetData();
    }

    /**
     * Stores the country and shows its name. The OEM button is enabled with an empty title, and
     * confirm is disabled. Resetting OEMManager discards the previous OEM data, so any earlier OEM
     * choice must be made again before confirming.
     */
    private void didConfirmCountry(CountryInfo countryInfo) {
        ProramDataManager.getInstance().setCountryInfo(countryInfo);

        //market
        marketButton.setTitle(countryInfo.app_disp_name);

        //oem
        oemButton.setButtonState(ButtonState.STATE_NORMAL);
        oemButton.setTitle("");

        //ok btn
        okButton.setButtonState(ButtonState.STATE_DISABLE);

        OEMManager.getInstance().resetData();
    }

    /**
     * Reapplies whatever country ProramDataManager currently holds. That country must be non-null,
     * since didConfirmCountry reads its display name.
     */
    public void handleMarketChange() {

        CountryInfo countryInfo = ProramDataManager.getInstance().getCountryInfo();
        didConfirmCountry(countryInfo);
    }


    //收到选择了一个OEM
    public void didSelectedWithInfo(SupplierOemInfo supplierOemInfo) {
        CountryInfo countryInfo = getCountryInfoByCode(supplierOemInfo.country_code);
        ProramDataManager.getInstance().setCountryInfo(countryInfo);
        this.supplierOemInfo = supplierOemInfo;
        selectedOEMInfo = OEMManager.getInstance().getOEMItemsByOem(supplierOemInfo.oem, supplierOemInfo.supplier);

        //oem
        oemButton.setTitle(supplierOemInfo.oem);
        oemButton.setButtonState(ButtonState.STATE_NORMAL);

        //ok btn
        okButton.setButtonState(ButtonState.STATE_NORMAL);

        //market
        marketButton.setTitle(countryInfo.app_disp_name);
        ProramDataManager.getInstance().setCountryInfo(countryInfo);
    }

    @Override
    public void touchButtonClick(View view) {
        if (homeMainListener != null) {
            if (!homeMainListener.checkClient()) {
                return;
            }
        }
        if (selectedOEMInfo.is_open == 0) {
            String info = getContext().getString(R.string.oem_not_availabel);
            showAlert(info);
            return;
        }
        //check param already
        String info = getParamErrorString();
        if (!TextUtils.isEmpty(info)) {
            showAlert(info);
            return;
        }

        //check connect status
        if(!checkConnect()) {
            String info2 = getContext().getString(R.string.request_bluetooth_connect);
            showAlert2(info2);
            return;
        }

        //check power, if available
        BatteryInfo batteryInfo = BoardInfoManager.getInstance().getBatteryInfo();
        // With no battery info available, the power check is skipped and the flow proceeds.
        if (batteryInfo != null
                && batteryInfo.batteryValue < 2) {
            showBatteryAlert();
            return;
        }

        String countryCode = ProramDataManager.getInstance().getCurrent_country_code();
        String dbFileName = SupplierOEMDBHelper.getDbFileName(countryCode);
        SupplierOEMDBHelper helper = new SupplierOEMDBHelper(getContext(), dbFileName);
        // The record's country_code is overwritten with the current country code before insertion,
        // and that code also selects the database file.
        supplierOemInfo.country_code = countryCode;
        helper.insert(supplierOemInfo);

        // The OEM details reach the next screen through the DataManager singleton; only the
        // supplier name travels in the intent.
        DataManager.getInstance().currentOEMInfo = selectedOEMInfo;
        Intent intent = new Intent(view.getContext(), OEMProgramMainActivity.class);
        intent.putExtra("supplier", supplierOemInfo.supplier);
        view.getContext().startActivity(intent);
    }

    /**
     * Listens for the local broadcast kChooseOEMNotification, which carries a Serializable
     * SupplierOemInfo under the key supplierOemInfo.
     */
    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this.getContext());

        IntentFilter requestIntentFilter = new IntentFilter("kChooseOEMNotification");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("kChooseOEMNotification")) {
                    SupplierOemInfo supplierOemInfo = (SupplierOemInfo) intent.getSerializableExtra("supplierOemInfo");
                    onChooseOEM(supplierOemInfo);
                }
            }
        };

        localBroadcastManager.registerReceiver(broadcastReceiver, requestIntentFilter);

    }

    /**
     * Unlike didSelectedWithInfo, the market is left as is. The OEM title is taken from the
     * looked-up OEMInfo, so getOEMItemsByOem must find a match.
     */
    private void onChooseOEM(SupplierOemInfo supplierOemInfo) {
        this.supplierOemInfo = supplierOemInfo;
        selectedOEMInfo = OEMManager.getInstance().getOEMItemsByOem(supplierOemInfo.oem, supplierOemInfo.supplier);
        //oem
        oemButton.setTitle(selectedOEMInfo.oem);

        //ok btn
        okButton.setButtonState(ButtonState.STATE_NORMAL);
    }

    /**
     * Clearing the reference lets onAttachedToWindow register a fresh receiver when the view is
     * attached again.
     */
    private void removeNotifications() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (broadcastReceiver == null) {
            addNotifications();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeNotifications();
        super.onDetachedFromWindow();
    }

    /**
     * Informational alert with a single confirm button. Neither button triggers any action.
     */
    public void showAlert(String string) {
        Context context = getContext();
        AlertDialog alertDialog = new AlertDialog(context,R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setConfirmText(context.getString(R.string.confirm));
        alertDialog.setMessage(string);

        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {

            }

            @Override
            public void cancelBtnClicked() {

            }
        };

    }

    /**
     * Checks the parameters in priority order LF, RF, Sensor and reports only the first one that
     * is empty. For example, if LFSendCfg is set but RfRecCfg is empty, the result is the two
     * error strings joined by a comma, followed by (RfRecCfg). An empty return means every checked
     * field is present.
     */
    private String getParamErrorString() {

        String LFSendCfg = selectedOEMInfo.LFSendCfg;
        String RfRecCfg = selectedOEMInfo.RfRecCfg;
        String RfSendCfg = selectedOEMInfo.RfSendCfg;
        String SensorFw = selectedOEMInfo.SensorFw;
        String SensorIdLength = selectedOEMInfo.SensorIdLength;
        String SensorIdHead = selectedOEMInfo.SensorIdHead;

        //priority
        //LF->RF->Sensor
        Context context = getContext();
        String str = context.getString(R.string.oem_config_error);
        String str2 = context.getString(R.string.oem_config_error_param);
        if (TextUtils.isEmpty(LFSendCfg)) {
            String ret = String.format("%s,%s(%s)", str, str2, "LFSendCfg");
            return ret;
        }

        if (TextUtils.isEmpty(RfRecCfg)) {
            String ret = String.format("%s,%s(%s)", str, str2, "RfRecCfg");
            return ret;
        }

        if (TextUtils.isEmpty(SensorFw)) {
            String ret = String.format("%s,%s(%s)", str, str2, "SensorFw");
            return ret;
        }

        if (TextUtils.isEmpty(SensorIdLength)) {
            String ret = String.format("%s,%s(%s)", str, str2, "SensorIdLength");
            return ret;
        }

        if (TextUtils.isEmpty(SensorIdHead)) {
            String ret = String.format("%s,%s(%s)", str, str2, "SensorIdHead");
            return ret;
        }

        return "";
    }

    /**
     * Yes/no alert. Yes opens AddDevicesActivity so the user can connect a device; no just closes.
     */
    public void showAlert2(String string) {
        Context context = getContext();
        AlertDialog alertDialog = new AlertDialog(context,R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setCancelText(context.getString(R.string.no));
        alertDialog.setConfirmText(context.getString(R.string.yes));
        alertDialog.setMessage(string);
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                gotoConnect();
            }

            @Override
            public void cancelBtnClicked() {

            }
        };

    }

    private void gotoConnect() {
        Intent intent = new Intent(getContext(), AddDevicesActivity.class);

        getContext().startActivity(intent);
    }

    private boolean checkConnect() {
        BluetoothControl bluetoothControl = BluetoothControl.getInstance();
        if (bluetoothControl.isDeviceConnected()) {
            return true;
        }
        return false;
    }



    /**
     * Low-power warning. The confirm button still proceeds to the program screen through
     * batteryEnter.
     */
    public void showBatteryAlert() {
        Context context = getContext();
        String str = context.getString(R.string.low_power);
        AlertDialog alertDialog = new AlertDialog(context,R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setCancelText(context.getString(R.string.cancel));
        alertDialog.setConfirmText(context.getString(R.string.come_on));
        alertDialog.setMessage(str);
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                batteryEnter();
            }

            @Override
            public void cancelBtnClicked() {

            }
        };

    }

    /**
     * Repeats the final steps of touchButtonClick: it saves the OEM choice under the current
     * country code and opens OEMProgramMainActivity with the supplier extra.
     */
    private void batteryEnter() {
        String countryCode = ProramDataManager.getInstance().getCurrent_country_code();
        String dbFileName = SupplierOEMDBHelper.getDbFileName(countryCode);
        SupplierOEMDBHelper helper = new SupplierOEMDBHelper(getContext(), dbFileName);
        supplierOemInfo.country_code = countryCode;
        helper.insert(supplierOemInfo);

        DataManager.getInstance().currentOEMInfo = selectedOEMInfo;
        Context context = getContext();
        Intent intent = new Intent(context, OEMProgramMainActivity.class);
        intent.putExtra("supplier", supplierOemInfo.supplier);

        context.startActivity(intent);
    }
}
