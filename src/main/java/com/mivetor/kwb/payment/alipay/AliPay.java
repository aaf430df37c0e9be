/*
 * Builds a quoted key=value order string from the fields stored by setParams and setOrderNo, so
 * both must be called before pay. pay signs and submits the order on a new thread. It then reads
 * the resultStatus code from the returned string and posts a toast on the UI thread. sign and pay
 * share only the stored fields.
 */
package com.mivetor.kwb.payment.alipay;

import android.app.Activity;
import android.util.Base64;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.mivetor.kwb.R;
import com.mivetor.kwb.util.KLog;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;

/**
 * Pays an order through Alipay (mobile.securitypay): builds the order string, signs it
 * (SHA1withRSA) with the merchant's private key from the server and hands it to the Alipay PayTask
 * off the UI thread, then tells the user the result.
 */
public class AliPay {
    private static final String TAG = "AliPay";

    private final Activity mActivity;
    private String mPartner;
    private String mSellerId;
    private String mNotifyUrl;
    private String mRsaPrivate;
    private String mOrderNo;

    public AliPay(Activity activity) {
        mActivity = activity;
    }

    public void setParams(String partner, String sellerId, String rsaPrivate, String rsaPublic, String notifyUrl) {
        mPartner = partner;
        mSellerId = sellerId;
        mNotifyUrl = notifyUrl;
        mRsaPrivate = rsaPrivate;
    }

    public void setOrderNo(String orderNo) {
        mOrderNo = orderNo;
    }

    public void pay(String subject, String body, float totalFee) {
        // total_fee is formatted with Locale.US and two decimals, so 12.5f becomes "12.50"
        // whatever the device locale.
        final String orderInfo = "partner=\"" + mPartner + "\"&seller_id=\"" + mSellerId
                + "\"&out_trade_no=\"" + mOrderNo + "\"&subject=\"" + subject + "\"&body=\"" + body
                + "\"&total_fee=\"" + String.format(Locale.US, "%.2f", totalFee)
                + "\"&notify_url=\"" + mNotifyUrl
                + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    // The signature covers orderInfo exactly as it is sent and is URL-encoded,
                    // since Base64 output can contain +, / and =.
                    String payInfo = orderInfo + "&sign=\"" + URLEncoder.encode(sign(orderInfo), "UTF-8")
                            + "\"&sign_type=\"RSA\"";
                    result = new PayTask(mActivity).pay(payInfo);
                } catch (Exception e) {
                    KLog.e(TAG, "Failed to sign the order", e);
                    // Any failure while signing or paying yields status 4000, so the parsing below
                    // and the failure toast still run.
                    result = "resultStatus={4000}";
                }
                KLog.d(TAG, result);
                // 14 is the length of "resultStatus={"; for example "resultStatus={9000};memo={}"
                // gives start 14 and status "9000".
                int start = result.indexOf("resultStatus={") + 14;
                final String status = result.substring(start, result.indexOf('}', start));
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 9000 means paid, 6001 means cancelled by the user, and any other code
                        // counts as failed.
                        int msg = "9000".equals(status) ? R.string.pay_zfb_success
                                : "6001".equals(status) ? R.string.pay_zfb_cancelled : R.string.pay_zfb_failed;
                        Toast.makeText(mActivity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    private String sign(String content) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(mRsaPrivate, Base64.DEFAULT))));
        signature.update(content.getBytes("UTF-8"));
        // NO_WRAP keeps the signature on one line, without the line breaks that DEFAULT would
        // insert.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
