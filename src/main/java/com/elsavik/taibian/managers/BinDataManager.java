/*
 * Reads bin files from the bin folder into memory and serves slices of the loaded bytes.
 * startGetBinDatas fills a one-entry cache keyed by file name and sets binDatas, which
 * getBinDatasFrom then slices. It must therefore be called before slices are requested.
 */
package com.elsavik.taibian.managers;

import android.content.Context;

import com.elsavik.taibian.tools.JAFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BinDataManager {

    private static volatile BinDataManager singleton = null;
    public static BinDataManager getInstance() {

        if (singleton == null) {
            synchronized (BinDataManager.class) {
                if (singleton == null) {
                    singleton = new BinDataManager();
                }
            }
        }
        return singleton;
    }



    /**
     * Buffer from the latest startGetBinDatas call; empty when that file could not be read.
     */
    public byte[] binDatas;
    /**
     * Holds at most one name-to-bytes entry, because each fresh load clears it before inserting.
     */
    Map binDataMap = new HashMap();
    /**
     * An empty result from an unreadable file is not cached, so the next call for that name
     * retries the read, but the empty array still replaces binDatas.
     */
    public byte[] startGetBinDatas(Context context, String binName) {
        byte[] bytes = (byte[])binDataMap.get(binName);

        if (bytes == null) {
            bytes = getBindDatas(context, binName);
            if (bytes.length > 0) {
                binDataMap.clear();
                binDataMap.put(binName, bytes);
            }
        }

        binDatas = bytes;
        return bytes;
    }
     /**
      * Returns a new array of at most len bytes starting at idx, clipped at the buffer end: with
      * 100 bytes, idx 96 and len 16, count is 4 and four bytes are copied.
      */
     public byte[] getBinDatasFrom(int idx, int len) {
         if (binDatas == null) {
             return null;
         }

         int count = Math.min(binDatas.length - idx, len);
        int end = idx + count;
   
        byte[] res = new byte[count];
        for (int i = idx; i < end; i++) {
            Byte b = binDatas[i];
            res[i - idx] = b;
        }

        return res;
    }
    /**
     * Resolves binName inside the bin folder; any IOException yields an empty array rather than
     * null.
     */
    private byte[] getBindDatas(Context context, String binName) {

        String filename = JAFileUtil.getBinFileFolder() + binName;
        try {
            File file = new File(filename);
            InputStream inputStream = new FileInputStream(file);
            byte[] binData = toByteArray(inputStream);
            inputStream.close();
            return binData;
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }

      
    }

    /**
     * Copies the stream in 16 KiB chunks until read returns -1.
     */
    private byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    public boolean isCurrentBinExists(Context context) {

        return false;

        
    }

    /**
     * Treats binName as a full path, unlike getBindDatas, and leaves the cache and binDatas
     * untouched.
     */
    public byte[] getBindData(Context context, String binName) {
        try {
            File file = new File(binName);
            InputStream inputStream = new FileInputStream(file);
            byte[] binData = toByteArray(inputStream);
            inputStream.close();
            return binData;
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
