/*
 * Checks a student's exam lists: MyExamListActivity, and the chooser MyExamsActivity that opens
 * ExaminationListActivity for stored tests or assigned homework. Tests seed the local database
 * through BookShelfDbAdapter and ExamDbAdapter and the server store through ExamTest.homework.
 * They then build the activities, wait for list rows, and check row texts and the intents a row
 * click starts. The last test also relies on building MyExamListActivity to copy the server's
 * homework into the local exam table, which the chooser's homework list reads.
 */
package com.mivetor.kwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.datamodel.ExamModel;
import com.mivetor.kwb.dbadapter.BookShelfDbAdapter;
import com.mivetor.kwb.dbadapter.ExamDbAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.TimeZone;

import stubserver.Store;

/** "My tests" (MyExamListActivity) and the exams/homework chooser (MyExamsActivity → ExaminationListActivity). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamListTest extends HostTestCase {

    /**
     * Both MyExamListActivity and ExaminationListActivity show their rows in the exam_list view,
     * so one helper serves both.
     */
    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.exam_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void myTestsShowScoresGateNonFreeBooksAndOpenTheTest() throws Exception {
        logIn(4);
        BookShelfModel set = new BookShelfModel();
        // Book set 1 holds books 11, 12 and 13 and marks only 11 free, so homework on book 12 is
        // gated below.
        set.mBooksetId = 1;
        set.mBooks = "11,12,13";
        set.mFreeBooks = "11";
        BookShelfDbAdapter.getInstance(RuntimeEnvironment.getApplication()).insertOrUpdateBookShelfs(Collections.singletonList(set));
        // Homework on book 11 gets an 85 % score for user 4 with a millisecond timestamp, and
        // homework on book 12 stays unscored.
        Store.Exam done = ExamTest.homework(11);
        Store.Score sc = new Store.Score();
        sc.percent = 85;
        sc.modified = System.currentTimeMillis();
        done.scores.put(4L, sc);
        ExamTest.homework(12);

        MyExamListActivity my = Robolectric.buildActivity(MyExamListActivity.class).setup().get();
        // The wait is for at least two rows because only the first two are checked.
        waitFor(() -> list(my).getChildCount() >= 2);
        View open = list(my).getChildAt(0);
        assertEquals("我的红帽子", text(open, R.id.tv_book_name));
        assertEquals("成绩未提交", text(open, R.id.tv_status));
        assertEquals("李老师", text(open, R.id.tv_teacher_name));
        // The cover view carries its image URL as a tag, ending in the book's file id (lb0012)
        // under the cover path.
        assertTrue(((String) open.findViewById(R.id.iv_cover).getTag()).endsWith("/v1/cover/lb0012.jpg"));
        View graded = list(my).getChildAt(1);
        assertEquals("在公园", text(graded, R.id.tv_book_name));
        // 85 % is shown as grade A, which matches the 80 % threshold badgeFollowsTheShareOfMarks
        // checks for the badge.
        assertEquals("A", text(graded, R.id.tv_grade));

        // Book 12 is not among the free books, so the tap opens a VIP purchase dialog and starts
        // no activity.
        open.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content) != null);
        assertEquals("此测试仅VIP会员可用，是否购买VIP？",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
        assertEquals(null, shadowOf(my).getNextStartedActivity());

        // The graded row starts the exam directly. Its intent carries the exam id, exam_type 1 for
        // homework, and the score as the string "85".
        graded.performClick();
        Intent test = shadowOf(my).peekNextStartedActivity();
        assertEquals(done.id, test.getLongExtra("examId", 0));
        assertEquals(1, test.getIntExtra("exam_type", -1));
        assertEquals("85", test.getStringExtra("exam_score"));
        ExaminationActivity exam = next(my, ExaminationActivity.class);
        assertEquals("在公园", HostTestCase.text(exam, R.id.toolbar_title));
        // The exam screen loads its five pages asynchronously after opening.
        waitFor(() -> ((ViewPager) exam.findViewById(R.id.viewpager)).getAdapter().getCount() == 5);
    }

    /** A test's time says N小时前 or 昨天 by the local day, not by the UTC one. */
    @Test
    public void testTimesFollowTheLocalDay() throws Exception {
        // sinceUtcMidnight is milliseconds since 00:00 UTC, and utcMorning means less than 12 h of
        // the UTC day have passed.
        long now = System.currentTimeMillis(), sinceUtcMidnight = now % 86400000L;
        boolean utcMorning = sinceUtcMidnight < 43200000L;
        TimeZone zone = TimeZone.getDefault();
        // The test is set 4 h before the UTC midnight (today at UTC+8) in a UTC morning, 4 h after it (yesterday at
        // UTC-8) in an afternoon.
        TimeZone.setDefault(TimeZone.getTimeZone(utcMorning ? "GMT+08:00" : "GMT-08:00"));
        try {
            logIn(4);
            // Worked case at 09:00 UTC on day D: the zone is GMT+8 and the test time is 20:00 UTC
            // on D-1, which is 04:00 local on D, 13 hours before 17:00 local, so the label counts
            // hours. At 15:00 UTC the zone is GMT-8 and the test is at 04:00 UTC on D, which is
            // 20:00 local on D-1, while now is 07:00 local on D, so the label says yesterday.
            ExamTest.homework(13).created = now - sinceUtcMidnight + (utcMorning ? -4 : 4) * 3600000L;
            MyExamListActivity my = Robolectric.buildActivity(MyExamListActivity.class).setup().get();
            // waitForRow lays the list out itself, so the row is found even though no frame is
            // drawn.
            String time = text(HomeworkTest.waitForRow(my, R.id.exam_list, "大狗"), R.id.tv_homework_time);
            assertTrue(time, utcMorning ? time.endsWith("小时前") : time.startsWith("昨天 "));
        } finally {
            // The default zone is process-wide, so it is restored even when the assertion fails,
            // to keep later tests on the usual zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void chooserListsStoredTestsAndAssignedHomework() throws Exception {
        logIn(4);
        // The server gets homework on book 21, while a test on book 13 exists only in the local
        // exam table, with score "0".
        Store.Exam hw = ExamTest.homework(21);
        ExamModel stored = new ExamModel();
        stored.mExamId = 7;
        stored.mBookId = 13;
        stored.mFileId = "lb0013";
        stored.mBookTitle = "The Big Dog";
        stored.mScore = "0";
        ExamDbAdapter.getInstance(RuntimeEnvironment.getApplication()).insertOrUpdateExam(stored);

        MyExamsActivity chooser = Robolectric.buildActivity(MyExamsActivity.class).setup().get();
        // The tests entry lists the locally stored test only, and its click passes the file id as
        // "name" with exam_type 0.
        click(chooser, R.id.exam_item_container);
        ExaminationListActivity tests = next(chooser, ExaminationListActivity.class);
        assertEquals("测试", HostTestCase.text(tests, R.id.toolbar_title));
        waitFor(() -> list(tests).getChildCount() == 1);
        assertEquals("The Big Dog", text(list(tests).getChildAt(0), R.id.tv_book_name));
        list(tests).getChildAt(0).performClick();
        Intent test = shadowOf(tests).getNextStartedActivity();
        assertEquals("lb0013", test.getStringExtra("name"));
        assertEquals(0, test.getIntExtra("exam_type", -1));

        // Building MyExamListActivity fetches the student's homework and writes it to the local
        // exam table. The chooser's homework list reads from there, so the test waits until book
        // 21 is stored.
        Robolectric.buildActivity(MyExamListActivity.class).setup();
        waitFor(() -> ExamDbAdapter.getInstance(RuntimeEnvironment.getApplication()).getExamByBookId(21) != null);
        click(chooser, R.id.homework_item_container);
        ExaminationListActivity homework = next(chooser, ExaminationListActivity.class);
        assertEquals("作业", HostTestCase.text(homework, R.id.toolbar_title));
        waitFor(() -> list(homework).getChildCount() > 0);
        // Exactly one item: the stored test on book 13 does not appear among the homework.
        assertEquals(1, list(homework).getAdapter().getItemCount());
        View row = list(homework).getChildAt(0);
        assertEquals("A Rainy Day", text(row, R.id.tv_book_name));
        assertEquals("teacher1", text(row, R.id.tv_teacher_name));
        // Unscored homework shows an empty status and starts the exam without an exam_score extra.
        assertEquals("", text(row, R.id.tv_status));
        row.performClick();
        test = shadowOf(homework).getNextStartedActivity();
        assertEquals(21L, test.getLongExtra("bookId", 0));
        assertEquals(hw.id, test.getLongExtra("examId", 0));
        assertEquals(null, test.getStringExtra("exam_score"));

        // After a score of 80 is submitted on the server, another MyExamListActivity pass updates
        // the stored mScore. A freshly opened homework list then shows it as the status.
        HomeworkTest.submitScore(21, 80, "[]");
        Robolectric.buildActivity(MyExamListActivity.class).setup();
        waitFor(() -> "80".equals(ExamDbAdapter.getInstance(RuntimeEnvironment.getApplication()).getExamByBookId(21).mScore));
        click(chooser, R.id.homework_item_container);
        ExaminationListActivity again = next(chooser, ExaminationListActivity.class);
        waitFor(() -> list(again).getChildCount() > 0);
        assertEquals("80", text(list(again).getChildAt(0), R.id.tv_status));
    }
}
