/*
 * Keeps a registry from model class to helper class, filled by registerDB and read by the static
 * save, update and delete calls, which build a new helper for each call. Building a helper reads
 * the model's fields, takes a reference to the shared connection and creates the table if it is
 * missing. The application's onCreate must have run and the model must be registered before any of
 * this. Instance methods query, update and deleteAll act only on the rows of the helper's user.
 */
package com.obtazo.library.abs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One table per helper in the application's database (AbsApplication.getDB_NAME()), with a column
 * for each public non-static field of the model. The row id is the model's uid. Rows saved through
 * a helper made with a user name are seen only by helpers of that user.
 *
 * Every helper holds one reference to the one shared connection; close() gives it back, and the
 * connection closes when the last helper does.
 */
public abstract class AbsDbHelper<T> {

	/**
	 * Autoincrement primary key; models see it through their uid field.
	 */
	private static final String COLUMN_ID = "_id";
	/**
	 * Holds the user name of the helper that wrote the row.
	 */
	private static final String COLUMN_USER = "byUser";
	private static final String FIELD_UID = "uid";

	/**
	 * Reads and writes lock the map itself; registering the same model again replaces the earlier
	 * helper class.
	 */
	private static final Map<Class<?>, Class<? extends AbsDbHelper<?>>> helpers = new HashMap<Class<?>, Class<? extends AbsDbHelper<?>>>();
	/**
	 * Reads and writes of this connection hold the class lock, taken by the static synchronized
	 * openDatabase and by close.
	 */
	private static SQLiteDatabase sDatabase;

	private final String byUser;
	private final Class<T> modelClass;
	/**
	 * The table's columns in getFields order; uid and fields whose type columnType rejects are
	 * left out.
	 */
	private final List<Field> fields = new ArrayList<Field>();
	/**
	 * This helper's reference to sDatabase; null after close, so the helper must not be used after
	 * that.
	 */
	private SQLiteDatabase db;

	public AbsDbHelper() {
		this("");
	}

	@SuppressWarnings("unchecked")
	public AbsDbHelper(String byUser) {
		// A null user becomes "", so it shares rows with the no-argument constructor.
		this.byUser = byUser == null ? "" : byUser;
		// The subclass must extend AbsDbHelper directly with a concrete model type, or this cast
		// fails.
		modelClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		for (Field field : modelClass.getFields()) {
			// Example: public String url, int count and List tags give the columns url TEXT and
			// count INTEGER; tags is skipped.
			if (!Modifier.isStatic(field.getModifiers()) && !FIELD_UID.equals(field.getName())
					&& columnType(field.getType()) != null) {
				fields.add(field);
			}
		}
		db = openDatabase();
		// createTable uses db, so the connection must be opened first.
		createTable();
	}

	protected abstract String getTabName();

	public static void registerDB(Class<?> model, Class<? extends AbsDbHelper<?>> helper) {
		synchronized (helpers) {
			helpers.put(model, helper);
		}
	}

	/**
	 * Inserts the model and returns its row id. closeAfter: true closes the helper once the row is
	 * written.
	 */
	public static long saveDBModel(Object model, boolean closeAfter) {
		// helperFor uses the no-argument constructor, so these static calls always write under
		// user "".
		AbsDbHelper<Object> helper = helperFor(model);
		try {
			// Only the new row id is returned; the model's uid is not set.
			return helper.insert(model);
		} finally {
			if (closeAfter) {
				helper.close();
			}
		}
	}

	/**
	 * Writes the model into the row whose id is its uid. closeAfter as in saveDBModel.
	 */
	public static void updateDBModel(Object model, boolean closeAfter) {
		AbsDbHelper<Object> helper = helperFor(model);
		try {
			// The row is matched by _id alone, and toValues also sets byUser to "". A null uid
			// becomes "null", which matches no row.
			helper.db.update(helper.getTabName(), helper.toValues(model), COLUMN_ID + "=?",
					new String[] { uidOf(model) });
		} finally {
			if (closeAfter) {
				helper.close();
			}
		}
	}

	public static void deleteDBModel(Object model) {
		AbsDbHelper<Object> helper = helperFor(model);
		try {
			helper.db.delete(helper.getTabName(), COLUMN_ID + "=?", new String[] { uidOf(model) });
		} finally {
			// Delete always closes its helper, whatever the caller wants.
			helper.close();
		}
	}

	public List<T> query() {
		List<T> list = new ArrayList<T>();
		// Rows come back in ascending _id order.
		Cursor cursor = db.query(getTabName(), null, COLUMN_USER + "=?", new String[] { byUser }, null, null,
				COLUMN_ID);
		try {
			while (cursor.moveToNext()) {
				list.add(fromCursor(cursor));
			}
		} finally {
			// The cursor is closed even when fromCursor throws.
			cursor.close();
		}
		return list;
	}

