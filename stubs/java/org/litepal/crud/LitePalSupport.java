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
            for (Field f : LitePal.fieldsOf(getClass())) {
                Object v = f.get(this);
                // Any other value, a Date among them, is stored as its toString() text in this
                // stub, while LitePal stores a Date as its milliseconds.
                if (v == null) values.putNull(f.getName().toLowerCase());
                else if (v instanceof Boolean) values.put(f.getName().toLowerCase(), (Boolean) v ? 1 : 0);
                else if (v instanceof Double || v instanceof Float) values.put(f.getName().toLowerCase(), ((Number) v).doubleValue());
                else if (v instanceof Number) values.put(f.getName().toLowerCase(), ((Number) v).longValue());
                else values.put(f.getName().toLowerCase(), v.toString());
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        if (isSaved()) {
            return LitePal.updateAll(getClass(), values, "id = ?", String.valueOf(baseObjId)) > 0;
        }
        baseObjId = LitePal.insert(getClass(), values);
        return baseObjId > 0;
    }
}
