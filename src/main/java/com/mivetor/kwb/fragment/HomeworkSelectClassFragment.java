/*
 * Child screen that fetches the teacher's classes over the network and lists them by name. Tapping
 * a row stores that class on the host CreateHomeworkActivity, where the main homework screen reads
 * it when it is shown again. The class list is one field shared by the adapter and the request
 * callbacks; it is cleared and refilled in place, so the adapter always sees the current contents.
 */
package com.mivetor.kwb.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.BaseFragment;
import com.mivetor.kwb.CreateHomeworkActivity;
import com.mivetor.kwb.R;
import com.mivetor.kwb.common.Constants;
import com.mivetor.kwb.auth.ClassInfo;
import com.mivetor.kwb.network.HttpHelper;

import java.util.ArrayList;
import java.util.List;

public class HomeworkSelectClassFragment extends BaseFragment {

	public static final String TAG = HomeworkSelectClassFragment.class
			.getSimpleName();

	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;

	/**
	 * Owned by this fragment; the adapter reads it and the request callbacks replace its contents.
	 */
	private List<ClassInfo> mClasses = new ArrayList<ClassInfo>();

	private CreateHomeworkActivity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (CreateHomeworkActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_homework_selectclass,
				container, false);

		mRecyclerView = (RecyclerView) view
				.findViewById(R.id.classes_recycler_view);
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// specify an adapter
		mAdapter = new ClassAdapter();
		mRecyclerView.setAdapter(mAdapter);

		// These inherited view fields must be set before initData, because the success callback
		// switches between content and empty states.
		mLoadingView = view.findViewById(R.id.loading);
		mEmptyView = view.findViewById(R.id.empty);
		mContentView = mRecyclerView;

		// A new request is sent every time the view is created, for example when the screen is
		// rebuilt.
		initData();

		return view;
	}

	private void initData() {
		HttpHelper.requestClasses(getActivity(), new HttpHelper.RequestClassesCallback() {

			@Override
			public void onSuccess(List<ClassInfo> classes) {
				mClasses.clear();
				mClasses.addAll(classes);
				// The callback can arrive when the adapter field is still unset, so it is checked
				// before notifying.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				// A successful reply with zero classes shows the empty view rather than an empty
				// list.
				if (mClasses.size() > 0) {
					showContent();
				} else {
					showEmpty();
				}
			}

			@Override
			public void onFailed() {
				// On failure the old rows are dropped so the list does not show stale classes.
				mClasses.clear();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				Toast.makeText(mActivity.getApplicationContext(),
						R.string.get_classlist_failed, Toast.LENGTH_SHORT)
						.show();
			}

		});
	}

	@Override
	protected int getLocalId() {
		return Constants.ID_FRAGMENT_HOMEWORK_CHOOSE_CLASS;
	}

	@Override
	protected String getLocalTag() {
		return TAG;
	}

	private class ViewHolder extends RecyclerView.ViewHolder {

		public View root;
		public TextView nameView;

		public ViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			nameView = (TextView) itemView.findViewById(R.id.name);
			root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// getAdapterPosition gives the row's current place in mClasses, which keeps
					// the pick correct after the list is refreshed.
					ClassInfo classInfo = mClasses.get(getAdapterPosition());
					mActivity.setSelectClassInfo(classInfo);
				}
			});
		}

	}

	private class ClassAdapter extends RecyclerView.Adapter<ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.select_class_list_item, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			ClassInfo classInfo = mClasses.get(position);
			holder.nameView.setText(classInfo.name);
		}

		@Override
		public int getItemCount() {
			return mClasses.size();
		}

	}

}
