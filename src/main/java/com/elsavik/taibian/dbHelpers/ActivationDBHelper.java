/*
 * Stores activation readings for each item of a vehicle in one SQLite table, addressed by car_code
 * plus item_id. The helper keeps one cached database handle, opened lazily by each method. Most
 * methods close and clear it before returning, but a fresh insert leaves it open until closeDB or
 * another closing method runs. insert is an upsert: isContainDeviceId opens and closes the handle
 * to check the pair, then insert either delegates to update or writes a new row.
 */
package com.elsavik.taibian.dbHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elsavik.taibian.dataModels.ActivationInfo;

import java.util.ArrayList;
import java.util.List;

public class ActivationDBHelper extends SQLiteOpenHelper {
    private SQLiteDatabase mDB;
    /**
     * Default schema version for the two-argument constructor.
     */
    private static Integer Version = 2;
    private final String TABLENAME = "activation_table";
    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_CAR_CODE = "car_code";
    private final String TABLE_COLUM_ITEM_ID = "item_id";
    private final String TABLE_COLUM_DEVICE_ID = "device_id";
    private final String TABLE_COLUM_BAR = "bar";
    private final String TABLE_COLUM_HZ = "hz";
    private final String TABLE_COLUM_TEMPERATURE = "temperature";
    private final String TABLE_COLUM_BATTERY = "battery";

    /**
     * Static so the file name is available before a helper exists; constructors still take the
     * name as a parameter.
     */
    public static String getDbFileName() {
        return "activation.db";
    }

