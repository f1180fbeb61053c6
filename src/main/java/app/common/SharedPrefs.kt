/*
 * Wraps the private SharedPreferences file "dgj" in a single process-wide instance. The companion
 * builds that instance lazily from MyApplication.instance and hands the same object to all three
 * accessors. The getters fall back to "", 0 or false, or to a given default, when a key is
 * missing. Each setter commits its own edit with apply.
 */
package app.common

import android.content.Context
import com.bradavia.bbl.MyApplication

class SharedPrefs private constructor(context: Context) {

    private val preferences = context.getSharedPreferences("dgj", Context.MODE_PRIVATE)

    // ---------------- 读取 ----------------

    fun getString(key: String): String =
        preferences.getString(key, "")!!

    fun getStringOr(key: String, defValue: String): String =
        preferences.getString(key, defValue)!!

    fun getIntOr(key: String, default: Int): Int =
        preferences.getInt(key, default)

    /**
     * A missing key reads as 0. The same rule gives false in getBoolean and "" in getString.
     */
    fun getLong(key: String): Long =
        preferences.getLong(key, 0)

    fun getBoolean(key: String): Boolean =
        preferences.getBoolean(key, false)

    fun getBooleanOr(key: String, default: Boolean): Boolean =
        preferences.getBoolean(key, default)

    // ---------------- 写入 ----------------

    fun putString2(key: String, value: String) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        preferences.edit().putString(key, value).apply()
    }

    fun putInt2(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun putLong2(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    fun putBoolean2(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    companion object {

        private var instanceCache: SharedPrefs? = null

        /** obtainInstance under the other names its callers use. */
        @get:JvmName("instanceValue")
        val instance: SharedPrefs
            get() = obtainInstance()

        fun getInstance(): SharedPrefs = obtainInstance()

        /**
         * Built once per process from MyApplication.instance, then reused.
         */
        fun obtainInstance(): SharedPrefs {
            // The check is not synchronized. It creates the instance on the first call and returns
            // the cached one on every later call.
            if (instanceCache == null) {
                instanceCache = SharedPrefs(MyApplication.instance)
            }
            return instanceCache!!
        }
    }
}
