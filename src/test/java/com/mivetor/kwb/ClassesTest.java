/*
 * Drives a teacher's class screens under Robolectric against the server whose store
 * (server.store()) the tests both edit and inspect. Each test logs in as a seeded user, builds
 * MyClassActivity and waits until its lists fill. It then acts through row clicks, confirmation
 * dialogs and child activities, and checks the rendered rows and the store fields the actions
 * change. The static helpers read list rows by view id, click inside a row and run the main
 * looper, press the latest dialog's confirm button, and fire the swipe-to-refresh listener
 * directly.
 */
package com.mivetor.kwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A teacher's students and classes: MyClassActivity's two tabs, CreateClassActivity and ClassDetailActivity. */
public class ClassesTest extends HostTestCase {

    /** Every test starts from the seed data. */
    @Before
    public void freshServer() throws Exception {
        startServer();
    }

    /**
     * Resolves the resource through the application context, so assertions compare against the
     * text the app itself would show instead of a hard-coded copy.
     */
    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The texts of one view of each row of a list, in order. */
    static List<String> rows(Activity activity, int list, int id) {
        // Only children currently attached to the list are read, so rows a long RecyclerView has
        // not bound are not in the result.
        List<String> out = new ArrayList<>();
        ViewGroup group = activity.findViewById(list);
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView text = group.getChildAt(i).findViewById(id);
            // A child without the id is skipped, so the result can be shorter than getChildCount()
            // and its indexes need not match child indexes.
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    /**
     * The row argument is a child index among attached views, not an adapter position or an index
     * into rows().
     */
    static void clickIn(Activity activity, int list, int row, int id) {
        ((ViewGroup) activity.findViewById(list)).getChildAt(row).findViewById(id).performClick();
        // Idling the main looper runs work the click posted, such as showing a confirmation
        // dialog, before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts on the most recently shown dialog, so it must come right after the click that opened
     * the confirmation. It does not idle the looper, so callers follow it with waitFor.
     */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    }

    /** Pulls a list down to refresh: the host draws nothing, so the spinner's end (its refresh listener) is called here. */
    static void pull(Activity activity) throws Exception {
        // Reads SwipeRefreshLayout's private listener field by reflection. This depends on the
        // support library keeping that field name, and a layout with no listener set would fail on
        // the cast call with a null.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh_widget))).onRefresh();
    }

    /**
     * setup() takes the activity through create, start and resume. The wait returns only once the
     * students tab shows exactly the expected number of name rows.
     */
    private MyClassActivity open(long id, String name, int students) throws Exception {
        logIn(id);
        MyClassActivity activity = Robolectric.buildActivity(MyClassActivity.class).setup().get();
        waitFor(() -> rows(activity, R.id.student_recycler_view, R.id.name).size() == students);
        return activity;
    }

    @Test
    public void studentsTabShowsClassAndBadgeAndRefreshesOnPull() throws Exception {
        // The store is edited under its own monitor so these fields change together.
        synchronized (server.store()) {
            server.store().users.get(5L).status = 2;
            // vipTime is in seconds (milliseconds / 1000) and set one day (86400 s) ahead.
            // Together with status 2, this is what the second row's vip_active badge is checked
            // against below.
            server.store().users.get(5L).vipTime = System.currentTimeMillis() / 1000 + 86400;
        }
        MyClassActivity activity = open(2, "teacher1", 2);
        assertEquals(Arrays.asList("小明", "小红"), rows(activity, R.id.student_recycler_view, R.id.name));
        // The second student has no class, so its group column shows the student_not_join_class
        // text instead of a class name.
        assertEquals(Arrays.asList("一年级一班", str(R.string.student_not_join_class)),
                rows(activity, R.id.student_recycler_view, R.id.group_name));
        ViewGroup list = activity.findViewById(R.id.student_recycler_view);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.normal_user).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.vip_active).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.normal_user).getVisibility());

        // The store is renamed after the first load, so the new name can only appear if the pull
        // fetches the list again.
        synchronized (server.store()) {
            server.store().users.get(4L).displayName = "明明";
        }
        pull(activity);
        // Refreshing is asynchronous, so the rename is awaited rather than asserted at once.
        waitFor(() -> rows(activity, R.id.student_recycler_view, R.id.name).contains("明明"));
    }

    @Test
    public void unbindingAStudentDropsTheStudent() throws Exception {
        MyClassActivity activity = open(2, "teacher1", 2);
        // Child 1 is the second student, which the store check below shows to be user 5.
        clickIn(activity, R.id.student_recycler_view, 1, R.id.unbind);
        confirm();
        waitFor(() -> rows(activity, R.id.student_recycler_view, R.id.name).equals(Arrays.asList("小明")));
        // After the confirm, the list shrinks to the first student, the success toast shows, and
        // the store clears user 5's teacherId to 0.
        assertEquals(str(R.string.dismiss_stu_success), lastToast());
        assertEquals(0, server.store().users.get(5L).teacherId);
    }

    @Test
    public void classesTabCountsStudentsAndCreatesAClass() throws Exception {
        MyClassActivity activity = open(2, "teacher1", 2);
        assertEquals(Arrays.asList("一年级一班", "二年级一班"), rows(activity, R.id.classes_recycler_view, R.id.name));
        // class_number counts students per class: one in the first class and none in the second.
        assertEquals(Arrays.asList("1", "0"), rows(activity, R.id.classes_recycler_view, R.id.class_number));
        assertEquals(Arrays.asList("1", "2"), rows(activity, R.id.classes_recycler_view, R.id.class_level));
        assertTrue(rows(activity, R.id.classes_recycler_view, R.id.class_create_time).get(0).length() > 0);

        click(activity, R.id.btn_create_class);
        // The request intent is peeked before next() takes the started activity. receiveResult
        // further down needs this same intent to match the result to its request.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        CreateClassActivity create = next(activity, CreateClassActivity.class);
        EditText set = create.findViewById(R.id.set_input);
        // Typing 0 then 3 leaves "3", so the set field does not keep a leading zero.
        set.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
        set.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
        assertEquals("3", set.getText().toString());
        // The class name is still empty here, so creation is refused with the info error.
        click(create, R.id.create_confirm_btn);
        assertEquals(str(R.string.create_class_info_error), lastToast());
        ((EditText) create.findViewById(R.id.class_name_input)).setText("Class B");
        // Twenty digits exceed the range of long, so this value is refused even though a name is
        // now set.
        set.setText("99999999999999999999");
        // The toast history is cleared first, so the next assertion can only pass on a toast shown
        // by this click, not by the earlier identical error.
        ShadowToast.reset();
        click(create, R.id.create_confirm_btn);
        assertEquals(str(R.string.create_class_info_error), lastToast());
        set.setText("3");
        click(create, R.id.create_confirm_btn);
        // Creation completes asynchronously and finishes CreateClassActivity, so the test waits
        // for that before reading its result code.
        waitFor(create::isFinishing);

        // Robolectric does not pass a finished activity's result back to its caller, so it is
        // delivered here by hand with the code CreateClassActivity set.
        shadowOf(activity).receiveResult(intent, shadowOf(create).getResultCode(), null);
        assertEquals(str(R.string.create_class_success), lastToast());
        waitFor(() -> rows(activity, R.id.classes_recycler_view, R.id.name).contains("Class B"));
        // The new class is appended last with level 3 from the set field and, as expected in the
        // next line, zero students.
        assertEquals(Arrays.asList("1", "2", "3"), rows(activity, R.id.classes_recycler_view, R.id.class_level));
        assertEquals(Arrays.asList("1", "0", "0"), rows(activity, R.id.classes_recycler_view, R.id.class_number));
    }

    @Test
    public void rotatingKeepsBothTabsFilled() throws Exception {
        logIn(2);
        ActivityController<MyClassActivity> controller = Robolectric.buildActivity(MyClassActivity.class).setup();
        waitFor(() -> rows(controller.get(), R.id.student_recycler_view, R.id.name).size() == 2);
        // recreate() builds a new activity instance as a configuration change would, and
        // controller.get() now returns that new instance. Both tabs must fill again in it.
        controller.recreate();
        waitFor(() -> rows(controller.get(), R.id.student_recycler_view, R.id.name).size() == 2
                && rows(controller.get(), R.id.classes_recycler_view, R.id.name).size() == 2);
    }

    @Test
    public void leavingWhileTheListsLoadClosesTheLoadingDialog() throws Exception {
        logIn(2);
        synchronized (server.store()) {
            // The activity is built and torn down while this thread holds the store's monitor. Any
            // server work that locks the store therefore waits until the activity is destroyed, so
            // teardown runs while the loading dialog is still open.
            Robolectric.buildActivity(MyClassActivity.class).setup().pause().stop().destroy();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dismissingTheLastClassShowsTheEmptyViewAndFreesItsStudents() throws Exception {
        // Teacher 3 owns one class with one student, so dismissing it leaves no classes.
        MyClassActivity activity = open(3, "teacher2", 1);
        clickIn(activity, R.id.classes_recycler_view, 0, R.id.dismiss_class);
        confirm();
        View list = activity.findViewById(R.id.classes_recycler_view);
        // The empty view is a sibling of the list, so it is looked up from the list's parent.
        View empty = ((View) list.getParent()).findViewById(R.id.empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE);
        assertEquals(str(R.string.dismiss_class_success), lastToast());
        assertEquals(Arrays.asList(str(R.string.student_not_join_class)),
                rows(activity, R.id.student_recycler_view, R.id.group_name));
        // Dismissing a class also clears its student's classId in the store, and the students tab
        // shows that student as having no class.
        assertEquals(0, server.store().users.get(6L).classId);
    }

    @Test
    public void classDetailRemovesAStudentAndAddsAnother() throws Exception {
        MyClassActivity activity = open(2, "teacher1", 2);
        // edit_class on the first class row opens ClassDetailActivity, and idling lets its student
        // list load.
        clickIn(activity, R.id.classes_recycler_view, 0, R.id.edit_class);
        ClassDetailActivity detail = next(activity, ClassDetailActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("小明", "小红"), rows(detail, R.id.listview, R.id.name));

        // clickIn counts every attached child while rows() skips children without a name view, so
        // child 1 here need not be the second listed name. The store check below shows this click
        // removed user 4.
        clickIn(detail, R.id.listview, 1, R.id.remove_student);
        waitFor(() -> str(R.string.quit_class_success).equals(lastToast()));
        assertEquals(0, server.store().users.get(4L).classId);
        // The removed student stays in the list, now after the remaining member.
        assertEquals(Arrays.asList("小红", "小明"), rows(detail, R.id.listview, R.id.name));

        // Selecting child 1 and pressing toolbar_right adds that student to the class. The detail
        // screen then finishes with RESULT_OK, and the store puts user 5 in class 1.
        clickIn(detail, R.id.listview, 1, R.id.select_linear);
        click(detail, R.id.toolbar_right);
        waitFor(detail::isFinishing);
        assertEquals(str(R.string.join_class_success), lastToast());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(1, server.store().users.get(5L).classId);
    }
}
