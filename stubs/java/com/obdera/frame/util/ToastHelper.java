package com.obdera.frame.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the maker's com.obdera.frame.util.ToastHelper (not served): a plain Toast.
 */
public class ToastHelper {

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showHint(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
