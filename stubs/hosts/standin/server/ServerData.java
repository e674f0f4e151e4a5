/*
 * Stand-in for the file store behind the maker's HTTP servers: reads the data files under
 * stubs/server-data and builds, at request time, what the servers hand out from them: the program
 * data zip (with TpmsLib.bin packed from the LF/RF config entries the OEMs name), the MCU bin with
 * its 38-byte trailer and check value, and the OEM query page.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerData {
    /** Valid flag at offset 0 of TpmsLib.bin, as GetTpmsLib checks it. */
    static final int TPMS_LIB_MAGIC = 0x5AB78987;
    static final int MCU_TRAILER_SIZE = 38;
    /** Offset of the CRC32 of the image inside the trailer: file offset len-24. */
    static final int MCU_CHECK_OFFSET = 14;

    private static final String PACKAGE = "program/package/";

    private final File dir;
    private final Map<String, byte[]> overrides = new ConcurrentHashMap<>();

    ServerData(File dir) {
        this.dir = dir;
    }

    void override(String relativePath, byte[] content) {
        overrides.put(relativePath, content);
    }

    void clearOverrides() {
        overrides.clear();
    }

    /** The file's bytes, or null when there is no such file. */
    byte[] read(String relativePath) {
        if (relativePath.contains("..")) {
            return null;
        }
        byte[] override = overrides.get(relativePath);
        if (override != null) {
            return override;
        }
        File file = new File(dir, relativePath);
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    JSONObject readJsonObject(String relativePath) throws JSONException {
        return new JSONObject(text(relativePath));
    }

    JSONArray readJsonArray(String relativePath) throws JSONException {
        return new JSONArray(text(relativePath));
    }

    private String text(String relativePath) {
        byte[] bytes = read(relativePath);
        if (bytes == null) {
            throw new IllegalStateException("missing data file " + relativePath);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Every row of every country's oem.json. */
    List<JSONObject> allOemRows() throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray countries = readJsonArray(PACKAGE + "country_list.json");
        for (int i = 0; i < countries.length(); i++) {
            String folder = countries.getJSONObject(i).getString("file_name");
            JSONArray oems = readJsonArray(PACKAGE + folder + "/oem.json");
            for (int j = 0; j < oems.length(); j++) {
                rows.add(oems.getJSONObject(j));
            }
        }
        return rows;
    }

    /** The SensorFw of the first row naming this OEM, or null. */
    String sensorFwOf(String oem) throws JSONException {
        for (JSONObject row : allOemRows()) {
            if (row.getString("oem").equals(oem) && !row.optString("SensorFw").isEmpty()) {
                return row.getString("SensorFw");
            }
        }
        return null;
    }

    /**
     * The program data package of program/info.json, zipped from program/package with
     * TpmsLib.bin added at its root; null for another version name.
     */
    byte[] programZip(String versionName) throws JSONException, IOException {
        if (!readJsonObject("program/info.json").getString("version_name").equals(versionName)) {
            return null;
        }
        TreeSet<String> files = new TreeSet<>();
        listFiles(new File(dir, PACKAGE), "", files);
        for (String key : overrides.keySet()) {
            if (key.startsWith(PACKAGE)) {
                files.add(key.substring(PACKAGE.length()));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            TreeSet<String> folders = new TreeSet<>();
            for (String name : files) {
                int slash = name.lastIndexOf('/');
                if (slash > 0 && folders.add(name.substring(0, slash + 1))) {
                    zip.putNextEntry(new ZipEntry(name.substring(0, slash + 1)));
                    zip.closeEntry();
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(read(PACKAGE + name));
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("TpmsLib.bin"));
            zip.write(tpmsLib());
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static void listFiles(File folder, String prefix, TreeSet<String> into) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, prefix + child.getName() + "/", into);
            } else {
                into.add(prefix + child.getName());
            }
        }
    }

    /**
     * TpmsLib.bin in the layout GetTpmsLib reads, all u32 little-endian: magic at 0, entry count at
     * 12, a table of (name offset, name length, data offset, data length) from 16, then the names
     * and the data. One entry per LfSendCfg item and RfRecCfg/RfSendCfg value that an OEM names
     * and program/lib holds, named "LfSendCfg\0101.cfg" and so on.
     */
    byte[] tpmsLib() throws JSONException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (JSONObject row : allOemRows()) {
            for (String item : row.optString("LFSendCfg").split(":")) {
                addLibEntry(entries, "LfSendCfg", item);
            }
            addLibEntry(entries, "RfRecCfg", row.optString("RfRecCfg"));
            addLibEntry(entries, "RfSendCfg", row.optString("RfSendCfg"));
        }
        List<byte[]> names = new ArrayList<>();
        for (String name : entries.keySet()) {
            names.add(name.getBytes(StandardCharsets.US_ASCII));
        }
        int count = entries.size();
        int size = 16 + 16 * count;
        for (byte[] name : names) {
            size += name.length;
        }
        for (byte[] payload : entries.values()) {
            size += payload.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0, TPMS_LIB_MAGIC);
        buffer.putInt(12, count);
        int offset = 16 + 16 * count;
        int index = 0;
        for (byte[] name : names) {
            buffer.putInt(16 + 16 * index, offset);
            buffer.putInt(16 + 16 * index + 4, name.length);
            buffer.position(offset);
            buffer.put(name);
            offset += name.length;
            index++;
        }
        index = 0;
        for (byte[] payload : entries.values()) {
            buffer.putInt(16 + 16 * index + 8, offset);
            buffer.putInt(16 + 16 * index + 12, payload.length);
            buffer.position(offset);
            buffer.put(payload);
            offset += payload.length;
            index++;
        }
        return buffer.array();
    }

    private void addLibEntry(Map<String, byte[]> entries, String kind, String item) {
        if (item.isEmpty()) {
            return;
        }
        File[] files = new File(dir, "program/lib/" + kind).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if ((dot < 0 ? name : name.substring(0, dot)).equals(item)) {
                entries.put(kind + "\\" + name, read("program/lib/" + kind + "/" + name));
                return;
            }
        }
    }

    /**
     * mcu/<version>.img followed by a 38-byte trailer: the version name (ASCII, 9 bytes), the
     * CRC32 of the image at trailer offset 14 (file offset len-24) and the image size at 18, both
     * little-endian; the app sends the check value bytes reversed, that is big-endian.
     */
    byte[] mcuBin(String versionName) {
        byte[] image = read("mcu/" + versionName + ".img");
        if (image == null) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update(image);
        ByteBuffer trailer = ByteBuffer.allocate(MCU_TRAILER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        byte[] name = versionName.getBytes(StandardCharsets.US_ASCII);
        trailer.put(name, 0, Math.min(name.length, 9));
        trailer.putInt(MCU_CHECK_OFFSET, (int) crc.getValue());
        trailer.putInt(MCU_CHECK_OFFSET + 4, image.length);
        byte[] bin = new byte[image.length + MCU_TRAILER_SIZE];
        System.arraycopy(image, 0, bin, 0, image.length);
        System.arraycopy(trailer.array(), 0, bin, image.length, MCU_TRAILER_SIZE);
        return bin;
    }

    /** The OEM query page: per country, each OEM with its supplier, frequency and cars. */
    String oemQueryPage(String lang) throws JSONException {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html lang=\"").append(escape(lang == null ? "en" : lang)).append("\">");
        html.append("<head><meta charset=\"utf-8\"><title>OEM query</title></head><body>");
        JSONArray countries = readJsonArray(PACKAGE + "country_list.json");
        for (int i = 0; i < countries.length(); i++) {
            JSONObject country = countries.getJSONObject(i);
            String folder = PACKAGE + country.getString("file_name") + "/";
            Map<String, String> suppliers = new LinkedHashMap<>();
            JSONArray supplierRows = readJsonArray(folder + "supplier.json");
            for (int j = 0; j < supplierRows.length(); j++) {
                JSONObject row = supplierRows.getJSONObject(j);
                suppliers.put(String.valueOf(row.getInt("supplier_id")), row.getString("supplier"));
            }
            Map<String, String> cars = carNames(folder);
            html.append("<h2>").append(escape(country.getString("app_disp_name"))).append("</h2>");
            html.append("<table><tr><th>OEM</th><th>Supplier</th><th>MHz</th><th>Vehicle</th></tr>");
            JSONArray oems = readJsonArray(folder + "oem.json");
            for (int j = 0; j < oems.length(); j++) {
                JSONObject oem = oems.getJSONObject(j);
                String car = cars.get(oem.optString("car_code"));
                html.append("<tr><td>").append(escape(oem.getString("oem")))
                        .append("</td><td>").append(escape(suppliers.get(String.valueOf(oem.getInt("supplier_id")))))
                        .append("</td><td>").append(escape(oem.getString("frequency")))
                        .append("</td><td>").append(escape(car == null ? "-" : car))
                        .append("</td></tr>");
            }
            html.append("</table>");
        }
        return html.append("</body></html>").toString();
    }

    /** car_code (brand_num + model_num + years_num) to "brand model years". */
    private Map<String, String> carNames(String folder) throws JSONException {
        Map<String, String> names = new LinkedHashMap<>();
        JSONArray brands = readJsonArray(folder + "brand.json");
        JSONArray models = readJsonArray(folder + "model.json");
        JSONArray years = readJsonArray(folder + "years.json");
        for (int b = 0; b < brands.length(); b++) {
            JSONObject brand = brands.getJSONObject(b);
            for (int m = 0; m < models.length(); m++) {
                JSONObject model = models.getJSONObject(m);
                if (!model.getString("brand_id").equals(brand.getString("brand_id"))) {
                    continue;
                }
                for (int y = 0; y < years.length(); y++) {
                    JSONObject year = years.getJSONObject(y);
                    if (year.getString("model_id").equals(model.getString("model_id"))) {
                        names.put(brand.getString("brand_num") + model.getString("model_num") + year.getString("years_num"),
                                brand.getString("brand_name") + " " + model.getString("model_name") + " " + year.getString("years_name"));
                    }
                }
            }
        }
        return names;
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
