package com.obdera.chinaacc.exam.chuji.ui;

/**
 * A tap the page reports through the bridge, handed to the ExamView's click listener.
 */
class ClickRunnable implements Runnable {

	private final ExamView.JavaScriptInterface bridge;

	ClickRunnable(ExamView.JavaScriptInterface bridge) {
		this.bridge = bridge;
	}

	@Override
	public void run() {
		bridge.webView.performClick();
	}
}
