/*
 * Sends a byte payload to the Bluetooth device in chunks of at most 2048 bytes, each wrapped in a
 * header built from cmdBytes, lengths, numHexs and an optional checkSum. Callers set those fields
 * and the payload, call sendDataToBLE for the first chunk, and pass each device reply to
 * handleContentResponse, which counts the reply and sends the next chunk. A 4-second timer resends
 * the last packet of a multi-chunk payload. A resend timer asks the Bluetooth control to resend
 * after each write when timeoutInterval is positive.
 */
package com.elsavik.taibian.dataModels;

import android.util.Log;

import com.elsavik.taibian.bluecontroller.bluetooth.BleControl;
import com.elsavik.taibian.bluecontroller.bluetooth.BluetoothControl;
import com.elsavik.taibian.managers.CmdsManager;
import com.elsavik.taibian.tools.BytesHelper;
import com.elsavik.taibian.tools.CustomTimer;
import com.elsavik.taibian.tools.HexUtil;
import com.elsavik.taibian.tools.MainHandler;

import java.util.ArrayList;
import java.util.List;

public class BLEFileInfo implements BleControl.BleControlPacketListener {
    private final String kTag = "BLEFileInfo";
    public List<String> cmdBytes;

    public List<String> numHexs;
    public List<String> checkSum;

    public byte[] sendBytes;

    private final int kPackageSize = 2048;
    /**
     * Bytes of sendBytes already packed into packets; it advances before the device acknowledges
     * them.
     */
    private int offset;
    /**
     * Number of chunks the payload needs; compared with currentCount to detect completion.
     */
    private int count;

    private int currentCount;

    private CustomTimer timer;
    private byte[] currentSendData;

    /**
     * Added to the chunk length in the size field of sendDataToBLE packets.
     */
    public int offsetLen;

    private CustomTimer resendTimer;
    public int timeoutInterval = 0;

    public boolean isBin;

    public BLEFileInfo() {

    }

    /**
     * Computes the chunk count by ceiling division: 5000 bytes gives 2 full chunks plus 904 bytes
     * left over, so 3. A payload of 2048 bytes or fewer, including an empty one, counts as 1. Only
     * currentCount is reset here, not offset.
     */
    public void setSendBytes(byte[] sendBytes) {
        this.sendBytes = sendBytes;
        int len = sendBytes.length;
        if (len <= kPackageSize) {
            count = 1;
        } else {
            count = len / kPackageSize;
            if (len % kPackageSize != 0) {
                count += 1;
            }
        }

        currentCount = 0;
    }

    private byte[] getSendData() {
        if (isFinished()) {
            return null;
        }

        int totalLen = sendBytes.length;
        // The last chunk is the remainder, for example 904 bytes for a 5000-byte payload.
        int currentLen = Math.min(kPackageSize, totalLen - offset);
        int packetSize = currentLen + offsetLen;
        byte[] subBytes = getSubBytes(offset, currentLen);
        List<String> sizeHexs = BytesHelper.getBytesStringByLen(packetSize, true);
        List<String> totalHexs = BytesHelper.getBytesStringByLen(totalLen, false);
        List<String> dataHexs = BytesHelper.bytes2HexArray(subBytes);

        // Field order in the packet: cmdBytes, size (chunk length + offsetLen), numHexs, total
        // payload length, checkSum when set, then the chunk data.
        List<String> sendHexs = new ArrayList<>();
        sendHexs.addAll(cmdBytes);
        sendHexs.addAll(sizeHexs);
        sendHexs.addAll(numHexs);
        sendHexs.addAll(totalHexs);
        if (checkSum != null) {
            sendHexs.addAll(checkSum);
        }
        sendHexs.addAll(dataHexs);

        byte[] sendBytes = CmdsManager.getInstance().getBytesByString(sendHexs);

        // Advancing after building means isFinished turns true once every chunk has been packed,
        // and later calls return null.
        offset += currentLen;
        return sendBytes;
    }

    private byte[] getSubBytes(int start, int len) {
        byte[] subBytes = new byte[len];
        System.arraycopy(sendBytes, start, subBytes, 0, len);
        return subBytes;
    }

    public boolean isFinished() {
        return offset >= sendBytes.length;
    }

    public void sendDataToBLE() {
        Log.d(kTag, "sendDataToBLE");
        byte[] sendData = getSendData();

        if (sendData != null) {
            Log.d(kTag, "send data size:" + sendData.length);
            BluetoothControl.getInstance().sendDataToDevice(sendData);

            // Only multi-chunk payloads keep the packet for the 4-second resend timer, which is
            // started on the main handler.
            if (sendBytes.length > kPackageSize) {
                currentSendData = sendData;
                tryStartTimer();
            }

            HexUtil.printBytes(sendData, "BLE SEND");
            // Registers for onWriteBytesFinished callbacks until sendDataToBLEFinished clears the
            // listener.
            BluetoothControl.getInstance().getBleControl().packetListener = this;
        }
    }

