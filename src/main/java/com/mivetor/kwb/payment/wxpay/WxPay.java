package com.mivetor.kwb.payment.wxpay;

import android.app.Activity;

import com.mivetor.kwb.auth.Order;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Pays an order through WeChat: turns the order's WXParams (prepared and signed by the server)
 * into a pay request and sends it to the WeChat app.
 */
public class WxPay {
    private final Activity mActivity;
    private Order mOrder;

    public WxPay(Activity activity) {
        mActivity = activity;
    }

    public void setOrder(Order order) {
        mOrder = order;
    }

    /**
     * @return whether the request reached WeChat; the payment result comes back to WeChat's entry
     * activity, not here.
     */
    public boolean pay() {
        Order.WXParams params = (Order.WXParams) mOrder.params;
        IWXAPI api = WXAPIFactory.createWXAPI(mActivity, params.appid);
        api.registerApp(params.appid);
        PayReq req = new PayReq();
        req.appId = params.appid;
        req.partnerId = params.partnerId;
        req.prepayId = params.prepayid;
        req.packageValue = params.packagevalue;
        req.nonceStr = params.nonceStr;
        req.timeStamp = params.timeStamp;
        req.sign = params.sign;
        return api.sendReq(req);
    }
}
