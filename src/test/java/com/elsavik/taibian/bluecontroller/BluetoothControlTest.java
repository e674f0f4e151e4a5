/*
 * Drives the app's BluetoothControl singleton against a ToolStandIn installed before each test. A
 * listener records every found address, every connection state as state/status text, and the
 * request command of every reply. connect() scans, connects to the first address found and idles
 * so callbacks arrive; askBattery() sends one command and idles. Assertions compare the recorded
 * lists as whole strings, so they fix both the order and the count of callbacks.
 */
package com.elsavik.taibian.bluecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elsavik.taibian.AppTestSupport;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.bluecontroller.bluetooth.OnBTListener;
import com.elsavik.taibian.bluecontroller.dataModels.BTDeviceInfo;
import com.elsavik.taibian.dataModels.BLEReponseInfo;
import com.elsavik.taibian.managers.CmdsManager;
import com.elsavik.taibian.tools.BytesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.tool.ToolStandIn;

/** Scanning for, connecting to and talking with the tool through the app's BluetoothControl. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BluetoothControlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> found = new ArrayList<>();
    private final List<String> states = new ArrayList<>();
    private final List<String> replies = new ArrayList<>();
    private ToolStandIn tool;
    private BluetoothControl control;

    /**
     * Only appends; JUnit builds a new test instance for each test, so the three lists start empty
     * every time.
     */
    private final OnBTListener listener = new OnBTListener() {
        @Override
        public void updateSearchDevices(List<BTDeviceInfo> deviceInfos) {
            for (BTDeviceInfo info : deviceInfos) {
                found.add(info.address);
            }
        }

        @Override
        public void connectedDeviceWithState(boolean state, int status) {
            // The status is the number the app passes on: 0 comes with a connection, and 19 and
            // 133 come with the losses in linkLossReportedAndReconnected.
            states.add(state + "/" + status);
        }

        @Override
        public void receiveReponseInfo(BLEReponseInfo reponseInfo) {
            replies.add(reponseInfo.requestCmd);
        }
    };

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        tool = ToolStandIn.install();
        // BluetoothControl is one shared instance, so the listener is added to the same object
        // that connect() drives.
        control = BluetoothControl.getInstance();
        control.addBTListener(listener);
    }

    private void connect() {
        control.startScan(app);
        AppTestSupport.idle(1000);
        control.stopScan();
        // Connects to the first address found; scanConnectAndDisconnect checks that it is the
        // tool's.
        control.connectDevice(control.getBluetoothDeviceByAddress(found.get(0)), app);
        AppTestSupport.idle(1000);
    }

    private void askBattery() {
        // The text 0A,10,00,00 is turned into bytes, CmdsManager builds the command from them, and
        // the reply it draws is recorded as 100A.
        control.sendDataToDevice(CmdsManager.getInstance().getBytesByString(BytesHelper.getBytesByString("0A,10,00,00")));
        AppTestSupport.idle(500);
    }

    @Test
    public void scanConnectAndDisconnect() {
        connect();
        assertEquals(tool.getAddress(), found.get(0));
        assertEquals("[true/0]", states.toString());
        askBattery();
        assertEquals("[100A]", replies.toString());

        control.disConnectDevice();
        AppTestSupport.idle(1000);
        assertFalse(tool.isConnected());
        // A request sent after disconnecting adds no reply, so the list still holds one entry.
        askBattery();
        assertEquals("[100A]", replies.toString());
    }

    /** A tool switched off is reported disconnected (19); the app's reconnect completes when it is back. A connection
     * to a tool out of range is retried three times and then reported failed (133). */
    @Test
    public void linkLossReportedAndReconnected() {
        connect();
        tool.switchOff();
        AppTestSupport.idle(1000);
        assertEquals("[true/0, false/19]", states.toString());
        tool.switchOn();
        AppTestSupport.idle(1000);
        assertEquals("[true/0, false/19, true/0]", states.toString());
        askBattery();
        assertEquals("[100A]", replies.toString());

        control.disConnectDevice();
        tool.switchOff();
        control.connectDevice(control.getBluetoothDeviceByAddress(tool.getAddress()), app);
        // A long idle of 130 s, so every retry and its wait finish inside the test before the
        // failure is recorded.
        AppTestSupport.idle(130000);
        assertEquals("[true/0, false/19, true/0, false/133]", states.toString());
    }

    /** Replies with a wrong checksum or a wrong length field never reach the listeners. */
    @Test
    public void badFramesDropped() {
        connect();
        tool.setBadChecksum(true);
        askBattery();
        tool.setBadChecksum(false);
        tool.setBadLength(true);
        askBattery();
        // Neither bad frame adds a reply; the good request after them shows the link still works.
        assertTrue(replies.isEmpty());
        tool.setBadLength(false);
        askBattery();
        assertEquals("[100A]", replies.toString());
    }
}
