/*
 * Maps a fragment id constant to a new instance of a homework screen.
 */
package com.mivetor.kwb.fragment;

import com.mivetor.kwb.BaseFragment;
import com.mivetor.kwb.common.Constants;

public class FragmentFactory {
	
	// ids: 2448 = homework main, 2449 = select class, 2450 = select exam
	public static BaseFragment getFragment(int id) {
		// Any id outside the three cases falls through the switch, so the method returns null and
		// callers must check for it.
		BaseFragment fragment = null;
		switch(id) {
		case Constants.ID_FRAGMENT_HOMEWORK_MAIN:
			fragment = new HomeworkMainFragment();
			break;
		case Constants.ID_FRAGMENT_HOMEWORK_CHOOSE_CLASS:
			fragment = new HomeworkSelectClassFragment();
			break;
		case Constants.ID_FRAGMENT_HOMEWORK_CHOOSE_EXAM:
			fragment = new HomeworkSelectExamFragment();
			break;
		}
		return fragment;
	}
}
