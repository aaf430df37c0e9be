/*
 * Turns a payment-history JSON object into a user id and a list of bill records. fromJson reads
 * the "payments" array and copies each entry's fields into a BillInfo; missing keys fall back to
 * the org.json defaults of 0 or an empty string.
 */
package com.mivetor.kwb.auth;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillHistoryList {
    public long id;
    public ArrayList<BillInfo> bills;

    public static class BillInfo {

        public long id;

        /**
         * Total paid.
         */
        public String totalPay;

        public String price;

        public int quantity; 
        
        public String subject;

        public String content;
        
        public int payType;

        public int payStatus;

        public long createTime;
    }

    /**
     * Starts with an empty list, so bills is not null when the JSON has no payments.
     */
    public BillHistoryList() {
        bills = new ArrayList<BillInfo>();
    }

    public static BillHistoryList fromJson(JSONObject info) {
        BillHistoryList list = new BillHistoryList();

        list.id = info.optLong("user_id");
        JSONArray ary = info.optJSONArray("payments");
        // An absent or empty "payments" array leaves bills empty.
        if (ary != null && ary.length() > 0) {
            for (int i = 0; i < ary.length(); i++) {
                JSONObject obj = ary.optJSONObject(i);
                BillInfo bill = new BillInfo();
                bill.id = obj.optLong("id");
                // Amounts are kept as the strings optString returns, so no parsing or rounding
                // happens here.
                bill.totalPay = obj.optString("total_fee");
                bill.price = obj.optString("price");
                bill.payType = obj.optInt("type");
                bill.payStatus = obj.optInt("status");
                bill.createTime = obj.optLong("created_time");
                bill.quantity = obj.optInt ("quantity");
                bill.subject = obj.optString ("subject");
                // The JSON key "body" fills content.
                bill.content = obj.optString ("body");
                list.bills.add(bill);
            }
        }

        return list;
    }
}
