/*
 * Stores one ClientInfo record per serial number (sn) in an SQLite table and reads it back. Every
 * operation opens the shared mDB handle if it is null, and most close it and set it back to null
 * before returning, so each call works on a fresh connection. insert first asks isContainItem
 * whether the sn exists, which closes the handle, and then reopens a writable one before updating
 * or inserting. insert leaves its handle open; the next method that runs reuses it and closes it,
 * or closeDB does.
 */
package com.elsavik.taibian.dbHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.elsavik.taibian.dataModels.ClientInfo;

public class ClientDBHelper extends SQLiteOpenHelper {
    private final String TABLENAME = "program_table";
    public String sn, client_code, cancel_time, client_id;
    public int state;

    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_CLIENT_ID = "client_id";
    private final String TABLE_COLUM_CLIENT_CODE = "client_code";
    private final String TABLE_COLUM_STATE = "state";
    private final String TABLE_COLUM_CANCEL_TIME = "cancel_time";
    private final String TABLE_COLUM_SN = "sn";

    /**
     * Schema version used by the two-argument constructor; because onUpgrade is empty, raising it
     * leaves the existing table as it is.
     */
    private static Integer Version = 1;

    /**
     * Shared connection for all methods; null means closed, and each method opens it on demand
     * before use.
     */
    private SQLiteDatabase mDB;

    public ClientDBHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public ClientDBHelper(@Nullable Context context, @Nullable String name, int version) {
        this(context,name,null,version);
    }

    public ClientDBHelper(@Nullable Context context, @Nullable String name) {
        this(context,name,Version);
    }

    /**
     * Database file name callers can pass as the name argument; the constructors do not read it
     * themselves.
     */
    public static String getDbFileName(){
        return "client.db";
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
    /**
     * sn has no unique constraint here, so one row per sn depends only on insert's existence
     * check; state is the only int field, the rest are text.
     */
    private String createTableSQL(){
        return " Create table if not exists " + TABLENAME + "("
                + TABLE_COLUM_ID + " integer primary key autoincrement,"
                + TABLE_COLUM_SN + " varchar(50),"
                + TABLE_COLUM_CLIENT_ID + " varchar(200),"
                + TABLE_COLUM_CANCEL_TIME + " varchar(20),"
                + TABLE_COLUM_STATE + " int,"
                + TABLE_COLUM_CLIENT_CODE + " varchar(20)"
                + ")";
    }
    // An existing row with the same sn is updated instead of inserted again.
    public void insert(ClientInfo info){
        if(isContainItem(info.sn)){
            update(info);
            return;
        }
        // isContainItem has just closed and nulled mDB, so a writable handle is opened again here.
        if(mDB==null) {
            mDB = getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_SN, info.sn);
        values.put(TABLE_COLUM_CLIENT_ID, info.client_id);
        values.put(TABLE_COLUM_CANCEL_TIME, info.cancel_time);
        values.put(TABLE_COLUM_STATE, info.state);
        values.put(TABLE_COLUM_CLIENT_CODE, info.client_code);


        // The handle stays open after this insert; a later call such as getCount sees mDB as
        // non-null, reuses this writable handle and then closes it.
        mDB.insert(TABLENAME,null,values);
    }
    public void update(ClientInfo info){
        if(mDB==null) {
            mDB = getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_SN, info.sn);
        values.put(TABLE_COLUM_CLIENT_ID, info.client_id);
        values.put(TABLE_COLUM_CANCEL_TIME, info.cancel_time);
        values.put(TABLE_COLUM_STATE, info.state);
        values.put(TABLE_COLUM_CLIENT_CODE, info.client_code);
        // Rewrites every row whose sn matches; when no row matches, nothing changes and no row is
        // added.
        mDB.update(TABLENAME,values,TABLE_COLUM_SN +"=?",
                new String[]{info.sn});
        // Nulling after close makes the next method reopen the database instead of using a closed
        // handle.
        mDB.close();
        mDB = null;
    }
    public void closeDB() {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }
    public void delete(String sn){
        if(mDB==null) {
            mDB = getWritableDatabase();
        }
        // String.valueOf turns a null sn into the text "null", so that call only deletes rows
        // whose sn is that literal text.
        mDB.delete(TABLENAME,TABLE_COLUM_SN+"=?",new String[]{String.valueOf(sn)});

        mDB.close();
        mDB = null;
    }
    public ClientInfo getClientInfo(String sn){
        if(mDB==null) {
            mDB = getReadableDatabase();
        }
        String sql = String.format("select * from %s where sn=?",TABLENAME);
        Cursor c = mDB.rawQuery(sql,new String[]{String.valueOf(sn)});
        ClientInfo info = null;
        // Only the first matching row is read; with no match the method returns null rather than
        // an empty object.
        if(c.moveToNext()){
            info = new ClientInfo();
            info.sn = c.getString(c.getColumnIndex(TABLE_COLUM_SN));
            info.client_id = c.getString(c.getColumnIndex(TABLE_COLUM_CLIENT_ID));
            info.client_code = c.getString(c.getColumnIndex(TABLE_COLUM_CLIENT_CODE));
            info.cancel_time = c.getString(c.getColumnIndex(TABLE_COLUM_CANCEL_TIME));
            info.state = c.getInt(c.getColumnIndex(TABLE_COLUM_STATE));
        }

        c.close();
        mDB.close();
        mDB = null;

        return info;
    }

    /**
     * Counts by stepping through every row, so three stored clients give 3 and an empty table
     * gives 0.
     */
    public int getCount(){
        if(mDB==null) {
            mDB = getReadableDatabase();
        }
        String sql = String.format("select * from %s",TABLENAME);
        Cursor c = mDB.rawQuery(sql,null);
        int num =0;
        while(c.moveToNext()){
            num++;
        }
        c.close();
        mDB.close();
        mDB = null;
        return num;
    }
    public boolean isContainItem(String sn)
    {
        if(mDB==null) {
            mDB = getReadableDatabase();
        }
        String sql = String.format("select * from %s where sn=?",TABLENAME);
        Cursor c = mDB.rawQuery(sql,new String[]{String.valueOf(sn)});
        boolean isContain = false;
        // The loop walks all matching rows, but the result is already true after the first one.
        while(c.moveToNext()){
            isContain = true;
        }
        c.close();
        mDB.close();
        mDB = null;
        return isContain;
    }
}
