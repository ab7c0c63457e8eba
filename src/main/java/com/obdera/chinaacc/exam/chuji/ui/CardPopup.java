package com.obdera.chinaacc.exam.chuji.ui;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * A popup of the exam screens; they only hold it.
 */
public class CardPopup extends PopupWindow {

	public CardPopup(Context context) {
		super(context);
	}
}
