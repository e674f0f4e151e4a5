/*
 * Lets the user turn universal mode on or off, with turning it on gated by a server password
 * check. The switch only changes the local isUniversal flag and the visibility of the password
 * box; switching off also saves false right away, while true is saved only after the server
 * accepts the password. The OK button either closes the screen when the mode is off or validates
 * the typed password and sends it, with the device SN, to the configured server.
 */
package com.elsavik.taibian;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elsavik.taibian.apis.ApiConfig;
import com.elsavik.taibian.apis.ResponseData;
import com.elsavik.taibian.customViews.CustomNavigationBar;
import com.elsavik.taibian.customViews.SwitchButton;
import com.elsavik.taibian.customViews.TouchButton;
import com.elsavik.taibian.dataModels.ServerInfo;
import com.elsavik.taibian.enums.ButtonState;
import com.elsavik.taibian.interfaces.HttpRequestListener;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.SettingManager;

import org.json.JSONObject;

public class UniversalSettingActivity extends JABaseActivity implements TouchButton.TouchButtonListener, SwitchButton.SwitchButtonListener {

    private SwitchButton switchButton;

    private TouchButton okButton;

    private EditText editText;

    private View editContainer;

    /**
     * Current switch position, read from SettingManager at start; it can differ from the saved
     * value until a password check succeeds.
     */
    private boolean isUniversal;

    private ApiConfig apiConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_universal_setting);
        initViews();
        initData();
    }

    private void initViews() {
        CustomNavigationBar bar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        bar.setTitle(getString(R.string.universal_setting));
        bar.listener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void rightButtonClick(View v) {

            }

            @Override
            public void leftButtonClick(View v) {
                finish();
            }
        };

        okButton = (TouchButton)findViewById(R.id.ok_btn);
        okButton.listener = this;
        okButton.setButtonTitle(getString(R.string.save_setting));
        okButton.setButtonState(ButtonState.STATE_NORMAL);

        switchButton = (SwitchButton)findViewById(R.id.switch_btn);
        switchButton.listener = this;

        editContainer = findViewById(R.id.edit_container);
        editText = (EditText)findViewById(R.id.edit_text);
    }

    private void initData() {
        isUniversal = SettingManager.getInstance().isUniversal();
        switchButton.setChecked(isUniversal);
        // The password box is made visible at start only when the saved setting is already on.
        if (isUniversal) {
            editContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void touchButtonClick(View v) {
        if (v.getId() == okButton.getId()) {
           // Off needs no confirmation, because onSwitchButtonChangeState has already saved false.
           if (!isUniversal) {
               finish();
           } else {
               if (TextUtils.isEmpty(editText.getText().toString())) {
                   Toast.makeText(this, getString(R.string.input_password), Toast.LENGTH_SHORT).show();
               } else {
                   checkPsw();
               }
           }
        }
    }

    @Override
    public void onSwitchButtonChangeState(SwitchButton self) {
        isUniversal = self.isChecked();
        if (isUniversal) {
            editContainer.setVisibility(View.VISIBLE);
            showSoftInputFromWindow(editText);
        } else {
            editContainer.setVisibility(View.GONE);
            hideSoftInput();
            // Switching off is saved immediately and needs no password.
            SettingManager.getInstance().setIsUniversal(false);
        }
    }

    public ApiConfig getApiConfig() {
        if (apiConfig == null) {
            apiConfig = new ApiConfig(this);
        }
        return apiConfig;
    }

    private void checkPsw() {
        ServerInfo info = DataManager.getInstance().getServerInfo();
        // Without a configured server nothing happens: no request, no message and no loading
        // indicator.
        if (info != null) {
            hideSoftInput();
            String password = editText.getText().toString();
            String sn = DataManager.getInstance().getSN();
            JSONObject params = new JSONObject();
            // A failure while filling the JSON is ignored, so the request can go out with fewer
            // fields.
            try {
                params.put("sn", sn);
                params.put("pwd", password);
            } catch (Exception e) {

            }
            String server_pre = String.format("%s:%d", info.address, info.port);
            showLoading(getString(R.string.loading));
            final Context context = this;
            getApiConfig().checkPsw(server_pre, params, new HttpRequestListener() {
                public void responseWithData(ResponseData response) {
                    hideLoading();
                    // Null means no response at all; any non-success code is reported to the user
                    // as a wrong password.
                    if (response == null) {
                        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                    } else if (response.code != ResponseData.successCode){
                        String fail_str = getString(R.string.password_wrong);
                        Toast.makeText(context, fail_str, Toast.LENGTH_SHORT).show();
                    } else {
                        checkPswResponse();
                    }
                }
            });
        }
    }

    /**
     * Reached only after a successful check: saves universal mode as on and closes the screen.
     */
    private void checkPswResponse() {
        SettingManager.getInstance().setIsUniversal(true);
        finish();
    }
}
