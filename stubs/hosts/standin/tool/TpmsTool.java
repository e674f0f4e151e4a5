/*
 * Stand-in for the firmware of the handheld Bluetooth LE TPMS tool (the device the app programs
 * sensors through). It stands in for what the tool does with the bytes the app writes to FFF2: it
 * joins the written slices into frames (AA BB 01 04 seq cmd len data checksum), checks them, and
 * answers each command with a frame computed from the request and its own small state: board info,
 * battery, sleep time, the sensors in range of its LF/RF antennas, the LF/RF configs and sensor
 * firmware it was sent, a programming run, and its own MCU update. The link layer (advertising,
 * GATT, notifications) is in ToolStandIn. Step and result numbers are the app's own enums.
 */
package standin.tool;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.elsavik.taibian.enums.ActivateResult;
import com.elsavik.taibian.enums.ProgramResult;
import com.elsavik.taibian.enums.SensorProgramProcess;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;

public class TpmsTool {
    private static final String TAG = "TpmsToolStandIn";

    /** Step the tool reports while it checks the sensor's area (the app tests the raw 5). */
    static final int STEP_AREA_CHECK = 5;
    /** Result the tool reports at the search step when sensors of different types answer. */
    static final int RESULT_MIXED_TYPES = 3;
    /** sensorHw the 110F reply carries when sensors of different types answer. */
    static final int HW_MIXED = -2;

    /** Flash the MCU image must fit in. */
    static final int MCU_FLASH_SIZE = 512 * 1024;

    static final long REPLY_DELAY_MS = 20;
    static final long ACTIVATE_DELAY_MS = 400;
    static final long CHECK_SENSOR_DELAY_MS = 500;
    static final long CHECK_SENSOR_STEP_MS = 100;
    static final long PROGRAM_STEP_MS = 200;
    static final long HANDSHAKE_TIMEOUT_MS = 30000;
    /** A frame whose slices stop coming for this long is dropped. */
    static final long SLICE_GAP_MS = 1000;

    /** The link the replies go out on (notifications on FFF1). */
    interface Link {
        void notifyFrame(byte[] frame);
    }

    /** One TPMS sensor within reach of the tool. */
    public static class Sensor {
        public int id;
        public int area;
        public int hw;
        public int firmware;
        public int clientCode;
        public int pressureKpa;
        public int temperatureC;
        public int volt10;
        public boolean lowBattery;

