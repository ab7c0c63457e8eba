package com.obdera.chinaacc.exam.chuji.entity;

/**
 * 试卷记录：a paper the user left unfinished (state -1, its paper view id as paper id) or one
 * the server graded (state 1, with its paper score id); detail is the line shown under the name.
 */
public class ExamRecord {

	private String paperId;
	private String paperScoreId;
	private String paperName;
	private String detail;
	private int state;

	public ExamRecord(String paperId, String paperScoreId, String paperName, String detail, int state) {
		this.paperId = paperId;
		this.paperScoreId = paperScoreId;
		this.paperName = paperName;
		this.detail = detail;
		this.state = state;
	}

	public String getPaperId() {
		return paperId;
	}

	public String getPaperScoreId() {
		return paperScoreId;
	}

	public String getPaperName() {
		return paperName;
	}

	public String getDetail() {
		return detail;
	}

	public int getState() {
		return state;
	}
}
