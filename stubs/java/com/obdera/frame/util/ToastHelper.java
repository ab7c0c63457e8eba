package com.obdera.frame.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the maker's toast helper com.obdera.frame.util.ToastHelper (not served): a short
 * toast, and a longer one for hints.
 */
public class ToastHelper {

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showHint(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
