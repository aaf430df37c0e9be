/*
 * Drives the message screens against the stub server and checks the new-message dot on the main
 * screen. Each test logs a user in, builds activities with Robolectric and waits on their views
 * until server data has arrived. The first test expects two rows and two locally stored
 * notifications, then adds a third message on the server. It checks that the dot appears and that
 * clicking the drawer entry hides it, and that the count reaches three in both the list and the
 * table. The second test holds the store's lock across creating, pausing and resuming the screen,
 * then checks that no dialog is left showing.
 */
package com.mivetor.kwb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mivetor.kwb.dbadapter.NotificationDbAdapter;
import com.mivetor.kwb.util.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.support.v7.widget.RecyclerView;

import java.time.Duration;

import stubserver.Store;

/** System messages: the main screen's hint, the list with times and icons, the local store. */
public class MessageTest extends HostTestCase {

    /**
     * Depth-first search that checks a view before its children and returns the first ListView
     * found, or null when the tree has none; the test uses it on the window's decor view to reach
     * the drawer menu.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        return null;
    }

    /**
     * Waits until the RecyclerView has exactly count child views, so both too few and too many
     * rows keep the wait from ending.
     */
    private static RecyclerView openMessages(SystemMessageActivity screen, int count) throws Exception {
        RecyclerView list = screen.findViewById(R.id.message_list);
        waitFor(() -> list.getChildCount() == count);
        return list;
    }

    @Test
    public void newMessagesShowAHintThatOpeningTheListClears() throws Exception {
        logIn(4);
        // The first opening yields two rows and two stored notifications; the message added below
        // must raise both to three.
        RecyclerView list = openMessages(Robolectric.buildActivity(SystemMessageActivity.class).setup().get(), 2);
        assertEquals("欢迎使用分级阅读。", PayTest.text(list.getChildAt(0), R.id.message_body));
        assertEquals(R.drawable.system_msg_icon, PayTest.image(list.getChildAt(0), R.id.message_icon));
        assertEquals(2, NotificationDbAdapter.getInstance(list.getContext()).getAllNotifications().size());

        // Added only after the list was read, so the main screen built next finds it unread and
        // shows the dot.
        Store.Message mine = server.store().addMessage(4, "作业", "请读完第一本书。");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moves the main looper's clock forward by 100 ms so work posted with a delay runs before
        // the dot is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // its delayed reload
        View dot = main.findViewById(R.id.navi_menu_newmsg);
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        ListView menu = findList(main.getWindow().getDecorView());
        // Clicks each adapter entry that is a drawer item with identifier 5; the assertion right
        // after expects the dot hidden at once, before the next screen is read.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i) instanceof IDrawerItem
                    && ((IDrawerItem) menu.getAdapter().getItem(i)).getIdentifier() == 5)
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        assertEquals(View.GONE, dot.getVisibility());

        // The new message is expected as the third row, index 2, after the two earlier ones.
        list = openMessages(next(main, SystemMessageActivity.class), 3);
        assertEquals("请读完第一本书。", PayTest.text(list.getChildAt(2), R.id.message_body));
        assertEquals(R.drawable.user_msg_icon, PayTest.image(list.getChildAt(2), R.id.message_icon));
        // The store's creation time is multiplied by 1000L before formatting, so the row must show
        // the same text the formatter gives for that value.
        assertEquals(DateUtil.formatDateTimeSmart(mine.created * 1000L), PayTest.text(list.getChildAt(2), R.id.message_time));
        assertEquals(3, NotificationDbAdapter.getInstance(main).getAllNotifications().size());
    }

    @Test
    public void resumingWhileMessagesLoadLeavesNoLoadingDialog() throws Exception {
        logIn(4);
        ActivityController<SystemMessageActivity> controller;
        synchronized (server.store()) { // the server answers only after the screen came back
            controller = Robolectric.buildActivity(SystemMessageActivity.class).setup();
            // Pause and resume run while the lock is held, so the load started by setup is still
            // unanswered across the resume.
            controller.pause().resume();
        }
        openMessages(controller.get(), 2);
        // Checks every dialog Robolectric has recorded, so a loading dialog reopened by the resume
        // and never dismissed keeps this wait from ending.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog.isShowing()));
    }
}
