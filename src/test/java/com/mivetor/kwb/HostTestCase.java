package com.mivetor.kwb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.mivetor.kwb.database.AccountDbHelper;
import com.mivetor.kwb.database.UserDataDbHelper;
import com.mivetor.kwb.dbadapter.BookDbAdapter;
import com.mivetor.kwb.dbadapter.BookReadDbAdapter;
import com.mivetor.kwb.dbadapter.BookShelfDbAdapter;
import com.mivetor.kwb.dbadapter.ExamDbAdapter;
import com.mivetor.kwb.dbadapter.NotificationDbAdapter;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.network.MyVolley;
import com.mivetor.kwb.util.DoubleChecker;
import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.impl.http.LeadVolley;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app in its host (Robolectric) against the stub server, started in-process on a free port for each test class
 * from its seed data; the server settings point at it before the application is created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = StubServer.start(0);
        String address = "http://127.0.0.1:" + server.port();
        System.setProperty("kwb.server", address);
        System.setProperty("lead21.server", address);
    }

    /**
     * The app keeps singletons bound to one application; the host makes a new application for every test. The local
     * broadcasts too: an old application's receivers would otherwise hear the reader's events again.
     */
    @After
    public void dropSingletons() throws Exception {
        Class<?>[] holders = {AccountDbHelper.class, UserDataDbHelper.class, BookDbAdapter.class, BookReadDbAdapter.class,
                BookShelfDbAdapter.class, ExamDbAdapter.class, NotificationDbAdapter.class, ProfileDbAdapter.class,
                MyVolley.class, DoubleChecker.class, XWBApplication.class, Lead21.class, LeadVolley.class};
        for (Class<?> holder : holders) {
            Field field = holder.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Logs a seeded user in: a token the server knows, then the profile the app fetches with it, as at launch. */
    protected static void logIn(long userId) throws Exception {
        String token = "token-" + userId;
        server.store().tokens.put(token, userId);
        ContentValues user = new ContentValues();
        user.put("userId", userId);
        user.put("token", token);
        ProfileDbAdapter.getInstance(RuntimeEnvironment.getApplication()).insertOrUpdateProfile(user);
        boolean[] done = {false};
        HttpHelper.requestUserInfo(RuntimeEnvironment.getApplication(), new HttpHelper.RequestUserInfoCallback() {
            public void onSuccess(ContentValues cv) {
                ProfileDbAdapter.getInstance(RuntimeEnvironment.getApplication()).updateProfile(cv);
                done[0] = true;
            }

            public void onFailed(String errorStr, int errorCode) {
            }
        });
        waitFor(() -> done[0]);
    }

    /** Idles the main looper, where the app's network replies arrive, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Creates the activity that {@code from} started last, as the system would, and checks its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
