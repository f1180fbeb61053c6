/*
 * Lets the user edit the stored server address and protocol. The text field starts from the saved
 * "baseurl", or from the selected client's URL, and the switch starts from the saved "httpType".
 * Toggling the switch stores the protocol at once. Confirming stores the typed address without its
 * scheme. Four quick taps on a hidden top-right area open a client list, and picking a client
 * stores its URL and number and closes the screen.
 */
package com.bradavia.bbl.mvp.about_login.set_base_url

import adapter.QuickAdapter
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import app.common.SharedPrefs
import app.common.StringUtils
import app.net.SupplierUrls
import app.session.StatusChecker
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Client
import com.bradavia.bbl.dialog.SelectPopup
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import com.bradavia.bbl.R.id.btn_sure
import com.bradavia.bbl.R.id.et_baseUrl
import com.bradavia.bbl.R.id.iv_back
import com.bradavia.bbl.R.id.iv_topRight
import com.bradavia.bbl.R.id.ll_topRight
import com.bradavia.bbl.R.id.st_https
import com.bradavia.bbl.R.id.tv_topTitle

class SetBaseurlAct : BaseActivity(){
    override fun getLayoutId(): Int {
        return R.layout.act_login_set_baseurl
    }

  

    private var clientAdapter:QuickAdapter<Client, BaseViewHolder>? = null;
    private val CLICK_COUNT = 4;
    private val CLICK_INTERVAL = 1000L;
    /**
     * Holds the times of the last CLICK_COUNT taps from SystemClock.uptimeMillis, oldest first;
     * slots stay zero until they are filled.
     */
    private var clickTimestamps = LongArray(CLICK_COUNT)


    override fun initData(savedInstanceState: Bundle?) {
        findViewById<TextView>(tv_topTitle).text="设置服务器地址";
        findViewById<ImageView>(iv_topRight).setImageResource(R.mipmap.setting);

        // Only the icon is hidden; its container stays visible and keeps the click listener, so
        // the tap area works without showing an icon.
        findViewById<ImageView>(iv_topRight).visibility=View.INVISIBLE;
        findViewById<LinearLayout>(ll_topRight).visibility=View.VISIBLE;

        findViewById<EditText>(et_baseUrl).setText(
            SharedPrefs.instance.getStringOr("baseurl", SupplierUrls.getSelectedClientUrl()))
        findViewById<EditText>(et_baseUrl).setSelection(findViewById<EditText>(et_baseUrl).text.length);


        var HttpType=SharedPrefs.instance.getStringOr("httpType", StatusChecker.getSiteUrlPrefix());


        findViewById<Switch>(st_https).isChecked =
            if (HttpType.equals("https://")) true else false;
        findViewById<Switch>(st_https).setOnCheckedChangeListener { buttonView, isChecked ->

            SharedPrefs.instance.putString2(
                "httpType",
                if (isChecked) "https://" else "http://"
            );

        }


        initClientAdapter();

        bindClickListeners();


    }

    // 在 CLICK_INTERVAL 内连续点击 CLICK_COUNT 次后弹出客户选择
    fun showClientPopup() {

        // Shifts the times left, dropping the oldest, and stores this tap last. For example, taps
        // at 0, 300, 600 and 900 ms leave 0 in the first slot, which is within 1000 ms of now, so
        // the popup opens. Zeroing the array then requires four new taps.
        System.arraycopy(
            clickTimestamps,
            1,
            clickTimestamps,
            0,
            clickTimestamps.size - 1)
        clickTimestamps[clickTimestamps.size - 1] = SystemClock.uptimeMillis()

        if (clickTimestamps[0] >= SystemClock.uptimeMillis() - CLICK_INTERVAL) {
            clickTimestamps = LongArray(CLICK_COUNT)
            SelectPopup<Client>(activity).show3("请选择客户", clientAdapter!!, false);

        }

    }

    fun  initClientAdapter()
    {
        val list=   SupplierUrls.getClientList();
        // Each row shows the client number and name plus the URL. Tapping a row stores that URL as
        // "baseurl" and the number as "clientNo", then closes the screen without confirming.
        clientAdapter=object: QuickAdapter<Client, BaseViewHolder>(R.layout.item_login_client,list){
            override fun convert(helper: BaseViewHolder, item: Client) {

                helper.setText(R.id.tv_name, item.clientNo.toString() + "  " + item.clientName);
                helper.setText(R.id.tv_url, item.clientUrl);

                helper.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    findViewById<EditText>(et_baseUrl).setText(item.clientUrl)
                    findViewById<EditText>(et_baseUrl).setSelection(findViewById<EditText>(et_baseUrl).text.length);

                    SharedPrefs.instance.putString2("baseurl", item.clientUrl);
                    SharedPrefs.instance.putInt2("clientNo",item.clientNo);
                    finish();


                }


            }
        }
    }



    fun bindClickListeners() {
        findViewById<ImageView>(iv_back).setOnClickListener {

            finish()

        };
        findViewById<Button>(btn_sure).setOnClickListener {

            var baseUrl=findViewById<EditText>(et_baseUrl).text.toString().trim { it <= ' ' }.replace("http://", "")
                .replace("https://", "")
            if(!StringUtils.isBlank(baseUrl) ){

                SharedPrefs.instance.putString2("baseurl", baseUrl);
            }

            finish();

        };
        findViewById<LinearLayout>(ll_topRight).setOnClickListener {

            showClientPopup();

        };
    }


}
