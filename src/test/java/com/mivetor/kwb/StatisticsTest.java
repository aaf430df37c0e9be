/*
 * Checks the teacher-side statistics screens against data that report() seeds once into the shared
 * stub server through the client's own calls: joining a class, reporting reading sessions and
 * submitting homework marks. Each test then logs in as teacher 2, opens a screen either from the
 * main screen's statistics bar or directly, waits for its loading dialog to close, and reads back
 * what the views show. rows() flattens a fragment's RecyclerView into a string of either titles
 * and counts or bar-chart labels and values. figures() joins the nine reading totals. page() picks
 * a tab's fragment by position. Week navigation and the grade popup are driven by clicks, and the
 * screens are re-read after each reload.
 */
package com.mivetor.kwb;

import static com.mivetor.kwb.HomeworkTest.submitScore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.mivetor.kwb.datamodel.BookReadModel;
import com.mivetor.kwb.network.HttpHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Reading statistics, homework statistics and the ranking, from reads and scores reported through the client. */
public class StatisticsTest extends HostTestCase {
    /**
     * Static so the seeding is shared by every test method in the class. It is set before any
     * request is made, so every later call of report() returns at once.
     */
    private static boolean reported;

    /**
     * Once per server: teacher1 puts student2 into class 1 (grade 1); student1 reads books 11, 11, 12, student2 book 11,
     * student3 (teacher2) books 13, 13, 21, each for 30 minutes; student1 submits a test with 8 marked questions.
     */
    private static void report() throws Exception {
        if (reported) return;
        reported = true;
        // joinClass runs as user 2 and puts user 5 (student2) into class 1.
        logIn(2);
        Context app = RuntimeEnvironment.getApplication();
        // One-element array so the anonymous callback can write it; onFailed leaves it false, so
        // the wait below is only satisfied by a success.
        boolean[] joined = {false};
        HttpHelper.joinClass(app, 1, Arrays.asList(5L), new HttpHelper.JoinClassCallback() {
            public void onSuccess() { joined[0] = true; }
            public void onFailed(String error) { }
        });
        waitFor(() -> joined[0]);
        read(4, "student1", 11, 11, 12);
        read(5, "student2", 11);
        read(6, "student3", 13, 13, 21);
        logIn(4);
        StringBuilder marks = new StringBuilder();
        // Each triple is knowledge, ability, score; for example {1, 2, 0} becomes
        // {"type":1,"knowledge":1,"ability":2,"difficulty":1,"score":0}. The first element opens
        // the list with [ and later ones get a leading comma, so the ] appended at submit closes a
        // valid JSON array.
        int[][] questions = {{1, 1, 1}, {1, 1, 1}, {1, 2, 0}, {2, 1, 1}, {3, 2, 0}, {4, 1, 0}, {4, 2, 1}, {5, 2, 1}};
        for (int[] q : questions) {
            marks.append(marks.length() == 0 ? "[" : ",").append("{\"type\":1,\"knowledge\":").append(q[0])
                    .append(",\"ability\":").append(q[1]).append(",\"difficulty\":1,\"score\":").append(q[2]).append('}');
        }
        // Submitted while user 4 (student1) is logged in, from the logIn just above.
        submitScore(11, 50, marks.append(']').toString());
    }

    /** The student's reading sessions, reported as XWBApplication does when a book is closed. */
    private static void read(long id, String name, long... books) throws Exception {
        // Logs in as the student, then reports one session per book id. A repeated id counts as a
        // further read, which is how book 11 reaches three reads in the ranking (student1 twice,
        // student2 once).
        logIn(id);
        Context app = RuntimeEnvironment.getApplication();
        // Counts successful callbacks; the final wait is satisfied only once there are as many
        // successes as books given, while failures add nothing.
        int[] done = {0};
        for (long bookId : books) {
            BookReadModel book = new BookReadModel();
            book.mBookId = bookId;
            // The book id is zero-padded to four digits, so book 12 gives lb0012, the name the
            // ranking's cover tag ends with.
            book.mFileId = String.format("lb%04d", bookId);
            book.mFromTime = String.valueOf(System.currentTimeMillis());
            // Every session spans exactly 30 minutes from its start, which fixes the time totals
            // the figures test expects.
            book.mEndTime = String.valueOf(System.currentTimeMillis() + 30 * 60 * 1000);
            book.mStartPage = 1;
            book.mEndPage = 3;
            book.mTotalPage = 3;
            book.mProgress = 100;
            HttpHelper.reportReadStatus(app, book, new HttpHelper.CreateClassCallback() {
                public void onSuccess() { done[0]++; }
                public void onFailed() { }
            });
        }
        waitFor(() -> done[0] == books.length);
    }

