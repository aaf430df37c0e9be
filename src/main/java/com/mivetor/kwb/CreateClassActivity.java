/*
 * Collects a class name and a numeric set id, checks them locally and sends a create request. The
 * screen then finishes with RESULT_OK on success or RESULT_CANCELED on failure, which the calling
 * ClassesFragment reads as the outcome.
 */
package com.mivetor.kwb;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.network.HttpHelper;

public class CreateClassActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = CreateClassActivity.class.getSimpleName();

    private EditText mClassNameEdit;
    private EditText mSetEdit;
    private Button mConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_class_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        
        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false); 
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.item_create_class);

        mClassNameEdit = (EditText) findViewById(R.id.class_name_input);
        mSetEdit = (EditText) findViewById(R.id.set_input);
        // The key listener accepts only the keys 1 through 9 and reports a number input type, so
        // typed text holds only those digits.
        mSetEdit.setKeyListener(new NumberKeyListener() {

            @Override
            protected char[] getAcceptedChars() {
                return new char[] {'1', '2', '3', '4', '5', '6', '7', '8', '9'};
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER;
            }
        });
        mConfirm = (Button) findViewById(R.id.create_confirm_btn);
        mConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_left:
                onBackPressed();
                break;
            case R.id.create_confirm_btn:
                doConfirmCreate();
                break;
            default:
                break;
        }
    }

    private void doConfirmCreate() {

        String cname = mClassNameEdit.getText().toString();
        String setIdText = mSetEdit.getText().toString();
        // isDigitsOnly returns true for an empty string, so the emptiness check is what rejects a
        // blank id; text such as 12a is refused by the digit check.
        if (TextUtils.isEmpty(cname) || TextUtils.isEmpty(setIdText) || !TextUtils.isDigitsOnly(setIdText)) {
            Toast.makeText(getApplicationContext(), R.string.create_class_info_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // A digit string above Long.MAX_VALUE makes Long.valueOf throw NumberFormatException, which
        // gets the same toast.
        long sid;
        try {
            sid = Long.valueOf(setIdText);
        } catch (NumberFormatException e) {
            Toast.makeText(getApplicationContext(), R.string.create_class_info_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // The result is set before finish so the caller sees it. No toast is shown here because
        // the caller shows one for each of the two codes.
        HttpHelper.createClass(this, cname, sid, new HttpHelper.CreateClassCallback() {

            @Override
            public void onSuccess() {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailed() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
