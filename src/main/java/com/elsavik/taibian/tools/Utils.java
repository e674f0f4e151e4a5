/*
 * Holds two static helpers. One closes the app's activities and kills its own process. The other
 * unpacks a zip archive entry by entry into a folder and skips entries that would land outside it.
 */
package com.elsavik.taibian.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import com.elsavik.taibian.managers.AppManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

    /**
     * Finishes every open activity and ends the process.
     */
    public static void exitApp(Context context) {
        AppManager.getAppManager().finishAllActivity();
        // The caller's own screen is finished as well when the context is an activity; any other
        // context, such as the application, is passed over.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * Unpacks the zip file into outDir, keeping the archive's folders, and blocks until done. An
     * I/O failure is logged, leaves what was unpacked so far and gives false.
     */
    public static boolean unZipFolder(String zipFile, String outDir) {
        try {
            InputStream in = new FileInputStream(zipFile);
            ZipInputStream zipIn = new ZipInputStream(in);
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                File file = new File(outDir, entry.getName());
                // The prefix is the canonical outDir plus a separator. An entry like "../x"
                // resolves elsewhere and fails the test, so it is skipped, and a sibling such as
                // out2 does not pass as out.
                String outPath = new File(outDir).getCanonicalPath() + File.separator;
                if (!file.getCanonicalPath().startsWith(outPath)) {
                    zipIn.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    File parent = file.getParentFile();
                    // Parents are made on demand because a file entry may come before, or without,
                    // an entry for its folder.
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    OutputStream out = new FileOutputStream(file);
                    int len;
                    // read on a ZipInputStream stops at the end of the current entry, so each file
                    // gets only its own bytes.
                    while ((len = zipIn.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                }
                zipIn.closeEntry();
            }
            zipIn.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
