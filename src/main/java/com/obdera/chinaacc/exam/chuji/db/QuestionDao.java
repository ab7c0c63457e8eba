/*
 * Stores what the exam server sends in ExamDbHelper's tables and reads it back as entities for the
 * screens. Each method opens the database from the helper and closes it before it returns, so no
 * connection is held between calls. Most writes use CONFLICT_REPLACE, so downloading the same data
 * again overwrites rows by their primary key. Counts and id lists are derived in SQL: a point's
 * answered count joins answer to question, and a passage's ids skip the questions that other
 * questions hang under.
 */
package com.obdera.chinaacc.exam.chuji.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.exam.chuji.bean.AnswerRecord;
import com.obdera.chinaacc.exam.chuji.entity.Paper;
import com.obdera.chinaacc.exam.chuji.entity.PassageItem;
import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.entity.QuestionResult;
import com.obdera.chinaacc.exam.chuji.entity.ResultSummary;
import com.obdera.chinaacc.exam.chuji.entity.SiteCourse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores what the exam server sends (courses, papers, passages, questions, graded results) and
 * the user's marks, and reads them back for the screens.
 */
public class QuestionDao {

	/**
	 * Created once per dao; every method gets its database from it.
	 */
	private final ExamDbHelper helper;

	public QuestionDao(Context context) {
		helper = new ExamDbHelper(context);
	}

