package com.obdera.chinaacc.exam.chuji.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.exam.chuji.entity.ExamRecord;

import java.util.ArrayList;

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

	/** The user's unfinished papers of the course, latest first, as records of state -1. */
	public static ArrayList<ExamRecord> getRecords(SQLiteDatabase db, String courseId, String userId) {
		ArrayList<ExamRecord> records = new ArrayList<ExamRecord>();
		Cursor c = db.rawQuery("SELECT paper_id, name, percent FROM record WHERE course_id = ? AND user_id = ? ORDER BY time DESC",
				new String[] { courseId, userId });
		while (c.moveToNext()) {
			records.add(new ExamRecord(c.getString(0), null, c.getString(1),
					"未完成，已答 " + Math.round(Float.parseFloat(c.getString(2))) + "%", -1));
		}
		c.close();
		return records;
	}
}
