/*
 * Main screen for creating a homework assignment; the user picks a class and an exam on two child
 * screens. It reads those picks back from the host activity each time it becomes visible again. It
 * then sends the assignment request once both ids are set. The host must be a
 * CreateHomeworkActivity, which switches fragments and holds the chosen class and book.
 */
package com.mivetor.kwb.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.BaseFragment;
import com.mivetor.kwb.CreateHomeworkActivity;
import com.mivetor.kwb.R;
import com.mivetor.kwb.common.Constants;
import com.mivetor.kwb.auth.ClassInfo;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.lead21.api.unity.Book;

public class HomeworkMainFragment extends BaseFragment implements View.OnClickListener{
	
	public static final String TAG = HomeworkMainFragment.class.getSimpleName();
	private TextView mClassTextView;
	private TextView mExamTextView;
	private Button mCreateHomework;
	
	/**
	 * -1 means nothing has been chosen yet; onHiddenChanged is the only place these are set, and
	 * the create button checks both before sending.
	 */
	private long mBookSetId = -1;
	private long mBookId = -1;

	
	private CreateHomeworkActivity mActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast fails at runtime if this fragment is attached to any other activity.
		mActivity = (CreateHomeworkActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_homework_main, container, false);
		
		view.findViewById(R.id.choose_class_layout).setOnClickListener(this);
		view.findViewById(R.id.choose_exam_layout).setOnClickListener(this);
		
		mClassTextView = (TextView) view.findViewById(R.id.class_textview);
		mExamTextView = (TextView) view.findViewById(R.id.exam_textview);
		
		mCreateHomework = (Button) view.findViewById(R.id.btn_create_homework);
		mCreateHomework.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both ids must be 0 or more; for example, a class picked but no exam leaves
				// mBookId at -1 and only shows the error toast.
				if (mBookId < 0 || mBookSetId < 0) {
					Toast.makeText(getActivity().getApplicationContext(), 
							getString(R.string.select_class_error), Toast.LENGTH_SHORT).show();
					return;
				} else {
					ClassInfo classInfo = mActivity.getSelectClassInfo();
					// The class id and book set id come from the activity's current class info,
					// and only the book id comes from this fragment's field.
					HttpHelper.assignHomeWork(getActivity(), classInfo.classId, classInfo.bookSetId, mBookId,
							new HttpHelper.AssignHomeworkCallback() {
								
								@Override
								public void onSuccess() {
									// mActivity, not getActivity(): the user may have left the
									// screen before the answer came.
									Toast.makeText(mActivity.getApplicationContext(), 
											R.string.create_homework_success, Toast.LENGTH_SHORT).show();
									mActivity.back(null);
								}
								
								@Override
								public void onFailed() {
									Toast.makeText(mActivity.getApplicationContext(), 
											R.string.create_homework_failed, Toast.LENGTH_SHORT).show();
								}
				});
				}
			}
		});
		return view;
	}
	

	@Override
	protected int getLocalId() {
		return Constants.ID_FRAGMENT_HOMEWORK_MAIN;
	}
	

	@Override
	protected String getLocalTag() {
		return TAG;
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.choose_class_layout:
			mActivity.switchFragment(getLocalId(), Constants.ID_FRAGMENT_HOMEWORK_CHOOSE_CLASS, null);
			break;
		case R.id.choose_exam_layout:
			// The exam list depends on the class's book set, so opening it with no class picked
			// shows a notice instead.
			if (mBookSetId < 0) {
				Toast.makeText(getActivity().getApplicationContext(), 
						getString(R.string.notice_no_class_selected), Toast.LENGTH_SHORT).show();
				return;
			}
			Bundle bundle = new Bundle();
			// The key says classId but the value is the book set id; HomeworkSelectExamFragment
			// reads it back under the same key.
			bundle.putLong("classId", mBookSetId);
			mActivity.switchFragment(getLocalId(), Constants.ID_FRAGMENT_HOMEWORK_CHOOSE_EXAM, bundle);
			break;
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		// Runs when the fragment is shown again after a child screen, so the labels and ids follow
		// whatever the user picked there.
		if (!hidden) {
			ClassInfo classInfo = mActivity.getSelectClassInfo();
			if (classInfo != null) {
				mClassTextView.setText(classInfo.name);
				mBookSetId = classInfo.bookSetId;
			} else {
				mClassTextView.setText(R.string.select_class);
			}
			
			Book book = mActivity.getSelectBook();
			if (book != null) {
				// A true language preference shows the book's title, otherwise its cnTitle.
				if (CommonUtils.getLanguagePref(getActivity())) {
					mExamTextView.setText(book.title);
				} else {
					mExamTextView.setText(book.cnTitle);
				}
				mBookId = book.bookId;
			} else {
				mExamTextView.setText(R.string.select_exam);
			}
		}
	}

}
