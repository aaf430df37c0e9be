/*
 * Drives the account screens under Robolectric against a stub server whose Store the tests read
 * and change directly. Each test builds an activity, types into its fields and clicks buttons. It
 * then waits for a toast, a started activity or a finishing screen before checking both the UI and
 * the server's stored state. Inherited helpers such as click, text, next, lastToast, logIn,
 * waitFor and server are used throughout. The local helpers check credentials against the server,
 * read the SMS code sent to a phone, fill in the shared code-and-password form, and return from an
 * editor to the profile.
 */
package com.mivetor.kwb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.DateUtil;
import com.mivetor.lead21.api.impl.utils.LeadUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.Store;

/** The account jobs: log in, register, reset a forgotten password, the profile and its changes. */
public class AccountTest extends HostTestCase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Whether the server accepts the name and password (the app's own log-in call). */
    private static boolean accepts(String name, String password) throws Exception {
        // A one-element array lets the anonymous callback record the outcome; null means no answer
        // yet, which is the condition waitFor polls on.
        Boolean[] ok = {null};
        HttpHelper.login(app(), name, password, new HttpHelper.LoginCallback() {
            public void onSuccess(ContentValues user) {
                ok[0] = true;
            }

            public void onFailed(String msg) {
                ok[0] = false;
            }
        });
        waitFor(() -> ok[0] != null);
        // Unboxing is safe here because waitFor only returns once a callback has set true or
        // false.
        return ok[0];
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String smsCode(String phone) {
        String code = null;
        // Every stored message is scanned and the last match in the map's iteration order wins;
        // the result is null if no code was ever sent to that phone.
        for (Store.Sms s : server.store().sms.values()) {
            if (s.phone.equals(phone)) {
                code = s.code;
            }
        }
        return code;
    }

    /** Asks for an SMS code, then fills it in and the password twice, as on the register and reset screens. */
    private static void codeAndPassword(Activity activity, String phone, String password) throws Exception {
        type(activity, R.id.phone_num_edit, phone);
        click(activity, R.id.btn_request_confirm_code);
        // The button switching to the countdown text with 59 left shows the request was accepted,
        // so the code is in the store before smsCode reads it.
        waitFor(() -> text(activity, R.id.btn_request_confirm_code).equals(activity.getString(R.string.count_down_text, "59")));
        type(activity, R.id.confirm_code, smsCode(phone));
        type(activity, R.id.password_input, password);
        type(activity, R.id.password_confirm_input, password);
        // The register and reset screens both submit through the same button id.
        click(activity, R.id.register_btn);
    }

    /**
     * Hands the editor's result back to the profile, which reloads. The host cannot decode a file: URI (legacy
     * graphics), so the downloaded avatar is first dropped from the cache and the profile fetches it again.
     */
    private static void returnTo(ProfileActivity profile, Activity editor, String picName) throws Exception {
        File pic = new File(LeadUtils.getTmpCachePath(), picName);
        // Waiting until the avatar file is non-empty makes sure the profile's download has
        // finished before the file is removed.
        waitFor(() -> pic.length() > 0);
        pic.delete();
        // Passes on whatever result code the editor set before finishing, with no data intent.
        shadowOf(profile).receiveResult(new Intent(profile, editor.getClass()), shadowOf(editor).getResultCode(), null);
    }

    @Test
    public void logInChecksTheFieldsAndThePassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_num_edit, "student1");
        // With only the name filled in, the check fails locally and the toast is shown at once, so
        // no waiting is needed.
        click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.error_incomplete_user_info), lastToast());

        type(login, R.id.password_edit, "654321");
        click(login, R.id.login_btn);
        // A wrong password has to reach the server, so its failure toast arrives asynchronously
        // and is awaited.
        waitFor(() -> login.getString(R.string.login_failed, "student1").equals(lastToast()));

        type(login, R.id.password_edit, "123456");
        click(login, R.id.login_btn);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(login.getString(R.string.login_success, "STUDENT1"), lastToast());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        String token = ProfileDbAdapter.getInstance(login).getActiveProfile().mToken;
        // The token saved in the active profile must map to user id 4 in the stub server, which
        // ties the stored profile to the account that logged in.
        assertEquals(Long.valueOf(4), server.store().tokens.get(token));
        assertEquals("小明", ProfileDbAdapter.getInstance(login).getActiveProfile().mDisplayName);
    }

    @Test
    public void registerWithAnSmsCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.toolbar_right);
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.phone_num_edit, "13800000001");
        click(register, R.id.btn_request_confirm_code);
        // 13800000001 already belongs to an account, so the code request is refused with the
        // phone-existed toast.
        waitFor(() -> register.getString(R.string.phone_existed, "13800000001").equals(lastToast()));

        codeAndPassword(register, "13500000009", "abc123");
        waitFor(register::isFinishing);
        assertEquals(register.getString(R.string.register_success), lastToast());
        // Logging in through the app's own call proves the server stored the new account with its
        // password.
        assertTrue(accepts("13500000009", "abc123"));
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.forgot_password);
        FindPasswordActivity find = next(login, FindPasswordActivity.class);
        type(find, R.id.phone_num_edit, "13500000000");
        click(find, R.id.btn_request_confirm_code);
        // Reset accepts only a phone already on an account; 13500000000 is refused with the
        // phone-not-match toast.
        waitFor(() -> find.getString(R.string.phone_not_match, "13500000000").equals(lastToast()));

        codeAndPassword(find, "13900000006", "new-pass");
        waitFor(find::isFinishing);
        assertEquals(find.getString(R.string.change_password_success), lastToast());
        // 13900000006 must be student3's phone: afterwards the old password fails for student3 and
        // the new one succeeds.
        assertFalse(accepts("student3", "123456"));
        assertTrue(accepts("student3", "new-pass"));
    }

    @Test
    public void profileOfAVipStudentWithTheServersAvatar() throws Exception {
        Store.User student = server.store().users.get(5L);
        // Status 2 with vipTime thirty days ahead marks the student as an active VIP. vipTime is
        // in seconds, which is why it is multiplied by 1000 when the expected date is formatted.
        student.status = 2;
        student.vipTime = Store.now() + 30 * 24 * 3600;
        logIn(5);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        File avatar = new File(LeadUtils.getTmpCachePath(), "student2.png");
        // Waiting for the downloaded avatar lets the text checks run after the profile has
        // finished loading.
        waitFor(() -> avatar.length() > 0);
        assertEquals("STUDENT2", text(profile, R.id.user_login_name));
        assertEquals("小红", text(profile, R.id.user_display_name));
        assertEquals("13900000005", text(profile, R.id.user_phone));
        assertEquals(profile.getString(R.string.user_vip_active), text(profile, R.id.user_identify));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.user_valid_time).getVisibility());
        assertEquals(profile.getString(R.string.vip_valid_time, DateUtil.timeStampToSimpleStr(student.vipTime * 1000)),
                text(profile, R.id.user_valid_time));
    }

    @Test
    public void changeTheAvatarFromTheGallery() throws Exception {
        logIn(1);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(profile.getString(R.string.item_director), text(profile, R.id.user_identify));
        File downloaded = new File(LeadUtils.getTmpCachePath(), "director.png");
        waitFor(() -> downloaded.length() > 0);
        click(profile, R.id.user_logo);
        // The first dialog item picks from the gallery. The test answers the GET_CONTENT request
        // with a content URI, then answers the crop request with a 320x320 bitmap in the "data"
        // extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
        waitFor(() -> profile.getString(R.string.head_image_success).equals(lastToast()));
        // The cropped image saved to the cache must match, byte for byte, what the server now
        // holds for user 1.
        byte[] saved = Files.readAllBytes(new File(LeadUtils.getTmpCachePath(), "director.png").toPath());
        assertArrayEquals(saved, server.store().users.get(1L).avatar);
    }

    @Test
    public void changeTheDisplayName() throws Exception {
        logIn(2);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(profile.getString(R.string.item_teacher), text(profile, R.id.user_identify));
        click(profile, R.id.name_item);
        ModifyNameActivity modify = next(profile, ModifyNameActivity.class);
        type(modify, R.id.name_edit, "李明老师");
        click(modify, R.id.change_name_btn);
        waitFor(modify::isFinishing);
        assertEquals(modify.getString(R.string.change_name_to, "李明老师"), lastToast());
        assertEquals("李明老师", server.store().users.get(2L).displayName);
        // Deletes this user's downloaded avatar so that the profile, once it reloads, fetches the
        // picture again.
        returnTo(profile, modify, "teacher1.png");
        assertEquals("李明老师", text(profile, R.id.user_display_name));
    }

    @Test
    public void changeThePhoneWithAnSmsCode() throws Exception {
        logIn(3);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        click(profile, R.id.phone_item);
        ModifyPhoneActivity modify = next(profile, ModifyPhoneActivity.class);
        assertEquals(View.VISIBLE, modify.findViewById(R.id.confirm_code_area).getVisibility());
        // The new phone is typed into the field with id name_edit; 13900000004 is already taken,
        // so the code request is refused.
        type(modify, R.id.name_edit, "13900000004");
        click(modify, R.id.btn_request_confirm_code);
        waitFor(() -> modify.getString(R.string.phone_existed, "13900000004").equals(lastToast()));

        type(modify, R.id.name_edit, "13500000003");
        String button = text(modify, R.id.btn_request_confirm_code);
        click(modify, R.id.btn_request_confirm_code);
        // Any change to the button text counts as the code having been sent, whatever the
        // countdown shows.
        waitFor(() -> !text(modify, R.id.btn_request_confirm_code).equals(button));
        type(modify, R.id.confirm_code, "12345");
        click(modify, R.id.change_name_btn);
        // A wrong code must first be rejected by the server with its failure toast before the real
        // code is tried.
        waitFor(() -> "修改失败".equals(lastToast()));
        type(modify, R.id.confirm_code, smsCode("13500000003"));
        click(modify, R.id.change_name_btn);
        waitFor(modify::isFinishing);
        assertEquals("13500000003", server.store().users.get(3L).phone);
        returnTo(profile, modify, "teacher2.png");
        assertEquals("13500000003", text(profile, R.id.user_phone));
    }

    @Test
    public void changeThePassword() throws Exception {
        logIn(5);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        click(profile, R.id.password_item);
        ModifyPasswordActivity modify = next(profile, ModifyPasswordActivity.class);
        type(modify, R.id.old_password, "000000");
        type(modify, R.id.new_password, "abcdef");
        type(modify, R.id.new_password_again, "abcdeg");
        click(modify, R.id.change_password_btn);
        // Mismatched new passwords are caught locally, so this toast is checked at once; the wrong
        // old password that follows needs the server, so its toast is awaited.
        assertEquals(modify.getString(R.string.password_not_match), lastToast());

        type(modify, R.id.new_password_again, "abcdef");
        click(modify, R.id.change_password_btn);
        waitFor(() -> modify.getString(R.string.old_password_notmatch).equals(lastToast()));

        type(modify, R.id.old_password, "123456");
        click(modify, R.id.change_password_btn);
        waitFor(modify::isFinishing);
        assertEquals(modify.getString(R.string.modify_password_success), lastToast());
        // The editor reports success to the profile through RESULT_OK before it finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        assertTrue(accepts("student2", "abcdef"));
    }
}
