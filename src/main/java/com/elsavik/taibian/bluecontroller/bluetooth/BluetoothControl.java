/*
 * Singleton that finds Bluetooth LE devices and passes link events on to listeners. initBT gets
 * the adapter, asks the user to turn Bluetooth on through an activity result when it is off, and
 * installs a legacy scan callback. startScan needs fine location permission before it starts the
 * LE scan. Scan results are matched by name against BlueDeviceManager, kept once per address and
 * name in foundedDeviceInfos, and pushed to weakly held OnBTListener objects. Connection, response
 * and write events from BleControl are reposted through MainHandler before they reach the same
 * listeners, and a broadcast receiver registered in the constructor reports the adapter turning on
 * or off.
 */
package com.elsavik.taibian.bluecontroller.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.elsavik.taibian.R;
import com.elsavik.taibian.bluecontroller.dataModels.BTDeviceInfo;
import com.elsavik.taibian.bluecontroller.tools.BlueDeviceManager;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.CustomTimer;
import com.elsavik.taibian.tools.MainHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener of the BleControl that getBleControl creates, so link callbacks come back
 * here and are then relayed.
 */
public class BluetoothControl implements BleControl.BleControlListener {


    private final byte[] sendAddr = new byte[]{(byte)0xcc, (byte)0xcc,(byte)0xcc,(byte)0xcc};

    private final static String blueTag ="blueTag";

    private static final int ENABLE_BLUETOOTH_REQ_CODE = 1234;
    private byte[] scanReceiveBuffer = new byte[10];
    /*
    重新扫描间隔(ms)
     */
    private static final int RESEARCH_TIME_INTERVAL = 3000;

    /**
     * Set true only when a new device is recorded and cleared by stopScan, timeReach and
     * resetScan; while true, scanLeDevice returns without calling startLeScan.
     */
    private boolean isScanning;
    private List<BTDeviceInfo> foundedDeviceInfos = new ArrayList<>();
    /**
     * Weak references do not keep listeners alive; cleared entries are skipped when notifying but
     * stay in the list, since removeBTListener only matches live ones.
     */
    private List<WeakReference<OnBTListener>> weakBTListners = new ArrayList<>();

    /**
     * Created in startTimer and discarded in stopTimer, so the next startTimer builds a fresh
     * instance.
     */
    private CustomTimer timer;

    private BluetoothLeAdvertiser advertiser;

    /**
     * Only held here for callers through the setter and getter.
     */
    private CustomTimer controlTimer;

    private BleControl bleControl;


    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile BluetoothControl singleton;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until initScanner runs; resetScan nulls it so the next initScanner builds a new
     * callback.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Field initialisers run before this body, so mReceiver already exists when it is registered
     * on the application context from ContextVal.
     */
    public BluetoothControl() {

        Context bContext = ContextVal.getAppContext();
        bContext.registerReceiver(mReceiver, makeFilter());

    }

    public static BluetoothControl getInstance() {

        if (singleton == null) {
            synchronized (BluetoothControl.class) {
                if (singleton == null) {
                    singleton = new BluetoothControl();
                }
            }
        }

        return singleton;
    }


    /**
     * Plain cast: a non-Activity context throws ClassCastException, which initBT hits only when
     * Bluetooth is off.
     */
    private  Activity getBaseActivity(Context context){
        Activity activity=(Activity)context;
        return activity;
    }

    /**
     * 初始化蓝牙
     */
    public void initBT(Context context) {

        Log.d("bluetooth","initBT");

        // Manager and adapter are cached; resetScan clears only the manager, so the adapter
        // obtained earlier is kept.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        if (bluetoothManager != null && bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {

            Toast.makeText(context,"蓝牙不可用，请检测手机的蓝牙设置",Toast.LENGTH_LONG).show();

            return;
        }

        // When Bluetooth is off the system is asked to enable it; the answer comes back through
        // receiveActivityResult with ENABLE_BLUETOOTH_REQ_CODE, which then calls startScan.
        if (!bluetoothAdapter.isEnabled()) {

            Log.d("bluetooth","initBT44");


            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            Activity activity=getBaseActivity(context);

            activity.startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH_REQ_CODE);

            Log.d("bluetooth","initBT55");

