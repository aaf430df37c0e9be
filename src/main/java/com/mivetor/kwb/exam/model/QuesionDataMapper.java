/*
 * Loads a book's questions from up to three JSON files under the question home, one file per
 * question type, and turns each entry into the matching Question subclass. FILES and TYPES are
 * parallel arrays, so the file at each index is parsed as the type at the same index. The public
 * transform(type, json) picks a per-type list builder; that builder walks the "questions" array
 * and calls a per-item builder, which copies the fields out of the JSON. Missing files are skipped
 * and unreadable or malformed ones are logged, so the result may be partial or empty.
 */
package com.mivetor.kwb.exam.model;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json data mapper to Game Question
 */
public class QuesionDataMapper {
	
	private static final String SELECTION_FILE = "selection.json";
	private static final String PAIR_FILE = "pair.json";
	private static final String JUDGE_FILE = "judge.json";
	
	/**
	 * The order here must match TYPES: index 0 is selection, 1 is pair and 2 is judge.
	 */
	private static final String[] FILES = {SELECTION_FILE, PAIR_FILE, JUDGE_FILE};
	private static final QuestionType[] TYPES = {QuestionType.SELECTION, QuestionType.PAIR, QuestionType.JUDGE};

	/**
	 * Questions come out grouped in file order: selection first, then pair, then judge. A book
	 * with none of the files yields an empty list.
	 */
	public List<Question> transform(Context context, String bookId) {
		List<Question> questions = new ArrayList<Question>();
		// getQuestionHome creates the home directory if needed, but the book folder itself is only
		// read, never created.
		File questionBookFolder = new File(Question.getQuestionHome(context), bookId);
		for (int i = 0; i < FILES.length; i++) {
			File file = new File(questionBookFolder, FILES[i]);
			if (file.exists()) {
				try (FileInputStream fis = new FileInputStream(file)) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					IOUtils.copy(fis, baos);
					byte[] bytes = baos.toByteArray();
					baos.close();
					// Decodes the bytes with the platform default charset.
					String data = new String(bytes);
					try {
						// A parse failure drops only this file's questions; those already added
						// from earlier files stay in the list.
						questions.addAll(transform(TYPES[i], new JSONObject(data)));
					} catch (JSONException e) {
						e.printStackTrace();
					}  
				} catch (IOException e) {
					e.printStackTrace();
				}  
			}
		}
		return questions;
	}
	
	public List<Question> transform(QuestionType type, JSONObject jsonObject) {
		// optJSONArray yields null when "questions" is missing or is not an array; each list
		// builder then returns an empty list.
		JSONArray questionsJsonList = jsonObject.optJSONArray("questions");
		switch (type) {
		case SELECTION:
			return transformSelection(questionsJsonList);
		case PAIR:
			return transformPair(questionsJsonList);
		case JUDGE:
			return transformJudge(questionsJsonList);
		default:
			throw new IllegalArgumentException("wrong question type");
		}
	}

	private List<Question> transformJudge(JSONArray questionsJsonList) {
		List<Question> questions = new ArrayList<Question>();
		if (questionsJsonList != null && questionsJsonList.length() > 0) {
			for (int i = 0; i < questionsJsonList.length(); i++) {
				// optJSONObject returns null for an entry that is not an object; the item builder
				// then returns null and the entry is skipped.
				JSONObject questionJson = questionsJsonList.optJSONObject(i);
				JudgeQuestion question = transformJudge(questionJson);
				if (question != null) {
					questions.add(question);
				}
			}
		}
		return questions;
	}

	private List<Question> transformSelection(JSONArray questionsJsonList) {
		List<Question> questions = new ArrayList<Question>();
		if (questionsJsonList != null && questionsJsonList.length() > 0) {
			for (int i = 0; i < questionsJsonList.length(); i++) {
				JSONObject questionJson = questionsJsonList.optJSONObject(i);
				ChoiceQuestion question = transformSelection(questionJson);
				if (question != null) {
					questions.add(question);
				}
			}
		}
		return questions;
	}

	private List<Question> transformPair(JSONArray questionsJsonList) {
		List<Question> questions = new ArrayList<Question>();
		if (questionsJsonList != null && questionsJsonList.length() > 0) {
			for (int i = 0; i < questionsJsonList.length(); i++) {
				JSONObject questionJson = questionsJsonList.optJSONObject(i);
				MatchingQuestion question = transformPair(questionJson);
				if (question != null) {
					questions.add(question);
				}
			}
		}
		return questions;
	}

	/**
	 * Absent keys fall back to the optX defaults, 0 for numbers and an empty string for strings,
	 * so setContentType never receives null here.
	 */
	private JudgeQuestion transformJudge(JSONObject questionJson) {
		JudgeQuestion question = null;
		if (questionJson != null) {
			question = new JudgeQuestion();
			question.setId(questionJson.optLong("ID"));
			question.setContentType(questionJson.optString("Type"));
			question.setBookId(questionJson.optString("BookID"));
			question.setTopic(questionJson.optString("Text"));
			question.setAudio(questionJson.optString("Audio"));
			question.setPicture(questionJson.optString("Picture"));
			question.setAnswer(questionJson.optInt("Answer"));
			question.setKnowledge(questionJson.optInt("Knowledge"));
			question.setAbility(questionJson.optInt("Ability"));
			question.setDifficulty(questionJson.optInt("Difficulty"));
			question.setScore(questionJson.optInt("Score"));
		}
		return question;
	}

	private ChoiceQuestion transformSelection(JSONObject questionJson) {
		ChoiceQuestion question = null;
		if (questionJson != null) {
			question = new ChoiceQuestion();
			question.setId(questionJson.optLong("ID"));
			question.setContentType(questionJson.optString("Type"));
			question.setBookId(questionJson.optString("BookID"));
			question.setTopic(questionJson.optString("Text"));
			question.setAudio(questionJson.optString("Audio"));
			question.setPicture(questionJson.optString("Picture"));
			// A missing "Options" key leaves an empty list rather than null, so getOptions never
			// returns null for a parsed question.
			List<String> options = new ArrayList<String>();
			JSONArray optionsJson = questionJson.optJSONArray("Options");
			if (optionsJson != null) {
				for (int i = 0; i < optionsJson.length(); i++) {
					// optString converts entries that are not strings; for example, the number 3
					// becomes "3".
					options.add(optionsJson.optString(i));
				}
			}
			question.setOptions(options);
			question.setAnswer(questionJson.optInt("Answer"));
			question.setKnowledge(questionJson.optInt("Knowledge"));
			question.setAbility(questionJson.optInt("Ability"));
			question.setDifficulty(questionJson.optInt("Difficulty"));
			question.setScore(questionJson.optInt("Score"));
		}
		return question;
	}

	/**
	 * Left, Right and Answer are read as arrays; here Answer becomes a list of integers, where the
	 * other question types read a single int.
	 */
	private MatchingQuestion transformPair(JSONObject questionJson) {
		MatchingQuestion question = null;
		if (questionJson != null) {
			question = new MatchingQuestion();
			question.setId(questionJson.optLong("ID"));
			question.setContentType(questionJson.optString("Type"));
			question.setBookId(questionJson.optString("BookID"));
			question.setTopic(questionJson.optString("Text"));
			question.setAudio(questionJson.optString("Audio"));
			question.setPicture(questionJson.optString("Picture"));
			List<String> left = new ArrayList<String>();
			JSONArray leftJson = questionJson.optJSONArray("Left");
			for (int i = 0; i < leftJson.length(); i++) {
				left.add(leftJson.optString(i));
			}
			question.setLeft(left);
			List<String> right = new ArrayList<String>();
			JSONArray rightJson = questionJson.optJSONArray("Right");
			for (int i = 0; i < rightJson.length(); i++) {
				right.add(rightJson.optString(i));
			}
			question.setRight(right);
			List<Integer> answers = new ArrayList<Integer>();
			// Each answer entry is read with optInt, so an entry that is not numeric becomes 0;
			// for example, [1, "x", 2] gives [1, 0, 2].
			JSONArray answersJSON = questionJson.optJSONArray("Answer");
			for (int i = 0; i < answersJSON.length(); i++) {
				answers.add(answersJSON.optInt(i));
			}
			question.setAnswers(answers);
			question.setKnowledge(questionJson.optInt("Knowledge"));
			question.setAbility(questionJson.optInt("Ability"));
			question.setDifficulty(questionJson.optInt("Difficulty"));
			question.setScore(questionJson.optInt("Score"));
		}
		return question;

	}
}
