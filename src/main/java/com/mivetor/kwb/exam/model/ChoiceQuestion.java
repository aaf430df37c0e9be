/*
 * Holds a selection question's option strings and whether those options are text or image file
 * names. An option can be resolved to a file URI inside the book's picture folder.
 */
package com.mivetor.kwb.exam.model;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Choice Question class
 */
public class ChoiceQuestion extends Question {
	public static final int CHOICE_TYPE_TEXT = 0;
	public static final int CHOICE_TYPE_IMAGE = 1;

	private int choiceType;
	private List<String> options;

	public ChoiceQuestion() {
		super(QuestionType.SELECTION);
		options = new ArrayList<>();
	}

	public int getChoiceType() {
		return choiceType;
	}

	public void setChoiceType(int choiceType) {
		this.choiceType = choiceType;
	}

	public List<String> getOptions() {
		return options;
	}

	public void setOptions(List<String> options) {
		this.options = options;
	}

	/**
	 * Returns null when the book's picture folder is missing. Otherwise the option at index is
	 * used as a file name in that folder, so an index outside the list throws.
	 */
	public Uri getOptionImage(Context context, int index) { // index must >= 0
		File picsFolder = getPicsFolder(context);
		if (!picsFolder.exists()) {
			return null;
		} else {
			File image = new File(picsFolder, options.get(index));
			return Uri.parse("file://" + image.getAbsolutePath());
		}
	}
}
