/* Stand-in for the afinal library: own code, written from this app's callers. */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entities in SQLite, one table per class (its name with '.' as '_'), one column per non-static,
 * non-transient field of a supported type, primary key "id" (autoincrement). Booleans are 1/0.
 * Where and orderBy strings are SQL as given.
 */
public class FinalDb {
	private static final Map<Class<?>, String> TYPES = new HashMap<Class<?>, String>();
	static {
		for (Class<?> c : new Class<?>[] { int.class, Integer.class, long.class, Long.class, boolean.class,
				Boolean.class }) {
			TYPES.put(c, "INTEGER");
		}
		for (Class<?> c : new Class<?>[] { double.class, Double.class, float.class, Float.class }) {
			TYPES.put(c, "REAL");
		}
		TYPES.put(String.class, "TEXT");
	}

	private static final Map<String, FinalDb> DBS = new HashMap<String, FinalDb>();

	private final Context context;
	private final SQLiteDatabase db;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private FinalDb(Context context, String dbName) {
		this.context = context;
		db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
	}

	/**
	 * One instance per database name (and application).
	 */
	public static synchronized FinalDb create(Context context, String dbName) {
		Context app = context.getApplicationContext();
		FinalDb finalDb = DBS.get(dbName);
		if (finalDb == null || finalDb.context != app) {
			finalDb = new FinalDb(app, dbName);
			DBS.put(dbName, finalDb);
		}
		return finalDb;
	}

	/**
	 * Inserts the entity and sets the new row's id on it.
	 */
	public void save(Object entity) {
		try {
			long rowId = db.insert(table(entity.getClass()), null, values(entity));
			// Setting the id here goes beyond afinal's save, which leaves it unset; afinal binds
			// the id only in saveBindId.
			for (Field field : columns(entity.getClass())) {
				// Only a field named id counts as the key here, while afinal also accepts a field
				// named _id or one marked @Id.
				if (field.getName().equals("id")) {
					field.set(entity, (int) rowId);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Updates the row with the entity's id.
	 */
	public void update(Object entity) {
		try {
			for (Field field : columns(entity.getClass())) {
				if (field.getName().equals("id")) {
					db.update(table(entity.getClass()), values(entity), "id=?",
							new String[] { String.valueOf(field.get(entity)) });
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets every column but id of the matching rows from the entity.
	 */
	public void update(Object entity, String where) {
		try {
			db.update(table(entity.getClass()), values(entity), where, null);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return find(clazz, null, null);
	}

	public <T> List<T> findAll(Class<T> clazz, String orderBy) {
		return find(clazz, null, orderBy);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		return find(clazz, where, null);
	}

	/**
	 * A null where deletes every row.
	 */
	public void deleteByWhere(Class<?> clazz, String where) {
		db.delete(table(clazz), where, null);
	}

	private <T> List<T> find(Class<T> clazz, String where, String orderBy) {
		List<T> list = new ArrayList<T>();
		try (Cursor cursor = db.query(table(clazz), null, where, null, null, null, orderBy)) {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			List<Field> fields = columns(clazz);
			while (cursor.moveToNext()) {
				T entity = constructor.newInstance();
				for (Field field : fields) {
					int i = cursor.getColumnIndex(field.getName());
					if (i >= 0 && !cursor.isNull(i)) {
						field.set(entity, read(cursor, i, field.getType()));
					}
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	private static Object read(Cursor cursor, int i, Class<?> type) {
		if (type == String.class) {
			return cursor.getString(i);
		} else if (type == int.class || type == Integer.class) {
			return cursor.getInt(i);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(i);
		} else if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(i) != 0;
		} else if (type == double.class || type == Double.class) {
			return cursor.getDouble(i);
		}
		return cursor.getFloat(i);
	}

	private static ContentValues values(Object entity) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			String name = field.getName();
			Object value = field.get(entity);
			if (name.equals("id")) {
				continue;
			} else if (value == null) {
				values.putNull(name);
			} else if (value instanceof Boolean) {
				values.put(name, (Boolean) value ? 1 : 0);
			} else if (value instanceof String) {
				values.put(name, (String) value);
			} else if (value instanceof Double || value instanceof Float) {
				values.put(name, ((Number) value).doubleValue());
			} else {
				values.put(name, ((Number) value).longValue());
			}
		}
		return values;
	}

	private static List<Field> columns(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = clazz; c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
						&& TYPES.containsKey(field.getType())) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private String table(Class<?> clazz) {
		// Any @Table name on the class is ignored here, while afinal uses it as the table name
		// when given.
		String name = clazz.getName().replace('.', '_');
		if (tables.add(clazz)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field field : columns(clazz)) {
				if (!field.getName().equals("id")) {
					sql.append(", ").append(field.getName()).append(' ').append(TYPES.get(field.getType()));
				}
			}
			db.execSQL(sql.append(')').toString());
		}
		return name;
	}
}
