/*
 * Keeps ComposeInfo entries in an SQLite table, each holding brand, model and year ids, names and
 * nums, a country code and a create time. Lists come back newest first by create_time: getAllItems
 * returns everything, and getItemsByCreateTime returns pages of 20 older than a given time. insert
 * always adds a row without checking for an existing compose id, so callers that want one row per
 * id can check isContain first and then call update, which only refreshes create_time. Each method
 * opens the shared mDB handle when it is null; every method except insert closes it and sets it
 * back to null before returning.
 */
package com.elsavik.taibian.dbHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.elsavik.taibian.dataModels.ComposeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are matched by compose_id for update, delete and isContain; the autoincrement id is never
 * read.
 */
public class ComposeDBHelper extends SQLiteOpenHelper {
    private final String TABLENAME = "compose_table";

    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_COMPOSE_ID = "compose_id";
    private final String TABLE_COLUM_BRAND_ID = "brand_id";
    private final String TABLE_COLUM_MODEL_ID = "model_id";
    private final String TABLE_COLUM_YEARS_ID = "years_id";

    private final String TABLE_COLUM_BRAND_NAME = "brand_name";
    private final String TABLE_COLUM_MODEL_NAME = "model_name";
    private final String TABLE_COLUM_YEARS_NAME = "years_name";

    private final String TABLE_COLUM_BRAND_NUM = "brand_num";
    private final String TABLE_COLUM_MODEL_NUM = "model_num";
    private final String TABLE_COLUM_YEARS_NUM = "years_num";

    /**
     * Stored as bigint and read with getLong; it is the sort key for both list queries and the
     * paging boundary.
     */
    private final String TABLE_COLUM_CREATE_TIME = "create_time";

    private final String TABLE_COLUM_COUNTRY_CODE = "country_code";

    /**
     * Schema version used by the two-argument constructor; onUpgrade is empty, so raising it
     * leaves the existing table as it is.
     */
    private static Integer Version = 1;

    /**
     * Shared connection; null means closed, and each method opens it on demand.
     */
    private SQLiteDatabase mDB;

    public ComposeDBHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public ComposeDBHelper(@Nullable Context context, @Nullable String name, int version) {
        this(context,name,null,version);
    }

    public ComposeDBHelper(@Nullable Context context, @Nullable String name) {
        this(context,name,Version);
    }

