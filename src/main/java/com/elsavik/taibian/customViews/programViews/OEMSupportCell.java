/*
 * Shows one vehicle coverage row (brand, model and years) from a ComposeInfo and reports taps to a
 * listener. Its TextViews come from the hosting layout and are looked up on the first
 * setComposeInfo call. Two things set the highlight: the checked flag when data is bound, and
 * touch events once setCanTouch has made this cell its own touch listener.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.dataModels.CountryInfo;
import com.elsavik.taibian.managers.ProramDataManager;

import org.apache.commons.lang3.StringUtils;

public class OEMSupportCell extends ConstraintLayout implements View.OnTouchListener {
    private TextView brandTV;
    private TextView yearsTV1;
    private TextView modelTV;
    private TextView yearsTV2;

    private ComposeInfo composeInfo;

    private boolean canTouch;

    public OEMSupportCell(Context context) {
        super(context);
    }

    public OEMSupportCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OEMSupportCell(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    private void initViews(){
        if(brandTV == null){
            brandTV = findViewById(R.id.brand_tv);
        }
        if(modelTV == null){
            modelTV = (TextView)findViewById(R.id.model_tv);
        }
        if(yearsTV1 == null){
            yearsTV1 = (TextView)findViewById(R.id.year_tv1);
        }
        if(yearsTV2 == null){
            yearsTV2 = (TextView)findViewById(R.id.year_tv2);
        }
    }

    /**
     * A brand_id of "0" shows the first years view and appends the country display code straight
     * onto the model name. Any other brand_id shows the second years view and the plain model
     * name.
     */
    public void setComposeInfo(ComposeInfo info){
        initViews();

        this.composeInfo = info;

        if(info.brand_id.equals("0")){
            yearsTV1.setVisibility(View.VISIBLE);
            yearsTV2.setVisibility(View.GONE);

            yearsTV1.setText(info.years_name);
        }else{
            yearsTV1.setVisibility(View.GONE);
            yearsTV2.setVisibility(View.VISIBLE);

            String year = info.years_name;
            yearsTV2.setText(year);
        }


        brandTV.setText(info.brand_name);

        ProramDataManager mgr = ProramDataManager.getInstance();
        CountryInfo countryInfo = mgr.getCountryInfo();

        if(info.brand_id.equals("0")){
            modelTV.setText(info.model_name + countryInfo.getDisplayCode());
        }else{
            modelTV.setText(info.model_name);
        }

        if(info.checked){
            setHighlight(true);
        }else{
            setHighlight(false);
        }
    }

    /**
     * Splits on "-" and puts a line break after the first part, so "2015-2020" becomes
     * "2015-\n2020". Any further parts are joined without dashes, so "a-b-c" becomes "a-\nbc".
     */
    private String getYearString(String str){
        Log.d("year_name", "year_name:" + str);

        // 以"-"来分割
        String[] list = StringUtils.split(str, "-");
        String year1 = list[0];
        StringBuilder sb = new StringBuilder();

        sb.append(year1);

        sb.append("-\n");

        if(list.length > 1){
            for (int i = 1; i < list.length; i++) {
                sb.append(list[i]);
            }
        }
        return sb.toString();
    }

    public ComposeInfo getComposeInfo() {
        return composeInfo;
    }

    /**
     * The listener is installed whatever the value. When canTouch is false, onTouch returns false
     * at once and leaves the event unconsumed.
     */
    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;

        setOnTouchListener(this);

    }

    private int getHighlightColorId(){
        return R.color.main_color;
    }

    private int getNormalColorId(){
        return R.color.transparent;
    }

    private int getNormalTextColorId(){
        return 0xff000000;
    }

    /**
     * A highlighted cell gets the main color background and white text. A normal cell gets a
     * transparent background and uses the value from getNormalTextColorId as its text color.
     */
    private void setHighlight(boolean isHighlight){
        int highlightId = getHighlightColorId();
        int normalId = getNormalColorId();

        Context context = getContext();
        int white = context.getResources().getColor(R.color.white);
        int normalTextColorId = getNormalTextColorId();

        if(isHighlight){
            setBackgroundResource(highlightId);

            brandTV.setTextColor(white);
            modelTV.setTextColor(white);
            yearsTV1.setTextColor(white);
            yearsTV2.setTextColor(white);
        }else{
            setBackgroundResource(normalId);

            brandTV.setTextColor(normalTextColorId);
            modelTV.setTextColor(normalTextColorId);
            yearsTV1.setTextColor(normalTextColorId);
            yearsTV2.setTextColor(normalTextColorId);
        }
    }

    /**
     * Returning true claims the gesture, so the MOVE and UP events keep arriving after DOWN.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(!canTouch){
            return false;
        }

        float x = motionEvent.getX();
        float y = motionEvent.getY();
        int w = view.getWidth();
        int h = view.getHeight();

        int action = motionEvent.getAction();

        if(action == MotionEvent.ACTION_DOWN){
            setHighlight(true);
        }else if(action ==  MotionEvent.ACTION_CANCEL){
            setHighlight(false);
        }else if(action == MotionEvent.ACTION_MOVE){
            // The bounds check is strict: with a width of 200, an x of 0 or of 200 counts as
            // outside and drops the highlight.
            boolean b = (x > 0 && x < w) && (y > 0 && y < h);

            if(!b){
                setHighlight(false);
            }
        }

        // Selection fires only when the finger lifts inside the cell, so dragging out and then
        // releasing selects nothing.
        if(action == MotionEvent.ACTION_UP){
            boolean b = (x > 0 && x < w) && (y > 0 && y < h);

            if (b) {
                didSelectedWithCellView(view);
            }
        }

        return true;
    }

    private void didSelectedWithCellView(View view){
        if(listener != null){
            listener.didSelectedWithComposeInfo(composeInfo);
        }
    }

    public interface OEMSupportCellListener{
        public void didSelectedWithComposeInfo(ComposeInfo composeInfo);
    }

    public OEMSupportCellListener listener;
}
