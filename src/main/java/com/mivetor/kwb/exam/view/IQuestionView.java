/*
 * Contract for a screen that draws one question and supplies a context.
 */
package com.mivetor.kwb.exam.view;

import android.content.Context;

import com.mivetor.kwb.exam.model.Question;

public interface IQuestionView {
	
	/**渲染问题内容*/
	public void renderQuestion(Question question);
	
	public Context getContext();
}
