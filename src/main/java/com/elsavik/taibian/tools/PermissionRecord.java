/*
 * Keeps a comma-joined list of permission names in the private "permissions" SharedPreferences
 * file. It can add names that are not yet stored, and it can check whether all requested names
 * were stored. getPermissions reads and splits the stored string. add merges into that result and
 * writes it back synchronously with commit, and isContainAllPermissions checks against it.
 */
package com.elsavik.taibian.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PermissionRecord {
    /**
     * Returns null, not an empty list, when nothing is stored, so every caller must test for null.
     * StringUtils.split drops empty tokens, so "A,,B" yields [A, B].
     */
    private static List<String> getPermissions(Context context) {
        SharedPreferences sp = context.getSharedPreferences("permissions", Context.MODE_PRIVATE);
        String pStr = sp.getString("permissions", "");
        if (StringUtils.isEmpty(pStr)) {
            return null;
        }
        return Arrays.asList(StringUtils.split(pStr, ","));
    }

    private static boolean isContainPermission(String permission, List<String> permissionList) {
        for (String p: permissionList) {
            if (permission.equals(p)) {
                return true;
            }
        }
        return false;
    }

    public static void add(Context context, String ...perms) {
        List<String> permissionList = new ArrayList<>();
        List<String> list = getPermissions(context);
        if (list == null) {
            for (String element : perms) {
                permissionList.add(element);
            }
        } else {
            // Existing names keep their order and come first, and new names are appended after
            // them.
            permissionList.addAll(list);
            for (String element : perms) {
                if (!isContainPermission(element, list)) {
                    permissionList.add(element);
                }
            }
        }
        // For example, stored "A,B" plus perms (B, C) gives [A, B, C] and is saved as "A,B,C".
        String pStr = StringUtils.join(permissionList, ",");
        SharedPreferences sp = context.getSharedPreferences("permissions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("permissions", pStr);
        editor.commit();
    }

    public static boolean isContainAllPermissions(Context context, String ...perms) {
        List<String> list = getPermissions(context);
        // With nothing stored the answer is false even for an empty perms array, while a stored
        // list with empty perms gives true.
        if (list == null) {
            return false;
        }
        boolean isContain = true;
        for (String element : perms) {
            if (!isContainPermission(element, list)) {
                isContain = false;
                break;
            }
        }
        return isContain;
    };
}
