/*
 * Produces uppercase, colon-separated MD5 fingerprints of signing certificates. It reads them
 * either from the running app through PackageManager or from an APK file through its JAR entry
 * certificates. Both paths hash the certificate bytes with digest, hex-encode them with toHex and
 * insert a colon before every byte pair after the first. Most failures are swallowed and come back
 * as an empty string or null.
 */
package app.support

import app.AppContext

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.util.jar.JarEntry
import java.util.jar.JarFile

import kotlin.text.Regex

/**
 * 获取应用程序签名信息
 */
object SignatureUtils {

    private val HEX_CHARS = "0123456789ABCDEF".toCharArray()

    // 通用方法将二进制转成Hex字符串
    fun toHex(bytes: ByteArray?): String {
        if (bytes == null) {
            return ""
        }
        val len = bytes.size
        if (len <= 0) {
            return ""
        }
        // Each byte yields two characters. Masking with 0xf after the shift keeps negative bytes
        // correct, so byte -1 (0xFF) becomes "FF" and 0x3C becomes "3C".
        val hexChars = CharArray(len shl 1)
        // 二进制转十六进制
        var j = 0
        for (i in 0 until len) {
            hexChars[j++] = HEX_CHARS[bytes[i].toInt().shr(4) and 0xf]
            hexChars[j++] = HEX_CHARS[bytes[i].toInt().and(0xf)]
        }
        return String(hexChars)
    }

    //获取包的签名信息
    fun getSignatures(pkgName: String): Array<android.content.pm.Signature>? {
        if (pkgName.isEmpty()) return null
        try {
            val packageInfo = AppContext.getInstance()?.packageManager?.getPackageInfo(pkgName, android.content.pm.PackageManager.GET_SIGNATURES)
            return packageInfo?.signatures
        }catch ( e: Exception ) {
            e.printStackTrace()
        }
        return null
    }

    fun getAppSignatureHash (): String {
        val pkgName: String = AppContext.getInstance()?.packageName ?: ""
        if (pkgName.isEmpty()) return ""
        val signatures = getSignatures(pkgName)
        if (null != signatures && signatures.isNotEmpty()) {
            // The lookbehind matches each hex pair that has another pair before it, so "AB12CD"
            // becomes "AB:12:CD". Only the first signature is used, and a null digest gives an
            // empty string.
            return Regex("(?<=[0-9A-F]{2})[0-9A-F]{2}").replace(toHex(digest(signatures[0].toByteArray(), "MD5")), ":$0")
        }
        return ""
    }

    fun getApkSignatureHash (apkPath: File): String {
        val results = mutableListOf<String>()
        // Opening the JarFile happens outside the try, so a failure to open propagates to the
        // caller.
        val jarFile = JarFile(apkPath)
        val buffer = ByteArray(8192)
        // use closes the JarFile afterwards. Any exception inside leaves results empty, so the
        // method returns an empty string.
        jarFile.use { jar ->
            try {
                val je: JarEntry? = jar.getJarEntry("AndroidManifest.xml")
                getCertificates(jar, je, buffer)?.let {
                    it.forEach {
                        results.add(Regex("(?<=[0-9A-F]{2})[0-9A-F]{2}").replace(toHex(digest(it.encoded, "MD5")), ":$0"))
                    }
                }
            } catch (ignore: Exception) {
            }
        }
        return results.getOrNull(0) ?: ""
    }

    //获取签名的hash值，mode如MD5，SHA-1
    fun digest(certificate: ByteArray?, mode: String): ByteArray? {
        // Null or empty input and an unknown algorithm name both yield null.
        if (certificate?.isNotEmpty() == true) {
            try {
                val digest = MessageDigest.getInstance(mode)
                digest.update(certificate)
                return digest.digest()
            }catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
        }
        return null
    }

    fun getCertificates(jf: JarFile, je: JarEntry?, buffer: ByteArray): Array<out Certificate>? {
        try {
            val `is` = jf.getInputStream(je)
            while (`is`.read(buffer, 0, buffer.size) != -1) {
                // 我们只想照证书通过。获得证书必须读取整个文件。
            }
            `is`.close()
            // certificates is null for an unsigned entry, which the caller treats as no
            // fingerprint.
            return je?.run { certificates }
        } catch (ignore: IOException) {
        }
        return null
    }
}
