/*
 * Drives ExaminationActivity through its five pages as user 4 and checks what the server store
 * records and what the badge screen says. open() starts the activity with an intent for book 12
 * and waits until the pager holds five pages and the loading dialog is closed. The page, tap,
 * match and judge helpers then act on the fragment of the page on screen, the way a user taps. The
 * pages run as a text choice, a picture choice, a three-row matching and two true/false questions.
 * Homework (type 1) uploads its score before the badge opens, a test (type 0) does not, and the
 * badge's thresholds are checked directly through startArchievement.
 */
package com.mivetor.kwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetor.kwb.util.ScoreUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.Store;

/** Taking a test (ExaminationActivity: the test exam's pages, marking, score upload) and the achievement badge. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamTest extends HostTestCase {

    /** Gives class 1 a homework exam on the book, as teacher1 does. */
    static Store.Exam homework(long bookId) {
        // The id comes from the store's own counter, and the exam is put into the store's exam
        // map, where the client's requests will find it. Its created time is in milliseconds.
        Store.Exam e = new Store.Exam();
        e.id = server.store().newId();
        e.classId = 1;
        e.teacherId = 2;
        e.bookId = bookId;
        e.created = System.currentTimeMillis();
        server.store().exams.put(e.id, e);
        return e;
    }

    private static ExaminationActivity open(long examId, int type, String score) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Book 12 and file lb0012 are fixed for every call. Only the exam id, the type and the
        // passed-in score vary.
        Intent intent = new Intent(context, ExaminationActivity.class).putExtra("examId", examId).putExtra("bookId", 12L)
                .putExtra("name", "lb0012").putExtra("bookName", "My Red Hat").putExtra("exam_type", type)
                .putExtra("exam_score", score);
        ExaminationActivity exam = Robolectric.buildActivity(ExaminationActivity.class, intent).setup().get();
        ViewPager pager = exam.findViewById(R.id.viewpager);
        // Both conditions are awaited: five loaded pages and the loading dialog closed, so the
        // first tap lands on a ready page.
        waitFor(() -> pager.getAdapter().getCount() == 5 && !ShadowDialog.getLatestDialog().isShowing());
        return exam;
    }

    /** The view of the page on screen. */
    private static View page(ExaminationActivity exam) {
        ViewPager pager = exam.findViewById(R.id.viewpager);
        // The adapter item at the current position gives the fragment whose view is on screen.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static int pageNo(ExaminationActivity exam) {
        return ((ViewPager) exam.findViewById(R.id.viewpager)).getCurrentItem();
    }

    /** Taps the option at the index of a page's list (its text, or its picture when it shows one). */
    private static void tap(View page, int list, int index) {
        View row = ((RecyclerView) page.findViewById(list)).getChildAt(index);
        View text = row.findViewById(R.id.text_option);
        (text.getVisibility() == View.VISIBLE ? text : row.findViewById(R.id.image_option)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Links left row i to right item rights[i], as a user taps them. */
    private static void match(ExaminationActivity exam, int... rights) {
        // Each pair is linked by tapping the left row and then the right item, and the page view
        // is looked up again for every tap.
        for (int i = 0; i < rights.length; i++) {
            tap(page(exam), R.id.matching_list_left, i);
            tap(page(exam), R.id.matching_list_right, rights[i]);
        }
    }

    private static void judge(ExaminationActivity exam, boolean truth) {
        page(exam).findViewById(truth ? R.id.true_button : R.id.false_button).performClick();
    }

    @Test
    public void homeworkPagesRefuseUnansweredMarkAndSubmitTheScore() throws Exception {
        logIn(4);
        Store.Exam hw = homework(12);
        ExaminationActivity exam = open(hw.id, 1, null);

        View p = page(exam);
        assertEquals("1. 看图片，选出正确的文字", text(p, R.id.question_command));
        assertEquals("What animal is this?", text(p, R.id.question_description));
        assertEquals(View.VISIBLE, p.findViewById(R.id.question_pic).getVisibility());
        assertEquals("cat", text(((RecyclerView) p.findViewById(R.id.question_recycler_view)).getChildAt(1),
                R.id.text_option));
        // Next with no answer keeps page 0 and shows the refusal toast.
        click(exam, R.id.exam_next_button);
        assertEquals(0, pageNo(exam));
        assertEquals("请选择答案", lastToast());
        tap(p, R.id.question_recycler_view, 1);
        click(exam, R.id.exam_next_button);

        p = page(exam);
        assertEquals(1, pageNo(exam));
        RecyclerView pictures = p.findViewById(R.id.question_recycler_view);
        // The second question's options are pictures, and the check that the image view has a
        // drawable shows the picture was loaded.
        assertEquals(View.VISIBLE, pictures.getChildAt(1).findViewById(R.id.image_option).getVisibility());
        assertTrue(((ImageView) pictures.getChildAt(1).findViewById(R.id.image_option_content)).getDrawable() != null);
        tap(p, R.id.question_recycler_view, 1);
        click(exam, R.id.exam_next_button);
        // Back to the answered question and on again: its mark still counts once.
        ((ViewPager) exam.findViewById(R.id.viewpager)).setCurrentItem(1);
        click(exam, R.id.exam_next_button);

        assertEquals(2, pageNo(exam));
        assertEquals("woof", text(((RecyclerView) page(exam).findViewById(R.id.matching_list_right)).getChildAt(0),
                R.id.text_option));
        // Only two of the three left rows are linked, so moving on is refused and the page stays
        // at index 2.
        match(exam, 2, 0);
        click(exam, R.id.exam_next_button);
        assertEquals(2, pageNo(exam));
        assertEquals("请选择答案", lastToast());
        // All three rows are linked this time, which the matching page requires before it lets the
        // user go on.
        match(exam, 2, 0, 1);
        click(exam, R.id.exam_next_button);

        assertEquals("A cat says meow.", text(page(exam), R.id.question_description));
        judge(exam, true);
        click(exam, R.id.exam_next_button);
        // On the last page of homework (type 1), the next button reads as the homework submit
        // label.
        assertEquals("提交作业", text(exam, R.id.exam_next_button));
        judge(exam, true);
        click(exam, R.id.exam_next_button);

        // The upload is asynchronous, so the test waits until the store holds user 4's score.
        waitFor(() -> hw.scores.containsKey(4L));
        Store.Score sc = hw.scores.get(4L);
        // 83 % falls in the band from 80 % that the badge test maps to the same text as 48 of 60,
        // which matches the badge text asserted below.
        assertEquals(83, sc.percent);
        StringBuilder marks = new StringBuilder(), types = new StringBuilder();
        for (Object q : sc.stats) {
            // Each stats entry is a map with numeric score and type values. They are read through
            // Number, so whatever boxed numeric type the parser produced works.
            marks.append(((Number) ((Map<?, ?>) q).get("score")).intValue());
            types.append(((Number) ((Map<?, ?>) q).get("type")).intValue());
        }
        // Per question marks in page order: the first four scored and the last true/false answer
        // did not.
        assertEquals("11110", marks.toString());
        assertEquals("42699", types.toString());
        // The badge starts only after the upload has answered, and then the submitted toast shows.
        waitFor(() -> shadowOf(exam).peekNextStartedActivity() != null);
        assertEquals("成绩已提交", lastToast());
        ArchivementActivity badge = next(exam, ArchivementActivity.class);
        assertEquals("非常好！", text(badge, R.id.archievement_desc));
        assertEquals("退出", text(badge, R.id.finish_button));
        // ExaminationActivity finishes itself once it has opened the badge.
        assertTrue(exam.isFinishing());
    }

    /** Choice by option index, true/false, matching all or nothing, the judge page's refusal; a test (type 0) is not uploaded. */
    @Test
    public void wrongAnswersScoreNothingAndATestIsNotSubmitted() throws Exception {
        logIn(4);
        // Exam id 0 and type 0 open a test, not homework, on the same five-page exam.
        ExaminationActivity exam = open(0, 0, null);
        tap(page(exam), R.id.question_recycler_view, 0);
        click(exam, R.id.exam_next_button);
        tap(page(exam), R.id.question_recycler_view, 1);
        click(exam, R.id.exam_next_button);
        // The right items are linked as 2, 1, 0 instead of the 2, 0, 1 the homework run used, so
        // under all-or-nothing matching this page scores nothing.
        match(exam, 2, 1, 0);
        click(exam, R.id.exam_next_button);
        // Pressing next on the first true/false page with no answer is refused and stays on page
        // 3.
        click(exam, R.id.exam_next_button);
        assertEquals(3, pageNo(exam));
        assertEquals("请选择答案", lastToast());
        judge(exam, false);
        click(exam, R.id.exam_next_button);
        // For a test (type 0) the last page's button shows a finish label instead of the homework
        // submit label.
        assertEquals("完成", text(exam, R.id.exam_next_button));
        judge(exam, false);
        click(exam, R.id.exam_next_button);

        ArchivementActivity badge = next(exam, ArchivementActivity.class);
        assertEquals("还要多努力哦！", text(badge, R.id.archievement_desc));
        assertTrue(exam.isFinishing());
        // Every exam in the store that has scores belongs to a class, so the classless test run
        // above uploaded nothing.
        for (Store.Exam e : server.store().exams.values()) assertTrue(e.classId > 0 || e.scores.isEmpty());
    }

    /** The badge by the share of marks: A+ only for all of them, A from 80 %, B from 60 %, else C; finish closes. */
    @Test
    public void badgeFollowsTheShareOfMarks() {
        // Each case is {marks, total}: 60/60 is all marks, 48/60 is exactly 80 %, 47/60 is about
        // 78 %, 36/60 is exactly 60 %, and 35/60 is about 58 %, just under the B threshold.
        int[][] cases = {{60, 60}, {48, 60}, {47, 60}, {36, 60}, {35, 60}};
        String[] texts = {"满分！太棒了！", "非常好！", "不错，继续加油！", "不错，继续加油！", "还要多努力哦！"};
        for (int i = 0; i < cases.length; i++) {
            // A plain activity serves as the caller, since startArchievement needs only an
            // Activity to start from.
            Activity from = Robolectric.buildActivity(Activity.class).create().get();
            ArchivementActivity.startArchievement(from, cases[i][0], cases[i][1], "退出");
            ArchivementActivity badge = next(from, ArchivementActivity.class);
            assertEquals(texts[i], text(badge, R.id.archievement_desc));
            click(badge, R.id.finish_button);
            assertTrue(badge.isFinishing());
        }
        // ScoreUtil gives B for 60 and 100, which matches the 60 % lower bound of the B band the
        // badge uses.
        assertEquals("B", ScoreUtil.toAbcFormat(60, 100));
    }
}
