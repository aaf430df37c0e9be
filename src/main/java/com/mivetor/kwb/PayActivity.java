/*
 * Shows a purchase screen with four price slots and three ways to pay, then starts the chosen
 * payment. onCreate binds the views, groups each slot's views into viewList and asks the server
 * for prices. The price callback fills the slots, then syncs the highlighted slot, the checked
 * payment method and the shown amount from two index fields, mMonthChosen and mPayOwnerChosen.
 * Clicks change those indices and re-run the same sync methods. The done button reads the chosen
 * slot's product id and hands it to the Alipay or WeChat order flow, or sends the typed VIP code
 * instead, with one loading dialog field shown before each server call and dismissed in its
 * callbacks.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.auth.Order;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.payment.alipay.AliPay;
import com.mivetor.kwb.payment.wxpay.WxPay;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every clickable view it binds, and onClick dispatches by view id.
 */
public class PayActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG=PayActivity.class.getSimpleName();
	TextView mSubject0,mSubject1,mSubject2,mSubject3;
	TextView mPrice0,mPrice1,mPrice2,mPrice3;
	TextView mPayDiscount,mPayAmount;
	LinearLayout mPriceLinear0, mPriceLinear1, mPriceLinear2, mPriceLinear3;
	LinearLayout zfbPayLinear,weixinPayLinear,vipCheckLinear;
	TextView mDiscount0, mDiscount1, mDiscount2, mDiscount3;
	EditText vipCodeEdit;
	CheckBox weixinCheckBox,zfbCheckBox,vipCheckBox;
	
	/**
	 * Groups the views of one price slot with the product id and discount label taken from the
	 * server, so one slot index reaches all of them at once; product stays null until
	 * setPricesView or initPriceViews writes it.
	 */
	public static class ViewInfo{
		TextView mSubject,mPrice;
		TextView mDiscount;
		LinearLayout mLinear;
		String product;
		String discount;
	}
	/**
	 * One price entry as delivered by HttpHelper.requestPrices; only subject, productId,
	 * actual_fee and price are read here, and a discount label is shown when actual_fee differs
	 * from price.
	 */
	public static class PricesInfo{
		public String productId;
		public String subject;
		public String description;
		public double actual_fee;
		public double price;
		public int status;
		public int id;
		public int order;
		
		public Integer getOrder() {
			return order;
		}
		public void setOrder(Integer order) {
			this.order = order;
		}
	}
	/**
	 * Holds four ViewInfo entries in slot order 0..3, built by initViewList; the amount and
	 * payment code index it by mMonthChosen.
	 */
	List<ViewInfo> viewList;
	private int mMonthChosen=0; // 0..3: index of the chosen price slot
	private int mPayOwnerChosen=0; // 0 zfb, 1 weixin, 2 vip code

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_activity);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
		setSupportActionBar(toolbar);
		
		ImageView backView = (ImageView)findViewById(R.id.toolbar_left);
		backView.setBackgroundResource(R.drawable.ic_navi_selector);
		backView.setOnClickListener(this);

		TextView billsView = (TextView)findViewById(R.id.toolbar_right);
		billsView.setText(R.string.bill_history);
		billsView.setOnClickListener(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		title.setText(R.string.item_pay);
		
		mPayDiscount = (TextView)findViewById(R.id.pay_discount_actual);
		mPayAmount = (TextView)findViewById(R.id.pay_amount);
		
		zfbPayLinear = (LinearLayout)findViewById(R.id.pay_zfb_linear);
		weixinPayLinear = (LinearLayout)findViewById(R.id.pay_weixin_linear);
		zfbCheckBox = (CheckBox)findViewById(R.id.pay_zfb_checkbox);
		weixinCheckBox = (CheckBox)findViewById(R.id.pay_weixin_checkbox);
		vipCheckLinear = (LinearLayout) findViewById(R.id.pay_vip_linear);
		vipCheckBox = (CheckBox)findViewById(R.id.pay_vip_checkbox);
		vipCodeEdit = (EditText) findViewById(R.id.input_vip_code);
		
		mPriceLinear0 = (LinearLayout) findViewById(R.id.pay_one_month);
		mPriceLinear0.setOnClickListener(this);
		mPriceLinear1 = (LinearLayout) findViewById(R.id.pay_three_month);
		mPriceLinear1.setOnClickListener(this);
		mPriceLinear2 = (LinearLayout) findViewById(R.id.pay_six_month);
		mPriceLinear2.setOnClickListener(this);
		mPriceLinear3 = (LinearLayout) findViewById(R.id.pay_twelve_month);
		mPriceLinear3.setOnClickListener(this);
		
		zfbPayLinear.setOnClickListener(this);
		weixinPayLinear.setOnClickListener(this);
		zfbCheckBox.setOnClickListener(this);
		weixinCheckBox.setOnClickListener(this);
		vipCheckLinear.setOnClickListener(this);
		vipCheckBox.setOnClickListener(this);
		findViewById(R.id.pay_done).setOnClickListener(this);
		
		mSubject0 = (TextView) findViewById(R.id.price1_subject);
		mPrice0 = (TextView) findViewById(R.id.pay_price_1);
		mDiscount0 = (TextView) findViewById(R.id.pay_price1_discount);
		mSubject1 = (TextView) findViewById(R.id.price3_subject);
		mPrice1 = (TextView) findViewById(R.id.pay_price_3);
		mDiscount1 = (TextView) findViewById(R.id.pay_price3_discount);
		mSubject2 = (TextView) findViewById(R.id.price6_subject);
		mPrice2 = (TextView) findViewById(R.id.pay_price_6);
		mDiscount2 = (TextView) findViewById(R.id.pay_price6_discount);
		mSubject3 = (TextView) findViewById(R.id.price12_subject);
		mPrice3 = (TextView) findViewById(R.id.pay_price_12);
		mDiscount3 = (TextView) findViewById(R.id.pay_price12_discount);
		
		// The slot list must exist before the price request, because both the success and failure
		// callbacks index into it.
		initViewList();
		requestPricesData();
	}

	private void initViewList() {
		viewList = new ArrayList<ViewInfo>();
		ViewInfo viewInfo;

		viewInfo = new ViewInfo();
		viewInfo.mLinear = mPriceLinear0;
		viewInfo.mSubject = mSubject0;
		viewInfo.mPrice = mPrice0;
		viewInfo.mDiscount = mDiscount0;
		viewList.add(viewInfo); 
		
		viewInfo = new ViewInfo();
		viewInfo.mLinear = mPriceLinear1;
		viewInfo.mSubject = mSubject1;
		viewInfo.mPrice = mPrice1;
		viewInfo.mDiscount = mDiscount1;
		viewList.add(viewInfo); 
		
		viewInfo = new ViewInfo();
		viewInfo.mLinear = mPriceLinear2;
		viewInfo.mSubject = mSubject2;
		viewInfo.mPrice = mPrice2;
		viewInfo.mDiscount = mDiscount2;
		viewList.add(viewInfo); 
		
		viewInfo = new ViewInfo();
		viewInfo.mLinear = mPriceLinear3;
		viewInfo.mSubject = mSubject3;
		viewInfo.mPrice = mPrice3;
		viewInfo.mDiscount = mDiscount3;
		viewList.add(viewInfo); 
	}
	/**
	 * Shows the loading dialog and fetches prices; whichever callback runs dismisses the dialog,
	 * fills the slots and then syncs highlight, payment choice and amount, so the screen shows the
	 * default choices (slot 0, Alipay) once data or a failure arrives.
	 */
	private void requestPricesData(){
		createLoadDialog();
		HttpHelper.requestPrices(this, new HttpHelper.RequestPricesCallback() {
			@Override
			public void onSuccess(List<PricesInfo> priceList) {
				dissmissLoadDialog();
				initPriceViews(priceList);
				initPriceStatus();
				initPayOwnerStatus();
				initPayAmount();
			}

			@Override
			public void onFailed() {
				dissmissLoadDialog();
				Toast.makeText(getApplicationContext(), R.string.get_prices_failed, Toast.LENGTH_LONG).show();
				// On failure all four slots are shown empty and disabled, and the size of zero
				// also hides the done button and disables every payment option.
				setPricesView(0,new ArrayList<PricesInfo>());
				initPriceStatus();
				initPayOwnerStatus();
				initPayAmount();
			}
		});
	}
	/**
	 * Fills the first size slots from priceList and greys out the rest; size must not exceed four
	 * or the length of priceList, since both lists are read by index up to it.
	 */
	private void setPricesView(int size,List<PricesInfo> priceList){
		PricesInfo info;
		ViewInfo viewObj;
		int i;
		if(size==0){
			findViewById(R.id.pay_done).setVisibility(View.INVISIBLE);
			zfbPayLinear.setEnabled(false);
			zfbCheckBox.setEnabled(false);
			weixinPayLinear.setEnabled(false);
			weixinCheckBox.setEnabled(false);
			vipCheckLinear.setEnabled(false);
			vipCheckBox.setEnabled(false);
		}
		for(i=0;i<size;++i){
			info = priceList.get(i);
			viewObj = viewList.get(i);
			viewObj.mSubject.setText(info.subject);
			DecimalFormat df1 = new DecimalFormat("######0.0");
			viewObj.mPrice.setText(getString(R.string.pay_count_text,info.actual_fee));
			viewObj.product = info.productId;
			// Exact double equality: any difference between the fee charged and the list price
			// counts as a discount.
			if(info.actual_fee==info.price){
				viewObj.discount="";
				viewObj.mDiscount.setVisibility(View.INVISIBLE);
			} else{
				// The discount is expressed in tenths of the list price; for example actual_fee 45
				// and price 60 give 45/60*10 = 7.5, formatted to one decimal place with 折
				// appended, so the label reads 7.5折.
				double discount = info.actual_fee/info.price*10;
				viewObj.mDiscount.setVisibility(View.VISIBLE);
				viewObj.discount = df1.format(discount)+"折";
				viewObj.mDiscount.setText(viewObj.discount);
			}
		}
		// slots without a price are greyed out and disabled
		for(i=size;i<4;++i){
			viewObj = viewList.get(i);
			// Disabling the slot's layout stops its clicks, so that slot's index cannot be chosen
			// through onClick.
			viewObj.mLinear.setEnabled(false);
			viewObj.mSubject.setText(R.string.pay_text_empty);
			viewObj.mPrice.setText(R.string.pay_text_empty);
			viewObj.mSubject.setTextColor(Color.GRAY);
			viewObj.mPrice.setTextColor(Color.GRAY);
			viewObj.discount="";
			viewObj.mDiscount.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * With fewer than four entries, setPricesView fills what exists and disables the rest;
	 * otherwise the first four entries fill all slots and any further entries are ignored.
	 */
	private void initPriceViews(List<PricesInfo> priceList) {
		if(priceList.size()<4){
			setPricesView(priceList.size(),priceList);
			return;
		}
		PricesInfo info;
		ViewInfo viewObj;
		for(int i=0;i<=3;++i){
			info = priceList.get(i);
			viewObj = viewList.get(i);
			viewObj.mSubject.setText(info.subject);
			DecimalFormat df1 = new DecimalFormat("######0.0");
			viewObj.mPrice.setText(getString(R.string.pay_count_text,info.actual_fee));
			viewObj.product = info.productId;
			if(info.actual_fee==info.price){
				viewObj.discount="";
				viewObj.mDiscount.setVisibility(View.INVISIBLE);
			} else{
				double discount = info.actual_fee/info.price*10;
				viewObj.mDiscount.setVisibility(View.VISIBLE);
				viewObj.discount = df1.format(discount)+"折";
				viewObj.mDiscount.setText(viewObj.discount);
			}
		}
	}
	/**
	 * setActivated drives the highlighted look of a slot, so for mMonthChosen in 0..3 one slot is
	 * highlighted.
	 */
	private void initPriceStatus(){
		mPriceLinear0.setActivated(mMonthChosen==0);
		mPriceLinear1.setActivated(mMonthChosen==1);
		mPriceLinear2.setActivated(mMonthChosen==2);
		mPriceLinear3.setActivated(mMonthChosen==3);
	}
	/**
	 * Checks only the box matching mPayOwnerChosen, so the three separate CheckBoxes behave like
	 * one radio group.
	 */
	private void initPayOwnerStatus(){
		zfbCheckBox.setChecked(mPayOwnerChosen==0);
		weixinCheckBox.setChecked(mPayOwnerChosen==1);
		vipCheckBox.setChecked(mPayOwnerChosen==2);
		// Leaving VIP mode clears any typed code; entering it blanks the discount and amount,
		// because a VIP code payment does not use the slot price.
		if(mPayOwnerChosen!=2){
			vipCodeEdit.setText("");
		} else{
			mPayDiscount.setText("");
			mPayAmount.setText("");
		}
		// The code field is editable only in VIP mode.
		vipCodeEdit.setEnabled(mPayOwnerChosen==2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toolbar_left:
			onBackPressed();
			break;
		case R.id.toolbar_right:
			openBills();
			break;
		// Each slot click stores its index, then re-highlights the slots and recomputes the
		// displayed amount from that slot.
		case R.id.pay_one_month:
			mMonthChosen = 0;
			initPriceStatus();
			initPayAmount();
			break;
		case R.id.pay_three_month:
			mMonthChosen = 1;
			initPriceStatus();
			initPayAmount();
			break;
		case R.id.pay_six_month:
			mMonthChosen = 2;
			initPriceStatus();
			initPayAmount();
			break;
		case R.id.pay_twelve_month:
			mMonthChosen = 3;
			initPriceStatus();
			initPayAmount();
			break;
		// The row and its checkbox select the same method; a CheckBox toggles itself when clicked,
		// so initPayOwnerStatus then resets every box from the index.
		case R.id.pay_zfb_linear:
			mPayOwnerChosen = 0;
			initPayOwnerStatus();
			initPayAmount();
			break;
		case R.id.pay_zfb_checkbox:
			mPayOwnerChosen = 0;
			initPayOwnerStatus();
			initPayAmount();
			break;
		case R.id.pay_weixin_linear:
			mPayOwnerChosen = 1;
			initPayOwnerStatus();
			initPayAmount();
			break;
		case R.id.pay_weixin_checkbox:
			mPayOwnerChosen = 1;
			initPayOwnerStatus();
			initPayAmount();
			break;
		// VIP selection skips initPayAmount so the amount stays blank as initPayOwnerStatus left
		// it, and moves focus to the code field.
		case R.id.pay_vip_linear:
			mPayOwnerChosen = 2;
			initPayOwnerStatus();
			vipCodeEdit.requestFocus();
			break;
		case R.id.pay_vip_checkbox:
			mPayOwnerChosen = 2;
			initPayOwnerStatus();
			vipCodeEdit.requestFocus();
			break;
		case R.id.pay_done:
			startPay();
			break;
		default:
			break;
		}
	}
	
	private void openBills(){
		Intent intent = new Intent(this,MyBillsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Copies the chosen slot's discount label and its already formatted price text into the
	 * summary, so the amount shown is the text pay_count_text produced, not a recomputed number;
	 * an index outside 0..3 leaves the summary unchanged.
	 */
	private void initPayAmount(){
		switch(mMonthChosen){
		case 0:
			mPayDiscount.setText(viewList.get(0).discount);
			mPayAmount.setText(viewList.get(0).mPrice.getText().toString());
			break;
		case 1:
			mPayDiscount.setText(viewList.get(1).discount);
			mPayAmount.setText(viewList.get(1).mPrice.getText().toString());
			break;
		case 2:
			mPayDiscount.setText(viewList.get(2).discount);
			mPayAmount.setText(viewList.get(2).mPrice.getText().toString());
			break;
		case 3:
			mPayDiscount.setText(viewList.get(3).discount);
			mPayAmount.setText(viewList.get(3).mPrice.getText().toString());
			break;

		}
	}
	
	/**
	 * Takes the product id of the chosen slot and buys a quantity of one; the payment index then
	 * picks the Alipay, WeChat or VIP code path, and the VIP path does not use the product.
	 */
	private void startPay() {
		String product=null;
		int quantity=1;
		switch(mMonthChosen){
		case 0:
			product = viewList.get(0).product;
			break;
		case 1:
			product = viewList.get(1).product;
			break;
		case 2:
			product = viewList.get(2).product;
			break;
		case 3:
			product = viewList.get(3).product;
			break;

		}

		if (mPayOwnerChosen == 0) {
			payByZfb(product,quantity);
		} else if (mPayOwnerChosen == 1) {
			payByWx(product,quantity);
		} else if (mPayOwnerChosen == 2) {
			payByVIPcode();
		}
	}

	private void payByVIPcode() {
		
		// Empty input only shows a prompt and sends nothing to the server.
		if(vipCodeEdit.getText().toString()==null || TextUtils.isEmpty(vipCodeEdit.getText().toString())){
			Toast.makeText(getApplicationContext(), R.string.prompt_input_vipcode,Toast.LENGTH_SHORT).show();
			return;
		}
		
		createLoadDialog();
		HttpHelper.payWithVipCode(this,vipCodeEdit.getText().toString(), new HttpHelper.VIPcodePayCallback() {

			@Override
			public void onSuccess() {
				dissmissLoadDialog();
				Toast.makeText(getApplicationContext(),
						R.string.pay_vipcode_success, Toast.LENGTH_SHORT).show();
				// refresh the stored profile after a successful vip code payment
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						// Runs on AsyncTask's shared executor, so the user info request starts off
						// the UI thread; the returned user is written into the local profile, and
						// a failure is only logged.
						HttpHelper.requestUserInfo(PayActivity.this,new HttpHelper.RequestUserInfoCallback() {
							@Override
							public void onSuccess(ContentValues user) {
								ProfileDbAdapter.getInstance(PayActivity.this).updateProfile(user);
							}
							@Override
							public void onFailed(String errorStr,int ErrorCode) {
								KLog.d("getUserInfo:", ErrorCode+errorStr);
							}
						});
					}
				});
			}

			@Override
			public void onFailed() {
				// The typed code is kept on failure, so the user can correct it and retry.
				dissmissLoadDialog();
				Toast.makeText(getApplicationContext(), R.string.pay_vipcode_failed,Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * Creates a server order on the "zfb" channel for the product; the returned params are cast to
	 * ZfbParams, so any other params type throws ClassCastException in this callback.
	 */
	private void payByZfb(String product,int quantity) {
		createLoadDialog();
		HttpHelper.createOrder(this,"zfb",product,quantity,new HttpHelper.CreateOrderCallback() {
			@Override
			public void onSuccess(Order order) {
				dissmissLoadDialog();
				Order.ZfbParams zfbParams = (Order.ZfbParams) order.params;
				AliPay aliPay = new AliPay(PayActivity.this);
				// The Alipay client gets the merchant and key values from the order, then the
				// order number, and only then pay is called with the subject, body and total fee.
				aliPay.setParams(zfbParams.partner,zfbParams.sellerId, zfbParams.rsaPrivate, zfbParams.rsaPublic,zfbParams.notifyUrl);
				aliPay.setOrderNo(order.orderNo);
				aliPay.pay(order.subject, order.body,order.totlaFee);
			}
			@Override
			public void onFailed(String msg) {
				dissmissLoadDialog();
				Toast.makeText(getApplicationContext(),
						R.string.create_order_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void payByWx(String product,int quantity) {
		// Checks that WeChat is installed and that its API level reaches the SDK's payment minimum
		// before any order is created, so no server order is made on a device that cannot pay.
		IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
		if(!msgApi.isWXAppInstalled() || msgApi.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT){
			Toast.makeText(getApplicationContext(),
					R.string.wxpay_notsupport, Toast.LENGTH_SHORT).show();
			return ;
		}

		createLoadDialog();
		// Same order creation as the Alipay path but on the "tenpay" channel; the whole order goes
		// to WxPay, and the boolean returned by pay picks the success or failure toast.
		HttpHelper.createOrder(this,"tenpay",product,quantity,new HttpHelper.CreateOrderCallback() {
			@Override
			public void onSuccess(Order order) {
				dissmissLoadDialog();
				WxPay wxPay = new WxPay(PayActivity.this);
				wxPay.setOrder(order);
				boolean result = wxPay.pay();
				if (result) {
					Toast.makeText(getApplicationContext(),
							R.string.create_order_success, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.create_order_failed, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailed(String msg) {
				dissmissLoadDialog();
				Toast.makeText(getApplicationContext(),
						R.string.create_order_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * Holds the dialog from the latest createLoadDialog call; each call replaces the reference,
	 * and dissmissLoadDialog dismisses only that one.
	 */
	protected Dialog mLoadDialog;
	private void createLoadDialog() {
		mLoadDialog = CommonUtils.createLoadDialog(this);
		mLoadDialog.show();
	}
	private void dissmissLoadDialog() {
		// The null check covers a dismiss before any dialog has been created.
		if (mLoadDialog != null) {
			mLoadDialog.dismiss();
		}
	}
}
