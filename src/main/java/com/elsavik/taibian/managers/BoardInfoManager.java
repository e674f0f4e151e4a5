/*
 * Requests board and battery information from the connected device over Bluetooth and turns the
 * replies into data models. getDeviceInfo shows a loading HUD, resets the retry count, starts a
 * timer and sends the board-info request after a delay of 200. Each timer expiry resends the
 * request until three expiries have passed. Replies passed to didReceiveReponseInfo end the
 * retries on the board-info reply, store the result in DataManager and notify the single listener
 * saved by the last getDeviceInfo call. Battery requests go out with no HUD and no retries, and
 * their replies are cached for getBatteryInfo.
 */
package com.elsavik.taibian.managers;

import android.content.Context;
import android.util.Log;

import com.elsavik.taibian.R;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.customViews.huds.LoadingHUD;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.dataModels.BatteryInfo;
import com.elsavik.taibian.dataModels.BoardInfo;
import com.elsavik.taibian.tools.BytesHelper;
import com.elsavik.taibian.tools.CustomTimer;
import com.elsavik.taibian.tools.HexUtil;
import com.elsavik.taibian.tools.MainHandler;

import java.util.List;

public class BoardInfoManager {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed instance to
     * other threads.
     */
    private static volatile BoardInfoManager singleton;

    /**
     * Replaced by each getDeviceInfo call; battery replies also go to whichever listener was
     * stored last, so call getDeviceInfo before relying on onUpdateBatteryInfo.
     */
    private BoardInfoListener listener;
    private Context mContext;
    private CustomTimer timer;
    /**
     * Timer expiries since the last getDeviceInfo; reset there and read by timeReach to cap the
     * retries.
     */
    private int count;

    private BatteryInfo batteryInfo;

    public static BoardInfoManager getInstance() {
        if (singleton == null) {
            synchronized (BoardInfoManager.class) {
                if (singleton == null) {
                    singleton = new BoardInfoManager();
                }
            }
        }
        return singleton;
    }

    public void getDeviceInfo(Context context, BoardInfoListener l) {
        mContext = context;
        listener = l;
        showLoading();
        // The count must be reset before the timer starts, otherwise a value left from an earlier
        // call could end the retries early.
        count = 0;
        startTimer();
        // The timer is already running here, so its 3000 period counts from before this first
        // send.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didGetDeviceInfo();
            }
        }, 200);
    }

    private void didGetDeviceInfo() {
        Log.d("receiveReponseInfo", "getDeviceInfo 发送命令2");

        // The reply to this request is matched as requestCmd "1002", the two leading fields
        // swapped; CmdsManager wraps the fields in a sequenced frame with a checksum.
        List<String> stringList0 = BytesHelper.getBytesByString("02,10,00,00");
        byte[] bytes0 = CmdsManager.getInstance().getBytesByString(stringList0);
        BluetoothControl.getInstance().sendDataToDevice(bytes0);
        HexUtil.printBytes(bytes0, "BLE SEND");
    }

    public void getDeviceBattery() {
        // No HUD and no retry timer for this request; its reply is matched as "100A".
        List<String> list = BytesHelper.getBytesByString("0A,10,00,00");
        byte[] bytes = CmdsManager.getInstance().getBytesByString(list);
        BluetoothControl.getInstance().sendDataToDevice(bytes);
        HexUtil.printBytes(bytes, "BLE SEND");
    }

    private void showLoading() {
        LoadingHUD.showLoadingWithTitle(mContext, mContext.getString(R.string.loading));
    }
    private void hideLoading() {
        LoadingHUD.hideLoading(mContext);
    }

    public void didReceiveReponseInfo(BLEReponseInfo bleReponseInfo) {
        // The HUD and timer are cleared on any "1002" reply, but the board model is built and the
        // listener called only when the payload is longer than 60 bytes, so a shorter reply ends
        // the retries with no update.
        if (bleReponseInfo.requestCmd.equals("1002")) {
            hideLoading();
            stopTimer();
            if (bleReponseInfo.receiveData.length > 60) {
                BoardInfo bowInfo = new BoardInfo(bleReponseInfo.receiveData);
                DataManager.getInstance().setBoardInfo(bowInfo);
                if (listener != null) {
                    listener.onUpdateBoardInfo();
                }
            }
        } else if (bleReponseInfo.requestCmd.equals("100A")) {//获取电池信息
            BatteryInfo batteryInfo = new BatteryInfo(bleReponseInfo.receiveData);
            // Cached so getBatteryInfo returns the latest reply; it stays null until the first one
            // arrives.
            this.batteryInfo = batteryInfo;
            if (listener != null) {
                listener.onUpdateBatteryInfo(batteryInfo);
            }
        }
    }

    private void startTimer () {
        // stopTimer clears the field, so the null check below always passes and each start builds
        // a fresh CustomTimer.
        stopTimer();
        if (timer == null) {
            timer = new CustomTimer(3000, true);
            timer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    timeReach();
                }
            };
        }
        timer.startTimer(true);
    }

    private void timeReach() {
        // Trace: expiry 1 gives count 1 and a resend, expiry 2 gives count 2 and a resend, expiry
        // 3 gives count 3 and stops, so at most three requests are sent and the HUD is hidden with
        // no listener call.
        count ++ ;
        if (count >= 3) {
            stopTimer();
            hideLoading();
        } else {
            startTimer();
            didGetDeviceInfo();
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.stopTimer();
            timer = null;
        }
    }

    public BatteryInfo getBatteryInfo() {
        return batteryInfo;
    }


    public static interface BoardInfoListener{
        public void onUpdateBoardInfo();
        /**
         * Empty default so listeners that only need board info can leave it out.
         */
        default void onUpdateBatteryInfo(BatteryInfo batteryInfo) {

        }
    }
}
