/*
 * Records usage statistics. Each add call builds a StatisticInfo from the current serial number,
 * market, OEM selection and version fields, stores it in statistic2.db with isSubmit 0, and
 * shortly afterwards sends it to the configured server. Callers set the public fields (ids,
 * titles, isOEM, versions) before calling add, because add copies them at that moment. On first
 * creation, setup copies records from the older statistic.db into statistic2.db, guarded by a flag
 * in SettingManager. Database helpers and the API client are created lazily and kept for the life
 * of the instance.
 */
package com.elsavik.taibian.managers;

import android.content.Context;

import com.elsavik.taibian.apis.ApiConfig;
import com.elsavik.taibian.apis.ResponseData;
import com.elsavik.taibian.dataModels.CountryInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.dataModels.ServerInfo;
import com.elsavik.taibian.dataModels.StatisticInfo;
import com.elsavik.taibian.dbHelpers.StatisticDBHelper;
import com.elsavik.taibian.dbHelpers.StatisticDBHelper2;
import com.elsavik.taibian.interfaces.HttpRequestListener;
import com.elsavik.taibian.tools.CommonUtil;
import com.elsavik.taibian.tools.ContextVal;
import com.elsavik.taibian.tools.MainHandler;
import com.elsavik.taibian.tools.TimeUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class DataStatisticManager {
    //region Instance
    private static volatile DataStatisticManager singleton = null;

    public static DataStatisticManager getInstance() {
        if (singleton == null) {
            synchronized (DataStatisticManager.class) {
                if (singleton == null) {
                    singleton = new DataStatisticManager();
                    // setup runs inside the lock, so the migration finishes before any caller
                    // receives the instance.
                    singleton.setup();
                }
            }
        }

        return singleton;
    }

    public void setup(){
        Boolean isMove= SettingManager.getInstance().isMoveLogDB();

        if (!isMove) {
            // The flag is written before the copy starts, so the copy is attempted only on the
            // first run however it ends.
            SettingManager.getInstance().setIsMoveLogDB(true);

            List<StatisticInfo> items = getDbHelper().getAllItems();

            // Each old record is inserted unchanged into the new database; the old database is not
            // cleared here.
            if (items.size() > 0) {

                for (int index = 0; index < items.size(); index++) {
                    StatisticInfo log = items.get(index);
                    StatisticDBHelper2 dbHelper2 = getDbHelper2();

                    dbHelper2.insert(log);
                }
            }
        }

    }
    //endregion

    //region ApiConfig 网络请求
    private ApiConfig apiConfig;

    private ApiConfig getApiConfig(){

        if (apiConfig == null) {
            apiConfig = new ApiConfig(ContextVal.getAppContext());
        }

        return apiConfig;
    }
    //endregion

    //region DB
    private StatisticDBHelper dbHelper;

    public StatisticDBHelper getDbHelper(){

        Context mContext = ContextVal.getAppContext();

        if (dbHelper == null) {
            dbHelper = new StatisticDBHelper(mContext, "statistic.db");
        }

        return dbHelper;
    }
    //endregion

    //region DB2
    private StatisticDBHelper2 dbHelper2;

    public StatisticDBHelper2 getDbHelper2(){

        Context mContext = ContextVal.getAppContext();

        if (dbHelper2 == null) {
            dbHelper2 = new StatisticDBHelper2(mContext, "statistic2.db");
        }

        return dbHelper2;
    }
    //endregion

    public List<String> ids;
    public String  title1;
    public String  title2;
    public int isOEM;

    public String  appVer;
    public String  mcuVer;
    public String  dataVer;

    /**
     * idwm is stored as given. Needs ProramDataManager's country info and DataManager's
     * currentOEMInfo to be non-null.
     */
    public void add(int idwm) {

        CountryInfo market = ProramDataManager.getInstance().getCountryInfo();

        UUID uuid = UUID.randomUUID();

        String itemId = uuid.toString();
        int length = itemId.length();
        String sn = DataManager.getInstance().getSN();
        // handel_mode is 4 for normal records and 5 when isOEM is 1; OEM records also carry an
        // empty car_code.
        int mHandel_mode = 4;

        if (isOEM == 1) {
            mHandel_mode = 5;
        }

        String file_name = market.file_name;
        OEMInfo oemInfo = DataManager.getInstance().currentOEMInfo;
        String oem = oemInfo.oem;

        String car_code = oemInfo.car_code;
        if (isOEM == 1) {
            car_code = "";
        }

        Date date = new Date();
        final long timeStamp = date.getTime();
        String time = TimeUtil.getFullTimeString(timeStamp);

        final int sensorHw = DataManager.getInstance().sensorHw;

        final String idsString = getIdsString();

        final StatisticInfo info = new StatisticInfo();
        info.itemId = itemId;
        info.sn = sn;
        info.handel_mode = mHandel_mode;
        info.idwm = idwm;
        info.market = file_name;
        info.car_code = car_code;
        info.oem = oem;
        info.time = time;
        info.timeStamp = timeStamp;

        info.title1 = title1;
        info.title2 = title2;

        info.isSubmit = 0;
        info.isOEM = this.isOEM;

        info.appVer= appVer;
        info.mcuVer= mcuVer;
        info.dataVer= dataVer;
        info.sensorHw = sensorHw;

        info.idString = idsString;

        StatisticDBHelper2 dbHelper2 = getDbHelper2();
        // The record is saved locally before any network call, so it is kept even if the upload
        // never happens.
        dbHelper2.insert(info);

        final long delayMillis = 10;
        // The upload is posted to the main handler with a 10 ms delay, so add returns without
        // waiting for it.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                addLog(info);
            }
        }, delayMillis);

    }

    /**
     * Coordinates, sensorHw and the ids string are read again at send time instead of being taken
     * from info, so they reflect the current state. Any exception while filling is swallowed, and
     * the keys added so far are still returned.
     */
    private JSONObject getParameters(StatisticInfo info) {

        JSONObject parameters = new JSONObject();

        try {
            float latitude = DataManager.getInstance().getLatitude();
            float longitude = DataManager.getInstance().getLongitude();
            int sensorHw = DataManager.getInstance().sensorHw;
            String idsString = getIdsString();

            String  appVersion = CommonUtil.getVersionName(ContextVal.getContext());

            parameters.put("sn", info.sn);
            parameters.put("handel_mode", info.handel_mode);
            parameters.put("idwm", info.idwm);
            parameters.put("market", info.market);
            parameters.put("car_code", info.car_code);
            parameters.put("oem", info.oem);
            parameters.put("time", info.time);
            // Coordinates are sent as strings, e.g. a stored latitude of 0 goes out as "0.0".
            parameters.put("lat", "" + latitude);
            parameters.put("lng", "" + longitude);
            parameters.put("sensorHw", sensorHw);
            parameters.put("idsString", idsString);
            parameters.put("appId", 4);
            parameters.put("appVersion", appVersion);
        } catch (Exception e) {

        }

        return parameters;
    }

    public void  addLog(final StatisticInfo info) {
        ServerInfo serverInfo = DataManager.getInstance().getServerInfo();

        if (serverInfo!=null) {

            // The target is "address:port", e.g. address "a" and port 80 give "a:80". Nothing is
            // sent when no server has been configured.
            String serverAddress = String.format("%s:%d", serverInfo.address, serverInfo.port);

            JSONObject parameters = getParameters(info);
            // The response is ignored, and the stored record's isSubmit is not changed here.
            getApiConfig().addLog(serverAddress, parameters, new HttpRequestListener() {
                @Override
                public void responseWithData(ResponseData responseData) {

                }
            });
        }
    }

    /**
     * Joins ids with "/", e.g. ["12","34"] gives "12/34"; a null or empty list gives "".
     */
    private String getIdsString() {

        String result = "";
        if (ids == null) {
            return result;
        }

        if (ids.size() == 0) {
            return result;
        }

        result = StringUtils.join(ids, "/");
        return result;
    }
}
