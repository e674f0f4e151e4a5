/*
 * Drives one BLE link to a device offering WRITE_SERVICE_UUID. The steps are connect, service
 * discovery, MTU negotiation, locating the write characteristic, and enabling notifications,
 * followed by streaming outgoing packets in chunks. Each setup step is chained through the single
 * shared GATT callback: a connection starts discovery, discovery starts an MTU request, and the
 * MTU result locates the write characteristic, reports the connection and queues CCCD descriptor
 * writes. An outgoing packet is held in mBytes and mOffset, and each write acknowledgment sends
 * the next chunk, so only one packet can be in flight at a time. Incoming notifications are parsed
 * into BLEReponseInfo and passed on when valid.
 */
package com.elsavik.taibian.bluecontroller.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.HexUtil;
import com.elsavik.taibian.tools.MainHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Callers set the listeners, call connectDevice, wait for updateConnectWithState(true, ...) and
 * then call sendDataToDevice; starting a new packet before onWriteBytesFinished replaces the one
 * in progress.
 */
public class BleControl {
    private BluetoothDevice mDevice;    //连接对象
    private BluetoothGatt mBluetoothGatt;//连接管理对象
    private BluetoothGattCharacteristic readBluetoothGattCharacteristic;//读取管理对象
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Every gatt that reported a successful connection is collected here, so disConnectDevice can
     * disconnect and close each of them and not only the latest mBluetoothGatt.
     */
    private List<BluetoothGatt> bluetoothGatts = new ArrayList<>();
    private BluetoothGattCallback mGattCallBack;
    private boolean isConnecting = false;
    private boolean isPumpEnable = true;
    private boolean isTiming = false;

    public static final UUID WRITE_SERVICE_UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");//写服务uuid
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805f9b34fb");//写特征uuid
    public static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");//读特征uuid
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * CCCD descriptors waiting to be written; the head is the one currently in flight and is
     * removed only when onDescriptorWrite reports back.
     */
    private final List<BluetoothGattDescriptor> pendingDescriptors = new ArrayList<>();

    public BleControlPacketListener packetListener;
    public BleControlListener bleControlListener;
    /**
     * Counts consecutive status 133 connection failures; it is reset by connectDevice and by any
     * successful connection.
     */
    private int retryCount;
    /**
     * The packet currently being sent; mOffset counts its bytes already acknowledged and is also
     * the read position for the next chunk.
     */
    byte[] mBytes;
    int mOffset;

    public interface BleControlListener {
        /**
         * status is the raw GATT status of the callback that produced the report.
         */
        void updateConnectWithState(boolean isConnect,int status);
        void didWriteBytes(byte[] data, int status);
        void receiveReponseInfo(BLEReponseInfo bleReponseInfo);
    }

    public interface BleControlPacketListener {
        /**
         * Called once the last chunk has been acknowledged, and given the whole packet rather than
         * the last chunk.
         */
        void onWriteBytesFinished(byte[] data);
    }

