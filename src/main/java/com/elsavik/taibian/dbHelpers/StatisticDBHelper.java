/*
 * Stores StatisticInfo records in one SQLite table, statistic_table, with one column per record
 * field plus an autoincrement id. All three constructors pass through to SQLiteOpenHelper, and the
 * shortest one supplies the class-wide schema version 2. Each data method opens a connection into
 * the shared mDB field when none is cached. Update, deleteItem, deleteAll, getAllItems and
 * getCount close it and reset the field to null before returning, while insert leaves it open so
 * that a run of inserts reuses one connection until closeDB or another method closes it. Rows are
 * matched on itemId rather than on the id key, and are read back newest first by time_stamp.
 */
package com.elsavik.taibian.dbHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elsavik.taibian.dataModels.StatisticInfo;

import java.util.ArrayList;
import java.util.List;

public class StatisticDBHelper extends SQLiteOpenHelper {
	
	private final String TABLENAME = "statistic_table";
	/**
	 * Schema version used by the two-argument constructor. SQLiteOpenHelper compares it with the
	 * version stored in the file and calls onUpgrade when it is higher, and onUpgrade does nothing
	 * here, so raising this number alone does not change the table.
	 */
	private static Integer Version = 2;
	
	/**
	 * Column names are shared by createTableSQL, the ContentValues keys and the cursor lookups, so
	 * a rename must match in all three; getAllItems also spells time_stamp literally in its ORDER
	 * BY.
	 */
	final private String TABLE_COLUM_ID = "id";
	final private String TABLE_COLUM_ITEM_ID= "itemId";
	final private String TABLE_COLUM_SN = "sn";
	final private String TABLE_COLUM_HANDEL_MODE = "handel_mode";
	final private String TABLE_COLUM_IDWM = "idwm";
	final private String TABLE_COLUM_MARKET = "market";
	final private String TABLE_COLUM_CAR_CODE = "car_code";
	final private String TABLE_COLUM_OEM = "oem";
	final private String TABLE_COLUM_TIME = "time";
	final private String TABLE_COLUM_TIME_STAMP = "time_stamp";
	final private String TABLE_COLUM_IS_SUBMIT = "is_submit";
	final private String TABLE_COLUM_IS_OEM = "is_oem";
	final private String TABLE_COLUM_TITLE1 = "title1";
	final private String TABLE_COLUM_TITLE2 = "title2";
	final private String TABLE_COLUM_MCU_VER = "mcu_ver";
	final private String TABLE_COLUM_DATA_VER = "data_ver";
	final private String TABLE_COLUM_APP_VER = "app_ver";
	
	/**
	 * Null means no connection is held; each data method opens one on demand, and most of them
	 * close it again and set this back to null.
	 */
	private SQLiteDatabase mDB = null;
	  
