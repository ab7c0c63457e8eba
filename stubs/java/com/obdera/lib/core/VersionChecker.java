package com.obdera.lib.core;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the maker's com.obdera.lib.core.VersionChecker (not served): asks the server for
 * its current version and tells the handler: message 1, obj the version, or null when the server
 * cannot be reached.
 */
public class VersionChecker {

	private final Context context;
	private final Handler handler;

	public VersionChecker(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void check() {
		new Thread() {
			@Override
			public void run() {
				String version = null;
				try {
					version = new JSONObject(post(context, "version", "")).getString("version");
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.obtainMessage(1, version).sendToTarget();
			}
		}.start();
	}

	/** Posts a form, with the registered app key, to the server the library was set up with. */
	static String post(Context context, String path, String form) throws IOException {
		String appKey = context.getSharedPreferences("obdera_lib", Context.MODE_PRIVATE).getString("appkey", "");
		HttpURLConnection conn = (HttpURLConnection) new URL(
				context.getSharedPreferences("obdera_lib", Context.MODE_PRIVATE).getString("server", "") + path).openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.getOutputStream().write(("appkey=" + URLEncoder.encode(appKey, "UTF-8") + form).getBytes("UTF-8"));
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
