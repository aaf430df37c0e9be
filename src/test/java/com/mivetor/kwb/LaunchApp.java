/*
 * Drives the app screen by screen from its launcher intent, starting with WelcomeActivity, until a
 * screen starts no activity that can be built. Each pass lets the main looper and network work
 * settle for about three seconds, renders the screen with its shown texts, and then does the one
 * action that screen needs before following the intent it started. The log-in form is filled at
 * most once.
 */
package com.mivetor.kwb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): launches the app in its host the way a device does, through the manifest's launcher intent,
 * against the servers named by -Dkwb.server and -Dlead21.server. It follows the screens the app opens (the guide is
 * passed with its start button; with -Dlaunch.login=NAME:PASSWORD the log-in screen is filled in and sent), and for each
 * screen writes a PNG to target/launch/ and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launcher intent carries the action and category a home screen
        // would send, while the activity class is still given explicitly to buildActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        // Expected as NAME:PASSWORD. A value with no colon makes the index-1 lookup below throw,
        // and anything after a second colon is dropped.
        String login = System.getProperty("launch.login");
        // The counter only numbers the PNG files, from 1, in the order the screens were reached.
        for (int screen = 1; activity != null; screen++) {
            settle();
            show(activity, screen);
            if (activity instanceof GuideActivity) {
                ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2, false);
                settle();
                activity.findViewById(R.id.click_begin).performClick();
            } else if (activity instanceof LoginActivity && login != null) {
                ((EditText) activity.findViewById(R.id.phone_num_edit)).setText(login.split(":")[0]);
                ((EditText) activity.findViewById(R.id.password_edit)).setText(login.split(":")[1]);
                activity.findViewById(R.id.login_btn).performClick();
                // Cleared after the first attempt, so a later LoginActivity screen is left
                // untouched.
                login = null;
            }
            activity = following(activity);
        }
    }

    /** Lets the splash's delays and the network replies run, for up to three seconds. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of 100 ms each, about three seconds in all. idleFor advances the looper's
        // clock so delayed posts fire, and the real sleep gives background threads time to deliver
        // their replies.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static Activity following(Activity activity) throws Exception {
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An implicit intent, such as a dial action, has no component to build, so it ends the
        // walk just as a missing intent does.
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // No real window lays the decor view out, so it is measured and placed at exactly the
        // bitmap's 480x800 size before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; for example, the first screen is written
        // as target/launch/1-WelcomeActivity.png.
        File file = new File("target/launch", screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false when this view or any of its ancestors is not visible, so a hidden
        // subtree is skipped whole.
        if (!view.isShown()) {
            return;
        }
        // EditText is a TextView, so typed field values are printed too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
