/*
 * Stand-in for LitePal's LitePal entry point (not served by a registry here): the calls the app
 * makes, over Android's SQLite, one table per bean class. Conditions are a where clause followed
 * by its arguments, bound as parameters.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {
    private static SQLiteDatabase db;
    private static Context dbContext;
    private static final Set<Class<?>> created = new HashSet<>();

    public static void initialize(Context context) {
        LitePalApplication.sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static synchronized SQLiteDatabase db() {
        Context context = LitePalApplication.getContext();
        if (db == null || dbContext != context) {
            // The file is always litepal.db here, whereas LitePal takes the database name from
            // litepal.xml.
            db = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
            dbContext = context;
            created.clear();
        }
        return db;
    }

    static String table(Class<?> c) {
        return c.getSimpleName().toLowerCase();
    }

    /** The bean's stored fields: every instance field of a simple type, up to LitePalSupport. */
    static List<Field> fields(Class<?> c) {
        List<Field> list = new ArrayList<>();
        for (Class<?> k = c; k != null && k != Object.class && k != org.litepal.crud.LitePalSupport.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                // Fields of other types, such as Date, char or byte[], are not stored here, unlike
                // LitePal; a field named id is skipped and never filled by queries, whereas
                // LitePal fills it with the row id.
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || sqlType(f.getType()) == null || f.getName().equalsIgnoreCase("id")) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == boolean.class || t == Boolean.class) return "INTEGER";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        return null;
    }

    static synchronized SQLiteDatabase tableFor(Class<?> c) {
        SQLiteDatabase d = db();
        if (created.add(c)) {
            d.execSQL("CREATE TABLE IF NOT EXISTS " + table(c) + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
            Set<String> have = new HashSet<>();
            try (Cursor cur = d.rawQuery("PRAGMA table_info(" + table(c) + ")", null)) {
                while (cur.moveToNext()) have.add(cur.getString(1).toLowerCase());
            }
            for (Field f : fields(c)) {
                if (!have.contains(f.getName().toLowerCase())) {
                    d.execSQL("ALTER TABLE " + table(c) + " ADD COLUMN " + f.getName().toLowerCase() + " " + sqlType(f.getType()));
                }
            }
        }
        return d;
    }

    static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /** The stored fields of a bean class (used by LitePalSupport.save). */
    public static List<Field> fieldsOf(Class<?> c) {
        return fields(c);
    }

    /** Inserts one row (used by LitePalSupport.save). */
    public static long insert(Class<?> c, ContentValues values) {
        return tableFor(c).insert(table(c), null, values);
    }

    public static int deleteAll(Class<?> c, String... conditions) {
        return tableFor(c).delete(table(c), clause(conditions), args(conditions));
    }

    public static void deleteAllAsync(Class<?> c, String... conditions) {
        // Runs on the caller's thread and returns nothing here, whereas LitePal's deleteAllAsync
        // works in the background and returns an executor for a listener.
        deleteAll(c, conditions);
    }

    public static int updateAll(Class<?> c, ContentValues values, String... conditions) {
        return tableFor(c).update(table(c), values, clause(conditions), args(conditions));
    }

    public static <T> T findFirst(Class<T> c) {
        return where().findFirst(c);
    }

    /**
     * Takes no ids here, unlike LitePal's findAll, which can be limited to given ids.
     */
    public static <T> List<T> findAll(Class<T> c) {
        return where().find(c);
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /** A query under construction: its where clause, then find or findFirst of a bean class. */
    public static class FluentQuery {
        private final String[] conditions;

        FluentQuery(String[] conditions) {
            this.conditions = conditions;
        }

        public <T> List<T> find(Class<T> c) {
            return query(c, null);
        }

        public <T> T findFirst(Class<T> c) {
            List<T> list = query(c, "1");
            return list.isEmpty() ? null : list.get(0);
        }

        private <T> List<T> query(Class<T> c, String limit) {
            List<T> out = new ArrayList<>();
            List<Field> fields = fields(c);
            try (Cursor cur = tableFor(c).query(table(c), null, clause(conditions), args(conditions), null, null, "id", limit)) {
                while (cur.moveToNext()) {
                    T bean = c.getDeclaredConstructor().newInstance();
                    for (Field f : fields) {
                        int i = cur.getColumnIndex(f.getName().toLowerCase());
                        if (i >= 0 && !cur.isNull(i)) f.set(bean, read(cur, i, f.getType()));
                    }
                    if (bean instanceof org.litepal.crud.LitePalSupport) {
                        ((org.litepal.crud.LitePalSupport) bean).baseObjId = cur.getLong(cur.getColumnIndex("id"));
                    }
                    out.add(bean);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            return out;
        }
    }

    static Object read(Cursor cur, int i, Class<?> t) {
        if (t == String.class) return cur.getString(i);
        if (t == int.class || t == Integer.class) return cur.getInt(i);
        if (t == long.class || t == Long.class) return cur.getLong(i);
        if (t == short.class || t == Short.class) return cur.getShort(i);
        if (t == boolean.class || t == Boolean.class) return cur.getInt(i) != 0;
        if (t == float.class || t == Float.class) return cur.getFloat(i);
        return cur.getDouble(i);
    }
}
