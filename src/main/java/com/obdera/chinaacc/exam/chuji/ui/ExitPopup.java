/*
 * Full-width popup inflated from popup_exit whose two labels report taps to a single listener,
 * which tells them apart by view id.
 */
package com.obdera.chinaacc.exam.chuji.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obdera.chinaacc.exam.chuji.R;

/**
 * 退出答题弹窗: exit_label_view (save and leave) and continue_label_view (go on answering), both
 * handed to the listener.
 */
public class ExitPopup extends PopupWindow {

	public ExitPopup(Context context, View.OnClickListener listener) {
		// The last argument makes the popup focusable, so it takes key input while it shows.
		super(View.inflate(context, R.layout.popup_exit, null), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Gives the popup a transparent, non-null background; PopupWindow uses the background when
		// handling touches outside it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getContentView().findViewById(R.id.exit_label_view).setOnClickListener(listener);
		getContentView().findViewById(R.id.continue_label_view).setOnClickListener(listener);
	}
}
