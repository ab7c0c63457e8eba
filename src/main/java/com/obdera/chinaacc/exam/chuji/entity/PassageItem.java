package com.obdera.chinaacc.exam.chuji.entity;

import java.io.Serializable;

/**
 * A part of a paper (e.g. 一、单项选择题) with its instructions; its questions carry its texture id.
 */
public class PassageItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String textureId;
	private String title;
	private String content;

	public PassageItem(String textureId, String title, String content) {
		this.textureId = textureId;
		this.title = title;
		this.content = content;
	}

	public String getTextureId() {
		return textureId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
