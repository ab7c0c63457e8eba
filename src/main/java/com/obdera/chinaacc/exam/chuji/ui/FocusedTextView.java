package com.obdera.chinaacc.exam.chuji.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FocusedTextView extends TextView {
    public FocusedTextView(Context paramContext) {
        super(paramContext);
    }

    public FocusedTextView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public FocusedTextView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
    }

    /**
     * TextView runs marquee scrolling only while it reports focus. Always answering true lets it
     * scroll without holding focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
