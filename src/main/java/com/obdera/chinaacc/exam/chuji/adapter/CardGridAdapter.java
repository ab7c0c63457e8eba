package com.obdera.chinaacc.exam.chuji.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.bean.AnswerRecord;
import com.obdera.chinaacc.exam.chuji.entity.PassageItem;
import com.obdera.chinaacc.exam.chuji.entity.QuestionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An answer card grouped by passage (one row a passage, its questions' numbers as cells), or as
 * one group when there are no passages. With flag "result" a cell shows the graded answer (green
 * right, red wrong); otherwise answered cells are blue, and a tap returns to that question
 * (result 2000 with "questionid").
 */
public class CardGridAdapter extends BaseAdapter {

	private static final int PER_ROW = 5;

	private final List groups;
	private final Map groupQuestions;
	private final Map answerMap;
	private final Context context;
	private final String flag;
	private final AnswerRecord record;
	private final List questionIds;

	/**
	 * groups: the paper's PassageItems, or null; groupQuestions: texture id to question ids;
	 * answerMap: question id to chosen option indexes; questionBeans: question id to Question.
	 */
	public CardGridAdapter(List groups, Map groupQuestions, Map answerMap, Context context,
			String flag, AnswerRecord record, List questionIds, Map questionBeans) {
		this.groups = groups;
		this.groupQuestions = groupQuestions;
		this.answerMap = answerMap;
		this.context = context;
		this.flag = flag;
		this.record = record;
		this.questionIds = questionIds;
	}

	@Override
	public int getCount() {
		return groups == null ? 1 : groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups == null ? null : groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout group = new LinearLayout(context);
		group.setOrientation(LinearLayout.VERTICAL);
		group.setPadding(16, 16, 16, 16);
		TextView title = new TextView(context);
		title.setTextColor(0xff0095e7);
		group.addView(title);
		List ids = questionIds;
		if (groups == null) {
			title.setText("全部试题");
		} else {
			PassageItem passage = (PassageItem) groups.get(position);
			title.setText(passage.getTitle());
			ids = groupQuestions.containsKey(passage.getTextureId())
					? (List) groupQuestions.get(passage.getTextureId()) : new ArrayList();
		}
		LinearLayout row = null;
		for (int i = 0; i < ids.size(); i++) {
			if (i % PER_ROW == 0) {
				row = new LinearLayout(context);
				group.addView(row);
			}
			row.addView(cell((String) ids.get(i)), new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		for (int i = ids.size(); i % PER_ROW != 0; i++) {
			row.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
		}
		return group;
	}

	private TextView cell(final String questionId) {
		TextView cell = new TextView(context);
		cell.setText(String.valueOf(questionIds.indexOf(questionId) + 1));
		cell.setGravity(Gravity.CENTER);
		cell.setPadding(0, 20, 0, 20);
		cell.setTextColor(Color.WHITE);
		int colour = 0xff9e9e9e;
		if ("result".equals(flag)) {
			QuestionResult result = (QuestionResult) record.getOptionMap().get(questionId);
			if (result != null) {
				colour = result.getIsRight() == 0 ? 0xffc62828 : 0xff2e7d32;
			}
		} else {
			if (answerMap.containsKey(questionId)) {
				colour = 0xff0095e7;
			}
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("questionid", questionId);
					((Activity) context).setResult(2000, intent);
					((Activity) context).finish();
				}
			});
		}
		cell.setBackgroundColor(colour);
		return cell;
	}
}
