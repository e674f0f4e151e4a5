package com.elsavik.taibian.apis;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.jalvilin.jalib.JASign;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the Volley queue the endpoint classes add their requests to, and the helpers they share.
 * When the system property "tpms.server" names an origin (for example http://127.0.0.1:8080),
 * every request goes to that origin with its path and query kept; unset, URLs go out as written.
 */
public class ApiBase {
    protected Context context;
    protected RequestQueue requestQueue;

    public ApiBase(Context context) {
        this.context = context;
        // Built as Volley.newRequestQueue builds it for a given stack. That method is not used,
        // because its class also links Volley's fallback to the Apache HTTP client.
        HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return rewriteToServer(originalUrl);
            }
        });
        // The disk cache lives in the app's cache directory under "volley".
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        this.requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(stack));
        // start launches the cache and network threads; until it runs, queued requests are not
        // sent.
        this.requestQueue.start();
    }

    /**
     * "https://host:port/a/b?c=d" becomes origin + "/a/b?c=d". The property is read on each
     * request, so it may be set after the queue is built.
     */
    private static String rewriteToServer(String url) {
        String origin = System.getProperty("tpms.server");
        if (TextUtils.isEmpty(origin)) {
            return url;
        }
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        String pathAndQuery = pathStart == -1 ? "" : url.substring(pathStart);
        return origin + pathAndQuery;
    }

    /**
     * A new map on every call, because setSignJson adds to it and each request sends it whole.
     */
    public Map<String, String> getBaseHeaders() {
        return new HashMap<>();
    }

    /**
     * Signs the body with JASign over the action path and a millisecond time stamp, and puts both
     * the time stamp and the signature into the headers. JASign gives "" for a package that is not
     * its own.
     */
    public void setSignJson(String actionPath, JSONObject params, Map<String, String> headers) {
        // The same time stamp is signed and sent in the header.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String sign = JASign.getSignByJson(context, params, timeStamp, actionPath);
        headers.put("timeStamp", timeStamp);
        headers.put("sign", sign);
    }

    public boolean hasValidObject(JSONObject dict, String name) {
        // A JSON null counts as absent.
        return dict.has(name) && !dict.isNull(name);
    }

    /**
     * The url already holds "?action=...", so each parameter follows as "&key=value", with the
     * value URL-encoded.
     */
    public String requestUrl(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        // Parameters follow the map's iteration order. Only the values are encoded; the keys go in
        // as given.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append("&");
            sb.append(entry.getKey());
            sb.append("=");
            try {
                // URLEncoder uses form encoding, so a space becomes "+", not "%20".
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                sb.append(entry.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * The download URL for "address:port/path". The address already carries the scheme, and
     * OkHttp encodes the path itself, so the URL goes out as given.
     */
    public static String getFileUrl(String url) {
        return url;
    }
}
