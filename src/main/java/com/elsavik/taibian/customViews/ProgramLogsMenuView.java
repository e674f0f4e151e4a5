/*
 * Shows how many logs are selected, with the number drawn in the highlight color, and an OK card
 * whose color depends on whether the count is zero. updateCount rebuilds both the label and the
 * card color, and it runs once with 0 while the view is built. Pressing the card calls
 * onOkBtnClicked if a listener is set.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.elsavik.taibian.R;

public class ProgramLogsMenuView extends FrameLayout implements View.OnClickListener {

    //元素
    private TextView checkedLabel;
    private CardView okBtn;
    public ProgramLogsMenuViewListener listener;


    public ProgramLogsMenuView(Context context) {
        super(context);
        initViews(context);
    }

    public ProgramLogsMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ProgramLogsMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        View v = View.inflate(context, R.layout.view_program_menu_view, null);
        addView(v);

        //初始化元素
        checkedLabel = v.findViewById(R.id.check_tv);
        okBtn = v.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);

        updateCount(0);
    }

    public void updateCount(int count){
        String sCount = count + "";
        // The string resource is expected to contain the placeholder nn, and every occurrence is
        // replaced with the count; for example, count 12 turns nn into 12.
        String sContent = getContext().getString(R.string.selcted_logs).replace("nn", sCount);
        int highLightTextColor = getContext().getColor(R.color.red);
        SpannableStringBuilder ssb = convertToSpannableString(sContent, sCount, highLightTextColor);
        checkedLabel.setText(ssb);

        int okBtnBackgroundColor = highLightTextColor;
        // A count of zero paints the card with a fixed ARGB color instead of the highlight color.
        if(count == 0){
            okBtnBackgroundColor = Color.parseColor("#4cff0000");
        }
        okBtn.setCardBackgroundColor(okBtnBackgroundColor);

    }

    /**
     * Colors only the first occurrence of sKeyWord. sKeyWord must occur in sStr, because indexOf
     * returns -1 otherwise and the span range is then invalid. For "Selected 12 logs" and "12",
     * index is 9 and the end is 11.
     */
    public SpannableStringBuilder convertToSpannableString(String sStr, String sKeyWord, int keyWordColor){
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int index = sStr.indexOf(sKeyWord);
        int number = index + sKeyWord.length();

        ForegroundColorSpan highLightTextColorSpan = new ForegroundColorSpan(keyWordColor);
        ssb.append(sStr);
        // With exclusive-inclusive, text inserted directly after the number later also takes the
        // color.
        ssb.setSpan(highLightTextColorSpan, index, number, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return ssb;
    }

    @Override
    public void onClick(View v) {
        if(okBtn.getId() == v.getId()){
            if(listener != null){
                listener.onOkBtnClicked();
            }
        }
    }

    public interface ProgramLogsMenuViewListener{
        void onOkBtnClicked();
    }
}
