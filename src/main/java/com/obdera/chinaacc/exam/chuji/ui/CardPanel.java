/*
 * A ProgressDialog subclass whose static factory only calls the constructor, adding no behaviour
 * of its own.
 */
package com.obdera.chinaacc.exam.chuji.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载进度框
 */
public class CardPanel extends ProgressDialog {

	public CardPanel(Context context) {
		super(context);
	}

	public static CardPanel create(Context context) {
		return new CardPanel(context);
	}
}
