/*
 * Builds the practice answer card's cells: the cell at a position shows that position plus one and
 * takes its colour from the question id's entry in the correct-answers map.
 */
package com.obdera.chinaacc.exam.chuji.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The practice answer card: a numbered cell per question id, coloured right (green), wrong (red)
 * or not done (grey).
 */
public class ExerciseCardAdapter extends BaseAdapter {

	private final Context context;
	private final List questionIds;
	private final Map correctAnswers;

	/** correctAnswers: question id to Boolean, for the answered questions. */
	public ExerciseCardAdapter(Context context, List questionIds, Map correctAnswers) {
		this.context = context;
		this.questionIds = questionIds;
		this.correctAnswers = correctAnswers;
	}

	@Override
	public int getCount() {
		return questionIds.size();
	}

	@Override
	public Object getItem(int position) {
		return questionIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused only when it is a TextView; every property is set again below,
		// so a reused cell never keeps an earlier question's number or colour.
		TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		Object right = correctAnswers.get(questionIds.get(position));
		cell.setText(String.valueOf(position + 1));
		cell.setGravity(Gravity.CENTER);
		cell.setPadding(0, 24, 0, 24);
		cell.setTextColor(Color.WHITE);
		// No entry means not yet answered (grey); otherwise the Boolean picks green for true and
		// red for false.
		cell.setBackgroundColor(right == null ? 0xff9e9e9e : (Boolean) right ? 0xff2e7d32 : 0xffc62828);
		return cell;
	}
}
