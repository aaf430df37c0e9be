package com.mivetor.kwb.fragment;

import com.mivetor.kwb.BaseFragment;

public class FragmentFactory {
	
	// ids: 2448 = homework main, 2449 = select class, 2450 = select exam
	public static BaseFragment getFragment(int id) {
		// Any id other than 2448, 2449 or 2450 returns null, so callers must handle null.
		BaseFragment fragment = null;
		switch(id) {
		case 2448:
			fragment = new HomeworkMainFragment();
			break;
		case 2449:
			fragment = new HomeworkSelectClassFragment();
			break;
		case 2450:
			fragment = new HomeworkSelectExamFragment();
			break;
		}
		return fragment;
	}
}
