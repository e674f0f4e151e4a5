/*
 * A disclaimer page that inflates its layout, shows reject and agree buttons, and keeps a
 * toggleable option whose state is handed to the listener when agree is tapped. initViews wires
 * both TouchButton2 instances to this page and puts them in the normal state so they accept
 * touches. It also indents four content paragraphs and hooks the option row to onClick. Button
 * callbacks arrive in touchButtonClick, which tells the buttons apart by view id. onClick flips
 * isChecked and swaps the check icon.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.enums.ButtonState;

public class WarnPage extends FrameLayout implements TouchButton2.TouchButton2Listener, View.OnClickListener {

    private TextView titleTV;
    private TextView contentTV;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;
    private TextView textView5;

    private ImageView chooseIV;
    private View chooseBtn;

    private TouchButton2 rejectButton;
    private TouchButton2 agreedButton;

    public interface WarnPageListener {
        void rejectBtnClicked();
        void agreeBtnClicked(boolean isChecked);
    }

    /**
     * Receives the page's results. When it is null, tapping the buttons only runs their own press
     * feedback.
     */
    public WarnPageListener listener;

    /**
     * Starts false and changes only in onClick, which also swaps the icon to match.
     */
    private boolean isChecked;

    public WarnPage(Context context) {
        super(context);
        initViews(context);
    }

    public WarnPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public WarnPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_warn_page, null);
        this.addView(view);

        rejectButton = view.findViewById(R.id.reject_btn);
        agreedButton = view.findViewById(R.id.ok_btn);

        rejectButton.listener = this;
        agreedButton.listener = this;

        // The buttons attach their touch listeners only on setButtonState(STATE_NORMAL), so this
        // call is what makes them clickable.
        rejectButton.setButtonState(ButtonState.STATE_NORMAL);
        rejectButton.setButtonTitle(context.getString(R.string.reject));
        agreedButton.setButtonState(ButtonState.STATE_NORMAL);
        agreedButton.setButtonTitle(context.getString(R.string.agreed));

        textView2 = view.findViewById(R.id.disclaimers_content2);
        textView3 = view.findViewById(R.id.disclaimers_content3);
        textView4 = view.findViewById(R.id.disclaimers_content4);
        textView5 = view.findViewById(R.id.disclaimers_content5);

        spanTextView(textView2);
        spanTextView(textView3);
        spanTextView(textView4);
        spanTextView(textView5);

        chooseBtn = view.findViewById(R.id.choose_item);
        chooseIV = view.findViewById(R.id.check_icon);

        chooseBtn.setOnClickListener(this);
    }

    /**
     * Prepends the literal's two wide spaces to the text taken from the layout, indenting the
     * first line. Calling it twice on the same view would indent twice.
     */
    private void spanTextView(TextView textView) {
        String content = textView.getText().toString();
        textView.setText("　　" + content);
    }

    @Override
    public void touchButtonClick(View view) {
        // Relies on reject_btn and ok_btn having distinct ids in the layout. A tap from a view
        // with any other id is ignored.
        if (view.getId() == rejectButton.getId()) {
            if (listener != null) {
                listener.rejectBtnClicked();
            }
        } else if (view.getId() == agreedButton.getId()) {
            if (listener != null) {
                listener.agreeBtnClicked(isChecked);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == chooseBtn.getId()) {
            // Each click on the option row toggles the flag, so two clicks return it to unchecked.
            isChecked = !isChecked;
            if (isChecked) {
                chooseIV.setImageResource(R.mipmap.button_radio_check);
            } else {
                chooseIV.setImageResource(R.mipmap.button_radio);
            }
        }
    }
}
