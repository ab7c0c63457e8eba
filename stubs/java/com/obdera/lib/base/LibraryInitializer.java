package com.obdera.lib.base;

import android.content.Context;

/**
 * Stand-in for the maker's library start-up com.obdera.lib.base.LibraryInitializer (not
 * served): keeps the app's server address (its "server_url" string) for the library's requests.
 */
public class LibraryInitializer {

	private final Context context;

	public LibraryInitializer(Context context) {
		this.context = context;
	}

	public void init() {
		int id = context.getResources().getIdentifier("server_url", "string", context.getPackageName());
		context.getSharedPreferences("obdera_lib", Context.MODE_PRIVATE).edit().putString("server", context.getString(id)).commit();
	}
}
