/*
 * Holds app-wide device data behind one lazily created instance: the current OEM selection, the
 * board and its serial number, and cached program, client, server and car records. Program, client
 * and server records are kept in memory and loaded from their database helpers on first read, and
 * their setters update both the cache and the database. The serial number, coordinates and server
 * index live in the "setting" SharedPreferences file. The serial number keys the program and
 * client lookups, so setting a new board clears those two caches to force a reload. Car data is
 * parsed once from car.json and reused until resetData is called.
 */
package com.elsavik.taibian.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.elsavik.taibian.dataModels.BoardInfo;
import com.elsavik.taibian.dataModels.CarInfo;
import com.elsavik.taibian.dataModels.ClientInfo;
import com.elsavik.taibian.dataModels.ComposeInfo;
import com.elsavik.taibian.dataModels.OEMInfo;
import com.elsavik.taibian.dataModels.ProgramInfo;
import com.elsavik.taibian.dataModels.ServerInfo;
import com.elsavik.taibian.dbHelpers.ClientDBHelper;
import com.elsavik.taibian.dbHelpers.ProgramDBHelper;
import com.elsavik.taibian.dbHelpers.ServerDBHelper;
import com.elsavik.taibian.tools.ContextVal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    //region Instance
    private static volatile DataManager singleton = null;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two threads that both saw null
     * from each creating an instance.
     */
    public static DataManager getInstance() {
        if (singleton == null) {
            synchronized (DataManager.class) {
                if (singleton == null) {
                    singleton = new DataManager();
                }
            }
        }

        return singleton;
    }

    private Context mContext;

    public DataManager() {
        // The application context is captured once here, and every preference and database call
        // below works from it.
        mContext = ContextVal.getAppContext();
    }