	/**
	 * Sets one column in every row of this helper's user.
	 */
	public void update(String column, Object value) {
		ContentValues values = new ContentValues();
		putValue(values, column, value);
		db.update(getTabName(), values, COLUMN_USER + "=?", new String[] { byUser });
	}

	public void deleteAll() {
		db.delete(getTabName(), COLUMN_USER + "=?", new String[] { byUser });
	}

	public void close() {
		// Same lock as openDatabase, so releasing and reopening never interleave.
		synchronized (AbsDbHelper.class) {
			if (db != null) {
				// Releases this helper's reference; the connection closes only when the count
				// reaches zero.
				db.close();
				// Nulling makes a second close do nothing.
				db = null;
			}
		}
	}

	private long insert(Object model) {
		return db.insert(getTabName(), null, toValues(model));
	}

	@SuppressWarnings("unchecked")
	private static AbsDbHelper<Object> helperFor(Object model) {
		Class<? extends AbsDbHelper<?>> helperClass;
		synchronized (helpers) {
			// The lookup uses the exact runtime class, so a subclass of a registered model is not
			// found.
			helperClass = helpers.get(model.getClass());
		}
		if (helperClass == null) {
			throw new IllegalStateException("no table registered for " + model.getClass().getName());
		}
		try {
			return (AbsDbHelper<Object>) helperClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String uidOf(Object model) {
		try {
			// uid must be a public field; any type is turned into text.
			return String.valueOf(model.getClass().getField(FIELD_UID).get(model));
		} catch (Exception e) {
			throw new IllegalArgumentException(model.getClass().getName() + " has no uid", e);
		}
	}

	private static synchronized SQLiteDatabase openDatabase() {
		AbsApplication app = AbsApplication.instance;
		// a new application may keep its data elsewhere
		if (sDatabase == null || !sDatabase.isOpen()
				|| !sDatabase.getPath().equals(app.getDatabasePath(app.getDB_NAME()).getPath())) {
			// A fresh open starts with one reference, owned by this helper; the else branch adds
			// one for each later helper.
			sDatabase = app.openOrCreateDatabase(app.getDB_NAME(), Context.MODE_PRIVATE, null);
		} else {
			sDatabase.acquireReference();
		}
		return sDatabase;
	}

	private void createTable() {
		// Example for a table t and DownloadInfo: CREATE TABLE IF NOT EXISTS t (_id INTEGER
		// PRIMARY KEY AUTOINCREMENT, byUser TEXT, url TEXT, path TEXT). An existing table is left
		// as it is.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTabName()).append(" (")
				.append(COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append(COLUMN_USER).append(" TEXT");
		for (Field field : fields) {
			sql.append(", ").append(field.getName()).append(' ').append(columnType(field.getType()));
		}
		db.execSQL(sql.append(')').toString());
	}

	private static String columnType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		}
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return "REAL";
		}
		// Null means the field is neither stored nor read.
		return null;
	}

	private ContentValues toValues(Object model) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER, byUser);
		try {
			for (Field field : fields) {
				putValue(values, field.getName(), field.get(model));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	private static void putValue(ContentValues values, String column, Object value) {
		if (value == null) {
			values.putNull(column);
		} else if (value instanceof Boolean) {
			// Booleans are stored as 1 or 0 and read back as not zero.
			values.put(column, (Boolean) value ? 1 : 0);
		} else if (value instanceof Number) {
			// Example: Integer 5 is stored as 5L, and Float 1.5f as 1.5d.
			values.put(column, value instanceof Double || value instanceof Float ? ((Number) value).doubleValue()
					: ((Number) value).longValue());
		} else {
			values.put(column, value.toString());
		}
	}

	private T fromCursor(Cursor cursor) {
		try {
			T model = modelClass.getDeclaredConstructor().newInstance();
			try {
				// uid receives _id as text.
				modelClass.getField(FIELD_UID).set(model, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID)));
			} catch (NoSuchFieldException e) {
				// a model without uid keeps its rows by content only
			}
			for (Field field : fields) {
				int index = cursor.getColumnIndex(field.getName());
				// A missing column or SQL NULL leaves the field at its constructor value.
				if (index < 0 || cursor.isNull(index)) {
					continue;
				}
				Class<?> type = field.getType();
				if (type == String.class) {
					field.set(model, cursor.getString(index));
				} else if (type == boolean.class || type == Boolean.class) {
					field.set(model, cursor.getInt(index) != 0);
				} else if (type == int.class || type == Integer.class) {
					field.set(model, cursor.getInt(index));
				} else if (type == long.class || type == Long.class) {
					field.set(model, cursor.getLong(index));
				} else if (type == float.class || type == Float.class) {
					field.set(model, cursor.getFloat(index));
				} else {
					// Double is the only type columnType accepts that is left for this branch.
					field.set(model, cursor.getDouble(index));
				}
			}
			return model;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
