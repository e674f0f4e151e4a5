package com.elsavik.taibian.managers;

import android.content.Context;

import com.elsavik.taibian.dataModels.SupplierInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches the supplier rows of supplier.json of the current country. The file is read again when
 * its path changes, that is, with another country or another program data version.
 */
public class SupplierManager {
    /**
     * Volatile, for the same check-then-lock pattern as the other singletons.
     */
    private static volatile SupplierManager singleton;
    private List<SupplierInfo> allSuppliers;
    private String filePath;

    public static SupplierManager getInstance() {
        if (singleton == null) {
            synchronized (SupplierManager.class) {
                if (singleton == null) {
                    singleton = new SupplierManager();
                }
            }
        }
        return singleton;
    }

    /**
     * A new list of every supplier, so the caller may add to it. It is empty when the file can't
     * be read.
     */
    public List<SupplierInfo> getAllItems(Context context) {
        return new ArrayList<>(getSuppliers());
    }

    /**
     * The supplier whose supplier_id is the given id, or null.
     */
    public SupplierInfo getSupplierItemById(int supplierId) {
        // Compared as text: 7 matches "7" but not "07".
        String id = String.valueOf(supplierId);
        for (SupplierInfo info : getSuppliers()) {
            if (id.equals(info.supplier_id)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Synchronized, so two threads never read the file at once and the list and its path are
     * always updated together.
     */
    private synchronized List<SupplierInfo> getSuppliers() {
        String path = ProramDataManager.getInstance().getFilePathByName("supplier.json");
        // A cache hit needs both a cached list and the same file path as the last successful read.
        if (allSuppliers != null && path.equals(filePath)) {
            return allSuppliers;
        }

        // If reading or parsing fails, the cache keeps its old values, so the next call reads the
        // file again. This call then returns whatever rows were built before the failure, often
        // none.
        List<SupplierInfo> items = new ArrayList<>();
        try {
            File file = new File(path);
            InputStream in = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            StringBuilder sb = new StringBuilder();
            String line = null;
            // Lines are joined with no separator. JSON accepts this, since line breaks between its
            // tokens are only whitespace.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            reader.close();

            JSONArray jsonArray = new JSONArray(sb.toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                items.add(new SupplierInfo(jsonObject));
            }
            // The cache is set only after the whole array has parsed.
            allSuppliers = items;
            filePath = path;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }
}
