/*
 * Keeps StatisticInfo records in the table statistic2_table, using the columns of
 * StatisticDBHelper plus sensorHw (int) and idString (varchar(200)), so those two fields are
 * stored and read back as well. Construction only gives the file name and version, 2 by default,
 * to SQLiteOpenHelper, and onCreate builds the table the first time a connection is opened. Each
 * operation opens a connection into mDB if none is cached. Every method except insert closes that
 * connection and clears the field on the way out, and closeDB ends what insert left open. Update
 * and delete find rows by itemId, and getAllItems sorts by time_stamp with the newest first.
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

public class StatisticDBHelper2 extends SQLiteOpenHelper {
	
	/**
	 * Differs from the StatisticDBHelper table name, so both tables can exist in one database file
	 * without clashing.
	 */
	private final String TABLENAME = "statistic2_table";
	/**
	 * Default schema version for the two-argument constructor; because onUpgrade is empty, raising
	 * it changes only the number stored in the file.
	 */
	private static Integer Version = 2;
	
	/**
	 * Column names used in the CREATE statement, the ContentValues keys and the cursor lookups;
	 * sensorHw and idString are camelCase, unlike the rest, and every query must spell them this
	 * way.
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
	final private String TABLE_COLUM_SENSOR_HW = "sensorHw";
	final private String TABLE_COLUM_ID_STRING = "idString";
	
	/**
	 * Cached connection, null when none is open; insert leaves it set, and the other data methods
	 * close it and reset it.
	 */
	private SQLiteDatabase mDB = null;
	  
	/**
	 * Passing a null factory, as the shorter constructors do, makes SQLite use its default cursor
	 * class.
	 */
	public StatisticDBHelper2(Context context, String name, SQLiteDatabase.CursorFactory factory,
		int version) {
		super(context, name, factory, version);
	}
	
	public StatisticDBHelper2(Context context, String name, int version){
		this(context, name, null, version);
	}

	/**
	 * Takes the schema version from the static Version field, unboxed to int.
	 */
	public StatisticDBHelper2(Context context, String name){
		this(context, name, Version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only for a file with no stored version, so a file that already has statistic2_table
		// keeps its columns even if createTableSQL changes.
		db.execSQL(createTableSQL());
	}

	/**
	 * SQLite does not enforce varchar lengths, so idString values longer than 200 characters are
	 * stored whole under TEXT affinity.
	 */
	private String createTableSQL() {
		StringBuilder sql = new StringBuilder(" Create table if not exists ").append(TABLENAME).append("(");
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
		// The two added columns sit before time, which must stay last because it has no comma
		// after it.
		sql.append(TABLE_COLUM_SENSOR_HW).append(" int,");
		sql.append(TABLE_COLUM_ID_STRING).append(" varchar(200),");
		sql.append(TABLE_COLUM_TIME).append(" varchar(50)");
		sql.append(")");
		
		return sql.toString();
	}

	/**
	 * Empty, so an upgrade from an older version only records the new number and touches no table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	/**
	 * Appends a row for info even when its itemId is already present; SQLite assigns id. The
	 * connection is not closed here.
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
		// Update writes the same set of keys, so the StatisticInfo passed to update must carry
		// sensorHw and idString too, or they are overwritten with whatever it holds.
		values.put(TABLE_COLUM_SENSOR_HW, info.sensorHw);
		values.put(TABLE_COLUM_ID_STRING, info.idString);
		
		mDB.insert(TABLENAME, null, values);			
	}

	/**
	 * Overwrites every column except id in all rows whose itemId matches; when nothing matches,
	 * the table is left unchanged and no row is inserted.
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
		values.put(TABLE_COLUM_SENSOR_HW, info.sensorHw);
		values.put(TABLE_COLUM_ID_STRING, info.idString);

		// itemId is bound as an argument rather than pasted into the SQL text, so quotes in it
		// need no escaping.
		mDB.update(TABLENAME, values, TABLE_COLUM_ITEM_ID + "=?", new String[]{info.itemId});
		mDB.close();
		mDB = null;
	}

	/**
	 * Closes the connection that insert keeps open; does nothing when mDB is already null.
	 */
	public void closeDB(){
		if(mDB != null) {
			mDB.close();
			mDB = null;
		}
	}

	/**
	 * Deletes all rows with this itemId in one statement, then drops the connection.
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
		// Empties the table without dropping it; AUTOINCREMENT ids do not restart afterwards.
		String sql = String.format("delete from %s", TABLENAME);
		mDB.execSQL(sql);
		mDB.close();
		mDB = null;
	}

	/**
	 * Returns one StatisticInfo per row, newest time_stamp first, or an empty list for an empty
	 * table.
	 */
	public List<StatisticInfo> getAllItems(){
		if (mDB == null)
			mDB = getReadableDatabase();

		List<StatisticInfo> result = new ArrayList<>();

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
			// sensorHw is read back as an int and idString as text, matching their column types.
			info.sensorHw = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_SENSOR_HW));
			info.idString = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_ID_STRING));
			result.add(info);
		}

		// The cursor is closed first, then the connection, and mDB is cleared so that later calls
		// reopen it.
		cursor.close();
		mDB.close();
		mDB = null;

		return result;
	}

	/**
	 * Steps through a full SELECT * cursor and counts the rows, giving 0 for an empty table.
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
