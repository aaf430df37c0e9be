/*
 * Covers subscribing to a book set, the pay screen and the bill list, each against the stub server
 * after logIn. Small helpers read a row's text or the resource id an ImageView's drawable was
 * created from; they are package-level, and MessageTest reuses them. Tests check screen state,
 * toasts, the server's store and the local database adapters. Some change store fields between
 * steps so the server answers differently from what the app has stored.
 */
package com.mivetor.kwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetor.kwb.auth.Order;
import com.mivetor.kwb.dbadapter.BookShelfDbAdapter;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

/** Subscribing to a book set, the pay screen's channels and the payment history. */
public class PayTest extends HostTestCase {

    /**
     * Icons are compared by the resource id Robolectric recorded when the drawable was created;
     * the view under id must be an ImageView, or the cast throws.
     */
    static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The view under id must be a TextView or subclass; its text is returned as a plain String.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Nine cells must be laid out; the last one, at position 8, carries grade number 9.
     */
    private static RecyclerView openSubscribe() throws Exception {
        Activity screen = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.set_grid);
        waitFor(() -> grid.getChildCount() == 9);
        return grid;
    }

    /**
     * The tapped cell must show the subscribed_target background before done is pressed. The
     * confirm button is then taken from the newest dialog, so no other dialog may open in between.
     */
    private static void pickAndConfirm(RecyclerView grid, int position) throws Exception {
        grid.getChildAt(position).findViewById(R.id.main_container).performClick();
        waitFor(() -> image(grid.getChildAt(position), R.id.grade_bg) == R.drawable.subscribed_target);
        click((Activity) grid.getContext(), R.id.subscribe_done);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void subscribingMarksTheSetCurrentAndTheShelfFollows() throws Exception {
        logIn(5);
        RecyclerView grid = openSubscribe();
        assertEquals("9", text(grid.getChildAt(8), R.id.grade_num));
        // The screen may show stored sets first and then the server's subscription.
        waitFor(() -> image(grid.getChildAt(1), R.id.grade_bg) == R.drawable.subscribing_current);
        Activity screen = (Activity) grid.getContext();
        // No new set has been picked yet, so done is refused with a toast instead of opening the
        // confirm dialog.
        click(screen, R.id.subscribe_done);
        assertEquals("请选择级别", lastToast());
        click(screen, R.id.help_info);
        Dialog rules = ShadowDialog.getLatestDialog();
        assertEquals("1. 每个用户同时只能订阅一个级别。", ((TextView) rules.findViewById(R.id.rule_textview_1)).getText().toString());
        rules.findViewById(R.id.rule_done).performClick();
        assertFalse(rules.isShowing());

        // Position 4 is set 5: afterwards the server's bookSet and the shelf's mBooksetId both
        // read 5, and the old current cell at position 1 drops to the unsubscribed background.
        pickAndConfirm(grid, 4);
        waitFor(() -> image(grid.getChildAt(4), R.id.grade_bg) == R.drawable.subscribing_current);
        assertEquals("订阅成功", lastToast());
        assertEquals(R.drawable.unsubscrib_bg, image(grid.getChildAt(1), R.id.grade_bg));
        assertEquals(5, server.store().users.get(5L).bookSet);
        assertEquals(5, BookShelfDbAdapter.getInstance(screen).getSubscribedBookShelf().mBooksetId);
    }

    @Test
    public void aStudentInAClassIsRefused() throws Exception {
        logIn(6);
        Store.User student = server.store().users.get(6L);
        // The server first reports no class, so the screen allows picking; the wait below confirms
        // that the locally stored profile copied that 0.
        student.classId = 0;
        RecyclerView grid = openSubscribe();
        waitFor(() -> ProfileDbAdapter.getInstance(grid.getContext()).getActiveProfile().mClassId == 0);
        student.classId = 3; // the teacher puts him back in his class meanwhile: the server refuses
        pickAndConfirm(grid, 6);
        // The refusal arrives asynchronously, hence a wait instead of an assert.
        waitFor(() -> "不允许订阅该级别".equals(lastToast()));

        RecyclerView again = openSubscribe(); // the stored profile now has the class
        waitFor(() -> ProfileDbAdapter.getInstance(again.getContext()).getActiveProfile().mClassId == 3);
        // No confirm dialog is clicked this time: with class 3 stored locally, done is refused by
        // a toast and the server's bookSet stays 0.
        again.getChildAt(6).findViewById(R.id.main_container).performClick();
        click((Activity) again.getContext(), R.id.subscribe_done);
        assertEquals("已加入班级，级别由老师设置", lastToast());
        assertEquals(0, server.store().users.get(6L).bookSet);
    }

    private static PayActivity openPay() throws Exception {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        // The 12-month price starting with the currency sign marks the server's prices as filled
        // in.
        waitFor(() -> text(pay, R.id.pay_price_12).startsWith("￥"));
        return pay;
    }

    @Test
    public void alipayCreatesAnUnpaidOrderAndTheUserIsTold() throws Exception {
        logIn(4);
        PayActivity pay = openPay();
        assertEquals("VIP 3 个月", text(pay, R.id.price3_subject));
        assertEquals("￥80.00", text(pay, R.id.pay_price_3));
        assertEquals("8.9折", text(pay, R.id.pay_price3_discount));
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.pay_price1_discount).getVisibility());
        // The default total is 30.00; choosing twelve months changes it to 280.00 with a 7.8
        // discount label.
        assertEquals("￥30.00", text(pay, R.id.pay_amount));
        click(pay, R.id.pay_twelve_month);
        assertEquals("￥280.00", text(pay, R.id.pay_amount));
        assertEquals("7.8折", text(pay, R.id.pay_discount_actual));

        // The flow ends in the cancelled toast, yet an order was already created on the server
        // with status 0, and the user's status stays 1.
        click(pay, R.id.pay_done);
        waitFor(() -> "支付已取消".equals(lastToast()));
        Store.Order order = null;
        // Keeps the last of user 4's orders in the map's iteration order; if none matched, order
        // stays null and the next line throws.
        for (Store.Order o : server.store().orders.values()) if (o.userId == 4) order = o;
        assertEquals("vip_12m", order.productId);
        assertEquals("zfb", order.channel);
        assertEquals(0, order.status);
        assertEquals(1, server.store().users.get(4L).status);
    }

    @Test
    public void weChatIsNotInstalledAndOnlyAValidVipCodeIsTaken() throws Exception {
        logIn(6);
        PayActivity pay = openPay();
        // Counted before the attempts below, so the final check proves the rejected steps made no
        // order and the valid code made exactly one.
        int orders = server.store().orders.size();
        // This channel fails at once with a toast, before any order check.
        click(pay, R.id.pay_weixin_linear);
        click(pay, R.id.pay_done);
        assertEquals("未安装微信或版本不支持", lastToast());

        click(pay, R.id.pay_vip_linear);
        click(pay, R.id.pay_done);
        assertEquals("请输入VIP码", lastToast());
        EditText code = pay.findViewById(R.id.input_vip_code);
        code.setText("NOT-SOLD");
        click(pay, R.id.pay_done);
        waitFor(() -> "VIP码无效".equals(lastToast()));
        // A rejected code leaves mIsVip at 1; the valid one below raises it to 2.
        assertEquals(1, ProfileDbAdapter.getInstance(pay).getActiveProfile().mIsVip);

        server.store().addVipCode("SOLD-1", 3); // test code only: a code sold by the school
        code.setText("SOLD-1");
        click(pay, R.id.pay_done);
        waitFor(() -> ProfileDbAdapter.getInstance(pay).getActiveProfile().mIsVip == 2);
        assertEquals("VIP码使用成功", lastToast());
        assertEquals(orders + 1, server.store().orders.size());
    }

    @Test
    public void billsShowTheOrdersNewestFirst() throws Exception {
        logIn(3);
        Context app = RuntimeEnvironment.getApplication();
        // The controller is kept so the bills screen can be paused and resumed later to reload.
        ActivityController<MyBillsActivity> controller = Robolectric.buildActivity(MyBillsActivity.class).setup();
        MyBillsActivity bills = controller.get();
        waitFor(() -> "暂无充值记录".equals(text(bills, R.id.empty_text)));
        assertEquals(View.VISIBLE, bills.findViewById(R.id.empty).getVisibility());

        // Orders are made through HttpHelper rather than the pay screen; onFailed does nothing, so
        // a failed call leaves made short and its wait unmet.
        List<Order> made = new ArrayList<>();
        HttpHelper.CreateOrderCallback cb = new HttpHelper.CreateOrderCallback() {
            public void onSuccess(Order order) { made.add(order); }
            public void onFailed(String msg) { }
        };
        HttpHelper.createOrder(app, "zfb", "vip_1m", 1, cb);
        waitFor(() -> made.size() == 1);
        HttpHelper.createOrder(app, "tenpay", "vip_6m", 1, cb);
        waitFor(() -> made.size() == 2);
        // Only the first order (channel zfb, one month) becomes paid; the second (tenpay, six
        // months) stays unpaid.
        server.store().markOrderPaid(made.get(0).orderId); // test code only
        // The resume is what makes the screen fetch the two new orders, replacing the empty state
        // shown before.
        controller.pause().resume();
        RecyclerView list = bills.findViewById(R.id.bills_list);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, bills.findViewById(R.id.empty).getVisibility());
        // Newest first: the second order is row 0 with the unpaid status, and the first, paid
        // order is row 1.
        View wechat = list.getChildAt(0), alipay = list.getChildAt(1);
        assertEquals(R.drawable.pay_icon_wechatpay, image(wechat, R.id.bills_icon));
        assertEquals("VIP会员 ×1", text(wechat, R.id.bills_subject));
        assertEquals("单价150.00元，合计150.00元", text(wechat, R.id.bills_information));
        assertEquals("未支付", text(wechat, R.id.bills_status));
        assertEquals(R.drawable.pay_icon_alipay, image(alipay, R.id.bills_icon));
        assertEquals("已支付", text(alipay, R.id.bills_status));
        assertEquals(DateUtil.formatDateTimeSmart(server.store().orders.get(made.get(0).orderId).created * 1000L),
                text(alipay, R.id.bills_time));
    }
}
