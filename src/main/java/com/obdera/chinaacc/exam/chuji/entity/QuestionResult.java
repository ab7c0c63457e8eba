/*
 * The server's record of one answered question in a graded paper, fixed at construction.
 */
package com.obdera.chinaacc.exam.chuji.entity;

import java.io.Serializable;

/**
 * How the user answered one question of a graded paper.
 */
public class QuestionResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String questionId;
	/**
	 * An int here, unlike Question's string "true"/"false" form, so copying it across needs a
	 * conversion.
	 */
	private int isRight;
	/**
	 * Kept as the server's text, not parsed to a number.
	 */
	private String spendTime;
	private String userAnswer;

	public QuestionResult(String questionId, int isRight, String spendTime, String userAnswer) {
		this.questionId = questionId;
		this.isRight = isRight;
		this.spendTime = spendTime;
		this.userAnswer = userAnswer;
	}

	public String getQuestionId() {
		return questionId;
	}

	/** 1 right, 0 wrong. */
	public int getIsRight() {
		return isRight;
	}

	public String getSpendTime() {
		return spendTime;
	}

	public String getUserAnswer() {
		return userAnswer;
	}
}