    /**
     * Tears down every collected connection and the current one, then forgets mBluetoothGatt so
     * getCharaWrite returns null and later sends are dropped until a new connection.
     */
    public void disConnectDevice() {
        for (int i = 0; i < bluetoothGatts.size(); i++) {
           BluetoothGatt connent = bluetoothGatts.get(i);
           connent.disconnect();
           connent.close();
           connent.discoverServices();
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
        bluetoothGatts.clear();
        mBluetoothGatt = null;
        isConnecting = false;
    }

    /**
     * Resets the retry budget and defers connectGatt by 10 ms through MainHandler; a null device
     * is ignored.
     */
    public void connectDevice(BluetoothDevice device, Context context) {
        if (device == null) return;
        retryCount = 0;
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didConnectDevice(device,context);
            }
        }, 10);
    }

    /**
     * Any previous client object is closed first so only one stays live; autoConnect is false and
     * LE transport is forced.
     */
    private void didConnectDevice(BluetoothDevice device, Context context) {
        mDevice = device;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt.disconnect();
        }
        mBluetoothGatt = device.connectGatt(context, false, getGattCallBack(), BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Used only for status 133; reconnects to the stored mDevice after one second.
     */
    private void retryConnectDevice(BluetoothDevice device, Context context) {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didConnectDevice(mDevice,context);
            }
        }, 1000);
    }

    /**
     * Lazily returns one callback instance, so every connection made by this object reports into
     * the same handler and shared fields.
     */
    private BluetoothGattCallback getGattCallBack() {
        if (mGattCallBack == null) {
            mGattCallBack = theGattCallBack;
        }
        return mGattCallBack;
    }

    //GATT 回调
    private BluetoothGattCallback theGattCallBack = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) { //连接状态改变
            super.onConnectionStateChange(gatt, status, newState);
            Log.d("bluetooth", "onConnectionStateChange newstate:" + newState + " status:" + status);
            // Success either moves setup forward or reacts to a clean disconnect, 133 is retried,
            // and failure and other statuses are reported as false.
            if (status == BluetoothGatt.GATT_SUCCESS) {
               if (newState == BluetoothProfile.STATE_CONNECTED) { // 已连接状态
                   bluetoothGatts.add(gatt);
                   retryCount = 0;
                   gatt.discoverServices(); //发现服务
                } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                   bluetoothGatts.clear();
                   if (mBluetoothGatt != null) {
                       // Asks the existing client object to reconnect while still reporting the
                       // link as down; the listener hears true again only after the whole setup
                       // chain reruns.
                       mBluetoothGatt.connect();
                   }
                   updateConnectState(false, status);
                }
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                updateConnectState(false, status);
            } else if (status == 133 && retryCount < 3) {
                // Three retries a second apart; a fourth 133 is reported below as a failure.
                retryCount++;
                Context context = ContextVal.getContext();
                retryConnectDevice(mDevice, context);
            } else {
                // For these two statuses a disconnect also triggers connect on the current client;
                // either way the state is reported as false.
                if (status == 19 || status == 8) {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.connect();
                        }
                    }
                }
                updateConnectState(false, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d("bluetooth", "onServicesDiscovered(), status = " + status);
            // Characteristics are located only from onMtuChanged, so setup stops here unless the
            // MTU request produces a callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //服务发现成功后请求更大的 MTU
                mBluetoothGatt.requestMtu(512);
            } else {
                updateConnectState(false, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("Blue", "onMtuChanged success MTU = " + mtu);
                // The link is reported as up only when the write characteristic was found;
                // otherwise no report is sent and notifications are not enabled.
                boolean ret = initServiceAndChara(gatt);
                Log.d("bluetooth", "initServiceAndChara(), ret = " + ret);
                if (ret) {
                    updateConnectState(ret, status);
                    setNotify();
                }
            } else {
                Log.d("Blue", "onMtuChanged fail " + mtu);
                updateConnectState(false, status);
                // After a failed MTU request, notifications are still queued on the current client
                // even though the listener has been told the link is down.
                setNotify();
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            Log.d("蓝牙", "收到的数据");
            Log.d("sending aaa", "收到的数据");
            characteristic.getValue();  //获取来自蓝牙模块的数据
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // The finished descriptor is dropped from the head regardless of status, then the next
            // one is written; an empty queue ends the chain.
            if (!pendingDescriptors.isEmpty()) {
                pendingDescriptors.remove(0);
            }
            writeNextDescriptor();
        }

        @Override     //写入回调
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            byte[] bytes = characteristic.getValue();
            final int bytesLength = bytes.length;
            // The offset advances by the length actually written. Example: a 600-byte packet goes
            // out as 240, 240 and 120 bytes, moving mOffset through 240, 480 and 600, and at 600
            // the packet is finished.
            mOffset += bytesLength;
            HexUtil.printBytes(bytes, "sending aaa");
            if (bleControlListener != null) {
                bleControlListener.didWriteBytes(bytes, status);
            }
            if (mOffset < mBytes.length) {
                startSendDataToDevice(mBytes, mOffset);
            } else {
                Log.d("sending aaa", "packget finished");
                if (packetListener != null) {
                    packetListener.onWriteBytesFinished(mBytes);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.d("蓝牙", "收到的数据");
            byte[] bytes = characteristic.getValue();  //获取来自蓝牙模块的数据
            HexUtil.printBytes(bytes, "sending aaa 收到的数据");
            // Incoming bytes are parsed whichever characteristic notified; packets the parser
            // marks invalid are dropped silently.
            BLEReponseInfo bleReponseInfo = new BLEReponseInfo(bytes);
            if (bleReponseInfo.isValid) {
               if (bleControlListener != null) {
                   bleControlListener.receiveReponseInfo(bleReponseInfo);
               }
            }
        }

        //初始化服务和特征值
        private boolean initServiceAndChara(BluetoothGatt mGatt) {
            // Only the write characteristic is kept; notifying characteristics are found
            // separately in setNotify by scanning the same service.
            BluetoothGattService writeService = mGatt.getService(WRITE_SERVICE_UUID);

            if (writeService != null) {
               writeCharacteristic = writeService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
               if (writeCharacteristic != null) {
                  return true;
               }
            }
            return false;
        }
    };

    /**
     * Returns null once the connection is forgotten, which makes didSendDataToDevice a no-op.
     */
    private BluetoothGattCharacteristic getCharaWrite() {
        if (mBluetoothGatt == null) return null;
        return writeCharacteristic;
    }

    /**
     * Android's GATT client allows one outstanding operation at a time, so descriptors are written
     * one per onDescriptorWrite callback rather than in a loop.
     */
    private void writeNextDescriptor() {
        if (mBluetoothGatt != null && !pendingDescriptors.isEmpty()) {
            mBluetoothGatt.writeDescriptor(pendingDescriptors.get(0));
        }
    }

    public void setBleNotification() {

    }

    /**
     * Turns on local notification for every notify or indicate characteristic of the write service
     * and queues its CCCD descriptor with the matching enable value. Clearing first keeps
     * descriptors from an earlier setup from being written again.
     */
    private void setNotify() {
        if (mBluetoothGatt == null) return;
        pendingDescriptors.clear();
        //得到服务
        BluetoothGattService service = mBluetoothGatt.getService(WRITE_SERVICE_UUID);
        if (service != null) {
            //得到特征值
            for(BluetoothGattCharacteristic cha : service.getCharacteristics()) {
               //使用使能通知
                int properties = cha.getProperties();
               if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 || (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                   //为true后就可以得到数据 然后在回调中接收
                   boolean isEnableNotification = mBluetoothGatt.setCharacteristicNotification(cha,true);
                    if (isEnableNotification) {
                        for (BluetoothGattDescriptor dep : cha.getDescriptors()) {
                            if (dep != null && CCCD_UUID.equals(dep.getUuid())) {
                                // Notification wins when both are set.
                                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                    dep.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                    dep.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                }
                                pendingDescriptors.add(dep);
                            }
                        }
                    }
               }
            }
        }
        // Starts the queued chain; if nothing was queued, nothing is written.
        writeNextDescriptor();
        setBleNotification();
    }

    /**
     * Posts the report through MainHandler after 10 ms rather than calling the listener directly
     * inside the GATT callback.
     */
    private void updateConnectState(final boolean state, final int status) {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                runUiConnectState(state, status);
            }
        }, 10);
    }

    private void runUiConnectState(boolean state, int status) {
        isConnecting = false;
        if (bleControlListener != null) {
            bleControlListener.updateConnectWithState(state, status);
        }
    }

    /**
     * Writes one chunk as given; the following chunk is sent only from onCharacteristicWrite.
     */
    public void didSendDataToDevice(byte[] date) {
        BluetoothGattCharacteristic gattChara = getCharaWrite();
        if(gattChara != null) {
            gattChara.setValue(date);
            mBluetoothGatt.writeCharacteristic(gattChara);
        }
    }

    /**
     * Copies length bytes starting at mOffset; both callers pass a start equal to mOffset, so the
     * copy begins where the caller asked.
     */
    private byte[] getSubBytes(byte[] data, int start, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = data[mOffset + i];
        }
        return result;
    }

    /**
     * Starts a new packet at offset 0; the rest goes out chunk by chunk as each write is
     * acknowledged.
     */
    public void  sendDataToDevice(byte[] bytes) {
        mBytes = bytes;
        mOffset = 0;
        startSendDataToDevice(bytes, 0);
    }

    private void startSendDataToDevice(byte[] data, int pos) {
        // At most 240 bytes go into one write, and the final chunk carries whatever remains, for
        // example 120 bytes of a 600-byte packet.
        int cur = Math.min(240, data.length - pos);
        byte[] newBytes = getSubBytes(data, pos, cur);
        didSendDataToDevice(newBytes);
    }

    /**
     * Restarts the last packet from its first byte; nothing happens if no packet has been sent
     * yet.
     */
    public void  resend() {
        if (mBytes != null) {
            sendDataToDevice(mBytes);
        }
    }
}
