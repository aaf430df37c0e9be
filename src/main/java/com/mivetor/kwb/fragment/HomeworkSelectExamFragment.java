/*
 * Child screen that lists the books of the chosen book set, with a cover image and a title in the
 * user's preferred language. The book set id comes from the fragment arguments, and its book ids
 * are looked up in the local bookshelf database. Details for those ids are then fetched through
 * Lead21 while a loading dialog is shown. Tapping a row stores that book on the host
 * CreateHomeworkActivity for the main homework screen.
 */
package com.mivetor.kwb.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.mivetor.kwb.BaseFragment;
import com.mivetor.kwb.CreateHomeworkActivity;
import com.mivetor.kwb.R;
import com.mivetor.kwb.common.Constants;
import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.dbadapter.BookShelfDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.network.MyVolley;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.unity.Book;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeworkSelectExamFragment extends BaseFragment {

	public static final String TAG = HomeworkSelectExamFragment.class.getSimpleName();

	/**
	 * Also works as a guard: a request is only started when this dialog is absent or no longer
	 * showing.
	 */
	private Dialog mLoadDialog;

	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	private ImageLoader mImageLoader;

	/**
	 * Replaced in place by the request callbacks and read by the adapter and the row click
	 * handler.
	 */
	private ArrayList<Book> mBooks = new ArrayList<Book>();

	private CreateHomeworkActivity mActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (CreateHomeworkActivity) getActivity();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_homework_selectexam,
				container, false);

		mRecyclerView = (RecyclerView) view
				.findViewById(R.id.classes_recycler_view);
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// specify an adapter
		mAdapter = new BookAdapter();
		mRecyclerView.setAdapter(mAdapter);

		// Shared Volley image loader used by each row's NetworkImageView to fetch cover images.
		mImageLoader = MyVolley.getInstance(getActivity()).getImageLoader();

		mLoadingView = view.findViewById(R.id.loading);
		mEmptyView = view.findViewById(R.id.empty);
		mContentView = mRecyclerView;
		
		initData();
		
		return view;
	}
	
	private void initData() {
		// The argument holds the book set id under the key classId; when it is absent the default
		// -1 skips loading and the list stays empty.
		long bookSetId = mBundleArgs.getLong("classId", -1);
		if (bookSetId >= 0) {
			// The long id is narrowed to int for the database lookup.
			BookShelfModel bookset = BookShelfDbAdapter.getInstance(getActivity()).getBookSetByBookSetId((int)bookSetId);
			requestBookInfo(bookset.getAllBooksArray());
		}
	}
	
	private void requestBookInfo(String[] bookIds) {
		// No book ids means no request and no dialog.
		if (bookIds == null) return;

		// Prevents a second request while one is still in flight with its dialog open.
		if (mLoadDialog == null || !mLoadDialog.isShowing()) {
			createLoadDialog();
			Lead21.getInstance().requestBookInfo(Arrays.asList(bookIds), 
					new Lead21.RequestBookInfoListener() {

				@Override
				public void onSuccess(List<Book> books) {
					// Both callbacks close the dialog first, so a failed request does not leave it
					// on screen.
					dissmissLoadDialog();
					mBooks.clear();
					mBooks.addAll(books);
					mAdapter.notifyDataSetChanged();
				}

				@Override
				public void onFailed(Lead21.RequestError error) {
					dissmissLoadDialog();
					// A failed fetch empties the list instead of keeping earlier books.
					mBooks.clear();
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	protected int getLocalId() {
		return Constants.ID_FRAGMENT_HOMEWORK_CHOOSE_EXAM;
	}

	@Override
	protected String getLocalTag() {
		return TAG;
	}
	
	private void createLoadDialog() {
		mLoadDialog = CommonUtils.createLoadDialog(getActivity());
		mLoadDialog.show();
	}
	
	private void dissmissLoadDialog() {
		if (mLoadDialog != null) {
			mLoadDialog.dismiss();
		}
	}
	
	private class ViewHolder extends RecyclerView.ViewHolder {

		public View root;
		public TextView nameView;
		public ImageView groupView;
		public NetworkImageView bookCover;

		public ViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			nameView = (TextView) itemView.findViewById(R.id.name);
			groupView = (ImageView) itemView.findViewById(R.id.group_icon);
			bookCover = (NetworkImageView) itemView
					.findViewById(R.id.book_cover);
			root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the holder's current adapter position, so the stored book matches the
					// row that was tapped.
					mActivity.setSelectBooksInfo(mBooks.get(getAdapterPosition()));
				}
			});
		}

	}

	private class BookAdapter extends RecyclerView.Adapter<ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.select_exam_list_item, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			if (mBooks != null) {
				// Same language rule as the main screen: true shows title, false shows cnTitle.
				if (CommonUtils.getLanguagePref(getActivity())) {
					holder.nameView.setText(mBooks.get(position).title);
				} else {
					holder.nameView.setText(mBooks.get(position).cnTitle);
				}
				holder.groupView.setVisibility(View.GONE);
				holder.bookCover.setVisibility(View.VISIBLE);
				// The cover file name is the book's fileId in lower case plus .jpg; for example
				// fileId AB12 gives ab12.jpg, passed to generateImageUrl.
				String url = HttpHelper
						.generateImageUrl(mBooks.get(position).fileId.toLowerCase() + ".jpg");
				// Shown while the cover loads.
				holder.bookCover.setDefaultImageResId(R.drawable.book_cover_defualt);
				holder.bookCover.setTag(url);
				holder.bookCover.setImageUrl(url, mImageLoader);
			} else {
				holder.nameView.setText("UNKNOWN");
				holder.groupView.setVisibility(View.GONE);
				holder.bookCover.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getItemCount() {
			// Returns 0 when the list is null, which keeps the adapter from reading a null list.
			return mBooks != null ? mBooks.size() : 0;
		}

	}
	
}
