/*
 * A vertical index strip: one leading symbol entry, then A to Z, each in a 20dp square TextView
 * tagged with its own text. Touch moves and releases find the row under the finger's y, highlight
 * it through setCurrentLetter, and report its text and its center y to OnIndexesListener.
 * setCurrentLetter can also be called from outside to move the highlight. It clears the row at
 * currentIndex, then highlights whichever row's text matches.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.tools.Dimen;

import org.apache.commons.lang3.StringUtils;

public class IndexesView extends RelativeLayout implements View.OnTouchListener{

    private LinearLayout linearLayout;

    public interface OnIndexesListener {
        void didSelectedWithText(String text, int position);
    }

    public OnIndexesListener onIndexesListener;

    /**
     * Starts empty so the first real letter always passes the change check; currentIndex 0 means
     * the first row is the one cleared on that first call.
     */
    private String currentLetter = "";
    private int currentIndex = 0;

    public IndexesView(Context context) {
        super(context);
        initViews(context);
    }

    public IndexesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public IndexesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * DOWN does nothing, so a tap with no movement selects only at UP; CANCEL is ignored.
     * Returning true keeps the MOVE and UP events coming.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        Log.d("touch X", x + "");
        Log.d("touch Y", y + "");
        int width = getWidth();
        int height = getHeight();
        Log.d("touch width", width + "");
        Log.d("touch height", height + "");

        if (action == MotionEvent.ACTION_DOWN) {

        } else if (action == MotionEvent.ACTION_MOVE) {
            handleTouch(x,y);
        }

        if (action == MotionEvent.ACTION_UP) {
            handleTouch(x,y);
        }
        return true;
    }

    private void initViews(Context context) {
        View mainView = View.inflate(context, R.layout.view_indexes, null);
        addView(mainView);

        linearLayout = (LinearLayout) mainView.findViewById(R.id.main_view);
        String indexesText = "\u2764\uFE0F" + " A B C D E F G H I J K L M N O P Q R S T U V W X Y Z";
        // Splitting on spaces drops empty tokens, leaving 27 entries: the leading symbol plus 26
        // letters.
        String[] indexArray = StringUtils.split(indexesText, " ");
        int dimen = Dimen.dpToPixel(20);
        for (int index=0; index<indexArray.length; index++) {
            String text = indexArray[index];
            TextView tv = new TextView(context);
            tv.setTextColor(context.getResources().getColor(R.color.common_light_dark_color));
            tv.setTextSize(13);//单位sp
            tv.setGravity(Gravity.CENTER);
            tv.setText(text);
            tv.setTag(text);
            // Example: at density 3 each row is 60px, so the 27 rows span 1620px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimen, dimen);
            tv.setLayoutParams(params);
            linearLayout.addView(tv);
        }

        setOnTouchListener(this);
    }

    /**
     * The letter must be non-null because equals is called on it. If no row matches, the old
     * highlight is still cleared and currentIndex keeps its old value. Matching is done on the
     * displayed text.
     */
    public void setCurrentLetter(String letter) {
        if (!letter.equals(currentLetter)) {
            currentLetter = letter;

            //update old index
            TextView tv = (TextView) linearLayout.getChildAt(currentIndex);
            tv.setBackgroundResource(0);
            tv.setTextColor(getResources().getColor(R.color.common_light_dark_color));

            //update current index
            int childCount = linearLayout.getChildCount();
            for (int index = 0; index<childCount; index++) {
                TextView cTV = (TextView) linearLayout.getChildAt(index);
                String text = cTV.getText().toString();
                if (text.equals(letter)) {
                    currentIndex = index;
                    cTV.setBackgroundResource(R.drawable.shape_indexes_bk);
                    cTV.setTextColor(getResources().getColor(R.color.white));
                }
            }
        }
    }

    /**
     * Finds the first row whose vertical span contains y, with both ends inclusive, so a y exactly
     * on a boundary picks the upper row. If y falls outside every row, touchIndex stays -1 and
     * nothing is reported.
     */
    private void handleTouch(float x, float y) {
        int childCount = linearLayout.getChildCount();
        int touchIndex = -1;
        for (int index = 0; index<childCount; index++) {
            View view = linearLayout.getChildAt(index);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
            int startX = (int) view.getX();
            int startY = (int)view.getY();
            int sizeWidth = view.getWidth();
            int sizeHeight = view.getHeight();
            if (y >= startY && y <= (startY + sizeHeight)) {
                touchIndex = index;
                break;
            }
        }
        Log.d("touchIndex", touchIndex + "");

        if (touchIndex != -1) {
            View view = linearLayout.getChildAt(touchIndex);
            String text = (String) view.getTag();
            setCurrentLetter(text);

            // Row center in this view's parent coordinates. Example: this view at y=300, a child
            // at 120 with height 60 gives 300+120+30 = 450. It is reported on every handled move,
            // even when the letter has not changed.
            int startY = (int) (getY() + view.getY() + view.getHeight()*0.5);
            if (onIndexesListener != null) {
                onIndexesListener.didSelectedWithText(text, startY);
            }
        }
    }
}
