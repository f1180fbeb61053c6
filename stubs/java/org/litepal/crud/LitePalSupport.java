/*
 * Stand-in for LitePal's LitePalSupport (not served by a registry here): a bean that saves itself
 * into its class's table.
 */
package org.litepal.crud;

import android.content.ContentValues;
import java.lang.reflect.Field;
import org.litepal.LitePal;

public class LitePalSupport {
    public transient long baseObjId;

    public long getBaseObjId() {
        return baseObjId;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    public boolean save() {
        ContentValues values = new ContentValues();
        try {
            for (Field f : Store.fields(getClass())) {
                Object v = f.get(this);
                if (v == null) values.putNull(f.getName().toLowerCase());
                else if (v instanceof Boolean) values.put(f.getName().toLowerCase(), (Boolean) v ? 1 : 0);
                else if (v instanceof Number) values.put(f.getName().toLowerCase(), v instanceof Double || v instanceof Float
                        ? (Number) ((Number) v).doubleValue() : (Number) ((Number) v).longValue());
                else values.put(f.getName().toLowerCase(), v.toString());
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        if (isSaved()) {
            return Store.update(getClass(), values, baseObjId) > 0;
        }
        baseObjId = Store.insert(getClass(), values);
        return baseObjId > 0;
    }

    /** Reaches LitePal's table helpers from this package. */
    static class Store extends LitePal {
        static java.util.List<Field> fields(Class<?> c) {
            return LitePal.fieldsOf(c);
        }

        static long insert(Class<?> c, ContentValues values) {
            return LitePal.insert(c, values);
        }

        static int update(Class<?> c, ContentValues values, long id) {
            return LitePal.updateAll(c, values, "id = ?", String.valueOf(id));
        }
    }
}
