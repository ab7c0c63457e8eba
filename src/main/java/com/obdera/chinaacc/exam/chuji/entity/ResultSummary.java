package com.obdera.chinaacc.exam.chuji.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A graded paper: score, title, right and wrong counts, time, and the score of each question
 * type (QuestionOption groups with type id and score).
 */
public class ResultSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	private String score;
	private String title;
	private int rightCount;
	private int wrongCount;
	private String time;
	private ArrayList<QuestionOption> typeScores = new ArrayList<QuestionOption>();

	public ResultSummary(String score, String title, int rightCount, int wrongCount, String time) {
		this.score = score;
		this.title = title;
		this.rightCount = rightCount;
		this.wrongCount = wrongCount;
		this.time = time;
	}

	public String getScore() {
		return score;
	}

	public String getTitle() {
		return title;
	}

	public int getRightCount() {
		return rightCount;
	}

	public int getWrongCount() {
		return wrongCount;
	}

	public String getTime() {
		return time;
	}

	public ArrayList<QuestionOption> getTypeScores() {
		return typeScores;
	}
}
