package com.tornelix.gw.components;

import android.content.Context;
import android.util.AttributeSet;

import com.tornelix.gw.structs.NestedListView;

/**
 * A NestedListView that, once expanded, measures all of its rows even when its parent caps the
 * height, so it shows every row inside a scrolling view.
 */
public class ExpandableHeightListView extends NestedListView {

	private boolean expanded = false;

	public ExpandableHeightListView(Context context) {
		super(context);
	}

	public ExpandableHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A height with no real cap lets NestedListView add up every row; ListView first measures
		// them all through one recycled row view per type, as the final actions' total row needs.
		super.onMeasure(widthMeasureSpec, expanded
				? MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST) : heightMeasureSpec);
	}
}
