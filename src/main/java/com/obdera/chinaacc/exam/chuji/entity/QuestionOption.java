package com.obdera.chinaacc.exam.chuji.entity;

import java.io.Serializable;

/**
 * An option of a question (its letter and text), and also a named group of questions: a
 * knowledge point, or a question type with its score in a result.
 */
public class QuestionOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String letter;
	private String text;
	private int typeId;
	private String score;
	private int total;
	private int done;

	public QuestionOption(String id, String letter, String text) {
		this.id = id;
		this.letter = letter;
		this.text = text;
	}

	/** The question id of an option, or the id of a point. */
	public String getId() {
		return id;
	}

	public String getLetter() {
		return letter;
	}

	public String getText() {
		return text;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	/** Questions in the group. */
	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/** Questions of the group the user has answered. */
	public int getDone() {
		return done;
	}

	public void setDone(int done) {
		this.done = done;
	}

	@Override
	public String toString() {
		return text;
	}
}
