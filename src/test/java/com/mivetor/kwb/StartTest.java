/*
 * Drives the app's start-up under Robolectric: it resolves the package's launcher intent, builds
 * the splash activity from it, advances the main looper, then checks which activity the splash
 * starts next. The route depends on state prepared before launch. With nothing stored, the guide
 * appears and leads to log-in. A stored profile's token is matched against the stub server's token
 * table, and an accepted token leads to the main screen while an unknown one leads to log-in. In
 * each test that uses storeProfile, it runs before launch.
 */
package com.mivetor.kwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.lead21.api.Lead21;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The start: the launcher intent, the splash's routing, the guide and the log-in screen. */
public class StartTest extends HostTestCase {

    /**
     * Asserts that the launcher entry is WelcomeActivity, then creates, starts and resumes it with
     * that same intent. It lets the main looper run one simulated second so any main-thread work
     * due within that second has run before the caller inspects the splash.
     */
    private Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return splash;
    }

    /**
     * Writes a profile row for user 4 (student1) with the given token and sets first_launch to
     * false. The tests calling this expect the main or log-in screen rather than the guide.
     * commit() writes synchronously, so the flag is stored before launch.
     */
    private void storeProfile(String token) {
        ContentValues user = new ContentValues();
        user.put("userId", 4L);
        user.put("user_type", 1);
        user.put("loginName", "student1");
        user.put("token", token);
        ProfileDbAdapter.getInstance(RuntimeEnvironment.getApplication()).insertOrUpdateProfile(user);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.mivetor.kwb.default", Context.MODE_PRIVATE)
                .edit().putBoolean("first_launch", false).commit();
    }

    @Test
    public void firstLaunchGoesThroughTheGuideToLogIn() {
        // Touches the Lead21 singleton so a missing initialisation fails here rather than inside
        // the splash.
        assertNotNull(Lead21.getInstance());
        Activity splash = launch();
        GuideActivity guide = next(splash, GuideActivity.class);
        View start = guide.findViewById(R.id.click_begin);
        // The begin button stays hidden on earlier pages; jumping to item 2 without animation and
        // idling lets the page change show it.
        assertEquals(View.GONE, start.getVisibility());
        ((ViewPager) guide.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        next(guide, LoginActivity.class);
    }

    @Test
    public void storedProfileWithAcceptedTokenOpensTheMainScreen() throws Exception {
        // Maps the token to user id 4, the same id as the stored profile, so the server accepts
        // it.
        server.store().tokens.put("student1-token", 4L);
        storeProfile("student1-token");
        Activity splash = launch();
        // The route is chosen asynchronously, so the test polls with peek, which leaves the intent
        // queued, and then get consumes it for the assertion.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectedTokenGoesToLogIn() throws Exception {
        // No token is registered on the server in this test, so the check fails.
        storeProfile("no-such-token");
        Activity splash = launch();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
