package com.obdera.chinaacc.exam.chuji.ui;

import android.webkit.JavascriptInterface;

import com.obdera.lib.util.ContentCodec;

class ExamView$JavaScriptInterface {
    final ExamView webView;

    ExamView$JavaScriptInterface(ExamView paramExamView) {
        webView = paramExamView;
    }

    /**
     * Bridge calls run off the UI thread, so the work is posted to the view's handler.
     */
    @JavascriptInterface
    public void clickOnAndroid() {
        webView.handler.post(new ClickRunnable(this));
    }

    /**
     * Returns an empty string if decoding throws.
     */
    @JavascriptInterface
    public String unescape(String paramString) {
        String str = "";
        try {
            str = ContentCodec.unescape(paramString);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return str;
    }
}
