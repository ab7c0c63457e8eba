/*
 * Holds a question as loaded, plus the user's answering state, which starts empty and is filled
 * through the setters as the user works. Options, point id and average time are set after
 * construction; the rest of the question's own data is fixed by the constructor.
 */
package com.obdera.chinaacc.exam.chuji.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 试题，以及用户作答后的状态（答案、对错、标记、用时）
 */
public class Question implements Serializable {

	private static final long serialVersionUID = 1L;

	private String questionId;
	private String parentId = "0";
	private int typeId;
	private String content = "";
	private String answer = "";
	private String analysis;
	private String pointId = "";
	private List<QuestionOption> options = new ArrayList<QuestionOption>();
	private String averageTime = "0";

	/**
	 * The answer state starts as an empty answer, unjudged, unmarked and zero seconds until the
	 * setters change it.
	 */
	private String userAnswer = "";
	private String isRight = "";
	private boolean mark;
	private long spendTime;

	/**
	 * Overwrites the field defaults of parentId, content and answer with whatever is passed,
	 * including null.
	 */
	public Question(String questionId, String parentId, int typeId, String content,
			String answer, String analysis) {
		this.questionId = questionId;
		this.parentId = parentId;
		this.typeId = typeId;
		this.content = content;
		this.answer = answer;
		this.analysis = analysis;
	}

	public String getQuestionId() {
		return questionId;
	}

	/** "0" when the question has no parent. */
	public String getParentId() {
		return parentId;
	}

	public int getTypeId() {
		return typeId;
	}

	public String getContent() {
		return content;
	}

	/** The letters of the right options, e.g. "AC". */
	public String getAnswer() {
		return answer;
	}

	public String getAnalysis() {
		return analysis;
	}

	public String getPointId() {
		return pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public List<QuestionOption> getOptions() {
		return options;
	}

	/**
	 * Keeps the given list itself, so later changes to that list show in the question.
	 */
	public void setOptions(List<QuestionOption> options) {
		this.options = options;
	}

	/** Seconds that users take on this question on average, shown beside the user's own time. */
	public String getAverageTime() {
		return averageTime;
	}

	public void setAverageTime(String averageTime) {
		this.averageTime = averageTime;
	}

	public String getUserAnswer() {
		return userAnswer;
	}

	public void setUserAnswer(String userAnswer) {
		this.userAnswer = userAnswer;
	}

	/** "true", "false", or "" when not judged. */
	public String getIsRight() {
		return isRight;
	}

	public void setIsRight(String isRight) {
		this.isRight = isRight;
	}

	/**
	 * Whether the user has flagged the question; false until set.
	 */
	public boolean isMark() {
		return mark;
	}

	public void setMark(boolean mark) {
		this.mark = mark;
	}

	/** Seconds the user spent on the question. */
	public long getSpendTime() {
		return spendTime;
	}

	/**
	 * Replaces rather than adds, so a caller that accumulates time must pass the running total.
	 */
	public void setSpendTime(long spendTime) {
		this.spendTime = spendTime;
	}
}
