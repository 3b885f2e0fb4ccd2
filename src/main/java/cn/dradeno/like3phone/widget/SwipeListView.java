/*
 * Sits between the ListView and its rows. A horizontal move over a SwipeItemLayout is intercepted,
 * and its steps go to that row's drag, fling or settle. Vertical moves and taps go on to the list.
 * The row released last is kept as the open row.
 */
package cn.dradeno.like3phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose SwipeItemLayout rows can be dragged left to show their menu; only one row is
 * open at a time. With swiping off it is a plain ListView.
 */
public class SwipeListView extends ListView
{
	/**
	 * False until setCanSwipe(true), so by default every event goes straight to ListView.
	 */
	private boolean canSwipe;
	private SwipeItemLayout touchedItem;
	/**
	 * The row last released after a drag; a later down on any other spot closes it if it is still
	 * open.
	 */
	private SwipeItemLayout openItem;
	private VelocityTracker velocityTracker;
	/**
	 * The horizontal distance a move must pass before it counts as a swipe.
	 */
	private final int touchSlop;
	private float downX;
	private float downY;
	/**
	 * The x of the previous drag step, so each move hands the row only its own delta.
	 */
	private float lastX;

	public SwipeListView(Context context)
	{
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setCanSwipe(boolean canSwipe)
	{
		this.canSwipe = canSwipe;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (!canSwipe)
			return super.onInterceptTouchEvent(ev);

		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			{
				downX = lastX = ev.getX();
				downY = ev.getY();
				View child = SwipeItemLayout.findChildAt(this, (int) downX, (int) downY);
				touchedItem = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
				// A down anywhere but the open row closes that row and returns true. The down and
				// the rest of the gesture then come to this list's onTouchEvent rather than to the
				// children.
				if (openItem != null && openItem.isOpen() && openItem != touchedItem)
				{
					openItem.closeMenu();
					openItem = null;
					touchedItem = null;
					return true;
				}
				if (touchedItem != null)
					touchedItem.setTouchMode(SwipeItemLayout.TouchMode.TAP);
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				if (touchedItem == null)
					break;
				float dx = ev.getX() - downX;
				float dy = ev.getY() - downY;
				// The horizontal distance must pass the slop and beat the vertical one. With slop
				// 8, dx 20 and dy 5 start a drag, while dx 20 and dy 30 stay a list scroll.
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy))
				{
					touchedItem.setTouchMode(SwipeItemLayout.TouchMode.DRAG);
					// The first drag step is measured from the point of interception, not from the
					// down.
					lastX = ev.getX();
					return true;
				}
				break;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Any gesture that is not a row drag keeps ListView's own scrolling and clicks.
		if (!canSwipe || touchedItem == null
				|| touchedItem.getTouchMode() != SwipeItemLayout.TouchMode.DRAG)
			return super.onTouchEvent(ev);

		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);

		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_MOVE:
				touchedItem.drag((int) (ev.getX() - lastX));
				lastX = ev.getX();
				break;

			case MotionEvent.ACTION_UP:
				// Units of 1000 give the x velocity in pixels per second, which is passed to the
				// row's fling.
				velocityTracker.computeCurrentVelocity(1000);
				touchedItem.fling((int) velocityTracker.getXVelocity());
				// The released row becomes the open row whatever its final state; the isOpen check
				// on the next down covers a row that ended closed.
				openItem = touchedItem;
				endDrag();
				break;

			case MotionEvent.ACTION_CANCEL:
				touchedItem.settle();
				openItem = touchedItem;
				endDrag();
				break;
		}
		return true;
	}

	/**
	 * Clears the touched row and recycles the tracker; openItem is kept for the next down.
	 */
	private void endDrag()
	{
		touchedItem = null;
		if (velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
