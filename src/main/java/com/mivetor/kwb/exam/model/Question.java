/*
 * Base record shared by all question kinds. It holds the parsed fields and a kind, keeps a numeric
 * code in step with the string content type, and locates a book's media under the app's external
 * files directory. Picture and audio paths are built from bookId plus the stored file names, so
 * bookId must be set before those are asked for.
 */
package com.mivetor.kwb.exam.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

/**
 * Base question class. 
 */
public class Question implements Serializable {

	private static final String IMAGE_FOLDER_NAME = "pics";
	private static final String AUDIO_FOLDER_NAME = "audio";

	protected long id;
	protected QuestionType type;
	protected String contentType;
	/**
	 * Derived from contentType in setContentType and has no setter of its own, so the two always
	 * agree.
	 */
	protected int intContentType;
	protected String bookId;
	protected String audio;
	protected String picture;
	protected String topic;
	protected int answer;
	protected int knowledge;
	protected int ability;
	protected int difficulty;
	protected int score;
	/**
	 * Separate from score: the mapper fills score from the question data, while mark is only set
	 * through setMark.
	 */
	protected int mark;

	public Question(QuestionType type) {
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * contentType must not be null, since a String switch dereferences it. Codes not listed,
	 * including "", map to 0.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
		// For example, "t2t" gives 6 and "judge" gives 9; matching is case-sensitive, so "T2T"
		// gives 0.
		switch (contentType) {
		case "act":
			intContentType = 1;
			break;
		case "acp":
			intContentType = 2;
			break;
		case "pcp":
			intContentType = 3;
			break;
		case "pct":
			intContentType = 4;
			break;
		case "p2p":
			intContentType = 5;
			break;
		case "t2t":
			intContentType = 6;
			break;
		case "p2t":
			intContentType = 7;
			break;
		case "t2p":
			intContentType = 8;
			break;
		case "judge":
			intContentType = 9;
			break;
		default:
			intContentType = 0;
			break;
		}
	}

	public int getContentTypeAsInt() {
		return intContentType;
	}

	public QuestionType getType() {
		return type;
	}

	public void setType(QuestionType type) {
		this.type = type;
	}
	
	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public int getAnswer() {
		return answer;
	}

	public void setAnswer(int answer) {
		this.answer = answer;
	}

	public int getKnowledge() {
		return knowledge;
	}

	public void setKnowledge(int knowledge) {
		this.knowledge = knowledge;
	}

	public int getAbility() {
		return ability;
	}

	public void setAbility(int ability) {
		this.ability = ability;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}
	
	public int getScore() {
		return score;
	}
	
	public void setMark(int mark) {
		this.mark = mark;
	}
	
	public int getMark() {
		return mark;
	}


	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * Creates the questions folder under the app's external files directory if it is absent, so
	 * each path helper below can call this freely.
	 */
	public static File getQuestionHome(Context context) {
		File questionHome = new File(context.getExternalFilesDir(null), "questions");
		if (!questionHome.exists()) {
			questionHome.mkdirs();
		}
		return questionHome;
	}

	public File getPicsFolder(Context context) {
		// For example, bookId "b1" gives <home>/b1/pics.
		return new File(getQuestionHome(context), bookId + "/" + IMAGE_FOLDER_NAME);
	}

	public File getAudioFolder(Context context) {
		return new File(getQuestionHome(context), bookId + "/" + AUDIO_FOLDER_NAME);
	}

	public Uri getTopicImageUri(Context context) {
		// Returns null when the picture name is null or empty or the file does not exist, so
		// callers need only a null check.
		if (!TextUtils.isEmpty(picture)) {
			File image = new File(getPicsFolder(context), picture);
			if (image.exists()) {
				return Uri.parse("file://" + image.getAbsolutePath());
			}
		}
		return null;
	}

	/**
	 * Same lookup as for the picture, but in the book's audio folder.
	 */
	public Uri getTopicAudioUri(Context context) {
		if (!TextUtils.isEmpty(audio)) {
			File audio = new File(getAudioFolder(context), this.audio);
			if (audio.exists()) {
				return Uri.parse("file://" + audio.getAbsolutePath());
			}
		}
		return null;
	}
}
