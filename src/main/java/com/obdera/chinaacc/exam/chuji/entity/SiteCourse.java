/*
 * A course as an id and a display name; the id is what PaperListLoader sends to the server as
 * courseid.
 */
package com.obdera.chinaacc.exam.chuji.entity;

import java.io.Serializable;

/**
 * 课程科目
 */
public class SiteCourse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String siteCourseId;
	private String courseName;

	public SiteCourse(String siteCourseId, String courseName) {
		this.siteCourseId = siteCourseId;
		this.courseName = courseName;
	}

	public String getSiteCourseId() {
		return siteCourseId;
	}

	public String getCourseName() {
		return courseName;
	}

	/**
	 * Returns the name, so an adapter of courses lists each course by name.
	 */
	@Override
	public String toString() {
		return courseName;
	}
}