	/**
	 * Stores the questions (server JSON) with their options and returns their ids in order.
	 */
	public ArrayList<String> saveQuestions(JSONArray questions) {
		ArrayList<String> ids = new ArrayList<String>();
		SQLiteDatabase db = helper.getWritableDatabase();
		// All questions and their options commit together; an exception thrown before
		// setTransactionSuccessful makes endTransaction roll the whole batch back.
		db.beginTransaction();
		try {
			for (int i = 0; i < questions.length(); i++) {
				JSONObject q = questions.optJSONObject(i);
				String id = q.optString("questionid");
				ContentValues values = new ContentValues();
				values.put("question_id", id);
				// parentid defaults to "0" when it is absent; a question counts as case material
				// only when another row's parent_id equals its id.
				values.put("parent_id", q.optString("parentid", "0"));
				values.put("type_id", q.optInt("typeid"));
				values.put("content", q.optString("content"));
				values.put("answer", q.optString("answer"));
				values.put("analysis", q.optString("analysis"));
				values.put("point_id", q.optString("pointid"));
				values.put("paper_id", q.optString("paperid"));
				values.put("texture_id", q.optString("textureid"));
				// seq is the index in this array, so passage order follows the server order of the
				// batch that last stored the question.
				values.put("seq", i);
				values.put("average_time", q.optString("averagetime", "0"));
				db.insertWithOnConflict("question", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				// Old options are deleted first, because a plain insert would fail on an existing
				// (question_id, idx) key and a shorter option list would otherwise leave extra
				// rows behind.
				db.delete("question_option", "question_id = ?", new String[] { id });
				JSONArray options = q.optJSONArray("options");
				// A question without an options array is stored with no options.
				for (int j = 0; options != null && j < options.length(); j++) {
					ContentValues option = new ContentValues();
					option.put("question_id", id);
					option.put("idx", j);
					option.put("letter", options.optJSONObject(j).optString("letter"));
					option.put("text", options.optJSONObject(j).optString("text"));
					db.insert("question_option", null, option);
				}
				// Ids are returned in array order for every question, including parents and
				// children.
				ids.add(id);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		return ids;
	}

	/** The question with its options, or null. */
	public Question getQuestion(String questionId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Question question = null;
		Cursor c = db.rawQuery("SELECT parent_id, type_id, content, answer, analysis, point_id, average_time"
				+ " FROM question WHERE question_id = ?", new String[] { questionId });
		// An unknown id returns null; options are read ORDER BY idx, so their list positions
		// follow the server's option order.
		if (c.moveToFirst()) {
			question = new Question(questionId, c.getString(0), c.getInt(1), c.getString(2),
					c.getString(3), c.getString(4));
			question.setPointId(c.getString(5));
			question.setAverageTime(c.getString(6));
			List<QuestionOption> options = new ArrayList<QuestionOption>();
			Cursor o = db.rawQuery("SELECT letter, text FROM question_option WHERE question_id = ? ORDER BY idx",
					new String[] { questionId });
			while (o.moveToNext()) {
				options.add(new QuestionOption(questionId, o.getString(0), o.getString(1)));
			}
			o.close();
			question.setOptions(options);
		}
		c.close();
		db.close();
		return question;
	}

	public boolean getMark(String questionId, String userId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT 1 FROM mark WHERE question_id = ? AND user_id = ?",
				new String[] { questionId, userId });
		// moveToFirst is true exactly when a matching row exists.
		boolean marked = c.moveToFirst();
		c.close();
		db.close();
		return marked;
	}

	public void setMark(String questionId, String userId, boolean mark) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (mark) {
			ContentValues values = new ContentValues();
			values.put("question_id", questionId);
			values.put("user_id", userId);
			// CONFLICT_IGNORE lets a question be marked twice without an error and leaves a single
			// row.
			db.insertWithOnConflict("mark", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		} else {
			// Unmarking a question that is not marked deletes nothing.
			db.delete("mark", "question_id = ? AND user_id = ?", new String[] { questionId, userId });
		}
		db.close();
	}

	/** Keeps the user's answer to a practice question until it reaches the server. */
	public void saveAnswer(String userId, String questionId, String userAnswer, boolean right,
			long spendTime) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("question_id", questionId);
		values.put("user_answer", userAnswer);
		values.put("is_right", right ? 1 : 0);
		values.put("spend_time", spendTime);
		// synced goes back to 0 on every save, so an answer changed after upload is picked up
		// again; the replace on (user_id, question_id) keeps only the latest answer.
		values.put("synced", 0);
		db.insertWithOnConflict("answer", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	/** The user's practice answers not yet on the server, as questions with the answer set. */
	public ArrayList<Question> getUnsyncedAnswers(String userId) {
		ArrayList<Question> answers = new ArrayList<Question>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT question_id, user_answer, spend_time FROM answer WHERE user_id = ? AND synced = 0",
				new String[] { userId });
		while (c.moveToNext()) {
			// Only the id, the user answer and the spend time are filled in; the other fields get
			// fixed empty values.
			Question q = new Question(c.getString(0), "0", 0, "", "", "");
			q.setUserAnswer(c.getString(1));
			q.setSpendTime(c.getLong(2));
			answers.add(q);
		}
		c.close();
		db.close();
		return answers;
	}

	public void markSynced(String userId, List<Question> answers) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("synced", 1);
		// One update per question; a question with no answer row changes nothing.
		for (Question q : answers) {
			db.update("answer", values, "user_id = ? AND question_id = ?", new String[] { userId, q.getQuestionId() });
		}
		db.close();
	}

	/** Stores the courses (server JSON) and returns them. */
	public ArrayList<SiteCourse> saveCourses(JSONArray courses) {
		ArrayList<SiteCourse> list = new ArrayList<SiteCourse>();
		SQLiteDatabase db = helper.getWritableDatabase();
		// No transaction is used here, so each insert commits on its own.
		for (int i = 0; i < courses.length(); i++) {
			SiteCourse course = new SiteCourse(courses.optJSONObject(i).optString("courseid"),
					courses.optJSONObject(i).optString("coursename"));
			ContentValues values = new ContentValues();
			values.put("course_id", course.getSiteCourseId());
			values.put("name", course.getCourseName());
			db.insertWithOnConflict("course", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			list.add(course);
		}
		db.close();
		return list;
	}

	public ArrayList<SiteCourse> getCourseList() {
		ArrayList<SiteCourse> courses = new ArrayList<SiteCourse>();
		SQLiteDatabase db = helper.getReadableDatabase();
		// Ordered as text, so the course id "10" sorts before "9".
		Cursor c = db.rawQuery("SELECT course_id, name FROM course ORDER BY course_id", null);
		while (c.moveToNext()) {
			courses.add(new SiteCourse(c.getString(0), c.getString(1)));
		}
		c.close();
		db.close();
		return courses;
	}

	public SiteCourse getSiteCourse(String courseId) {
		// Reads the whole course table and scans it; returns null when no course matches.
		for (SiteCourse course : getCourseList()) {
			if (course.getSiteCourseId().equals(courseId)) {
				return course;
			}
		}
		return null;
	}

	/**
	 * Replaces the stored chapters and points with the course's (server JSON); a point keeps its
	 * question count and its question types as ",1,2,".
	 */
	public void saveChapters(String courseId, JSONArray chapters) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Both deletes have no where clause, so the chapters and points of every course are
		// cleared and only this course's rows remain.
		db.delete("chapter", null, null);
		db.delete("point", null, null);
		// seq runs across chapters: if chapter 0 has three points numbered 0 to 2, chapter 1's
		// first point gets 3, so ORDER BY seq keeps chapter order.
		for (int i = 0, seq = 0; i < chapters.length(); i++) {
			JSONObject ch = chapters.optJSONObject(i);
			ContentValues values = new ContentValues();
			values.put("chapter_id", ch.optString("chapterid"));
			values.put("course_id", courseId);
			values.put("name", ch.optString("name"));
			values.put("seq", i);
			db.insert("chapter", null, values);
			JSONArray points = ch.optJSONArray("points");
			for (int j = 0; j < points.length(); j++, seq++) {
				JSONObject p = points.optJSONObject(j);
				ContentValues point = new ContentValues();
				point.put("point_id", p.optString("pointid"));
				point.put("chapter_id", ch.optString("chapterid"));
				point.put("name", p.optString("name"));
				point.put("seq", seq);
				point.put("total", p.optInt("total"));
				// With types [1,21], the JSON text "[1,21]" becomes ",1,21,", which LIKE "%,1,%"
				// matches and "%,2,%" does not.
				point.put("types", p.optJSONArray("types").toString().replace('[', ',').replace(']', ','));
				db.insert("point", null, point);
			}
		}
		db.close();
	}

	/** The course's chapters in order, as groups (id, name). */
	public ArrayList<QuestionOption> getChapters(String courseId) {
		ArrayList<QuestionOption> chapters = new ArrayList<QuestionOption>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT chapter_id, name FROM chapter WHERE course_id = ? ORDER BY seq",
				new String[] { courseId });
		while (c.moveToNext()) {
			// Chapters reuse QuestionOption, with the chapter id, an empty letter and the chapter
			// name.
			chapters.add(new QuestionOption(c.getString(0), "", c.getString(1)));
		}
		c.close();
		db.close();
		return chapters;
	}

