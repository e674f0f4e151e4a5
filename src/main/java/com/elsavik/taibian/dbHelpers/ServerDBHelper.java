/*
 * Stores server entries (name, address, port) in an SQLite table and returns the first one as the
 * server to use. insert adds rows without checking for duplicates, and update finds rows by
 * address, so the address itself cannot be changed through update. deleteAll empties the table.
 * Each method opens the shared mDB handle when it is null; every method except insert closes it
 * and sets it back to null before returning.
 */
package com.elsavik.taibian.dbHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.elsavik.taibian.dataModels.ServerInfo;

public class ServerDBHelper extends SQLiteOpenHelper {
    private final String TABLENAME = "local_server_table";
    public String name,address;
    public int port;

    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_NAME = "name";
    private final String TABLE_COLUM_ADDRESS = "address";
    private final String TABLE_COLUM_PORT = "port";

    /**
     * Schema version used by the two-argument constructor; onUpgrade is empty, so raising it
     * leaves the existing table as it is.
     */
    private static Integer Version = 1;

    /**
     * Shared connection; null means closed, and each method opens it on demand.
     */
    private SQLiteDatabase mDB;

    public ServerDBHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public ServerDBHelper(@Nullable Context context, @Nullable String name, int version) {
        this(context,name,null,version);
    }

    public ServerDBHelper(@Nullable Context context, @Nullable String name) {
        this(context,name,Version);
    }

    public static String getDbFileName(){
        return "local_server.db";
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
    private String createTableSQL(){
        return " Create table if not exists " + TABLENAME + "("
                + TABLE_COLUM_ID + " integer primary key autoincrement,"
                + TABLE_COLUM_NAME + " varchar(50),"

                + TABLE_COLUM_ADDRESS + " varchar(200),"
                + TABLE_COLUM_PORT + " int"
                + ")";
    }
    /**
     * No duplicate check: inserting the same address twice stores two rows, and update then
     * rewrites both.
     */
    public void insert(ServerInfo info){
        if(mDB==null) {
            mDB = getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_NAME, info.name);
        values.put(TABLE_COLUM_ADDRESS, info.address);
        values.put(TABLE_COLUM_PORT, info.port);


        // The handle stays open after inserting; the next method that runs reuses it and then
        // closes it, or closeDB does.
        mDB.insert(TABLENAME,null,values);
    }
    public void update(ServerInfo info){
        if(mDB==null) {
            mDB = getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_NAME, info.name);
        values.put(TABLE_COLUM_ADDRESS, info.address);
        values.put(TABLE_COLUM_PORT, info.port);

        // The match uses info.address, the same value written back, so only name and port can
        // change here; with no match, nothing is added.
        mDB.update(TABLENAME,values,TABLE_COLUM_ADDRESS +"=?",
                new String[]{info.address});
        mDB.close();
        mDB = null;
    }
    public void closeDB() {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }
    public void deleteAll(){
        if(mDB==null) {
            // getReadableDatabase normally returns the same writable database, which the delete
            // statement needs.
            mDB = getReadableDatabase();
        }
        String sql = String.format("delete from %s",TABLENAME);
        mDB.execSQL(sql);
        mDB.close();
        mDB = null;
    }
    // Returns the first stored server, or null when the table is empty.
    public ServerInfo getSserverInfo(){
        if(mDB==null) {
            mDB = getReadableDatabase();
        }
        // The query has no order by clause, so with several rows the one returned is whichever
        // SQLite yields first.
        String sql = String.format("select * from %s",TABLENAME);
        Cursor c = mDB.rawQuery(sql,null);
        ServerInfo info = null;
        if(c.moveToNext()){
            info = new ServerInfo();
            info.name = c.getString(c.getColumnIndex(TABLE_COLUM_NAME));
            info.address = c.getString(c.getColumnIndex(TABLE_COLUM_ADDRESS));
            info.port = c.getInt(c.getColumnIndex(TABLE_COLUM_PORT));
        }

        c.close();
        mDB.close();
        mDB = null;

        return info;
    }

    /**
     * Counts by stepping through every row, so 0 means getSserverInfo would return null.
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
}
