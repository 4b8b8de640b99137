/*
 * Wraps the app's SQLite database of five tables: smoking log, targets, wish items, smoking
 * reasons and quit reasons. The constructor only creates the open helper, so open() must run
 * before any insert, update, query, delete or command, and close() after. On first open the helper
 * creates every table; when the stored version differs it drops all five and recreates them,
 * losing their rows. Update and delete address a row by its _id.
 */
package com.drarevan.mysmoklog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDBAdapter {
	
	// database constants
	private static final String DATABASE_NAME = "mySmokLog.db";
	private static final String DATABASE_TABLE_SMOKE_LOG = "smokinglogtable";
	private static final String DATABASE_TABLE_TARGET = "targettable";
	private static final String DATABASE_TABLE_WISH_ITEM = "wishitemtable";
	private static final String DATABASE_TABLE_SMOKING_REASON = "smokingreasontable";
	private static final String DATABASE_TABLE_QUIT_SMOKING_REASON = "quitsmokingreasontable";
	/**
	 * Raising this number triggers onUpgrade on the next open, which wipes all tables.
	 */
	private static final int DATABASE_VERSION = 1;
	
	// Variable to hold the database instance
	private SQLiteDatabase db;
	// Context of the application using the database.
	private final Context context;
	// Database open/upgrade helper
	private myDbHelper dbHelper;
	

	public MyDBAdapter(Context _context) {
		context = _context;
		dbHelper = new myDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * getWritableDatabase creates the file and runs onCreate the first time, and throws if the
	 * database cannot be opened.
	 */
	public void open() throws SQLException {
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		db.close();
	}
	
	/**
	 * Returns the new row id, or -1 if SQLite rejects the row; because _id is an integer primary
	 * key, that id is also the row's _id.
	 */
	public long insertRow(String tablename, ContentValues _values)	{
		return db.insert(tablename, null, _values);
	}
	
	// Change an existing row to be equal to new data
	public boolean updateRow(String tablename, long _rowIndex, ContentValues _values) {
		// True when at least one row matched the _id and changed.
		String where = "_id=" + _rowIndex;
		return db.update(tablename, _values, where, null) > 0;
	}

	// Run a raw query
	public Cursor getCursor(String command) {
		// The command must be a complete SQL query, since no selection arguments are bound; the
		// caller closes the returned cursor.
		return db.rawQuery(command, null);
	}

	// Remove a row given its rowID
	public boolean removeEntry(String tablename, long _rowIndex) {
		// True only when a row with that _id existed and was removed.
		return db.delete(tablename, "_id=" + _rowIndex, null) > 0;
	}
	
	/**
	 * For SQL that returns no rows; execSQL throws SQLException on invalid statements.
	 */
	public void runCommand(String command) {
		db.execSQL(command);
	}
	
	// Static Helper class for creating/updating the tables
	private static class myDbHelper extends SQLiteOpenHelper {

		public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(TABLE_SMOKE_LOG_CREATE);
			_db.execSQL(TABLE_TARGET_CREATE);
			_db.execSQL(TABLE_WISH_ITEM_CREATE);
			_db.execSQL(TABLE_SMOKING_REASON_CREATE);
			_db.execSQL(TABLE_QUIT_SMOKING_REASON_CREATE);
		}

		/**
		 * Drops every table before calling onCreate, since the create statements lack IF NOT
		 * EXISTS and would fail on existing tables.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("TaskDBAdapter", "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SMOKE_LOG);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_TARGET);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_WISH_ITEM);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SMOKING_REASON);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_QUIT_SMOKING_REASON);
			onCreate(db);
		}
	}

	// SQL statements to create the tables.
	static final String TABLE_SMOKE_LOG_CREATE = "create table "
			+ DATABASE_TABLE_SMOKE_LOG + " (_id integer primary key, "
			+ "year integer, month integer, day integer, "
			+ "time long, interval long);" ;
	
	static final String TABLE_TARGET_CREATE = "create table "
			+ DATABASE_TABLE_TARGET + " (_id integer primary key, "
			+ "date long, period integer, title text, note text, status integer);" ;
	
	static final String TABLE_WISH_ITEM_CREATE = "create table "
			+ DATABASE_TABLE_WISH_ITEM + " (_id integer primary key, "
			+ "item text, price real, status integer);" ;
	
	static final String TABLE_SMOKING_REASON_CREATE = "create table "
			+ DATABASE_TABLE_SMOKING_REASON + " (_id integer primary key, "
			+ "reason text, total integer);" ;
	
	static final String TABLE_QUIT_SMOKING_REASON_CREATE = "create table "
			+ DATABASE_TABLE_QUIT_SMOKING_REASON + " (_id integer primary key, "
			+ "reason text);" ;
}
