/*
 * Reads and writes app-private SharedPreferences named after the package name, reached through
 * AppContext.getInstance(). When that instance is null, each call falls back to null, false or an
 * empty string.
 */
package app.support

import android.content.Context
import android.content.SharedPreferences

import app.AppContext

object PrefsHelper {

    fun getPreferences(): SharedPreferences? {
        if (AppContext.getInstance() == null) return null
        val ctx = AppContext.getInstance()!!
        return ctx.getSharedPreferences(AppContext.getInstance()!!.getPackageName(), Context.MODE_PRIVATE)
    }

    fun putValue(keyName: String, value: Any): Boolean? {
        val pref = getPreferences()
        val pe = pref?.edit()
        // The runtime type of value picks the typed put. Any other type throws, even when no
        // preferences are available.
        if(value is Int){
            pe?.putInt(keyName, value)
        }else if(value is Boolean){
            pe?.putBoolean(keyName, value)
        }else if(value is Float){
            pe?.putFloat(keyName, value)
        }else if(value is String){
            pe?.putString(keyName, value)
        }else if(value is Long){
            pe?.putLong(keyName, value)
        }else{
            throw IllegalArgumentException("SharedPreferences can,t be save this type")
        }
        // commit writes synchronously and returns its success flag, while null means there was no
        // preferences object to edit.
        return pe?.commit()
    }

    fun getBoolean(keyName: String, defValue: Boolean): Boolean {
        // Without preferences the result is false, not defValue.
        return getPreferences()?.getBoolean(keyName, defValue) ?: false
    }

    fun getString(keyName: String, defValue: String?): String {
        // Without preferences, or with a null defValue and no stored key, the result is an empty
        // string rather than defValue.
        return getPreferences()?.getString(keyName, defValue) ?: ""
    }
}
