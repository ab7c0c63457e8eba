/*
 * Turns a question's options into tappable rows and keeps the answer map in step with the taps.
 * getView highlights a row when its position is in the list stored under the question id; choose
 * edits that list, redraws the rows and, for the single-answer types, moves the pager one page on
 * through the handler.
 */
package com.obdera.chinaacc.exam.chuji.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.entity.Question;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A question's options to answer. A tap records the option's index in the answer map under the
 * question id: single choice and true/false keep one index and move on to the next question,
 * the other types keep several, in option order.
 */
public class OptionAdapter extends BaseAdapter {

	private final Context context;
	private final Question question;
	private final Map answerMap;
	private final ViewPager pager;
	private final Handler handler;

	public OptionAdapter(Context context, Question question, Map answerMap, ViewPager pager,
			Handler handler) {
		this.context = context;
		this.question = question;
		this.answerMap = answerMap;
		this.pager = pager;
		this.handler = handler;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		QuestionOption option = question.getOptions().get(position);
		List chosen = (List) answerMap.get(question.getQuestionId());
		row.setText(option.getLetter() + ". " + option.getText());
		row.setTextSize(16);
		row.setPadding(24, 20, 24, 20);
		row.setTextColor(0xff222222);
		// contains(position) boxes the int, so it matches the Integer indexes that choose stores.
		row.setBackgroundColor(chosen != null && chosen.contains(position) ? 0xffbfe3fa : Color.TRANSPARENT);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(position);
			}
		});
		return row;
	}

	private boolean isSingle() {
		// Type ids 1 and 3 keep one index; every other type id toggles indexes in a list.
		return question.getTypeId() == 1 || question.getTypeId() == 3;
	}

	/** Records a tap on the option at the index. */
	public void choose(int index) {
		String id = question.getQuestionId();
		List chosen = answerMap.containsKey(id) ? (List) answerMap.get(id) : new ArrayList();
		if (isSingle()) {
			// A fresh one-element list replaces any earlier choice, so tapping the chosen option
			// again keeps it chosen rather than clearing it.
			chosen = new ArrayList();
			chosen.add(index);
		} else if (chosen.contains(index)) {
			// Removes by value, not by position: with chosen [0, 2], a tap on 2 leaves [0], where
			// remove(int) would treat 2 as a position.
			chosen.remove(Integer.valueOf(index));
		} else {
			chosen.add(index);
			// Sorting keeps the indexes in option order: [2] followed by a tap on 0 becomes [0,
			// 2].
			Collections.sort(chosen);
		}
		// A multi-answer list emptied by untapping drops the key, so CardGridAdapter's containsKey
		// test stops showing the question as answered.
		if (chosen.isEmpty()) {
			answerMap.remove(id);
		} else {
			answerMap.put(id, chosen);
		}
		notifyDataSetChanged();
		if (isSingle()) {
			// The page change runs 300 ms after the tap, once the redraw above has been requested.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					pager.setCurrentItem(pager.getCurrentItem() + 1, true);
				}
			}, 300);
		}
	}
}
