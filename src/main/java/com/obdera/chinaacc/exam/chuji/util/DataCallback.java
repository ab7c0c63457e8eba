package com.obdera.chinaacc.exam.chuji.util;

/**
 * One piece of a screen's work (loading, submitting, reacting to a result), run through
 * {@link #execute()}.
 */
public interface DataCallback {

	void execute();
}
