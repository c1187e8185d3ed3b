/*
 * ListView whose measured height, unless the parent fixes it exactly, is the summed height of its
 * rows and dividers instead of the usual ListView height.
 */
package com.tornelix.gw.structs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NestedListView extends ListView {

	public NestedListView(Context context) {
		super(context);
	}

	public NestedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Runs first so that the width, and under an EXACTLY spec the height too, are already
		// measured.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int overallMeasuredHeight;
		int adapterViewHeight = MeasureSpec.getSize(heightMeasureSpec);
		int adapterViewHeightMode = MeasureSpec.getMode(heightMeasureSpec);

		
		if (adapterViewHeightMode != MeasureSpec.EXACTLY) {
			// A missing or empty adapter leaves the height at 0.
			overallMeasuredHeight = 0;
			ListAdapter adapter = this.getAdapter();

			if (adapter != null && !adapter.isEmpty()) {
				// only the first 99 rows are measured
				int i;
				// Each row is built fresh with no recycled view and measured with the list's own
				// specs; at most 99 rows are counted.
				for (i = 0; i < adapter.getCount() && i < 99; i++) {
					View childView = adapter.getView(i, null, this);
					if (childView instanceof ViewGroup)
						childView.setLayoutParams(new AbsListView.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));

					childView.measure(widthMeasureSpec, heightMeasureSpec);

					overallMeasuredHeight += childView.getMeasuredHeight();
				}

				// One divider per measured row. Example: 3 rows of 40 px with a 2 px divider give
				// 120 + 6 = 126.
				overallMeasuredHeight += this.getDividerHeight() * i;
			}

			// Under AT_MOST the sum is capped at the spec size, e.g. 126 becomes 100 with a 100 px
			// limit; under UNSPECIFIED the full sum is used.
			if (adapterViewHeightMode == MeasureSpec.AT_MOST
					&& overallMeasuredHeight > adapterViewHeight)
				if (overallMeasuredHeight > adapterViewHeight)
					overallMeasuredHeight = adapterViewHeight;
		} else {
			overallMeasuredHeight = getMeasuredHeight();
		}

		setMeasuredDimension(getMeasuredWidth(), overallMeasuredHeight);
	}
}
