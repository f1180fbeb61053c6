/*
 * Gathers device and app facts (Android ID, version name, SDK level, a local IPv4 address, a
 * repeatable device UUID) and starts activities. The object holds no state. getAndroidId reaches
 * the content resolver through MyApplication.instance. The other members take what they need from
 * their parameters or from Build.
 */
package app.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import com.bradavia.bbl.MyApplication
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.UUID

object DeviceUtils {

    /**
     * 获取安卓ID
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(): String {
        // Takes no context parameter, so it can be called from code that has none.
        return Settings.Secure.getString(MyApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     *获取项目的版本
     */
    fun getVersionName(context: Context): String {
        // Any failure, including a missing package, gives an empty string, as does a null
        // versionName.
        return try {
            val packageName = context.packageName
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: ""
        } catch (e: java.lang.Exception) {
            ""
        }
    }

    /**
     * 按当前网络类型获取本机的ip地址
     */
    fun getIpAddress2(context: Context): String? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivityManager.activeNetworkInfo
        // Returns an empty string, not null, in three cases: there is no connected network, the
        // type is not mobile, Wi-Fi or Ethernet, or no matching address is found.
        return if (info == null || !info.isConnected) {
            ""//当前没有网络
        } else {
            if (info.type == ConnectivityManager.TYPE_MOBILE) {//3/4g网络
                try {
                    // On mobile data this returns the first non-loopback IPv4 address of any
                    // interface, in enumeration order. A SocketException falls through to the
                    // empty result.
                    val en = NetworkInterface.getNetworkInterfaces()
                    while (en.hasMoreElements()) {
                        val intf = en.nextElement()
                        val enumIpAddr = intf.inetAddresses
                        while (enumIpAddr.hasMoreElements()) {
                            val inetAddress = enumIpAddr.nextElement()
                            if (!inetAddress.isLoopbackAddress) {
                                if (inetAddress is Inet4Address) { //判断是ipv4
                                    return inetAddress.getHostAddress()
                                }
                            }
                        }
                    }
                } catch (e: SocketException) {
                    e.printStackTrace()
                }
            } else if (info.type == ConnectivityManager.TYPE_WIFI) {//wifi网络
                // On Wi-Fi the address comes from the connection info as a packed int, which
                // intToIp formats.
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                val ipAddress = wifiInfo.ipAddress
                return intToIp(ipAddress)
            } else if (info.type == ConnectivityManager.TYPE_ETHERNET) {//有线
                try {
                    // On Ethernet only the interface whose display name is exactly eth0 is
                    // searched, and every interface name is logged along the way.
                    val en = NetworkInterface.getNetworkInterfaces()
                    while (en.hasMoreElements()) {
                        val intf = en.nextElement()
                        val name = intf.displayName
                        Logger.warn("网络名字$name")
                        if (name == "eth0") {
                            val enumIpAddr = intf.inetAddresses
                            while (enumIpAddr.hasMoreElements()) {
                                val inetAddress = enumIpAddr.nextElement()
                                if (!inetAddress.isLoopbackAddress) {
                                    if (inetAddress is Inet4Address) { //判断是ipv4
                                        Logger.warn("网络名字" + inetAddress.getHostAddress())
                                        return inetAddress.getHostAddress()
                                    }
                                }
                            }
                        }
                    }
                } catch (e: SocketException) {
                    e.printStackTrace()
                }
            }
            ""
        }
    }

    /**
     * 获取手机的SDK版本等级
     */
    fun getSdkVersion(): Int {
        var sdkVersion = 0
        try {
            sdkVersion = Build.VERSION.SDK_INT
        } catch (e: NumberFormatException) {
        }
        return sdkVersion
    }


    /**
     * 获取设备ID
     */
    fun getDeviceId(): String {
        // Each Build field adds its length modulo 10 as one digit, so a 12-character BOARD adds 2.
        var m_szDevIDShort = "35" + Build.BOARD.length % 10 + Build.BRAND.length % 10 +
                Build.CPU_ABI.length % 10 + Build.DEVICE.length % 10 + Build.DISPLAY.length % 10 + Build.HOST.length % 10 + Build.ID.length % 10 + Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 + Build.PRODUCT.length % 10 + Build.TAGS.length % 10 + Build.TYPE.length % 10 + Build.USER.length % 10 //13 位
        // 使用硬件信息拼凑出来的15位号码

        var serial: String
        try {
            // Build.SERIAL is read by reflection. If that throws, the fixed fallback string is
            // hashed instead, and the UUID then varies only with the digit string.
            serial = Build::class.java.getField("SERIAL").get(null).toString()
            // 使用上面的15位号码 + 硬件序列号（serial）生成 UUID
            return UUID(m_szDevIDShort.hashCode().toLong(), serial.hashCode().toLong()).toString()
        } catch (exception: Exception) {
            serial = "serial" // 随便一个初值
        }

        // 使用上面的15位号码 + 硬件序列号（serial）生成 UUID
        return UUID(m_szDevIDShort.hashCode().toLong(), serial.hashCode().toLong()).toString()

    }

    /**
     * The lowest byte becomes the first octet, so 0x0100A8C0 gives 192.168.0.1. Masking with 0xFF
     * keeps negative ints correct.
     */
    fun intToIp(ipInt: Int): String {
        return ((ipInt and 0xFF).toString() + "." + (ipInt shr 8 and 0xFF) + "."
                + (ipInt shr 16 and 0xFF) + "." + (ipInt shr 24 and 0xFF))
    }

    /**
     * 打开页面简便方法
     */
    fun openActivity(context: Context, pclass: Class<*>, bundle: Bundle?) {
        val intent = Intent(context, pclass)
        if (bundle != null) {
            // The whole bundle is nested as one extra under the key bundle. The started activity
            // must therefore read it with getBundleExtra rather than read its keys from the intent
            // directly.
            intent.putExtra("bundle", bundle)
        }
        context.startActivity(intent)
    }
}
