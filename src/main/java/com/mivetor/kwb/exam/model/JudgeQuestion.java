/*
 * A true-or-false question of type JUDGE, with answer constants 1 and 0.
 */
package com.mivetor.kwb.exam.model;

/**
 * Judge question class
 */
public class JudgeQuestion extends Question {
	
	public static final int TRUE = 1;
	public static final int FALSE = 0;
	
	public JudgeQuestion() {
		super(QuestionType.JUDGE);
	}

}