    /** Opens the teacher's main screen, its statistics bar, then the item. */
    private static Activity fromBar(int item) throws Exception {
        // Seeds the data if needed, logs in as teacher 2, opens the statistics bar, and clicks the
        // item; the caller takes the activity this starts with next.
        report();
        logIn(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.popmenu_open_view);
        click(main, item);
        return main;
    }

    private static void loaded() throws Exception {
        // getLatestDialog returns null when no dialog has been shown yet, so this must only be
        // called after the screen has opened its loading dialog.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void grade(Activity activity, int id) throws Exception {
        click(activity, R.id.grade_text_layout);
        // The grade choices live in the most recent popup window, so this relies on the grade
        // popup being the last one opened.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        loaded();
    }

    private static View page(Activity activity, int position) {
        // The index follows the order in which the fragments were added to the support fragment
        // manager; 0 and 1 are the two tabs of these screens.
        return ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(position).getView();
    }

    /** Lays out the page's list and joins what each row shows. */
    private static String rows(View page, boolean charts) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.student_recycler_view);
        // A RecyclerView creates its children only in a layout pass, so the list is measured and
        // laid out by hand at 480 by 4000 pixels, tall enough for every row these tests expect.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (charts) {
                BarData data = ((BarChart) row.findViewById(R.id.chart)).getData();
                // For each bar of a row's first data set, this writes the x label, a space, the
                // value with its fraction dropped by the cast, and a comma. Each row then ends
                // with |.
                for (BarEntry bar : data.getDataSets().get(0).getYVals()) {
                    shown.append(data.getXVals().get(bar.getXIndex())).append(' ').append((int) bar.getVal()).append(',');
                }
                shown.append('|');
            } else {
                shown.append(((TextView) row.findViewById(R.id.tv_book_name)).getText()).append(' ')
                        .append(((TextView) row.findViewById(R.id.tv_book_count)).getText()).append('|');
            }
        }
        // A visible empty view wins over any laid-out rows and yields "empty".
        return page.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE ? "empty" : shown.toString();
    }

    private static String figures(Activity activity) {
        // Fixed order: total reads, total time and its unit, average reads, average time and its
        // unit, average frequency, students who read, and all students.
        int[] ids = {R.id.reading_total_times, R.id.reading_total_hours, R.id.reading_total_unit,
                R.id.reading_average_times, R.id.reading_average_hours, R.id.reading_average_unit,
                R.id.read_average_frequency, R.id.read_student, R.id.total_student};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            shown.append(text(activity, id)).append(' ');
        }
        return shown.toString().trim();
    }

    @Test
    public void weeklyReadingStatisticsOfAGrade() throws Exception {
        ReadStatisticsActivity stats = next(fromBar(R.id.popmenu_read), ReadStatisticsActivity.class);
        loaded();
        // Class 1 has student1's three sessions and student2's one session, so there are 4 reads;
        // 4 × 30 minutes gives 2 hours. Spread over 2 students, that is 2 reads and 60 minutes
        // each, with both students reading.
        assertEquals("4 2 小时 2 60 分钟 2 2 2", figures(stats));
        // The previous week has no reported sessions, so everything is zero; week_current brings
        // the same figures back.
        click(stats, R.id.left_navi);
        loaded();
        assertEquals("0 0 小时 0 0 分钟 0 0 0", figures(stats));
        click(stats, R.id.week_current);
        loaded();
        assertEquals("4 2 小时 2 60 分钟 2 2 2", figures(stats));
        // Only a grade 1 class received reads, so grade 3 shows zeros.
        grade(stats, R.id.layout_class_3);
        assertEquals("3", text(stats, R.id.grade_text));
        assertEquals("0 0 小时 0 0 分钟 0 0 0", figures(stats));
    }

    @Test
    public void homeworkStatisticsChartsPointsInGroupsOfFour() throws Exception {
        HomeworkStatisticsActivity stats = next(fromBar(R.id.popmenu_homework), HomeworkStatisticsActivity.class);
        loaded();
        // The averages come from the marks above. Knowledge 1 scores 1, 1, 0, giving 2/3, shown as
        // 66; knowledge 2 gives 100, 3 gives 0, and 4 scores 0 and 1, giving 50. Five knowledge
        // points fill one chart of four, and the fifth lands alone in a second chart padded with
        // three empty bars at -100.
        assertEquals("词汇 66,语法 100,语音 0,篇章 50,|know 100, -100, -100, -100,|", rows(page(stats, 0), true));
        // Ability 1 covers four questions with three correct, giving 75; ability 2 covers four
        // questions with two correct, giving 50.
        assertEquals("识记 75,理解 50, -100, -100,|", rows(page(stats, 1), true));
        click(stats, R.id.left_navi);
        loaded();
        assertEquals("empty", rows(page(stats, 0), true));
        assertEquals("empty", rows(page(stats, 1), true));
        click(stats, R.id.right_navi);
        loaded();
        assertEquals("识记 75,理解 50, -100, -100,|", rows(page(stats, 1), true));
        // The grade 2 class has no submitted homework, so the first tab is empty.
        grade(stats, R.id.layout_class_2);
        assertEquals("empty", rows(page(stats, 0), true));
    }

    @Test
    public void rankingOfMyAndAllStudentsReads() throws Exception {
        RankingActivity ranking = next(fromBar(R.id.popmenu_ranking), RankingActivity.class);
        loaded();
        View mine = page(ranking, 0);
        // Rows run from most reads to fewest. The first tab counts only the teacher's class, with
        // book 11 read 3 times and book 12 once. The second tab also counts student3's two reads
        // of book 13.
        assertEquals("在公园 3次|我的红帽子 1次|", rows(mine, false));
        assertEquals("在公园 3次|大狗 2次|我的红帽子 1次|", rows(page(ranking, 1), false));
        RecyclerView list = (RecyclerView) mine.findViewById(R.id.student_recycler_view);
        // Only the top row shows the champion icon; the second row shows its number, and its cover
        // tag is built from file id lb0012.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.champion_icon).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.champion_icon).getVisibility());
        assertEquals("2", ((TextView) list.getChildAt(1).findViewById(R.id.rank_number)).getText().toString());
        assertTrue(list.getChildAt(1).findViewById(R.id.iv_cover).getTag().toString().endsWith("/v1/cover/lb0012.jpg"));
        grade(ranking, R.id.layout_class_2);
        assertEquals("empty", rows(mine, false));
        // After switching to grade 2 only the single read of book 21 remains, and it belongs to no
        // class of this teacher.
        assertEquals("下雨天 1次|", rows(page(ranking, 1), false));
    }

    @Test
    public void rankingAndHomeworkStatisticsKeepTheirTabsOnRotation() throws Exception {
        report();
        logIn(2);
        // These screens are built directly rather than from the statistics bar; recreate()
        // destroys the activity and rebuilds it from saved state, and each rebuilt screen loads
        // its data again.
        ActivityController<RankingActivity> ranking = Robolectric.buildActivity(RankingActivity.class).setup();
        loaded();
        ranking.recreate();
        loaded();
        assertEquals("在公园 3次|我的红帽子 1次|", rows(page(ranking.get(), 0), false));
        ActivityController<HomeworkStatisticsActivity> stats =
                Robolectric.buildActivity(HomeworkStatisticsActivity.class).setup();
        loaded();
        stats.recreate();
        loaded();
        assertEquals("识记 75,理解 50, -100, -100,|", rows(page(stats.get(), 1), true));
    }

    @Test
    public void leavingWhileTheFiguresLoadClosesTheLoadingDialog() throws Exception {
        logIn(2);
        // Holding the store's monitor while the activity is created and torn down keeps any server
        // code that synchronizes on that same store from answering before destroy.
        synchronized (server.store()) {
            Robolectric.buildActivity(ReadStatisticsActivity.class).setup().pause().stop().destroy();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
