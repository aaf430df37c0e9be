/*
 * Lists the book folders found under the data path, lets the user tick some or all of them, and
 * deletes the ticked ones. onCreate builds the views and shows a load dialog, then posts
 * getLocalBooks, which scans the disk through getAllLocalBooks, rebuilds mSelectBooks and
 * dismisses the dialog. mSelectBooks holds the tick state shared by row clicks, the select-all row
 * and the adapter, while mSelectBoxes maps bound positions to their checkboxes so select-all can
 * update rows already on screen. Deleting goes through a confirmation dialog, then Lead21 deletes
 * the ticked books and getLocalBooks rescans. Sizes are shown in whole megabytes, from byte counts
 * divided by 1024 twice.
 */
package com.mivetor.kwb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.mivetor.kwb.datamodel.BookModel;
import com.mivetor.kwb.dbadapter.BookDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.network.MyVolley;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.FileUtil;
import com.mivetor.kwb.util.KLog;
import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.unity.Book;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LocalBooksActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LocalBooksActivity.class.getSimpleName();

    private TextView mDelete;
    private TextView mTxtViewSelectedSize;
    private TextView mTxtViewSummary;
    private View mBottomView;

    private View mEmptyView;
    private LinearLayout mSelectAllLayout;

    private CheckBox mSelectAllBox;
    private TextView mSelectAllTextView;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * One entry per book folder, in the order listFiles returned them; rows and the select-all
     * loop index into it by adapter position.
     */
    private List<SelectBook> mSelectBooks = new ArrayList<SelectBook>();

    /**
     * Filled in onBindViewHolder and cleared on each reload, so it can hold fewer entries than
     * mSelectBooks when some rows have not been bound yet.
     */
    private HashMap<Integer, CheckBox> mSelectBoxes = new HashMap<Integer, CheckBox>();

    private ImageLoader mImageLoader;
    private Dialog mLoadDialog;

    /**
     * Pairs a book with its tick state; isSelected is reset to false for every book on each
     * reload.
     */
    private class SelectBook {
        public BookModel book;
        public boolean isSelected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_books);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mImageLoader = MyVolley.getInstance(this).getImageLoader();

        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.local_management_title);

        mSelectAllLayout = (LinearLayout) findViewById(R.id.select_all_layout);
        mSelectAllBox = (CheckBox) findViewById(R.id.select_all_box);
        mSelectAllLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectAllClicked();
            }
        });
        mSelectAllTextView = (TextView) findViewById(R.id.select_all_textview);

        mRecyclerView = (RecyclerView) findViewById(R.id.classes_recycler_view);
        mEmptyView = findViewById(R.id.empty_view);

        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new BooksAdapter();
        mRecyclerView.setAdapter(mAdapter);

        initView();
        // The load dialog is shown before the scan is posted so it is visible while the scan runs;
        // getLocalBooks dismisses it when done.
        createLoadDialog();
        // The scan, including the directory walk and one database lookup per folder, runs on the
        // UI thread 100 ms after onCreate.
        mRecyclerView.postDelayed(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        getLocalBooks();
                    }
                });
            }
        }, 100);
    }

    private void initView() {
        mDelete = (TextView) findViewById(R.id.management_del);
        mDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delete does nothing unless at least one book is ticked, and even then only asks
                // for confirmation first.
                if (isBookSelected()) {
                    showDeleteNotifyDialog();
                }
            }
        });

        mBottomView = findViewById(R.id.bottom_view);
        mTxtViewSummary = (TextView) findViewById(R.id.local_managment_summary);
        // Stays hidden until a scan finds at least one book.
        mTxtViewSummary.setVisibility(View.GONE);
        mTxtViewSelectedSize = (TextView) findViewById(R.id.local_managment_selected_size);
        // The two arguments are the count of ticked books and their total size in MB, both zero
        // before anything is ticked.
        mTxtViewSelectedSize.setText(getString(R.string.my_book_sel, 0, 0));
    }

    /**
     * Called at startup and after each delete; every rebuild resets all ticks, so a selection
     * never survives a reload.
     */
    private void getLocalBooks() {
        List<BookModel> localBooks = getAllLocalBooks();
        for (BookModel book : localBooks) {
            KLog.d(TAG, "books " + book);
        }

        // The empty branch swaps visibility and empties mSelectBooks; it leaves the summary text
        // as it was.
        if (localBooks != null && localBooks.size() != 0) {
            mSelectBooks.clear();
            for (BookModel book : localBooks) {
                SelectBook selectBook = new SelectBook();
                selectBook.book = book;
                selectBook.isSelected = false;
                mSelectBooks.add(selectBook);
            }

            // Sets the summary text only when the total size is at least 1 MB.
            updateTitleView(localBooks);
            mTxtViewSelectedSize.setText(getString(R.string.my_book_sel, 0, 0));
            mEmptyView.setVisibility(View.GONE);
            mSelectAllBox.setVisibility(View.VISIBLE);
            mTxtViewSummary.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mBottomView.setVisibility(View.VISIBLE);
            // Positions now refer to the new list, so old position-to-checkbox entries are
            // dropped; rebinding refills them.
            mSelectBoxes.clear();
            mAdapter.notifyDataSetChanged();
        } else {
            mSelectBooks.clear();
            mEmptyView.setVisibility(View.VISIBLE);
            mSelectAllBox.setVisibility(View.GONE);
            mTxtViewSummary.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            mBottomView.setVisibility(View.GONE);
        }
        // Dismisses the load dialog shown by onCreate or deleteLocalBooks.
        dissmissLoadDialog();
    }

    /**
     * Each subdirectory of the data path becomes one BookModel: the database record matching the
     * folder name when there is one, else a placeholder with book id 0 and the folder name as both
     * titles and file id. Plain files are skipped, and a missing data folder gives an empty list.
     */
    public ArrayList<BookModel> getAllLocalBooks() {
        ArrayList<BookModel> books = new ArrayList<BookModel>();
        File dataFolder = new File(FileUtil.getDataPath());
        if (dataFolder != null && dataFolder.exists() && dataFolder.isDirectory()) {
            getContentResolver();
            File[] folders = dataFolder.listFiles();
            HashSet<String> bookFolders = new HashSet<String>();
            for (File f : folders) {
                if (f.exists() && f.isDirectory()) {
                    bookFolders.add(f.getName());
                    // The database lookup uses the folder name, as it is on disk, as the file id. Paths
                    // are rebuilt elsewhere by lower-casing mFileId, so the two conventions must
                    // stay in step.
                    String filename = f.getName();
                    BookModel book = BookDbAdapter.getInstance(this).getBookByFileId(filename);
                    if (book == null) {
                        book = new BookModel();
                        book.mBookId = 0;
                        book.mBookTitle = filename;
                        book.mBookTitleCn = filename;
                        book.mFileId = filename;
                    }
                    books.add(book);
                }
            }
        }
        return books;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Stops at the first ticked entry; an empty list gives false.
     */
    private boolean isBookSelected() {
        boolean isBookSelected = false;
        for (SelectBook book : mSelectBooks) {
            if (book.isSelected) {
                isBookSelected = true;
                break;
            }
        }
        return isBookSelected;
    }

    /**
     * An empty list gives true, since no entry is unticked.
     */
    private boolean isAllBookSelected() {
        boolean isAllSelected = true;
        for (SelectBook book : mSelectBooks) {
            if (!book.isSelected) {
                isAllSelected = false;
                break;
            }
        }
        return isAllSelected;
    }

    private void updateTitleText() {
        // The label reads cancel when every book is ticked and select all otherwise.
        mSelectAllTextView.setText(isAllBookSelected() ? R.string.cancel : R.string.select_all);
        updateBottomView();
    }

    /**
     * Kept in a field so the button listeners built inside showDeleteNotifyDialog can dismiss the
     * same dialog.
     */
    AlertDialog mDialog;

    private void showDeleteNotifyDialog() {
        mDialog = CommonUtils.createDialog(this, R.string.delete_notify_dialog_msg, R.string.delete,
                R.string.OK, new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialog.dismiss();
                        // The confirmation is closed before the delete starts its own load dialog.
                        deleteLocalBooks(v);
                    }
                }, R.string.cancel, new View.OnClickListener() {
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
        // An exception from show() is caught and dropped, so nothing is deleted and no message
        // appears in that case.
        try {
            mDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Uses the lower-cased file id as the folder name. Returns 0 for a null book, a missing folder
     * or anything under 1 MB; e.g. 5,500,000 bytes / 1024 / 1024 gives 5.
     */
    public long getFolderSize(BookModel book) {
        if (book != null) {
            File bookFolder = new File(FileUtil.getDataPath(), book.mFileId.toLowerCase());
            if (bookFolder.exists() && bookFolder.isDirectory()) {
                long size = FileUtil.dirSize(bookFolder);
                if (size > 0) {
                    return size / 1024 / 1024;
                }
            }
        }
        return 0;
    }

    /**
     * Unticks everything when all are ticked, otherwise ticks everything. Only checkboxes at
     * positions below min(mSelectBoxes.size(), mSelectBooks.size()) are updated directly; e.g. 10
     * books with 4 bound rows updates boxes 0 to 3, and later rows take their state from
     * mSelectBooks when bound.
     */
    private void selectAllClicked() {
        Boolean isAllSelected = isAllBookSelected();
        for (SelectBook book : mSelectBooks) {
            book.isSelected = !isAllSelected;
        }
        int size = 0;
        size = mSelectBoxes.size() < mSelectBooks.size() ? mSelectBoxes.size()
                : mSelectBooks.size();
        for (int i = 0; i < size; i++) {
            mSelectBoxes.get(i).setChecked(mSelectBooks.get(i).isSelected);
        }
        updateTitleText();
    }

    /**
     * Ignored while the load dialog is showing, so a second confirm during a pending delete does
     * not queue another. After a 1000 ms delay it collects the ticked books on the UI thread,
     * hands their file ids to Lead21, and rescans, which also dismisses the dialog.
     */
    private void deleteLocalBooks(View view) {
        if (mLoadDialog == null || !mLoadDialog.isShowing()) {
            createLoadDialog();
            mBottomView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    LocalBooksActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            List<BookModel> deleteBooks = getSelectedBooks();
                            List<Book> delBookslist = new ArrayList<>();
                            for (BookModel model : deleteBooks) {
                                Book book = new Book();
                                // Lower-cased, the same form used for folder sizes and cover image
                                // names.
                                book.fileId = model.mFileId.toLowerCase();
                                delBookslist.add(book);
                            }
                            // With nothing ticked the delete call is skipped, but the list is
                            // still reloaded.
                            if (deleteBooks.size() > 0) {
                                Lead21.getInstance().deleteLocalBooks(delBookslist);
                            }
                            getLocalBooks();
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * Holds one row's views; a click anywhere on the row flips that book's tick, mirrors it on the
     * checkbox and refreshes the select-all label and bottom bar.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        public View root;
        public NetworkImageView coverView;
        public TextView nameView;
        public CheckBox selectBox;
        public TextView bookSizeView;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            nameView = (TextView) itemView.findViewById(R.id.name);
            coverView = (NetworkImageView) itemView.findViewById(R.id.book_cover);
            selectBox = (CheckBox) itemView.findViewById(R.id.check_to_sel);
            bookSizeView = (TextView) itemView.findViewById(R.id.book_size);
            root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, because a recycled holder can show
                    // a different position than when it was created.
                    boolean select = mSelectBooks.get(getAdapterPosition()).isSelected;
                    mSelectBooks.get(getAdapterPosition()).isSelected = !select;
                    selectBox.setChecked(!select);
                    updateTitleText();
                }
            });
        }

    }

    private class BooksAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.localbook_list_item,
                    parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            SelectBook book = mSelectBooks.get(position);

            // A true language preference shows mBookTitle, otherwise mBookTitleCn; placeholder
            // books have the folder name in both.
            if (CommonUtils.getLanguagePref(LocalBooksActivity.this)) {
                holder.nameView.setText(book.book.mBookTitle);
            } else {
                holder.nameView.setText(book.book.mBookTitleCn);
            }

            // The cover is fetched by the lower-cased file id plus .jpg; the default drawable
            // shows until the network image arrives.
            String url = HttpHelper.generateImageUrl(book.book.mFileId.toLowerCase() + ".jpg");
            holder.coverView.setDefaultImageResId(R.drawable.book_cover_defualt);
            holder.coverView.setTag(url);
            holder.coverView.setImageUrl(url, mImageLoader);

            // Folder size is measured again on disk every time the row is bound.
            holder.bookSizeView.setText(getFolderSize(book.book) + " M");

            holder.selectBox.setChecked(book.isSelected);
            // Recorded so selectAllClicked can tick or untick this row's checkbox directly.
            mSelectBoxes.put(position, holder.selectBox);
        }

        @Override
        public int getItemCount() {
            return mSelectBooks != null ? mSelectBooks.size() : 0;
        }
    }

    private void createLoadDialog() {
        // Stored in mLoadDialog so dissmissLoadDialog and the guard in deleteLocalBooks can reach
        // it.
        mLoadDialog = CommonUtils.createLoadDialog(this);
        mLoadDialog.show();
    }

    private void dissmissLoadDialog() {
        if (mLoadDialog != null) {
            mLoadDialog.dismiss();
        }
    }

    /**
     * Free space is available blocks times block size, multiplied before dividing; e.g. 1,000,000
     * blocks of 4096 bytes is 4,096,000,000 bytes, shown as 3906 MB.
     */
    private void updateTitleView(List<BookModel> books) {
        long bookSize = bookCollectionSize(books) / 1024 / 1024;
        String path = FileUtil.getDataPath();
        StatFs sf = new StatFs(path);
        long blockSize = sf.getBlockSize();
        long avaBlocks = sf.getAvailableBlocks();
        long available = avaBlocks * blockSize / 1024 / 1024;
        // Under 1 MB of books the summary keeps whatever text it had before.
        if (bookSize != 0) {
            mTxtViewSummary.setText(getString(R.string.my_book_summary, bookSize, available));
        }
    }

    /**
     * Bytes are summed before dividing, so totals can differ from the per-row figures: two books
     * of 1,700,000 bytes each show 1 M per row but 3 MB selected.
     */
    private void updateBottomView() {
        List<BookModel> books = getSelectedBooks();
        long bookSize = bookCollectionSize(books) / 1024 / 1024;
        mSelectAllBox.setChecked(isAllBookSelected());
        mTxtViewSelectedSize.setText(getString(R.string.my_book_sel, books.size(), bookSize));
    }

    /**
     * Total bytes across the books' folders, found by lower-cased file id; null entries and
     * missing folders add nothing.
     */
    private long bookCollectionSize(Collection<BookModel> books) {
        long size = 0;
        for (BookModel book : books) {
            if (book != null) {
                File bookFolder = new File(FileUtil.getDataPath(), book.mFileId.toLowerCase());
                if (bookFolder.exists() && bookFolder.isDirectory()) {
                    size += FileUtil.dirSize(bookFolder);
                }
            }
        }
        return size;
    }

    /**
     * Ticked books in list order; the list is empty when nothing is ticked.
     */
    private List<BookModel> getSelectedBooks() {
        List<BookModel> selectedBooks = new ArrayList<>();
        for (SelectBook book : mSelectBooks) {
            if (book.isSelected) {
                selectedBooks.add(book.book);
            }
        }
        return selectedBooks;
    }
}
