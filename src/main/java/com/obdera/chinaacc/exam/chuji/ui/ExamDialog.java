package com.obdera.chinaacc.exam.chuji.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog of the exam screens; they only dismiss it.
 */
public class ExamDialog extends Dialog {

	public ExamDialog(Context context) {
		super(context);
	}
}
