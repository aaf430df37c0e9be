/*
 * Displays a ranked list of books that is pushed in from outside through setRankBooks rather than
 * fetched here. onCreateView builds the RecyclerView and assigns the inherited loading, empty and
 * content views. It leaves the empty view showing until data arrives. setRankBooks then copies the
 * books, refreshes BooksAdapter and switches between showContent and showEmpty. Each row shows the
 * rank, the cover, the title in the chosen language and the count.
 */
package com.mivetor.kwb;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.network.MyVolley;
import com.mivetor.kwb.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MyRankingFragment extends BaseFragment {

	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	private ImageLoader mImageLoader;
    private RankingActivity mRankingActivity;
	/**
	 * The adapter reads this list directly; setRankBooks is its only writer here and notifies the
	 * adapter after each change.
	 */
	private List<RankingActivity.RankBook> mBooks = new ArrayList<RankingActivity.RankBook>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_students, container, false);
        
		mRecyclerView = (RecyclerView) view.findViewById(R.id.student_recycler_view);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// specify an adapter
		mAdapter = new BooksAdapter();
		mRecyclerView.setAdapter(mAdapter);
		mLoadingView = view.findViewById(R.id.loading);
		mEmptyView = view.findViewById(R.id.empty_view);
		// Visible from the start, so the screen reads as empty until setRankBooks receives a list
		// that is not empty.
		mEmptyView.setVisibility(View.VISIBLE);
		TextView tvEmpty = ((TextView) view.findViewById(R.id.text_empty));
		tvEmpty.setText("还没有数据,请稍后刷新");
        //加载图片 缓存
        mImageLoader = MyVolley.getInstance(getActivity()).getImageLoader();
        mContentView = mRecyclerView;
        // The host must be a RankingActivity; under any other activity the cast throws
        // ClassCastException.
        mRankingActivity = (RankingActivity)getActivity();
		return view;
	}

    @Override
    public void onResume() {
        super.onResume();

    }

	private class ViewHolder extends RecyclerView.ViewHolder {

		public ImageView mChampionView;
		public TextView mRankNumber;
		public NetworkImageView bookCover;
		public TextView mBookName;
		public TextView mBookCount;

		public ViewHolder(View itemView) {
			super(itemView);
			mChampionView = (ImageView)itemView.findViewById(R.id.champion_icon);
			mRankNumber = (TextView)itemView.findViewById(R.id.rank_number);
			bookCover = (NetworkImageView)itemView.findViewById(R.id.iv_cover);
			mBookName = (TextView)itemView.findViewById(R.id.tv_book_name);
			mBookCount = (TextView)itemView.findViewById(R.id.tv_book_count);
		}
	}

	private class BooksAdapter extends RecyclerView.Adapter<ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rank_book_list_item, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			final RankingActivity.RankBook book = mBooks.get(position);
			// Ranks are one-based, so the row at position 2 shows "3".
			holder.mRankNumber.setText(String.valueOf(position+1));
			// Rows are recycled, so every branch sets the champion icon's visibility. The first
			// row swaps its number for the champion icon, the next two use the highlight color and
			// the rest use black.
			if(position == 0) {
				holder.mChampionView.setVisibility(View.VISIBLE);
				holder.mRankNumber.setVisibility(View.GONE);
			}else if(position == 1||position == 2) {
				holder.mChampionView.setVisibility(View.GONE);
				holder.mRankNumber.setVisibility(View.VISIBLE);
				holder.mRankNumber.setTextColor(getResources().getColor(R.color.question_line_color));
			}else{
				holder.mChampionView.setVisibility(View.GONE);
				holder.mRankNumber.setVisibility(View.VISIBLE);
				holder.mRankNumber.setTextColor(getResources().getColor(R.color.black));
			}
            
			// The old address is dropped and the default cover set first, so a reused row without a
			// file id does not keep or reload the previous book's cover.
			holder.bookCover.setImageUrl(null, mImageLoader);
			holder.bookCover.setImageResource(R.drawable.book_cover_defualt);
			if (!TextUtils.isEmpty(book.fileId)) {
				String url = HttpHelper.generateImageUrl(book.fileId
						.toLowerCase() + ".jpg");
				holder.bookCover.setTag(url);
				holder.bookCover.setImageUrl(url, mImageLoader);
			}
			// The language preference is read on every bind, so a change shows up the next time
			// rows are bound.
			if(CommonUtils.getLanguagePref(getActivity())){
	            holder.mBookName.setText(book.title);
			}else{
	            holder.mBookName.setText(book.titleCn);
			}
            holder.mBookCount.setText(getString(R.string.count_number_rank,book.count));
		}

		@Override
		public int getItemCount() {
			return mBooks.size();
		}
	}
	
	/**
	 * Copies the books, so later changes to the caller's list are not seen. A call before
	 * onCreateView only stores the list, because mAdapter is still null; the adapter reads it once
	 * it is created.
	 */
	public void setRankBooks(List<RankingActivity.RankBook> books){
		mBooks.clear();
		mBooks.addAll(books);
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
		// A list with at least one book shows the content; an empty one shows the empty view.
		if(mBooks.size()>0){
			showContent();
		}else{
			showEmpty();
		}
	}
	
}
