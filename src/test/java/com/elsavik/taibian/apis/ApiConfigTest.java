/*
 * Exercises the app's HTTP calls against a StandInServer started for each test. Before each test,
 * a fixed serial number and a ServerInfo pointing at that server are stored in DataManager. Most
 * tests pass a listener through call() and check the ResponseData it receives. Others go through
 * the managers that wrap these calls (BinFileManager, DataStatisticManager, AppVersionManger) and
 * poll with waitUntil for their listener or for the server's request log. serverUrl holds the same
 * address and port as the stored ServerInfo, so direct calls and manager calls reach one server.
 */
package com.elsavik.taibian.apis;

import static com.elsavik.taibian.AppTestSupport.call;
import static com.elsavik.taibian.AppTestSupport.download;
import static com.elsavik.taibian.AppTestSupport.installDataPackage;
import static com.elsavik.taibian.AppTestSupport.openHome;
import static com.elsavik.taibian.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elsavik.taibian.MainActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.dataModels.CountryInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.dataModels.ProgramInfo;
import com.elsavik.taibian.dataModels.ServerInfo;
import com.elsavik.taibian.managers.AppVersionManger;
import com.elsavik.taibian.managers.BinFileManager;
import com.elsavik.taibian.managers.DataManager;
import com.elsavik.taibian.managers.DataStatisticManager;
import com.elsavik.taibian.managers.ProramDataManager;
import com.elsavik.taibian.tools.JAFileUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandInServer;

