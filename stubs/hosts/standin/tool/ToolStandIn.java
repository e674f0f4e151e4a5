/*
 * Stand-in for the handheld Bluetooth LE TPMS tool as the phone's Bluetooth stack sees it, on top
 * of Robolectric's Bluetooth shadows (ShadowBluetoothAdapter, ShadowBluetoothDevice,
 * ShadowBluetoothGatt). It advertises its name to the legacy LE scans the app starts
 * (BluetoothAdapter.startLeScan), accepts the GATT connection connectGatt opens, serves service
 * FFF0 (write FFF2, notify FFF1 with its 0x2902 descriptor, MTU up to 512) and delivers the
 * connection, discovery, MTU, write and notification callbacks the way a real stack does: later,
 * on the main looper, and never after the client closed its GATT. Every slice written to FFF2 is
 * recorded and handed to the tool's firmware (TpmsTool), whose replies come back as notifications.
 *
 * Tests: ToolStandIn tool = ToolStandIn.install(); before starting activities (no @Config needed).
 */
package standin.tool;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class ToolStandIn {
    public static final String DEFAULT_ADDRESS = "C4:7F:51:0A:3E:21";
    public static final String DEFAULT_NAME = "TPMS-TOOL-3E21";

    public static final UUID SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000FFF2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final int MAX_MTU = 512;
    /**
     * Every advertisement reports this one fixed RSSI, where a real radio's reading varies with
     * distance and signal.
     */
    static final int RSSI = -52;
    static final long ADVERTISING_INTERVAL_MS = 200;
    static final long CONNECT_DELAY_MS = 100;
    /** A direct connection (connectGatt without autoConnect) gives up after this, with status 133. */
    static final long DIRECT_CONNECT_TIMEOUT_MS = 30000;
    static final int STATUS_GATT_ERROR = 133;
    static final int STATUS_PEER_TERMINATED = 19;

    private static ToolStandIn installed;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final TpmsTool tool = new TpmsTool();
    private final String name;
    private final String address;
    private final List<BluetoothAdapter> adapters = new ArrayList<>();
    private final List<Connection> connections = new ArrayList<>();
    private final List<byte[]> writes = new ArrayList<>();
    private Connection linked;
    private boolean poweredOn = true;
    private boolean advertising;

    /** Installs the tool with its default name and address, replacing any earlier one. */
    public static ToolStandIn install() {
        return install(DEFAULT_NAME, DEFAULT_ADDRESS);
    }

    public static ToolStandIn install(String name, String address) {
        if (installed != null) {
            installed.remove();
        }
        installed = new ToolStandIn(name, address);
        installed.start();
        return installed;
    }

    /** The tool installed last, or null. */
    public static ToolStandIn get() {
        return installed;
    }

    private ToolStandIn(String name, String address) {
        this.name = name;
        this.address = address;
        tool.setLink(new TpmsTool.Link() {
            @Override
            public void notifyFrame(byte[] frame) {
                if (linked != null) {
                    linked.notifyFrame(frame);
                }
            }
        });
    }

    private void start() {
        Application app = RuntimeEnvironment.getApplication();
        // the user granted what the app asks for, and the phone's Bluetooth is on
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        addAdapter(manager.getAdapter());
        addAdapter(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter adapter : adapters) {
            ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
            shadowAdapter.setEnabled(true);
            BluetoothDevice device = adapter.getRemoteDevice(address);
            ShadowBluetoothDevice shadowDevice = shadowOf(device);
            shadowDevice.setName(name);
            shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
                @Override
                public void onNewGattConnection(BluetoothGatt gatt) {
                    newConnection(gatt);
                }
            });
        }
        advertising = true;
        main.postDelayed(advertiser, ADVERTISING_INTERVAL_MS);
    }

    private void addAdapter(BluetoothAdapter adapter) {
        if (adapter != null && !adapters.contains(adapter)) {
            adapters.add(adapter);
        }
    }

    private void remove() {
        advertising = false;
        main.removeCallbacks(advertiser);
        tool.setLink(null);
        for (Connection c : connections) {
            c.dropped = true;
        }
        linked = null;
    }

    // ---------------------------------------------------------------- advertising

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (!advertising) {
                return;
            }
            // a client that closed its GATT without disconnecting takes the link down
            if (poweredOn && currentLink() == null) {
                byte[] record = scanRecord();
                for (BluetoothAdapter adapter : adapters) {
                    if (!adapter.isEnabled()) {
                        continue;
                    }
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                        cb.onLeScan(device, RSSI, record);
                    }
                }
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Advertising data (flags, service FFF0) and scan response (complete local name), 62 bytes. */
    private byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xF0, (byte) 0xFF}, 0, 7);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        int len = Math.min(n.length, 29);
        out.write(len + 1);
        out.write(0x09);
        out.write(n, 0, len);
        byte[] record = new byte[62];
        byte[] b = out.toByteArray();
        System.arraycopy(b, 0, record, 0, b.length);
        return record;
    }

    // ---------------------------------------------------------------- GATT

    private void newConnection(BluetoothGatt gatt) {
        Connection c = new Connection(gatt);
        connections.add(c);
        c.request(true);
    }

    /** The connection the link is up on, forgetting one whose GATT the phone closed. */
    private Connection currentLink() {
        if (linked != null && linked.closed()) {
            unlink(linked);
        }
        return linked;
    }

    private void unlink(Connection c) {
        if (linked == c) {
            linked = null;
            tool.linkDown();
        }
        c.up = false;
        c.notifying = false;
    }

    /** One client GATT of the phone towards the tool. */
    private class Connection extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattService service;
        final BluetoothGattCharacteristic notifyChar;
        final BluetoothGattCharacteristic writeChar;
        boolean up;
        boolean requested;
        boolean notifying;
        boolean dropped;
        boolean internal;
        int mtu = 23;
        Runnable pending;

        Connection(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.shadow = Shadow.extract(gatt);
            this.app = shadow.getGattCallback();
            service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            writeChar = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(notifyChar);
            service.addCharacteristic(writeChar);
            shadow.addDiscoverableService(service);
            // on a real stack registering for notifications always succeeds
            shadow.allowCharacteristicNotification(notifyChar);
            shadow.setGattCallback(this);
        }

        boolean closed() {
            return dropped || shadow.isClosed();
        }

        /** Hands a callback to the app later on the main looper, unless the GATT was closed. */
        void deliver(final Runnable call, long delay) {
            // Callbacks run here on the main looper, whereas Android by default calls
            // BluetoothGattCallback on a binder thread unless connectGatt was given a Handler.
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!closed()) {
                        call.run();
                    }
                }
            }, delay);
        }

        /** The phone asks for a link: connectGatt (direct) or gatt.connect() (in the background). */
        void request(boolean direct) {
            requested = true;
            if (pending != null) {
                main.removeCallbacks(pending);
            }
            if (poweredOn && currentLink() == null) {
                pending = new Runnable() {
                    @Override
                    public void run() {
                        pending = null;
                        establish();
                    }
                };
                main.postDelayed(pending, CONNECT_DELAY_MS);
            } else if (direct) {
                pending = new Runnable() {
                    @Override
                    public void run() {
                        pending = null;
                        if (!up && requested) {
                            requested = false;
                            deliver(new Runnable() {
                                @Override
                                public void run() {
                                    app.onConnectionStateChange(gatt, STATUS_GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                                }
                            }, 0);
                        }
                    }
                };
                main.postDelayed(pending, DIRECT_CONNECT_TIMEOUT_MS);
            }
        }

        void establish() {
            Connection current = currentLink();
            if (closed() || !requested || !poweredOn || (current != null && current != this)) {
                return;
            }
            requested = false;
            up = true;
            linked = this;
            internal = true;
            shadow.notifyConnection(address);
            internal = false;
        }

        void notifyFrame(final byte[] frame) {
            // A frame longer than MTU - 3 is dropped whole, where under the ATT rules a
            // notification carries only the first MTU - 3 bytes of a longer value. For example, at
            // the default MTU of 23 a 21-byte frame is lost entirely.
            if (!up || !notifying || closed() || frame.length > mtu - 3) {
                return;
            }
            // The app gets the frame at once, inside the caller's stack, not posted for later the
            // way a real stack delivers notifications.
            notifyChar.setValue(frame);
            app.onCharacteristicChanged(gatt, notifyChar, frame);
        }

        /** The tool goes away: the phone sees the link drop with the given status. */
        void lose(final int status) {
            if (!up) {
                return;
            }
            unlink(this);
            deliver(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, 0);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (internal) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        app.onConnectionStateChange(g, status, newState);
                    }
                }, 0);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // gatt.connect() from the app: a background connection that completes when the
                // tool can be reached
                if (!up) {
                    request(false);
                }
            } else {
                // gatt.disconnect() from the app
                requested = false;
                if (pending != null) {
                    main.removeCallbacks(pending);
                    pending = null;
                }
                if (up) {
                    unlink(this);
                }
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        app.onConnectionStateChange(g, status, newState);
                    }
                }, 0);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            if (!up) {
                return;
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            }, 0);
        }

        @Override
        public void onMtuChanged(final BluetoothGatt g, int requestedMtu, final int status) {
            if (!up) {
                return;
            }
            mtu = Math.max(23, Math.min(requestedMtu, MAX_MTU));
            deliver(new Runnable() {
                @Override
                public void run() {
                    app.onMtuChanged(g, mtu, status);
                }
            }, 0);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            if (!up) {
                return;
            }
            if (d.getUuid().equals(CCCD) && d.getCharacteristic() == notifyChar) {
                byte[] v = d.getValue();
                notifying = v != null && v.length > 0 && (v[0] & 0x01) != 0;
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    app.onDescriptorWrite(g, d, status);
                }
            }, 0);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic ch, final int status) {
            if (!up || ch != writeChar || ch.getValue() == null || ch.getValue().length > mtu - 3) {
                return;
            }
            byte[] slice = ch.getValue().clone();
            writes.add(slice);
            tool.receiveSlice(slice);
            deliver(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(g, ch, status);
                }
            }, 0);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(g, ch);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            app.onCharacteristicChanged(g, ch, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            app.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            app.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt g) {
            app.onServiceChanged(g);
        }
    }

    // ---------------------------------------------------------------- knobs

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** True while a GATT link with the phone is up. */
    public boolean isConnected() {
        return currentLink() != null;
    }

    /** Switching the tool off drops the link (status 19) and stops advertising. */
    public void switchOff() {
        poweredOn = false;
        if (linked != null) {
            linked.lose(STATUS_PEER_TERMINATED);
        }
    }

    /** Switching it on again completes the connections the phone is still asking for. */
    public void switchOn() {
        poweredOn = true;
        for (Connection c : new ArrayList<>(connections)) {
            if (c.requested && !c.closed()) {
                c.request(false);
            }
        }
    }

    /** Every slice the phone wrote to FFF2, in order. */
    public List<byte[]> writes() {
        return Collections.unmodifiableList(writes);
    }

    /** Every frame the tool joined from the slices and accepted (checksum right). */
    public List<byte[]> frames() {
        return Collections.unmodifiableList(tool.frames);
    }

    /** Frames dropped for a bad checksum or for slices that stopped coming. */
    public int droppedFrames() {
        return tool.droppedFrames;
    }

    /** Number of sensors within reach; each is a new sensor with a fresh ID. */
    public void setSensorsInRange(int count) {
        tool.setSensorsInRange(count);
    }

    /** IDs (8 hex digits) of the sensors within reach, in order. */
    public List<String> sensorIds() {
        List<String> ids = new ArrayList<>();
        for (TpmsTool.Sensor s : tool.sensors) {
            ids.add(s.idHex());
        }
        return ids;
    }

    /** The sensors within reach, to read or adjust (pressure, temperature, battery, area, hw). */
    public List<TpmsTool.Sensor> sensors() {
        return tool.sensors;
    }

    /** The ID the next sensor that activation wakes gets, once (for example one of 80000000 or above). */
    public void setNextSensorId(int id) {
        tool.nextSensorId = id;
    }

    /** Area byte of the sensors within reach (and of new ones); the app checks it at step 5. */
    public void setArea(int area) {
        tool.setArea(area);
    }

    /** Hardware type of the sensors (110F byte 11): 3/4 "88" type, 0/1 single only. */
    public void setSensorHw(int hw) {
        tool.setSensorHw(hw);
    }

    /** The tool's battery: level 0-5 and whether it is charging. */
    public void setBattery(int level, boolean charging) {
        tool.batteryLevel = level;
        tool.charging = charging;
    }

    public int getSleepValue() {
        return tool.sleepValue;
    }

    public void setSerialNumber(String sn) {
        tool.serialNumber = sn;
    }

    public String getSerialNumber() {
        return tool.serialNumber;
    }

    /** The application firmware version (9 characters) the board info reports. */
    public void setAppVersion(String version) {
        tool.appVersion = version;
    }

    public String getAppVersion() {
        return tool.appVersion;
    }

    /** Product type (5 characters); "A9200" is the MCU2 layout of the 110E replies. */
    public void setProductType(String type) {
        tool.productType = type;
    }

    /** While on, every reply carries a wrong checksum. */
    public void setBadChecksum(boolean on) {
        tool.badChecksum = on;
    }

    /** While on, every reply's length field is one more than its data. */
    public void setBadLength(boolean on) {
        tool.badLength = on;
    }

    /** True once a sensor firmware for this SensorFw (e.g. 0x0102) arrived whole and checked. */
    public boolean hasSensorBin(int sensorFw) {
        return tool.sensorBins.containsKey(sensorFw);
    }

    /** The LF config received for this LFSendCfg item (e.g. 0x0001), or null. */
    public byte[] lfConfig(int lfItem) {
        return tool.lfConfigs.get(lfItem);
    }

    public byte[] rfConfig() {
        return tool.rfConfig;
    }
}
