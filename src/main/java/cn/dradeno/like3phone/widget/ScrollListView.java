/*
 * A ListView that measures with a very large AT_MOST height bound, so it takes the height of all
 * its items and can sit inside a scrolling parent.
 */
package cn.dradeno.like3phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ScrollListView extends ListView
{
	public ScrollListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * rewrite this method and implement scrollview + listview
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int heightMeasureSpec_custom = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec_custom);
	}
}
