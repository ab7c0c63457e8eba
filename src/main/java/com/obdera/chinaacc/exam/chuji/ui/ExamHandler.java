package com.obdera.chinaacc.exam.chuji.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Re-queues content for an ExamView until its page has loaded: message 1 is content, 2 a parent
 * stem.
 */
class ExamHandler extends Handler {

	private final ExamView view;

	ExamHandler(ExamView view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			view.loadContent((String) msg.obj);
		} else if (msg.what == 2) {
			view.loadParent((String) msg.obj);
		}
	}
}
