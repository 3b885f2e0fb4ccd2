/*
 * A LinearLayout whose every constructor inflates the horizontal_split_line layout into itself, so
 * its content is the same whether it is built in code or from XML.
 */
package cn.dradeno.like3phone.widget2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cn.dradeno.like3phone.R;

public class HorizontalSplitLine extends LinearLayout
{

	public HorizontalSplitLine(Context context)
	{
		super(context);
		inflateLayout(context);
	}

	public HorizontalSplitLine(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflateLayout(context);
	}

	public HorizontalSplitLine(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		inflateLayout(context);
	}

	private void inflateLayout(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the inflated views as children of this LinearLayout.
		inflater.inflate(R.layout.horizontal_split_line, this);
	}
}
