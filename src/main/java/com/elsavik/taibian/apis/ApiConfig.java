/*
 * Wraps the app's server API calls in Volley requests. Each method builds one request, adds it to
 * the `requestQueue` inherited from `ApiBase`, and reports the outcome only through the caller's
 * `HttpRequestListener`. A successful reply reaches the listener as a `ResponseData`; most network
 * or JSON errors reach it as `null`. `getSeversConfig` loads the server list and, on any error,
 * hands the same arguments to `getSeversConfig2` as a second source. The action endpoints append
 * their action path to a caller-supplied base URL and prepare headers with `getBaseHeaders` and
 * `setSignJson` from the base class.
 */
package com.elsavik.taibian.apis;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.dataModels.ProgramInfo;
import com.elsavik.taibian.dataModels.ServerInfo;
import com.elsavik.taibian.interfaces.HttpRequestListener;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from what `ApiBase` holds. Each call is independent, and results arrive later
 * through the listener, never as a return value.
 */
public class ApiConfig extends ApiBase {
    /**
     * The context goes straight to `ApiBase`, which supplies the request queue and the shared
     * header and signing helpers used below.
     */
    public ApiConfig(Context context) {
        super(context);
    }

    /**
     * Fetches the first server-list document and picks the block keyed by `lan`. On success the
     * listener receives code 0, an empty message and a `List<ServerInfo>`. Either kind of failure
     * passes control to `getSeversConfig2`, so the listener hears from that method instead.
     * `parameters` is only handed on to it and is never sent.
     */
    public void getSeversConfig(final JSONObject parameters, final HttpRequestListener requestListener, final String lan) {
        // Installs a new process-wide cookie handler that accepts all cookies. Each call makes a
        // fresh in-memory store, so cookies kept by the previous default handler are not carried
        // into this one.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        String url = "https://config-primary.example/download_tpms_device/a9/seversConfigNew1.json";
        // With a `null` body, Volley's `JsonObjectRequest` issues a GET.
        JsonRequest<JSONObject> req = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", "ok");
                try {
                    // A missing `lan` key or a missing `servers` array throws `JSONException`.
                    // That takes the catch path below, not the listener.
                    JSONObject apiJsonData = response.getJSONObject(lan);
                    JSONArray apiArray = apiJsonData.getJSONArray("servers");
                    List<ServerInfo> apiList = new ArrayList<ServerInfo>();
                    // The cast assumes every array element is an object. Any other element type
                    // throws `ClassCastException`, which this catch does not handle.
                    for (int i = 0; i < apiArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject)apiArray.get(i);
                        ServerInfo serverInfo = new ServerInfo(jsonObject);
                        // Records each server's position in the array. For three entries the
                        // indexes are 0, 1 and 2, in document order.
                        serverInfo.index = i;
                        apiList.add(serverInfo);
                    }
                    // Code 0 marks success here. This differs from the endpoint methods, which
                    // pass on whatever `code` the server returned.
                    ResponseData responseData = new ResponseData(0, "", apiList);
                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // fall back to the secondary config server
                    getSeversConfig2(parameters,requestListener,lan);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("response", "error");
                // Network errors and timeouts reach the same second source as parse errors, with
                // the original arguments.
                getSeversConfig2(parameters,requestListener,lan);
            }
        });

        // Every request in this class shares this tag, so one `cancelAll` with it on the queue
        // drops all of them together.
        req.setTag("req_tag");
        // A single attempt with a ten-second timeout: zero retries and a backoff multiplier of 1.
        // A slow first source therefore fails over after about ten seconds.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(10000, 0, 1);
        req.setRetryPolicy(defaultRetryPolicy);
        requestQueue.add(req);
    }

    /**
     * Same parsing as `getSeversConfig` but against the second source. This is the end of the
     * chain: any failure reports `null` to the listener instead of trying elsewhere.
     */
    public void getSeversConfig2(final JSONObject parameters, final HttpRequestListener requestListener, final String lan) {
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        String url = "https://config-backup.example/download_tpms_device/a9/seversConfigNew1.json";
        JsonRequest<JSONObject> req = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", "ok");
                try {
                    JSONObject apiJsonData = response.getJSONObject(lan);
                    JSONArray apiArray = apiJsonData.getJSONArray("servers");
                    List<ServerInfo> apiList = new ArrayList<ServerInfo>();
                    for (int i = 0; i < apiArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject)apiArray.get(i);
                        ServerInfo serverInfo = new ServerInfo(jsonObject);
                        serverInfo.index = i;
                        apiList.add(serverInfo);
                    }
                    ResponseData responseData = new ResponseData(0, "", apiList);
                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    // A malformed document here ends the lookup. The listener gets `null` and must
                    // treat that as "no server list".
                    e.printStackTrace();
                    if (requestListener != null) {
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("response", "error");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        });

        req.setTag("req_tag");
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(10000, 0, 1);
        req.setRetryPolicy(defaultRetryPolicy);
        requestQueue.add(req);
    }

    /**
     * Posts the signed JSON body to the client-info action. When the reply carries a usable `data`
     * object, it is wrapped in a `ClientInfo`; otherwise `data` stays `null` while the code and
     * message are still delivered.
     */
    public void getClientInfo(String url, JSONObject parameters, final HttpRequestListener requestListener) {
        // `url` must be a base without a trailing action, since the path is appended as-is. A base
        // ending in a slash would give a double slash.
        url += "/api.aspx?action=DeviceClient";
        final Map<String,String> headers = getBaseHeaders();
        // Only the action path is passed, not the full URL, along with the body and the header
        // map. Volley's `JsonObjectRequest` serialises its body when constructed, so this must run
        // before the request below is built for any change to `parameters` to be sent.
        setSignJson("/api.aspx?action=DeviceClient", parameters, headers);

        JsonRequest<JSONObject> req = new JsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", "ok");
                try {
                    // `code` and `msg` are required. If either is missing, the listener gets
                    // `null` even though the server answered.
                    int messageCode = response.getInt("code");
                    String messageString = response.getString("msg");
                    ResponseData responseData = new ResponseData(messageCode, messageString, null);

                    // `hasValidObject` from the base class decides whether `data` is read. When it
                    // returns false, the result still reaches the listener, just with no payload.
                    if (hasValidObject(response, "data")) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        ClientInfo clientInfo = new ClientInfo(jsonObject);
                        responseData.data = clientInfo;
                    }

                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null) {
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("response", "error");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
            // Supplies the map built above as the request headers, in place of Volley's empty
            // default.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        req.setTag("req_tag");
        requestQueue.add(req);
    }

    /**
     * Same flow as `getClientInfo` against the program-path action, with the payload wrapped in a
     * `ProgramInfo`.
     */
    public void getProgramInfo(String url, JSONObject parameters, final HttpRequestListener requestListener) {
        url += "/api.aspx?action=ProgramPath";
        final Map<String,String> headers = getBaseHeaders();
        setSignJson("/api.aspx?action=ProgramPath", parameters, headers);

        JsonRequest<JSONObject> req = new JsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", "ok");
                try {
                    int messageCode = response.getInt("code");
                    String messageString = response.getString("msg");
                    ResponseData responseData = new ResponseData(messageCode, messageString, null);

                    if (hasValidObject(response, "data")) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        ProgramInfo programInfo = new ProgramInfo(jsonObject);
                        responseData.data = programInfo;
                    }

                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null) {
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("response", "error");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        req.setTag("req_tag");
        requestQueue.add(req);
    }

    /**
     * Posts to the bin action and returns the raw `data` object, unparsed, as the payload. The
     * caller must read its fields itself.
     */
    public void getBinPath(String url, JSONObject parameters, final HttpRequestListener requestListener) {
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        url += "/api.aspx?action=OemBin";
        final Map<String,String> headers = getBaseHeaders();
        setSignJson("/api.aspx?action=OemBin", parameters, headers);

        JsonRequest<JSONObject> req = new JsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", "ok");
                try {
                    int messageCode = response.getInt("code");
                    String messageString = response.getString("msg");
                    ResponseData responseData = new ResponseData(messageCode, messageString, null);

                    if (hasValidObject(response, "data")) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        // The payload is a `JSONObject`, so callers cast `responseData.data` to
                        // that type.
                        responseData.data = jsonObject;
                    }

                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null) {
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("response", "error");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        req.setTag("req_tag");
        requestQueue.add(req);
    }

    /**
     * Same shape as `getBinPath` for the MCU path action: raw `data` object as payload, `null` on
     * any failure.
     */
    public void getMCUPath(String url, JSONObject parameters, final HttpRequestListener requestListener) {
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        url += "/api.aspx?action=McuPath";
        final Map<String,String> headers = getBaseHeaders();
        setSignJson("/api.aspx?action=McuPath", parameters, headers);

        JsonRequest<JSONObject> req = new JsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", "ok");
                try {
                    int messageCode = response.getInt("code");
                    String messageString = response.getString("msg");
                    ResponseData responseData = new ResponseData(messageCode, messageString, null);

                    if (hasValidObject(response, "data")) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        responseData.data = jsonObject;
                    }

                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null) {
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("response", "error");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        req.setTag("req_tag");
        requestQueue.add(req);
    }

    /**
     * Posts to the password-check action. Unlike the other endpoints, `data` is read as an
     * integer, so the payload is a boxed `Integer`.
     */
    public void checkPsw(String url, JSONObject parameters, final HttpRequestListener requestListener) {
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        url += "/api.aspx?action=PwdCheck";
        final Map<String,String> headers = getBaseHeaders();
        setSignJson("/api.aspx?action=PwdCheck", parameters, headers);

        JsonRequest<JSONObject> req = new JsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", "ok");
                try {
                    int messageCode = response.getInt("code");
                    String messageString = response.getString("msg");
                    ResponseData responseData = new ResponseData(messageCode, messageString, null);

                    if (hasValidObject(response, "data")) {
                        // If `data` is present but not numeric, `getInt` throws. The listener then
                        // gets `null` rather than a result with no payload.
                        int validPsw = response.getInt("data");
                        responseData.data = validPsw;
                    }

                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null) {
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("response", "error");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        req.setTag("req_tag");
        requestQueue.add(req);
    }

    /**
     * Fetches a JSON document from the full URL given, with no action path, headers or signing. It
     * returns its `key` string as the payload.
     */
    public void getUniversalKey(String url, final HttpRequestListener requestListener) {
        JsonRequest<JSONObject> req = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", "ok");
                try {
                    String key = response.getString("key");
                    // The code is fixed at 200 on success, not read from the reply. Callers
                    // therefore cannot tell this result's code apart from a server-sent 200.
                    ResponseData responseData = new ResponseData(200, "", key);
                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null) {
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("response", "error");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
        };

        req.setTag("req_tag");
        // One attempt with a ten-second timeout, the same as the config lookups.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(10000, 0, 1);
        req.setRetryPolicy(defaultRetryPolicy);
        requestQueue.add(req);
    }

    /**
     * Posts a signed log entry. Unlike the other endpoints, a parse failure still delivers a
     * `ResponseData`, built from whatever fields were read before the error.
     */
    public void addLog(String url, final JSONObject parameters, final HttpRequestListener requestListener) {
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        url += "/api.aspx?action=AddLog";
        final Map<String,String> headers = getBaseHeaders();
        setSignJson("/api.aspx?action=AddLog", parameters, headers);

        JsonRequest<JSONObject> req = new JsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Declared outside the `try` so the catch block can report partial results. For
                // example, `code` 0 read but `msg` missing yields a result with code 0, message ""
                // and no data.
                int messageCode = 0;
                String messageString = "";
                try {
                    messageCode = response.getInt("code");
                    messageString = response.getString("msg");
                    JSONObject result = null;
                    if (hasValidObject(response, "data")) {
                        result = response.getJSONObject("data");
                    }

                    ResponseData responseData = new ResponseData(messageCode, messageString, result);
                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null) {
                        // Only a network error yields `null` here. A malformed reply always gives
                        // a non-null result whose code may be the default 0.
                        ResponseData responseData = new ResponseData(messageCode, messageString, null);
                        requestListener.responseWithData(responseData);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("onResponse", "error");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        req.setTag("req_tag");
        // One attempt with a fifteen-second timeout, longer than the ten seconds used for the
        // config and key lookups.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(15000, 0, 1);
        req.setRetryPolicy(defaultRetryPolicy);
        requestQueue.add(req);
    }

    /**
     * Sends a GET to the app-version action and parses the string reply as JSON itself. The result
     * carries the server's code, message and `data` object.
     */
    public void checkAppUpdate(String url, final Map<String, String> parameters, final HttpRequestListener requestListener) {
        url += "/api.aspx?action=AppVersion";
        // `requestUrl` from the base class builds the final URL from the base and `parameters`.
        // This is the only method that sends its arguments through the URL rather than a JSON
        // body, and it does no signing.
        String finalUrl = requestUrl(url, parameters);
        final Map<String,String> headers = getBaseHeaders();

        StringRequest req = new StringRequest(Request.Method.GET, finalUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("onResponse", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int messageCode = jsonObject.getInt("code");
                    String messageString = jsonObject.getString("msg");
                    ResponseData responseData = new ResponseData(messageCode, messageString, null);

                    // Here `data` is mandatory, with no `hasValidObject` check. A reply without
                    // it, or with a non-object value, ends in `null` for the listener.
                    JSONObject result = jsonObject.getJSONObject("data");
                    responseData.data = result;

                    if (requestListener != null) {
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (requestListener != null) {
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // This error path writes no log line, unlike the other methods. A failure shows up
                // only as the `null` delivered to the listener.
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return parameters;
            }
            // Returns the base header map built before the request; no signing step adds to it for
            // this action.
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        req.setTag("req_tag");
        requestQueue.add(req);
    }
}
