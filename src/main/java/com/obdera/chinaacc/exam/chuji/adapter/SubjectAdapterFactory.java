package com.obdera.chinaacc.exam.chuji.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The list of courses (SiteCourse), on the course screen or, light on dark, in the home
 * screen's sliding menu.
 */
public class SubjectAdapterFactory {

	public static BaseAdapter getInstance(Context context, List courses, final boolean inMenu) {
		return new ArrayAdapter(context, android.R.layout.simple_list_item_1, courses) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setTextColor(inMenu ? Color.WHITE : 0xff222222);
				return row;
			}
		};
	}
}
