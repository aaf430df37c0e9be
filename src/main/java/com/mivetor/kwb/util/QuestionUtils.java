/*
 * Maps question command keys such as "judge" or "p2p" to string resource ids for their display
 * text. The map is filled once in the static block and only read afterwards; any other key gets
 * R.string.question_command_default.
 */
package com.mivetor.kwb.util;

import com.mivetor.kwb.R;

import java.util.HashMap;
import java.util.Map;

public class QuestionUtils {
	
	//指令
	private static final String JUDGE = "judge";
	private static final String ACT = "act";
	private static final String ACP = "acp";
	private static final String PCP = "pcp";
	private static final String PCT = "pct"; 
	private static final String P2P = "p2p";
	private static final String T2T = "t2t";
	private static final String P2T = "p2t";
	private static final String T2P = "t2p";
	
	private static final Map<String, Integer> contents = new HashMap<String, Integer>();
	
	static{
		contents.put(JUDGE, R.string.question_command_judge);
		contents.put(ACT, R.string.question_command_act);
		contents.put(ACP, R.string.question_command_acp);
		contents.put(PCP, R.string.question_command_pcp);
		contents.put(PCT, R.string.question_command_pct);
		contents.put(P2P, R.string.question_command_p2p);
		contents.put(T2T, R.string.question_command_t2t);
		contents.put(P2T, R.string.question_command_p2t);
		contents.put(T2P, R.string.question_command_t2p);
	}

	public static int getQuestionCommandResource(String contentType) {
		// The lookup is case-sensitive, so "Judge" or null falls back to the default resource.
		if(contents.containsKey(contentType)) {
			return contents.get(contentType);
		} else {
			return R.string.question_command_default;
		}
	}
}
