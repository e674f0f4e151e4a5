/*
 * Shows the vehicles that match one OEM entry and lets the user take the selected one into the
 * programming screen. setOemInfo has to be called before the first updateUI, because
 * getComposeInfos reads oemInfo.oem. updateUI builds the views once, 100 ms later through
 * MainHandler. initData then runs getComposeInfos on a new worker thread. getComposeInfos reads
 * brand.json, model.json and years.json, keeps each parsed array in a field after the first
 * successful read, and crosses them with the OEM car codes. The rows come back through MainHandler
 * to didDataReady, which fills the table and enables the enter button only when rows exist.
 * touchButtonClick stores the selected row on the DataManager singleton and starts
 * ProgramMainActivity.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.elsavik.taibian.ProgramMainActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.TouchButton2;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.dataModels.BrandInfo;
import com.elsavik.taibian.dataModels.CarInfo;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.dataModels.ModelInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.dataModels.YearsInfo;
import com.elsavik.taibian.enums.ButtonState;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.OEMManager;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.MainHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OEMSupportPage extends JABasePage implements TouchButton2.TouchButton2Listener {

    /**
     * Source of the oem code the page lists. It must be set through setOemInfo before initViews
     * runs.
     */
    private OEMInfo oemInfo;
    private OEMSupportHeaderView supportHeaderView;
    private View emptyView;
    private OEMSupportTableView customTableView;
    private TouchButton2 enterCarButton;

    public OEMSupportPage(Context context) {
        super(context);
    }

    public OEMSupportPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OEMSupportPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void updateUI(){
        // isUpdated guards the setup, so only the first updateUI call inflates views and starts
        // loading; later calls do nothing.
        if(isUpdated == false){
            isUpdated = true;
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initViews(getContext());
                }
            },100);
        }
    }

    private void initViews(Context context){
        // The layout is inflated with no parent and then added as this page's only built child.
        View view = View.inflate(context, R.layout.view_oem_support_page,null);
        addView(view);
        supportHeaderView = (OEMSupportHeaderView)view.findViewById(R.id.support_header_view);
        emptyView = view.findViewById(R.id.empty_list);
        customTableView = (OEMSupportTableView)view.findViewById(R.id.custom_table_view);

        enterCarButton = (TouchButton2)view.findViewById(R.id.enter_car_btn);
        // The button stays disabled while data loads, so enter cannot be pressed before any row
        // exists.
        enterCarButton.setButtonState(ButtonState.STATE_DISABLE);
        enterCarButton.setButtonTitle(context.getString(R.string.enter_car));
        enterCarButton.listener = this;

        setupInfoTVs();

        initData();
    }
    private void initData(){
        // The spinner shown here is hidden again by customTableView.setItems once didDataReady
        // runs.
        customTableView.showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the calling thread, and the brandArray, modelArray and yearsArray
                // caches are written here.
                List<ComposeInfo> composeInfos = getComposeInfos();
                dataReady(composeInfos);
            }
        }).start();
        // The header gets oemInfo at once; it does not wait for the worker thread.
        supportHeaderView.setOemInfo(oemInfo);
    }

    /**
     * Hands the worker's list to MainHandler so that didDataReady and its view calls run from that
     * handler and not from the worker thread.
     */
    private void dataReady(final List<ComposeInfo> composeInfos){
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                didDataReady(composeInfos);
            }
        });
    }

    private void didDataReady(List<ComposeInfo> composeInfos){
        // No rows leaves the button disabled and shows the empty view; otherwise the button is
        // enabled. setItems then marks row 0 checked, so an enabled button always has a selection.
        if(composeInfos.size() == 0){
            enterCarButton.setButtonState(ButtonState.STATE_DISABLE);
            this.emptyView.setVisibility(VISIBLE);
        }else{
            enterCarButton.setButtonState(ButtonState.STATE_NORMAL);
            this.emptyView.setVisibility(GONE);
        }
        customTableView.setItems(composeInfos);
    }



    private void setupInfoTVs(){

    }
    /**
     * Each car_code is split by position into a 3-character brand, a 2-character model and a
     * 2-character years part. For example, "ABC0102" gives "ABC", "01" and "02", and characters
     * after the seventh are ignored. Every matching brand is crossed with its matching models, and
     * every model with its matching years, so one ComposeInfo is added per combination. Two brands
     * with one model and two years each give four rows.
     */
    private List<ComposeInfo> getComposeInfos(){
        List<ComposeInfo> composeInfos = new ArrayList<>();
        List<OEMInfo> oemInfos = getOemInfos(oemInfo.oem);

        for(int i = 0;i < oemInfos.size();i++){
            // This local shadows the oemInfo field inside the loop.
            OEMInfo oemInfo = oemInfos.get(i);
            // Entries with a null or empty car_code add no rows.
            if(TextUtils.isEmpty(oemInfo.car_code))continue;
            String car_code = oemInfo.car_code;
            String brand = car_code.substring(0,3);
            String model = car_code.substring(3,5);
            String years = car_code.substring(5,7);
            // getBrandItems, getModelItems and getYearsItems return null when reading or parsing
            // fails, and such a lookup adds no rows.
            List<BrandInfo> brandInfos = getBrandItems(brand);
            if(brandInfos == null)continue;
            for(int j = 0;j < brandInfos.size();j++){
                BrandInfo brandInfo = brandInfos.get(j);
                // Brands are found by brand_num, but models are then filtered by the brand's
                // brand_id, and years by brand_id plus model_id.
                List<ModelInfo> modelInfos = getModelItems(brandInfo.brand_id,model);
                if(modelInfos == null)continue;
                for(int k = 0;k < modelInfos.size();k++){
                    ModelInfo modelInfo = modelInfos.get(k);
                    List<YearsInfo> yearsInfos = getYearsItems(brandInfo.brand_id,modelInfo.model_id,years);
                    if(yearsInfos == null)continue;
                    for(int m = 0;m < yearsInfos.size();m++){
                        YearsInfo yearsInfo = yearsInfos.get(m);
                        ComposeInfo composeInfo = new ComposeInfo();
                        composeInfo.brand_id = brandInfo.brand_id;
                        composeInfo.brand_num = brandInfo.brand_num;
                        composeInfo.brand_name = brandInfo.brand_name;

                        composeInfo.model_id = modelInfo.model_id;
                        composeInfo.model_num = modelInfo.model_num;
                        composeInfo.model_name = modelInfo.model_name;

                        composeInfo.years_id = yearsInfo.years_id;
                        composeInfo.years_name = yearsInfo.years_name;
                        composeInfo.years_num = yearsInfo.years_num;

                        composeInfos.add(composeInfo);
                    }
                }

            }
        }

        return composeInfos;
    }


    @Override
    public void touchButtonClick(View view) {
        // Only the enter button is handled. If no row is checked, the click does nothing.
        if(enterCarButton.getId() == view.getId()){
            ComposeInfo composeInfo = customTableView.getSelectedComposeInfo();
            if(composeInfo != null){
                Context context = view.getContext();
                String car_code = composeInfo.getCar_code();
                CarInfo carInfo = DataManager.getInstance().getCarInfoByCarCode(car_code);
                // A car marked is_open == 0 is refused with an alert. A car code with no car
                // record is refused the same way.
                if(carInfo == null || carInfo.is_open == 0){
                    showAlert(context.getString(R.string.car_not_available));
                    return;
                }
                composeInfo.carInfo = carInfo;
                composeInfo.tire_num = carInfo.wheels_count;

                List<OEMInfo> oemInfos = OEMManager.getInstance().getOEMItemsByCarCode(getContext(), car_code);
                // When OEM entries exist for this car code, the first one becomes currentOEMInfo
                // and the old current entry moves to preOEMInfo. When none exist, both are left as
                // they were.
                if(oemInfos.size() > 0){
                    DataManager.getInstance().preOEMInfo = DataManager.getInstance().currentOEMInfo;
                    DataManager.getInstance().currentOEMInfo = oemInfos.get(0);
                }

                // The selection and the isOEMToEnter flag are stored on the DataManager singleton
                // before the activity starts.
                DataManager.getInstance().compseInfo = composeInfo;
                DataManager.getInstance().isOEMToEnter = true;

                //跳转编程界面
                context.startActivity(new Intent(context, ProgramMainActivity.class));
            }

        }
    }

    /**
     * Only stores the reference. It has to be called before updateUI's delayed initViews fires.
     */
    public void setOemInfo(OEMInfo oemInfo) {
        this.oemInfo = oemInfo;
    }


    /**
     * Does a linear scan over every OEM item and keeps those whose oem equals the argument
     * exactly. A null argument yields an empty list, since equals(null) is false.
     */
    private List<OEMInfo> getOemInfos(String oem){
        List<OEMInfo> oemInfos = new ArrayList<>();
        List<OEMInfo> items = OEMManager.getInstance().getAllOEMItems(getContext());

        for(int i = 0;i < items.size();i++){
            OEMInfo oemInfo = items.get(i);
            if(oemInfo.oem.equals(oem)){
                oemInfos.add(oemInfo);
            }
        }

        return oemInfos;
    }

    /**
     * Parsed once per page instance on the first successful read. Later lookups filter the cached
     * array with no file access. A failed read or parse leaves the field null, so the next lookup
     * tries the file again.
     */
    private JSONArray brandArray;
    private JSONArray modelArray;
    private JSONArray yearsArray;
    /**
     * Keeps entries whose brand_num equals brand. Any exception while building a BrandInfo
     * discards the whole result and returns null.
     */
    private List<BrandInfo> filterBrandItems(String brand,JSONArray brandsArray){
        try{
            List<BrandInfo>	brandItems = new ArrayList<>();
            int			 	itemCount = brandsArray.length();

            for(int i = 0;i < itemCount;i++){

                JSONObject    	jsonObject    	= brandsArray.getJSONObject(i);

                BrandInfo brandInfo    		= new BrandInfo(jsonObject);
                if(brandInfo.brand_num.equals(brand)){
                    brandItems.add(brandInfo);
                }
            }

            return brandItems;

        }catch(Exception e){
            return null;
        }
    }
    /**
     * The brand parameter is compared with each entry's brand_id, and model with model_num. Any
     * exception returns null.
     */
    private List<ModelInfo>	filterModelItems(String brand,String model,JSONArray carsArray){
        try{

            List<ModelInfo>	carItems 		= new ArrayList<>();

            int			 	itemCount 		= carsArray.length();

            for(int i = 0;i < itemCount;i++){

                JSONObject    		jsonObject    	= carsArray.getJSONObject(i);

                ModelInfo modelInfo    		= new ModelInfo(jsonObject);

                if(modelInfo.brand_id.equals(brand)){
                    if(modelInfo.model_num.equals(model)){
                        carItems.add(modelInfo);
                    }
                }
            }

            return carItems;

        }catch(Exception e){

            return null;

        }
    }
    /**
     * An entry is kept only when brand_id, model_id and years_num all match. Any exception returns
     * null.
     */
    private List<YearsInfo>	filterYearsItems(String brand,String model,String year,JSONArray yearsArray){
        try{

            List<YearsInfo>	carItems 		= new ArrayList<>();

            int			 	itemCount 		= yearsArray.length();

            for(int i = 0;i < itemCount;i++){

                JSONObject    		jsonObject    	= yearsArray.getJSONObject(i);

                YearsInfo yearsInfo    		= new YearsInfo(jsonObject);

                if(yearsInfo.brand_id.equals(brand)){
                    if(yearsInfo.model_id.equals(model)){
                        if(yearsInfo.years_num.equals(year)){
                            carItems.add(yearsInfo);
                        }
                    }

                }

            }

            return carItems;

        }catch(Exception e){

            return null;

        }
    }

    /**
     * Looks up the path through ProramDataManager, reads the whole file, parses it into
     * brandArray, and filters it. A JSON error or an IOException gives null, which getComposeInfos
     * treats as no match for that car code.
     */
    private List<BrandInfo> getBrandItems(String brand){
        if(brandArray != null){
            return filterBrandItems(brand,brandArray);
        }
        Context context = getContext();
        String fileName = "brand.json";
        String filePath = ProramDataManager.getInstance().getFilePathByName(fileName);
        try {
            String jsonStr = "";
            File jsonFile = new File(filePath);// 读取文件夹下指定的json文件
            InputStream instream = new FileInputStream(jsonFile);
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);

            String line;
            // Lines are joined without separators, so the parser sees the file as one line.
            while ((line = buffreader.readLine()) != null)
                jsonStr += line;
            instream.close();
            buffreader.close();
            try {
                brandArray = new JSONArray(jsonStr);
                return filterBrandItems(brand,brandArray);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same read, cache and filter steps as getBrandItems, but for model.json into modelArray.
     */
    private List<ModelInfo> getModelItems(String brand,String model){
        if(modelArray != null){
            return filterModelItems(brand,model,modelArray);
        }
        Context context = getContext();
        String fileName = "model.json";
        String filePath = ProramDataManager.getInstance().getFilePathByName(fileName);
        try {
            String jsonStr = "";
            File jsonFile = new File(filePath);// 读取文件夹下指定的json文件
            InputStream instream = new FileInputStream(jsonFile);
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);

            String line;
            while ((line = buffreader.readLine()) != null)
                jsonStr += line;
            instream.close();
            buffreader.close();
            try {
                modelArray = new JSONArray(jsonStr);
                return filterModelItems(brand,model,modelArray);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same read, cache and filter steps as getBrandItems, but for years.json into yearsArray.
     */
    private List<YearsInfo>	getYearsItems(String brand,String model,String year){
        if(yearsArray != null){
            return filterYearsItems(brand,model,year,yearsArray);
        }
        Context context = getContext();
        String fileName = "years.json";
        String filePath = ProramDataManager.getInstance().getFilePathByName(fileName);
        try {
            String jsonStr = "";
            File jsonFile = new File(filePath);// 读取文件夹下指定的json文件
            InputStream instream = new FileInputStream(jsonFile);
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);

            String line;
            while ((line = buffreader.readLine()) != null)
                jsonStr += line;
            instream.close();
            buffreader.close();
            try {
                yearsArray = new JSONArray(jsonStr);
                return filterYearsItems(brand,model,year,yearsArray);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the dialog on ContextVal's context rather than on this view's context. It is shown
     * first and filled in afterwards. Both callbacks are empty, so the dialog only informs and
     * takes no action.
     */
    public void showAlert(String message){
        final Context context = ContextVal.getContext();
        AlertDialog alert = new AlertDialog(context, R.style.ActivityMenuTheme);
        alert.show();
        alert.setTitle(context.getString(R.string.message));
        alert.setConfirmText(context.getString(R.string.confirm));
        alert.setMessage(message);
        alert.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
            }

            @Override
            public void cancelBtnClicked() {
            }
        };
    }

}
