/*
 * Fragment that lists students in a RecyclerView, each row showing a name, VIP badge, avatar and
 * class name, with a button to unbind the student. A pull-to-refresh posts RELOAD_STUDENT_INFO to
 * mHandler, which clears the cached avatars, recreates the Volley instance, shows a loading dialog
 * and calls refreshInfo. refreshInfo fetches classes first and then students, so each student can
 * be matched against mClasses. The resulting list is stored on the application object and copied
 * into mStudents, which the adapter reads. Unbinding goes through a confirm dialog and
 * HttpHelper.unbindStudent, and on success MyClassActivity reloads its data.
 */
package com.mivetor.kwb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.auth.ClassInfo;
import com.mivetor.kwb.auth.Student;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.network.MyVolley;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.view.MySwipeRefreshLayout;
import com.mivetor.kwb.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class StudentsFragment extends BaseFragment {

	private static final int RELOAD_STUDENT_INFO = 1;
	/**
	 * Backing list read by StudentAdapter; setStudents refills it in place, so the adapter always
	 * holds the same list object.
	 */
	private List<Student> mStudents = new ArrayList<Student>();
	/**
	 * Classes from the last request; cleared on failure, which leaves every student without a
	 * class.
	 */
	private List<ClassInfo> mClasses = new ArrayList<ClassInfo>();

	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;

	private MySwipeRefreshLayout mSwipeRefreshLayout;
	private MyClassActivity mMyClassActivity;

	protected Dialog mLoadDialog;
	AlertDialog mDialog;

	/**
	 * Created without an explicit Looper, so it handles messages on the thread that constructs the
	 * fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case RELOAD_STUDENT_INFO:
					// Evicts each student's cached avatar, keyed as loginName + ".png" (login
					// "s01" maps to "s01.png"), so the images are fetched again.
					for (int i = 0; i < mStudents.size(); i++) {
						String picName = mStudents.get(i).loginName + ".png";
						CommonUtils.removeImageCache(getActivity(), picName);
					}
					MyVolley.newInstance(mMyClassActivity);
					createLoadDialog();
					// The loading dialog shown here is dismissed at the end of requestStudents,
					// whether that request succeeds or fails.
					refreshInfo();
					break;
			}
		}
	};


	/**
	 * A failed class request still goes on to request students, with an empty class list.
	 */
	private void refreshInfo() {
		HttpHelper.requestClasses(getActivity(), new HttpHelper.RequestClassesCallback() {

			@Override
			public void onSuccess(List<ClassInfo> classes) {
				mClasses.clear();
				mClasses.addAll(classes);
				requestStudents();
			}

			@Override
			public void onFailed() {
				mClasses.clear();
				requestStudents();
			}

		});
	}

	private void requestStudents() {
		HttpHelper.requestStudents(getActivity(), new HttpHelper.RequestStudentsCallback() {

			@Override
			public void onSuccess(List<Student> students) {
				List<Student> tmpStudents = new ArrayList<Student>();
				for (Student student : students) {
					// A classId of zero or less means the student is in no class. A positive id
					// with no matching class also yields null, and both cases show "not joined".
					if (student.classId <= 0) {
						student.classInfo = null;
					} else {
						student.classInfo = findClassById(mClasses, student.classId);
					}
					tmpStudents.add(student);
				}
				XWBApplication.getInstance().setStudents(tmpStudents);
				setStudents(tmpStudents);
				dissmissLoadDialog();
			}

			@Override
			public void onFailed() {
				// On failure both the application copy and the list here are emptied, which brings
				// up the empty view.
				XWBApplication.getInstance().setStudents(new ArrayList<Student>());
				setStudents(new ArrayList<Student>());
				dissmissLoadDialog();
			}

		});
	}

	/**
	 * Linear search that returns the first class with an equal id, or null when none matches.
	 */
	private static ClassInfo findClassById(List<ClassInfo> classes, long classId) {
		for (ClassInfo c : classes) {
			if (c.classId == classId) {
				return c;
			}
		}

		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_students_classes,
				container, false);

		mRecyclerView = (RecyclerView) view.findViewById(R.id.student_recycler_view);
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// specify an adapter
		mAdapter = new StudentAdapter();
		mRecyclerView.setAdapter(mAdapter);

		mLoadingView = view.findViewById(R.id.loading);
		mEmptyView = view.findViewById(R.id.empty_view);
		mContentView = mRecyclerView;
		mMyClassActivity = (MyClassActivity)getActivity();

		mSwipeRefreshLayout = (MySwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
		mSwipeRefreshLayout.setSize(0);
		mSwipeRefreshLayout.setOnRefreshListener(new MySwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe spinner is stopped at once; the loading dialog shows the refresh
				// progress instead.
				mSwipeRefreshLayout.setRefreshing(false);
				Message msg = mHandler.obtainMessage(RELOAD_STUDENT_INFO);
				msg.arg1 = 1;
				msg.sendToTarget();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The adapter is null before onCreateView, so the list can be filled first. Afterwards the
	 * content view is shown if there is at least one student, otherwise the empty view.
	 */
	public void setStudents(List<Student> students) {
		mStudents.clear();
		mStudents.addAll(students);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if (mStudents.size() > 0) {
			showContent();
		} else {
			showEmpty();
		}
	}

	private void showUnbindDialog(final long studentId) {
		mDialog = CommonUtils.createDialog(
				getActivity(), R.string.unbind_student_confirm,
				R.string.unbind_teacher_title, R.string.OK,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						unBindStudent(studentId);
						mDialog.dismiss();
					}
				}, R.string.cancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});

		mDialog.show();
	}
	private void unBindStudent(long studentId) {
		// A showing loading dialog means a request is already in flight, so a second unbind is not
		// sent.
		if (mLoadDialog == null || !mLoadDialog.isShowing()) {
			createLoadDialog();
			HttpHelper.unbindStudent(
					getActivity(),
					studentId,
					new HttpHelper.BindTeacherCallback() {
						@Override
						public void onSuccess() {
							dissmissLoadDialog();
							// The local list is not edited here; the updated data comes from the
							// activity's initData.
							reloadClass();
							mAdapter.notifyDataSetChanged();
							// The fragment may be detached by the time the callback runs, so the
							// toast is shown only while an activity is attached.
							Activity activity = getActivity();
							if (activity != null) {
								Toast.makeText(
										activity.getApplicationContext(),
										R.string.dismiss_stu_success,
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailed() {
							dissmissLoadDialog();
							mAdapter.notifyDataSetChanged();
							Activity activity = getActivity();
							if (activity != null) {
								Toast.makeText(
										activity.getApplicationContext(),
										R.string.dismiss_stu_failed,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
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

	private void reloadClass() {
		mMyClassActivity.initData();
	}

	private class StudentAdapter extends
			RecyclerView.Adapter<ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.student_list_item, parent, false);

			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			Student student = mStudents.get(position);
			String name;
			// Falls back to the phone number when the display name is null or empty.
			if (TextUtils.isEmpty(student.displayName)){
				name = student.phone;
			} else {
				name = student.displayName;
			}
			holder.nameView.setText(name);
			// isVip 1 shows the normal badge, 2 the active VIP badge and 3 the expired badge. Any
			// other value leaves the visibility from the row's previous binding, because views are
			// recycled.
			if (student.isVip == 2){
				holder.userNormalView.setVisibility(View.GONE);
				holder.vipActiveView.setVisibility(View.VISIBLE);
				holder.vipExpiredView.setVisibility(View.GONE);
			} else if (student.isVip == 1){
				holder.userNormalView.setVisibility(View.VISIBLE);
				holder.vipActiveView.setVisibility(View.GONE);
				holder.vipExpiredView.setVisibility(View.GONE);
			} else if (student.isVip == 3) {
				holder.userNormalView.setVisibility(View.GONE);
				holder.vipActiveView.setVisibility(View.GONE);
				holder.vipExpiredView.setVisibility(View.VISIBLE);
			}
			CommonUtils.setUserImage(getActivity(), holder.studentImage, student.loginName);
			if (student.classInfo == null) {
				holder.classView.setText(R.string.student_not_join_class);
			} else {
				holder.classView.setText(student.classInfo.name);
			}
		}


		@Override
		public int getItemCount() {
			return mStudents.size();
		}

	}

	private class ViewHolder extends RecyclerView.ViewHolder {

		public RoundImageView studentImage;
		public TextView nameView, classView;
		public View vipExpiredView;
		public View vipActiveView;
		public View userNormalView;
		public View unBindView;

		public ViewHolder(View itemView) {
			super(itemView);
			studentImage = (RoundImageView) itemView.findViewById(R.id.student_icon);
			nameView = (TextView) itemView.findViewById(R.id.name);
			vipActiveView = itemView.findViewById(R.id.vip_active);
			vipExpiredView = itemView.findViewById(R.id.vip_expired);
			userNormalView = itemView.findViewById(R.id.normal_user);
			classView = (TextView) itemView.findViewById(R.id.group_name);
			unBindView = itemView.findViewById(R.id.unbind);
			unBindView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is NO_POSITION while the row is being removed or rebound, so
					// the tap is ignored.
					if (getAdapterPosition() == RecyclerView.NO_POSITION) {
						return;
					}
					showUnbindDialog(mStudents.get(getAdapterPosition()).id);
				}
			});
		}
	}

}
