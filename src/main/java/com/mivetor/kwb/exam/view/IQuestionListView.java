/*
 * Contract for a screen that loads and draws a list of questions, on top of the loading states;
 * the exam type tells the two list kinds apart.
 */
package com.mivetor.kwb.exam.view;

import com.mivetor.kwb.exam.model.Question;

import java.util.List;

public interface IQuestionListView extends ILoadDataView{
	
	/**
	 * The two values getExamType is expected to return.
	 */
	public static final int TYPE_EXAMINATION = 0x00;
	public static final int TYPE_HOMEWORK = 0x01;
	
	/**
	 * 绘制问题列表
	 * @param list 问题列表
	 */
	public void renderQuestionList(List<Question> list);
	
	/**获取格式类型*/
	public int getExamType();
}
