/*
 * Loads the account balance and a store's prepay amount for the payment screen and submits a
 * repeat payment, reporting the results to the attached view. The balance and the payment go
 * through OpickLoader's POST helper with callback observers. The prepay amount is fetched by a
 * plain HttpURLConnection GET on a new thread and handed back through a Handler. Every callback
 * uses mView from the base presenter, so a view is expected to be attached before responses
 * arrive.
 */
package com.bradavia.bbl.ui.againpay;

import android.os.Handler;
import android.os.Message;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.bradavia.bbl.base.BaseBean;
import com.bradavia.bbl.base.BasePresenter;
import com.bradavia.bbl.request.DefaultObserver;
import com.bradavia.bbl.request.OpickLoader;
import com.bradavia.bbl.request.RequestsURL;
import com.bradavia.bbl.utils.system.LogUtils;
import com.bradavia.bbl.utils.system.Tools;
import com.bradavia.bbl.utils.text.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AgainPayPresenter extends BasePresenter<IAgainPayView> {

  private RxAppCompatActivity activity;

  public AgainPayPresenter(RxAppCompatActivity activity) {
    this.activity = activity;
  }

  //  ========================= 获取余额 start===========================

  /**
   * 获取余额
   */
  public void getAccBranchInfoAmt() {
    Map<String, String> params = RequestsURL.getBaseMap();

    OpickLoader.onPost(activity, RequestsURL.getAccBranchInfoAmt(), params,
        new DefaultObserver<BaseBean>() {
          @Override
          public void onSuccess(BaseBean model) {
            try {
              // The data object is turned back into JSON text with Gson and reparsed with
              // org.json, so czAmt can be read without knowing its bean type; a missing czAmt
              // throws JSONException, which is only logged and leaves the balance unset.
              JSONObject jsonObject =
                  new JSONObject(Tools.getGson().toJson(model.getData()));
              double doubleValue = jsonObject.getDouble("czAmt");
              // Zero or negative balances are shown as 0: czAmt -3.5 gives setBalance(0.0), while
              // 12.5 gives setBalance(12.5).
              if (doubleValue > 0) {
                mView.setBalance(doubleValue);
              } else {
                mView.setBalance(0d);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              LogUtils.i("获取余额解析错误");
            }
          }

          @Override
          public void onFail(BaseBean model) {
            LogUtils.i("获取余额错误");
          }

          @Override
          public void onException(int e, String msg) {
            LogUtils.i("获取余额失败");
          }
        });
  }

  //  ========================= 获取余额 end===========================

  //  ========================= 再支付 start ========================
  public void orderpay(Map<String, String> param) {
    // The caller supplies the whole parameter map. Every outcome hides the loading state, but only
    // a server-side failure reports its message through orderFail; a transport exception is just
    // logged.
    OpickLoader.onPost(activity, RequestsURL.orderpay(), param,
        new DefaultObserver<BaseBean>() {
          @Override
          public void onSuccess(BaseBean model) {
            mView.toOrderOK();
            mView.hideLoading();
          }

          @Override
          public void onFail(BaseBean model) {
            LogUtils.i("再支付错误");
            mView.orderFail(model.getMsg());
            mView.hideLoading();
          }

          @Override
          public void onException(int e, String msg) {
            LogUtils.i("再支付失败");
            mView.hideLoading();
          }
        });
  }

  //  ========================= 再支付 end ========================

  //  ========================= 预付款 start ========================
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        // obj holds the boxed Double put there by httpUrlConnGet; messages with any other what
        // value are ignored.
        mView.setPrepayMoney((double) msg.obj);
      }
    }
  };

  /**
   * 获取预存款金额
   *
   * @param storeId 门店id
   */
  public void getPrepayMoney(String storeId) {
    // An empty store id makes the call a no-op, so setPrepayMoney is never called.
    if (StringUtil.isEmpty(storeId)) {
      return;
    }
    Map<String, String> param = new HashMap<>();
    param.put("store_id", storeId);

    // The id is appended, unencoded, directly after the text user_account() returns.
    String urlGetPath = RequestsURL.user_account() + "store_id=" + storeId;
    // Runs the blocking request off the calling thread, since Android rejects network calls on the
    // main thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        httpUrlConnGet(urlGetPath);
      }
    }).start();
  }

  /**
   * GET请求并解析json
   *
   * @param urlGetPath 请求地址
   */
  private void httpUrlConnGet(String urlGetPath) {
    // Only a 200 response is read; any other status, and any URL, I/O or JSON error, ends without
    // a message, so the view is simply not updated.
    HttpURLConnection conn = null;
    try {
      URL url = new URL(urlGetPath);
      conn = (HttpURLConnection) url.openConnection();
      conn.connect();
      int responseCode = conn.getResponseCode();
      if (responseCode == 200) {
        InputStream is = conn.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        String temp = null;
        while ((temp = br.readLine()) != null) {
          sb.append(temp);
        }
        is.close();
        br.close();
        String data = sb.toString();//已经获取到了网页的内容了
        //解析数据--得到网页的内容
        JSONObject jsonObject = new JSONObject(data);
        // The amount is taken from the status field; org.json also converts a numeric string, so
        // status "15.5" yields 15.5.
        double s = jsonObject.getDouble("status");
        Message msg = new Message();
        msg.what = 1;
        msg.obj = s;
        handler.sendMessage(msg);
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    } finally {
      conn.disconnect();
    }
  }

  //  ========================= 预付款 end ========================
  //  ========================= 是否开发票 start ========================
  public void searchInvoice() {
  }

  //  ========================= 是否开发票 end ========================
}
