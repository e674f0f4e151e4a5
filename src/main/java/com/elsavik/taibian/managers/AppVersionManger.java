/*
 * Asks a server for the latest app version, then either shows an update dialog or tells listener
 * the app can continue without updating. Two entry points post the same request through a lazily
 * created ApiConfig: checkUpdate(boolean) for a user-triggered check and checkUpdate() for an
 * automatic one guarded by isChecked. Both feed checkUpdateResponse, which decides whether the
 * update is forced. The dialog callbacks and confirmUpdate then read the isByUser and isForce
 * flags left by the latest check. Request failures, no newer version and declining a non-forced
 * automatic update all end in confirmNoUpdate.
 */
package com.elsavik.taibian.managers;

import android.content.Context;
import android.widget.Toast;

import com.elsavik.taibian.JABaseActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.apis.ApiConfig;
import com.elsavik.taibian.apis.ResponseData;
import com.elsavik.taibian.customViews.dialogs.UpdateAlertDialog;
import com.elsavik.taibian.interfaces.HttpRequestListener;
import com.elsavik.taibian.tools.CommonUtil;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.MainHandler;
import com.elsavik.taibian.tools.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppVersionManger {
    private ApiConfig apiConfig;
    /**
     * Set by the first automatic checkUpdate so later automatic calls skip the request;
     * reCheckUpdate clears it.
     */
    private boolean isChecked;
    /**
     * Filled by checkUpdateResponse and opened by confirmUpdate when the user accepts.
     */
    private String updateUrl;
    /**
     * True when enforce is 3 or the installed version code is below min_code; decides whether
     * cancelling or accepting exits the app.
     */
    private boolean isForce;
    /**
     * Overwritten by every check, so open dialog callbacks follow whichever check ran last.
     */
    private boolean isByUser;
    public AppVersionMangerListener listener;

    public interface AppVersionMangerListener{
        void onAppDidNotUpdate();
    }

    /**
     * User-triggered check: ignores isChecked and always sends the request, hides the activity's
     * loading indicator when the reply arrives, and a null or non-success reply notifies listener.
     */
    public void checkUpdate(boolean isUser) {

        isByUser = isUser;
        String language = ContextVal.getAppContext().getString(R.string.update_lang);
        Map<String, String> map = new HashMap<>();

        try{
            // timeStamp is the current time in milliseconds; language comes from a string
            // resource, so it follows the resource set chosen for the device.
            map.put("timeStamp", new Date().getTime() + "");
            map.put("os", "aos");
            map.put("language", language);
            map.put("app_id", "4");
        }
        catch (Exception e) {

        }

        getApiConfig().checkAppUpdate("http://203.0.113.10:8081", map, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                hideLoading();
                if (data == null) {
                    confirmNoUpdate();
                    return;
                }
                if (data.code != ResponseData.successCode) {
                    confirmNoUpdate();
                    return;
                }

                checkUpdateResponse(data);
            }
        });

    }

    public void reCheckUpdate() {

        isChecked = false;
        checkUpdate();
    }

    /**
     * Automatic check that contacts the server at most once per instance: a repeat call reports no
     * update at once instead of sending a request.
     */
    public void checkUpdate() {

        isByUser = false;
        if (isChecked) {
            confirmNoUpdate();
            return;
        }
        isChecked = true;

        String language = ContextVal.getAppContext().getString(R.string.update_lang);
        Map<String, String> map = new HashMap<>();

        try{
            map.put("timeStamp", new Date().getTime() + "");
            map.put("os", "aos");
            map.put("language", language);
            map.put("app_id", "4");
        }
        catch (Exception e) {

        }

        getApiConfig().checkAppUpdate("http://203.0.113.10:8081",  map, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                if (data == null) {
                    confirmNoUpdate();
                    return;
                }
                if (data.code != ResponseData.successCode) {
                    confirmNoUpdate();
                    return;
                }

                checkUpdateResponse(data);
            }
        });
    }

    /**
     * A missing key in the reply throws a JSONException that is caught and treated as no update.
     * Example: installed 18, version_code 20, min_code 19, enforce 0 gives isForce true because 18
     * < 19, and the dialog shows since 20 > 18. With version_code 18, an automatic check only
     * notifies listener, while a user check also shows a toast.
     */
    private void checkUpdateResponse(ResponseData data) {
        JSONObject jsonObject = (JSONObject) data.data;
        try {
            String updateContent = jsonObject.getString("update_content");
            int newVersionCode = jsonObject.getInt("version_code");
            int enforceCode = jsonObject.getInt("enforce");
            int currentVersionCode = CommonUtil.getVersionCode(ContextVal.getAppContext());
            int minCode = jsonObject.getInt("min_code");

            updateUrl = jsonObject.getString("update_url");

            isForce = false;
            if (enforceCode == 3) {
                isForce = true;
            }
            else if (currentVersionCode < minCode) {
                isForce = true;
            }

            if (newVersionCode > currentVersionCode) {
                showUpdateAlert(updateContent);
            }
            else if(isByUser) {
                confirmNoUpdate();
                showAlert(ContextVal.getContext().getString(R.string.latest_version));
            }
            else {
                confirmNoUpdate();
            }

        } catch (Exception e) {
            confirmNoUpdate();
        }
    }
    /**
     * Single place where listener learns the app continues without updating; with a null listener
     * it does nothing.
     */
    private void confirmNoUpdate() {
        if (listener != null) {
            listener.onAppDidNotUpdate();
        }
    }

    /**
     * Created lazily on first use with the current context and reused for later requests.
     */
    public ApiConfig getApiConfig() {

        if (apiConfig == null) {
            Context context = ContextVal.getContext();
            apiConfig = new ApiConfig(context);
        }
        return apiConfig;
    }

    //弹出框
    private void showUpdateAlert(String content) {

        Context context = ContextVal.getContext();

        UpdateAlertDialog alertDialog = new UpdateAlertDialog(context);
        alertDialog.show();
        alertDialog.setTitle(context.getString(R.string.app_new_version_update));
        alertDialog.setCancelText(context.getString(R.string.cancel));
        alertDialog.setConfirmText(context.getString(R.string.update));
        alertDialog.setMessage(content);
        // Cancelling during a user-triggered check does nothing further; cancelling a forced
        // update exits the app; otherwise listener is told the app continues.
        alertDialog.listener = new UpdateAlertDialog.UpdateAlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                if (isByUser) {
                    return;
                }
                if (isForce) {
                    Utils.exitApp(context);
                }
                else {
                    confirmNoUpdate();
                }

            }
            public void confirmBtnClicked() {
              
                confirmUpdate();
            }
        };
        
    }

    /**
     * Opens updateUrl first. A forced update then exits the app 500 ms later from MainHandler, a
     * non-forced automatic check notifies listener, and a user-triggered check stops here.
     */
    private void confirmUpdate() {
        CommonUtil.gotoUpdate(updateUrl);


        if (isByUser) {
            return;
        }
        if (isForce) {
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.exitApp(ContextVal.getAppContext());
                }
            }, 500);

        }
        else {
            confirmNoUpdate();
        }
    }



    /**
     * Acts only when the current context is a JABaseActivity; any other context is left as it is.
     */
    private void hideLoading() {
        Context context = ContextVal.getContext();
        if (context instanceof JABaseActivity) {
            ((JABaseActivity) context).hideLoading();
        }
    }

    private void showAlert(String s) {

        Toast.makeText(ContextVal.getContext(), s, Toast.LENGTH_SHORT).show();
    }

}
