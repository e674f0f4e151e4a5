package com.elsavik.taibian.tools;

import java.io.File;

/**
 * Folders in the app's private storage. Each one is created if missing, and its path ends with
 * "/" so file names can be appended directly.
 */
public class JAFileUtil {

    /**
     * Holds the downloaded program data zips and the folders they are unpacked into.
     */
    public static String getZipFileFolder() {
        return getFolder("zip");
    }

    /**
     * Holds the sensor bins and the MCU bin.
     */
    public static String getBinFileFolder() {
        return getFolder("bin");
    }

    private static String getFolder(String name) {
        // The app context must already be set in ContextVal.
        File folder = new File(ContextVal.getAppContext().getFilesDir(), name);
        if (!folder.exists()) {
            // Any missing parent folders are created too.
            folder.mkdirs();
        }
        return folder.getAbsolutePath() + "/";
    }
}
