package com.mivetor.kwb.util;

public class ScoreUtil {
	
	/**
	 * 把分数转变成A,B,C等级
	 * @param score
	 * @return
	 */
	public static String toAbcFormat(int score) {
		// Only exactly 100 is A+; a score above 100 gets "A".
		if (score == 100) {
			return "A+";
		} else if (score >= 80) {
			return "A";
		} else if (score >= 60) {
			return "B";
		} else {
			return "C";
		}
	}
	
	/**
	 * 把分数转变成A,B,C等级
	 * @param score
	 * @return
	 */
	public static String toAbcFormat(int score, int totalScore) {
		// For totalScore 50 the cut-offs are 45, 40 and 30. With totalScore 0, every non-negative
		// score is A+. The shares are compared in whole tenths, so 60 of 100 is exactly at 60 %.
		if (score * 10 >= totalScore * 9) {
			return "A+";
		} else if (score * 10 >= totalScore * 8) {
			return "A";
		} else if (score * 10 >= totalScore * 6) {
			return "B";
		} else {
			return "C";
		}
	}

}