//endregion

    //region OEM相关
    public OEMInfo currentOEMInfo;
    public OEMInfo preOEMInfo;
    public ComposeInfo compseInfo;
    public boolean isOEMToEnter;

    public int sensorHw;

    /**
     * Dropping the car list makes the next getCarInfoByCarCode read and parse car.json again.
     */
    public void resetData() {
                carInfoList = null;
    }

    //region Car 车辆信息
    private List<CarInfo> carInfoList;

    /**
     * Loads car.json on first use and caches it. Returns null when no car matches or when the
     * file could not be read.
     */
    public CarInfo getCarInfoByCarCode(String carCode) {

        // A failed read leaves the list null, so every later lookup tries the file again rather
        // than remembering the failure.
        if (carInfoList == null) {
            String path = ProramDataManager.getInstance().getFilePathByName("car.json");
            carInfoList = getCarItems(mContext, path);
        }

        if (carInfoList == null) {
            return null;
        }

        // Linear scan in file order; the first car whose car_code equals carCode wins, so a
        // duplicated code resolves to its earlier entry.
        for (int index = 0; index < carInfoList.size(); index++) {
            CarInfo car = carInfoList.get(index);
            if (car.car_code.equals(carCode)) {
                return car;
            }
        }
        return null;
    }

    /**
     * Reads the whole file at path into one string, dropping line breaks (JSON parsing ignores
     * them), then builds one CarInfo per array element. Returns null when the file is missing or
     * unreadable, which surfaces as an IOException, or when the text is not a JSON array of
     * objects.
     */
    private @Nullable List<CarInfo> getCarItems(Context context, String  path) {
        try {
            InputStream inputStream = null;
            File file = new File(path);
            inputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            inputStream.close();
            reader.close();

            try {
                JSONArray jsonArray = new JSONArray(sb.toString());
                List<CarInfo> items = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    CarInfo modelParse = new CarInfo(jsonObject);
                    items.add(modelParse);
                }
                return items;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    //endregion

    //region Program信息
    private ProgramInfo programInfo;

    /**
     * Caches the record and inserts it through ProgramDBHelper, so getProgramInfo can reload it
     * from the database after resetDataForSN clears the cache.
     */
    public void setProgramInfo(ProgramInfo  programInfo) {
        this.programInfo = programInfo;

        ProgramDBHelper programDBHelper = new ProgramDBHelper(mContext, ProgramDBHelper.getDbFileName());
        programDBHelper.insert(programInfo);

    }

    @Nullable
    public ProgramInfo getProgramInfo() {

        // Loaded lazily by the current serial number; if the helper returns null, null is cached
        // and the lookup runs again on the next call.
        if (programInfo == null) {
            String sn = getSN();
            ProgramDBHelper dbHelper = new ProgramDBHelper(mContext, ProgramDBHelper.getDbFileName());
            programInfo = dbHelper.getProgramInfo(sn);
        }
        return programInfo;
    }
    //endregion

    //region Server信息
    //服务器相关信息，用于提交数据
    private ServerInfo serverInfo;

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;

        ServerDBHelper dbHelper = new ServerDBHelper(mContext, ServerDBHelper.getDbFileName());
        // Clearing the table before inserting keeps a single stored server, which is what
        // getSserverInfo reads back later.
        dbHelper.deleteAll();
        dbHelper.insert(serverInfo);
        // The index is kept in preferences separately and copied back onto the loaded record in
        // getServerInfo.
        setServerIndex(serverInfo.index);
    }

    @Nullable
    public ServerInfo getServerInfo() {

        if (serverInfo==null) {
            ServerDBHelper dbHelper = new ServerDBHelper(mContext, ServerDBHelper.getDbFileName());
            serverInfo = dbHelper.getSserverInfo();
            if (serverInfo != null) {
                serverInfo.index = this.getServerIndex();
            }
        }

        return serverInfo;
    }
    //endregion

    //region Product 产品信息
    private ClientInfo clientInfo;

    /**
     * Caches the record and inserts it via ClientDBHelper; getClientInfo reloads it by serial
     * number once the cache has been cleared.
     */
    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
        ClientDBHelper dbHelper = new ClientDBHelper(mContext, ClientDBHelper.getDbFileName());
        dbHelper.insert(clientInfo);
    }

    @Nullable
    public ClientInfo getClientInfo() {
        if (clientInfo==null) {
            String sn = getSN();
            ClientDBHelper dbHelper = new ClientDBHelper(mContext, ClientDBHelper.getDbFileName());

            clientInfo = dbHelper.getClientInfo(sn);
        }

        return clientInfo;
    }
    //endregion

    //region 设备信息
    private BoardInfo boardInfo;

    public void setBoardInfo(BoardInfo boardInfo) {
        this.boardInfo = boardInfo;

        // A null board only clears the field. A non-null one stores its serial number and drops
        // the program and client caches so they are reloaded for that serial. If boardInfo.sn is
        // empty, setSN keeps the old serial but the caches are still cleared.
        if (this.boardInfo != null) {
            setSN(boardInfo.sn);
            resetDataForSN();
        }
    }

    @Nullable
    public BoardInfo getBoardInfo() {
        return boardInfo;
    }
    //endregion


    public String  getSN() {
        // Returns "" when no serial number has been stored yet.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);

        String sn = sharedPreferences.getString("sn", "");
        return sn;
    }

    public void setSN(String  sn) {
        // Null or empty serial numbers are ignored, so a blank value never overwrites a stored
        // one.
        if (TextUtils.isEmpty(sn)) {
            return;
        }

        SharedPreferences sps = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sps.edit();

        ed.putString("sn", sn);
        // commit writes synchronously, so a getSN right after this call sees the new value.
        ed.commit();
    }

    public int  getTireNum() {
        // Requires currentOEMInfo to be set. Falls back to 4 wheels when car.json has no entry for
        // its car code or could not be read.
        CarInfo carInfo = getCarInfoByCarCode(currentOEMInfo.car_code);

        if (carInfo == null) {
            return 4;
        } else {
            return carInfo.wheels_count;
        }
    }

    public void resetDataForSN() {
        programInfo = null;
        clientInfo = null;
    }
    //endregion

    public float  getLatitude() {
        SharedPreferences sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);

        // 0 is returned until setLatitude has stored a value; getLongitude uses the same default.
        float latitude = sp.getFloat("latitude", 0);
        return latitude;
    }

    public void setLatitude(float latitude) {
        SharedPreferences sps = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sps.edit();

        ed.putFloat("latitude", latitude);
        ed.commit();
    }

    public float  getLongitude() {
        SharedPreferences sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);

        float longitude = sp.getFloat("longitude", 0);
        return longitude;
    }

    public void setLongitude(float longitude) {
        SharedPreferences sps = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sps.edit();

        ed.putFloat("longitude", longitude);
        ed.commit();
    }


    public int  getServerIndex() {
        SharedPreferences sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);

        // Defaults to 0 before any server has been set.
        int index = sp.getInt("server_index", 0);
        return index;
    }

    public void setServerIndex(int index) {
        SharedPreferences sps = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sps.edit();

        ed.putInt("server_index", index);
        ed.commit();
    }

}
