package com.elsavik.taibian;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavik.taibian.adapters.AddDevicesAdapter;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.bluecontroller.bluetooth.OnBTListener;
import com.elsavik.taibian.bluecontroller.dataModels.BTDeviceInfo;
import com.elsavik.taibian.bluecontroller.tools.BlueDeviceManager;
import com.elsavik.taibian.tools.PermissionHelper;

import java.util.List;

/**
 * Bluetooth management: scans for the known tools, lists them under the header of the current
 * device, and connects or disconnects one. Registered as a Bluetooth listener until destroyed.
 */
public class AddDevicesActivity extends JABaseActivity implements OnBTListener, AddDevicesAdapter.AddDevicesAdapterListener {

    private RecyclerView recyclerView;

    private AddDevicesAdapter devicesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the list layout of the other list screens; it must hold navi_bar and
        // recycle_view.
        setContentView(R.layout.activity_update);
        initViews();
        initData();
    }

    private void initViews() {
        initNavigationBar(getString(R.string.bluetooth_management));

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        devicesAdapter = new AddDevicesAdapter(this);
        // Row taps and the disconnect button both come back here, through
        // AddDevicesAdapterListener.
        devicesAdapter.listener = this;
        recyclerView.setAdapter(devicesAdapter);
    }

    /**
     * The listener is added before the scan, so the found devices reach the list.
     */
    private void initData() {
        BluetoothControl.getInstance().addBTListener(AddDevicesActivity.this);
        startScan();
    }

    /**
     * Scanning needs the fine location permission; without it the permission is asked for first
     * and the scan starts once it is granted.
     */
    private void startScan() {
        boolean fineIsOn = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (fineIsOn) {
            BluetoothControl.getInstance().startScan(this);
            return;
        }
        PermissionHelper permissionHelper = new PermissionHelper(this);
        permissionHelper.requestLocationPermissions(new PermissionHelper.PermissionCallbackListsner() {
            @Override
            public void onGranted() {
                BluetoothControl.getInstance().startScan(AddDevicesActivity.this);
            }

            // On denial no scan runs, so the list stays as it was.
            @Override
            public void onDenied() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan is stopped and the listener removed here, so no Bluetooth callback reaches the
        // adapter of a destroyed screen.
        BluetoothControl.getInstance().stopScan();
        BluetoothControl.getInstance().removeBTListener(AddDevicesActivity.this);
    }

    /**
     * Answers the system request to turn Bluetooth on that initBT starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BluetoothControl.getInstance().receiveActivityResult(this, requestCode, resultCode, data);
    }

    // OnBTListener
    @Override
    public void updateSearchDevices(List<BTDeviceInfo> deviceInfos) {
        devicesAdapter.updateItems(deviceInfos);
    }

    @Override
    public void connectedDeviceWithState(boolean state, int status) {
        // Only the connected flag reaches the list; status is not used on this screen.
        devicesAdapter.setConnected(state);
    }

    // AddDevicesAdapterListener
    /**
     * The chosen device becomes my device before connecting: it is saved for the auto-reconnect,
     * and the connection callback marks it connected.
     */
    @Override
    public void didSelectedAtIndex(int index) {
        // index is used directly into getItems(), so the adapter must report the device's position
        // in that list, not a row position that counts the header.
        BTDeviceInfo info = devicesAdapter.getItems().get(index);
        BlueDeviceManager.getInstance().setMyDeviceInfo(info);
        BluetoothControl control = BluetoothControl.getInstance();
        // The device is looked up again by the saved address, so the connection targets the same
        // address that was stored as my device.
        control.connectDevice(control.getBluetoothDeviceByAddress(info.address), this);
    }

    /**
     * The link is closed at once, so no connection callback follows; listeners are told with
     * state 1000, which the home screen takes without a disconnect alert.
     */
    @Override
    public void didDisconnectedBtnClick() {
        BluetoothControl.getInstance().disConnectDevice();
        BluetoothControl.getInstance().updateConnectWithState(false, 1000);
    }
}
