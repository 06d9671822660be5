package com.solderia.rippleeffectmaker.view.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Tab bar of an editor menu: its children (declared in the layout) are the tabs, and a child's
 * position is its index. A tap highlights the tab and reports it; setSelectedIndex only
 * highlights.
 */
public class UiControlButtons extends LinearLayout implements View.OnClickListener {

    public interface CheckedChangeListener {
        void onCheckedChanged(int index);
    }

    private CheckedChangeListener listener;
    private int selectedIndex = -1;

    public UiControlButtons(Context context) {
        super(context);
    }

    public UiControlButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(this);
        }
        setSelectedIndex(selectedIndex == -1 ? 0 : selectedIndex);
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    @Override
    public void onClick(View view) {
        int index = indexOfChild(view);
        if (index < 0) return;
        setSelectedIndex(index);
        if (listener != null) {
            listener.onCheckedChanged(index);
        }
    }
}
