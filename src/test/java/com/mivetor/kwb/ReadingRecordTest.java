/*
 * Checks what the application keeps and sends while a book is read: the local read record,
 * uploaded progress, the read report, and the exam file fetched at the last page. setUp makes
 * every media source report a 3000 ms duration and registers a local receiver that sets shelfTold
 * when the book-read update broadcast arrives. Readings go through ReaderTest's download and open
 * helpers and the reader's next and back buttons. One test instead sends the reader's open, close
 * and progress broadcasts by hand to check that events for a book that failed to open are ignored.
 */
package com.mivetor.kwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivetor.kwb.datamodel.BookReadModel;
import com.mivetor.kwb.dbadapter.BookReadDbAdapter;
import com.mivetor.kwb.dbadapter.ExamDbAdapter;
import com.mivetor.kwb.exam.model.Question;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.R;
import com.mivetor.lead21.api.impl.activity.BookReaderActivity;
import com.mivetor.lead21.api.impl.activity.ReaderTest;
import com.mivetor.lead21.api.unity.Book;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.List;

import stubserver.Store;

/** What XWBApplication records of a reading: local record, progress upload, read report, exam fetched at the end. */
public class ReadingRecordTest extends HostTestCase {

    /**
     * A one-element array so the anonymous receiver can set it; it is never reset, but JUnit
     * builds a new test instance for each test.
     */
    private final boolean[] shelfTold = new boolean[1];

