/*
 * Stores vehicle brands in one SQLite table with brand id, number and name columns. Each method
 * opens the cached handle lazily. Reads and deletes close and clear it before returning. insert
 * leaves it open, so consecutive inserts reuse one handle until closeDB or another closing method
 * runs.
 */
package com.elsavik.taibian.dbHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elsavik.taibian.dataModels.BrandInfo;

import java.util.ArrayList;
import java.util.List;

public class BrandDBHelper extends SQLiteOpenHelper {
    private SQLiteDatabase mDB;
    /**
     * Schema version used by the two-argument constructor.
     */
    private static Integer Version = 1;
    private final String TABLENAME = "brand_table";
    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_BRAND_ID = "brand_id";
    private final String TABLE_COLUM_NUM = "brand_num";
    private final String TABLE_COLUM_NAME = "brand_name";

    /**
     * Static so the file name is available before a helper exists.
     */
    public static String getDbFileName() {
        return "brand.db";
    }

    public BrandDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                         int version) {
        super(context, name, factory, version);
    }

    public BrandDBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public BrandDBHelper(Context context, String name) {
        this(context, name, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSQL());
    }

    private String createTableSQL() {
        // All three data columns are text; brand_id is stored as given, not as an integer key.
        String sql = " Create table if not exists " + TABLENAME +
                "(" +
                TABLE_COLUM_ID + " integer primary key autoincrement," +
                TABLE_COLUM_BRAND_ID + " varchar(20)," +
                TABLE_COLUM_NUM + " varchar(20)," +
                TABLE_COLUM_NAME + " varchar(20)" +
                ")";
        return sql;
    }

    /**
     * No duplicate check is made: inserting the same brand twice gives two rows, and isContainName
     * is a separate query.
     */
    public void insert(BrandInfo info) {
        if (mDB == null) {
            mDB = getWritableDatabase();
        }

        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_BRAND_ID, info.brand_id);
        values.put(TABLE_COLUM_NUM, info.brand_num);
        values.put(TABLE_COLUM_NAME, info.brand_name);

        mDB.insert(TABLENAME, null, values);
    }

    public void closeDB() {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }

    public void deleteBrand(String strBrandId) {
        if (mDB == null) {
            mDB = getWritableDatabase();
        }

        // Removes every row with this brand_id, since the column is not unique.
        mDB.delete(TABLENAME, TABLE_COLUM_BRAND_ID + "=?", new String[]{strBrandId});

        mDB.close();
        mDB = null;
    }

    public List<BrandInfo> getAllItems() {

        if (mDB == null) {
            mDB = getReadableDatabase();
        }

        List<BrandInfo> list = new ArrayList<BrandInfo>();

        // There is no ORDER BY, so rows come back in whatever order SQLite returns them; an empty
        // table gives an empty list.
        String sql = String.format("select * from %s", TABLENAME);

        Cursor cursor = mDB.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            BrandInfo info = new BrandInfo();

            info.brand_id = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_BRAND_ID));
            info.brand_num = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_NUM));
            info.brand_name = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_NAME));

            list.add(info);
        }

        cursor.close();
        mDB.close();
        mDB = null;

        return list;
    }

    /**
     * Counts by stepping through every row; an empty table gives 0.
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
     * Compares brand_name exactly with =, so case or spacing differences count as different names.
     */
    public boolean isContainName(String strName) {
        if (mDB == null) {
            mDB = getReadableDatabase();
        }

        String sql = String.format(
                "select * from %s where %s=? limit 1",
                TABLENAME,
                TABLE_COLUM_NAME);
        boolean bContain = false;

        Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(strName)});
        // limit 1 allows at most one row, so the first step settles the answer.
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
     * Upgrades leave the table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
    {

    }
}
