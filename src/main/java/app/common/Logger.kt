/*
 * Sends messages to android.util.Log, using either the shared TAG or a caller-given tag. Each call
 * first reads the "showLog" preference, which counts as true when it is unset. A blank tag or
 * message is replaced with placeholder text before it reaches Log.
 */
package app.common

import android.util.Log

object Logger {
    var TAG = "log-dgj"
    fun debug(msg: String){
        // Every call reads the preference, so the first log line also creates the SharedPrefs
        // singleton.
        if(SharedPrefs.obtainInstance().getBooleanOr("showLog", true)) Log.d(TAG, msgOrNull(msg))
    }
    fun error(tag: String, msg: String){
        if(SharedPrefs.obtainInstance().getBooleanOr("showLog", true)) Log.e(tagOrNull(tag), msgOrNull(msg))
    }

    private fun msgOrNull(msg: String): String {
        return if (StringUtils.isBlank(msg)) "msg=null" else msg
    }

    private fun tagOrNull(tag: String): String {
        return if (StringUtils.isBlank(tag)) "tag=null" else tag
    }

    fun info(msg: String) {
        if (SharedPrefs.obtainInstance().getBooleanOr("showLog", true)) Log.i(TAG,msgOrNull(msg))
    }

    fun info(tag: String, msg: String){
        if(SharedPrefs.obtainInstance().getBooleanOr("showLog", true)) Log.i(tagOrNull(tag), msgOrNull(msg))
    }
    fun warn(msg: String) {
        if (SharedPrefs.obtainInstance().getBooleanOr("showLog", true)) Log.w(TAG, msgOrNull(msg))
    }
}
