/*
 * Creates the whole schema in one pass, at version 1, in the file exam.db; QuestionDao and
 * ExamRecordDao write and read these tables.
 */
package com.obdera.chinaacc.exam.chuji.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: courses, chapters and points, papers and their passages, questions and
 * options, the user's marks and answers, paper records, and graded results.
 */
public class ExamDbHelper extends SQLiteOpenHelper {

	public ExamDbHelper(Context context) {
		super(context, "exam.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE course (course_id TEXT PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE chapter (chapter_id TEXT PRIMARY KEY, course_id TEXT, name TEXT, seq INTEGER)");
		// types holds the point's question type ids wrapped in commas, such as ",1,2,", so that a
		// LIKE '%,2,%' test matches one whole id only.
		db.execSQL("CREATE TABLE point (point_id TEXT PRIMARY KEY, chapter_id TEXT, name TEXT, seq INTEGER, total INTEGER, types TEXT)");
		db.execSQL("CREATE TABLE paper (paper_id TEXT PRIMARY KEY, paper_view_id TEXT, name TEXT, flag_center TEXT, course_id TEXT)");
		db.execSQL("CREATE TABLE passage (paper_id TEXT, texture_id TEXT, title TEXT, content TEXT, seq INTEGER, PRIMARY KEY (paper_id, texture_id))");
		// parent_id links a question to the case material it hangs under; the seq column keeps the
		// server's order for later ORDER BY reads.
		db.execSQL("CREATE TABLE question (question_id TEXT PRIMARY KEY, parent_id TEXT, type_id INTEGER, content TEXT, answer TEXT, analysis TEXT, point_id TEXT, paper_id TEXT, texture_id TEXT, seq INTEGER, average_time TEXT)");
		db.execSQL("CREATE TABLE question_option (question_id TEXT, idx INTEGER, letter TEXT, text TEXT, PRIMARY KEY (question_id, idx))");
		db.execSQL("CREATE TABLE mark (question_id TEXT, user_id TEXT, PRIMARY KEY (question_id, user_id))");
		// Holds one answer per user and question; synced stays 0 until the answer is marked as
		// uploaded.
		db.execSQL("CREATE TABLE answer (user_id TEXT, question_id TEXT, user_answer TEXT, is_right INTEGER, spend_time INTEGER, synced INTEGER DEFAULT 0, PRIMARY KEY (user_id, question_id))");
		db.execSQL("CREATE TABLE record (user_id TEXT, paper_id TEXT, course_id TEXT, name TEXT, percent TEXT, time INTEGER, PRIMARY KEY (user_id, paper_id))");
		// Graded results are keyed by the paper score id, so each grading of a paper keeps its own
		// rows.
		db.execSQL("CREATE TABLE result (paper_score_id TEXT, question_id TEXT, type_id INTEGER, is_right INTEGER, spend_time TEXT, user_answer TEXT, PRIMARY KEY (paper_score_id, question_id))");
		db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY, title TEXT, message TEXT, is_read INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
