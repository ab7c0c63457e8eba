package com.obdera.chinaacc.exam.chuji.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * 试卷答题记录：an unfinished paper the user saved, with the share of questions answered.
 */
public class ExamRecordDao {

	public static void saveRecord(SQLiteDatabase db, String courseId, String paperId,
			String paperName, String percent, String userId) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("paper_id", paperId);
		values.put("course_id", courseId);
		values.put("name", paperName);
		values.put("percent", percent);
		values.put("time", System.currentTimeMillis());
		db.insertWithOnConflict("record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Drops the record of a paper once it is submitted. */
	public static void removeRecord(SQLiteDatabase db, String paperId, String userId) {
		db.delete("record", "paper_id = ? AND user_id = ?", new String[] { paperId, userId });
	}
}
