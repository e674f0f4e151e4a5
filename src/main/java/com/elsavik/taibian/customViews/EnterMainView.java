/*
 * Drives a step-by-step vehicle pick (market, then brand, then model, then years) and launches the
 * programming screen once the pick passes a chain of checks. The market list comes from a popup
 * built from the country list in ProramDataManager. Brand, model and years are chosen in separate
 * activities started for result; this view has no result handler of its own, so the host activity
 * passes the picks back through setBrandInfo, setModelInfo and setYearsInfo, or restores a saved
 * pick through setComposeInfo. Each step enables the next button and clears everything after it.
 * Shared state lives in singletons: the chosen country in ProramDataManager, the built ComposeInfo
 * and OEM entry in DataManager, and the chosen ids in SettingManager.
 */
package com.elsavik.taibian.customViews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elsavik.taibian.AddDevicesActivity;
import com.elsavik.taibian.BrandActivity;
import com.elsavik.taibian.ModelActivity;
import com.elsavik.taibian.ProgramMainActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.YearsActivity;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.customViews.dialogs.StudyDialog;
import com.elsavik.taibian.customViews.popupMenu.JACustomPopupMenu;
import com.elsavik.taibian.dataModels.BatteryInfo;
import com.elsavik.taibian.dataModels.BrandInfo;
import com.elsavik.taibian.dataModels.CarInfo;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.dataModels.CountryInfo;
import com.elsavik.taibian.dataModels.MenuItemInfo;
import com.elsavik.taibian.dataModels.ModelInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.dataModels.YearsInfo;
import com.elsavik.taibian.dbHelpers.ComposeDBHelper;
import com.elsavik.taibian.enums.ButtonState;
import com.elsavik.taibian.interfaces.HomeMainListener;
import com.elsavik.taibian.managers.BoardInfoManager;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.OEMManager;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.managers.SettingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterMainView extends FrameLayout implements OptionTextButton.OptionTextButtonListener, TouchButton.TouchButtonListener, JACustomPopupMenu.CustomPopupMenuListener {

    /**
     * Request codes given to startActivityForResult for the brand, model and years pickers. The
     * host activity receives them in its own result callback and must match each one to the setter
     * for that step.
     */
    public static final int kBrand_Request_code = 1000;
    public static final int kModel_Request_code = 1001;
    public static final int kYears_Request_code = 1002;

    /**
     * Button states follow the pick order. At start only market is enabled; brand, model, years
     * and OK start disabled, and each is enabled only when the step before it is chosen.
     */
    private OptionTextButton marketButton;
    private OptionTextButton brandButton;
    private OptionTextButton modelButton;
    private OptionTextButton yearsButton;
    private TouchButton okButton;

    private HomeMainListener homeMainListener;

    /**
     * The current picks. Model and years clicks read brandInfo and modelInfo ids without null
     * checks, so these must be set before those buttons are used; setBrandInfo and setModelInfo
     * null out the picks after them.
     */
    private BrandInfo brandInfo;
    private ModelInfo modelInfo;
    private YearsInfo yearsInfo;

    public EnterMainView(Context context) {
        super(context);
        initViews(context);
    }

    public EnterMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public EnterMainView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initViews(context);
    }

    /**
     * Inflates the layout into this frame, then wires each button to this view and sets its
     * starting state. addView must come first, because findViewById searches this view's children.
     */
    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_enter_main_view, null);
        addView(view);

        marketButton = (OptionTextButton) findViewById(R.id.market_button);
        marketButton.listener = this;
        marketButton.setButtonState(ButtonState.STATE_NORMAL);

        brandButton = (OptionTextButton) findViewById(R.id.brand_button);
        brandButton.listener = this;
        brandButton.setButtonState(ButtonState.STATE_DISABLE);

        modelButton = (OptionTextButton) findViewById(R.id.model_button);
        modelButton.listener = this;
        modelButton.setButtonState(ButtonState.STATE_DISABLE);

        yearsButton = (OptionTextButton) findViewById(R.id.years_button);
        yearsButton.listener = this;
        yearsButton.setButtonState(ButtonState.STATE_DISABLE);

        okButton = (TouchButton) findViewById(R.id.ok_btn);
        okButton.listener = this;
        okButton.setButtonTitle(context.getString(R.string.confirm));
        // The OK button uses the same drawable for its normal and highlight states, so pressing it
        // does not change its look.
        okButton.setNormalResId(R.drawable.shape_touch_car_btn_hl);
        okButton.setHighlightResId(R.drawable.shape_touch_car_btn_hl);
        okButton.setButtonState(ButtonState.STATE_DISABLE);
    }

    public void setHomeMainListener(HomeMainListener homeMainListener) {
        this.homeMainListener = homeMainListener;
    }

    /**
     * Linear search of the loaded country list by country_code. Returns the first match, or null
     * when the list is not loaded or no entry matches.
     */
    private CountryInfo getCountryInfoByCode(String code) {
        List<CountryInfo> countryInfos = ProramDataManager.getInstance().getCountryInfos();
        if (countryInfos == null) {
            return null;
        }

        for (int i = 0; i < countryInfos.size(); i++) {
            CountryInfo countryInfo = countryInfos.get(i);
            if (countryInfo.country_code.equals(code)) {
                return countryInfo;
            }
        }
        return null;
    }

    /**
     * Called when the serial number changes. It clears the market title and all later titles, and
     * disables brand, model and years. The country stored in ProramDataManager, the DataManager
     * state and the OK button state are left unchanged.
     */
    public void updateSN() {
        resetMarket();
    }

    // OptionTextButtonListener
    @Override
    public void optionTextButtonClick(View buttonView) {
        // Every option button requires a serial number in DataManager. TextUtils.isEmpty treats
        // null as empty, so with no SN the user only sees the connect tip.
        if (TextUtils.isEmpty(DataManager.getInstance().getSN())) {
            Context context = buttonView.getContext();
            Toast.makeText(context, context.getString(R.string.connect_ble_tip), Toast.LENGTH_LONG).show();
            return;
        }

        Context context = buttonView.getContext();
        // The cast requires this view to sit in an Activity context, since startActivityForResult
        // exists only on Activity. Any other context throws ClassCastException.
        Activity activity = (Activity)context;

        if (buttonView.getId() == marketButton.getId()) {
            // Without program data the market menu cannot be built, so the listener is asked to
            // fetch it. If no listener is set, the click does nothing.
            if (!ProramDataManager.getInstance().isProgramExist()) {
                if (homeMainListener != null) {
                    homeMainListener.onProgramDataRequest();
                }
            }
            else {
                List<MenuItemInfo> menuItemInfos = getMenuItemInfos();
                JACustomPopupMenu popupMenu = new JACustomPopupMenu(context);
                popupMenu.listener = this;

                if (menuItemInfos != null && !menuItemInfos.isEmpty()) {
                    // The divider under the last item is hidden so the list ends without a line.
                    // The market arrow stays rotated until onPopupmenuDismissed turns it back.
                    menuItemInfos.get(menuItemInfos.size() - 1).showLine = false;
                    popupMenu.showAtView(buttonView, menuItemInfos);
                    marketButton.setRotated(true);
                }
            }
        }
        else if (buttonView.getId() == brandButton.getId()) {
            // The brand picker reads its list from brand.json in the current program data.
            String brandFilePath = ProramDataManager.getInstance().getFilePathByName("brand.json");
            Intent intent = new Intent(context, BrandActivity.class);
            intent.putExtra("filePath", brandFilePath);
            activity.startActivityForResult(intent, kBrand_Request_code);
        }
        else if (buttonView.getId() == modelButton.getId()) {
            String modelFilePath = ProramDataManager.getInstance().getFilePathByName("model.json");
            Intent intent = new Intent(context, ModelActivity.class);
            intent.putExtra("filePath", modelFilePath);
            // The model list is filtered by the chosen brand. This relies on brandInfo having been
            // set by setBrandInfo or setComposeInfo.
            intent.putExtra("brand_id", brandInfo.brand_id);
            activity.startActivityForResult(intent, kModel_Request_code);
        }
        else if (buttonView.getId() == yearsButton.getId()) {
            String yearsFilePath = ProramDataManager.getInstance().getFilePathByName("years.json");
            Intent intent = new Intent(context, YearsActivity.class);
            intent.putExtra("filePath", yearsFilePath);
            // Years are filtered by both brand and model, so both picks must be present.
            intent.putExtra("brand_id", brandInfo.brand_id);
            intent.putExtra("model_id", modelInfo.model_id);
            activity.startActivityForResult(intent, kYears_Request_code);
        }
    }

    /**
     * Builds a ComposeInfo from the three picks, the current country and the current time, then
     * looks up the CarInfo for its car code. It stores the first OEM entry and the compose record
     * in DataManager and returns the car. brandInfo, modelInfo, yearsInfo, the stored country and
     * a CarInfo for the car code must all be non-null, or this throws NullPointerException.
     */
    private CarInfo initProgramData() {
        //countryInfo
        CountryInfo countryInfo = ProramDataManager.getInstance().getCountryInfo();
        //createTime
        Date date = new Date();
        long timeStamp = date.getTime();

        ComposeInfo composeInfo = new ComposeInfo();
        composeInfo.brand_id = brandInfo.brand_id;
        composeInfo.model_id = modelInfo.model_id;
        composeInfo.years_id = yearsInfo.years_id;

        composeInfo.brand_name = brandInfo.brand_name;
        composeInfo.model_name = modelInfo.model_name;
        composeInfo.years_name = yearsInfo.years_name;

        composeInfo.brand_num = brandInfo.brand_num;
        composeInfo.model_num = modelInfo.model_num;
        composeInfo.years_num = yearsInfo.years_num;

        composeInfo.createTime = timeStamp;
        composeInfo.country_code = countryInfo.country_code;
        String car_code = composeInfo.getCar_code();
        CarInfo carInfo = DataManager.getInstance().getCarInfoByCarCode(car_code);

        composeInfo.carInfo = carInfo;
        composeInfo.tire_num = carInfo.wheels_count;

        List<OEMInfo> oemInfos = OEMManager.getInstance().getOEMItemsByCarCode(getContext(), car_code);
        // With no OEM entries for this car code, currentOEMInfo is not cleared and keeps whatever
        // value it had before.
        if (oemInfos.size() > 0) {
            DataManager.getInstance().currentOEMInfo = oemInfos.get(0);
        }

        DataManager.getInstance().compseInfo = composeInfo;

        return carInfo;
    }

    // TouchButtonListener
    @Override
    public void touchButtonClick(View buttonView) {
        // The OK click runs its gates in order and stops at the first one that fails. The order is
        // the client check, indirect mode, availability, Bluetooth connection, OEM parameters and
        // battery. initProgramData runs before any gate on the car itself, so DataManager is
        // updated even when a later gate stops the launch.
        if (homeMainListener != null) {
            if (!homeMainListener.checkClient()) {
                return;
            }
        }

        CarInfo carInfo = initProgramData();
        // Indirect cars go to the learning guide before the is_open check, so they never reach the
        // availability alert.
        if (carInfo.indirect == 1) {
            showStudyAlert(carInfo.indirect_id);
            return;
        }

        if (carInfo.is_open != 1) {
            showAlert(getContext().getString(R.string.car_not_available));
            return;
        }

        // A missing connection shows a yes/no prompt; answering yes opens the device-adding
        // screen.
        if (!checkConnect()) {
            String msg = getContext().getString(R.string.request_bluetooth_connect);
            showAlert2(msg);
            return;
        }

        String errorMsg = getParamErrorString();
        if (!TextUtils.isEmpty(errorMsg)) {
            showAlert(errorMsg);
            return;
        }

        BatteryInfo batteryInfo = BoardInfoManager.getInstance().getBatteryInfo();

        // Missing battery info skips this check. A value below 2 shows a warning, and the user can
        // still continue through batteryEnter.
        if (batteryInfo != null && batteryInfo.batteryValue < 2) {
            showBatteryAlert();
            return;
        }

        // The compose record is saved as an insert or an update before the programming screen
        // starts.
        saveComposeInfo(DataManager.getInstance().compseInfo);
        Intent intent = new Intent(buttonView.getContext(), ProgramMainActivity.class);
        buttonView.getContext().startActivity(intent);
    }

    /**
     * A null country is ignored. The listener hears onMarketChange only after the UI and managers
     * have been reset for the new country.
     */
    private void confirmCountry(CountryInfo countryInfo) {
        if (countryInfo != null) {
            didConfirmCountry(countryInfo);

            if (homeMainListener != null) {
                homeMainListener.onMarketChange();
            }
        }
    }

    /**
     * Changing the market clears brand, model and years titles and leaves only brand enabled, with
     * the ok button disabled. The brandInfo, modelInfo and yearsInfo fields are not touched here.
     * OEM and Data managers are reset so no car from the old market remains.
     */
    private void didConfirmCountry(CountryInfo countryInfo) {
        ProramDataManager.getInstance().setCountryInfo(countryInfo);
        marketButton.setTitle(countryInfo.app_disp_name);

        brandButton.setButtonState(ButtonState.STATE_NORMAL);
        brandButton.setTitle("");
        modelButton.setTitle("");
        yearsButton.setTitle("");
        modelButton.setButtonState(ButtonState.STATE_DISABLE);
        yearsButton.setButtonState(ButtonState.STATE_DISABLE);
        okButton.setButtonState(ButtonState.STATE_DISABLE);

        OEMManager.getInstance().resetData();
        DataManager.getInstance().resetData();
    }

    /**
     * Clears the market title and disables every step after it. Unlike didConfirmCountry, it keeps
     * the country in ProramDataManager and the DataManager state, and it does not touch the OK
     * button.
     */
    private void resetMarket() {
        marketButton.setTitle("");
        brandButton.setButtonState(ButtonState.STATE_DISABLE);
        brandButton.setTitle("");
        modelButton.setTitle("");
        yearsButton.setTitle("");
        modelButton.setButtonState(ButtonState.STATE_DISABLE);
        yearsButton.setButtonState(ButtonState.STATE_DISABLE);

        OEMManager.getInstance().resetData();
    }

    /**
     * Reapplies the UI for the country already stored in ProramDataManager and does not call
     * onMarketChange. A country must be stored first, since didConfirmCountry reads its display
     * name.
     */
    public void handleMarketChange() {
        CountryInfo countryInfo = ProramDataManager.getInstance().getCountryInfo();
        didConfirmCountry(countryInfo);
    }

    /**
     * Writes the record keyed by its compose id: it updates an existing row or inserts a new one.
     * A new helper is opened on the file name from ComposeDBHelper on every call.
     */
    private void saveComposeInfo(ComposeInfo composeInfo) {
        String compose_id = composeInfo.getCompose_id();

        String dbFileName = ComposeDBHelper.getDbFileName();
        ComposeDBHelper composeDBHelper = new ComposeDBHelper(getContext(), dbFileName);
        if (composeDBHelper.isContain(compose_id)) {
            composeDBHelper.update(composeInfo);
        }
        else {
            composeDBHelper.insert(composeInfo);
        }
    }

    /**
     * A new brand makes the old model and years invalid. Their titles and fields are cleared,
     * model is enabled, years and OK are disabled, and the brand id is recorded in SettingManager.
     */
    public void setBrandInfo(BrandInfo brandInfo) {
        this.brandInfo = brandInfo;
        brandButton.setTitle(brandInfo.brand_name);
        modelButton.setTitle("");
        modelInfo = null;
        yearsButton.setTitle("");
        yearsInfo = null;
        okButton.setButtonState(ButtonState.STATE_DISABLE);
        yearsButton.setButtonState(ButtonState.STATE_DISABLE);
        modelButton.setButtonState(ButtonState.STATE_NORMAL);

        SettingManager.getInstance().current_brand_id = brandInfo.brand_id;
    }

    /**
     * A new model clears only the years pick. OK stays disabled until setYearsInfo runs, and the
     * brand pick is left as it is.
     */
    public void setModelInfo(ModelInfo modelInfo) {
        this.modelInfo = modelInfo;
        modelButton.setTitle(modelInfo.model_name);
        yearsButton.setTitle("");
        yearsInfo = null;
        okButton.setButtonState(ButtonState.STATE_DISABLE);
        yearsButton.setButtonState(ButtonState.STATE_NORMAL);

        SettingManager.getInstance().current_model_id = modelInfo.model_id;
    }

    /**
     * Years is the last step, so setting it enables OK.
     */
    public void setYearsInfo(YearsInfo yearsInfo) {
        this.yearsInfo = yearsInfo;
        yearsButton.setTitle(yearsInfo.years_name);
        okButton.setButtonState(ButtonState.STATE_NORMAL);

        SettingManager.getInstance().current_years_id = yearsInfo.years_id;
    }

    /**
     * Restores a saved pick by building new Brand, Model and Years info objects from the record's
     * id, name and num fields. All three buttons are enabled and SettingManager gets the three
     * ids. OK is enabled only if the saved country is found in the country list.
     */
    public void setComposeInfo(ComposeInfo composeInfo) {
        BrandInfo brandInfo = new BrandInfo();
        brandInfo.brand_id = composeInfo.brand_id;
        brandInfo.brand_name = composeInfo.brand_name;
        brandInfo.brand_num = composeInfo.brand_num;
        this.brandInfo = brandInfo;
        brandButton.setTitle(brandInfo.brand_name);
        brandButton.setButtonState(ButtonState.STATE_NORMAL);

        ModelInfo modelInfo = new ModelInfo();
        modelInfo.model_id = composeInfo.model_id;
        modelInfo.model_name = composeInfo.model_name;
        modelInfo.model_num = composeInfo.model_num;
        this.modelInfo = modelInfo;
        modelButton.setTitle(modelInfo.model_name);
        modelButton.setButtonState(ButtonState.STATE_NORMAL);

        YearsInfo yearsInfo = new YearsInfo();
        yearsInfo.years_id = composeInfo.years_id;
        yearsInfo.years_name = composeInfo.years_name;
        yearsInfo.years_num = composeInfo.years_num;
        this.yearsInfo = yearsInfo;
        yearsButton.setTitle(yearsInfo.years_name);
        yearsButton.setButtonState(ButtonState.STATE_NORMAL);

        SettingManager.getInstance().current_brand_id = brandInfo.brand_id;
        SettingManager.getInstance().current_model_id = modelInfo.model_id;
        SettingManager.getInstance().current_years_id = yearsInfo.years_id;

        String countryCode = composeInfo.country_code;
        // A saved country code that is not in the loaded country list cannot be restored: the
        // market stays as it is and OK is off until the user chooses again.
        CountryInfo countryInfo = getCountryInfoByCode(countryCode);
        if (countryInfo == null) {
            okButton.setButtonState(ButtonState.STATE_DISABLE);
            return;
        }
        marketButton.setTitle(countryInfo.app_disp_name);
        ProramDataManager.getInstance().setCountryInfo(countryInfo);

        okButton.setButtonState(ButtonState.STATE_NORMAL);
    }

    /**
     * Builds one menu item per loaded country, titled with its display name and identified by its
     * file_name. An item is checked when its file_name matches the stored country. With no stored
     * country, checked is left at its default. Returns null when no country list is loaded, which
     * the caller checks for.
     */
    private List<MenuItemInfo> getMenuItemInfos() {
        List<MenuItemInfo> menuItemInfos = new ArrayList<MenuItemInfo>();
        List<CountryInfo> countryInfos = ProramDataManager.getInstance().getCountryInfos();
        if (countryInfos == null) {
            return null;
        }
        CountryInfo selectCountryInfo = ProramDataManager.getInstance().getCountryInfo();
        for (int i = 0; i < countryInfos.size(); i++) {
            CountryInfo countryInfo = countryInfos.get(i);
            MenuItemInfo menuItemInfo = new MenuItemInfo();
            menuItemInfo.title = countryInfo.app_disp_name;
            menuItemInfo.showLine = true;
            menuItemInfo.id = countryInfo.file_name;
            if (selectCountryInfo != null) {
                if (countryInfo.file_name.equals(selectCountryInfo.file_name)) {
                    menuItemInfo.checked = true;
                }
                else {
                    menuItemInfo.checked = false;
                }
            }
            menuItemInfos.add(menuItemInfo);
        }
        return menuItemInfos;
    }

    @Override
    public void onSelectedAtIndex(int index, String tag) {
        List<CountryInfo> countryInfos = ProramDataManager.getInstance().getCountryInfos();
        CountryInfo selecttedCountryInfo = null;
        for (int i = 0; i < countryInfos.size(); i++) {
            CountryInfo countryInfo = countryInfos.get(i);
            if (countryInfo.file_name.equals(tag)) {
                selecttedCountryInfo = countryInfo;
                break;
            }
        }
        if (selecttedCountryInfo != null) {
            confirmCountry(selecttedCountryInfo);
        }
    }

    @Override
    public void onPopupmenuDismissed() {
        // Puts the market arrow back to its normal position once the popup closes.
        marketButton.setRotated(false);
    }

    /**
     * Shows a message with one confirm button. Both callbacks are empty, so closing the dialog is
     * all that happens.
     */
    public void showAlert(String message) {
        Context context = getContext();
        AlertDialog alertDialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setConfirmText(context.getString(R.string.confirm));
        alertDialog.setMessage(message);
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
     * A yes/no prompt. Yes opens AddDevicesActivity so the user can connect a device; no only
     * closes it.
     */
    public void showAlert2(String message) {
        Context context = getContext();
        AlertDialog alertDialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setCancelText(context.getString(R.string.no));
        alertDialog.setConfirmText(context.getString(R.string.yes));
        alertDialog.setMessage(message);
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
        Context context = getContext();
        Intent intent = new Intent(context, AddDevicesActivity.class);
        context.startActivity(intent);
    }

    /**
     * Checks the first OEM entry for the car's code and returns an error for the first missing
     * field in this order: LFSendCfg, RfRecCfg, SensorFw, SensorIdLength, SensorIdHead. For
     * example, if LFSendCfg is set but RfRecCfg is empty, the result is the config error title, a
     * comma, the parameter error text, then "(RfRecCfg)". An empty string means every checked
     * field is present.
     */
    private String getParamErrorString() {
        String errorMsg = "";
        ComposeInfo composeInfo = DataManager.getInstance().compseInfo;
        CarInfo carInfo = composeInfo.carInfo;
        List<OEMInfo> oemInfos = OEMManager.getInstance().getOEMItemsByCarCode(getContext(), carInfo.car_code);
        // A car code with no OEM entries has no parameters to check, so it gets the config error.
        if (oemInfos.isEmpty()) {
            return getContext().getString(R.string.oem_config_error);
        }
        OEMInfo oemInfo = oemInfos.get(0);
        String LFSendCfg = oemInfo.LFSendCfg;
        String RfRecCfg = oemInfo.RfRecCfg;
        String RfSendCfg = oemInfo.RfSendCfg;
        String SensorFw = oemInfo.SensorFw;
        String SensorIdLength = oemInfo.SensorIdLength;
        String SensorIdHead = oemInfo.SensorIdHead;

        Context context = getContext();
        String titleError = context.getString(R.string.oem_config_error);
        String parameterError = context.getString(R.string.oem_config_error_param);

        if (TextUtils.isEmpty(LFSendCfg)) {
            errorMsg = String.format("%s,%s(%s)", titleError, parameterError, "LFSendCfg");
            return errorMsg;
        }
        if (TextUtils.isEmpty(RfRecCfg)) {
            errorMsg = String.format("%s,%s(%s)", titleError, parameterError, "RfRecCfg");
            return errorMsg;
        }
        if (TextUtils.isEmpty(SensorFw)) {
            errorMsg = String.format("%s,%s(%s)", titleError, parameterError, "SensorFw");
            return errorMsg;
        }

        if (TextUtils.isEmpty(SensorIdLength)) {
            errorMsg = String.format("%s,%s(%s)", titleError, parameterError, "SensorIdLength");
            return errorMsg;
        }

        if (TextUtils.isEmpty(SensorIdHead)) {
            errorMsg = String.format("%s,%s(%s)", titleError, parameterError, "SensorIdHead");
            return errorMsg;
        }

        return errorMsg;
    }

    /**
     * Returns the Bluetooth controller's connection state.
     */
    private boolean checkConnect() {
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Tells the user that this car works in learning-only mode. Confirming opens the learning
     * guide for the given indirect_id; cancel does nothing.
     */
    private void showStudyAlert(int indirect_id) {
        Context context = getContext();
        AlertDialog alertDialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.indirect_mode));
        alertDialog.setConfirmText(context.getString(R.string.confirm));
        alertDialog.setMessage(context.getString(R.string.only_study));
        alertDialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                showIndirectAlert(indirect_id);
            }

            @Override
            public void cancelBtnClicked() {

            }
        };
    }

    /**
     * The description marks line breaks as "<br/>", and these are turned into newlines before
     * display. If no description is found for the id, no dialog is shown.
     */
    private void showIndirectAlert(int indirect_id) {
        String info = getIndirectStringById(indirect_id);
        if (info != null) {
            info = info.replaceAll("\\<br/>", "\n");
        }
        else {
            return;
        }
        Context context = getContext();
        StudyDialog alertDialog = new StudyDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.study_process_guide));
        alertDialog.setConfirmText(context.getString(R.string.confirm));
        alertDialog.setMessage(info);
        alertDialog.listener = new StudyDialog.StudyDialogListener() {
            @Override
            public void confirmBtnClicked() {

            }
        };
    }

    /**
     * Reads indirect.json, joins its lines with no separators and parses the result as a JSON
     * array. It returns indirect_des from the first object whose indirect_id equals the given id.
     */
    private String getIndirectStringById(int indirect_id) {
        String filePath = ProramDataManager.getInstance().getFilePathByName("indirect.json");
        String result = null;
        File file = new File(filePath);
        try {
            InputStream instream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));

            // do reading, usually loop until end of file reading
            StringBuilder builder = new StringBuilder();
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                //process line
                builder.append(mLine);
            }
            instream.close();
            reader.close();

            try {
                JSONArray array = new JSONArray(builder.toString());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    int indirect_id_tmp = jsonObject.getInt("indirect_id");
                    if (indirect_id_tmp == indirect_id) {
                        String indirect_des = jsonObject.getString("indirect_des");
                        result = indirect_des;
                        break;
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }



    /**
     * Low-battery warning. Cancel stops the launch, and confirm continues through batteryEnter.
     */
    public void showBatteryAlert() {
        Context context = getContext();
        String message = context.getString(R.string.low_power);

        AlertDialog alertDialog = new AlertDialog(context, R.style.ActivityMenuTheme);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.message));
        alertDialog.setCancelText(context.getString(R.string.cancel));
        alertDialog.setConfirmText(context.getString(R.string.come_on));
        alertDialog.setMessage(message);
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
     * The same save-and-launch as the end of touchButtonClick, using the compseInfo that
     * initProgramData stored before the battery check.
     */
    private void batteryEnter() {
        Context context = getContext();
        saveComposeInfo(DataManager.getInstance().compseInfo);
        Intent intent = new Intent(context, ProgramMainActivity.class);
        context.startActivity(intent);
    }
}