/** Each HTTP job of ApiConfig, called the way the app's screens and managers call it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ApiConfigTest {
    /**
     * The serial number stored before each test; addLogReachesTheServer expects it back in the
     * uploaded log.
     */
    private static final String SN = "A9T123456789";

    private StandInServer server;
    private Context context;
    private String serverUrl;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start().useForApp();
        context = RuntimeEnvironment.getApplication();
        DataManager.getInstance().setSN(SN);
        ServerInfo info = new ServerInfo(new JSONObject().put("name", "Europe")
                .put("address", "http://" + server.host()).put("port", server.port()));
        DataManager.getInstance().setServerInfo(info);
        serverUrl = String.format("%s:%d", info.address, info.port);
    }

    @After
    public void tearDown() {
        server.useForApp();
    }

    @Test
    public void serverListFromPrimaryThenFromBackupWhenPrimaryFails() {
        String lan = context.getString(R.string.server_lan);
        ResponseData data = call(l -> new ApiConfig(context).getSeversConfig(new JSONObject(), l, lan));
        assertEquals(ResponseData.successCode, data.code);
        List<ServerInfo> servers = (List<ServerInfo>) data.data;
        assertEquals(2, servers.size());
        assertEquals("http://" + server.host(), servers.get(1).address);
        assertEquals(server.port(), servers.get(1).port);
        assertEquals(1, servers.get(1).index);

        // Counting list requests before and after lets the test show that the failed request was
        // followed by exactly one more, two in all, while a full two-entry list still came back.
        long before = serverListRequests();
        // failNext makes the next single request to the list path fail, so the second call has to
        // make another request before the list arrives.
        server.failNext(StandInServer.SERVER_LIST_PATH, 1);
        data = call(l -> new ApiConfig(context).getSeversConfig(new JSONObject(), l, lan));
        assertEquals(2, ((List<ServerInfo>) data.data).size());
        assertEquals(before + 2, serverListRequests());
    }

    /**
     * Counts requests whose text ends with the server-list path over everything the server has
     * logged, so callers compare differences rather than totals.
     */
    private long serverListRequests() {
        return server.requests().stream().filter(r -> r.endsWith(StandInServer.SERVER_LIST_PATH)).count();
    }

    @Test
    public void deviceClientRefusalIsStoredAndBlocksProgramming() throws Exception {
        // Opening the home screen with terms agreed makes the app fetch the client record by
        // itself; the test only waits for it to be stored.
        MainActivity activity = openHome(true).get();
        waitUntil(() -> DataManager.getInstance().getClientInfo() != null);
        // The assertions run after resetDataForSN, so they check the record that survives that
        // call, not only the one first put in memory.
        DataManager.getInstance().resetDataForSN();
        ClientInfo stored = DataManager.getInstance().getClientInfo();
        // The server's record for this serial has state 2 and two client codes; with that record,
        // checkClient gives false.
        assertEquals(2, stored.state);
        assertEquals(2, stored.client_code.split(",").length);
        assertFalse(activity.checkClient());
    }

    @Test
    public void programPathDownloadUnzipsCountryList() throws Exception {
        ProgramInfo info = installDataPackage(server, SN);
        assertTrue(info.version_code >= 1);
        // The checks read the package back through ProramDataManager, so they pass only if the
        // files were unpacked where that manager looks for them.
        assertTrue(ProramDataManager.getInstance().isProgramExist());
        assertEquals("EU", ProramDataManager.getInstance().getCountryInfos().get(0).country_code);
    }

    @Test
    public void oemBinDownloadsTheBinOrReportsNoBin() {
        AtomicReference<String> path = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        BinFileManager manager = new BinFileManager();
        manager.listener = (ok, binFilePath, err) -> {
            // On failure the listener stores an empty path rather than null, because waitUntil
            // waits for null to be replaced; the error text is kept either way.
            path.set(ok ? binFilePath : "");
            error.set(err);
        };
        // NW-433A must yield a non-empty file and KE-433C the no_program_bin message, so the two
        // calls cover both outcomes.
        manager.startGetBinFile("NW-433A", 1);
        waitUntil(() -> path.get() != null);
        assertTrue(new File(path.get()).length() > 0);

        // Reset to null so the second wait sees only the second call's result.
        path.set(null);
        manager.startGetBinFile("KE-433C", 1);
        waitUntil(() -> path.get() != null);
        assertEquals(context.getString(R.string.no_program_bin), error.get());
    }

    @Test
    public void mcuPathDownloadsTheMcuBin() throws Exception {
        JSONObject params = new JSONObject().put("sn", SN).put("language", context.getString(R.string.update_lang));
        ResponseData data = call(l -> new ApiConfig(context).getMCUPath(serverUrl, params, l));
        JSONObject mcu = (JSONObject) data.data;
        // The file name joins version_name and _mcu.bin, so a version_name of V2.1 gives
        // V2.1_mcu.bin in the bin folder.
        String name = mcu.getString("version_name") + "_mcu.bin";
        File bin = download(serverUrl + mcu.getString("path"), new File(JAFileUtil.getBinFileFolder() + name));
        assertTrue(bin.length() > 38);
    }

    @Test
    public void addLogReachesTheServer() throws Exception {
        CountryInfo country = new CountryInfo(new JSONObject().put("country_code", "EU").put("file_name", "Europe"));
        ProramDataManager.getInstance().setCountryInfo(country);
        OEMInfo oem = new OEMInfo();
        oem.oem = "NW-433A";
        oem.car_code = "0010101";
        DataManager.getInstance().currentOEMInfo = oem;
        // With isOEM 0 and a current OEM and country set, the log's market comes from the
        // country's file_name (Europe, not the code EU) and its car_code from the OEM.
        DataStatisticManager.getInstance().isOEM = 0;
        // Counting logs first means the wait and the read below see only a log added by this call.
        int before = server.receivedLogs().size();
        DataStatisticManager.getInstance().add(2);
        waitUntil(() -> server.receivedLogs().size() > before);
        JSONObject log = server.receivedLogs().get(server.receivedLogs().size() - 1);
        assertEquals(SN, log.getString("sn"));
        assertEquals("Europe", log.getString("market"));
        assertEquals("0010101", log.getString("car_code"));
        assertEquals(2, log.getInt("idwm"));
    }

    @Test
    public void pwdCheckIsRefusedAndNoNewerAppVersion() throws Exception {
        JSONObject params = new JSONObject().put("sn", SN).put("pwd", "123456");
        ResponseData data = call(l -> new ApiConfig(context).checkPsw(serverUrl, params, l));
        assertNotEquals(ResponseData.successCode, data.code);

        // Starts false, so waitUntil keeps polling until the manager's no-update listener fires.
        AtomicReference<Boolean> noUpdate = new AtomicReference<>(false);
        AppVersionManger versionManger = new AppVersionManger();
        versionManger.listener = () -> noUpdate.set(true);
        versionManger.checkUpdate();
        waitUntil(noUpdate::get);
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("action=AppVersion") && r.contains("app_id=4")));
    }

    @Test
    public void networkErrorGivesNull() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; closing the socket at once leaves nothing
        // listening there, so a connection to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With the tpms.server property pointing at the closed port, the request fails at the
        // network, and the listener then receives null instead of a ResponseData.
        System.setProperty("tpms.server", "http://127.0.0.1:" + port);
        JSONObject params = new JSONObject().put("sn", SN);
        assertNull(call(l -> new ApiConfig(context).getClientInfo(serverUrl, params, l)));
    }
}
