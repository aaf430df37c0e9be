package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Alipay mobile payment SDK's PayTask, which hands a signed order
 * (key="value" pairs joined by '&') to the Alipay wallet and blocks until the user is done.
 * No wallet is here to pay with, so no order is ever paid: a complete signed order comes back
 * cancelled by the user ("6001"), an incomplete or unsigned one as failed ("4000"). The answer
 * has the SDK's form: resultStatus={..};memo={..};result={..}
 */
public class PayTask {
    private static final String[] REQUIRED = {"service", "partner", "seller_id", "out_trade_no",
            "subject", "total_fee", "notify_url", "sign", "sign_type"};

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        Map<String, String> fields = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(orderInfo);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        for (String key : REQUIRED) {
            String value = fields.get(key);
            if (value == null || value.length() == 0) {
                return "resultStatus={4000};memo={order has no " + key + "};result={}";
            }
        }
        return "resultStatus={6001};memo={cancelled: no Alipay wallet to pay order "
                + fields.get("out_trade_no") + "};result={}";
    }
}
