// Stand-in for the afinal library's FinalDb, written for this project.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A tiny object store on SQLite: one table per entity class (named after its simple name), one
 * column per declared non-static field (int fields INTEGER, the others TEXT). The database is
 * opened and closed for every call, so data saved by one instance is seen by any other instance
 * for the same file.
 */
public class FinalDb {

	private final File dbFile;

	private FinalDb(File dbFile) {
		this.dbFile = dbFile;
	}

	public static FinalDb create(Context context, String dbName) {
		return new FinalDb(context.getDatabasePath(dbName));
	}

	public void save(Object entity) {
		Class<?> clazz = entity.getClass();
		ContentValues values = new ContentValues();
		try {
			for (Field f : fieldsOf(clazz)) {
				Object v = f.get(entity);
				if (v instanceof Integer) {
					values.put(f.getName(), (Integer) v);
				} else {
					values.put(f.getName(), v == null ? null : v.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		synchronized (FinalDb.class) {
			SQLiteDatabase db = open(clazz);
			try {
				// No id column, primary key or id check here, unlike afinal's FinalDb, which needs
				// an id (or _id) field on the entity and makes it the table's key.
				db.insertOrThrow(clazz.getSimpleName(), null, values);
			} finally {
				db.close();
			}
		}
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		List<T> result = new ArrayList<T>();
		List<Field> fields = fieldsOf(clazz);
		synchronized (FinalDb.class) {
			SQLiteDatabase db = open(clazz);
			try {
				Cursor c = db.rawQuery("SELECT * FROM \"" + clazz.getSimpleName() + "\" WHERE " + where, null);
				try {
					while (c.moveToNext()) {
						T item = clazz.getDeclaredConstructor().newInstance();
						for (Field f : fields) {
							int col = c.getColumnIndex(f.getName());
							if (col < 0 || c.isNull(col)) {
								continue;
							}
							// Every field that is not int gets the column's text, unlike afinal,
							// which also converts long, boolean, float, double and Date columns.
							if (f.getType() == int.class) {
								f.setInt(item, c.getInt(col));
							} else {
								f.set(item, c.getString(col));
							}
						}
						result.add(item);
					}
				} finally {
					c.close();
				}
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			} finally {
				db.close();
			}
		}
		return result;
	}

	/** Opens the database and makes the entity's table when it is not there yet. */
	private SQLiteDatabase open(Class<?> clazz) {
		dbFile.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + clazz.getSimpleName() + "\" (");
		for (Field f : fieldsOf(clazz)) {
			sql.append('"').append(f.getName()).append(f.getType() == int.class ? "\" INTEGER, " : "\" TEXT, ");
		}
		db.execSQL(sql.substring(0, sql.length() - 2) + ")");
		return db;
	}

	private static List<Field> fieldsOf(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}
}
