/*
 * Shows the books of one shelf, passed in as the "book_set" extra, in a three-column grid and lets
 * the user download or open each book. onResume asks Lead21 for the books' info, pads the list
 * with placeholder entries to fill the last row, and refreshes BooksAdapter. Lead21 download
 * callbacks then update each cell's ProgressView, found through mProgressViews, a map from book ID
 * to view that is rebuilt as cells bind. The download listener is registered in onCreate and
 * removed in onDestroy. Each callback posts its view work to the UI thread.
 */
package com.mivetor.kwb;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.network.MyVolley;
import com.mivetor.kwb.util.KLog;
import com.mivetor.kwb.view.ProgressView;
import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.unity.Book;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BookListActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = BookListActivity.class.getSimpleName();
    /**
     * Marks the padding entries added in onResume, which the adapter draws as blank, unclickable
     * cells. A real book ID must not equal it.
     */
    private static final long EMPTY_BOOK_ID = -1;
    /**
     * Grid column count, and also the divisor used for padding in onResume.
     */
    private static final int BOOKS_PER_LINE = 3;

    private BookShelfModel mBookSet;
    /**
     * The shelf's book IDs, sent to requestBookInfo on every resume.
     */
    private String[] mBookIds;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ImageLoader mImageLoader;
    private Button mShowLocalBooks;

    /**
     * Adapter data: the fetched books plus placeholders, replaced wholesale on each fetch.
     */
    private ArrayList<Book> mBooks = new ArrayList<>();
    /**
     * Maps a book ID to the ProgressView of the cell currently showing that book. onBindViewHolder
     * fills it and the download callbacks read it. A book with no entry gets only a list refresh
     * from its callbacks.
     */
    private HashMap<Long, ProgressView> mProgressViews = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_detail_activity);

        mImageLoader = MyVolley.getInstance(this).getImageLoader();
        // The activity must be started with this extra, because it is dereferenced on the next
        // line.
        mBookSet = (BookShelfModel) getIntent().getSerializableExtra("book_set");
        mBookIds = mBookSet.getAllBooksArray();
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(mBookSet.mName);
        // The handler only logs the click and returns false, so this listener does not report the
        // item as handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                KLog.d("Menu", "clicked: " + item.getTitle());

                return false;
            }
        });

        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText(R.string.profile_label);

        mRecyclerView = (RecyclerView) findViewById(R.id.user_detail_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new GridLayoutManager(this, BOOKS_PER_LINE);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new BooksAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Paired with the removal in onDestroy, so Lead21 stops calling into this activity once it
        // is destroyed.
        Lead21.getInstance().addOnDownloadBookListeners(mDownloadListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mBookIds != null) {
            // Runs on every resume, not only the first, so the list and its download states are
            // fetched again each time.
            Lead21.getInstance().requestBookInfo(Arrays.asList(mBookIds), new Lead21.RequestBookInfoListener() {
                @Override
                public void onSuccess(List<Book> books) {
                    mBooks.clear();
                    mBooks.addAll(books);
                    // Pads the list to a multiple of three. For example, 7 books give 3 - 7 % 3 =
                    // 2 placeholders, for 9 cells. Six books or none give an offset of 3, which
                    // the range check rejects, so no empty row is added.
                    int offset = BOOKS_PER_LINE - mBooks.size() % BOOKS_PER_LINE;
                    if (offset > 0 && offset < BOOKS_PER_LINE) {
                        for (int i = 0; i < offset; i++) {
                            Book emptyBook = new Book();
                            emptyBook.bookId = EMPTY_BOOK_ID;
                            mBooks.add(emptyBook);
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailed(Lead21.RequestError error) {
                    // On failure the grid is emptied rather than keeping the last list.
                    mBooks.clear();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        Lead21.getInstance().removeOnDownloadBookListeners(mDownloadListener);
        super.onDestroy();
    }

    private Lead21.OnDownloadBookListener mDownloadListener = new Lead21.OnDownloadBookListener() {
        @Override
        public void onDownloadStarted(final Book book) {
            KLog.d(TAG, "onDownloadStarted: " + book.bookId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a book whose cell is bound has a view. The full refresh then rebinds
                    // the state text from Lead21.
                    ProgressView view = mProgressViews.get(book.bookId);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                        view.setProgress(0);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onProgress(final Book book, final int progress, String fileSizeStr) {
            // Progress updates only the bar and does not rebind the list, which keeps frequent
            // calls cheap.
            KLog.d(TAG, "onProgress: " + progress);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressView view = mProgressViews.get(book.bookId);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                        view.setProgress(progress);
                    }
                }
            });

        }

        // Pause and removal leave the grid unchanged until the next refresh.
        @Override
        public void onDownloadPaused(Book book) {
        }

        @Override
        public void onDownloadRemoved(Book book) {
        }

        @Override
        public void onDownloadFinished(final Book book) {
            KLog.d(TAG, "onDownloadFinished");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Finishing, like failing, hides and resets the bar. The rebind then sets the
                    // state text from Lead21's current state.
                    ProgressView view = mProgressViews.get(book.bookId);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                        view.setProgress(0);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onDownloadFailed(final Book book) {
            KLog.d(TAG, "onDownloadFailed");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressView view = mProgressViews.get(book.bookId);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                        view.setProgress(0);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_book_list, menu);
        MenuItem subscribe = menu.findItem(R.id.action_subscribe);
        // The icon is chosen once, when the menu is built.
        if (mBookSet.isSubscribed()) {
            subscribe.setIcon(R.drawable.ic_action_subscribed);
        } else {
            subscribe.setIcon(R.drawable.ic_action_not_subscribed);
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.toolbar_left:
                onBackPressed();
                break;
        }
    }

    private class BooksAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.book_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Book book = mBooks.get(position);
            // Placeholders keep the cell's size but hide the cover and state text and drop the
            // click listener. A recycled holder may still carry a listener from a real book.
            if (book.bookId == EMPTY_BOOK_ID) {
                holder.mBookCover.setVisibility(View.INVISIBLE);
                holder.mStateView.setVisibility(View.INVISIBLE);
                holder.mRootView.setClickable(false);
                holder.mRootView.setOnClickListener(null);
            } else {
                holder.mBookCover.setVisibility(View.VISIBLE);
                holder.mStateView.setVisibility(View.VISIBLE);
                holder.mRootView.setClickable(true);
                // The cover URL is built from the lowercased fileId plus ".jpg", so every real
                // book needs a non-null fileId.
                String url = HttpHelper.generateImageUrl(book.fileId.toLowerCase() + ".jpg");

                holder.mBookCover.setTag(url);
                holder.mBookCover.setImageUrl(url, mImageLoader);
                // Maps each book to the progress view of the holder that last bound it, so
                // download callbacks update the cell currently on screen after recycling. The
                // book this holder showed before loses the view.
                mProgressViews.values().remove(holder.mProgressView);
                // values().remove drops only one entry holding this view, which is enough because
                // each bind keeps a view under a single key. For example, a holder moving from
                // book 5 to book 9 leaves book 5 unmapped and maps book 9 to the holder's view.
                if (!mProgressViews.containsKey(book.bookId)) {
                    mProgressViews.put(book.bookId, holder.mProgressView);
                } else {
                    ProgressView view = mProgressViews.get(book.bookId);
                    if (view != holder.mProgressView) {
                        mProgressViews.remove(book.bookId);
                        mProgressViews.put(book.bookId, holder.mProgressView);
                    }
                }
                KLog.d("Progress", "views: " + Arrays.toString(mProgressViews.keySet().toArray()));
                // While a book downloads, the bar keeps the visibility the callbacks last gave it.
                // The other two states hide the bar, because a recycled holder may still show one
                // from another book.
                if (Lead21.getInstance().isBookDownloading(book)) {
                    holder.mStateView.setText(R.string.book_state_downloading);
                } else if (Lead21.getInstance().isBookDownloaded(book)) {
                    holder.mStateView.setText(R.string.book_state_downloaded);
                    holder.mProgressView.setVisibility(View.GONE);
                } else {
                    holder.mStateView.setText(R.string.book_state_not_downloaded);
                    holder.mProgressView.setVisibility(View.GONE);
                }

                // A click opens a downloaded book with readBook and starts a download for a book
                // that is neither downloaded nor downloading. It does nothing while a download
                // runs.
                holder.mRootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Lead21.getInstance().isBookDownloaded(book)) {
                            Lead21.getInstance().readBook(BookListActivity.this, book, 0);
                        } else if (!Lead21.getInstance().isBookDownloading(book)) {
                            Lead21.getInstance().startDownloadBook(book);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count includes placeholders, so after a successful fetch the grid always fills
            // whole rows.
            return mBooks.size();
        }
    }

    /**
     * Caches the cell's views so binding does not search for them again. mRootView is the whole
     * cell and receives the click.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public View mRootView;
        public TextView mStateView;
        public NetworkImageView mBookCover;
        public ProgressView mProgressView;

        public ViewHolder(View itemView) {
            super(itemView);

            mRootView = itemView;
            mStateView = (TextView) mRootView.findViewById(R.id.book_state);
            mBookCover = (NetworkImageView) mRootView.findViewById(R.id.book_cover);
            mProgressView = (ProgressView) mRootView.findViewById(R.id.book_dl_progress);
        }
    }
}
