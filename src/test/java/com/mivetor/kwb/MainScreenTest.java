/*
 * Exercises MainActivity against the class's stub server, whose store each test seeds or inspects:
 * tokens, reading progress, exams, messages and download notices. The static helpers are shared
 * with LocalBooksTest. openMain builds the activity and polls until the first grid cell exists,
 * and cell lays the grid out at phone size to reach a holder. download drives the reader library
 * directly and waits until the book is done, wifi replaces the active network, and pull fires the
 * refresh listener. Drawer tests find the drawer's ListView by walking the decor view, click its
 * items and read the intents the activity started.
 */
package com.mivetor.kwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetor.kwb.dbadapter.BookReadDbAdapter;
import com.mivetor.kwb.dbadapter.NotificationDbAdapter;
import com.mivetor.kwb.datamodel.BookReadModel;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.view.DrawerItem;
import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.impl.activity.BookReaderActivity;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.unity.Book;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import stubserver.Store;

/** The main screen: bookshelf, class switcher, downloads, reading, tests, VIP prompt, drawer, hints, exit. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends HostTestCase {

    static MainActivity openMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A short idle runs the work posted during setup before polling begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Polls until the shelf's first book is bound, so callers can read cells right away.
        waitFor(() -> cell(main, 0) != null);
        return main;
    }

    /** The grid cell at a position, laid out as on a phone screen; null until the books arrived. */
    static View cell(MainActivity main, int position) {
        RecyclerView grid = main.findViewById(R.id.user_detail_recycler_view);
        // Laid out at 1080x1920 on every call because holders exist only after layout. A position
        // outside that area returns null, just like one whose books have not loaded yet.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String cellText(MainActivity main, int position, int id) {
        return ((TextView) cell(main, position).findViewById(id)).getText().toString();
    }

    static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both cases report a connected, available network. Only the type differs, Wi-Fi or
        // mobile, so the tests can either pass or trip the Wi-Fi-only download check.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Only the id and file id are set. The file id is also the folder name under
     * LeadUtils.getDataPath() that the tests look for.
     */
    static Book book(long id, String fileId) {
        Book book = new Book();
        book.bookId = id;
        book.fileId = fileId;
        return book;
    }

    /** Downloads a book through the reader library, as the shelf does. */
    static void download(long id, String fileId) throws Exception {
        Book book = book(id, fileId);
        Lead21.getInstance().startDownloadBook(book);
        // Both conditions must hold, so a book still marked as downloading is not taken as
        // finished.
        waitFor(() -> !Lead21.getInstance().isBookDownloading(book) && Lead21.getInstance().isBookDownloaded(book));
    }

    /** The stub server is the class's own: a test's download notices are not the next test's. */
    @After
    public void forgetDownloadNotices() {
        // The store lives as long as the server, which startServer creates once per class.
        server.store().downloadNotices.clear();
    }

    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was shown or the latest one is no longer showing; otherwise
        // returns the text of its custom content view.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString() : null;
    }

    static void pull(MainActivity main) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener, and calling
        // onRefresh directly runs the app's refresh without a drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_refresh_widget))).onRefresh();
    }

    @Test
    public void bookshelfShowsTheClassSetWithMarksAndSyncedProgress() throws Exception {
        // Seeds reading progress for user 4 and book 12 at 40, stamped with Store.now(); after the
        // sync, cell 1 shows it as a 40 percent label.
        server.store().progress.computeIfAbsent(4L, k -> new java.util.HashMap<>()).put(12L, new long[]{40, Store.now()});
        logIn(4);
        MainActivity main = openMain();
        assertEquals("1", text(main, R.id.menu_class_textview));
        assertEquals("在公园", cellText(main, 0, R.id.book_name));
        assertEquals("下载", cellText(main, 0, R.id.book_status_view));
        // One second of looper time lets the progress sync start before the test polls for its
        // label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> cellText(main, 1, R.id.book_state).equals("已读40%"));
        // getCreatedFromResId tells which drawable resource each badge was made from: the plain
        // book label on cell 0 and the VIP mark on cell 1.
        assertEquals(R.drawable.bookshelf_book_label, shadowOf(((ImageView) cell(main, 0).findViewById(R.id.icon_indicator)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.vip_indicator, shadowOf(((ImageView) cell(main, 1).findViewById(R.id.icon_indicator)).getDrawable()).getCreatedFromResId());
        // The cover view's tag holds the image URL. Only its path is checked, because the host
        // part carries the stub server's free port.
        assertTrue(((String) cell(main, 0).findViewById(R.id.book_cover).getTag()).endsWith("/v1/cover/lb0011.jpg"));
        // pull to refresh with English titles chosen
        CommonUtils.setLanguagePref(main, true);
        pull(main);
        waitFor(() -> cellText(main, 0, R.id.book_name).equals("At the Park"));
    }

    @Test
    public void classSwitcherShowsThatSetAndKeepsIt() throws Exception {
        logIn(4);
        MainActivity main = openMain();
        click(main, R.id.menu_class_layout);
        // The class list opens in a PopupWindow, which the shadow application records, and
        // layout_class_3 picks class 3.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_class_3).performClick();
        waitFor(() -> cellText(main, 0, R.id.book_name).equals("太空旅行"));
        assertEquals("3", text(main, R.id.menu_class_textview));
        // A second MainActivity also starts on class 3, so the choice is stored outside the
        // activity.
        MainActivity again = openMain();
        assertEquals("3", text(again, R.id.menu_class_textview));
        assertEquals("太空旅行", cellText(again, 0, R.id.book_name));
    }

    @Test
    public void downloadingAFreeBookUnzipsItAndTellsTheServer() throws Exception {
        logIn(4);
        // Uses Wi-Fi so that the network check does not hold the download back.
        wifi(true);
        MainActivity main = openMain();
        cell(main, 0).findViewById(R.id.book_status_view).performClick();
        // The label switches synchronously on click, before any bytes arrive.
        assertEquals("下载中", cellText(main, 0, R.id.book_status_view));
        // When the download finishes, the status label is hidden and the progress layout takes its
        // place.
        waitFor(() -> cell(main, 0).findViewById(R.id.book_status_view).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, cell(main, 0).findViewById(R.id.readprogress_ly).getVisibility());
        assertTrue(new File(LeadUtils.getDataPath(), "lb0011/").isDirectory());
        assertFalse(new File(LeadUtils.getDataPath(), "lb0011.zip").exists());
        // The notice arrives after the unzip. Each entry is an array of the file id and an
        // outcome, which is "1" here and "0" in the failing case below.
        waitFor(() -> server.store().downloadNotices.size() == 1);
        assertEquals(Arrays.asList("lb0011", "1"), Arrays.asList(server.store().downloadNotices.get(0)));
    }

    @Test
    public void aPausedDownloadGoesOnWhenResumed() throws Exception {
        logIn(4);
        openMain();
        Book book = book(11, "lb0011");
        Lead21.getInstance().startDownloadBook(book);
        // Pausing right after starting brings up the failure toast, and resuming must still finish
        // the book and send a notice.
        Lead21.getInstance().pauseDownloadBook(book);
        waitFor(() -> lastToast() != null && lastToast().endsWith("下载失败"));
        Lead21.getInstance().resumeDownloadBook(book);
        waitFor(() -> !Lead21.getInstance().isBookDownloading(book) && Lead21.getInstance().isBookDownloaded(book));
        waitFor(() -> server.store().downloadNotices.size() == 1);
    }

    @Test
    public void aRemovedDownloadIsNoLongerDownloading() throws Exception {
        // No log-in and no main screen here: start and remove are checked against the library's
        // own state, and the removal takes effect before the call returns.
        Book book = book(11, "lb0011");
        Lead21.getInstance().startDownloadBook(book);
        Lead21.getInstance().removeDownload(book);
        assertFalse(Lead21.getInstance().isBookDownloading(book));
    }

    @Test
    public void aDownloadThatCannotBeUnzippedFailsAndTellsTheServer() throws Exception {
        logIn(4);
        wifi(true);
        MainActivity main = openMain();
        // A plain file already occupies the book's folder path, so the unzip cannot create that
        // folder and the download ends as a failure.
        new File(LeadUtils.getDataPath(), "lb0011").createNewFile();
        // Counting starts from zero, so the single expected notice belongs to this download.
        server.store().downloadNotices.clear();
        cell(main, 0).findViewById(R.id.book_status_view).performClick();
        waitFor(() -> server.store().downloadNotices.size() == 1);
        // Outcome "0" marks the failure, and the cell goes back to offering the download.
        assertEquals(Arrays.asList("lb0011", "0"), Arrays.asList(server.store().downloadNotices.get(0)));
        waitFor(() -> "下载".equals(cellText(main, 0, R.id.book_status_view)));
    }

    @Test
    public void vipAndWifiGatesStopTheDownload() throws Exception {
        logIn(4);
        // On a mobile network, with the Wi-Fi-only preference still on, clicking download brings
        // up the Wi-Fi dialog instead of downloading.
        wifi(false);
        MainActivity main = openMain();
        cell(main, 0).findViewById(R.id.book_status_view).performClick();
        assertEquals("当前不是Wi-Fi网络，已设置仅在Wi-Fi下下载", dialogText());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Turning the preference off lets the next click reach the VIP check.
        CommonUtils.setWifiPref(main, false);
        // Cell 1 holds the VIP book. Tapping its cover while it is not downloaded asks the user to
        // buy VIP and leaves the label at download.
        cell(main, 1).findViewById(R.id.book_cover_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("此书仅VIP会员可下载，是否购买VIP？", dialogText());
        assertEquals("下载", cellText(main, 1, R.id.book_status_view));
        // Confirming the prompt starts PayActivity.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_confirm).performClick();
        next(main, PayActivity.class);
    }

    @Test
    public void aDownloadedBookOpensAtItsLastPage() throws Exception {
        logIn(4);
        download(11, "lb0011");
        MainActivity main = openMain();
        cell(main, 0).findViewById(R.id.book_cover_container).performClick();
        // Opening a book records a read entry tied to set 1.
        BookReadModel read = BookReadDbAdapter.getInstance(main).getBookReadByBookId(11);
        assertEquals(1, read.mBookSetId);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(BookReaderActivity.class.getName(), reader.getComponent().getClassName());
        // A book that was never read opens at progress 0.
        assertEquals(0, reader.getIntExtra("reading_progress", -1));
        // With end page 2 of 3 stored, the next opening asks the reader for progress 1, one below
        // the stored end page.
        read.mEndPage = 2;
        read.mTotalPage = 3;
        BookReadDbAdapter.getInstance(main).insertOrUpdateBook(read);
        MainActivity again = openMain();
        cell(again, 0).findViewById(R.id.book_cover_container).performClick();
        reader = shadowOf(again).getNextStartedActivity();
        assertEquals("lb0011", reader.getStringExtra("book_folder_name"));
        assertEquals(1, reader.getIntExtra("reading_progress", -1));
    }

    @Test
    public void teacherOpensTheTestOfADownloadedBook() throws Exception {
        // User 2 is a teacher, so a downloaded book's status button offers its test instead of
        // being hidden.
        logIn(2);
        download(11, "lb0011");
        MainActivity main = openMain();
        assertEquals("测试", cellText(main, 0, R.id.book_status_view));
        cell(main, 0).findViewById(R.id.book_status_view).performClick();
        ExaminationActivity exam = next(main, ExaminationActivity.class);
        // The exam screen receives the book's folder name as its name extra.
        assertEquals("lb0011", exam.getIntent().getStringExtra("name"));
    }

    private static ListView drawerList(Activity main) {
        return find((ViewGroup) main.getWindow().getDecorView());
    }

    /**
     * Searches depth-first in child order and returns the first ListView found, or null when the
     * tree has none.
     */
    private static ListView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ListView found = child instanceof ListView ? (ListView) child : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks each drawer item and returns what each one started. */
    private static String routes(MainActivity main) {
        ListView list = drawerList(main);
        StringBuilder started = new StringBuilder();
        // Starts after the header rows. performItemClick positions count the headers, so i is
        // passed as both position and id.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            // Explicit intents are reported by short class name, and implicit ones, such as the
            // dial intent, by their action.
            started.append(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction()).append(' ');
        }
        return started.toString().trim();
    }

    @Test
    public void drawerFollowsTheRole() throws Exception {
        logIn(4);
        MainActivity student = openMain();
        // The header texts come from the profile fetched at log-in, and the avatar is expected to
        // be cached as student1.png.
        assertEquals("小明", text(student, R.id.account_header_drawer_name));
        assertEquals("STUDENT1", text(student, R.id.account_header_drawer_email));
        assertEquals("普通用户", text(student, R.id.account_type_icon_text));
        waitFor(() -> new File(LeadUtils.getTmpCachePath(), "student1.png").exists());
        assertEquals(".MyTeacherActivity .SubscribeActivity .MyExamListActivity .PayActivity .SystemMessageActivity "
                + Intent.ACTION_DIAL + " .SettingsActivity", routes(student));
        ((View) student.findViewById(R.id.account_header_drawer).getParent()).performClick();
        next(student, ProfileActivity.class);
        // Logging in as another user updates the stored profile, and a new MainActivity then
        // builds its drawer for that role.
        logIn(2);
        MainActivity teacher = openMain();
        assertEquals("老师", text(teacher, R.id.account_type_icon_text));
        assertEquals(".MyClassActivity .HomeworkListActivity .MyDirectorActivity .SystemMessageActivity "
                + Intent.ACTION_DIAL + " .SettingsActivity", routes(teacher));
        logIn(1);
        MainActivity director = openMain();
        assertEquals(".DirectorActivity .WeekHomeworkActivity .SystemMessageActivity " + Intent.ACTION_DIAL
                + " .SettingsActivity", routes(director));
    }

    /**
     * Adds a test for class 1, set by teacher 2 on the given book and created now, to the server's
     * exams keyed by id.
     */
    private static void homework(long id, long bookId) {
        Store.Exam exam = new Store.Exam();
        exam.id = id;
        exam.classId = 1;
        exam.teacherId = 2;
        exam.bookId = bookId;
        exam.created = System.currentTimeMillis();
        server.store().exams.put(id, exam);
    }

    private static boolean hint(ListView list, int item) {
        // Item indexes count from after the header rows, in the order routes reports. For a
        // student, 2 is the tests entry and 4 is the messages entry.
        return ((DrawerItem) list.getAdapter().getItem(list.getHeaderViewsCount() + item)).getHintVisibility();
    }

    @Test
    public void hintsShowNewMessagesAndTestsAndClearWhenOpened() throws Exception {
        // Test 900 exists before log-in; after the first sync, two notifications are stored and
        // the dot stays hidden.
        homework(900, 12);
        logIn(4);
        MainActivity main = openMain();
        View dot = main.findViewById(R.id.navi_menu_newmsg);
        waitFor(() -> NotificationDbAdapter.getInstance(main).getAllNotifications().size() == 2);
        assertEquals(View.GONE, dot.getVisibility());
        // A new test and a new message are added on the server after that sync, and the refresh
        // fetches them.
        homework(901, 13);
        Store.Message message = new Store.Message();
        message.id = 900;
        message.subject = message.body = "new";
        message.created = Store.now();
        server.store().messages.add(message);
        pull(main);
        ListView list = drawerList(main);
        waitFor(() -> hint(list, 2) && hint(list, 4));
        assertEquals(View.VISIBLE, dot.getVisibility());
        MainActivity reopened = openMain(); // syncs the tests again: the unopened new one stays new
        waitFor(() -> hint(drawerList(reopened), 2));
        // Opening the tests entry clears its hint, but the dot stays while the messages entry
        // still has its hint.
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
        assertFalse(hint(list, 2));
        assertEquals(View.VISIBLE, dot.getVisibility());
        // Clearing the last hint hides the dot.
        list.performItemClick(null, list.getHeaderViewsCount() + 4, 0);
        assertFalse(hint(list, 4));
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void statisticsBarOpensTheTeacherScreens() throws Exception {
        logIn(2);
        MainActivity main = openMain();
        View bar = main.findViewById(R.id.popmenu_view_layout);
        // The teacher's statistics bar starts hidden and opens with its toggle, and each of its
        // three items starts its own screen.
        assertEquals(View.GONE, bar.getVisibility());
        click(main, R.id.popmenu_open_view);
        assertEquals(View.VISIBLE, bar.getVisibility());
        click(main, R.id.popmenu_read);
        next(main, ReadStatisticsActivity.class);
        click(main, R.id.popmenu_ranking);
        next(main, RankingActivity.class);
        click(main, R.id.popmenu_homework);
        next(main, HomeworkStatisticsActivity.class);
    }

    @Test
    public void backTwiceExits() throws Exception {
        logIn(4);
        MainActivity main = openMain();
        // The first back press only shows a toast; a second one, with no time passed, finishes the
        // activity.
        main.onBackPressed();
        assertEquals("再按一次退出程序", lastToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backFromSubscribeAfterAFailedLoadKeepsTheShelf() throws Exception {
        logIn(4);
        String address = System.getProperty("kwb.server");
        // Port 1 on loopback is expected to refuse connections, so requests made after this fail.
        // The finally block restores the address because later tests in the class share it.
        System.setProperty("kwb.server", "http://127.0.0.1:1"); // the network is down
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            waitFor(() -> "加载图书失败".equals(lastToast()));
            ListView list = drawerList(main);
            // Item 1 after the headers is the subscribe entry for a student.
            list.performItemClick(null, list.getHeaderViewsCount() + 1, 1);
            Intent subscribe = shadowOf(main).getNextStartedActivity();
            assertEquals(SubscribeActivity.class.getName(), subscribe.getComponent().getClassName());
            // Coming back cancelled after the failed load must leave class 1 selected on the
            // shelf.
            shadowOf(main).receiveResult(subscribe, Activity.RESULT_CANCELED, null);
            assertEquals("1", text(main, R.id.menu_class_textview));
        } finally {
            System.setProperty("kwb.server", address);
        }
    }
}
