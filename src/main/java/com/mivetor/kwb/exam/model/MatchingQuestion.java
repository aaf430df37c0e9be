/*
 * Holds two item lists to be paired, a list of integer answers and a matching type that only
 * accepts 0, 1 or 2. Items in either list can be resolved to files in the book's picture folder.
 */
package com.mivetor.kwb.exam.model;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Matching question class, pair words.
 */
public class MatchingQuestion extends Question {
	public static final int TEXT_TO_PIC = 0;
	public static final int PIC_TO_TEXT = 1;
	public static final int TEXT_TO_TEXT = 2;

	private int matchingType;
	private List<String> left;
	private List<String> right;
	private List<Integer> answers;

	public MatchingQuestion() {
		super(QuestionType.PAIR);
		left = new ArrayList<String>();
		right = new ArrayList<String>();
		answers = new ArrayList<Integer>();
	}


	public void setMatchingType(int matchingType) {
		// Validation runs before the assignment, so a rejected value leaves the previous type in
		// place.
		validateMatchingType(matchingType);
		this.matchingType = matchingType;
	}

	public int getMatchingType() {
		return matchingType;
	}

	public void setLeft(List<String> left) {
		this.left = left;
	}

	public List<String> getLeft() {
		// Callers get a copy, so changing the returned list leaves this question's items
		// unchanged; setLeft, by contrast, stores the list it is given.
		return new ArrayList<String>(left);  // return a copy
	}

	public void setRight(List<String> right) {
		this.right = right;
	}

	public List<String> getRight() {
		return new ArrayList<String>(right); // return a copy
	}
	
	private void validateMatchingType(int matchingType) {
		if (matchingType != TEXT_TO_PIC && matchingType != PIC_TO_TEXT && matchingType != TEXT_TO_TEXT) {
			throw new IllegalArgumentException("wrong matching type");
		}
	}
	
	/**
	 * Unlike getLeft and getRight, this returns the stored list itself, so a caller's edits change
	 * the question.
	 */
	public List<Integer> getAnswers() {
		return answers;
	}

	public void setAnswers(List<Integer> answers) {
		this.answers = answers;
	}

	/**
	 * Returns null when the picture folder is missing; otherwise returns a file URI for the left
	 * item at index.
	 */
	public Uri getLeftImage(Context context, int index) {
		File picsFolder = getPicsFolder(context);
		if (!picsFolder.exists()) {
			return null;
		} else {
			File image = new File(picsFolder, left.get(index));
			return Uri.parse("file://" + image.getAbsolutePath());
		}
	}

	public Uri getRightImage(Context context,int index) {
		File picsFolder = getPicsFolder(context);
		if (!picsFolder.exists()) {
			return null;
		} else {
			File image = new File(picsFolder, right.get(index));
			return Uri.parse("file://" + image.getAbsolutePath());
		}
	}
}