    @Before
    public void setUp() {
        // MediaInfo(3000, 0) gives every source a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Registered on the application's LocalBroadcastManager so the test can wait for the
        // update the application sends after a reading closes.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shelfTold[0] = true;
            }
        }, new IntentFilter(XWBApplication.ACTION_BOOK_READ_UPDATE));
    }

    /**
     * Null until a record for that book id has been stored.
     */
    private static BookReadModel record(long bookId) {
        return BookReadDbAdapter.getInstance(RuntimeEnvironment.getApplication()).getBookReadByBookId(bookId);
    }

    /**
     * Runs the pause, stop and destroy callbacks in that order, then drains the main looper so
     * work they post has run before the caller checks.
     */
    private static void close(ActivityController<BookReaderActivity> reader) {
        reader.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStudentsReadingToTheEndIsUploadedReportedAndFetchesTheExam() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        logIn(4);
        // Book 11 has three pages and opens on page 1, so two next presses reach page 3, the last
        // one.
        Book book = ReaderTest.download(11);
        ActivityController<BookReaderActivity> reader = ReaderTest.open(book, 0);
        waitFor(() -> record(11) != null);
        assertEquals(1, record(11).mStartPage);
        assertEquals(3, record(11).mTotalPage);
        click(reader.get(), R.id.btn_next);
        click(reader.get(), R.id.btn_next);
        File exam = new File(Question.getQuestionHome(app), "lb0011/selection.json");
        // Both the exam row and the downloaded selection.json must exist before back is pressed,
        // so the exam is fetched on reaching the last page, not on close.
        waitFor(() -> ExamDbAdapter.getInstance(app).getExamByBookId(11) != null && exam.exists());
        assertEquals("lb0011", ExamDbAdapter.getInstance(app).getExamByBookId(11).mFileId);
        click(reader.get(), R.id.btn_back);
        assertTrue(reader.get().isFinishing());
        close(reader);
        // The record is read only after the update broadcast, by which time it shows 100 progress,
        // end page 3 and an end time.
        waitFor(() -> shelfTold[0]);
        BookReadModel read = record(11);
        assertEquals(100, read.mProgress);
        assertEquals(3, read.mEndPage);
        assertTrue(read.mEndTime.length() > 0);
        // The progress store is keyed by user and then by book; element 0 of the entry holds 100.
        assertEquals(100, server.store().progress.get(4L).get(11L)[0]);
        // The newest read report is the last element of the list.
        Store.Read reported = server.store().reads.get(server.store().reads.size() - 1);
        assertEquals(4, reported.userId);
        assertEquals(3, reported.endPage);

        // -1 means no answer yet; onSuccess writes the first entry's count if it is book 11 and 0
        // otherwise, so the wait ends either way and the assert tells the cases apart.
        int[] rank = {-1};
        HttpHelper.requestRanking(app, 1, 1, new HttpHelper.RequestRankingCallback() {
            public void onSuccess(List<RankingActivity.RankBook> list) {
                rank[0] = list.get(0).id == 11 ? list.get(0).count : 0;
            }

            public void onFailed(String msg) {
            }
        });
        waitFor(() -> rank[0] >= 0);
        assertEquals(1, rank[0]);
        // Logged in as user 2, the count covers times from 0 to 60 seconds past now in epoch
        // seconds, so the reading just made falls inside.
        logIn(2);
        long[] count = {-1};
        HttpHelper.requestReadCount(app, 1, 0, System.currentTimeMillis() / 1000 + 60, new HttpHelper.ReadCallback() {
            public void onSuccess(long first, long second) {
                count[0] = first;
            }

            public void onFailed(String code) {
            }
        });
        waitFor(() -> count[0] >= 0);
        assertEquals(1, count[0]);
    }

    @Test
    public void aFailedUploadRollsTheRecordBackToItsStartPage() throws Exception {
        logIn(4);
        Book book = ReaderTest.download(11);
        // With the id changed to 999 the upload fails; the end page of 2 then falls back to start
        // page 1, and progress stays 33, one of three pages.
        book.bookId = 999;
        ActivityController<BookReaderActivity> reader = ReaderTest.open(book, 0);
        click(reader.get(), R.id.btn_next);
        waitFor(() -> record(999) != null && record(999).mEndPage == 2);
        close(reader);
        waitFor(() -> record(999).mEndPage == 1);
        assertEquals(33, record(999).mProgress);
        assertEquals("", record(999).mEndTime);
    }

    /** The reader's close and last-page events for a book it failed to open are skipped; later readings are still recorded. */
    @Test
    public void eventsOfABookThatFailedToOpenAreSkipped() throws Exception {
        logIn(4);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // This open carries an error status, so the close and progress events sent for 998
        // afterwards must not create a record.
        broadcasts.sendBroadcast(new Intent(Lead21.ACTION_OPEN_BOOK).putExtra(Lead21.EXTRA_BOOK_ID, 998L)
                .putExtra(Lead21.EXTRA_ERROR_STATUS, -100));
        broadcasts.sendBroadcast(new Intent(Lead21.ACTION_CLOSE_BOOK).putExtra(Lead21.EXTRA_BOOK_ID, 998L)
                .putExtra(Lead21.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        broadcasts.sendBroadcast(new Intent(Lead21.ACTION_OPEN_BOOK).putExtra(Lead21.EXTRA_BOOK_ID, 997L)
                .putExtra(Lead21.EXTRA_TOTAL_PAGES, 3));
        // LocalBroadcastManager delivers in order, so once book 997's record exists, the events
        // sent for 998 before it have been handled.
        waitFor(() -> record(997) != null);
        broadcasts.sendBroadcast(new Intent(Lead21.ACTION_READ_PROGRESS).putExtra(Lead21.EXTRA_BOOK_ID, 998L)
                .putExtra(Lead21.EXTRA_READ_PAGES, 3).putExtra(Lead21.EXTRA_TOTAL_PAGES, 3));
        broadcasts.sendBroadcast(new Intent(Lead21.ACTION_OPEN_BOOK).putExtra(Lead21.EXTRA_BOOK_ID, 996L)
                .putExtra(Lead21.EXTRA_TOTAL_PAGES, 3));
        waitFor(() -> record(996) != null);
        // Checked only after 996's record exists, which shows the progress event for 998 was
        // handled and still created nothing.
        assertNull(record(998));
    }

    @Test
    public void teachersReadingIsNotRecorded() throws Exception {
        logIn(2);
        // Read reports before the reading, so the final check proves a teacher's reading adds
        // none.
        int reads = server.store().reads.size();
        ActivityController<BookReaderActivity> reader = ReaderTest.open(ReaderTest.download(12), 0);
        click(reader.get(), R.id.btn_next);
        click(reader.get(), R.id.btn_next);
        close(reader);
        // There is no event to wait for here, so the test sleeps 500 ms for background work and
        // drains the looper before checking that nothing was stored or reported.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(record(12));
        assertNull(ExamDbAdapter.getInstance(RuntimeEnvironment.getApplication()).getExamByBookId(12));
        assertEquals(reads, server.store().reads.size());
    }
}
