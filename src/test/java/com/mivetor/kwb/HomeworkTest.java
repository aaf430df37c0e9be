/*
 * Exercises the homework screens for a teacher, a director and a student, mixing UI steps with
 * direct HttpHelper calls made as whoever is logged in. submitScore and assign turn HttpHelper's
 * callbacks into blocking waits through a one-element flag array. row, waitForRow and find lay a
 * list out and locate a row by the exact text it shows. mainThenDrawer opens MainActivity and
 * clicks an entry of its drawer list. Tests switch user with logIn between steps, so one test can
 * play teacher, student and director in turn, each step reading what the earlier ones left in the
 * server store.
 */
package com.mivetor.kwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetor.kwb.dbadapter.BookShelfDbAdapter;
import com.mivetor.kwb.exam.model.Examination;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

/** The teacher's and the director's homework screens against the stub server. */
public class HomeworkTest extends HostTestCase {

    /** The logged-in student submits a score for the book's exam, as ExaminationActivity does. */
    static void submitScore(long bookId, int score, String statistics) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The flag is a one-element array because the anonymous callbacks can only capture
        // effectively final locals but must still signal completion.
        boolean[] done = {false};
        // The exam id is fetched first, since reportScore needs the id of the exam the server
        // holds for this book.
        HttpHelper.requestExamUrl(app, bookId, new HttpHelper.RequstCallback<Examination>() {
            public void onCompleted(Examination exam) {
                long now = System.currentTimeMillis() / 1000;
                // Start and end times are in seconds, with the attempt placed 60 s before now. The
                // 0 and 2 arguments are passed as they stand.
                HttpHelper.reportScore(app, 0, bookId, (int) exam.getExamId(), score, 2, now - 60, now, statistics,
                        new HttpHelper.RequstCallback<Void>() {
                            public void onCompleted(Void result) { done[0] = true; }
                            public void onError(String error) { }
                        });
            }
            // Errors leave the flag false, so the wait below never sees it set.
            public void onError(String error) { }
        });
        waitFor(() -> done[0]);
    }

    /** The logged-in teacher assigns a book to a class through the client. */
    static void assign(long classId, long setId, long bookId) throws Exception {
        boolean[] done = {false};
        // Same pattern as submitScore: onSuccess sets the flag the wait polls, and onFailed leaves
        // it unset.
        HttpHelper.assignHomeWork(RuntimeEnvironment.getApplication(), classId, setId, bookId,
                new HttpHelper.AssignHomeworkCallback() {
                    public void onSuccess() { done[0] = true; }
                    public void onFailed() { }
                });
        waitFor(() -> done[0]);
    }

    /** Lays the list out and returns its row that shows the label, or null. */
    static View row(View root, int listId, String label) {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        // The list is measured and laid out at a fixed 480 x 4000 size, so the adapter's rows
        // exist as children even though no frame is drawn. 4000 px tall leaves room for many rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when any TextView inside it shows exactly the label. The first such
            // direct child is returned.
            if (find(list.getChildAt(i), label) != null) return list.getChildAt(i);
        }
        return null;
    }

    static View waitForRow(Activity activity, int listId, String label) throws Exception {
        View root = activity.getWindow().getDecorView();
        // row() lays the list out again on each call, so the wait polls until the data has
        // arrived, and the row is then looked up once more to return it.
        waitFor(() -> row(root, listId, label) != null);
        return row(root, listId, label);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The view under root that shows the label. */
    static View find(View view, String label) {
        // The search is depth-first in child order and needs an exact text match, so the first
        // matching TextView is returned.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the main screen, which stores the book sets, and taps the drawer item. */
    static Activity mainThenDrawer(int item) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the looper for 200 ms lets delayed work posted during setup execute before the
        // wait for book set 1 to reach the local database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> BookShelfDbAdapter.getInstance(main).getBookSetByBookSetId(1) != null);
        View label = find(main.getWindow().getDecorView(), main.getString(item));
        // The walk climbs from the label to the ancestor that is a direct child of a ListView,
        // which is the drawer row to click.
        for (View row = label; ; row = (View) row.getParent()) {
            if (row.getParent() instanceof ListView) {
                ListView drawer = (ListView) row.getParent();
                int position = drawer.getPositionForView(row);
                // performItemClick takes the row's position and id from the ListView itself, as a
                // real tap on that row would.
                drawer.performItemClick(row, position, drawer.getItemIdAtPosition(position));
                return main;
            }
        }
    }

    @Test
    public void assignedHomeworkShowsInTheListTheDetailAndTheStudentsTests() throws Exception {
        logIn(2);
        Activity main = mainThenDrawer(R.string.item_my_homework);
        HomeworkListActivity list = next(main, HomeworkListActivity.class);
        click(list, R.id.btn_create_homework);
        // The request intent is kept so receiveResult can match CreateHomeworkActivity's result to
        // it later.
        Intent started = shadowOf(list).peekNextStartedActivity();
        CreateHomeworkActivity create = next(list, CreateHomeworkActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Creating with nothing chosen gives select_class_error, and opening the exam picker
        // before a class is chosen gives the no-class notice.
        click(create, R.id.btn_create_homework);
        assertEquals(create.getString(R.string.select_class_error), lastToast());
        click(create, R.id.choose_exam_layout);
        assertEquals(create.getString(R.string.notice_no_class_selected), lastToast());

        click(create, R.id.choose_class_layout);
        // The class picker and the book picker both show their choices in a list with the
        // classes_recycler_view id.
        waitForRow(create, R.id.classes_recycler_view, "一年级一班").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("一年级一班", text(create, R.id.class_textview));
        click(create, R.id.choose_exam_layout);
        waitForRow(create, R.id.classes_recycler_view, "我的红帽子").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("我的红帽子", text(create, R.id.exam_textview));
        click(create, R.id.btn_create_homework);
        waitFor(create::isFinishing);
        assertEquals(create.getString(R.string.create_homework_success), lastToast());

        // The finished creator's result code is delivered by hand, so the homework list reloads
        // and shows the new row.
        shadowOf(list).receiveResult(started, shadowOf(create).getResultCode(), null);
        View row = waitForRow(list, R.id.classes_recycler_view, "我的红帽子");
        // The row reads as class name, then submitted count / student count: none of the class's
        // one student has submitted yet.
        assertEquals("一年级一班 0/1", text(row, R.id.class_name) + " " + text(row, R.id.count_finished) + "/"
                + text(row, R.id.count_stu));
        assertTrue(row.findViewById(R.id.book_cover).getTag().toString().endsWith("/v1/cover/lb0012.jpg"));
        row.performClick();
        HomeworkDetailActivity detail = next(list, HomeworkDetailActivity.class);
        View student = waitForRow(detail, R.id.classes_recycler_view, "小明");
        assertEquals(View.VISIBLE, student.findViewById(R.id.tv_status).getVisibility());
        assertEquals(detail.getString(R.string.score_unsubmited), text(student, R.id.tv_status));

        // As student 4, the same homework shows as unsubmitted, and then a score of 80 is
        // submitted for book 12.
        logIn(4);
        MyExamListActivity tests = Robolectric.buildActivity(MyExamListActivity.class).setup().get();
        assertEquals(tests.getString(R.string.score_unsubmited),
                text(waitForRow(tests, R.id.exam_list, "我的红帽子"), R.id.tv_status));
        submitScore(12, 80, "[]");

        logIn(2);
        // The language preference is set before a new HomeworkListActivity is built, so the new
        // screen shows the book's English title.
        CommonUtils.setLanguagePref(main, true);
        list = Robolectric.buildActivity(HomeworkListActivity.class).setup().get();
        row = waitForRow(list, R.id.classes_recycler_view, "My Red Hat");
        assertEquals("1/1", text(row, R.id.count_finished) + "/" + text(row, R.id.count_stu));
        row.performClick();
        detail = next(list, HomeworkDetailActivity.class);
        assertEquals("My Red Hat", text(detail, R.id.toolbar_title));
        student = waitForRow(detail, R.id.classes_recycler_view, "小明");
        assertEquals("80", text(student, R.id.tv_score));
        // Once a score exists, the detail row shows it and hides the status text.
        assertEquals(View.GONE, student.findViewById(R.id.tv_status).getVisibility());
    }

    @Test
    public void leavingBeforeTheHomeworkIsAssignedStillTellsItWasCreated() throws Exception {
        logIn(2);
        mainThenDrawer(R.string.item_my_homework);
        ActivityController<CreateHomeworkActivity> controller = Robolectric.buildActivity(CreateHomeworkActivity.class).setup();
        CreateHomeworkActivity create = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        click(create, R.id.choose_class_layout);
        waitForRow(create, R.id.classes_recycler_view, "一年级一班").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(create, R.id.choose_exam_layout);
        waitForRow(create, R.id.classes_recycler_view, "我的红帽子").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The create click, the back press and the teardown all run while this thread holds the
        // store's monitor, so any server work that locks the store waits until the activity is
        // destroyed. The success toast must still appear afterwards.
        synchronized (server.store()) {
            click(create, R.id.btn_create_homework);
            create.onBackPressed();
            controller.pause().stop().destroy();
        }
        waitFor(() -> create.getString(R.string.create_homework_success).equals(lastToast()));
    }

    @Test
    public void weekHomeworkShowsEachTeachersSubmittedOfTotal() throws Exception {
        logIn(3);
        Context app = RuntimeEnvironment.getApplication();
        HomeworkListActivity none = Robolectric.buildActivity(HomeworkListActivity.class).setup().get();
        // Teacher 3 starts with no homework, so the list shows its empty view.
        waitFor(() -> none.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        boolean[] done = {false, false, false, false};
        // done[0] is set by bindDirector, done[1] and done[2] by unbinding teacher1 and teacher2,
        // and done[3] by quitClass.
        HttpHelper.bindDirector(app, "director", new HttpHelper.BindDirectorCallback() {
            public void onSuccess(int id, String name, String displayName) { done[0] = true; }
            public void onFailed() { }
        });
        waitFor(() -> done[0]);
        // Moving user 5 into class 3 gives the class two students, so one submission reads as 1 of
        // 2 below.
        server.store().users.get(5L).classId = 3;
        assign(3, 3, 31);
        logIn(6);
        submitScore(31, 60, "[]");

        logIn(1);
        WeekHomeworkActivity week = Robolectric.buildActivity(WeekHomeworkActivity.class).setup().get();
        View root = week.getWindow().getDecorView();
        // The director (user 1) sees the teacher's row with one of two students submitted for this
        // week.
        View row = waitForRow(week, R.id.classes_recycler_view, "张老师");
        assertEquals("1/2", text(row, R.id.count_finished_num) + "/" + text(row, R.id.count_total_num));
        logIn(3);
        // Teacher 3 removes user 6, who had submitted, from class 3 before the director looks
        // again.
        HttpHelper.quitClass(app, 3, Collections.singletonList(6L), new HttpHelper.QuitClassCallback() {
            public void onSuccess() { done[3] = true; }
            public void onFailed() { }
        });
        waitFor(() -> done[3]);
        logIn(1);
        String thisWeek = text(week, R.id.week_number);
        click(week, R.id.left_navi);
        // The previous week has no homework for this teacher.
        waitFor(() -> row(root, R.id.classes_recycler_view, "张老师").findViewById(R.id.teacher_no_homework)
                .getVisibility() == View.VISIBLE);
        click(week, R.id.right_navi);
        assertEquals(thisWeek, text(week, R.id.week_number));
        // Back on the current week, the total drops to 1 and the finished count to 0, so the
        // counts follow current class membership rather than past submissions.
        waitFor(() -> "1".equals(text(row(root, R.id.classes_recycler_view, "张老师"), R.id.count_total_num)));
        assertEquals("0", text(row(root, R.id.classes_recycler_view, "张老师"), R.id.count_finished_num));
        // The current week is the latest, so going further right only shows the reach_to_latest
        // toast.
        click(week, R.id.right_navi);
        assertEquals(week.getString(R.string.reach_to_latest), lastToast());

        for (String teacher : new String[] {"teacher1", "teacher2"}) {
            HttpHelper.directorUnbindTeacher(app, teacher, new HttpHelper.DirectorUnbindTeacherCallback() {
                // Each teacher's callback sets its own flag, so the wait below needs both unbinds
                // to have answered.
                public void onSuccess() { done[teacher.equals("teacher1") ? 1 : 2] = true; }
                public void onFailed(String error) { }
            });
        }
        waitFor(() -> done[1] && done[2]);
        click(week, R.id.left_navi);
        // With no teachers bound, the previous week shows the empty view with the homework_empty
        // text.
        waitFor(() -> week.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(week.getString(R.string.homework_empty), text(week, R.id.empty_text));
    }

    @Test
    public void classFirstListOpensTheClassesHomeworkAndCreation() throws Exception {
        logIn(2);
        // Homework is assigned to two classes, so opening one class must filter out the other
        // class's homework.
        assign(1, 1, 11);
        assign(2, 2, 21);
        HomeworkActivity classes = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
        waitForRow(classes, R.id.classes_recycler_view, "二年级一班").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The class row starts HomeworkListActivity with that class id in the "classid" extra, and
        // the list then holds only that class's single homework.
        assertEquals(2L, shadowOf(classes).peekNextStartedActivity().getLongExtra("classid", 0));
        HomeworkListActivity list = next(classes, HomeworkListActivity.class);
        waitForRow(list, R.id.classes_recycler_view, "下雨天");
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.classes_recycler_view)).getAdapter().getItemCount());
        // The create button on the class-first screen opens CreateHomeworkActivity as well.
        click(classes, R.id.btn_create_homework);
        next(classes, CreateHomeworkActivity.class);
    }
}
