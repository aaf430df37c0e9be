/*
 * Works through the settings screen and what it drives: stored toggles, log out and restart,
 * manual and background update checks, the about and guide screens, and the WeChat SDK's
 * registration broadcast. Private fields, namely the main screen's drawer and the application's
 * handler, are read by reflection. A dialog counts as open only while the most recent one is still
 * showing. SettingsActivity's result code is handed back to MainActivity through its shadow, so
 * the main screen reacts as it does when the settings screen returns.
 */
package com.mivetor.kwb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.service.UpgradeService;
import com.mivetor.kwb.util.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.zip.ZipFile;

/** Settings: the toggles, the update check by hand and in the background, log out, the about screen, WeChat. */
public class SettingsTest extends HostTestCase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The main screen with its shelf loaded, then its drawer's settings item. */
    private static SettingsActivity openSettings(MainActivity main) throws Exception {
        // Waits until the shelf has at least one bound item, then selects drawer identifier 6,
        // which must start the settings screen that next returns.
        RecyclerView grid = main.findViewById(R.id.user_detail_recycler_view);
        waitFor(() -> grid.getAdapter().getItemCount() > 0 && grid.getChildCount() > 0);
        ((Drawer) field(main, "mDrawer")).setSelectionByIdentifier(6, true);
        return next(main, SettingsActivity.class);
    }

    /**
     * Measures and lays out the grid at 1080 by 1920 by hand so a view holder exists for position
     * 0, then returns that item's book title.
     */
    private static String firstTitle(MainActivity main) {
        RecyclerView grid = main.findViewById(R.id.user_detail_recycler_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.book_name)).getText().toString();
    }

    /**
     * Returns null unless the latest dialog is still showing, so a dismissed dialog is not taken
     * for a new one.
     */
    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void togglesAreStoredAndTheShelfShowsEnglishTitles() throws Exception {
        logIn(4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = openSettings(main);
        // Before any toggle the first shelf title is the Chinese one; after the result is
        // delivered it is the English one.
        assertEquals("在公园", firstTitle(main));
        assertEquals(settings.getString(R.string.wifi_subtitle_on), text(settings, R.id.wifi_subtitle));
        click(settings, R.id.wifi_toggle);
        assertEquals(settings.getString(R.string.wifi_subtitle_off), text(settings, R.id.wifi_subtitle));
        // The Wi-Fi toggle changes both the subtitle and the stored preference from on to off.
        assertFalse(CommonUtils.getWifiPref(app()));
        click(settings, R.id.language_toggle);
        assertTrue(CommonUtils.getLanguagePref(app()));
        // The main screen only redraws its titles once it receives the settings result code.
        settings.finish();
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), shadowOf(settings).getResultCode(), null);
        assertEquals("At the Park", firstTitle(main));
    }

    @Test
    public void logOutEndsTheSessionAndRestartsTheApp() throws Exception {
        logIn(4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = openSettings(main);
        click(settings, R.id.logout_btn);
        // Confirming log out finishes the screen with the logout code, removes token-4 on the
        // server and clears the local active profile.
        openDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor(settings::isFinishing);
        assertEquals(SettingsActivity.ACTIVITY_RESULT_CODE_LOGOUT, shadowOf(settings).getResultCode());
        assertFalse(server.store().tokens.containsKey("token-4"));
        assertNull(ProfileDbAdapter.getInstance(app()).getActiveProfile());

        // The logout result makes the main screen finish and post a restart on the application's
        // handler.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), shadowOf(settings).getResultCode(), null);
        assertTrue(main.isFinishing());
        // restartApp relaunches after one second, then ends the process: the test drops that step.
        Handler handler = (Handler) field(XWBApplication.getInstance(), "mHandler");
        // The due time must equal now plus 1000 ms, which holds only because the main looper's
        // clock has not moved since the post.
        assertEquals(SystemClock.uptimeMillis() + 1000, shadowOf(handler.getLooper()).getNextScheduledTaskTime().toMillis());
        handler.removeCallbacksAndMessages(null);

        // With first_launch false and no active profile, the welcome screen started from the
        // launch intent goes to LoginActivity once one second of looper time has passed.
        app().getSharedPreferences("com.mivetor.kwb.default", Context.MODE_PRIVATE).edit().putBoolean("first_launch", false).commit();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateByHandDownloadsButInstallsNoForeignPackage() throws Exception {
        logIn(4);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.check_update_container);
        waitFor(() -> settings.getString(R.string.sys_upgrade_up_to_date).equals(lastToast()));

        // Raising the store's version to 2 makes the next check offer 2.0 instead of showing the
        // up-to-date toast.
        server.store().versionCode = 2;
        server.store().versionName = "2.0";
        click(settings, R.id.check_update_container);
        waitFor(() -> openDialog() != null && openDialog().findViewById(R.id.dialog_content) != null);
        assertEquals(settings.getString(R.string.sys_upgrade_check_prompt, "2.0"),
                ((TextView) openDialog().findViewById(R.id.dialog_content)).getText().toString());
        openDialog().findViewById(R.id.btn_confirm).performClick();
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/kwb-2.apk");
        // The download counts as done when the dialog has closed and the file exists; its
        // version.txt entry must hold the bytes of "2 2.0".
        waitFor(() -> openDialog() == null && apk.exists());
        try (ZipFile zip = new ZipFile(apk)) {
            assertArrayEquals("2 2.0".getBytes(), zip.getInputStream(zip.getEntry("version.txt")).readAllBytes());
        }
        // No activity is started after the download, so no install screen opens for this package.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void backgroundCheckInstallsTheSameSignedPackage() throws Exception {
        logIn(4);
        server.store().versionCode = 3;
        server.store().versionName = "3.0";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts UpgradeService itself; the test then builds the service from that
        // intent and runs onStartCommand with start id 1.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(UpgradeService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(UpgradeService.class, start).create().startCommand(0, 1);
        waitFor(() -> openDialog() != null && openDialog().findViewById(R.id.btn_confirm) != null);

        File apk = new File(Environment.getExternalStorageDirectory(), "Download/kwb-3.apk");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // The installed package and the archive at the expected apk path get the same signature,
        // and with that the confirm leads to a VIEW intent for the file.
        Signature[] signatures = {new Signature("0102")};
        pm.getInternalMutablePackageInfo(app().getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app().getPackageName();
        archive.signatures = signatures;
        pm.setPackageArchiveInfo(apk.getPath(), archive);
        openDialog().findViewById(R.id.btn_confirm).performClick();
        // The install intent is started from the application context, not the settings or main
        // activity, so it is read from the application's shadow.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    @Test
    public void aboutGuideAndWeChatRegistration() throws Exception {
        logIn(4);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.about_container);
        AboutActivity about = next(settings, AboutActivity.class);
        // The about screen shows version 1.0 through the about_version format string.
        assertEquals(about.getString(R.string.about_version, "1.0"), text(about, R.id.about_version));
        click(settings, R.id.welcome_container);
        GuideActivity guide = next(settings, GuideActivity.class);
        // opened from the settings the guide has no start type: its button only closes it
        ((android.support.v4.view.ViewPager) guide.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        // Drains the looper so the page change is complete before the last page's button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        click(guide, R.id.click_begin);
        assertTrue(guide.isFinishing());
        assertNull(shadowOf(guide).getNextStartedActivity());

        // Sent to the whole application so the registration receiver runs; the SDK logs the
        // outcome under its tag.
        app().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        shadowOf(Looper.getMainLooper()).idle();
        // the host has no WeChat app, so the API declines the registration AppRegister asks for
        assertEquals("register app failed for wechat app signature check failed",
                ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").get(1).msg);
    }
}
