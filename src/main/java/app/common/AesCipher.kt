package app.common

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The protocol's ciphers: AES (ECB, PKCS5 padding, Base64 text) with the app's secret key, which
 * the server shares, and MD5 for request signatures.
 */
object AesCipher {
    private const val SECRET_KEY = "bblSupplyKey2020"

    @JvmStatic fun getSecretKey(): String = SECRET_KEY

    private fun cipher(mode: Int): Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding").apply {
        init(mode, SecretKeySpec(SECRET_KEY.toByteArray(Charsets.UTF_8), "AES"))
    }

    @JvmStatic fun encrypt(text: String): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    /** The plain text, or "" when the text is no ciphertext of this key. */
    @JvmStatic fun decrypt(text: String): String = try {
        String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.DEFAULT)), Charsets.UTF_8)
    } catch (e: Exception) {
        ""
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    @JvmStatic fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
