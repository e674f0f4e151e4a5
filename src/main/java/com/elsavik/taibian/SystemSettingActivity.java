/*
 * Shows the system settings list with server, programming status and sleep rows, and feeds it data
 * from two sources. On creation it fills the three rows, registers as a Bluetooth listener so each
 * BLEReponseInfo is forwarded to the adapter, asks the adapter for the sleeping time and requests
 * the server list over HTTP. The listener is removed again in onDestroy.
 */
package com.elsavik.taibian;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.adapters.SystemSettingAdapter;
import com.elsavik.taibian.apis.ApiConfig;
import com.elsavik.taibian.apis.ResponseData;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.bluecontroller.bluetooth.OnBTListener;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.interfaces.HttpRequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SystemSettingActivity extends JABaseActivity implements OnBTListener {

    private RecyclerView recyclerView;

    private SystemSettingAdapter settingAdapter;

    private ApiConfig apiConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        initViews();
        initData();
    }

    private void initViews() {
        CustomNavigationBar bar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        bar.setTitle(getString(R.string.system_setting));
        bar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void rightButtonClick(View v) {

            }

            @Override
            public void leftButtonClick(View v) {
                finish();
            }
        };

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        settingAdapter = new SystemSettingAdapter(this);
        recyclerView.setAdapter(settingAdapter);

    }

    private void initData() {
        String server_setting = getString(R.string.server_setting);
        String cat_status = getString(R.string.programing_cat);
        String sleep_setting = getString(R.string.sleep_setting);
        List<String> list = new ArrayList<>();
        list.add(server_setting);
        list.add(cat_status);
        list.add(sleep_setting);
        settingAdapter.updateItems(list);
        // Registered before getSleepingTime and kept until onDestroy, so Bluetooth responses
        // arriving while the screen exists reach receiveReponseInfo.
        BluetoothControl.getInstance().addBTListener(SystemSettingActivity.this);
        settingAdapter.getSleepingTime();

        getServerList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BluetoothControl.getInstance().removeBTListener(SystemSettingActivity.this);
    }

    /**
     * Created on first use and reused for every later request from this screen.
     */
    public ApiConfig getApiConfig() {
        if (apiConfig == null) {
            apiConfig = new ApiConfig(this);
        }
        return apiConfig;
    }

    private void getServerList() {
        // The request body is an empty JSON object.
        JSONObject params = new JSONObject();
        showLoading(getString(R.string.loading));

        // The server_lan string resource is passed as the language argument of getSeversConfig.
        String serverLan = getString(R.string.server_lan);
        final Context context = this;
        getApiConfig().getSeversConfig(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData response) {
                // The loading indicator is hidden for every outcome first: null means a network
                // failure, a non-success code shows the server message if one came back, and
                // success passes the data on.
                hideLoading();
                if (response == null) {
                    Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                } else if (response.code != ResponseData.successCode){
                    if (response.message != null) {
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    getServerListResponse(response.data);
                }
            }
        }, serverLan);
    }

    private void getServerListResponse(Object data) {
        if (data != null) {
            // Unchecked cast: on success the data is taken to be a List of server entries; null
            // data leaves the adapter unchanged.
            List serverInfoList = (List)data;
            settingAdapter.updateServerList(serverInfoList);
        }
    }

    @Override
    public void receiveReponseInfo(BLEReponseInfo reponseInfo) {
        // Forwards each Bluetooth response to the adapter, skipping it if the adapter has not been
        // created.
        if (settingAdapter != null) {
            settingAdapter.receiveReponseInfo(reponseInfo);
        }
    }
}
