/*
 * Lists the per-type scores of a graded paper, one text row each, from the QuestionOption items
 * that QuestionDao.saveResult fills with a type name, a question count and a score.
 */
package com.obdera.chinaacc.exam.chuji.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;

import java.util.List;

/**
 * The score of each question type in a graded paper.
 */
public class ResultScoreAdapter extends BaseAdapter {

	private final Context context;
	private final List scores;

	public ResultScoreAdapter(Context context, List scores) {
		this.context = context;
		this.scores = scores;
	}

	@Override
	public int getCount() {
		return scores.size();
	}

	@Override
	public Object getItem(int position) {
		return scores.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		QuestionOption type = (QuestionOption) scores.get(position);
		// getTotal holds the type's question count from the graded JSON, and getScore holds the
		// score string exactly as the server sent it.
		row.setText(type.getText() + "（答" + type.getTotal() + "题）  得分：" + type.getScore());
		row.setTextSize(16);
		row.setTextColor(0xff222222);
		row.setPadding(24, 20, 24, 20);
		return row;
	}
}
