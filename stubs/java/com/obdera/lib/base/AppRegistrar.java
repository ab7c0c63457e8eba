package com.obdera.lib.base;

import android.content.Context;

/**
 * Stand-in for the maker's com.obdera.lib.base.AppRegistrar (not served): registers the app's
 * key with the library, which sends it with its requests.
 */
public class AppRegistrar {

	private final Context context;

	public AppRegistrar(Context context) {
		this.context = context;
	}

	public void register(String appKey) {
		context.getSharedPreferences("obdera_lib", Context.MODE_PRIVATE).edit().putString("appkey", appKey).commit();
	}
}
