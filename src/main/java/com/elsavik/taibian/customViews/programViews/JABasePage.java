/*
 * Base frame for program pages. It gives subclasses do-nothing hooks to override: canExit returns
 * true, and updateUI, reStartUI, receiveReponseInfo, updateActivateSensorId and cancelAction are
 * empty. It passes requests for the shadow view and popup container to the host through
 * basePageListener, and it creates an ActivationDBHelper lazily.
 */
package com.elsavik.taibian.customViews.programViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.dbHelpers.ActivationDBHelper;

public class JABasePage extends FrameLayout {

    public JABasePageListener basePageListener;
    private ActivationDBHelper dbHelper;
    protected boolean isUpdated;

    public JABasePage(Context context) {
        super(context);
    }

    public JABasePage(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public JABasePage(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public boolean canExit(){
        return true;
    }

    public void updateUI(){

    }

    /**
     * basePageListener must be assigned before this or getPopupContainer is called; otherwise the
     * call throws a NullPointerException.
     */
    public View getShadowView(){
        return basePageListener.getShadowView();
    }

    public FrameLayout getPopupContainer(){
        return basePageListener.getPopupContainer();
    }

    public interface JABasePageListener{
        public void updateProgrammingStatu(boolean isProgramming);
        public void updateActivateStatu(boolean isActivating);
        public void onUpdateActivateSensorId(String sensorId, int index);
        public View getShadowView();
        public FrameLayout getPopupContainer();

        public String copyIDAtIndex(int index);
    }

    public void reStartUI(){

    }

    /**
     * Creates the helper on the first call, using the file name from ActivationDBHelper, and
     * returns that same instance on every later call.
     */
    public ActivationDBHelper getDBHelper(){
        Context context = getContext();
        if(dbHelper == null){
            String fileName = ActivationDBHelper.getDbFileName();
            dbHelper = new ActivationDBHelper(context, fileName);
        }
        return dbHelper;
    }

    public void receiveReponseInfo(BLEReponseInfo info){

    };

    public void updateActivateSensorId(String sensorId, int index){

    };

    public void cancelAction(){

    }

}
