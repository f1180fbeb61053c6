package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask, which no registry here serves. Paying is an outside
 * service that cannot be reached, so every order comes back unpaid: resultStatus "6001"
 * (the payer left the payment) and no result.
 */
public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "unpaid");
        result.put("result", "");
        return result;
    }
}
