/*
 * Stand-in for the maker's HTTP servers: the config hosts that hand out the server list
 * (seversConfigNew1.json) and key.json, the app-version host, and the regional TPMS server with
 * its api.aspx actions (DeviceClient, ProgramPath, OemBin, McuPath, PwdCheck, AddLog, AppVersion),
 * its downloads (program data zip, sensor bins, MCU bin, oem_img pictures) and app_oem_query.aspx.
 * One plain JDK HTTP server on a free loopback port, serving from the data files under
 * stubs/server-data (see its README.txt). The licence check (DeviceClient) and the password check
 * (PwdCheck) always refuse, and key.json holds no key.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start it with {@link #start()}, point the app at it with {@link #useForApp()} (sets the system
 * property tpms.server to {@link #origin()}, which ApiBase reads), and read back what the app sent
 * with {@link #receivedLogs()} and {@link #requests()}.
 */
public class StandInServer {
    public static final String SERVER_LIST_PATH = "/download_tpms_device/a9/seversConfigNew1.json";
    public static final String KEY_PATH = "/download_tpms_device/a8/key.json";

    private static StandInServer running;

    private final HttpServer httpServer;
    private final ServerData data;
    private final List<JSONObject> logs = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Integer> failures = new HashMap<>();

    /**
     * Starts the server on a free loopback port, or returns the one already running.
     */
    public static synchronized StandInServer start() {
        if (running == null) {
            running = new StandInServer(new File(System.getProperty("user.dir"), "stubs/server-data"));
        }
        return running;
    }

