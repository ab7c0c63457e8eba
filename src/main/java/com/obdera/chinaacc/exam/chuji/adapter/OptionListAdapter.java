/*
 * Colours a graded question's options by comparing each option letter with the correct answer
 * string and with the user's answer string; it only reads the question and sets no tap handling.
 */
package com.obdera.chinaacc.exam.chuji.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;

/**
 * A reviewed question's options: the right ones green, the user's wrong choices red, and the
 * user's choices on a tinted background.
 */
public class OptionListAdapter extends BaseAdapter {

	private final Context context;
	private final Question question;

	public OptionListAdapter(Context context, Question question) {
		this.context = context;
		this.question = question;
	}

	@Override
	public int getCount() {
		return question.getOptions().size();
	}

	@Override
	public Object getItem(int position) {
		return question.getOptions().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		QuestionOption option = question.getOptions().get(position);
		// A substring test: with the answer "AC", both option A and option C count as right.
		boolean right = question.getAnswer().contains(option.getLetter());
		boolean chosen = question.getUserAnswer() != null && question.getUserAnswer().contains(option.getLetter());
		row.setText(option.getLetter() + ". " + option.getText());
		row.setTextSize(16);
		row.setPadding(24, 20, 24, 20);
		// The text is green for any right option, whether chosen or not, red for a wrong choice
		// and dark otherwise; the background tint marks only the user's choices, light green where
		// the choice was right and light red where it was wrong.
		row.setTextColor(right ? 0xff2e7d32 : chosen ? 0xffc62828 : 0xff222222);
		row.setBackgroundColor(!chosen ? Color.TRANSPARENT : right ? 0xffdcedc8 : 0xffffebee);
		return row;
	}
}
