/*
 * Fetches the recharge options and passes them to the view, and starts a recharge by opening a
 * WeChat mini program. getRechargeSetting posts to the recharge setting endpoint and calls
 * setRechargeData on success, failure or exception alike. wxMiniPay builds the launch request from
 * the common settings and the logged-in admin, then sends it only when WeChat is installed.
 */
package com.bradavia.bbl.ui.recharge;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.bradavia.bbl.base.BaseBean;
import com.bradavia.bbl.base.BasePresenter;
import com.bradavia.bbl.bean.RechargeBean;
import com.bradavia.bbl.constant.Constant;
import com.bradavia.bbl.request.DefaultObserver;
import com.bradavia.bbl.request.OpickLoader;
import com.bradavia.bbl.request.RequestsURL;
import com.bradavia.bbl.utils.system.Tools;
import toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class RechargePresenter extends BasePresenter<IRechargeView> {

    /**
     * Holds the last parsed option list; failure paths send this list, which is empty until a
     * request succeeds.
     */
    List<RechargeBean> rechargeBeans = new ArrayList<>();
    private RxAppCompatActivity activity;

    public RechargePresenter(RxAppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * 得到充值方案
     */
    public void getRechargeSetting() {
        OpickLoader.onPost(activity, RequestsURL.getRechargeSetting(), RequestsURL.getBaseMap(), new DefaultObserver<BaseBean>() {
            @Override
            public void onSuccess(BaseBean base) {
                try {
                    // The untyped response data is serialized back to JSON and re-read as
                    // List<RechargeBean>; if that fails, the previous list is kept and still sent
                    // to the view.
                    rechargeBeans = Tools.getGson().fromJson(Tools.getGson().toJson(base.getData()), new TypeToken<List<RechargeBean>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mView.setRechargeData(rechargeBeans);
            }

            @Override
            public void onFail(BaseBean base) {
                ToastUtil.showToast("充值列表请求失败" + base.getMsg());
                mView.setRechargeData(rechargeBeans);
            }

            @Override
            public void onException(int errCode, String message) {
                ToastUtil.showToast("充值列表请求错误" + message);
                mView.setRechargeData(rechargeBeans);
            }
        });
    }

    //充值接口
    public void wxMiniPay(String dc_branch_no, double payAmt, String id) {
        // The branch number comes from the logged-in admin and is sent along with the distribution
        // branch number of the chosen option.
        String branchNo = Constant.getAdmin().getBranchNo();

        String appid = Constant.getCommonSetting().getWxAppId();  //这个是变量  可修改的
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appid);
        api.registerApp(appid);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = Constant.getCommonSetting().getWxMiniOrginId(); // 填小程序原始id
        // The query carries platform=1, username, dc_branch_no, branch_no, payType=CZ and
        // recharge_id, joined as-is without encoding.
        req.path = Constant.getCommonSetting().getWxMiniPayUrl() + "?platform=1&username=" + Constant.getAdmin().getUsername() + "&dc_branch_no=" + dc_branch_no + "&branch_no=" + branchNo + "&payType=CZ&recharge_id=" + id;
        Log.e("fsx", "path111:" + req.path);
        req.miniprogramType = 2;// 可选打开 开发版，体验版和正式版
        //打开app  然后进入支付界面
        if (!api.isWXAppInstalled()) {
            ToastUtil.showToast("没有安装微信");
            return;
        }
        api.sendReq(req);
    }
}
