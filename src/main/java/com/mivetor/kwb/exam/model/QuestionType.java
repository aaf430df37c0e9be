package com.mivetor.kwb.exam.model;

import com.mivetor.kwb.R;

/**
 * Question types enum, add new type as a new field
 * and define a strings name for it.
 */
public enum QuestionType {
	JUDGE(R.string.question_type_judge),  
	PAIR(R.string.question_type_pair),     
	SELECTION(R.string.question_type_selection);
	
	int nameRes;

	private QuestionType(int nameRes) {
		this.nameRes = nameRes;
	}
	
	public int nameRes() {
		return nameRes;
	}
	
	/**
	 * Switches on resource IDs, which works only while R fields are compile-time constants. The
	 * result is 1 for JUDGE, 2 for PAIR and 3 for SELECTION, and 0 otherwise.
	 */
	public int toIntType() {
		int intType = 0;
		switch (nameRes) {
		case R.string.question_type_judge:
			intType = 1;
			break;
		case R.string.question_type_pair:
			intType = 2;
			break;
		case R.string.question_type_selection:
			intType = 3;
			break;
		}
		return intType;
	}
	
}
