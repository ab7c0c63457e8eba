package com.obdera.chinaacc.exam.chuji.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.exam.chuji.R;
import com.obdera.chinaacc.exam.chuji.entity.QuestionOption;
import com.obdera.chinaacc.exam.chuji.ui.PointExercPressView;

import java.util.List;

/**
 * Knowledge points in a list, each row with the point's name and its answered share. getInstance
 * gives the type list's one adapter, holding the items last passed.
 */
public class KnowledgeAdapterFactory extends BaseAdapter {

	private static KnowledgeAdapterFactory instance;
	private Context context;
	private List items;

	public KnowledgeAdapterFactory(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	public static KnowledgeAdapterFactory getInstance(Context context, List items) {
		if (instance == null) {
			instance = new KnowledgeAdapterFactory(context, items);
		}
		instance.context = context;
		instance.items = items;
		return instance;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return pointView(context, (QuestionOption) items.get(position), convertView, parent);
	}

	/** A point's row; the ring shows its answered questions of all, the total set first. */
	public static View pointView(Context context, QuestionOption point, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.kw_item_point, parent, false);
		}
		((TextView) row.findViewById(R.id.tv_point_name)).setText(point.getText());
		PointExercPressView press = (PointExercPressView) row.findViewById(R.id.pv_point_press);
		press.setAllProgress(point.getTotal());
		press.setProgress(point.getDone());
		press.setDisplayPercent(true);
		return row;
	}
}
