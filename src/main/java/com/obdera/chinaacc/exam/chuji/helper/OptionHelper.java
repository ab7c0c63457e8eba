package com.obdera.chinaacc.exam.chuji.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

	/**
	 * The answers as the exam server takes them: "questionid:LETTERS:seconds" joined by ";", from
	 * a map of question id to chosen option indexes.
	 */
	public static String encodeAnswers(SQLiteDatabase db, Map answerMap) {
		StringBuilder form = new StringBuilder();
		for (Iterator it = answerMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			form.append(form.length() > 0 ? ";" : "").append(entry.getKey()).append(':');
			for (Object index : (List) entry.getValue()) {
				form.append(getOptionName(db, (String) entry.getKey(), (Integer) index));
			}
			form.append(":0");
		}
		return form.toString();
	}
}
