/*
 * Picks a tire icon for an ActivationInfo from three inputs. The isH flag chooses between the _h
 * icon set and the plain set, tireState chooses normal, success or failed art, and checked chooses
 * the selected variant. Failed and user-cancelled states share the same icons.
 */
package com.elsavik.taibian.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.ActivationInfo;
import com.elsavik.taibian.enums.TireState;

public class TireImageView extends AppCompatImageView {
    public TireImageView(Context context) {
        super(context);
    }

    public TireImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TireImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * activationInfo must not be null. Any tireState other than normal, success, failed or user
     * cancel sets no image, so the previous icon stays. Example: isH true, TIRE_STATE_USER_CANCEL
     * and checked false show icon_tire_failed_h.
     */
    public void setActivationInfo(ActivationInfo activationInfo){

        if(activationInfo.isH){
            if(activationInfo.tireState == TireState.TIRE_STATE_NORMAL){
                if(activationInfo.checked){
                    setImageResource(R.mipmap.icon_tire_sel_h);
                }else{
                    setImageResource(R.mipmap.icon_tire_normal_h);
                }
            }else if(activationInfo.tireState == TireState.TIRE_STATE_SUCCESS){
                if(activationInfo.checked){
                    setImageResource(R.mipmap.icon_tire_success_sel_h);
                }else{
                    setImageResource(R.mipmap.icon_tire_success_h);
                }
            }else if(activationInfo.tireState == TireState.TIRE_STATE_FAILED || activationInfo.tireState == TireState.TIRE_STATE_USER_CANCEL){
                if(activationInfo.checked){
                    setImageResource(R.mipmap.icon_tire_failed_sel_h);
                }else{
                    setImageResource(R.mipmap.icon_tire_failed_h);
                }
            }
        }else{
            // Same mapping as the isH branch, using the icons without the _h suffix.
            if(activationInfo.tireState == TireState.TIRE_STATE_NORMAL){
                if(activationInfo.checked){
                    setImageResource(R.mipmap.icon_tire_sel);
                }else{
                    setImageResource(R.mipmap.icon_tire_normal);
                }
            }else if(activationInfo.tireState == TireState.TIRE_STATE_SUCCESS){
                if(activationInfo.checked){
                    setImageResource(R.mipmap.icon_tire_success_sel);
                }else{
                    setImageResource(R.mipmap.icon_tire_success);
                }
            }else if(activationInfo.tireState == TireState.TIRE_STATE_FAILED || activationInfo.tireState == TireState.TIRE_STATE_USER_CANCEL){
                if(activationInfo.checked){
                    setImageResource(R.mipmap.icon_tire_failed_sel);
                }else{
                    setImageResource(R.mipmap.icon_tire_failed);
                }
            }
        }
    }
}
