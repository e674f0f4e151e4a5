package com.elsavik.taibian;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the Robolectric tests: each test gets a fresh application, so the app's singletons, which keep the
 * context they were first built with, are dropped before it; and helpers to let the main looper run.
 */
public final class AppTestSupport {
    private static final String[] SINGLETONS = {
            "managers.DataStatisticManager", "managers.SupplierManager", "managers.ProramDataManager",
            "managers.DataManager", "managers.AppManager", "managers.BoardInfoManager", "managers.SettingManager",
            "managers.CmdsManager", "managers.UrlsManager", "managers.CmdErrorManager", "managers.OEMManager",
            "managers.BinDataManager", "deviceUtil.VibrateSoundUtil", "tools.ImpactEffectHelper", "tools.MainHandler",
            "bluecontroller.bluetooth.BluetoothControl", "bluecontroller.tools.BlueDeviceManager",
            "bluecontroller.tools.BlueDataManager"};

    private AppTestSupport() {
    }

    /** Call first in each test's @Before. */
    public static void resetApp() throws Exception {
        for (String name : SINGLETONS) {
            for (Field f : Class.forName("com.elsavik.taibian." + name).getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getName().equals("singleton")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Robolectric's MediaPlayer needs to know the sounds the app plays (raw success and failed).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Runs the main looper (and so its delayed posts) for the given time. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds or the real-time deadline passes; background threads
     * (HTTP, downloads) post back to it. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