        public String idHex() {
            return String.format("%08X", id);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private Link link;

    // board info
    String bootVersion = "BT1.00.02";
    String appVersion = "V01.00.01";
    String databaseVersion = "D1.01";
    String hardwareVersion = "H1.00";
    String productType = "A9200";
    String serialNumber = "A92K24060001";

    // battery and sleep
    int batteryLevel = 5;
    boolean charging = false;
    int sleepValue = 10;

    // sensors in range
    final List<Sensor> sensors = new ArrayList<>();
    private final Set<Integer> issuedIds = new HashSet<>();
    int area = 0x00;
    int sensorHw = 3;
    /** When not 0, the ID the next new sensor gets, once. */
    int nextSensorId;

    // knobs for the frame checks
    boolean badChecksum;
    boolean badLength;

    // what the tool received
    final List<byte[]> frames = new ArrayList<>();
    int droppedFrames;
    private final ByteArrayOutputStream assembling = new ByteArrayOutputStream();
    private long lastSliceAt;

    // LF/RF configs and sensor firmware, as sent by the app
    final Map<Integer, byte[]> lfConfigs = new HashMap<>();
    byte[] rfConfig;
    private final Map<Integer, Chunked> lfTransfers = new HashMap<>();
    private Chunked rfTransfer;
    final Map<Integer, byte[]> sensorBins = new HashMap<>();
    private final Map<Integer, Chunked> binTransfers = new HashMap<>();

    // last 0F 11: client code and random bytes, echoed as the handshake code
    private byte[] handshakeCode = new byte[4];

    // running jobs
    private Runnable pendingActivation;
    private final List<Runnable> checkStream = new ArrayList<>();
    private ProgramRun run;

    // MCU update
    private boolean bootMode;
    private int mcuAnnounced;
    private byte[] mcuImage;
    private int mcuReceived;
    private boolean mcuChecked;

    TpmsTool() {
        setSensorsInRange(1);
    }

    void setLink(Link link) {
        this.link = link;
    }

    /** The phone went away: jobs it was waiting for stop, a half-received frame is dropped. */
    void linkDown() {
        stopActivation();
        if (run != null) {
            run.stop();
        }
        assembling.reset();
    }

    // ---------------------------------------------------------------- sensors

    void setSensorsInRange(int count) {
        sensors.clear();
        for (int i = 0; i < count; i++) {
            sensors.add(newSensor(8, null));
        }
    }

    void setArea(int area) {
        this.area = area & 0xFF;
        for (Sensor s : sensors) {
            s.area = this.area;
        }
    }

    void setSensorHw(int hw) {
        this.sensorHw = hw;
        for (Sensor s : sensors) {
            s.hw = hw;
        }
    }

    /** A sensor the tool has not seen before, with an ID of idLen hex digits not in avoid. */
    private Sensor newSensor(int idLen, Set<Integer> avoid) {
        Sensor s = new Sensor();
        long mask = idLen >= 8 || idLen <= 0 ? 0xFFFFFFFFL : (1L << (4 * idLen)) - 1;
        int id;
        do {
            id = (int) (random.nextLong() & mask);
        } while (id == 0 || issuedIds.contains(id) || (avoid != null && avoid.contains(id)));
        if (nextSensorId != 0) {
            id = nextSensorId;
            nextSensorId = 0;
        }
        issuedIds.add(id);
        s.id = id;
        s.area = area;
        s.hw = sensorHw;
        s.pressureKpa = 220 + random.nextInt(31);
        s.temperatureC = 18 + random.nextInt(10);
        s.volt10 = 29 + random.nextInt(3);
        return s;
    }

    // ---------------------------------------------------------------- frames in

    /** One write to FFF2. Slices are joined until the frame's length is reached. */
    void receiveSlice(byte[] slice) {
        long now = SystemClock.uptimeMillis();
        if (assembling.size() > 0 && (now - lastSliceAt > SLICE_GAP_MS || startsFrame(slice))) {
            Log.d(TAG, "incomplete frame dropped, " + assembling.size() + " bytes");
            droppedFrames++;
            assembling.reset();
        }
        lastSliceAt = now;
        assembling.write(slice, 0, slice.length);
        byte[] buf = assembling.toByteArray();
        int start = 0;
        while (buf.length - start >= 2 && !(u(buf[start]) == 0xAA && u(buf[start + 1]) == 0xBB)) {
            start++;
        }
        while (buf.length - start >= 10) {
            int len = u(buf[start + 7]) | u(buf[start + 8]) << 8;
            int total = len + 10;
            if (buf.length - start < total) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(buf, start, start + total);
            start += total;
            if (checksum(frame) == u(frame[total - 1]) && u(frame[2]) == 0x01 && u(frame[3]) == 0x04) {
                frames.add(frame);
                handle(frame);
            } else {
                Log.d(TAG, "frame with a bad checksum dropped");
                droppedFrames++;
            }
        }
        assembling.reset();
        assembling.write(buf, start, buf.length - start);
    }

    private static boolean startsFrame(byte[] slice) {
        return slice.length >= 4 && u(slice[0]) == 0xAA && u(slice[1]) == 0xBB && u(slice[2]) == 0x01 && u(slice[3]) == 0x04;
    }

    static int checksum(byte[] frame) {
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum += u(frame[i]);
        }
        return sum & 0xFF;
    }

    static int u(byte b) {
        return b & 0xFF;
    }

    // ---------------------------------------------------------------- frames out

    byte[] buildFrame(int seq, int cmd, byte[] data) {
        byte[] f = new byte[data.length + 10];
        f[0] = (byte) 0xAA;
        f[1] = (byte) 0xBB;
        f[2] = 0x01;
        f[3] = 0x04;
        f[4] = (byte) seq;
        f[5] = (byte) cmd;
        f[6] = (byte) (cmd >> 8);
        int len = data.length + (badLength ? 1 : 0);
        f[7] = (byte) len;
        f[8] = (byte) (len >> 8);
        System.arraycopy(data, 0, f, 9, data.length);
        f[f.length - 1] = (byte) (checksum(f) + (badChecksum ? 1 : 0));
        return f;
    }

