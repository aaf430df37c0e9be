/*
 * Parses an order JSON and attaches payment parameters whose shape depends on "channel". A "zfb"
 * order reads "payment_params" into ZfbParams, and a "tenpay" order reads "order_params" into
 * WXParams. Any other channel, or a missing parameter object, leaves params null.
 */
package com.mivetor.kwb.auth;

import org.json.JSONObject;

public class Order {
    public long orderId;
    public String orderNo;
    public String subject;
    public String body;
    public float price;
    public int quantity;
    public String channel;
    public float totlaFee;

    public PaymentParams params;

    /**
     * Empty base type, so params can hold either channel's fields; cast to the subclass that
     * matches channel.
     */
    public static class PaymentParams {
    }

    public static class ZfbParams extends PaymentParams {
        public String partner;
        public String sellerId;
        public String rsaPrivate;
        public String rsaPublic;
        public String notifyUrl;
    }

    public static class WXParams extends PaymentParams {
        public String appid;
        public String partnerId;
        public String nonceStr;
        public String prepayid;
        public String packagevalue;
        public String timeStamp;
        public String sign;
    }

    public static Order fromJson(JSONObject json) {
        Order order = new Order();
        order.orderId = json.optLong("order_id");
        order.orderNo = json.optString("order_no");
        order.subject = json.optString("subject");
        order.body = json.optString("body");
        order.channel = json.optString("channel");
        // optDouble gives NaN when "price" is missing or not numeric, and the float cast keeps it
        // NaN.
        order.price = (float) json.optDouble("price");
        order.quantity = json.optInt("quantity");
        // Same NaN behavior for "total_fee".
        order.totlaFee = (float) json.optDouble("total_fee");

        // optString returns "" rather than null for a missing key, so these equals calls never get
        // null, and an empty channel matches neither branch.
        if (order.channel.equals("zfb")) {
            JSONObject jsonParams = json.optJSONObject("payment_params");
            if (jsonParams != null) {
                ZfbParams parmas = new ZfbParams();
                parmas.partner = jsonParams.optString("partner");
                parmas.sellerId = jsonParams.optString("seller_id");
                parmas.rsaPrivate = jsonParams.optString("rsa_private");
                parmas.rsaPublic = jsonParams.optString("rsa_public");
                parmas.notifyUrl = jsonParams.optString("notify_url");
                order.params = parmas;
            }
        } else if (order.channel.equals("tenpay")) {
            // The two channels read different keys: "order_params" here and "payment_params" for
            // zfb.
            JSONObject jsonParams = json.optJSONObject("order_params");
            if (jsonParams != null) {
                WXParams params = new WXParams();
                params.prepayid = jsonParams.optString("prepayid");
                params.appid = jsonParams.optString("appid");
                params.partnerId = jsonParams.optString("partnerid");
                params.packagevalue = jsonParams.optString("package");
                params.nonceStr = jsonParams.optString("noncestr");
                // The timestamp is read as a number and turned into text, e.g. 1700 becomes
                // "1700"; a missing value gives "0".
                params.timeStamp = String
                        .valueOf(jsonParams.optLong("timestamp"));
                params.sign = jsonParams.optString("sign");
                order.params = params;
            }
        }

        return order;
    }
}