    public ActivationDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                              int version) {
        super(context, name, factory, version);
    }

    public ActivationDBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public ActivationDBHelper(Context context, String name) {
        this(context, name, Version);
    }

    /**
     * Runs only when the database file is first created; the if-not-exists guard makes a repeat
     * harmless.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSQL());
    }

    private String createTableSQL() {
        // bar, temperature and battery are declared varchar, so SQLite's text affinity stores the
        // ints put by insert as text; getInt converts them back when read.
        String sql = " Create table if not exists " + TABLENAME +
                "(" +
                TABLE_COLUM_ID + " integer primary key autoincrement," +
                TABLE_COLUM_CAR_CODE + " varchar(50)," +
                TABLE_COLUM_ITEM_ID + " int," +
                TABLE_COLUM_DEVICE_ID + " varchar(20)," +
                TABLE_COLUM_BAR + " varchar(20)," +
                TABLE_COLUM_HZ + " varchar(20)," +
                TABLE_COLUM_TEMPERATURE + " varchar(20)," +
                TABLE_COLUM_BATTERY + " varchar(20)" +
                ")";
        return sql;
    }

    /**
     * The schema has no uniqueness constraint, so this existence check is what keeps one row per
     * car_code and item_id pair.
     */
    public void insert(ActivationInfo info, String carCode) {
        if (isContainDeviceId(carCode, info.itemId)) {
            update(info, carCode);
            return;
        }

        // The check above closed and cleared mDB, so a new writable handle is always opened here.
        if (mDB == null) {
            mDB = getWritableDatabase();
        }

        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_CAR_CODE, carCode);
        values.put(TABLE_COLUM_ITEM_ID, info.itemId);
        values.put(TABLE_COLUM_DEVICE_ID, info.id);
        values.put(TABLE_COLUM_BAR, info.pressureValue);
        values.put(TABLE_COLUM_HZ, info.hz);
        values.put(TABLE_COLUM_TEMPERATURE, info.temperatureValue);
        values.put(TABLE_COLUM_BATTERY, info.voltageValue);

        // The handle is left open after this insert, unlike the other write paths.
        mDB.insert(TABLENAME, null, values);
    }

    /**
     * Matches on car_code and item_id, so only the row for that item of the car receives these
     * values. Closes the database afterwards.
     */
    public void update(ActivationInfo info, String carCode) {

        if (mDB == null) {
            mDB = getWritableDatabase();
        }

        // car_code is not in the values, and item_id is rewritten with the value it was matched
        // on, so neither key changes; if no row matches, nothing is written.
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_ITEM_ID, info.itemId);
        values.put(TABLE_COLUM_DEVICE_ID, info.id);
        values.put(TABLE_COLUM_BAR, info.pressureValue);
        values.put(TABLE_COLUM_HZ, info.hz);
        values.put(TABLE_COLUM_TEMPERATURE, info.temperatureValue);
        values.put(TABLE_COLUM_BATTERY, info.voltageValue);

        mDB.update(TABLENAME, values, TABLE_COLUM_CAR_CODE + "=? and " + TABLE_COLUM_ITEM_ID + "=?",
                new String[]{carCode, String.valueOf(info.itemId)});

        mDB.close();
        mDB = null;
    }

    public void closeDB() {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }

    public void delete(String carCode, int itemId) {
        if (mDB == null) {
            mDB = getWritableDatabase();
        }

        String sql = String.format(
                "delete from %s where %s=? and %s=?",
                TABLENAME,
                TABLE_COLUM_CAR_CODE,
                TABLE_COLUM_ITEM_ID
        );
        // A null carCode becomes the text null through String.valueOf, so it matches only rows
        // holding that literal text.
        mDB.execSQL(sql, new Object[]{String.valueOf(carCode), itemId});

        mDB.close();
        mDB = null;
    }

    /**
     * Removes every item of one vehicle in a single statement.
     */
    public void deleteItemsByCarCode(String carCode) {
        if (mDB == null) {
            mDB = getWritableDatabase();
        }

        mDB.delete(TABLENAME, TABLE_COLUM_CAR_CODE + "=?", new String[]{carCode});

        mDB.close();
        mDB = null;
    }

    /**
     * car_code is not copied into the returned objects; an unknown car_code gives an empty list.
     */
    public List<ActivationInfo> getActivationItems(String carCode) {

        if (mDB == null) {
            mDB = getReadableDatabase();
        }

        List<ActivationInfo> list = new ArrayList<ActivationInfo>();

        String sql = String.format(
                "select * from %s where %s=?",
                TABLENAME,
                TABLE_COLUM_CAR_CODE);

        Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(carCode)});
        while (cursor.moveToNext()) {
            ActivationInfo info = new ActivationInfo();

            // Columns are looked up by name, so their order in the table does not matter.
            info.itemId = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_ITEM_ID));
            info.id = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_DEVICE_ID));
            info.pressureValue = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_BAR));
            info.hz = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_HZ));
            info.temperatureValue = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_TEMPERATURE));
            info.voltageValue = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_BATTERY));

            list.add(info);
        }

        cursor.close();
        mDB.close();
        mDB = null;

        return list;
    }

    /**
     * Counts by stepping through every row of the table; an empty table gives 0.
     */
    public int getCount() {
        if (mDB == null) {
            mDB = getReadableDatabase();
        }

        String sql = String.format("select * from %s", TABLENAME);
        Cursor cursor = mDB.rawQuery(sql, null);

        int count = 0;

        while (cursor.moveToNext()) {
            count++;
        }

        cursor.close();
        mDB.close();
        mDB = null;

        return count;
    }

    /**
     * Matches on car_code and item_id; device_id is not consulted.
     */
    public boolean isContainDeviceId(String carCode, int itemId) {

        if (mDB == null) {
            mDB = getReadableDatabase();
        }

        String sql = String.format(
                "select * from %s where %s=? and %s=? limit 1",
                TABLENAME,
                TABLE_COLUM_CAR_CODE,
                TABLE_COLUM_ITEM_ID);

        boolean bContain = false;

        Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(carCode), String.valueOf(itemId)});
        // limit 1 returns at most one row, so the first step decides the result.
        while (cursor.moveToNext()) {
            bContain = true;
            break;
        }

        cursor.close();
        mDB.close();
        mDB = null;

        return bContain;
    }

    /**
     * Upgrades leave the existing table as it is; only newly created files get the current schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int paramInt1, int paramInt2)
    {

    }
}
