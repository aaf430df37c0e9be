/*
 * Builds a two-button confirm dialog from either string or resource-id texts and connects the
 * caller's listeners to its buttons. The constructors only store values; onCreate inflates the
 * layout, and initViews then copies whichever text set mIsInt selects into the views. A null
 * cancel listener hides the cancel button, while the OK button receives mOk without any check.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Confirm dialog with cancel and OK buttons. One constructor takes strings and the other takes
 * resource ids. The flag isInt picks which set onCreate applies, so it should be true only with
 * the int constructor, because the other set stays at its defaults.
 */
public class CustomDialog extends Dialog {
	private static final String TAG = CustomDialog.class.getSimpleName();

	private View.OnClickListener mCancel;
	private View.OnClickListener mOk;
	private Context mContext;
	private String mLeftTitle;
	private String mRightTitle;
	private String mMiddleTitle;
	private String mMessageTitle;
	private int mLeftT;
	private int mRightT;
	private int mMiddleT;
	private int mMessageT;
	/**
	 * Starts false; each constructor overwrites it with its isInt argument, so the string
	 * constructor can still select the id set.
	 */
	private boolean mIsInt = false;

	public CustomDialog(Context ctx, boolean cancelable, String leftT, String rightT,
			String middleT, String messageT, View.OnClickListener cancelListener,
			View.OnClickListener okListener, boolean isInt) {
		// Both constructors apply the same add_dialog theme, so the two text variants look alike.
		super(ctx, R.style.add_dialog);
		mContext = ctx;
		setCancelable(cancelable);
		this.mLeftTitle = leftT;
		this.mRightTitle = rightT;
		this.mMiddleTitle = middleT;
		this.mMessageTitle = messageT;

		this.mCancel = cancelListener;
		this.mOk= okListener;
		this.mIsInt = isInt;
	}

	
	public CustomDialog(Context ctx, boolean cancelable, int leftT, int rightT,
			int middleT, int messageT, View.OnClickListener cancelListener,
			View.OnClickListener okListener, boolean isInt) {
		super(ctx, R.style.add_dialog);
		mContext = ctx;
		setCancelable(cancelable);
		this.mLeftT = leftT;
		this.mRightT = rightT;
		this.mMiddleT = middleT;
		this.mMessageT = messageT;

		this.mCancel = cancelListener;
		this.mOk = okListener;
		this.mIsInt = isInt;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog_view);
			
		initViews();
	}

	/**
	 * Must run after setContentView, because findViewById on a dialog only searches the content
	 * view that has been set.
	 */
	private void initViews() {
		
		if(mIsInt)
		{
			// Only a positive id replaces the label; the default 0 keeps the layout's own cancel
			// text.
			if(mLeftT > 0)
			{
				((TextView)findViewById(R.id.cancel)).setText(mLeftT);
			}
			
			if(mRightT > 0)
			{
				((TextView)findViewById(R.id.ok)).setText(mRightT);
			}		

			((TextView)findViewById(R.id.actionbar_title)).setText(mMiddleT);
			((TextView)findViewById(R.id.dialog_msg)).setText(mMessageT);
		}else{
		
			// A null or empty string keeps the layout's label, the same as a 0 id in the branch
			// above.
			if(!TextUtils.isEmpty(mLeftTitle))
			{
				((TextView)findViewById(R.id.cancel)).setText(mLeftTitle);
			}
			
			if(!TextUtils.isEmpty(mRightTitle))
			{
				((TextView)findViewById(R.id.ok)).setText(mRightTitle);
			}
			
			((TextView)findViewById(R.id.actionbar_title)).setText(mMiddleTitle);
			((TextView)findViewById(R.id.dialog_msg)).setText(mMessageTitle);
		}
		
		// This is the same view that was used as a TextView above; Button extends TextView, so
		// both casts hold.
		Button cancelButton = (Button)findViewById(R.id.cancel);
		if(mCancel == null)
		{
			cancelButton.setVisibility(View.GONE);
		}else {
			cancelButton.setOnClickListener(mCancel);
		}
		// OK gets no null check; whatever mOk holds, including null, is set as its listener.
		findViewById(R.id.ok).setOnClickListener(mOk);
	}
}
