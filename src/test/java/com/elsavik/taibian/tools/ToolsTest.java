/*
 * Checks the app's byte and hex helpers and the program data readers. Signed reply bytes must
 * print as two upper-case hex digits, a sample activation reply must yield its sensor ID and an
 * "NA" pressure, and lengths must split into two big-endian bytes. A zip with a country folder is
 * built, unpacked into the program data path, and supplier.json from that folder is then read
 * through SupplierManager.
 */
package com.elsavik.taibian.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elsavik.taibian.dataModels.BLEActivateResponseInfo;
import com.elsavik.taibian.dataModels.CountryInfo;
import com.elsavik.taibian.dataModels.ProgramInfo;
import com.elsavik.taibian.dataModels.SupplierInfo;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.managers.SettingManager;
import com.elsavik.taibian.managers.SupplierManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ToolsTest {

    @Before
    public void setUp() {
        // Robolectric makes a fresh application for each test, so it is handed to ContextVal
        // before every test.
        ContextVal.setAppContext(RuntimeEnvironment.getApplication());
    }

    /** Reply bytes are signed: each must read as two upper-case digits that parse back. */
    @Test
    public void hexTextOfSignedBytes() {
        // Bytes at or above 0x80 are negative in Java, so 0xAB is -85 and must still print as
        // "AB", not as a sign-extended "FFFFFFAB".
        byte[] bytes = {(byte) 0xAB, 0x03, (byte) 0xFF, 0x12};
        assertEquals(Arrays.asList("AB", "03", "FF", "12"), BytesHelper.bytes2HexArray(bytes));
        assertEquals("FF", HexUtil.byteToHex((byte) -1));
        // Round trip: 0xAB becomes "AB" and parses back to 171.
        assertEquals(0xAB, HexUtil.hex2Int(HexUtil.int2HexZero((byte) 0xAB)));

        // A 1101 activation reply: the sensor ID is bytes 9-12, the pressure FFFF reads "NA".
        byte[] reply = new byte[19];
        // The ID goes at offsets 9 to 12 of the 19-byte reply, and the parser must read it back as
        // "ABCD12EF".
        byte[] id = {(byte) 0xAB, (byte) 0xCD, 0x12, (byte) 0xEF};
        System.arraycopy(id, 0, reply, 9, 4);
        // Pressure sits in bytes 14 and 15, and both set to 0xFF mean no reading.
        reply[14] = (byte) 0xFF;
        reply[15] = (byte) 0xFF;
        assertEquals("ABCD12EF", new BLEActivateResponseInfo(reply).sensorId);
        // Builds the four-digit "FFFF" that convertBar is given.
        String pressure = HexUtil.int2HexZero(reply[14]) + HexUtil.int2HexZero(reply[15]);
        assertEquals("NA", SettingManager.getInstance().convertBar(pressure));
    }

    /** The bin size in the 0231 command is two big-endian bytes. */
    @Test
    public void twoByteLength() {
        // 6016 is 0x1780, so the high byte 17 comes first.
        assertEquals("17,80", HexUtil.twoByteFromInt(6016));
        assertEquals("01,2C", HexUtil.twoByteFromInt(300));
        assertEquals("00,05", HexUtil.twoByteFromInt(5));
        // With true, the same 300 comes back low byte first.
        assertEquals(Arrays.asList("2C", "01"), BytesHelper.getBytesStringByLen(300, true));
    }

    /** The program data zip unpacks with its country folders, and suppliers are read from it. */
    @Test
    public void unzipKeepsFoldersAndSupplierLookup() throws Exception {
        // The serial, version 7 and the US country set up the context the program data paths are
        // asked for under below.
        DataManager.getInstance().setSN("SN1");
        ProgramInfo programInfo = new ProgramInfo();
        programInfo.version_code = 7;
        programInfo.sn = "SN1";
        DataManager.getInstance().setProgramInfo(programInfo);
        ProramDataManager.getInstance().setCountryInfo(new CountryInfo(new JSONObject("{\"country_code\":\"US\",\"file_name\":\"US\"}")));

        File zip = new File(JAFileUtil.getZipFileFolder() + "data.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("country_list.json"));
        out.write("[]".getBytes(StandardCharsets.UTF_8));
        // The explicit directory entry checks that unpacking keeps the folder, and the folder name
        // matches the country's file_name.
        out.putNextEntry(new ZipEntry("US/"));
        out.putNextEntry(new ZipEntry("US/supplier.json"));
        out.write("[{\"supplier_id\":3,\"supplier\":\"Acme\"},{\"supplier_id\":4,\"supplier\":\"Bolt\"}]".getBytes(StandardCharsets.UTF_8));
        out.close();

        Utils.unZipFolder(zip.getPath(), ProramDataManager.getInstance().getProgramDestinationPath());

        // isProgramExist must be true once the zip is unpacked.
        assertTrue(ProramDataManager.getInstance().isProgramExist());
        String supplierPath = ProramDataManager.getInstance().getFilePathByName("supplier.json");
        assertTrue(new String(Files.readAllBytes(new File(supplierPath).toPath()), StandardCharsets.UTF_8).contains("Acme"));

        SupplierManager manager = SupplierManager.getInstance();
        assertEquals("Acme", manager.getSupplierItemById(3).supplier);
        // An unknown supplier ID gives null rather than an exception.
        assertNull(manager.getSupplierItemById(99));
        List<SupplierInfo> items = manager.getAllItems(RuntimeEnvironment.getApplication());
        // Adding to the returned list must not change what the manager hands back next time, which
        // must still be the two suppliers from the file.
        items.add(0, new SupplierInfo());
        assertEquals(2, manager.getAllItems(RuntimeEnvironment.getApplication()).size());
    }
}
