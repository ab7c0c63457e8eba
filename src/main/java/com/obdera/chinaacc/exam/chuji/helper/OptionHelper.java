package com.obdera.chinaacc.exam.chuji.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 选项工具
 */
public class OptionHelper {

	/** The letter of the question's option at the index, or "" when there is none. */
	public static String getOptionName(SQLiteDatabase db, String questionId, int index) {
		Cursor c = db.rawQuery("SELECT letter FROM question_option WHERE question_id = ? AND idx = ?",
				new String[] { questionId, String.valueOf(index) });
		String letter = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return letter;
	}
}
