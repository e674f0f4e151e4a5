/*
 * Gives sound and vibration feedback. A lazily created singleton plays a success or failure clip
 * from raw resources and runs a matching vibration pattern. Each play first stops and drops the
 * previous player, so only one clip sounds at a time.
 */
package com.elsavik.taibian.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.elsavik.taibian.R;

/**
 * 声音与震动反馈
 */

public class ImpactEffectHelper {

    private static volatile ImpactEffectHelper singleton;

    private Context mContext;

    private MediaPlayer mediaPlayer;



    public static ImpactEffectHelper getInstance() {
        // Double-checked locking on the class; volatile makes the assigned reference visible to
        // other threads.
        if (singleton == null) {
            synchronized (ImpactEffectHelper.class) {
                if (singleton == null) {
                    singleton = new ImpactEffectHelper();
                    singleton.init();
                }
            }
        }
        return singleton;
    }


    private void init() {
        mContext = ContextVal.getAppContext();
    }

    // 停止
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer = null;
        }
    }

    private void playWithResId(int resId) {
        // Stopping first cuts off a clip still playing before the new player starts.
        stop();
        mediaPlayer = MediaPlayer.create(mContext, resId);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setLooping(false);
        mediaPlayer.start();
    }

    // 播放
    public void playSuccess() {
        playWithResId(R.raw.success);
        vibrateLong();
    }

    public void playFailed() {
        playWithResId(R.raw.failed);
        vibrateShort();
    }

    // 震动 长振

    private void vibrateLong() {
        Context context = ContextVal.getAppContext();
        if (!hasVibrator()) {
            return;
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            // The pattern gives off/on durations in ms: start at once and vibrate for 800 ms;
            // repeat index -1 plays it once.
            long[] pattern = {0, 800};
            vibrator.vibrate(pattern, -1);
        }


    }
    // 震动短促
    private void vibrateShort() {
        Context context = ContextVal.getAppContext();
        if (!hasVibrator()) {
            return;
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            // Three 100 ms pulses, each after a 300 ms pause, 1200 ms in all.
            long[] pattern = {300, 100, 300, 100, 300, 100}; // OFF/ON/OFF/ON...
            vibrator.vibrate(pattern, -1);
        }
    }

    public boolean hasVibrator() {
        Context context = ContextVal.getAppContext();
        // Only checks that the vibrator service exists; the vibrate methods also ask the Vibrator
        // whether hardware is present.
        if ( context.getSystemService(Context.VIBRATOR_SERVICE) != null){
            return true;
        }else {
            return false;
        }

    }
}
