package com.obdera.chinaacc.exam.chuji.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.obdera.chinaacc.exam.chuji.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The exam server's client: posts a form to a path under the server_url setting and reads the
 * JSON object it answers.
 */
public class DataLoader {

	/** Receives the server's answer on the main thread, or null when the request failed. */
	public interface Listener {
		void onResult(JSONObject result);
	}

	private final String baseUrl;

	public DataLoader(Context context) {
		baseUrl = context.getString(R.string.server_url);
	}

	public static Map params(String... keysAndValues) {
		Map params = new HashMap();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	public JSONObject post(String path, Map params) throws IOException, JSONException {
		StringBuilder form = new StringBuilder();
		Iterator it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + path);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * An image of question text, its source taken relative to the server, for Html.fromHtml; null
	 * when it cannot be had. Fetched on a thread of its own, as the main thread may not use the
	 * network.
	 */
	public Drawable loadImage(final String source) {
		FutureTask<Drawable> task = new FutureTask<Drawable>(new Callable<Drawable>() {
			@Override
			public Drawable call() throws Exception {
				InputStream in = new URL(new URL(baseUrl), source).openStream();
				try {
					return Drawable.createFromStream(in, source);
				} finally {
					in.close();
				}
			}
		});
		new Thread(task).start();
		try {
			Drawable image = task.get(5, TimeUnit.SECONDS);
			image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	/** Runs post on a background thread. */
	public void postAsync(final String path, final Map params, final Listener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				JSONObject result = null;
				try {
					result = post(path, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JSONObject answer = result;
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onResult(answer);
					}
				});
			}
		}.start();
	}
}
