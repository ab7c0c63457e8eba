package com.obdera.chinaacc.exam.chuji.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.entity.ExamRecord;

import java.util.List;

/**
 * The history's paper records, a row each with the paper's name and its state. One adapter
 * serves the screen it was made for, so getInstance hands back the adapter its list shows.
 */
public class HistoryRecordAdapter extends BaseAdapter {

	private static HistoryRecordAdapter instance;

	private final Context context;
	private List records;

	private HistoryRecordAdapter(Context context) {
		this.context = context;
	}

	/** The adapter of this screen (a new one for another screen), now over records. */
	public static HistoryRecordAdapter getInstance(Context context, List records) {
		if (instance == null || instance.context != context) {
			instance = new HistoryRecordAdapter(context);
		}
		instance.records = records;
		return instance;
	}

	@Override
	public int getCount() {
		return records == null ? 0 : records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: View.inflate(context, android.R.layout.simple_list_item_2, null);
		ExamRecord record = (ExamRecord) records.get(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(record.getPaperName());
		((TextView) row.findViewById(android.R.id.text2)).setText(record.getDetail());
		return row;
	}
}