    private Runnable reply(final int seq, final int cmd, final byte[] data, long delay) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (link != null) {
                    link.notifyFrame(buildFrame(seq, cmd, data));
                }
            }
        };
        handler.postDelayed(r, delay);
        return r;
    }

    private void reply(int seq, int cmd, byte[] data) {
        reply(seq, cmd, data, REPLY_DELAY_MS);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    // ---------------------------------------------------------------- commands

    private void handle(byte[] f) {
        int seq = u(f[4]);
        int cmd = u(f[5]) | u(f[6]) << 8;
        byte[] d = Arrays.copyOfRange(f, 9, f.length - 1);
        Log.d(TAG, String.format("command %04X, %d data bytes", cmd, d.length));
        if (bootMode && (cmd & 0xFF00) != 0x1000) {
            // the boot loader only knows the board commands
            return;
        }
        switch (cmd) {
            case 0x1002:
                reply(seq, cmd, boardInfo());
                break;
            case 0x100A:
                reply(seq, cmd, bytes(1, charging ? 1 : 0, batteryLevel));
                break;
            case 0x100C:
                reply(seq, cmd, bytes(1, sleepValue));
                break;
            case 0x100B:
                setSleep(seq, cmd, d);
                break;
            case 0x1001:
            case 0x1005:
            case 0x1003:
            case 0x1006:
            case 0x1008:
                mcuUpdate(seq, cmd, d);
                break;
            case 0x110E:
                checkSensors(seq, cmd);
                break;
            case 0x1101:
                activate(seq, cmd, d);
                break;
            case 0x1102:
                stopActivation();
                break;
            case 0x110A:
                lfChunk(seq, cmd, d);
                break;
            case 0x110B:
                rfChunk(seq, cmd, d);
                break;
            case 0x110F:
                sensorCheck(seq, cmd, d);
                break;
            case 0x110D:
                binChunk(seq, cmd, d);
                break;
            case 0x1103:
                program(seq, d);
                break;
            case 0x1106:
                confirm(seq, cmd);
                break;
            case 0x1104:
                cancel();
                break;
            default:
                Log.d(TAG, String.format("unknown command %04X", cmd));
        }
    }

    private byte[] boardInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        ascii(out, bootVersion, 9);
        ascii(out, appVersion, 9);
        ascii(out, databaseVersion, 5);
        ascii(out, hardwareVersion, 5);
        out.write(bootMode ? 0 : 1);
        ascii(out, productType, 5);
        byte[] sn = serialNumber.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 16; i++) {
            out.write(i < sn.length ? sn[i] : 0xFF);
        }
        return out.toByteArray();
    }

    private static void ascii(ByteArrayOutputStream out, String text, int width) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < width; i++) {
            out.write(i < b.length ? b[i] : ' ');
        }
    }

    private void setSleep(int seq, int cmd, byte[] d) {
        int result = 0;
        if (d.length == 1) {
            int v = u(d[0]);
            if (v == 10 || v == 20 || v == 30 || v == 0xFE) {
                sleepValue = v;
                result = 1;
            }
        }
        reply(seq, cmd, bytes(result));
    }

    // ---------------------------------------------------------------- sensors: check and activate

    private void checkSensors(int seq, int cmd) {
        stopActivation();
        final int n = sensors.size();
        if (n == 0) {
            checkStream.add(reply(seq, cmd, bytes(1, 0), CHECK_SENSOR_DELAY_MS));
            return;
        }
        boolean mcu2 = "A9200".equals(productType);
        for (int i = 0; i < n; i++) {
            Sensor s = sensors.get(i);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(1);
            out.write(n);
            out.write(i + 1);
            be(out, s.id, 4);
            out.write(s.volt10);
            be(out, s.pressureKpa, 2);
            be(out, s.temperatureC + 100, 2);
            if (mcu2) {
                be(out, s.firmware, 2);
                be(out, s.hw, 2);
            } else {
                out.write(s.firmware);
                out.write(s.hw);
            }
            be(out, s.clientCode, 2);
            checkStream.add(reply(seq, cmd, out.toByteArray(), CHECK_SENSOR_DELAY_MS + i * CHECK_SENSOR_STEP_MS));
        }
    }

    private void activate(final int seq, final int cmd, byte[] d) {
        stopActivation();
        if (d.length != 35) {
            reply(seq, cmd, activationReply(0, ActivateResult.ActivateFaild.getCode(), 0xFFFF, 0xFF, 0xFF));
            return;
        }
        final int idLen = u(d[6]);
        final Set<Integer> known = new HashSet<>();
        for (int i = 0; i < 7; i++) {
            known.add(be(d, 7 + i * 4, 4));
        }
        pendingActivation = new Runnable() {
            @Override
            public void run() {
                pendingActivation = null;
                byte[] data;
                if (sensors.isEmpty()) {
                    data = activationReply(0, ActivateResult.ActivateFaild.getCode(), 0xFFFF, 0xFF, 0xFF);
                } else {
                    // the LF burst wakes the sensor in front of the tool: the next tyre's
                    Sensor s = newSensor(idLen, known);
                    sensors.set(0, s);
                    data = activationReply(s.id, ActivateResult.ActivateSuccess.getCode(), s.pressureKpa,
                            s.temperatureC + 55, s.lowBattery ? 0 : 1);
                }
                if (link != null) {
                    link.notifyFrame(buildFrame(seq, cmd, data));
                }
            }
        };
        handler.postDelayed(pendingActivation, ACTIVATE_DELAY_MS);
    }

    private static byte[] activationReply(int id, int result, int pressure, int temp, int battery) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        be(out, id, 4);
        out.write(result);
        be(out, pressure, 2);
        out.write(temp);
        out.write(battery);
        return out.toByteArray();
    }

    private void stopActivation() {
        if (pendingActivation != null) {
            handler.removeCallbacks(pendingActivation);
            pendingActivation = null;
        }
        for (Runnable r : checkStream) {
            handler.removeCallbacks(r);
        }
        checkStream.clear();
    }

    // ---------------------------------------------------------------- LF/RF configs, sensor bin

    /** A file sent in chunks, each carrying the total length. */
    private static class Chunked {
        final int total;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Chunked(int total) {
            this.total = total;
        }

        /** false when the chunk runs past the total. */
        boolean add(byte[] d, int from) {
            if (data.size() + d.length - from > total) {
                return false;
            }
            data.write(d, from, d.length - from);
            return true;
        }

        boolean complete() {
            return data.size() == total;
        }
    }

    private Chunked continueTransfer(Chunked current, int total) {
        if (current == null || current.complete() || current.total != total) {
            return new Chunked(total);
        }
        return current;
    }

    private void lfChunk(int seq, int cmd, byte[] d) {
        int result = 0;
        if (d.length > 6) {
            int count = u(d[0]);
            int index = u(d[1]);
            int lf = be(d, 2, 2);
            int total = be(d, 4, 2);
            if (index >= 1 && index <= count && total > 0) {
                Chunked t = continueTransfer(lfTransfers.get(lf), total);
                if (t.add(d, 6)) {
                    result = 1;
                    lfTransfers.put(lf, t);
                    if (t.complete()) {
                        lfConfigs.put(lf, t.data.toByteArray());
                    }
                } else {
                    lfTransfers.remove(lf);
                }
            }
        }
        reply(seq, cmd, bytes(result));
    }

    private void rfChunk(int seq, int cmd, byte[] d) {
        int result = 0;
        if (d.length > 4) {
            int total = be(d, 2, 2);
            if (total > 0) {
                Chunked t = continueTransfer(rfTransfer, total);
                if (t.add(d, 4)) {
                    result = 1;
                    rfTransfer = t;
                    if (t.complete()) {
                        rfConfig = t.data.toByteArray();
                    }
                } else {
                    rfTransfer = null;
                }
            }
        }
        reply(seq, cmd, bytes(result));
    }

    private void binChunk(int seq, int cmd, byte[] d) {
        int result = 0;
        if (d.length > 5) {
            int fw = be(d, 0, 2);
            int total = be(d, 2, 2);
            int sum = u(d[4]);
            Chunked t = continueTransfer(binTransfers.get(fw), total);
            if (total > 0 && t.add(d, 5)) {
                result = 1;
                binTransfers.put(fw, t);
                if (t.complete()) {
                    byte[] bin = t.data.toByteArray();
                    int s = 0;
                    for (byte b : bin) {
                        s += u(b);
                    }
                    if ((s & 0xFF) == sum) {
                        sensorBins.put(fw, bin);
                    } else {
                        Log.d(TAG, "sensor bin with a bad check sum");
                        sensorBins.remove(fw);
                    }
                }
            } else {
                binTransfers.remove(fw);
            }
        }
        reply(seq, cmd, bytes(result));
    }

    private void sensorCheck(int seq, int cmd, byte[] d) {
        if (d.length != 6) {
            reply(seq, cmd, bytes(0, 0, 0, 0));
            return;
        }
        int fw = be(d, 0, 2);
        handshakeCode = Arrays.copyOfRange(d, 2, 6);
        int n = Math.min(sensors.size(), 127);
        int hw = n == 0 ? 0 : commonHw(sensors);
        int download = sensorBins.containsKey(fw) ? 0 : 1;
        reply(seq, cmd, bytes(1, n, hw, download));
    }

    private static int commonHw(List<Sensor> list) {
        int hw = list.get(0).hw;
        for (Sensor s : list) {
            if (s.hw != hw) {
                return HW_MIXED;
            }
        }
        return hw;
    }

    // ---------------------------------------------------------------- programming

    /** One programming run: handshake, then a stream of steps until complete. */
    private class ProgramRun {
        final int seq;
        final int firmware;
        final List<Sensor> targets;
        final List<Integer> newIds = new ArrayList<>();
        final byte[] clientCode;
        boolean confirmed;
        int step = SensorProgramProcess.ProgramSearchSensor.getCode();
        int percent;
        final List<Runnable> scheduled = new ArrayList<>();

        ProgramRun(int seq, int firmware, List<Sensor> targets, byte[] clientCode) {
            this.seq = seq;
            this.firmware = firmware;
            this.targets = targets;
            this.clientCode = clientCode;
        }

        void frame(final int step, final int result, final int percent, final byte[] tail, long delay) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (run != ProgramRun.this) {
                        return;
                    }
                    ProgramRun.this.step = step;
                    ProgramRun.this.percent = percent;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(step);
                    out.write(result);
                    out.write(percent);
                    if (tail != null) {
                        out.write(tail, 0, tail.length);
                    }
                    if (result != ProgramResult.ProgramSuccess.getCode()) {
                        finish(result);
                    }
                    if (link != null) {
                        link.notifyFrame(buildFrame(seq, 0x1103, out.toByteArray()));
                    }
                }
            };
            scheduled.add(r);
            handler.postDelayed(r, delay);
        }

        void finish(int result) {
            if (result == ProgramResult.ProgramComplete.getCode()) {
                for (int i = 0; i < targets.size(); i++) {
                    Sensor s = targets.get(i);
                    s.id = newIds.get(i);
                    s.firmware = firmware;
                    s.clientCode = be(clientCode, 0, 2);
                }
            }
            stop();
        }

        void stop() {
            for (Runnable r : scheduled) {
                handler.removeCallbacks(r);
            }
            scheduled.clear();
            if (run == this) {
                run = null;
            }
        }

        byte[] idList(int code) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            be(out, code, 4);
            out.write(newIds.size());
            for (int id : newIds) {
                be(out, id, 4);
            }
            return out.toByteArray();
        }
    }

    private void program(int seq, byte[] d) {
        if (run != null) {
            run.stop();
        }
        int search = SensorProgramProcess.ProgramSearchSensor.getCode();
        if (d.length != 9) {
            run = new ProgramRun(seq, 0, new ArrayList<Sensor>(), handshakeCode);
            run.frame(search, ProgramResult.ProgramFaild.getCode(), 0, null, REPLY_DELAY_MS);
            return;
        }
        int fw = be(d, 0, 2);
        int mode = u(d[4]);
        int id = be(d, 5, 4);
        List<Sensor> targets = new ArrayList<>(sensors);
        run = new ProgramRun(seq, fw, targets, handshakeCode);
        if (!sensorBins.containsKey(fw)) {
            run.frame(search, ProgramResult.NotFindFile.getCode(), 0, null, PROGRAM_STEP_MS);
            return;
        }
        boolean batch = mode == 0;
        if (targets.isEmpty() || (!batch && targets.size() != 1)) {
            run.frame(search, ProgramResult.ProgramFaild.getCode(), 0, null, PROGRAM_STEP_MS);
            return;
        }
        if (commonHw(targets) == HW_MIXED) {
            run.frame(search, RESULT_MIXED_TYPES, 0, null, PROGRAM_STEP_MS);
            return;
        }
        for (Sensor s : targets) {
            run.newIds.add(batch ? s.id : id);
        }
        // handshake: the code of the last 0F 11 (client code and random bytes), and the IDs the
        // sensors will carry; the run waits for 06 11
        run.frame(search, ProgramResult.ProgramSuccess.getCode(), 0, run.idList(be(handshakeCode, 0, 4)), PROGRAM_STEP_MS);
        final ProgramRun thisRun = run;
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (run == thisRun && !thisRun.confirmed) {
                    thisRun.stop();
                    if (link != null) {
                        link.notifyFrame(buildFrame(thisRun.seq, 0x1106, bytes(1, 1)));
                    }
                }
            }
        };
        run.scheduled.add(timeout);
        handler.postDelayed(timeout, PROGRAM_STEP_MS + HANDSHAKE_TIMEOUT_MS);
    }

    private void confirm(int seq, int cmd) {
        final ProgramRun r = run;
        if (r == null || r.confirmed || r.newIds.isEmpty()) {
            reply(seq, cmd, bytes(0, 0));
            return;
        }
        r.confirmed = true;
        reply(seq, cmd, bytes(1, 0));
        int ok = ProgramResult.ProgramSuccess.getCode();
        int boot = SensorProgramProcess.ProgramReadSensorBootInfor.getCode();
        int write = SensorProgramProcess.ProgramWrittingID.getCode();
        long t = PROGRAM_STEP_MS;
        Set<Integer> areas = new HashSet<>();
        for (Sensor s : r.targets) {
            areas.add(s.area);
        }
        if (areas.size() > 1) {
            r.frame(boot, ProgramResult.MultiArea.getCode(), 10, null, t);
            return;
        }
        r.frame(boot, ok, 10, null, t);
        t += PROGRAM_STEP_MS;
        // the area check: the sensor's ID as its chip reports it, its area in the second byte
        Sensor first = r.targets.get(0);
        int chipCode = (first.id & 0xFF00FFFF) | (first.area << 16);
        r.frame(STEP_AREA_CHECK, ok, 20, r.idList(chipCode), t);
        for (int p = 30; p <= 90; p += 15) {
            t += PROGRAM_STEP_MS;
            r.frame(write, ok, p, null, t);
        }
        t += PROGRAM_STEP_MS;
        r.frame(write, ProgramResult.ProgramComplete.getCode(), 100, null, t);
    }

    private void cancel() {
        ProgramRun r = run;
        if (r == null) {
            return;
        }
        r.stop();
        byte[] data = bytes(r.step, ProgramResult.UserCancer.getCode(), r.percent);
        reply(r.seq, 0x1103, data);
    }

    // ---------------------------------------------------------------- MCU update

    private void mcuUpdate(int seq, int cmd, byte[] d) {
        int result = 0;
        switch (cmd) {
            case 0x1001:
                bootMode = true;
                mcuAnnounced = 0;
                mcuImage = null;
                mcuChecked = false;
                result = 1;
                break;
            case 0x1005:
                if (bootMode && d.length == 8) {
                    int size = be(d, 0, 4);
                    if (size > 0 && size <= MCU_FLASH_SIZE) {
                        mcuAnnounced = size;
                        result = 1;
                    }
                }
                break;
            case 0x1003:
                if (bootMode && mcuAnnounced > 0) {
                    mcuImage = new byte[mcuAnnounced];
                    mcuReceived = 0;
                    mcuChecked = false;
                    result = 1;
                }
                break;
            case 0x1006:
                if (mcuImage != null && d.length == 8 && be(d, 0, 4) == -1) {
                    CRC32 crc = new CRC32();
                    crc.update(mcuImage, 0, mcuImage.length);
                    long check = be(d, 4, 4) & 0xFFFFFFFFL;
                    mcuChecked = mcuReceived == mcuAnnounced && crc.getValue() == check;
                    result = mcuChecked ? 1 : 0;
                } else if (mcuImage != null && d.length > 4) {
                    int offset = be(d, 0, 4);
                    int n = d.length - 4;
                    if (offset >= 0 && offset <= mcuReceived && offset + n <= mcuAnnounced) {
                        System.arraycopy(d, 4, mcuImage, offset, n);
                        mcuReceived = Math.max(mcuReceived, offset + n);
                        result = 1;
                    }
                }
                break;
            case 0x1008:
                if (bootMode && mcuChecked) {
                    bootMode = false;
                    result = 1;
                }
                break;
        }
        reply(seq, cmd, bytes(result));
    }

    // ---------------------------------------------------------------- helpers

    static int be(byte[] b, int from, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = v << 8 | u(b[from + i]);
        }
        return v;
    }

    static void be(ByteArrayOutputStream out, int value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            out.write(value >>> (8 * i));
        }
    }
}
