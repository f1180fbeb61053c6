/*
 * Drives the re-payment screen's server work and reports each result to the view held by the base
 * presenter. The balance lookup and the payment submission go through OpickLoader with callbacks
 * bound to the activity. The prepay lookup instead opens a raw HTTP connection on a new thread and
 * posts its result to a Handler, which applies it on the thread that built the presenter. The view
 * must already be attached when any callback fires.
 */
package com.bradavia.bbl.ui.order_pay.againpay;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.bradavia.bbl.base.BaseBean;
import com.bradavia.bbl.base.BasePresenter;
import com.bradavia.bbl.constant.AppSetting;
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

  public AgainPayPresenter(
      RxAppCompatActivity activity) {
    this.activity = activity;
  }

  /**
   * Round-trips the response data through Gson into a JSONObject, then reads accAmt or czAmt
   * depending on AppSetting.isNew10; a parse failure is only logged and leaves the view unchanged.
   */
  public void getAccBranchInfoAmt() {
    Map<String, String> map = RequestsURL.getBaseMap();
    OpickLoader.onPost(activity, RequestsURL.getAccBranchInfoAmt(), map,
        new DefaultObserver<BaseBean>() {
          @Override public void onSuccess(BaseBean o) {
            try {
              Gson gson = Tools.getGson();
              JSONObject object = new JSONObject(gson.toJson(o.getData()));
              double money = object.getDouble(AppSetting.isNew10 ? "accAmt" : "czAmt");
              // Clamps non-positive values, so a server amount of -5.0 shows as 0.0 while 12.5
              // passes through unchanged.
              if (money > 0.00) {
                mView.setBalance(money);
              } else {
                mView.setBalance(0.00);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              LogUtils.i("获取余额解析错误");
            }
          }

          @Override public void onFail(BaseBean o) {
            LogUtils.i("获取余额错误");
          }

          @Override public void onException(int code, String message) {
            LogUtils.i("获取余额失败");
          }
        });
  }

  /**
   * Success, failure and exception all end with hideLoading; only failure shows the server
   * message, and an exception gives the user no message.
   */
  public void orderpay(Map<String, String> map) {
    OpickLoader.onPost(activity, RequestsURL.orderpay(), map,
        new DefaultObserver<BaseBean>() {
          @Override public void onSuccess(BaseBean o) {
            mView.toOrderOK();
            mView.hideLoading();
          }

          @Override public void onFail(BaseBean o) {
            LogUtils.i("再支付错误");
            mView.orderFail(o.getMsg());
            mView.hideLoading();
          }

          @Override public void onException(int code, String message) {
            LogUtils.i("再支付失败");
            mView.hideLoading();
          }
        });
  }

  /**
   * 获取到预授权金额到交易额
   *
   * @param store_Id 登录用户到建联账号
   */
  public void getPrepayMoney(String store_Id) {
    // With no store id no request is made and the view keeps its current prepay amount.
    if (StringUtil.isEmpty(store_Id)) { return; }
    Map<String, String> map = new HashMap<>();
    map.put("store_id", store_Id);
    final String url = RequestsURL.user_account() + "store_id=" + store_Id;
    // The blocking HTTP call runs off the calling thread; its result comes back through handler.
    new Thread(new Runnable() {
      @Override public void run() {
        httpUrlConnGet(url);
      }
    }).start();
  }

  public void searchInvoice() {

  }

  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler() {
    @Override public void handleMessage(Message msg) {
      if (msg.what == 1) {
        // The obj is a boxed Double set in httpUrlConnGet; messages with any other what are
        // ignored.
        mView.setPrepayMoney((double) msg.obj);
      }
    }
  };

  /** 请求账户信息，把返回的 status 通过 handler 交给界面 */
  private void httpUrlConnGet(String strUrl) {
    HttpURLConnection conn = null;
    try {
      URL url = new URL(strUrl);
      conn = (HttpURLConnection) url.openConnection();
      conn.connect();
      // Only a 200 reply leads to a message; any other status code ends with nothing sent to the
      // view.
      if (conn.getResponseCode() == 200) {
        InputStream is = conn.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        String line = null;
        while ((line = reader.readLine()) != null) {
          buffer.append(line);
        }
        is.close();
        reader.close();
        String msg = buffer.toString();
        JSONObject object = new JSONObject(msg);
        // getDouble also accepts numeric strings, and a missing or non-numeric status throws
        // JSONException, which is caught below.
        double status = object.getDouble("status");
        Message msgg = new Message();
        msgg.what = 1;
        msgg.obj = status;
        handler.sendMessage(msgg);
      }
    } catch (MalformedURLException e1) {
      e1.printStackTrace();
    } catch (IOException e1) {
      e1.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    } finally {
      // Runs on success and on every caught error, so the connection is released in both cases.
      conn.disconnect();
    }
  }
}
