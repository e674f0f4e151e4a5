/*
 * Builds the byte frames sent to the device and converts sensor IDs between string forms. Frames
 * from get2031SendBytes and the List-based getBytesByString start with AA,BB and carry a checksum,
 * the unsigned sum of the bytes from index 2 modulo 256. getBinCmd and get2031SendBytes also end
 * in 0x55, while List-based frames end in the checksum and carry a rolling sequence number that
 * this singleton shares across callers. A command table is read lazily from assets/tpms_cmd.json.
 * get2031SendBytes assembles a frame from the first OEM entry for the current car, the size,
 * package count and checksum of its .bin file, and a hex sensor ID, while isValidArea checks an
 * ID's second byte against fixed codes and the client's area code.
 */
package com.elsavik.taibian.managers;

import android.content.Context;
import android.text.TextUtils;

import com.elsavik.taibian.dataModels.CmdInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.tools.HexUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmdsManager {

    private static volatile CmdsManager singleton;

    /**
     * Sequence number written into byte 4 of each List-based frame; it starts at 107, advances by
     * one per frame and wraps from 255 to 0.
     */
    private int cmdIndex = 107;

    public static CmdsManager getInstance() {

        if (singleton == null) {
            synchronized (CmdsManager.class) {
                if (singleton == null) {
                    singleton = new CmdsManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Cached command table; it stays null when loading fails, so getCmdInfoList tries again on the
     * next call.
     */
    private List<CmdInfo> cmdInfoList;

    private List<CmdInfo> getItems(Context context) {
        try {
            InputStream stream = null;
            String filePath = "assets/tpms_cmd.json";
            stream = context.getClassLoader().getResourceAsStream(filePath);
            // Unlike CmdErrorManager, a missing asset gives null here, not an empty list.
            if (stream == null) {
                return null;
            }

            BufferedReader br = null;
            br = new BufferedReader(new InputStreamReader(stream));

            StringBuilder result = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }

            stream.close();
            br.close();
            JSONObject object = null;
            try {
                object = new JSONObject(result.toString());
                JSONArray cmdArray = object.getJSONArray("items");

                List<CmdInfo> cmdList = new ArrayList<>();
                for (int i=0; i<cmdArray.length(); i++) {
                    JSONObject item = cmdArray.getJSONObject(i);
                    String title = item.getString("title");
                    String name = item.getString("name");
                    String cmd = item.getString("cmd");
                    // getInt and getString throw JSONException on a missing key, which drops the
                    // whole table and returns null.
                    int response_count = item.getInt("response_count");

                    CmdInfo cmdInfo = new CmdInfo();
                    cmdInfo.title = title;
                    cmdInfo.name = name;
                    cmdInfo.cmd = cmd;
                    cmdInfo.response_count = response_count;

                    cmdList.add(cmdInfo);
                }
                return cmdList;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<CmdInfo> getCmdInfoList(Context context) {

        if (cmdInfoList == null) {
            cmdInfoList = getItems(context);
        }
        return cmdInfoList;
    }

    public CmdInfo getCmdInfoByName(Context context, String name) {
        // Only these three names are answered, from fixed frames rather than the loaded table; any
        // other name returns null.
        if (name.equals("0330")) {
            CmdInfo cmdInfo = new CmdInfo();
            cmdInfo.name = name;
            cmdInfo.cmd = "AA,BB,00,0D,03,30,01,01,04,01,0C,03,0A,00,60,55";
            cmdInfo.response_count = 2;
            return cmdInfo;
        }
        else if (name.equals("0230")) {
            CmdInfo cmdInfo = new CmdInfo();
            cmdInfo.name = name;
            cmdInfo.cmd = "AA,BB,00,05,02,30,37,55";
            cmdInfo.response_count = 1;
            return cmdInfo;
        }
        else if (name.equals("0231")) {
            CmdInfo cmdInfo = new CmdInfo();
            cmdInfo.name = name;
            cmdInfo.cmd = "AA,BB,00,15,02,31,17,80,03,21,01,01,04,01,0C,03,0A,08,00,EF,11,22,4D,55";
            cmdInfo.response_count = 1;
            return cmdInfo;
        }
        return null;
    }

    /**
     * Sums bytes 2 through length-3 as unsigned values, leaving out the two final slots for
     * checksum and 0x55; for a 9-byte frame, end is 8 and indices 2 to 6 are added. Callers reduce
     * the sum modulo 256.
     */
    public int checkSum(byte[] bytes) {
        int sum = 0;
        int start = 2;
        int end = bytes.length - 1;
        for (int i=start; i<end-1; i++) {
            int intValue = bytes[i];
            if (intValue<0) {
                intValue += 256;
            }
            sum += intValue;
        }
        return sum;
    }

    /**
     * Unlike the byte version, this adds every field from index 2 to the end, so any checksum or
     * trailer fields in the string are summed too.
     */
    public int checkSum(String hexString) {
        int sum = 0;
        String[] stringArray = TextUtils.split(hexString, ",");

        int start = 2;
        int end = stringArray.length;
        for (int i=start; i<end; i++) {
            String item = stringArray[i];
            int intValue = HexUtil.hex2Int(item);
            if (intValue<0) {
                intValue += 256;
            }
            sum += intValue;
        }
        return sum;
    }

    /**
     * Each comma field is read as hex and cast to byte, keeping its low 8 bits; a null or empty
     * string gives an empty array.
     */
    public byte[] getBytesByString(String hexString) {
        if (TextUtils.isEmpty(hexString)) {
            return new byte[0];
        }

        String[] stringArray = TextUtils.split(hexString, ",");

        int count = stringArray.length;
        byte[] bytes = new byte[count];
        for (int i=0; i<count; i++) {
            String item = stringArray[i];
            int number = HexUtil.hex2Int(item);

            bytes[i] = (byte)(number);
        }
        return bytes;
    }

    public byte[] getBytesByIntString(String numberString) {
        if (TextUtils.isEmpty(numberString)) {
            return new byte[0];
        }

        String[] stringArray = TextUtils.split(numberString, ",");
        int count = stringArray.length;
        byte[] bytes = new byte[count];
        for (int i=0; i<count; i++) {
            String item = stringArray[i];
            // Fields are decimal; Integer.parseInt throws NumberFormatException on anything else,
            // and the cast keeps the low 8 bits, so "300" becomes 44.
            int number = Integer.parseInt(item);
            bytes[i] = (byte)(number);
        }
        return bytes;
    }

    /**
     * The result length is prefix plus payload plus 2. Example: a 4-byte prefix and a 3-byte
     * payload give 9 bytes, with the payload at 4 to 6, the checksum at 7 and 0x55 at 8.
     */
    public byte[] getBinCmd(String typeString, byte[] array) {
        byte[] bytes = getBytesByString(typeString);
        int startCount = bytes.length;
        int arrayCount = array.length;
        int end = startCount+arrayCount;
        byte[] outBytes = new byte[end + 2];
        for (int i=0; i<startCount; i++) {
            outBytes[i] = bytes[i];
        }
        for (int i=startCount; i<end; i++) {
            outBytes[i] = array[i-startCount];
        }
        int cmdEnd = outBytes.length - 1;
        // The checksum slot is still 0 when summed, and checkSum skips it and the trailer slot
        // anyway.
        int check = checkSum(outBytes) % 256;
        outBytes[cmdEnd-1] = (byte)(check);
        outBytes[cmdEnd] = 0x55;

        return outBytes;
    }

    private byte[] getBytesByIDString(String idString) {
        // Reads two hex characters per byte; with an odd length the last character is dropped, so
        // 7 characters give 3 bytes.
        int count = idString.length()/2;
        byte[] bytes = new byte[count];
        for (int i=0; i<count; i++) {
            String item = idString.substring(i * 2, i * 2 + 2);
            int number = HexUtil.hex2Int(item);
            bytes[i] = (byte)(number);
        }
        return bytes;
    }

    public String converIdStringToHex(String idString, boolean isHex) {
        String item = idString;
        if (isHex == false) {
            // Decimal IDs go through Long.parseLong, which throws NumberFormatException on
            // non-digits, and are then turned into hex.
            item = HexUtil.long2Hex(Long.parseLong(idString));
        }
        // Left-pads to 8 characters; a longer string makes count negative and passes through
        // unchanged rather than being cut.
        int count = 8 - item.length();
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<count; i++) {
            sb.append("0");
        }
        String hexId = sb.append(item).toString();
        return hexId;
    }

    public String converIdStringToOEMLen(Context context, String idString) {
        String item = idString;

        int len = OEMManager.getInstance().getIDLength(context);
        // Keeps the last len characters of a longer ID, so "00ABCDEF" with len 6 gives "ABCDEF";
        // IDs no longer than len come back as given.
        int startIndex = item.length() - len;
        if (startIndex < 0) {
            startIndex = 0;
        }
        String hexId = idString;
        if (item.length() > len) {
            hexId = item.substring(startIndex, item.length());
        }
        return hexId;
    }

    /**
     * Unlike checkSum, this sums every byte of the file, with no header or trailer skipped.
     */
    private int checkFileSum(byte[] bytes) {
        int sum = 0;
        int start = 0;
        int end = bytes.length;
        for (int i=start; i<end; i++) {
            int intValue = bytes[i];
            if (intValue<0) {
                intValue += 256;
            }
            sum += intValue;
        }
        return sum;
    }

    public byte[] get2031SendBytes(Context context, String hexId) {
        // Only the first OEM entry for the current car is used; with no entries, the size,
        // package, checksum and protocol strings stay empty and digit_number stays 0.
        String carCode = DataManager.getInstance().compseInfo.carInfo.car_code;
        List<OEMInfo> itemList = OEMManager.getInstance().getOEMItemsByCarCode(context, carCode);
        int count = itemList.size();
        String binCheckSum = "";
        String digitsNumber = "";
        String binPackagesNum = "";
        String binBytesNum = "";
        int digit_number = 0;


        if (count > 0) {
            OEMInfo oemInfo = itemList.get(0);
            String fileName = oemInfo.oem + ".bin";
            byte[] bytes = BinDataManager.getInstance().startGetBinDatas(context, fileName);
            //BIN文件和检验和
            int fileSum = checkFileSum(bytes);
            // One-byte checksum of the whole file: the unsigned sum modulo 256.
            binCheckSum = HexUtil.int2Hex(fileSum % 256);
            digitsNumber = oemInfo.protocol;

            int fileCount = bytes.length;
            //BIN文件总包数
            int packageNum = fileCount/2048;
            if (fileCount%2048 != 0) {
                packageNum += 1;
            }
            //BIN文件字节大小
            binBytesNum = HexUtil.twoByteFromInt(fileCount);
            binPackagesNum = HexUtil.int2HexZero(packageNum);

            //ID长度值
            int digitNumber = Integer.parseInt(oemInfo.digit_number.split(",")[0]);
            digit_number = digitNumber;
        }

        // The HexUtil results are spliced in as comma fields and are later parsed as hex by
        // getBytesByString.
        String cmdSting = "AA,BB,00,15,02,31," + binBytesNum + ",";
        cmdSting = cmdSting + binPackagesNum + ",";
        cmdSting = cmdSting + binCheckSum;
        int startCount = 0;
        byte[] sendBytes = getBytesByString(cmdSting);
        byte[] digitBytes = getBytesByIntString(digitsNumber);


        byte[] idArray = getBytesByIDString(hexId);
        // Layout: header and file metadata, protocol bytes from digitsNumber, one ID-length byte,
        // the ID bytes, then two slots for checksum and 0x55.
        byte[] bytes = new byte[sendBytes.length + digitBytes.length + 1 + idArray.length + 2];
        for (int i=0; i<sendBytes.length; i++) {
            bytes[i] = sendBytes[i];
        }
        startCount = sendBytes.length;
        for (int i=0; i<digitBytes.length; i++) {
            bytes[startCount+i] = digitBytes[i];
        }
        startCount += digitBytes.length;
        bytes[startCount] = (byte)digit_number;

        startCount += 1;
        for (int i=0; i<idArray.length; i++) {
            bytes[startCount+i] = idArray[i];
        }
        startCount += idArray.length;

        // checkSum skips the first two header bytes and the two final slots, which are still 0
        // here.
        int check = checkSum(bytes) % 256;
        bytes[startCount] = (byte)(check);
        bytes[startCount + 1] = 0x55;

        return bytes;
    }

    /**
     * Reverses getBytesByString: one hex field per byte joined by commas with no trailing comma;
     * an empty array gives an empty string.
     */
    public String getStringByBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<bytes.length; i++) {
            Byte item = bytes[i];
            String hex = HexUtil.byteToHex(item);
            if (i != bytes.length-1) {
                hex += ",";
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Copies the four algorithm settings from the OEM entry into an SAlgNum and returns what
     * GetTpmsLib computes from them.
     */
    public GetTpmsLib.SLibData getSLibData(OEMInfo oemInfo) {
        GetTpmsLib getTpmsLib = new GetTpmsLib();
        GetTpmsLib.SAlgNum sAlgNum = new GetTpmsLib.SAlgNum();
        sAlgNum.AlgLF = oemInfo.LFSendCfg;
        sAlgNum.AlgRFRec = oemInfo.RfRecCfg;
        sAlgNum.AlgRFSend = oemInfo.RfSendCfg;
        sAlgNum.AlgSensorFirm = oemInfo.SensorFw;
        return getTpmsLib.GetTpmsLibData(sAlgNum);
    }

    public byte[] getBytesByString(List<String> stringArray) {
        // The frame is AA,BB,01,04, then the sequence byte, the payload fields and a checksum
        // byte, so its length is payload size plus 6, with no 0x55 trailer.
        int count = stringArray.size() + 6;
        byte[] array = new byte[count];
        array[0] = (byte)(0xaa);
        array[1] = (byte)(0xbb);
        array[2] = 0x01;
        array[3] = 0x04;

        array[4] = (byte)(cmdIndex);

        for (int i=0; i<stringArray.size(); i++) {
            int num = HexUtil.hex2Int(stringArray.get(i));
            byte item = (byte)(num);
            array[i + 5] = item;
        }

        int end = array.length - 1;

        int sum = 0;
        // Sums bytes 2 through the last payload byte, modulo 256. Example: payload 02,10,00,00
        // with sequence 107 gives 1+4+107+2+16 = 130, so the last byte is 0x82.
        for (int i = 2; i < end; i++) {
            byte item = array[i];
            int value = getValue(item);
            sum += value;
        }
        byte itemLast = (byte)(sum % 256);
        array[end] = itemLast;

        // Each frame uses one sequence value; after 255 the next frame gets 0.
        cmdIndex += 1;
        if (cmdIndex >= 256) {
            cmdIndex = 0;
        }

        return array;
    }

    /**
     * Left-pads to 8 characters; strings longer than 8 are returned unchanged.
     */
    public String getIdString8(String idString) {
        if (idString.length() == 8) {
            return idString;
        }
        int count = 8 - idString.length();
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<count; i++) {
            sb.append("0");
        }
        String hexId = String.format("%s%s", sb.toString(), idString);
        return hexId;
    }

    public String getIdStringWithLen(String idString, int len) {
        if (idString.length() == len) {
            return idString;
        }
        // Keeps the last len characters; an ID shorter than len makes substring throw
        // StringIndexOutOfBoundsException.
        String hexId = idString.substring(idString.length() - len);
        return hexId;
    }

    /**
     * Unsigned sum of all bytes modulo 256, returned as a one-element list of hex, the form the
     * List-based getBytesByString takes as its payload.
     */
    public List<String> getBinCheckSum(byte[] array) {
        int all = 0;
        for (byte item:array) {
            int value = getValue(item);
            all += value;
        }
        String ok = HexUtil.int2HexZero(all % 256);
        List<String> stringList = new ArrayList<>();
        stringList.add(ok);
        return stringList;
    }

    /**
     * Turns a signed byte into 0 to 255, so -1 becomes 255.
     */
    private int getValue(byte item) {
        int value = item;
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    public boolean checkEncryption(String idString, List<String> array) {
        return true;
    }

    public boolean isValidArea(String idString) {
        // client_code is comma-separated and its second field is the client's own accepted area
        // code; without that field, every ID is rejected.
        String[] clientCodes = DataManager.getInstance().getClientInfo().client_code.split(",");
        if (clientCodes.length<2) {
            return false;
        }
        String areaValid = clientCodes[1];
        // Empty IDs and IDs under 8 characters are rejected before any area is read.
        if (TextUtils.isEmpty(idString)) {
            return false;
        }
        if (idString.length()<8) {
            return false;
        }
        // area code is the second byte of the hex ID
        String area = idString.substring(2, 4).toLowerCase();
        // Codes 00, ff, 01 and 02 pass for every client; otherwise the area must match the
        // client's code, compared case-insensitively. Example: "12AB3456" has area "ab".
        if (area.equals("00")) {
            return true;
        }
        if (area.equals("ff")) {
            return true;
        }
        if (area.equals("01")) {
            return true;
        }
        if (area.equals("02")) {
            return true;
        }
        if (area.equals(areaValid.toLowerCase())) {
            return true;
        }
        return false;
    }
}
