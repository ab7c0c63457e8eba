package com.obdera.chinaacc.exam.chuji.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Marks the ExamView's page loaded, so queued content can go in.
 */
class ExamWebViewClient extends WebViewClient {

	private final ExamView view;

	ExamWebViewClient(ExamView view) {
		this.view = view;
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);
		view.pageLoaded = true;
	}
}
