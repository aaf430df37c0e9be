/*
 * Hosts a stack of BaseFragments in R.id.fragmentContainer and moves between them. switchFragment
 * either resets the stack to one new fragment, pops back to an earlier entry, or hides the top and
 * pushes a new one. back removes the top and shows the entry beneath it, and finishes the activity
 * when one entry or none is left. mFragmentStack mirrors what has been added to the fragment
 * manager, and getSyncTagById maps IDs to the tags used to find fragments there. onCreate must run
 * first, since it sets mFragmentManager.
 */
package com.mivetor.kwb;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mivetor.kwb.common.Constants;
import com.mivetor.kwb.fragment.FragmentFactory;
import com.mivetor.kwb.fragment.HomeworkMainFragment;
import com.mivetor.kwb.fragment.HomeworkSelectClassFragment;
import com.mivetor.kwb.fragment.HomeworkSelectExamFragment;
import com.mivetor.kwb.util.KLog;

import java.util.Stack;

public class BaseFragmentActivity extends BaseActivity {
	private final static String TAG = PayActivity.class.getSimpleName();
	
	/**
	 * 存取同步返回的Fragment
	 */
	private static SparseArray<String> sSyncFragmentList = new SparseArray<String>();

	protected FragmentManager mFragmentManager;
	protected Context mApp;
	/**
	 * Bottom entry first; the top entry is the visible fragment. Entries are matched by their
	 * getLocalId.
	 */
	protected Stack<BaseFragment> mFragmentStack = new Stack<BaseFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragmentManager = this.getSupportFragmentManager();
		mApp = getApplicationContext();
	}

	public synchronized void switchFragment(int fromId, int toId, Bundle args) {
		KLog.d(TAG, "switchFragment origin = " + fromId + " destination is " + toId);
		// Switching to the same ID, or to a negative ID, does nothing.
		if (fromId != toId && toId >= 0) {
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			// A fromId of 0 or a move to ID_FRAGMENT_HOMEWORK_MAIN (mapped to HomeworkMainFragment.TAG)
			// discards the whole stack. Everything below the top is removed first; the top is removed
			// together with adding the new fragment, so only that step animates.
			if (fromId == 0 || toId == Constants.ID_FRAGMENT_HOMEWORK_MAIN) {
				int len = mFragmentStack.size();
				for (int i = 0; i < len - 1; i++) {
					BaseFragment rm = mFragmentStack.get(i);
					ft.remove(rm);
				}
				ft.commitAllowingStateLoss();
				ft = mFragmentManager.beginTransaction();

				BaseFragment distFragment = FragmentFactory.getFragment(toId);
				distFragment.setBundleArgs(args);

				if (fromId == 0) {
					// A fromId of 0 switches without animation; a move to the main fragment
					// slides.
					ft.setCustomAnimations(0, 0);
				} else {
					ft.setCustomAnimations(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
				}

				if (len > 0) {
					BaseFragment originFragment = mFragmentStack.pop();
					ft.remove(originFragment);
				}
				ft.add(R.id.fragmentContainer,
						distFragment, distFragment.getLocalTag());
				ft.commitAllowingStateLoss();

				mFragmentStack.clear();
				mFragmentStack.push(distFragment);

			} else {
				// The top entry is read without a size check, so the stack must be non-empty when
				// this branch runs.
				BaseFragment topFragment = mFragmentStack
						.get(mFragmentStack.size() - 1);
				// The request goes ahead only if fromId matches the visible fragment or is
				// negative; 0 was already handled above. Otherwise it is logged and dropped.
				if (topFragment.getLocalId() == fromId || fromId <= 0) {
					// Only IDs that have an entry in getSyncTagById can be matched against the
					// stack here.
					boolean isExist = mFragmentStack.contains(mFragmentManager.findFragmentByTag(getSyncTagById(toId)));
					if (isExist) {
						int size = mFragmentStack.size() - 1;
						BaseFragment back2Fragment =  null;
						BaseFragment backFragment = mFragmentStack.pop();

						// Walks down from just under the popped top and removes entries until one
						// has getLocalId equal to toId. For example, stack [main, exam, class, X]
						// with toId exam pops X, removes class and stops at exam.
						while (--size >= 0) {
							back2Fragment = mFragmentStack.get(size);
							if (back2Fragment.getLocalId() == toId) {
								break;
							} else {
								mFragmentStack.pop();
								ft.remove(back2Fragment);
							}
						}
						ft.commitAllowingStateLoss();
						ft = mFragmentManager.beginTransaction();
						ft.setCustomAnimations(android.R.anim.slide_in_left,
								android.R.anim.slide_out_right);
						// The old top is removed in its own animated transaction. The matched
						// entry, hidden when it was covered, is shown again.
						ft.remove(backFragment);
						ft.show(back2Fragment);
						ft.commitAllowingStateLoss();
					} else {
						// The current fragment is hidden rather than removed, so back or a later
						// switch can show it again with its state.
						BaseFragment originFragment = (BaseFragment)mFragmentManager.findFragmentByTag(getSyncTagById(fromId));
						BaseFragment distFragment = FragmentFactory
								.getFragment(toId);
						distFragment.setBundleArgs(args);
						ft.setCustomAnimations(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
						ft.hide(originFragment);
						ft.add(R.id.fragmentContainer, distFragment, distFragment.getLocalTag());
						ft.commitAllowingStateLoss();
						mFragmentStack.push(distFragment);
					}
				} else {
					KLog.d(TAG, "ignore your request from ui.");
					
				}

			}
		}

	}

	/**
	 * v is used only for its window token, to close the keyboard.
	 */
	public synchronized void back(View v) {
		for (int i =0; i<mFragmentStack.size(); i++) {
			KLog.d(TAG, "back stack========" + mFragmentStack.get(i).getLocalTag());
		}

		if (v != null) {
			hiddenSoftInput(mApp, v);
		}

		// With one entry or none left, back closes the activity instead of emptying the container.
		if (mFragmentStack.size() != 0 && mFragmentStack.size() != 1) {
			BaseFragment originFragment = mFragmentStack.get(mFragmentStack
					.size() - 1);
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			mFragmentStack.pop();
			BaseFragment distFragment = null;
			// Always true here, because the stack held at least two entries before the pop.
			if (mFragmentStack.size() > 0) {
				distFragment = mFragmentStack.get(mFragmentStack.size() - 1);
			}
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			ft.remove(originFragment);
			ft.show(distFragment);
			ft.commitAllowingStateLoss();

		} else {
			finish();
		}
	}
	
	/**
	 * 根据id来返回对应的同步TAG
	 */
	public static String getSyncTagById(int id) {
		// The map is filled on the first call. IDs other than these three return null.
		if (sSyncFragmentList.size() == 0) {
			sSyncFragmentList.put(Constants.ID_FRAGMENT_HOMEWORK_MAIN, HomeworkMainFragment.TAG);
			sSyncFragmentList.put(Constants.ID_FRAGMENT_HOMEWORK_CHOOSE_EXAM, HomeworkSelectExamFragment.TAG);
			sSyncFragmentList.put(Constants.ID_FRAGMENT_HOMEWORK_CHOOSE_CLASS, HomeworkSelectClassFragment.TAG);
		}
		
		return sSyncFragmentList.get(id);
	}
	
	public static void hiddenSoftInput (Context context, View v) {
		if(v!=null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
