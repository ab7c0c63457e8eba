package com.obdera.lib.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Stand-in for the maker's com.obdera.lib.core.AccountDataCleaner (not served): after an account
 * switch, removes what the previous account left on the device: the saved answer files written
 * before the switch, and the rows of the app's records, answers, marks, results and messages.
 */
public class AccountDataCleaner {

	private static final String[] TABLES = { "record", "answer", "mark", "result", "message" };

	private final Context context;

	public AccountDataCleaner(Context context) {
		this.context = context;
	}

	public void clean(long switchTime) {
		File[] files = context.getFilesDir().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().endsWith(".txt") && files[i].lastModified() <= switchTime) {
				files[i].delete();
			}
		}
		for (String name : context.databaseList()) {
			if (name.endsWith(".db")) {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null,
						SQLiteDatabase.OPEN_READWRITE);
				for (String table : TABLES) {
					Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
							new String[] { table });
					if (c.moveToFirst()) {
						db.delete(table, null, null);
					}
					c.close();
				}
				db.close();
			}
		}
	}
}
