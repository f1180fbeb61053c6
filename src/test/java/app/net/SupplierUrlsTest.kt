/*
 * Checks that SupplierUrls takes its base URL from the built-in client list until preferences hold
 * an address. After that, it builds URLs from httpType plus baseurl.
 */
package app.net

import app.common.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupplierUrlsTest {

    @Test
    fun baseUrlComesFromTheClientListUntilAnAddressIsSet() {
        assertEquals("http://mini.customer23.example/b2b-web/", SupplierUrls.getBaseUrl())
        // The stored address has no scheme. httpType supplies it, and the common-setting path is
        // appended.
        SharedPrefs.obtainInstance().putString2("baseurl", "127.0.0.1:8080")
        SharedPrefs.obtainInstance().putString2("httpType", "https://")
        assertEquals("https://127.0.0.1:8080/supplymini/getCommonSetting.do", SupplierUrls.getCommonSettingUrl())
    }
}
