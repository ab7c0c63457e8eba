package com.obdera.chinaacc.exam.chuji.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of a round of answering, handed to the answer cards and saved to resume an exam:
 * answerMap maps a question id to the indexes of the chosen options, questionMap a question id
 * to its Question.
 */
public class AnswerBundle implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map answerMap = new HashMap();
	private Map questionMap = new HashMap();
	private List questionIds = new ArrayList();
	private List markedIds = new ArrayList();
	private int currentIndex;
	private String paperViewId;
	private String paperName;
	private long startTime;
	private long endTime;

	public Map getAnswerMap() {
		return answerMap;
	}

	public void setAnswerMap(Map answerMap) {
		this.answerMap = answerMap;
	}

	public Map getQuestionMap() {
		return questionMap;
	}

	public void setQuestionMap(Map questionMap) {
		this.questionMap = questionMap;
	}

	public List getQuestionIds() {
		return questionIds;
	}

	public void setQuestionIds(List questionIds) {
		this.questionIds = questionIds;
	}

	/** Questions whose answer and analysis the user opened. */
	public List getMarkedIds() {
		return markedIds;
	}

	public void setMarkedIds(List markedIds) {
		this.markedIds = markedIds;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public String getPaperViewId() {
		return paperViewId;
	}

	public void setPaperViewId(String paperViewId) {
		this.paperViewId = paperViewId;
	}

	public String getPaperName() {
		return paperName;
	}

	public void setPaperName(String paperName) {
		this.paperName = paperName;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/** The bundle a screen saved to the file. */
	public static AnswerBundle read(File file) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return (AnswerBundle) in.readObject();
		} finally {
			in.close();
		}
	}
}
