/*
 * Stores one ProgramInfo per serial number (sn), with its file path, version name and code, and
 * release date, in an SQLite table. insert checks isContainItem first and routes an existing sn to
 * update, so each sn normally has one row. Each method opens the shared mDB handle when it is
 * null, and every method except insert closes it and sets it back to null. insert leaves its
 * handle open, so the next method that runs reuses it and closes it, or closeDB does.
 */
package com.elsavik.taibian.dbHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.elsavik.taibian.dataModels.ProgramInfo;

public class ProgramDBHelper extends SQLiteOpenHelper {
    private final String TABLENAME = "program_table";

    private final String TABLE_COLUM_ID =   "id";
    private final String TABLE_COLUM_SN =   "sn";
    private final String TABLE_COLUM_PATH =   "path";
    private final String TABLE_COLUM_VERSION_NAME = "version_name";
    private final String TABLE_COLUM_VERSION_CODE = "version_code";
    private final String TABLE_COLUM_RELEASE_DATE = "release_date";

    /**
     * Schema version used by the two-argument constructor; onUpgrade is empty, so raising it
     * leaves the existing table as it is.
     */
    private static Integer Version = 1;

    /**
     * Shared connection; null means closed, and each method opens it on demand.
     */
    private SQLiteDatabase mDB;

    public ProgramDBHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public ProgramDBHelper(@Nullable Context context, @Nullable String name, int version) {
        this(context,name,null,version);
    }

    public ProgramDBHelper(@Nullable Context context, @Nullable String name) {
        this(context,name,Version);
    }

    /**
     * Database file name callers can pass as the name argument; the constructors do not use it
     * themselves.
     */
    public static String getDbFileName(){
        return "program.db";
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
    /**
     * sn has no unique constraint; one row per sn is kept only by insert's check, and version_code
     * is the only int field.
     */
    private String createTableSQL(){
        return " Create table if not exists " + TABLENAME + "("
                + TABLE_COLUM_ID + " integer primary key autoincrement,"
                + TABLE_COLUM_SN + " varchar(50),"
                + TABLE_COLUM_PATH + " varchar(200),"
                + TABLE_COLUM_VERSION_NAME + " varchar(20),"
                + TABLE_COLUM_VERSION_CODE + " int,"
                + TABLE_COLUM_RELEASE_DATE + " varchar(20)"
                + ")";
    }
    // An existing row with the same sn is updated instead of inserted again.
    public void insert(ProgramInfo info){
        if(isContainItem(info.sn)){
            update(info);
            return;
        }
        // isContainItem has already closed and nulled mDB, so a writable handle is opened again
        // here.
        if(mDB==null) {
            mDB = getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_SN, info.sn);
        values.put(TABLE_COLUM_PATH, info.path);
        values.put(TABLE_COLUM_VERSION_NAME, info.version_name);
        values.put(TABLE_COLUM_VERSION_CODE, info.version_code);
        values.put(TABLE_COLUM_RELEASE_DATE, info.release_date);

        // The handle is left open here; a following call such as getCount sees mDB as non-null,
        // reuses it and then closes it.
        mDB.insert(TABLENAME,null,values);
    }
    public void update(ProgramInfo info){
        if(mDB==null) {
            mDB = getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_SN, info.sn);
        values.put(TABLE_COLUM_PATH, info.path);
        values.put(TABLE_COLUM_VERSION_NAME, info.version_name);
        values.put(TABLE_COLUM_VERSION_CODE, info.version_code);
        values.put(TABLE_COLUM_RELEASE_DATE, info.release_date);
        // Overwrites all fields of every row whose sn matches; when nothing matches, no row is
        // added.
        mDB.update(TABLENAME,values,TABLE_COLUM_SN+"=?",
                new String[]{info.sn});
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
    // Returns an empty ProgramInfo when no row matches.
    public ProgramInfo getProgramInfo(String sn){
        if(mDB==null) {
            mDB = getReadableDatabase();
        }
        String sql = String.format("select * from %s where sn=?",TABLENAME);
        Cursor c = mDB.rawQuery(sql,new String[]{String.valueOf(sn)});
        ProgramInfo info = new ProgramInfo();
        // Every matching row overwrites the fields, so if an sn appears twice the last row
        // returned wins.
        while(c.moveToNext()){
            info.sn = c.getString(c.getColumnIndex(TABLE_COLUM_SN));
            info.version_name = c.getString(c.getColumnIndex(TABLE_COLUM_VERSION_NAME));
            info.version_code = c.getInt(c.getColumnIndex(TABLE_COLUM_VERSION_CODE));
            info.release_date = c.getString(c.getColumnIndex(TABLE_COLUM_RELEASE_DATE));
            info.path = c.getString(c.getColumnIndex(TABLE_COLUM_PATH));
        }

        c.close();
        mDB.close();
        mDB = null;

        return info;
    }

    /**
     * Counts by stepping through every row; an empty table gives 0.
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
        // The loop walks all matches, but the answer is settled after the first row.
        while(c.moveToNext()){
            isContain = true;
        }
        c.close();
        mDB.close();
        mDB = null;
        return isContain;
    }
}
