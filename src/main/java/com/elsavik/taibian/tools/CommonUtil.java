package com.elsavik.taibian.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Random;

public class CommonUtil {

    /**
     * One shared generator. java.util.Random can be used from several threads.
     */
    private static final Random random = new Random();

    /**
     * The app's own version name from its package, "" if the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName is null when the package declares none. "" is returned only when the
            // package itself is not found.
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The app's own version code from its package, 0 if the package can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A random number from start to end, both included.
     */
    public static int getRandomNumber(int start, int end) {
        // start must not be greater than end, since nextInt needs a positive bound. For (3, 5),
        // nextInt(3) draws 0 to 2, giving 3 to 5.
        return start + random.nextInt(end - start + 1);
    }

    public static void exitApp() {
        // With the app context, only the registered activities are finished before the process
        // ends.
        Utils.exitApp(ContextVal.getAppContext());
    }

    /**
     * Opens the update URL outside the app.
     */
    public static void gotoUpdate(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because getContext can return the app context when no activity is in
        // front.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextVal.getContext().startActivity(intent);
    }
}