	public ArrayList<QuestionOption> getPoints(String chapterId, String userId) {
		return points("p.chapter_id = ?", userId, chapterId);
	}

	/** The points holding single choice questions; likewise multiple (2) and indefinite (21). */
	public ArrayList<QuestionOption> getSingleTypeItems(String userId) {
		// A point that holds several types shows up in each of these lists.
		return points("p.types LIKE ?", userId, "%,1,%");
	}

	public ArrayList<QuestionOption> getMultiTypeItems(String userId) {
		return points("p.types LIKE ?", userId, "%,2,%");
	}

	public ArrayList<QuestionOption> getAnalyzeTypeItems(String userId) {
		return points("p.types LIKE ?", userId, "%,21,%");
	}

	/**
	 * Points in order, each with its question count as total and, as done, the stored questions of
	 * the point the user has answered.
	 */
	private ArrayList<QuestionOption> points(String where, String userId, String arg) {
		ArrayList<QuestionOption> points = new ArrayList<QuestionOption>();
		SQLiteDatabase db = helper.getReadableDatabase();
		// The correlated subquery counts this user's answer rows whose stored question has the
		// point's id; total comes from the server instead. userId binds the subquery's placeholder
		// first, so where must hold exactly one placeholder, which arg fills.
		Cursor c = db.rawQuery("SELECT p.point_id, p.name, p.total, (SELECT COUNT(*) FROM answer a"
				+ " JOIN question q ON q.question_id = a.question_id WHERE a.user_id = ? AND q.point_id = p.point_id)"
				+ " FROM point p WHERE " + where + " ORDER BY p.seq", new String[] { userId, arg });
		while (c.moveToNext()) {
			QuestionOption point = new QuestionOption(c.getString(0), "", c.getString(1));
			point.setTotal(c.getInt(2));
			point.setDone(c.getInt(3));
			points.add(point);
		}
		c.close();
		db.close();
		return points;
	}

	/** Stores the course's papers (server JSON) and returns them in order. */
	public ArrayList<Paper> savePapers(String courseId, JSONArray papers) {
		ArrayList<Paper> list = new ArrayList<Paper>();
		SQLiteDatabase db = helper.getWritableDatabase();
		for (int i = 0; i < papers.length(); i++) {
			JSONObject p = papers.optJSONObject(i);
			Paper paper = new Paper(p.optString("paperid"), p.optString("paperviewid"),
					p.optString("papername"), p.optString("flagcenter"));
			ContentValues values = new ContentValues();
			values.put("paper_id", paper.getPaperId());
			values.put("paper_view_id", paper.getPaperViewId());
			values.put("name", paper.getPaperName());
			values.put("flag_center", paper.getFlagCenter());
			values.put("course_id", courseId);
			// Replacing by paper_id updates a paper's view id, name and flag when it is downloaded
			// again.
			db.insertWithOnConflict("paper", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			list.add(paper);
		}
		db.close();
		return list;
	}

	/** The paper by the id its records keep, its paper view id. */
	public Paper getPaper(String paperViewId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT paper_id, name, flag_center FROM paper WHERE paper_view_id = ?",
				new String[] { paperViewId });
		// Returns null when no paper has this view id, and the first row when several share it.
		Paper paper = c.moveToFirst() ? new Paper(c.getString(0), paperViewId, c.getString(1), c.getString(2)) : null;
		c.close();
		db.close();
		return paper;
	}

