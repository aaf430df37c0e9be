/*
 * Creates an empty question subclass for a given type; each of the three current types gets an
 * instance, and a null type throws at the switch.
 */
package com.mivetor.kwb.exam.model;

/**
 * Factory class for Question
 */
public class QuestionFactory {
	
	private QuestionFactory() {
		
	}
	public static Question createQuesionWithType(QuestionType questionType) {
		Question question = null;
		switch (questionType) {
		case SELECTION:
			question = new ChoiceQuestion();
			break;
		case PAIR:
			question = new MatchingQuestion();
			break;
		case JUDGE:
			question = new JudgeQuestion();
			break;
		}
		return question;
	}
}
