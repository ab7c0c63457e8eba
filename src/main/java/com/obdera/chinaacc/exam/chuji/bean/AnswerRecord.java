package com.obdera.chinaacc.exam.chuji.bean;

import com.obdera.chinaacc.exam.chuji.entity.ResultSummary;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A paper as the server graded it: the summary, and optionMap, the result of each question
 * (question id to QuestionResult), stored under the paper score id.
 */
public class AnswerRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String paperScoreId;
	private ResultSummary resultSummary;
	private HashMap optionMap = new HashMap();

	public AnswerRecord(String paperScoreId, ResultSummary resultSummary) {
		this.paperScoreId = paperScoreId;
		this.resultSummary = resultSummary;
	}

	public String getPaperScoreId() {
		return paperScoreId;
	}

	public ResultSummary getResultSummary() {
		return resultSummary;
	}

	public HashMap getOptionMap() {
		return optionMap;
	}
}
