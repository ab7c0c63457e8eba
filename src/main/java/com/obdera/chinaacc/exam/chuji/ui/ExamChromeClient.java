/*
 * Sends each JavaScript console message from the page to LogUtil under the key "ExamView".
 * Returning true marks the message as handled.
 */
package com.obdera.chinaacc.exam.chuji.ui;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.obdera.chinaacc.exam.chuji.util.LogUtil;

/**
 * Passes the ExamView page's console messages to the log.
 */
class ExamChromeClient extends WebChromeClient {

	private final ExamView view;

	ExamChromeClient(ExamView view) {
		this.view = view;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		LogUtil.log("ExamView", message.message());
		return true;
	}
}
