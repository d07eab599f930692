package com.testin.agent.b;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.testin.agent.c.m;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the crash SDK's local store (the SDK's code can't be had): the messages not sent
 * yet, in SQLite, each with the number of tries that failed. A report carries one of them along.
 */
public class c extends SQLiteOpenHelper {

	/** The row that b() gave last. */
	private long last = -1;

	public c(Context context) {
		super(context, "testin_agent.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE report (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, data TEXT,"
				+ " tries INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores a message of kind ("submit" or "exception") with its JSON data.
	 */
	public void a(String kind, String data) {
		execute("INSERT INTO report (kind, data) VALUES (?, ?)", kind, data);
	}

	/**
	 * The stored message tried least often, the oldest of those; null when none is stored.
	 */
	public m b() {
		Cursor cursor = getWritableDatabase().rawQuery("SELECT _id, kind, data FROM report ORDER BY tries, _id LIMIT 1",
				null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			last = cursor.getLong(0);
			m message = new m();
			message.a(cursor.getString(1));
			message.b(new JSONObject(cursor.getString(2)));
			return message;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
			close();
		}
	}

	/**
	 * Deletes a stored message once it is sent; -1 is the one b() gave.
	 */
	public void a(int id) {
		execute("DELETE FROM report WHERE _id = ?", id < 0 ? last : id);
	}

	/**
	 * Counts a failed try of a stored message, which stays for a later report; -1 is the one b()
	 * gave.
	 */
	public void b(int id) {
		execute("UPDATE report SET tries = tries + 1 WHERE _id = ?", id < 0 ? last : id);
	}

	private void execute(String sql, Object... args) {
		try {
			getWritableDatabase().execSQL(sql, args);
		} finally {
			close();
		}
	}
}
