/*
 * A paper of a course as stored from the server. The kind flag tells simulation papers from
 * past-year papers, and nothing changes once it is built.
 */
package com.obdera.chinaacc.exam.chuji.entity;

import java.io.Serializable;

/**
 * 试卷：网校模拟题 (flagCenter "2") 或历年真题 (flagCenter "3")
 */
public class Paper implements Serializable {

	private static final long serialVersionUID = 1L;

	private String paperId;
	private String paperViewId;
	private String paperName;
	private String flagCenter;

	public Paper(String paperId, String paperViewId, String paperName, String flagCenter) {
		this.paperId = paperId;
		this.paperViewId = paperViewId;
		this.paperName = paperName;
		this.flagCenter = flagCenter;
	}

	public String getPaperId() {
		return paperId;
	}

	public String getPaperViewId() {
		return paperViewId;
	}

	public String getPaperName() {
		return paperName;
	}

	public String getFlagCenter() {
		return flagCenter;
	}

	/**
	 * Returns just the name, so an ArrayAdapter of papers lists each paper by its name.
	 */
	@Override
	public String toString() {
		return paperName;
	}
}