    public static String getDbFileName(){
        return "composes.db";
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
    /**
     * Every column except id and create_time is varchar(50), so the num fields are stored and read
     * back as text.
     */
    private String createTableSQL(){
        return " Create table if not exists " + TABLENAME + "("
                + TABLE_COLUM_ID + " integer primary key autoincrement,"
                + TABLE_COLUM_COMPOSE_ID + " varchar(50),"
                + TABLE_COLUM_BRAND_ID + " varchar(50),"
                + TABLE_COLUM_MODEL_ID + " varchar(50),"
                + TABLE_COLUM_YEARS_ID + " varchar(50),"

                + TABLE_COLUM_BRAND_NAME + " varchar(50),"
                + TABLE_COLUM_MODEL_NAME + " varchar(50),"
                + TABLE_COLUM_YEARS_NAME + " varchar(50),"

                + TABLE_COLUM_BRAND_NUM + " varchar(50),"
                + TABLE_COLUM_MODEL_NUM + " varchar(50),"
                + TABLE_COLUM_YEARS_NUM + " varchar(50),"

                + TABLE_COLUM_COUNTRY_CODE + " varchar(50),"
                + TABLE_COLUM_CREATE_TIME + " bigint"
                + ")";
    }
    /**
     * No duplicate check: inserting the same compose id twice gives two rows, and update, delete
     * and isContain then match both.
     */
    public  void insert(ComposeInfo composeInfo){
        if(mDB==null) {
            mDB = getWritableDatabase();
        }
        // The id comes from getCompose_id() rather than a field, and the read methods below never
        // set it on the objects they build.
        String compose_id = composeInfo.getCompose_id();
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_COMPOSE_ID, compose_id);
        values.put(TABLE_COLUM_BRAND_ID, composeInfo.brand_id);
        values.put(TABLE_COLUM_MODEL_ID, composeInfo.model_id);
        values.put(TABLE_COLUM_YEARS_ID, composeInfo.years_id);

        values.put(TABLE_COLUM_BRAND_NAME, composeInfo.brand_name);
        values.put(TABLE_COLUM_MODEL_NAME, composeInfo.model_name);
        values.put(TABLE_COLUM_YEARS_NAME, composeInfo.years_name);

        values.put(TABLE_COLUM_BRAND_NUM, composeInfo.brand_num);
        values.put(TABLE_COLUM_MODEL_NUM, composeInfo.model_num);
        values.put(TABLE_COLUM_YEARS_NUM, composeInfo.years_num);
        values.put(TABLE_COLUM_COUNTRY_CODE, composeInfo.country_code);

        values.put(TABLE_COLUM_CREATE_TIME, composeInfo.createTime);


        // The handle stays open after inserting; the next method that runs reuses it and then
        // closes it, or closeDB does.
        mDB.insert(TABLENAME,null,values);
    }
    // Only the create time of an existing compose is refreshed.
    public void update(ComposeInfo composeInfo){
        if(mDB==null) {
            mDB = getWritableDatabase();
        }
        String compose_id = composeInfo.getCompose_id();
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_CREATE_TIME, composeInfo.createTime);
        // Every row with this compose id gets the new time, which moves it to the front of the
        // newest-first lists; with no match nothing changes.
        mDB.update(TABLENAME,values,TABLE_COLUM_COMPOSE_ID +"=?",
                new String[]{compose_id});
        mDB.close();
        mDB = null;
    }
    public void closeDB() {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }
    public void delete(String composeId){
        if(mDB==null) {
            mDB = getWritableDatabase();
        }
        // composeId is bound as given, unlike the other lookups, which pass it through
        // String.valueOf.
        mDB.delete(TABLENAME,TABLE_COLUM_COMPOSE_ID+"=?",new String[]{composeId});

        mDB.close();
        mDB = null;
    }
    public List<ComposeInfo> getAllItems(){
        if(mDB==null) {
            mDB = getReadableDatabase();
        }
        List<ComposeInfo> items = new ArrayList<>();
        // Sorted by create_time descending; rows with equal times come back in no order that the
        // query fixes.
        String sql = String.format("select * from %s order by %s desc",TABLENAME,TABLE_COLUM_CREATE_TIME);
        Cursor c = mDB.rawQuery(sql,null);
        while(c.moveToNext()){
            ComposeInfo info = new ComposeInfo();
            info.brand_id = c.getString(c.getColumnIndex(TABLE_COLUM_BRAND_ID));
            info.model_id = c.getString(c.getColumnIndex(TABLE_COLUM_MODEL_ID));

            info.years_id = c.getString(c.getColumnIndex(TABLE_COLUM_YEARS_ID));
            info.brand_name = c.getString(c.getColumnIndex(TABLE_COLUM_BRAND_NAME));
            info.model_name = c.getString(c.getColumnIndex(TABLE_COLUM_MODEL_NAME));
            info.years_name = c.getString(c.getColumnIndex(TABLE_COLUM_YEARS_NAME));
            info.brand_num = c.getString(c.getColumnIndex(TABLE_COLUM_BRAND_NUM));
            info.model_num = c.getString(c.getColumnIndex(TABLE_COLUM_MODEL_NUM));
            info.years_num = c.getString(c.getColumnIndex(TABLE_COLUM_YEARS_NUM));
            info.country_code = c.getString(c.getColumnIndex(TABLE_COLUM_COUNTRY_CODE));
            info.createTime = c.getLong(c.getColumnIndex(TABLE_COLUM_CREATE_TIME));

            items.add(info);
        }

        c.close();
        mDB.close();
        mDB = null;

        return items;
    }
    // Returns up to 20 items created before the given time, newest first.
    public List<ComposeInfo> getItemsByCreateTime(long createTime){
        if(mDB==null) {
            mDB = getReadableDatabase();
        }
        List<ComposeInfo> items = new ArrayList<>();
        // createTime is a long formatted with %d, so only digits and a sign reach the SQL text.
        // The test is strict: if a page ends with times 90 and 75, calling again with 75 returns
        // rows below 75, and any other row stamped exactly 75 is skipped.
        String sql = String.format("select * from %s where %s <%d order by %s desc limit 20",TABLENAME,TABLE_COLUM_CREATE_TIME,createTime,TABLE_COLUM_CREATE_TIME);
        Cursor c = mDB.rawQuery(sql,null);
        while(c.moveToNext()){
            ComposeInfo info = new ComposeInfo();
            info.brand_id = c.getString(c.getColumnIndex(TABLE_COLUM_BRAND_ID));
            info.model_id = c.getString(c.getColumnIndex(TABLE_COLUM_MODEL_ID));

            info.years_id = c.getString(c.getColumnIndex(TABLE_COLUM_YEARS_ID));
            info.brand_name = c.getString(c.getColumnIndex(TABLE_COLUM_BRAND_NAME));
            info.model_name = c.getString(c.getColumnIndex(TABLE_COLUM_MODEL_NAME));
            info.years_name = c.getString(c.getColumnIndex(TABLE_COLUM_YEARS_NAME));
            info.brand_num = c.getString(c.getColumnIndex(TABLE_COLUM_BRAND_NUM));
            info.model_num = c.getString(c.getColumnIndex(TABLE_COLUM_MODEL_NUM));
            info.years_num = c.getString(c.getColumnIndex(TABLE_COLUM_YEARS_NUM));
            info.country_code = c.getString(c.getColumnIndex(TABLE_COLUM_COUNTRY_CODE));
            info.createTime = c.getLong(c.getColumnIndex(TABLE_COLUM_CREATE_TIME));

            items.add(info);
        }

        c.close();
        mDB.close();
        mDB = null;

        return items;
    }

    /**
     * getReadableDatabase normally returns the same writable database, which the delete statement
     * needs.
     */
    public void deleteAll(){
        if(mDB==null) {
            mDB = getReadableDatabase();
        }
        String sql = String.format("delete from %s",TABLENAME);
        mDB.execSQL(sql);
        mDB.close();
        mDB = null;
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
    public boolean isContain(String composeId){
        if(mDB==null) {
            mDB = getReadableDatabase();
        }
        // limit 1 means at most one row is stepped through, whatever the number of duplicates.
        String sql = String.format("select * from %s where %s=? limit 1",TABLENAME,TABLE_COLUM_COMPOSE_ID);
        Cursor c = mDB.rawQuery(sql,new String[]{String.valueOf(composeId)});
        boolean isContain = false;
        while(c.moveToNext()){
            isContain = true;
        }
        c.close();
        mDB.close();
        mDB = null;
        return isContain;
    }
}
