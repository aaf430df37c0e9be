/*
 * Sends a new display name to the server and, when the server returns a result, writes the name it
 * gives back into the active profile. After any success the activity sets RESULT_OK and finishes,
 * so the caller can tell the change went through; on failure it shows a toast and stays open. The
 * toolbar's left icon acts as back.
 */
package com.mivetor.kwb;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.datamodel.ProfileModel;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;

/**
 * Activity for changing the user's display name
 */
public class ModifyNameActivity extends BaseActivity implements View.OnClickListener {

    private EditText mNameEdit;
    private Button mSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_name_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(this.getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.item_modify_name);
        mNameEdit = (EditText) findViewById(R.id.name_edit);
        mNameEdit.setHint(R.string.change_name_hint);
        mSubmit = (Button) findViewById(R.id.change_name_btn);
        mSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view fall through without effect.
        switch (v.getId()) {
            case R.id.toolbar_left:
                onBackPressed();
                break;
            case R.id.change_name_btn:
                doChangeName();
                break;

        }
    }

    private void doChangeName() {
        final String displayName = mNameEdit.getText().toString();
        // Empty input is ignored without any message.
        if (!TextUtils.isEmpty(displayName)) {
            HttpHelper.submitName(this, displayName, new HttpHelper.SubmitNameCallback() {
                @Override
                public void onSuccess(String result, String name) {
                    // The toast shows the name as typed, while the profile stores the name passed
                    // back in the callback.
                    Toast.makeText(getApplicationContext(), getString(R.string.change_name_to, displayName), Toast.LENGTH_SHORT).show();
                    // With a null result the stored profile is left as it was, but the activity
                    // still reports RESULT_OK.
                    if (result != null) {
                        ProfileModel profileModel = ProfileDbAdapter.getInstance(ModifyNameActivity.this).getActiveProfile();
                        profileModel.mDisplayName = name;
                        ProfileDbAdapter.getInstance(ModifyNameActivity.this).updateProfile(profileModel);
                    }
                    ModifyNameActivity.this.setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onFailed() {
                    // The activity stays open with the typed text intact, so the user can submit
                    // again.
                    Toast.makeText(getApplicationContext(), R.string.change_name_failed, Toast.LENGTH_SHORT).show();

                }
            });
        }
    }
}