    private StandInServer(File dataDir) {
        data = new ServerData(dataDir);
        try {
            httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        httpServer.createContext("/", this::handle);
        httpServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        httpServer.start();
    }

    /** "http://127.0.0.1:PORT" */
    public String origin() {
        return "http://" + host() + ":" + port();
    }

    public String host() {
        return httpServer.getAddress().getAddress().getHostAddress();
    }

    public int port() {
        return httpServer.getAddress().getPort();
    }

    /** Sends every request of the app's ApiBase queue to this server. */
    public StandInServer useForApp() {
        System.setProperty("tpms.server", origin());
        return this;
    }

    public void stop() {
        httpServer.stop(0);
        synchronized (StandInServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** The bodies AddLog received, oldest first. */
    public List<JSONObject> receivedLogs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    /** "METHOD path?query" of every request, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The next {@code times} requests for {@code path} get HTTP 503, as a host that is down. */
    public void failNext(String path, int times) {
        synchronized (failures) {
            failures.put(path, times);
        }
    }

    /**
     * Replaces one data file (path relative to stubs/server-data) for this server's life, for
     * example app_version.json for a newer version. The files on disk stay as they are.
     */
    public void setData(String relativePath, String content) {
        data.override(relativePath, content.getBytes(StandardCharsets.UTF_8));
    }

    public void resetData() {
        data.clearOverrides();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            }
            synchronized (failures) {
                Integer left = failures.get(path);
                if (left != null && left > 0) {
                    failures.put(path, left - 1);
                    send(exchange, 503, "text/plain", new byte[0]);
                    return;
                }
            }
            route(exchange, path, parseQuery(query), body);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws Exception {
        if (path.equals(SERVER_LIST_PATH)) {
            sendJson(exchange, serverList());
        } else if (path.equals(KEY_PATH)) {
            sendFile(exchange, data.read("key.json"), "application/json; charset=utf-8");
        } else if (path.equalsIgnoreCase("/api.aspx")) {
            sendJson(exchange, api(query, body));
        } else if (path.equalsIgnoreCase("/app_oem_query.aspx")) {
            String html = data.oemQueryPage(query.get("lang"));
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/uploads/program/oem_img/")) {
            sendFile(exchange, data.read("program/package/oem_img/" + lastSegment(path)), "image/png");
        } else if (path.startsWith("/uploads/program/")) {
            sendFile(exchange, data.programZip(stripExt(lastSegment(path), ".zip")), "application/zip");
        } else if (path.startsWith("/uploads/bin/")) {
            sendFile(exchange, data.read("sensor/" + lastSegment(path)), "application/octet-stream");
        } else if (path.startsWith("/uploads/mcu/")) {
            sendFile(exchange, data.mcuBin(stripExt(lastSegment(path), ".bin")), "application/octet-stream");
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Every name of the data's language key, each pointing at this server. */
    private JSONObject serverList() throws JSONException {
        JSONObject names = data.readJsonObject("servers.json");
        JSONObject reply = new JSONObject();
        for (Iterator<String> it = names.keys(); it.hasNext(); ) {
            String lan = it.next();
            JSONArray in = names.getJSONArray(lan);
            JSONArray servers = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject server = new JSONObject();
                server.put("name", in.getJSONObject(i).getString("name"));
                server.put("address", "http://" + host());
                server.put("port", port());
                servers.put(server);
            }
            reply.put(lan, new JSONObject().put("servers", servers));
        }
        return reply;
    }

    private JSONObject api(Map<String, String> query, byte[] body) throws JSONException {
        String action = query.get("action");
        if ("AppVersion".equals(action)) {
            return appVersion(query);
        }
        JSONObject params = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        if ("AddLog".equals(action)) {
            int count;
            synchronized (logs) {
                logs.add(params);
                count = logs.size();
            }
            return reply(0, "", new JSONObject().put("count", count));
        }
        String sn = params.optString("sn", "");
        if (sn.isEmpty()) {
            return reply(1, "Invalid SN", null);
        }
        if ("DeviceClient".equals(action)) {
            return reply(0, "", deviceClient(sn));
        } else if ("ProgramPath".equals(action)) {
            JSONObject info = data.readJsonObject("program/info.json");
            info.put("path", "/uploads/program/" + info.getString("version_name") + ".zip");
            return reply(0, "", info);
        } else if ("OemBin".equals(action)) {
            String fw = data.sensorFwOf(params.optString("oem", ""));
            if (fw == null || data.read("sensor/" + fw + ".bin") == null) {
                return reply(2, "No program bin", null);
            }
            return reply(0, "", new JSONObject().put("path", "/uploads/bin/" + fw + ".bin"));
        } else if ("McuPath".equals(action)) {
            JSONObject info = data.readJsonObject("mcu/info.json");
            JSONObject reply = new JSONObject();
            reply.put("path", "/uploads/mcu/" + info.getString("version_name") + ".bin");
            reply.put("version_name", info.getString("version_name"));
            reply.put("release_date", info.getString("release_date"));
            reply.put("enforce", info.getInt("enforce"));
            reply.put("update_content", inLanguage(info.getJSONObject("update_content"), params.optString("language")));
            return reply(0, "", reply);
        } else if ("PwdCheck".equals(action)) {
            // The password check of this stand-in refuses every password.
            return reply(3, "Wrong password", null);
        }
        return reply(-1, "Unknown action " + action, null);
    }

    /**
     * The licence record of an SN. This stand-in refuses every tool: state 2 (disabled) and
     * client_cancel_time 2 (expired today). client_code is two bytes, from a CRC of the SN.
     */
    private JSONObject deviceClient(String sn) throws JSONException {
        CRC32 crc = new CRC32();
        crc.update(sn.getBytes(StandardCharsets.UTF_8));
        long value = crc.getValue();
        JSONObject client = new JSONObject();
        client.put("client_id", String.format("%08X", value));
        client.put("client_code", String.format("%02X,%02X", (value >> 8) & 0xFF, value & 0xFF));
        client.put("state", 2);
        client.put("client_cancel_time", 2);
        client.put("cancel_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        client.put("check_pwd", 0);
        return client;
    }

    private JSONObject appVersion(Map<String, String> query) throws JSONException {
        JSONObject apps = data.readJsonObject("app_version.json");
        String appId = query.get("app_id");
        if (appId == null || !apps.has(appId)) {
            return reply(2, "Unknown app", null);
        }
        JSONObject app = apps.getJSONObject(appId);
        JSONObject reply = new JSONObject();
        reply.put("version_code", app.getInt("version_code"));
        reply.put("min_code", app.getInt("min_code"));
        reply.put("enforce", app.getInt("enforce"));
        String url = app.getString("update_url");
        reply.put("update_url", url.startsWith("/") ? origin() + url : url);
        reply.put("update_content", inLanguage(app.getJSONObject("update_content"), query.get("language")));
        return reply(0, "", reply);
    }

    private static String inLanguage(JSONObject texts, String language) {
        if (language != null && texts.has(language)) {
            return texts.optString(language);
        }
        return texts.optString("en");
    }

    private static JSONObject reply(int code, String msg, Object payload) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("msg", msg);
        if (payload != null) {
            reply.put("data", payload);
        }
        return reply;
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A missing file is a 404. An empty Range header, as the app's downloader sends, is ignored. */
    private static void sendFile(HttpExchange exchange, byte[] bytes, String type) throws IOException {
        if (bytes == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, type, bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String stripExt(String name, String ext) {
        return name.endsWith(ext) ? name.substring(0, name.length() - ext.length()) : name;
    }
}
