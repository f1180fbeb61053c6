/*
 * Shows a goods item's detail web page in a web view, or a not-found panel instead. initView takes
 * the goods from the hosting GoodsDetailAct and builds the page URL from the stored token and
 * username, the item number and the picture base URL. When goodsDetailFlag is "1" it passes that
 * URL to checkUrlAndLoad; otherwise it shows the panel at once. checkUrlAndLoad requests the URL
 * on a background thread and loads it into the web view only when the status is HTTP 200.
 */
package app.goods.msg

import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import app.base.BaseViewFragment
import app.common.Logger
import app.common.SharedPrefs
import app.net.SupplierUrls
import app.session.AppState
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.bbl.utils.view.MyWebView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class GoodsPicFragment : BaseViewFragment() {
    lateinit var  goods: Goods
    override fun getLayoutId(): Int =
            R.layout.fragment_goods_pic

    override fun initView(savedInstanceState: Bundle?, view: View) {
        // Requires the host activity to be GoodsDetailAct with goods already set; otherwise the
        // cast or the !! throws.
        goods = (activity as GoodsDetailAct).goods!!
        getView()!!.findViewById<MyWebView>(R.id.wv_pic).settings.defaultTextEncodingName = "utf-8"
        getView()!!.findViewById<MyWebView>(R.id.wv_pic).settings.cacheMode = WebSettings.LOAD_DEFAULT
        // An alpha of 0 makes the web view background transparent, so the layout behind it shows
        // until the page paints.
        getView()!!.findViewById<MyWebView>(R.id.wv_pic).setBackgroundColor(Color.argb(0, 0, 0, 0))
        // Token, username and item number are URL-encoded, picUrl is appended as is, and
        // supplierNo is added only when sourceType is "1".
        var urlString: String = SupplierUrls.getBaseUrl() +
                "supplyapp/b2bGoodsDetails/index.html?platform=1&token=" + URLEncoder.encode(SharedPrefs.obtainInstance().getString("token").toString(), "UTF-8") +
                "&username=" + URLEncoder.encode(SharedPrefs.obtainInstance().getString("username").toString(), "UTF-8") +
                "&itemNo=" + URLEncoder.encode(goods.itemNo.toString(), "UTF-8") +
                "&requestImgUrl=" + AppState.commonSetting.picUrl
        if(goods.sourceType == "1") {
            urlString += "&supplierNo=" + goods.sourceNo
        }
        // the token is masked so it does not end up in the log
        Logger.info("图文详情地址", urlString.replace(Regex("token=[^&]*"), "token=***"))
        if (goods.goodsDetailFlag == "1")
            checkUrlAndLoad(urlString)
        else {
            getView()!!.findViewById<View>(R.id.ll_noFind).visibility = View.VISIBLE
            getView()!!.findViewById<MyWebView>(R.id.wv_pic).visibility = View.GONE
        }
    }

    fun checkUrlAndLoad(urlString: String) {
        object : AsyncTask<String, Void, Int>(){
            override fun doInBackground(vararg params: String?): Int {
                return try {
                    val url = URL(params[0])
                    val connection = url.openConnection() as HttpURLConnection
                    try {
                        // Reading responseCode sends the request and blocks until the status
                        // arrives; the finally block disconnects whether or not that succeeds.
                        connection.responseCode
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    -1
                }
            }

            override fun onPostExecute(responseCode: Int) {
                // The fragment's view may be gone by the time the probe finishes, so no UI is
                // touched in that case.
                if (getView() == null) return
                // Only 200 loads the page; any other status, such as 404 or -1, hides the web view
                // and shows the not-found panel.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    getView()!!.findViewById<MyWebView>(R.id.wv_pic).loadUrl(urlString)
                } else {
                    getView()!!.findViewById<View>(R.id.ll_noFind).visibility = View.VISIBLE
                    getView()!!.findViewById<MyWebView>(R.id.wv_pic).visibility = View.GONE
                }
            }
        }.execute(urlString)
    }
}
