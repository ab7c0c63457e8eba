/*
 * Shows stored push messages as an expandable list in which each entry is a String[]: element 0 is
 * the group row and element 1 is the one child row under it. Counts come from the list size, and
 * ids are plain positions. Both row kinds are built by the shared text helper, which reuses a
 * recycled TextView or inflates a platform layout.
 */
package com.obdera.chinaacc.exam.chuji.push.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The message list: each message's title as a group and the message under it. The messages are
 * String[] {title, message}, as MessageRepository.getMessages gives them.
 */
public class MessageAdapter extends BaseExpandableListAdapter {

	private final Context context;
	/**
	 * Raw list whose entries are cast to String[] on each access; the adapter reads this list
	 * directly, so it has to keep that shape.
	 */
	private final List messages;

	public MessageAdapter(Context context, List messages) {
		this.context = context;
		this.messages = messages;
	}

	@Override
	public int getGroupCount() {
		return messages.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child, the message text, so childPosition is 0 in the calls
		// that follow.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return ((String[]) messages.get(groupPosition))[0];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((String[]) messages.get(groupPosition))[1];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions and change whenever the list does, so the list is told not to rely on
		// them.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return text(android.R.layout.simple_expandable_list_item_1, getGroup(groupPosition), convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		return text(android.R.layout.simple_list_item_1, getChild(groupPosition, childPosition), convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Both layouts passed here are platform layouts whose root is a TextView, which is what makes
	 * the cast work for a new or recycled view.
	 */
	private View text(int layout, Object text, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(layout, parent, false));
		view.setText((String) text);
		return view;
	}
}
