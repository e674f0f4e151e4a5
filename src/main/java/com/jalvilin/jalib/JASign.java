/*
 * Computes a request signature from a parameter set given as a Map or JSONObject, plus a timestamp
 * and platform string. getBodyByMap flattens the parameters into sorted key=value text, which is
 * MD5-hashed, joined as "plat|md5|ts", MD5-hashed again, signed with HMAC-SHA256 under kAppKey,
 * hex-encoded and then Base64-encoded. JSON input is first copied into a Map by converJSONToMap.
 * Signing yields an empty string when the calling app's package name is not in pkgs.
 */
package com.jalvilin.jalib;

import android.content.Context;

import cn.hutool.core.codec.Base64Encoder;
import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.digest.HMac;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JASign {

    private static String kAppKey = "YOUR_APP_KEY";

    /**
     * Package names allowed to get a signature, matched by exact string equality in isMyPkg.
     */
    private static String[] pkgs = new String[]{"com.jalvilin.matetpms", "com.tpms.tyrepro", "com.jalvilin.a8plus", "com.elsavik.taibian", "com.megabox.tpms"};

    public static boolean isMyPkg(String strPkg) {
        for (int i = 0; i < pkgs.length; i++) {
            // strPkg must be non-null, since equals is called on it.
            if (strPkg.equals(pkgs[i]))
                return true;
        }
        return false;
    }

    public static String getSignByMap(Context con, Map map , String ts , String plat) {
        if(isMyPkg(con.getPackageName()) == false)
            return "";

        String bodyMd5 = SecureUtil.md5(getBodyByMap(map));
        String security = plat+"|"+bodyMd5+"|"+ts;

        final HMac hMac = SecureUtil.hmacSha256(kAppKey);
        // The HMAC input is the hex text of the MD5 of security, not the raw digest bytes.
        byte[] shaBytes = hMac.digest(SecureUtil.md5(security));
        String signSha = HexUtil.encodeHexStr(shaBytes);

        // The 32-byte SHA-256 digest becomes 64 hex characters, and Base64 of those 64 bytes gives
        // an 88-character signature.
        String signature = Base64Encoder.encode(signSha);
        return signature;
    }

    public static String getSignByJson(Context con ,JSONObject json, String ts , String plat) {
        String sign = "";
        // Any exception from conversion or signing is swallowed and the empty string is returned,
        // the same result as a rejected package.
        try {
            Map map = converJSONToMap(json);
            sign =getSignByMap(con,map, ts, plat);
        } catch (Exception e) {

        }
        return sign;
    }

    /**
     * Copies top-level entries only; a nested JSONObject value is not a Map, so getBodyByMap
     * formats it with String.valueOf.
     */
    private static Map converJSONToMap(JSONObject json) throws JSONException {
        Map map = new HashMap();
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }

    // Builds "key=value|key=value" with keys sorted; nested lists, arrays and maps are flattened recursively
    private static String getBodyByMap(Map param) {
        if (param == null) {
            return "";
        }
        if (!param.isEmpty()) {
            List keys = new ArrayList();
            for (Iterator it = param.keySet().iterator(); it.hasNext();) {
                keys.add(it.next());
            }
            // Sorting makes the body independent of HashMap iteration order, so equal parameters
            // always give the same signature; keys must be mutually Comparable.
            Collections.sort(keys);
            Iterator it = keys.iterator();
            StringBuffer stringBuffer = new StringBuffer();
            while (it.hasNext()) {
                Object key = it.next();
                String value = "";
                if ((param.get(key) instanceof List))
                    value = getValueByList((List)param.get(key));
                else if ((param.get(key) instanceof JSONArray))
                    value = getValueByJSONArray((JSONArray)param.get(key));
                else if ((param.get(key) instanceof Map)) {
                    value = getBodyByMap((Map)param.get(key));
                } else {
                    value = String.valueOf(param.get(key));
                }

                // The separator goes only between entries, e.g. {b=2, a=1} gives "a=1|b=2".
                String split = "";
                if (it.hasNext()) {
                    split = "|";
                }
                stringBuffer.append(key + "=" + value + split);
            }
            return stringBuffer.toString();
        }
        return "";
    }

    private static String getValueByList(List objs) {
        // Only the first element picks the format: lists of maps give "[a=1|b=2,a=3]", while other
        // lists are joined as "[1,2,3]".
        if ((objs.get(0) instanceof Map)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("[");
            for (int i = 0; i < objs.size(); i++) {
                stringBuilder.append(getBodyByMap((Map)objs.get(i)));
                if (i < objs.size() - 1) {
                    stringBuilder.append(",");
                }
            }
            stringBuilder.append("]");
            return stringBuilder.toString();
        }
        return String.format("[%s]", new Object[] { StringUtils.join(objs, ",") });
    }

    private static String getValueByJSONArray(JSONArray objs) {
        try {
            // getJSONObject throws when element 0 is not an object, so control reaches the catch
            // and falls through to the integer path.
            JSONObject jsonObject = objs.getJSONObject(0);
            if ((jsonObject instanceof JSONObject)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("[");
                for (int i = 0; i < objs.length(); i++) {
                    stringBuilder.append(getBodyByMap(converJSONToMap(objs.getJSONObject(i))));
                    if (i < objs.length() - 1)
                        stringBuilder.append(",");
                }

                stringBuilder.append("]");
                return stringBuilder.toString();
            }
        } catch (Exception e) {}
        // Not an array of objects: treat it as an array of integers
        try {
            List ints = new ArrayList();
            for (int i = 0; i < objs.length(); i++) {
                // getInt throws on a non-numeric element, making the whole array format as the
                // empty string.
                ints.add(Integer.valueOf(objs.getInt(i)));
            }
            return String.format("[%s]", new Object[] { StringUtils.join(ints, ",") });
        } catch (Exception e2) {
            return "";
        }
    }
}