    public void sendNextDelay() {
        sendDataToBLE();
    }

    public void sendNext() {
        if (!isFinished()) {
            sendDataToBLE();
        }
    }

    public void addCount() {
        // Both timers stop so that an acknowledged chunk is not sent again.
        stopTimer();
        stopResendTimer();

        currentCount ++;
        Log.d(kTag, "_currentCount:" + currentCount);
    }

    public boolean isAllDataSent() {
        return currentCount >= count;
    }

    /**
     * A content reply acknowledges the chunk in flight; the next chunk, if any, goes out. Returns
     * true once the reply is counted.
     */
    public boolean handleContentResponse(String cmdHex) {
        Log.d(kTag, "content response:" + cmdHex);
        addCount();
        sendNext();
        return true;
    }


    /**
     * Alternative framing: size is the chunk length + 4, followed by the current offset (encoded
     * by getBytesStringByLen4 before offset advances), then the data; numHexs and checkSum are not
     * included.
     */
    private byte[] getSendData2() {
        if (isFinished()) {
            return null;
        }

        int totalLen = sendBytes.length;
        int currentLen = Math.min(kPackageSize, totalLen - offset);
        byte[] subBytes = getSubBytes(offset, currentLen);
        List<String> sizeHexs = BytesHelper.getBytesStringByLen(currentLen + 4, true);
        List<String> totalHexs = BytesHelper.getBytesStringByLen4(offset);
        List<String> dataHexs = BytesHelper.bytes2HexArray(subBytes);

        List<String> sendHexs = new ArrayList<>();
        sendHexs.addAll(cmdBytes);
        sendHexs.addAll(sizeHexs);
        sendHexs.addAll(totalHexs);
        sendHexs.addAll(dataHexs);

        byte[] sendBytes = CmdsManager.getInstance().getBytesByString(sendHexs);

        offset += currentLen;
        return sendBytes;
    }

    /**
     * Unlike sendDataToBLE, this always arms the 4-second timer, even for a single chunk, and does
     * not register as packet listener.
     */
    public void sendDataToBLE2() {
        Log.d(kTag, "sendDataToBLE");
        byte[] sendData = getSendData2();

        if (sendData != null) {
            Log.d(kTag, "send data size:" + sendData.length);
            BluetoothControl.getInstance().sendDataToDevice(sendData);
            currentSendData = sendData;
            startTimer();

            HexUtil.printBytes(sendData, "BLE SEND");
        }
    }

    /**
     * Fraction of chunks acknowledged, for example 1 of 3 gives about 0.33; the float cast avoids
     * integer division.
     */
    public float getUploadProgress() {
        return currentCount / (float)count;
    }


    private void tryStartTimer() {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                startTimer();
            }
        });
    }

    private void startTimer() {
        // stopTimer sets the field to null first, so each call builds a new 4000 ms timer.
        stopTimer();

        if (timer == null) {
            int timeout = 4000;
            timer = new CustomTimer(timeout, false);
            timer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    timeReach();
                }
            };
        }
        timer.startTimer(true);
    }

    private void timeReach() {
        Log.d(kTag, "try resend");
        // Resends the same packet and rearms the timer, so retries repeat every 4 seconds until
        // addCount stops it.
        if (currentSendData != null) {
            BluetoothControl.getInstance().sendDataToDevice(currentSendData);
            startTimer();
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.stopTimer();
            timer = null;
        }

    }

    @Override
    public void onWriteBytesFinished(byte[] sendData) {
        // A timeoutInterval of 0 or less disables the resend timer.
        if (timeoutInterval > 0) {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    startResendTimer();
                }
            });
        }
    }

    private void startResendTimer() {
        Log.d(kTag, "startResendTimer");
        stopResendTimer();

        if (resendTimer == null) {
            int timeout = timeoutInterval;
            resendTimer = new CustomTimer(timeout, false);
            resendTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    timeResendReach();
                }
            };
        }
        resendTimer.startTimer(true);
    }

    private void timeResendReach() {
        Log.d(kTag, "timeResendReach");
        // Delegates the retry to the Bluetooth control's own resend rather than reusing
        // currentSendData.
        BluetoothControl.getInstance().getBleControl().resend();
    }

    private void stopResendTimer() {
        if (resendTimer != null) {
            resendTimer.stopTimer();
            resendTimer = null;
        }

    }

    public void sendDataToBLEFinished() {
        // Ends a transfer by stopping the resend timer and dropping the packet listener so later
        // writes no longer arm it.
        stopResendTimer();

        BluetoothControl.getInstance().getBleControl().packetListener = null;
    }
}
