/*
 * Checks two screens backed by the stub server and the reader library: the local-books manager
 * reached from Settings, and the book set detail opened with a book_set extra. The first test
 * downloads two books and pads one of them to 3 MB. It then checks sizes, the summary and the
 * selection counters, deletes the padded book and confirms the shelf offers it for download again.
 * The second test waits for the set's books, downloads the first one and checks its state labels
 * and the reader intent.
 */
package com.mivetor.kwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.dbadapter.BookShelfDbAdapter;
import com.mivetor.lead21.api.impl.activity.BookReaderActivity;
import com.mivetor.lead21.api.impl.utils.LeadUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

/** Local books management (from Settings) and the book set detail screen (by intent). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalBooksTest extends HostTestCase {

    /**
     * RecyclerView binds view holders only during layout, so the list is measured and laid out at
     * 1080x1920 before each lookup. A row below that height has no holder, and reading it here
     * would fail.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void localBooksListsSizesAndDeletesTheChosenOne() throws Exception {
        logIn(4);
        MainScreenTest.openMain();
        MainScreenTest.download(11, "lb0011");
        MainScreenTest.download(12, "lb0012");
        // setLength extends a new file inside lb0011's folder to 3 × 1024 × 1024 = 3,145,728
        // bytes, so that book weighs 3 MB while lb0012 shows 0 M.
        try (RandomAccessFile pages = new RandomAccessFile(new File(LeadUtils.getDataPath(), "lb0011/big"), "rw")) {
            pages.setLength(3 * 1024 * 1024);
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.book_management_container);
        LocalBooksActivity local = next(settings, LocalBooksActivity.class);
        // A short idle lets the list's first load run before its rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = local.findViewById(R.id.classes_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row order is not assumed. The row carrying book 11's title, the same title cell 0 of the
        // shelf shows, is the padded one, and 1 - big is the other.
        int big = rowText(list, 0, R.id.name).equals("在公园") ? 0 : 1;

        assertEquals("3 M", rowText(list, big, R.id.book_size));
        assertEquals("0 M", rowText(list, 1 - big, R.id.book_size));
        assertTrue(text(local, R.id.local_managment_summary).startsWith("图书占用3MB，可用空间"));
        // Select-all toggles: the first click selects both books and relabels the button, and the
        // second click clears the selection.
        click(local, R.id.select_all_layout);
        assertEquals("已选2本，共3MB", text(local, R.id.local_managment_selected_size));
        assertEquals("取消", text(local, R.id.select_all_textview));
        click(local, R.id.select_all_layout);
        assertEquals("已选0本，共0MB", text(local, R.id.local_managment_selected_size));
        // Clicking a row toggles its checkbox and adds that book's size to the counter.
        row(list, big).performClick();
        assertTrue(((CheckBox) row(list, big).findViewById(R.id.check_to_sel)).isChecked());
        assertEquals("已选1本，共3MB", text(local, R.id.local_managment_selected_size));
        click(local, R.id.management_del);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_confirm).performClick();
        // One second of looper time lets the deletion and the list refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("我的红帽子", rowText(list, 0, R.id.name));
        assertFalse(new File(LeadUtils.getDataPath(), "lb0011").exists());
        // A fresh main screen reads the shelf again: the deleted book offers download, while the
        // kept one still shows its reading progress.
        MainActivity main = MainScreenTest.openMain();
        assertEquals("下载", MainScreenTest.cellText(main, 0, R.id.book_status_view));
        assertEquals(View.VISIBLE, MainScreenTest.cell(main, 1).findViewById(R.id.readprogress_ly).getVisibility());
    }

    @Test
    public void bookSetDetailDownloadsAndOpensItsBooks() throws Exception {
        logIn(4);
        MainActivity main = MainScreenTest.openMain();
        BookShelfModel set = BookShelfDbAdapter.getInstance(main).getAllBookShelfs().get(1);
        // The stored set model is passed whole as the book_set extra; get(1) is the second set in
        // the shelf table.
        Intent intent = new Intent().putExtra("book_set", set);
        BookListActivity detail = Robolectric.buildActivity(BookListActivity.class, intent).setup().get();
        RecyclerView grid = detail.findViewById(R.id.user_detail_recycler_view);
        // The set's books arrive from the server asynchronously, so the grid is polled until it
        // holds three.
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals("未下载", rowText(grid, 0, R.id.book_state));
        row(grid, 0).performClick();
        // The label changes as soon as the row is clicked, before the download finishes.
        assertEquals("下载中", rowText(grid, 0, R.id.book_state));
        waitFor(() -> rowText(grid, 0, R.id.book_state).equals("已下载"));
        // Once the book is downloaded, the same click opens the reader with the book's folder
        // name.
        row(grid, 0).performClick();
        Intent reader = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("lb0021", reader.getStringExtra("book_folder_name"));
    }
}