            return;

        } else {

            Log.d("bluetooth","initBT66");

            if (advertiser == null) {
                advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            }

            Log.d("bluetooth","initBT77");


            // Clearing and notifying first gives listeners an empty list before a new scan fills
            // it.
            foundedDeviceInfos.clear();

            for (WeakReference<OnBTListener> listener : weakBTListners) {

                OnBTListener l = listener.get();
                if (l != null) {
                    l.updateSearchDevices(foundedDeviceInfos);
                }
            }

            initScanner();

            // Missing advertisement support is only logged; the return just skips the final log
            // line.
            if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
                Log.d(blueTag, "Device does not support BLE advertisement.");
                return;
            }

        }

        Log.d("bluetooth","initBT88");
    }

    public boolean isBTEnable(){

        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }

        return false;

    }

    /*
        初始化蓝牙扫描，设置扫描监听
     */
    private void initScanner() {

        if (leScanCallback != null) {
            return;
        }

        // Unnamed devices are dropped, and only names that BlueDeviceManager knows as a local name
        // are recorded.
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

                String name = device.getName();
                String address = device.getAddress();

                if (name == null) {
                    return;
                }

                Log.d("device","deviceName:"+name);

                BTDeviceInfo deviceInfo = BlueDeviceManager.getInstance().getDeviceByLocalName(name);

                if (deviceInfo != null){

					Log.d("device",name + rssi);
                    /*
                        发现设备
                     */
                    didFoundDevice(deviceInfo,address,scanRecord);

                }

            }
        };
    }

    /*
        发现设备，保存设备，刷新搜索列表
     */
    private void didFoundDevice(BTDeviceInfo deviceInfo,String address, byte[] scanRecord){

        // Duplicates are matched on both address and local name, so the same device seen again
        // during a scan is ignored. copyOne keeps the template from the manager unchanged when the
        // address is filled in.
        if (!isContainDevice(address,deviceInfo.localName)){

            // Marks scanning as active, so a later scanLeDevice call does not start a second scan
            // until the flag is cleared.
            isScanning = true;

            BTDeviceInfo info = deviceInfo.copyOne();
            info.address = address;

            foundedDeviceInfos.add(info);

            for (WeakReference<OnBTListener> listener : weakBTListners) {

                OnBTListener l = listener.get();
                if (l != null) {
                    l.updateSearchDevices(foundedDeviceInfos);
                }

            }

        }

    }

    /*
        处理Activity回调
     */
    public  void receiveActivityResult(Context context,int requestCode,int resultCode, Intent intent){

        // Results with other request codes are ignored.
        if (requestCode == ENABLE_BLUETOOTH_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                startScan(context);

            } else {

                Toast.makeText(context, context.getResources().getString(R.string.please_open_system_bluetooth), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 扫描
     */
    public void startScan(Context context) {

        // Without fine location permission the scan is stopped instead of started.
        boolean fineIsOn = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (fineIsOn) {
            initBT(context);

            // If initBT has just launched the enable request, the adapter is still off and
            // scanLeDevice does nothing; scanning starts again from receiveActivityResult.
            scanLeDevice();

            if (isBTEnable()) {
                updateBlueOn(true);
            }
        } else {

            stopScan();
        }
    }

    /*
        开始扫描
     */
    private void scanLeDevice() {

        if (bluetoothAdapter != null) {

            if (!bluetoothAdapter.isEnabled()) {
                return;
            }

            if (isScanning) {
                return;
            }

            bluetoothAdapter.startLeScan(leScanCallback);

        }
    }

    /**
     * A report delay above zero makes the scanner deliver results in batches rather than one by
     * one; the callback type is set only from API 23 on.
     */
    public ScanSettings createScanSetting() {

        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        builder.setReportDelay(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }

        return builder.build();
    }

    /*
        结束扫描
     */
    public void stopScan() {

        // Cleared even when the adapter is null or disabled.
        isScanning = false;

        if (bluetoothAdapter != null) {

            // With the adapter off, this returns before stopLeScan and stopTimer, so the rescan
            // timer is left as it is.
            if (!bluetoothAdapter.isEnabled()) {
                return;
            }

            bluetoothAdapter.stopLeScan(leScanCallback);

            /*
                关闭定时器
             */
            stopTimer();
        }
    }

    /*
        开启定时器，重新开启扫描
     */
    private void startTimer() {

        // An existing timer is reused; a new one is built with RESEARCH_TIME_INTERVAL and calls
        // timeReach.
        if (timer == null) {

            timer = new CustomTimer(RESEARCH_TIME_INTERVAL,false);

            timer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {

                    timeReach();
                }
            };
        }

        timer.startTimer(true);
    }

    /*
        到达时间
     */
    private void timeReach(){

        // Clearing the flag lets scanLeDevice reach startLeScan again, and startTimer rearms the
        // timer, giving a repeating rescan.
        isScanning = false;

        scanLeDevice();

        startTimer();
    }

    private void stopTimer() {

        if (timer != null) {
            timer.stopTimer();
            timer = null;
        }
    }

    /**
     * Linear search over the found list; stored addresses come from device.getAddress, so equals
     * is called on that value.
     */
    private boolean isContainDevice(String address,String localName){

        for (int i = 0;i < foundedDeviceInfos.size() ;i++ ) {
            BTDeviceInfo deviceInfo = foundedDeviceInfos.get(i);
            if (deviceInfo.address.equals(address)&&deviceInfo.localName.equals(localName)){
                return true;
            }
        }

        return false;
    }

    public void setControlTimer(CustomTimer controlTimer) {
        this.controlTimer = controlTimer;
    }

    public CustomTimer getControlTimer() {
        return controlTimer;
    }

    /*
        设备是否已经连接成功
     */
    public boolean isDeviceConnected() {

        // Returns false when no device info is held.
        BTDeviceInfo deviceInfo = BlueDeviceManager.getInstance().getMyDeviceInfo();

        if (deviceInfo == null) {
            return false;
        }

        return deviceInfo.getConnected();
    }

    public void addBTListener(OnBTListener listener) {
        WeakReference<OnBTListener> weakReference = new WeakReference<>(listener);
        weakBTListners.add(weakReference);
    }

    /**
     * Compares by identity and removes only the first live match; an object that is not a
     * registered listener leaves the list unchanged.
     */
    public void removeBTListener(Object obj) {

        int delIdx = -1;

        int index = 0;

        for (WeakReference<OnBTListener> listener : weakBTListners) {

            OnBTListener l = listener.get();
            if (l != null) {
                if (l == obj) {
                    delIdx = index;
                    break;
                }
            }

            index++;
        }

        if (delIdx >= 0) {
            weakBTListners.remove(delIdx);
        }
    }

    public BleControl getBleControl() {
        // Created once and wired to this object, so connect, disconnect and send all share one
        // BleControl.
        if (bleControl == null) {
            bleControl = new BleControl();
            bleControl.bleControlListener = this;
        }
        return bleControl;
    }

    public BluetoothDevice getBluetoothDeviceByAddress(String address) {

        BluetoothDevice bluetoothDevice = null;

        if (bluetoothAdapter != null) {
            // Returns null while the adapter has not been obtained; getRemoteDevice throws
            // IllegalArgumentException for a malformed address.
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        }

        return bluetoothDevice;

    }

    public void connectDevice(BluetoothDevice device,Context context) {

        getBleControl().connectDevice(device,context);

    }

    /*
        断开连接
     */
    public void disConnectDevice() {

        getBleControl().disConnectDevice();
    }

    /*
        处理连接状态回调
     */
    @Override
    public void updateConnectWithState(final boolean state,final int status) {

        // The event is reposted through MainHandler with a 10 ms delay rather than passed to
        // listeners on the calling thread.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didUpdateConnectWithState(state,status);
            }
        }, 10);
    }

    private void didUpdateConnectWithState(boolean state,int status) {

        for (WeakReference<OnBTListener> listener : weakBTListners) {
            OnBTListener l = listener.get();
            if (l != null) {
                l.connectedDeviceWithState(state,status);
            }
        }
    }

    @Override
    public void receiveReponseInfo(final BLEReponseInfo reponseInfo) {

        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didReceiveInfo(reponseInfo);
            }
        }, 10);

    }

    @Override
    public void didWriteBytes(final byte[] bytes, final int status) {

        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                onDidWriteBytes(bytes,status);
            }
        }, 1);

    }

    private void didReceiveInfo(BLEReponseInfo reponseInfo) {

        // Iterates over a copy, so a listener may add or remove listeners during its callback; the
        // other notify loops use the live list.
        for (WeakReference<OnBTListener> listener : new ArrayList<>(weakBTListners)) {
            OnBTListener l = listener.get();
            if (l != null) {
                l.receiveReponseInfo(reponseInfo);
            }
        }
    }

    private void onDidWriteBytes(byte[] bytes,int status) {

        for (WeakReference<OnBTListener> listener : weakBTListners) {
            OnBTListener l = listener.get();
            if (l != null) {
                // Listeners receive only the bytes; the write status is not passed on.
                l.writeBytes(bytes);
            }
        }
    }

    private IntentFilter makeFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Switching on a null action would throw NullPointerException; the filter registers
            // only ACTION_STATE_CHANGED.
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The default of 0 matches neither case, and the turning-on and turning-off
                    // states are ignored as well.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            updateBlueOn(false);
                            break;

                        case BluetoothAdapter.STATE_ON:
                            updateBlueOn(true);
                            break;
                    }
            }

        }


    };

    /*
        通知监听者蓝牙开关状态
     */
    private void updateBlueOn(boolean granted) {

        for (WeakReference<OnBTListener> listener : weakBTListners) {
            OnBTListener l = listener.get();
            // No listener is told anything until initBT has obtained an adapter, even when a state
            // broadcast arrives.
            if (l != null && bluetoothAdapter != null) {
                l.updateGranted(granted);
            }
        }

    }


    public void sendDataToDevice(byte[] bytes) {
        getBleControl().sendDataToDevice(bytes);
    }


    /*
        重新刷新列表
     */
    public void refreshList(Context context) {

        foundedDeviceInfos.clear();

        for (WeakReference<OnBTListener> listener : weakBTListners) {
            OnBTListener l = listener.get();
            if (l != null) {
                l.updateSearchDevices(foundedDeviceInfos);
            }
        }

        // Both branches end in startScan, which calls initBT itself when permission is granted.
        if (isBTEnable()) {

            startScan(context);
        } else {

            initBT(context);

            startScan(context);
        }

    }

    /**
     * Clears the manager and scan callback so the next initBT and initScanner get them again; the
     * adapter and advertiser are kept.
     */
    public void resetScan() {

        stopScan();

        leScanCallback = null;

        bluetoothManager = null;

        isScanning = false;
    }
}
