/*
 * Shows one StatisticInfo record as a column of labelled text lines in a sheet built on
 * BottomBaseDialog. onCreate inflates the layout and runs initViews, which sets the container's
 * height to the screen height minus the status bar and binds every TextView. setStatisticInfo then
 * stores the record and fills those views through setupViews. Each line is a localized label
 * followed directly by a value, with "--" where a value is missing or unknown. setupViews writes
 * into views bound in initViews, so setStatisticInfo only works once the dialog has been created,
 * for example after show().
 */
package com.elsavik.taibian.customViews.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.StatisticInfo;
import com.elsavik.taibian.tools.Dimen;
import com.elsavik.taibian.tools.TimeUtil;

public class ProgramLogDetailDialog extends BottomBaseDialog {

    /**
     * Record last passed to setStatisticInfo; setupViews reads every displayed value from it, so
     * it must be non-null when setupViews runs.
     */
    private StatisticInfo statisticInfo;
    private TextView toolVerTV;
    private TextView dataVerTV;
    private TextView appVerTV;
    private TextView sensorHWTV;
    private TextView oemTV;
    private  TextView brandTV;
    private TextView yearTV;
    private TextView operateTV;
    private TextView idWriteTV;
    private TextView idsTV;
    private TextView timeTV;
    /**
     * Constraint root that initViews clones to override the container's height.
     */
    private ConstraintLayout rootView;

    public ProgramLogDetailDialog(@NonNull Context context) {
        super(context);
    }

    public ProgramLogDetailDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ProgramLogDetailDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_program_log_detail_dialog);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    protected void initViews() {
        // container and contentView are declared in BottomBaseDialog and assigned here; both are
        // looked up before setupTouch is called.
        rootView=findViewById(R.id.main_view);
        container=findViewById(R.id.container);
        int statusHeight = Dimen.getStatusBarHeight(getContext());
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootView);
        // The container is fixed to the space below the status bar. For example, a 2340 px screen
        // with a 66 px status bar gives 2274 px. The change takes effect only when applyTo runs on
        // the same root.
        constraintSet.constrainHeight(container.getId(), Dimen.screenHeight() - statusHeight);
        constraintSet.applyTo(rootView);
        contentView=findViewById(R.id.content_view);
        setupTouch();
        toolVerTV=(TextView) findViewById(R.id.tool_ver_tv) ;
        dataVerTV=(TextView) findViewById(R.id.data_ver_tv) ;
        appVerTV=(TextView) findViewById(R.id.app_ver_tv) ;
        sensorHWTV=(TextView) findViewById(R.id.sensor_hw_tv) ;
        oemTV=(TextView) findViewById(R.id.oem_tv) ;
        brandTV=(TextView) findViewById(R.id.brand_tv) ;
        yearTV=(TextView) findViewById(R.id.years_tv) ;
        operateTV=(TextView) findViewById(R.id.operate_tv) ;
        idWriteTV=(TextView) findViewById(R.id.idWrite_tv);
        idsTV=(TextView) findViewById(R.id.ids_tv) ;
        timeTV=(TextView) findViewById(R.id.time_tv) ;
    }

    /**
     * Call only after onCreate, because setupViews writes straight into the bound TextViews. info
     * must be non-null or the first field read fails. A new record overwrites every line.
     */
    public  void setStatisticInfo(StatisticInfo info){
        statisticInfo=info;
        setupViews() ;
    }

    private  void  setupViews(){
        Context context=getContext();
        // Each line is built with "%s%s", so the label resource must carry its own separator and
        // the value follows with no space. A null field is formatted as the text "null".
        String appVer=String.format("%s%s",context.getString(R.string.app_ver),statisticInfo.appVer);
        String toolVer=String.format("%s%s",context.getString(R.string.tools_ver),statisticInfo.mcuVer);
        String dataVer=String.format("%s%s",context.getString(R.string.data_ver),statisticInfo.dataVer);

        String sensorHW=String.format("%s%s",context.getString(R.string.chip_type),getHWText(statisticInfo.sensorHw));
        toolVerTV.setText(toolVer);
        dataVerTV.setText(dataVer);
        appVerTV.setText(appVer);
        sensorHWTV.setText(sensorHW);

        String oemText=String.format("%s%s",context.getString(R.string.oem_number),statisticInfo.oem);
        String brandText=String.format("%s%s",context.getString(R.string.model_ver),statisticInfo.title1);
        String modelText=String.format("%s%s",context.getString(R.string.years_ver),statisticInfo.title2);
        // When isOEM is 1, the brand line takes the manufacturer label and the third line shows
        // the model_ver label with "--" instead of title2. Any other value keeps the default
        // labels.
        if(statisticInfo.isOEM==1){
            brandText=String.format("%s%s",context.getString(R.string.manufacturer),statisticInfo.title1);
            modelText=String.format("%s%s",context.getString(R.string.model_ver),"--");
        }
        oemTV.setText(oemText);
        brandTV.setText(brandText);
        yearTV.setText(modelText);
        // The operation type follows the same isOEM flag: car_enter unless isOEM is 1.
        String branderType=context.getString(R.string.car_enter);
        if(statisticInfo.isOEM==1){
            branderType=context.getString(R.string.oem_enter);
        }
        String operateType=String.format("%s%s",context.getString(R.string.operation_type),branderType);
        // idwm values 1, 2 and 3 select automatic, manual or copy text. Any other value leaves the
        // value empty, so the line shows only its label.
        String idWriteType="";
        if(statisticInfo.idwm==1){
            idWriteType=context.getString(R.string.automatically_created);
        }else if(statisticInfo.idwm==2){
            idWriteType=context.getString(R.string.manually_created);
        }else if(statisticInfo.idwm==3) {
            idWriteType = context.getString(R.string.copy_activation);
        }
        idWriteType=String.format("%s%s",context.getString(R.string.id_write_type),idWriteType);
        // TextUtils.isEmpty treats null and "" alike, so both show "--".
        if(TextUtils.isEmpty(statisticInfo.idString)){
            String idsText=String.format("%s%s",context.getString(R.string.id),"--");
            idsTV.setText(idsText);
        }else{
            String idsText=String.format("%s%s",context.getString(R.string.id),statisticInfo.idString);
            idsTV.setText(idsText);
        }
        long timeStamp=statisticInfo.timeStamp;
        // The unit and pattern of the timestamp text are decided by TimeUtil.getFullTimeString.
        String timeString=TimeUtil.getFullTimeString(timeStamp);
        String finishTimeString=String.format("%s%s", context.getString(R.string.finish_time),timeString);

        operateTV.setText(operateType);
        idWriteTV.setText(idWriteType);

        timeTV.setText(finishTimeString);

    }

    /**
     * Maps the sensor hardware code to a chip name. Values 1 to 4 pick chip_type_1 to chip_type_4;
     * anything else, including 0 or a negative value, gives "--".
     */
    private String getHWText(int hw){
        Context context = getContext();
        String hwText="--";
        if(hw==1){
            hwText=context.getString(R.string.chip_type_1);
        }else if(hw==2){
            hwText=context.getString(R.string.chip_type_2);
        }else if(hw==3){
            hwText=context.getString(R.string.chip_type_3);
        }else if(hw==4){
            hwText=context.getString(R.string.chip_type_4);
        }
        return  hwText;
    }

}
