package com.obdera.chinaacc.exam.chuji.push.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.obdera.chinaacc.exam.chuji.db.ExamDbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The push messages kept in the app's database (table message), unread until the message list
 * shows them.
 */
public class MessageRepository {

	private final ExamDbHelper helper;

	public MessageRepository(Context context) {
		helper = new ExamDbHelper(context);
	}

	/** Stores a message as unread and returns its row id. */
	public long save(String title, String message) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("message", message);
		return helper.getWritableDatabase().insert("message", null, values);
	}

	/** The number of unread messages. */
	public int getMessageCount() {
		return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "message",
				"is_read = ?", new String[] { "0" });
	}

	/** All messages, newest first, each a String[] {title, message}. */
	public List getMessages() {
		List messages = new ArrayList();
		Cursor cursor = helper.getReadableDatabase().query("message",
				new String[] { "title", "message" }, null, null, null, null, "_id DESC");
		while (cursor.moveToNext()) {
			messages.add(new String[] { cursor.getString(0), cursor.getString(1) });
		}
		cursor.close();
		return messages;
	}

	public void markAllRead() {
		ContentValues values = new ContentValues();
		values.put("is_read", 1);
		helper.getWritableDatabase().update("message", values, null, null);
	}
}
