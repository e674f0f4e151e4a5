/*
 * Drives a buzzer and a vibration motor by writing short strings to sysfs nodes, and plays timed
 * beep patterns by chaining delayed callbacks on MainHandler. Each public start method resets
 * count and begins a self-rescheduling pair of steps. The start step posts buzzer on and then a
 * stop step. The stop step turns the buzzer off and posts the next start step. Once the shared
 * count reaches the sequence's limit, the chain ends and vibration and buzzer are switched off.
 * Hardware writes go through writeNodeString, and reads run a command through getNodeString.
 */
package com.elsavik.taibian.deviceUtil;

import android.util.Log;

import com.elsavik.taibian.tools.CustomTimer;
import com.elsavik.taibian.tools.MainHandler;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 控制声音、震动等
 */

public class VibrateSoundUtil {

    /**
     * volatile lets the second null check in getInstance see a fully constructed instance
     * published by another thread, and the lock means only one thread constructs it.
     */
    private static volatile VibrateSoundUtil singleton = null;
    public static VibrateSoundUtil  getInstance() {
        if (singleton == null) {
            synchronized (VibrateSoundUtil.class) {
                if (singleton == null) {
                    singleton = new VibrateSoundUtil();
                }
            }
        }
        return singleton;
    }

    /**********************
    // 蜂鸣器、振动部分
    **/
    private static final String PATH_SHAKE = "/sys/devices/platform/io-ctl/io";
    private static final String CAT_PATH_SHAKE = "/sys/devices/platform/io-ctl/ctrl";
    private static final String CAT_PATH_BUZZER = "cat /sys/devices/platform/io-ctl-buzzer/ctrl";
    private static final String PATH_BUZZER = "/sys/devices/platform/io-ctl-buzzer/ctrl";

    private static final String VIBRATE_ENABLE = "3 1";//开启振动
    private static final String VIBRATE_DISABLE = "3 0";//关闭振动
    /**
     * Shared by all three beep sequences and reset by each public start method; starting a
     * sequence while another is still running makes both chains advance this same counter.
     */
    private int count = 0;//蜂鸣器响几次
    private CustomTimer customTimer;

    /**
     * Opens the node with a new FileWriter, writes content and closes it in finally; returns true
     * only when opening and writing did not throw, and any exception is printed rather than
     * rethrown.
     */
    private boolean writeNodeString(String filePath, String content) {
        boolean isWriteOK = false;
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(filePath);
            fileWriter.write(content);
            isWriteOK = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isWriteOK;
    }

    /**
     * Runs its argument as a command via Runtime.exec, reads the first line of the process output
     * and returns only its last character, so a line ending in 1 yields "1"; with no output or an
     * IOException it returns the empty string.
     */
    private String getNodeString(String filePath) {
        BufferedReader br = null;
        String value = "";
        try {
            Process process = Runtime.getRuntime().exec(filePath);
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            br = new BufferedReader(inputStreamReader);
            String line = br.readLine();
            if (line != null) {
                int index = line.length() - 1;
                char charAt = line.charAt(index);
                value = String.valueOf(charAt);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }

    public void openBuzzer() {
        writeNodeString(PATH_BUZZER, String.valueOf(1));
        Log.d("sound", "BuzzerBtn  open ,so play ");
    }

    /**
     * Called after every on phase and again when any sequence finishes.
     */
    public void closeBuzzer() {
        writeNodeString(PATH_BUZZER, String.valueOf(3));
    }

    /**
     * The node is read twice, once for the log line and once for the comparison, and each branch
     * posts the VIBRATE_ENABLE write 50 ms later.
     */
    private void openShake() {
        Log.d("shake","openandcloseshake(CAT_PATH_SHAKE):"+ getNodeString(CAT_PATH_SHAKE));
        if (getNodeString(CAT_PATH_SHAKE).equals("1")) {
            Log.d("shake","ShockBtn is open ,so play");
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeNodeString(PATH_SHAKE,VIBRATE_ENABLE);
                }
            },50);
        }else {
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeNodeString(PATH_SHAKE,VIBRATE_ENABLE);
                }
            },50);
        }
    }

    private void closeShake()  {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                writeNodeString(PATH_SHAKE,VIBRATE_DISABLE);
            }
        },50);
    }

    /**
     * One step of the success pattern: while count is 1 to 9 it schedules buzzer on after millis
     * and stopBuzzer 30 ms after that, and the tenth call ends the pattern. Traced from
     * startSoundAndVibrate: on at 100 ms, off at 130, next step at 140, on at 150, off at 180, so
     * nine 30 ms beeps repeat with a 50 ms period.
     */
    private void startBuzzer(long millis) {
        count++;
        if (count >= 10) {//响够次数后关闭振动和蜂鸣器
            closeShake();
            closeBuzzer();
        } else {
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openBuzzer();
                }
            }, millis);
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopBuzzer();
                }
            }, 30 + millis);
        }
    }

    private void stopBuzzer() {// 10ms后再开启一轮蜂鸣器
        closeBuzzer();
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                startBuzzer(10);
            }
        }, 10);
    }

    /**
     * count must be zeroed before the first step, or a previous run's total would cut this one
     * short; vibration is enabled once here and stays on until the tenth step closes it.
     */
    public void startSoundAndVibrate() {
        count = 0;
        startBuzzer(100);
        openShake();
    }

    /***
     * 提示错误的声音、震动
     */



    public void startSoundAndVibrateError() {
        count = 0;
        startBuzzer2(100);
    }

    /**
     * Error pattern: vibration is re-enabled on every step and each beep lasts 300 ms; counts 1 to
     * 3 beep and the fourth call ends it. From 100 ms: on at 100, off at 400, next step at 600
     * with on at 680 and off at 980, giving three beeps.
     */
    private void startBuzzer2(long millis) {
        count++;
        if (count >= 4) {//响够次数后关闭振动和蜂鸣器
            closeShake();
            closeBuzzer();
        } else {
            openShake();
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openBuzzer();
                }
            }, millis);
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopBuzzer2();
                }
            }, 300 + millis);
        }
    }

    /**
     * Unlike stopBuzzer, this also turns vibration off, so the motor pulses with each error beep.
     */
    private void stopBuzzer2() {// 200ms后再开启一轮蜂鸣器
        closeShake();
        closeBuzzer();
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                startBuzzer2(80);
            }
        }, 200);
    }
//============只有声音提示
    private void startBuzzerSoundOnly(long millis) {
        // Same timing as startBuzzer but never touches the vibration node; counts 1 to 4 beep, so
        // four 30 ms beeps play before the fifth call closes the buzzer.
        count++;
        if (count >= 5) {//响够次数后关闭蜂鸣器
            closeBuzzer();
        } else {
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openBuzzer();
                }
            }, millis);
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopBuzzerSoundOnly();
                }
            }, 30 + millis);
        }
    }

    private void stopBuzzerSoundOnly() {// 10ms后再开启一轮蜂鸣器
        closeBuzzer();
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                startBuzzerSoundOnly(10);
            }
        }, 10);
    }

    /**
     * Resets the shared counter so this four-beep run is counted from zero.
     */
    public void startSoundOnly() {
        count = 0;
        startBuzzerSoundOnly(100);
    }
}
