package com.obdera.chinaacc.exam.chuji.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user's ability report in a course: the scores of the papers taken, the mastery of each
 * chapter, the answered questions, the predicted score (empty when the server made none) and the
 * recommended points. Papers, chapters and points are QuestionOption groups with a score.
 */
public class AbilityReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<QuestionOption> paperScores = new ArrayList<QuestionOption>();
	private ArrayList<QuestionOption> chapters = new ArrayList<QuestionOption>();
	private ArrayList<String> answeredQuestions = new ArrayList<String>();
	private int rightCount;
	private String prediction = "";
	private ArrayList<QuestionOption> recommendations = new ArrayList<QuestionOption>();

	public ArrayList<QuestionOption> getPaperScores() {
		return paperScores;
	}

	public ArrayList<QuestionOption> getChapters() {
		return chapters;
	}

	public ArrayList<String> getAnsweredQuestions() {
		return answeredQuestions;
	}

	public int getRightCount() {
		return rightCount;
	}

	public void setRightCount(int rightCount) {
		this.rightCount = rightCount;
	}

	public String getPrediction() {
		return prediction;
	}

	public void setPrediction(String prediction) {
		this.prediction = prediction;
	}

	public ArrayList<QuestionOption> getRecommendations() {
		return recommendations;
	}
}
