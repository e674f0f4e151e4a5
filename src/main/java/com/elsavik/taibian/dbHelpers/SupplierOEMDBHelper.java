/*
 * Keeps pairs of OEM and supplier, each with a country code and a create time in milliseconds, in
 * supplier_oem_table inside a per-device database file whose name getDbFileName derives from a
 * serial number. insert first asks isContainSupplier whether the supplier and OEM pair already has
 * a row; if so it only refreshes that row's time through update, otherwise it adds a row stamped
 * with the current time. Readers return rows newest create time first, either all of them or,
 * through getItemsByCreateTime, in pages of up to 20 older than a given time. Connections are
 * cached in mDB, opened on demand and closed by every path except insert's new-row path.
 */
package com.elsavik.taibian.dbHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elsavik.taibian.dataModels.SupplierOemInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SupplierOEMDBHelper extends SQLiteOpenHelper {

	private final String TABLENAME = "supplier_oem_table";
	/**
	 * Version 1 with an empty onUpgrade, so a new number only updates the version stored in the
	 * file.
	 */
	private static Integer Version = 1;

	final private String TABLE_COLUM_ID = "id";
	final private String TABLE_COLUM_OEM = "oem";
	final private String TABLE_COLUM_SUPPLIER = "supplier";
	final private String TABLE_COLUM_COUNTRY_CODE = "country_code";
	final private String TABLE_COLUM_CREATE_TIME = "create_time";
	  
	/**
	 * Null means no open connection; isContainSupplier always closes it, so insert reopens one
	 * afterwards.
	 */
	private SQLiteDatabase mDB = null;

	public SupplierOEMDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
		int version) {
		super(context, name, factory, version);
	}
	
	public SupplierOEMDBHelper(Context context, String name, int version){
		this(context, name, null, version);
	}

	public SupplierOEMDBHelper(Context context, String name){
		this(context, name, Version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSQL());
	}

	private String createTableSQL() {
		StringBuilder sql = new StringBuilder(" Create table if not exists ").append(TABLENAME).append("(");
		sql.append(TABLE_COLUM_ID).append(" integer primary key autoincrement,");
		sql.append(TABLE_COLUM_OEM).append(" varchar(50),");
		sql.append(TABLE_COLUM_SUPPLIER).append(" varchar(50),");
		sql.append(TABLE_COLUM_COUNTRY_CODE).append(" varchar(50),");
		// bigint gives INTEGER affinity, holding the epoch milliseconds taken from Calendar.
		sql.append(TABLE_COLUM_CREATE_TIME).append(" bigint");
		sql.append(")");
		
		return sql.toString();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	/**
	 * The create time is taken here, not from info.createTime, so that field is ignored on insert.
	 */
	public void insert(SupplierOemInfo info) {
		if(isContainSupplier(info)){
			update(info);
			return;
		}
		if (mDB == null)
			mDB = getWritableDatabase();

		Calendar calendar = Calendar.getInstance();
		// getTimeInMillis gives milliseconds since the epoch for the current moment, independent
		// of the time zone.
		long createTime = calendar.getTimeInMillis();

		ContentValues values = new ContentValues();
		values.put(TABLE_COLUM_OEM, info.oem);
		values.put(TABLE_COLUM_SUPPLIER, info.supplier);
		values.put(TABLE_COLUM_COUNTRY_CODE, info.country_code);
		values.put(TABLE_COLUM_CREATE_TIME, createTime);

		mDB.insert(TABLENAME, null, values);			
	}

	/**
	 * Only create_time changes, so country_code keeps its first stored value even when info
	 * carries a new one; rows are matched on both the OEM and the supplier text.
	 */
	public void update(SupplierOemInfo info) {
		if (mDB == null)
			mDB = getWritableDatabase();

		// Only the create time of this supplier's row with this OEM is refreshed
		Calendar calendar = Calendar.getInstance();
		long createTime = calendar.getTimeInMillis();
		String oem = info.oem;

		ContentValues values = new ContentValues();
		values.put(TABLE_COLUM_CREATE_TIME, createTime);
		// The same OEM under another supplier keeps its time, so no two rows share one and the
		// pages of getItemsByCreateTime lose none.
		mDB.update(TABLENAME, values, TABLE_COLUM_OEM + "=? and " + TABLE_COLUM_SUPPLIER + "=?",
				new String[]{oem, String.valueOf(info.supplier)});

		mDB.close();
		mDB = null;
	}

	public void closeDB(){
		if(mDB != null) {
			mDB.close();
			mDB = null;
		}
	}

	/**
	 * Removes every row for this supplier, across all its OEMs, not a single pair.
	 */
	public void deleteItem(String supplier) {
		if (mDB == null)
			mDB = getWritableDatabase();
		mDB.delete(TABLENAME, TABLE_COLUM_SUPPLIER + "=?", new String[]{supplier});
		mDB.close();
		mDB = null;
	}

	public List<SupplierOemInfo> getAllItems(){
		if (mDB == null)
			mDB = getReadableDatabase();

		List<SupplierOemInfo> result = new ArrayList<>();
		String sql = String.format("select * from %s order by create_time desc", TABLENAME);

		Cursor cursor = mDB.rawQuery(sql, null);
		while (cursor.moveToNext()){
			SupplierOemInfo info = new SupplierOemInfo();
			info.oem = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_OEM));
			info.supplier = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_SUPPLIER));
			info.country_code = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_COUNTRY_CODE));
			info.createTime = cursor.getLong(cursor.getColumnIndex(TABLE_COLUM_CREATE_TIME));

			result.add(info);
		}

		cursor.close();
		mDB.close();
		mDB = null;

		return result;
	}

	/**
	 * Pages backwards in time, returning at most 20 rows with create_time strictly below
	 * oltCreateTime, newest first. Long.MAX_VALUE gives the first page, and the createTime of a
	 * page's last row gives the next one: a page ending at 1000 leads to rows below 1000. An empty
	 * list means no older rows remain.
	 */
	public  List<SupplierOemInfo>  getItemsByCreateTime(long oltCreateTime){
		if (mDB == null)
			mDB = getReadableDatabase();

		List<SupplierOemInfo> result = new ArrayList<>();
		// oltCreateTime is a long written by %d straight into the SQL text, so no bind argument is
		// needed.
		String sql = String.format("select * from %s where create_time <%d order by create_time desc limit 20",
				TABLENAME, oltCreateTime);

		Cursor cursor = mDB.rawQuery(sql, null);
		while (cursor.moveToNext()){
			SupplierOemInfo info = new SupplierOemInfo();
			info.oem = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_OEM));
			info.supplier = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_SUPPLIER));
			info.country_code = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_COUNTRY_CODE));
			info.createTime = cursor.getLong(cursor.getColumnIndex(TABLE_COLUM_CREATE_TIME));

			result.add(info);
		}

		cursor.close();
		mDB.close();
		mDB = null;

		return result;
	}

	/**
	 * Counts by walking every row of a SELECT * cursor; an empty table gives 0.
	 */
	public int getCount() {
		int result = 0;

		if (mDB == null)
			mDB = getReadableDatabase();

		String sql = String.format("select * from %s", TABLENAME);
		Cursor cursor = mDB.rawQuery(sql, null);
		while (cursor.moveToNext()){
			result++;
		}

		cursor.close();
		mDB.close();
		mDB = null;
		return result;
	}

	/**
	 * String.valueOf turns a null supplier or oem into the text "null", and the query then
	 * compares against that text. Only the first match matters, so limit 1 and the break stop
	 * after one row.
	 */
	public boolean isContainSupplier(SupplierOemInfo info){
		boolean result = false;

		if (mDB == null)
			mDB = getReadableDatabase();

		String sql = String.format("select * from %s where supplier=? and oem=? limit 1", TABLENAME);
		Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(info.supplier), String.valueOf(info.oem)});
		while (cursor.moveToNext()){
			result = true;
			break;
		}

		cursor.close();
		mDB.close();
		mDB = null;
		return result;
	}

	/**
	 * The DELETE runs on the connection from getReadableDatabase, which SQLiteOpenHelper normally
	 * opens writable as well.
	 */
	public void deleteAll() {
		if (mDB == null)
			mDB = getReadableDatabase();

		String sql = String.format("delete from %s", TABLENAME);
		mDB.execSQL(sql);
		mDB.close();
		mDB = null;
	}

	/**
	 * Example: serial "A1" gives "A1_supplier_oem.db". The serial is used as is, so it must be
	 * valid inside a file name.
	 */
	public static String getDbFileName(String deveiceSN){
		return String.format("%s_supplier_oem.db", deveiceSN);
	}
}
