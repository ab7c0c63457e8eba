/*
 * Wraps a WebView that loads a local HTML page and talks to it in both directions. loadContent and
 * loadParent escape text with ContentCodec and call setContent or setParent in the page once
 * pageLoaded is true. Before that, the raw text goes to the handler as message 1 or 2, delayed by
 * 100 ms. Page scripts reach back through the object registered as "js", which posts clicks to the
 * handler and offers unescape.
 */
package com.obdera.chinaacc.exam.chuji.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obdera.lib.util.ContentCodec;

public class ExamView extends WebView {
    public ExamView(Context context) {
        super(context);
        init();
    }

    /**
     * Field initialisers run after super(context) returns but before init() in the constructor
     * body, so handler already exists when init() builds the bridge.
     */
    Handler handler = new ExamHandler(this);
    boolean pageLoaded = false;
    private JavaScriptInterface jsInterface;

    @SuppressLint({ "SetJavaScriptEnabled" })
    public void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setSupportZoom(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setWebViewClient(new ExamWebViewClient(this));
        setWebChromeClient(new ExamChromeClient(this));
        jsInterface = new JavaScriptInterface(this);
        // Only methods marked @JavascriptInterface on jsInterface are reachable from page script,
        // under the global name "js".
        addJavascriptInterface(jsInterface, "js");
        loadUrl("file:///android_asset/ExamView.html");
    }

    public void loadContent(String content) {
        if (pageLoaded) {
            // Escaping first lets arbitrary text sit inside the single-quoted JavaScript string
            // literal built on the next line.
            String escaped = ContentCodec.escape(content);
            loadUrl("javascript:setContent('" + escaped + "')");
        } else {
            // The message carries the unescaped text; escaping happens only on the pageLoaded
            // path.
            Message message = handler.obtainMessage(1, content);
            handler.sendMessageDelayed(message, 100L);
        }
    }

    public void loadParent(String content) {
        if (pageLoaded) {
            String escaped = ContentCodec.escape(content);
            loadUrl("javascript:setParent('" + escaped + "')");
        } else {
            Message message = handler.obtainMessage(2, content);
            handler.sendMessageDelayed(message, 100L);
        }
    }

    static class JavaScriptInterface {
        final ExamView webView;

        JavaScriptInterface(ExamView view) {
            webView = view;
        }

        @JavascriptInterface
        public void clickOnAndroid() {
            // Bridge calls arrive on a WebView background thread, so the work is posted to the
            // handler instead of touching views here.
            webView.handler.post(new ClickRunnable(this));
        }

        @JavascriptInterface
        public String unescape(String text) {
            // Any decoding failure yields an empty string, so the page never receives an
            // exception.
            String str = "";
            try {
                str = ContentCodec.unescape(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return str;
        }
    }
}