	/**
	 * Hands everything to SQLiteOpenHelper; the file is not opened or created until the first
	 * getWritableDatabase or getReadableDatabase call.
	 */
	public StatisticDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
		int version) {
		super(context, name, factory, version);
	}
	
	public StatisticDBHelper(Context context, String name, int version){
		this(context, name, null, version);
	}

	/**
	 * Uses the class Version, auto-unboxed from Integer to int, with no cursor factory.
	 */
	public StatisticDBHelper(Context context, String name){
		this(context, name, Version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the file has no version yet, so later edits to
		// createTableSQL never reach a file that already holds the table.
		db.execSQL(createTableSQL());
	}

	/**
	 * Column types follow SQLite affinity rules: varchar(50) gets TEXT affinity with no length
	 * limit, int gets INTEGER, and long gets NUMERIC. The last column, time, carries no trailing
	 * comma, so a new column goes before it or needs a comma added.
	 */
	private String createTableSQL() {
		StringBuilder sql = new StringBuilder(" Create table if not exists ").append(TABLENAME).append("(");
		// SQLite fills id on insert; no method here writes or reads it.
		sql.append(TABLE_COLUM_ID).append(" integer primary key autoincrement,");
		sql.append(TABLE_COLUM_ITEM_ID).append(" varchar(50),");
		sql.append(TABLE_COLUM_SN).append(" varchar(50),");
		sql.append(TABLE_COLUM_HANDEL_MODE).append(" int,");
		sql.append(TABLE_COLUM_IDWM).append(" int,");
		sql.append(TABLE_COLUM_MARKET).append(" varchar(50),");
		sql.append(TABLE_COLUM_CAR_CODE).append(" varchar(50),");
		sql.append(TABLE_COLUM_OEM).append(" varchar(50),");
		sql.append(TABLE_COLUM_TIME_STAMP).append(" long,");
		sql.append(TABLE_COLUM_IS_OEM).append(" int,");
		sql.append(TABLE_COLUM_IS_SUBMIT).append(" int,");
		sql.append(TABLE_COLUM_TITLE1).append(" varchar(100),");
		sql.append(TABLE_COLUM_TITLE2).append(" varchar(100),");
		sql.append(TABLE_COLUM_MCU_VER).append(" varchar(50),");
		sql.append(TABLE_COLUM_DATA_VER).append(" varchar(50),");
		sql.append(TABLE_COLUM_APP_VER).append(" varchar(50),");
		sql.append(TABLE_COLUM_TIME).append(" varchar(50)");
		sql.append(")");
		
		return sql.toString();
	}

	/**
	 * Left empty, so opening a file at an older version only stores the new version number, and
	 * the columns stay as onCreate first made them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	/**
	 * Writes every field except id as a new row, so a repeated itemId gives a second row rather
	 * than replacing the first. The connection stays cached in mDB for the next call.
	 */
	public void insert(StatisticInfo info) {
		if (mDB == null)
			mDB = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(TABLE_COLUM_ITEM_ID, info.itemId);
		values.put(TABLE_COLUM_SN, info.sn);
		values.put(TABLE_COLUM_HANDEL_MODE, info.handel_mode);
		values.put(TABLE_COLUM_IDWM, info.idwm);
		values.put(TABLE_COLUM_MARKET, info.market);
		values.put(TABLE_COLUM_CAR_CODE, info.car_code);
		values.put(TABLE_COLUM_OEM, info.oem);
		
		values.put(TABLE_COLUM_TIME, info.time);
		values.put(TABLE_COLUM_IS_SUBMIT, info.isSubmit);
		values.put(TABLE_COLUM_IS_OEM, info.isOEM);
		
		values.put(TABLE_COLUM_TITLE1, info.title1);
		values.put(TABLE_COLUM_TITLE2, info.title2);
		values.put(TABLE_COLUM_MCU_VER, info.mcuVer);
		values.put(TABLE_COLUM_DATA_VER, info.dataVer);
		values.put(TABLE_COLUM_APP_VER, info.appVer);
		values.put(TABLE_COLUM_TIME_STAMP, info.timeStamp);
		
		mDB.insert(TABLENAME, null, values);			
	}

	/**
	 * Rewrites all columns of every row whose itemId equals info.itemId: two rows sharing an
	 * itemId both take the same values, and no match changes nothing and adds no row.
	 */
	public void update(StatisticInfo info) {
		if (mDB == null)
			mDB = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(TABLE_COLUM_ITEM_ID, info.itemId);
		values.put(TABLE_COLUM_SN, info.sn);
		values.put(TABLE_COLUM_HANDEL_MODE, info.handel_mode);
		values.put(TABLE_COLUM_IDWM, info.idwm);
		values.put(TABLE_COLUM_MARKET, info.market);
		values.put(TABLE_COLUM_CAR_CODE, info.car_code);
		values.put(TABLE_COLUM_OEM, info.oem);

		values.put(TABLE_COLUM_TIME, info.time);
		values.put(TABLE_COLUM_IS_SUBMIT, info.isSubmit);
		values.put(TABLE_COLUM_IS_OEM, info.isOEM);

		values.put(TABLE_COLUM_TITLE1, info.title1);
		values.put(TABLE_COLUM_TITLE2, info.title2);
		values.put(TABLE_COLUM_MCU_VER, info.mcuVer);
		values.put(TABLE_COLUM_DATA_VER, info.dataVer);
		values.put(TABLE_COLUM_APP_VER, info.appVer);
		values.put(TABLE_COLUM_TIME_STAMP, info.timeStamp);

		mDB.update(TABLENAME, values, TABLE_COLUM_ITEM_ID + "=?", new String[]{info.itemId});
		// Clearing mDB after close makes the next call open a fresh connection instead of using a
		// closed one.
		mDB.close();
		mDB = null;
	}

	/**
	 * Releases the connection that insert leaves open; does nothing when none is held.
	 */
	public void closeDB(){
		if(mDB != null) {
			mDB.close();
			mDB = null;
		}
	}

	/**
	 * Removes every row carrying this itemId, which may be none or several.
	 */
	public void deleteItem(String itemId) {
		if (mDB == null)
			mDB = getWritableDatabase();
		mDB.delete(TABLENAME, TABLE_COLUM_ITEM_ID + "=?", new String[]{itemId});
		mDB.close();
		mDB = null;
	}
	
	public void deleteAll() {
		if (mDB == null)
			mDB = getWritableDatabase();
		// A DELETE without WHERE empties the table but keeps it, and because id is AUTOINCREMENT,
		// new ids continue from the highest one ever used.
		String sql = String.format("delete from %s", TABLENAME);
		mDB.execSQL(sql);
		mDB.close();
		mDB = null;
	}

	/**
	 * Builds a new StatisticInfo per row, newest time_stamp first; an empty table gives an empty
	 * list. Columns are found by name, so their order in the table does not matter.
	 */
	public List<StatisticInfo> getAllItems(){
		if (mDB == null)
			mDB = getReadableDatabase();

		List<StatisticInfo> result = new ArrayList<>();

		// Rows with equal time_stamp come back in no fixed order.
		String sql = String.format("select * from %s order by time_stamp desc", TABLENAME);
		Cursor cursor = mDB.rawQuery(sql, null);
		while (cursor.moveToNext()){
			StatisticInfo info = new StatisticInfo();
			info.itemId = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_ITEM_ID));
			
			info.sn = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_SN));
			info.handel_mode = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_HANDEL_MODE));
			info.idwm = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_IDWM));

			info.market = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_MARKET));
			info.car_code = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_CAR_CODE));
			info.oem = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_OEM));
			
			info.time = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_TIME));
			info.timeStamp = cursor.getLong(cursor.getColumnIndex(TABLE_COLUM_TIME_STAMP));
			info.isOEM = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_IS_OEM));
			info.isSubmit = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_IS_SUBMIT));
			
			info.title1 = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_TITLE1));
			info.title2 = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_TITLE2));
			info.mcuVer = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_MCU_VER));
			info.dataVer = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_DATA_VER));
			info.appVer = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_APP_VER));
			result.add(info);
		}

		// The cursor is closed before the connection it reads from.
		cursor.close();
		mDB.close();
		mDB = null;

		return result;
	}

	/**
	 * Counts rows by stepping a SELECT * cursor through the whole table, so an empty table gives
	 * 0.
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
}
