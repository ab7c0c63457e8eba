/*
 * Builds a dialog without a title bar and without cancel from dialog_exam, filling in the message
 * and both buttons from the constructor arguments.
 */
package com.obdera.chinaacc.exam.chuji.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.R;

/**
 * A question to the user with two answers.
 */
public class ExamDialog2 extends Dialog {

	public ExamDialog2(Context context, String message, String leftText, View.OnClickListener left,
			String rightText, View.OnClickListener right) {
		super(context);
		// The window feature has to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_exam);
		// The back key cannot close it, so the user has to pick one of the two buttons, and their
		// listeners decide what happens next.
		setCancelable(false);
		((TextView) findViewById(R.id.dialog_message)).setText(message);
		Button leftButton = (Button) findViewById(R.id.dialog_left);
		leftButton.setText(leftText);
		leftButton.setOnClickListener(left);
		Button rightButton = (Button) findViewById(R.id.dialog_right);
		rightButton.setText(rightText);
		rightButton.setOnClickListener(right);
	}
}
