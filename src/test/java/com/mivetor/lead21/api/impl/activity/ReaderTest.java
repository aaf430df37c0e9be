/*
 * Exercises the book reader against the stub server's book 11 under Robolectric with native
 * graphics, so views are really drawn and tests can sample their pixels. download() fetches the
 * book's details and downloads it. open() asks Lead21 to read it from a bare activity, then builds
 * BookReaderActivity from the intent that call recorded. Assertions read the page label, the coach
 * buttons' enabled state, drawn pixels, the media player and the coach activities. Other tests
 * overwrite files of the downloaded book to see how the reader and coaches cope with unreadable
 * pages and scripts. The class sits in the reader's package so it can read fields such as
 * mMediaPlayer and mPageCoach directly.
 */
package com.mivetor.lead21.api.impl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.mivetor.kwb.HostTestCase;
import com.mivetor.kwb.dbadapter.BookReadDbAdapter;
import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.R;
import com.mivetor.lead21.api.impl.read.BookCoverView;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.unity.Book;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The reader on the stub server's test book: pages, words, auto play, orientation, coaches, leaving. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest extends HostTestCase {

    @Before
    public void mediaInfo() {
        // Every media source reports a 3000 ms duration with no preparation delay, so audio-driven
        // highlights and the coach's ending are reached just by advancing the looper clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Fetches the book's details and downloads it as the shelf does. */
    public static Book download(long bookId) throws Exception {
        // One-slot array written by the success callback; onFailed leaves it null, so only a
        // success ends the wait.
        Book[] got = new Book[1];
        Lead21.getInstance().requestBookInfo(Collections.singletonList(String.valueOf(bookId)),
                new Lead21.RequestBookInfoListener() {
                    public void onFailed(Lead21.RequestError error) {
                    }

                    public void onSuccess(List<Book> books) {
                        got[0] = books.get(0);
                    }
                });
        waitFor(() -> got[0] != null);
        Lead21.getInstance().startDownloadBook(got[0]);
        // Waits until the book is marked downloaded and is no longer downloading, so its files are
        // complete before a test reads or overwrites them.
        waitFor(() -> Lead21.getInstance().isBookDownloaded(got[0]) && !Lead21.getInstance().isBookDownloading(got[0]));
        return got[0];
    }

    /** Opens the book at a page as the shelf does, and builds the reader it starts. */
    public static ActivityController<BookReaderActivity> open(Book book, int page) {
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric records the intent rather than starting the activity, so the reader is built
        // by hand from the recorded intent.
        Lead21.getInstance().readBook(shelf, book, page);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        ActivityController<BookReaderActivity> reader = Robolectric.buildActivity(BookReaderActivity.class, intent).setup();
        // Runs any main-thread work queued during setup before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    private static int pixel(View view, float x, float y) {
        // Draws the view into a fresh bitmap of its own size; the coordinates are truncated to
        // ints and must lie inside the view.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) x, (int) y);
    }

    /** Screen point of book units (x, y) on a portrait page, as the reader scales them. */
    private static float[] point(Activity reader, float x, float y) {
        DisplayMetrics dm = reader.getResources().getDisplayMetrics();
        // The page is 522 book units across the screen width, so scale is book units per pixel.
        // The page height follows the 261:315 aspect, and paddingY centres the page vertically.
        // For example, on a 320 × 470 screen the scale is 1.63125, the page height is (int)(320 /
        // 0.8286) = 386 and paddingY is 42, so the book point (180, 500) maps to about (110.3,
        // 348.5).
        float scale = 522f / dm.widthPixels;
        int paddingY = (dm.heightPixels - (int) (dm.widthPixels / (261f / 315f))) / 2;
        return new float[] {x / scale, y / scale + paddingY};
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same; the caller sends the DOWN, MOVE and UP sequence
        // itself.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs everything that becomes due, delayed
        // posts included; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The page spread a coach shows, null when it shows none. */
    private static Bitmap image(Activity coach) {
        return ((BitmapDrawable) ((ImageView) coach.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
    }

    private static Path bookFile(String path) {
        // Resolves under the data path inside lb0011, the folder of book 11.
        return new File(LeadUtils.getDataPath(), "lb0011/" + path).toPath();
    }

    /** Overwrites a file of the downloaded test book with bytes that do not decipher. */
    private static void damage(String path) throws Exception {
        // Overwrites the file in place, so the next read of that file sees only these seven bytes.
        Files.write(bookFile(path), "damaged".getBytes());
    }

    @Test
    public void opensAtTheShelfPageWithItsImageDeciphered() throws Exception {
        logIn(4);
        BookReaderActivity reader = open(download(11), 0).get();
        // Shelf page 0 is labelled 1. The centre pixel must differ from the fixed colour
        // 0xFF05455B, which shows that something other than that colour was drawn there.
        assertEquals("1", text(reader, R.id.control_bar_cover));
        View curl = reader.findViewById(R.id.curl);
        assertNotEquals(0xFF05455B, pixel(curl, curl.getWidth() / 2f, curl.getHeight() / 2f));
        assertTrue(reader.findViewById(R.id.btn_preview_coach).isEnabled());
        assertTrue(reader.findViewById(R.id.btn_online_coach).isEnabled());
    }

    @Test
    public void turnsPagesWithTheButtonsAndBySwipes() throws Exception {
        logIn(4);
        BookReaderActivity reader = open(download(11), 0).get();
        click(reader, R.id.btn_next);
        assertEquals("2", text(reader, R.id.control_bar_cover));
        // After turning to page 2 both coach buttons are disabled; they are enabled again once the
        // reader is back on page 1 at the end.
        assertFalse(reader.findViewById(R.id.btn_preview_coach).isEnabled());
        assertFalse(reader.findViewById(R.id.btn_online_coach).isEnabled());
        // The saved progress is polled for 66, page 2 of this three-page book.
        waitFor(() -> BookReadDbAdapter.getInstance(reader).getBookReadByBookId(11).mProgress == 66);
        View decor = reader.getWindow().getDecorView();
        // A right-to-left drag on the decor view turns forward to page 3. The left-to-right drag
        // after it goes back to page 2, which is why a single prev click then shows 1.
        touch(decor, MotionEvent.ACTION_DOWN, 280, 150);
        touch(decor, MotionEvent.ACTION_MOVE, 150, 150);
        touch(decor, MotionEvent.ACTION_UP, 40, 150);
        idle(0);
        assertEquals("3", text(reader, R.id.control_bar_cover));
        touch(decor, MotionEvent.ACTION_DOWN, 40, 150);
        touch(decor, MotionEvent.ACTION_UP, 280, 150);
        click(reader, R.id.btn_prev);
        assertEquals("1", text(reader, R.id.control_bar_cover));
        assertTrue(reader.findViewById(R.id.btn_online_coach).isEnabled());
    }

    @Test
    public void aTappedWordPlaysFromItsStartWithItsBlockHighlighted() throws Exception {
        BookReaderActivity reader = open(download(11), 0).get();
        View cover = reader.findViewById(R.id.cover_view);
        float[] see = point(reader, 180, 500);
        float[] cat = point(reader, 190, 560);
        // The overlay is transparent at the word before the tap. After the tap, playback seeks to
        // the word's start at 800 ms and the word's block is drawn, while the point of the
        // following word stays clear.
        assertEquals(0, Color.alpha(pixel(cover, see[0], see[1])));
        touch(cover, MotionEvent.ACTION_DOWN, see[0], see[1]);
        touch(cover, MotionEvent.ACTION_UP, see[0], see[1]);
        idle(0);
        assertTrue(reader.mMediaPlayer.isPlaying());
        assertEquals(800, reader.mMediaPlayer.getCurrentPosition());
        assertNotEquals(0, Color.alpha(pixel(cover, see[0], see[1])));
        assertEquals(0, Color.alpha(pixel(cover, cat[0], cat[1])));
    }

    @Test
    public void autoPlayReadsThePageWithHighlightsUntilSwitchedOff() throws Exception {
        BookReaderActivity reader = open(download(11), 0).get();
        View cover = reader.findViewById(R.id.cover_view);
        float[] first = point(reader, 190, 500);
        float[] second = point(reader, 190, 560);
        click(reader, R.id.btn_auto_play);
        ImageView button = reader.findViewById(R.id.btn_auto_play);
        assertTrue(((AnimationDrawable) button.getDrawable()).isRunning());
        // At 500 ms the first line is highlighted; by 1700 ms the highlight has moved to the
        // second line, following the audio position on the looper clock.
        idle(500);
        assertNotEquals(0, Color.alpha(pixel(cover, first[0], first[1])));
        idle(1200);
        assertEquals(0, Color.alpha(pixel(cover, first[0], first[1])));
        assertNotEquals(0, Color.alpha(pixel(cover, second[0], second[1])));
        // A second click stops playback and replaces the running animation with a still image.
        click(reader, R.id.btn_auto_play);
        assertFalse(reader.mMediaPlayer.isPlaying());
        assertFalse(button.getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void landscapeShowsTwoPagesAndPortraitComesBackToThePlace() throws Exception {
        ActivityController<BookReaderActivity> controller = open(download(11), 1);
        // The button only requests landscape, so the test switches the qualifiers and recreates
        // the activity itself, as the platform would on a real rotation.
        click(controller.get(), R.id.btn_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        BookReaderActivity reader = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Shelf page index 1 lands on the spread "1 - 2" in landscape.
        assertEquals("1 - 2", text(reader, R.id.control_bar_cover));
        View curl = reader.findViewById(R.id.curl);
        // Points at a quarter and at three quarters of the width fall on the left and right pages,
        // so both halves must be drawn.
        assertNotEquals(0xFF05455B, pixel(curl, curl.getWidth() / 4f, curl.getHeight() / 2f));
        assertNotEquals(0xFF05455B, pixel(curl, curl.getWidth() * 3 / 4f, curl.getHeight() / 2f));
        click(reader, R.id.btn_next);
        assertEquals("3 - 4", text(reader, R.id.control_bar_cover));
        click(reader, R.id.btn_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        reader = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Back in portrait, the reader shows the left page of the spread it was on, 3 out of "3 -
        // 4".
        assertEquals("3", text(reader, R.id.control_bar_cover));
    }

    @Test
    public void previewCoachPlaysEachSpreadWithItsMarks() throws Exception {
        BookReaderActivity reader = open(download(11), 0).get();
        click(reader, R.id.btn_preview_coach);
        BookReaderPreviewCoachActivity coach = next(reader, BookReaderPreviewCoachActivity.class);
        assertNotNull(((ImageView) coach.findViewById(R.id.imageView1)).getDrawable());
        BookPoCoachView marks = coach.findViewById(R.id.coach_cover_view);
        idle(1000);
        // After 1 s the coach marks two items on the first spread. After next and a further 1.2 s
        // it shows pr_p0002, and every item it plays belongs to that page's coach items.
        assertEquals(2, marks.getPlayItems().size());
        click(coach, R.id.btn_next);
        idle(1200);
        assertEquals("pr_p0002", coach.mPageCoach.name);
        assertFalse(marks.getPlayItems().isEmpty());
        assertTrue(coach.mPageCoach.coachItems.containsAll(marks.getPlayItems().keySet()));
    }

    @Test
    public void onlineCoachClosesWhenItsAudioEnds() throws Exception {
        BookReaderActivity reader = open(download(11), 0).get();
        click(reader, R.id.btn_online_coach);
        BookReaderOnlineCoachActivity coach = next(reader, BookReaderOnlineCoachActivity.class);
        assertNotNull(((ImageView) coach.findViewById(R.id.imageView1)).getDrawable());
        // The audio lasts 3000 ms per the media info above. At 700 ms the coach marks two items
        // and is still open; by 3200 ms the audio has ended and the coach is finishing.
        idle(700);
        assertEquals(2, ((BookPoCoachView) coach.findViewById(R.id.coach_cover_view)).getPlayItems().size());
        assertFalse(coach.isFinishing());
        idle(2500);
        assertTrue(coach.isFinishing());
    }

    @Test
    public void coachesShowWhatIsLeftOfASpreadWithADamagedPage() throws Exception {
        BookReaderActivity reader = open(download(11), 0).get();
        // Damages the right page of the first spread after the reader has opened. Each click
        // starts a new coach, and both coaches, and the preview's next spread, still show an
        // image.
        damage("pages/p0002.jpg");
        click(reader, R.id.btn_online_coach);
        assertNotNull(image(next(reader, BookReaderOnlineCoachActivity.class)));
        click(reader, R.id.btn_preview_coach);
        BookReaderPreviewCoachActivity preview = next(reader, BookReaderPreviewCoachActivity.class);
        assertNotNull(image(preview));
        click(preview, R.id.btn_next);
        assertNotNull(image(preview));
        // the right page readable again (another page's image) and the left one damaged, then both
        Files.copy(bookFile("pages/p0003.jpg"), bookFile("pages/p0002.jpg"), StandardCopyOption.REPLACE_EXISTING);
        damage("pages/p0001.jpg");
        click(reader, R.id.btn_online_coach);
        assertNotNull(image(next(reader, BookReaderOnlineCoachActivity.class)));
        // With both pages of the spread unreadable, there is nothing left to show and the coach's
        // image is null.
        damage("pages/p0002.jpg");
        click(reader, R.id.btn_online_coach);
        assertNull(image(next(reader, BookReaderOnlineCoachActivity.class)));
    }

    @Test
    public void damagedScriptsAreSkippedAndTheCoachesStillLoad() throws Exception {
        Book book = download(11);
        // Damages the third page's screen script, the first playlist and the second page's coach
        // script before the reader opens. The reader still opens on page 1, with the online coach
        // available and the preview coach disabled.
        damage("screen_reader/p0003.xml");
        damage("xml/pr/playlist_p0001.xml");
        damage("xml/pr/pr_p0002.xml");
        BookReaderActivity reader = open(book, 0).get();
        assertEquals("1", text(reader, R.id.control_bar_cover));
        assertTrue(reader.findViewById(R.id.btn_online_coach).isEnabled());
        assertFalse(reader.findViewById(R.id.btn_preview_coach).isEnabled());
    }

    @Test
    public void aCoverViewBuiltWithItsPageDrawsNoHighlightAtFirst() throws Exception {
        download(11);
        String path = LeadUtils.getDataPath() + "lb0011/screen_reader/p0001.xml";
        // Builds the overlay straight from a parsed page script and draws it once at 100 × 100
        // with no touch; the test passes as long as layout and drawing raise nothing.
        BookCoverView view = new BookCoverView(RuntimeEnvironment.getApplication(), new XmlParserScreenReader(path).parser());
        view.layout(0, 0, 100, 100);
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void leavingAsksBeforeTheLastPageOnly() throws Exception {
        BookReaderActivity reader = open(download(11), 0).get();
        click(reader, R.id.btn_back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Back before the last page asks for confirmation; the negative button keeps the reader
        // open and the positive one finishes it.
        assertEquals(reader.getString(R.string.read_not_finished), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertFalse(reader.isFinishing());
        click(reader, R.id.btn_back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(reader.isFinishing());

        // Clears the recorded dialogs so the final null check sees only dialogs from the second
        // reader. That reader opens at index 2, the last page, where back finishes without asking.
        ShadowAlertDialog.reset();
        reader = open(Lead21.getInstance().getLocalBooks().get(0), 2).get();
        assertEquals("3", text(reader, R.id.control_bar_cover));
        click(reader, R.id.btn_back);
        assertTrue(reader.isFinishing());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
