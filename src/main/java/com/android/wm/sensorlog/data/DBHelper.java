/*
 * Keeps two SQLite tables, users and logs, and gives the rest of the app one method per query or
 * change. A log is inserted as NEW, can later be marked UPLOADED by id, and is joined to its user
 * through logs.uid. That column is not declared as a foreign key, so a log may point at no user.
 * Each method opens the shared database on demand through SQLiteOpenHelper, and returned cursors
 * are left to the caller to close.
 */
package com.android.wm.sensorlog.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the registered users and the event logs cut from the sensor data.
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * These are the values of logs.status: addLog writes STATUS_NEW, setUploaded writes
	 * STATUS_UPLOADED, and the two status queries filter on them.
	 */
	public static final String STATUS_NEW = "NEW";
	public static final String STATUS_UPLOADED = "UPLOADED";

	private static final String DB_NAME = "sensorlog.db";
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade instead of onCreate on databases that
	 * already exist.
	 */
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// nick is UNIQUE, so inserting a taken nick makes insert return -1, and checkFreeNick lets
		// callers test first. sex, age and email are stored as the text they are given.
		db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, nick TEXT NOT NULL UNIQUE, sex TEXT, age TEXT, email TEXT)");
		// duration is text, and callers pass milliseconds such as "30000". status is set only by
		// addLog and setUploaded.
		db.execSQL("CREATE TABLE logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, filename TEXT, duration TEXT, activity TEXT, comment TEXT, status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only one version so far
	}

	public Cursor getNicks() {
		return getReadableDatabase().rawQuery("SELECT _id, nick FROM users ORDER BY _id", null);
	}

	public boolean checkFreeNick(String nick) {
		// True when no row has exactly this nick; SQLite's default comparison is case-sensitive,
		// so "Ann" is free when "ann" exists.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "users", "nick = ?", new String[] { nick }) == 0;
	}

	/**
	 * Returns the new row id, or -1 when the insert fails, for example on a duplicate nick.
	 */
	public long addUser(String nick, String sex, String age, String email) {
		ContentValues values = new ContentValues();
		values.put("nick", nick);
		values.put("sex", sex);
		values.put("age", age);
		values.put("email", email);
		return getWritableDatabase().insert("users", null, values);
	}

	/**
	 * uid is not checked against users. The tests store -1, and that log still appears, with a
	 * null nick from the join.
	 */
	public long addLog(long uid, String filename, String duration, String activity, String comment) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("filename", filename);
		values.put("duration", duration);
		values.put("activity", activity);
		values.put("comment", comment);
		values.put("status", STATUS_NEW);
		return getWritableDatabase().insert("logs", null, values);
	}

	/** Every log with its user's nick; a log whose user is unknown keeps a null nick. */
	public Cursor getLogs() {
		return getReadableDatabase().rawQuery("SELECT logs._id, filename, duration, nick, activity, comment, status"
				+ " FROM logs LEFT JOIN users ON logs.uid = users._id ORDER BY logs._id", null);
	}

	public Cursor getUploadedLogs() {
		// Returns the id and filename of each UPLOADED log; there is no ORDER BY, so the order is
		// not fixed.
		return getReadableDatabase().rawQuery("SELECT _id, filename FROM logs WHERE status = ?", new String[] { STATUS_UPLOADED });
	}

	/** The logs still to upload, each with its user's nick, sex, age and email. */
	public Cursor getNewLogs() {
		// UploaderService reads these columns by index, so their order must stay: 0 id, 1
		// filename, 2 duration, 3 activity, 4 comment, then 5 to 8 for nick, sex, age and email.
		return getReadableDatabase().rawQuery("SELECT logs._id, filename, duration, activity, comment, nick, sex, age, email"
				+ " FROM logs LEFT JOIN users ON logs.uid = users._id WHERE status = ? ORDER BY logs._id", new String[] { STATUS_NEW });
	}

	public String getLogFilename(long id) {
		// stringForQuery throws SQLiteDoneException when no log has this id.
		return DatabaseUtils.stringForQuery(getReadableDatabase(), "SELECT filename FROM logs WHERE _id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * An unknown id updates no row and raises nothing.
	 */
	public void setUploaded(long id) {
		ContentValues values = new ContentValues();
		values.put("status", STATUS_UPLOADED);
		getWritableDatabase().update("logs", values, "_id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Deletes only the database row; the log file on external storage is left to the caller.
	 */
	public void deleteLog(long id) {
		getWritableDatabase().delete("logs", "_id = ?", new String[] { String.valueOf(id) });
	}
}