	/** Stores a paper's passages (server JSON). */
	public void savePassages(String paperId, JSONArray passages) {
		SQLiteDatabase db = helper.getWritableDatabase();
		for (int i = 0; i < passages.length(); i++) {
			JSONObject p = passages.optJSONObject(i);
			ContentValues values = new ContentValues();
			values.put("paper_id", paperId);
			values.put("texture_id", p.optString("textureid"));
			values.put("title", p.optString("title"));
			values.put("content", p.optString("content"));
			// seq follows the array order; the (paper_id, texture_id) key makes a re-download
			// replace the passage.
			values.put("seq", i);
			db.insertWithOnConflict("passage", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		db.close();
	}

	public ArrayList<PassageItem> getPassages(String paperId) {
		ArrayList<PassageItem> passages = new ArrayList<PassageItem>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT texture_id, title, content FROM passage WHERE paper_id = ? ORDER BY seq",
				new String[] { paperId });
		while (c.moveToNext()) {
			passages.add(new PassageItem(c.getString(0), c.getString(1), c.getString(2)));
		}
		c.close();
		db.close();
		return passages;
	}

	/** The ids of a passage's questions in the paper, in order, without the case material they hang under. */
	public ArrayList<String> getQuestionIds(String paperId, String textureId) {
		// NOT EXISTS drops any question that another question names as its parent, while the
		// children under it stay in the list.
		return ids("SELECT question_id FROM question q WHERE paper_id = ? AND texture_id = ?"
				+ " AND NOT EXISTS (SELECT 1 FROM question c WHERE c.parent_id = q.question_id) ORDER BY seq",
				paperId, textureId);
	}

	/**
	 * Stores a graded paper (server JSON) under its paper score id and returns it as an
	 * AnswerRecord.
	 */
	public AnswerRecord saveResult(JSONObject graded) {
		String paperScoreId = graded.optString("paperscoreid");
		ResultSummary summary = new ResultSummary(graded.optString("score"), graded.optString("papername"),
				graded.optInt("right"), graded.optInt("wrong"), graded.optString("time"));
		JSONArray types = graded.optJSONArray("types");
		// When types is missing, the summary has no type scores.
		for (int i = 0; types != null && i < types.length(); i++) {
			JSONObject t = types.optJSONObject(i);
			QuestionOption type = new QuestionOption(t.optString("typeid"), "", t.optString("name"));
			// typeid is read twice, once as the string id and once as the int type id.
			type.setTypeId(t.optInt("typeid"));
			type.setScore(t.optString("score"));
			// count goes into total, which ResultScoreAdapter shows as the number of questions
			// answered.
			type.setTotal(t.optInt("count"));
			summary.getTypeScores().add(type);
		}
		AnswerRecord record = new AnswerRecord(paperScoreId, summary);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Results are written one by one with no transaction; the summary above is built before
		// the database is opened.
		JSONArray results = graded.optJSONArray("results");
		for (int i = 0; results != null && i < results.length(); i++) {
			JSONObject r = results.optJSONObject(i);
			QuestionResult result = new QuestionResult(r.optString("questionid"), r.optInt("isright"),
					r.optString("spendtime"), r.optString("useranswer"));
			ContentValues values = new ContentValues();
			values.put("paper_score_id", paperScoreId);
			values.put("question_id", result.getQuestionId());
			values.put("type_id", r.optInt("typeid"));
			values.put("is_right", result.getIsRight());
			values.put("spend_time", result.getSpendTime());
			values.put("user_answer", result.getUserAnswer());
			db.insertWithOnConflict("result", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			// The same QuestionResult goes into optionMap, where CardGridAdapter looks up
			// getIsRight to colour each cell; a question listed twice keeps its last entry.
			record.getOptionMap().put(result.getQuestionId(), result);
		}
		db.close();
		return record;
	}

	/** The graded questions of one type in a paper score. */
	public ArrayList<String> getResultQuestionIds(String paperScoreId, int typeId) {
		// rowid follows insertion, so ids come back in the order of the graded results array as it
		// was last stored.
		return ids("SELECT question_id FROM result WHERE paper_score_id = ? AND type_id = ? ORDER BY rowid",
				paperScoreId, String.valueOf(typeId));
	}

	public QuestionResult getQuestionResult(String paperScoreId, String questionId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT is_right, spend_time, user_answer FROM result"
				+ " WHERE paper_score_id = ? AND question_id = ?", new String[] { paperScoreId, questionId });
		// Returns null when the question has no row under this paper score.
		QuestionResult result = c.moveToFirst()
				? new QuestionResult(questionId, c.getInt(0), c.getString(1), c.getString(2)) : null;
		c.close();
		db.close();
		return result;
	}

	/**
	 * Runs a query whose arguments bind in order and collects the first column of each row as a
	 * string.
	 */
	private ArrayList<String> ids(String sql, String... args) {
		ArrayList<String> ids = new ArrayList<String>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		db.close();
		return ids;
	}
}
