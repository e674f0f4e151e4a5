/*
 * Builds a navigation bar from an inflated layout. The bar has a spacer sized to the status bar, a
 * title and subtitle, a left item, a right image item and a right text item. All three items send
 * clicks to onClick, which forwards them by view id to mListener. The right image item and the
 * right text item both call rightButtonClick, so the listener can only tell them apart by the view
 * it receives. The right items are made visible by their setters, and no method here hides them
 * again.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elsavik.taibian.R;
import com.elsavik.taibian.customViews.dialogs.AlertDialog;
import com.elsavik.taibian.tools.Dimen;
import com.elsavik.taibian.tools.Utils;

public class ProgramNaviBar extends FrameLayout implements View.OnClickListener {

    private TextView mTitleTextView;
    private TextView mSubTitleTextView;
    public String title;

    private View mLeftItem;
    private View mRightItem;
    /**
     * May be null; clicks are then ignored.
     */
    public ProgramNaviBar.ProgramNaviBarBarListener mListener;
    /**
     * Writing this field directly changes nothing on screen; only setHiddenBarLine applies it to
     * the line's visibility.
     */
    public boolean hiddenBarLine;
    private View mBarLine;
    private ImageView mLeftImageView;
    private ImageView mRightImageView;

    private View mRightTextItem;
    private TextView mRightTextView;

    public interface ProgramNaviBarBarListener{
        void leftButtonClick(View view);
        void rightButtonClick(View view);
    }
    public ProgramNaviBar(Context context) {
        super(context);
        initViews(context);
    }

    public ProgramNaviBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ProgramNaviBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        View view = View.inflate(context, R.layout.view_program_navibar,null);
        addView(view);
        View statusBarView = view.findViewById(R.id.status_bar);
        // The spacer's height is set to the system status bar height. The cast means the spacer
        // must sit in a ConstraintLayout in the layout file.
        int statusBarHeight = Dimen.getStatusBarHeight(context);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)statusBarView.getLayoutParams();
        layoutParams.height = statusBarHeight;
        statusBarView.setLayoutParams(layoutParams);

        mTitleTextView = (TextView)view.findViewById(R.id.navi_title);
        mSubTitleTextView = (TextView)view.findViewById(R.id.navi_sub_title);
        mLeftItem = view.findViewById(R.id.navi_left_item);
        mLeftItem.setOnClickListener(this);
        mRightItem = view.findViewById(R.id.navi_right_item);
        mRightItem.setOnClickListener(this);
        mBarLine = view.findViewById(R.id.bar_line);
        mLeftImageView = (ImageView)view.findViewById(R.id.navi_left_image_view);
        mRightImageView = (ImageView)view.findViewById(R.id.navi_right_image_view);
        mRightTextItem = view.findViewById(R.id.navi_right_text_item);
        mRightTextView = (TextView) view.findViewById(R.id.navi_right_text_view);

        // The left, right image and right text items all use this view as their click listener.
        mRightTextItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener method is picked by the id of the clicked item.
        if(v.getId() == R.id.navi_left_item){
            if(mListener != null){
                mListener.leftButtonClick(v);
            }
        }else if(v.getId() == R.id.navi_right_item){
            if(mListener != null){
                mListener.rightButtonClick(v);
            }
        }else if(v.getId() == R.id.navi_right_text_item){
            if(mListener != null){
                mListener.rightButtonClick(v);
            }
        }
    }
    /**
     * The title is kept in a field, so getTitle returns the last value set here rather than
     * reading it back from the TextView.
     */
    public void setTitle(String title){
        this.title = title;
        mTitleTextView.setText(title);
    }
    public String getTitle(){
        return this.title;
    }
    public void setSubTitle(String subTitle){
        mSubTitleTextView.setText(subTitle);
    }

    public void setHiddenBarLine(boolean hiddenBarLine){
        this.hiddenBarLine = hiddenBarLine;
        if(hiddenBarLine){
            mBarLine.setVisibility(GONE);
        }else{
            mBarLine.setVisibility(VISIBLE);
        }
    }
    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE and applies it to the
     * left item.
     */
    public void setLeftBarItemVisible(int visible){
        mLeftItem.setVisibility(visible);
    }
    /**
     * Only hides the left item; nothing else changes.
     */
    public void showExitBarItem(){
        mLeftItem.setVisibility(GONE);
    }

    /**
     * Sizes the image from the bitmap. Each side is half the pixel size plus 2, treated as dp and
     * converted back to pixels. A 60x40 bitmap gives 32x22, then dpToPixel(32) by dpToPixel(22).
     * The cast needs the image's parent to be a LinearLayout, and the call makes the right item
     * visible.
     */
    public void setRightImageResId(int resId){
        Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), resId);
        int width = (int)(bmp.getWidth() * 0.5 + 2);
        int height = (int)(bmp.getHeight() * 0.5 + 2);
        width = Dimen.dpToPixel(width);
        height = Dimen.dpToPixel(height);

        mRightImageView.setImageBitmap(bmp);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mRightImageView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mRightImageView.setLayoutParams(layoutParams);
        mRightItem.setVisibility(VISIBLE);
    }

    /**
     * width and height are assigned straight to the layout params. Like the other two overloads,
     * this overload casts to LinearLayout.LayoutParams.
     */
    public void setRightImageResId(int resId,int width,int height){
        mRightImageView.setImageResource(resId);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mRightImageView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mRightImageView.setLayoutParams(layoutParams);
        mRightItem.setVisibility(VISIBLE);
    }

    /**
     * width and height are used as given, like the three-argument overload. colorId goes straight
     * to ImageView.setColorFilter as its color argument, so it must hold a color value.
     */
    public void setRightImageResId(int resId,int width,int height,int colorId){
        Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), resId);
        mRightImageView.setImageBitmap(bmp);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mRightImageView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mRightImageView.setColorFilter(colorId);
        mRightImageView.setLayoutParams(layoutParams);
        mRightItem.setVisibility(VISIBLE);
    }


    /**
     * Sets the text and shows the right text item.
     */
    public void setRightItemText(String text) {
        mRightTextView.setText(text);
        mRightTextItem.setVisibility(VISIBLE);
    }

    /**
     * Takes a color value, not a resource id.
     */
    public void setmRightTextColor(int color){
        mRightTextView.setTextColor(color);
    }

    private void showAlert(){
        Context context = getContext();
        AlertDialog alert = new AlertDialog(context, R.style.ActivityMenuTheme);
        alert.show();
        alert.setTitle(context.getString(R.string.message));
        alert.setCancelText(context.getString(R.string.cancel));
        alert.setConfirmText(context.getString(R.string.confirm));
        alert.setMessage(context.getString(R.string.are_you_sure_quit));
        alert.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                exitAPP();
            }

            @Override
            public void cancelBtnClicked() {
            }
        };
    }
    /**
     * Swaps only the right image to one of two icons. Size and visibility are left alone, so the
     * icon stays hidden unless a setRightImageResId call has already shown the right item.
     */
    public void updateBLEConnectStatus(boolean isConnected){
        int resId;
        resId = isConnected ? R.mipmap.icon_connected : R.mipmap.icon_not_connect;
        mRightImageView.setImageResource(resId);
    }

    private void exitAPP(){
        Utils.exitApp(getContext());
    }
}
