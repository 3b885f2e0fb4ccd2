/*
 * Lays out exactly two ViewGroup children, a content view filling the row and a menu placed past
 * its right edge, and reveals the menu by shifting both left. offset holds that shift, from 0
 * (closed) to -menuWidth (open), and every move goes through drag, which clamps it and offsets the
 * children. openMenu, closeMenu, fling and settle pick a target for SwipeScroller, which each
 * animation frame advances a Scroller and calls drag with the difference. touchMode records
 * gesture state; leaving FLING cancels the running animation.
 */
package cn.dradeno.like3phone.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class SwipeItemLayout extends ViewGroup
{
	private ViewGroup contentView;
	private ViewGroup menuView;
	private int menuWidth;
	private int offset;
	private SwipeScroller scroller;
	private boolean swipeEnabled = true;
	private boolean layoutInProgress;
	private boolean laidOut;
	private TouchMode touchMode = TouchMode.RESET;
	/**
	 * Quintic ease-out, (t−1)^5 + 1: 0 at t=0, 1 at t=1 and 0.96875 at t=0.5, so most of the
	 * distance is covered early.
	 */
	private static final Interpolator flingInterpolator = new Interpolator()
	{
		@Override
		public float getInterpolation(float input)
		{
			input -= 1.0f;
			return input * input * input * input * input + 1.0f;
		}
	};

	public SwipeItemLayout(Context context)
	{
		this(context, null);
	}

	public SwipeItemLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		offset = 0;
		scroller = new SwipeScroller(context);
	}

	/**
	 * True for any non-zero offset, including a menu only partly shown during a drag.
	 */
	public boolean isOpen()
	{
		return offset != 0;
	}

	TouchMode getTouchMode()
	{
		return touchMode;
	}

	void setTouchMode(TouchMode mode)
	{
		// Leaving FLING, even for FLING again, cancels the scroller so an earlier animation stops
		// moving the children.
		switch (touchMode)
		{
			case FLING:
				scroller.cancel();
				break;

			default:
				break;
		}

		touchMode = mode;
	}

	public void openMenu()
	{
		// isClosing is true when a fling's end offset is below its start, the direction openMenu
		// moves; such a fling is left running, while one going the other way is cancelled and
		// replaced.
		if (offset == -menuWidth || touchMode == TouchMode.FLING
				&& scroller.isClosing())
			return;

		if (touchMode == TouchMode.FLING)
			scroller.cancel();
		scroller.startFling(offset, -menuWidth);
	}

	public void closeMenu()
	{
		// Mirror of openMenu: a fling whose end is above its start, toward 0, is left running.
		if (offset == 0 || touchMode == TouchMode.FLING && !scroller.isClosing())
			return;

		if (touchMode == TouchMode.FLING)
			scroller.cancel();
		scroller.startFling(offset, 0);
	}

	void fling(int velocity)
	{
		scroller.onFlingVelocity(offset, velocity);
	}

	void settle()
	{
		// Halfway rule with integer division: menuWidth 200 gives -100, so offset -120 opens and
		// -100 or -80 closes.
		if (offset < -menuWidth / 2)
			openMenu();
		else
			closeMenu();
	}

	/**
	 * Moves by dx within -menuWidth..0 and returns true when clamping happened; e.g. menuWidth
	 * 200, offset -190, dx -30 gives -220, clamped to -200, so the children move only -10. With
	 * swiping disabled nothing moves, scroller frames included, since they also come through here.
	 */
	boolean drag(int dx)
	{
		boolean maxed = false;
		if (dx != 0 && swipeEnabled)
		{
			int newOffset = offset + dx;
			if (dx > 0 && newOffset > 0 || dx < 0 && newOffset < -menuWidth)
			{
				maxed = true;
				newOffset = Math.max(Math.min(newOffset, 0), -menuWidth);
			}
			translateChildren(newOffset - offset);
			offset = newOffset;
		}

		return maxed;
	}

	/**
	 * Re-read on every measure and layout; fails unless there are exactly two children and both
	 * are ViewGroups.
	 */
	private boolean bindChildren()
	{
		if (getChildCount() != 2)
			return false;

		View view = getChildAt(0);
		if (!(view instanceof ViewGroup))
			return false;
		contentView = (ViewGroup) view;

		view = getChildAt(1);
		if (!(view instanceof ViewGroup))
			return false;
		menuView = (ViewGroup) view;

		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (!bindChildren())
			throw new RuntimeException("child view must is viewgroup");

		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddings = getPaddingLeft() + getPaddingRight();
		int verticalPaddings = getPaddingTop() + getPaddingBottom();
		MarginLayoutParams lp = (MarginLayoutParams) contentView.getLayoutParams();
		int hMargins = lp.leftMargin + lp.rightMargin;
		int vMargins = lp.topMargin + lp.bottomMargin;

		measureChildWithMargins(contentView, widthMeasureSpec, 0, heightMeasureSpec, 0);

		int width;
		int height;
		// AT_MOST takes content width plus its margins and padding, capped by the spec; e.g. spec
		// 500, content 300, margins 20, padding 10 gives 330. UNSPECIFIED takes the same sum
		// uncapped, EXACTLY takes the spec size.
		if (wMode == MeasureSpec.AT_MOST)
			width = Math.min(wSize, contentView.getMeasuredWidth()
					+ hMargins
					+ paddings);
		else if (wMode == MeasureSpec.UNSPECIFIED)
			width = contentView.getMeasuredWidth()
					+ hMargins
					+ paddings;
		else
			width = wSize;

		if (hMode == MeasureSpec.AT_MOST)
			height = Math.min(hSize, contentView.getMeasuredHeight()
					+ vMargins
					+ verticalPaddings);
		else if (hMode == MeasureSpec.UNSPECIFIED)
			height = contentView.getMeasuredHeight()
					+ vMargins
					+ verticalPaddings;
		else
			height = hSize;

		setMeasuredDimension(width, height);

		lp = (MarginLayoutParams) menuView.getLayoutParams();
		vMargins = lp.topMargin + lp.bottomMargin;
		int vSpace = vMargins + verticalPaddings;

		// The menu picks its own width and gets exactly the row height minus its vertical margins
		// and the padding; e.g. row 100, margins 4+4, padding 2+2 gives 88.
		menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight() - vSpace, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (!bindChildren())
			throw new RuntimeException("child view must is viewgroup");

		layoutInProgress = true;

		int l2 = getPaddingLeft();
		int t2 = getPaddingTop();
		int r2 = getPaddingRight();
		int b2 = getPaddingBottom();

		MarginLayoutParams lp = (MarginLayoutParams) contentView.getLayoutParams();
		MarginLayoutParams mlp = (MarginLayoutParams) menuView.getLayoutParams();

		l2 += lp.leftMargin;
		t2 += lp.topMargin;
		r2 = getWidth() - r2 - lp.rightMargin;
		b2 = getHeight() - b2 - lp.bottomMargin;
		contentView.layout(l2, t2, r2, b2);

		// The menu starts right of the content's right edge, outside the row until offset moves it
		// in.
		l2 = r2 + mlp.leftMargin;
		t2 = getPaddingTop() + mlp.topMargin;
		r2 = l2 + mlp.leftMargin + mlp.rightMargin + menuView.getMeasuredWidth();
		b2 = getHeight() - getPaddingBottom() - mlp.bottomMargin;
		menuView.layout(l2, t2, r2, b2);
		// The distance offset must reach to show the whole menu.
		menuWidth = menuView.getWidth()
				+ mlp.leftMargin + mlp.rightMargin;

		// Every layout puts the row back in the closed position.
		offset = 0;
		translateChildren(offset);

		layoutInProgress = false;
		laidOut = true;
	}

	/**
	 * Takes a delta, not an absolute offset, so callers pass newOffset - offset or -offset.
	 */
	void translateChildren(int offset)
	{
		ViewCompat.offsetLeftAndRight(contentView, offset);
		ViewCompat.offsetLeftAndRight(menuView, offset);
	}

	@Override
	public void requestLayout()
	{
		// Drops layout requests raised while onLayout is placing children, so one layout pass does
		// not schedule another.
		if (!layoutInProgress)
			super.requestLayout();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p)
	{
		// onMeasure and onLayout cast child params to MarginLayoutParams, so every generator here
		// produces one.
		return p instanceof MarginLayoutParams ? p : new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p)
	{
		return p instanceof MarginLayoutParams && super.checkLayoutParams(p);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// A row attached again starts closed; children are shifted back only once a layout has
		// placed them.
		if (offset != 0 && laidOut)
		{
			translateChildren(-offset);
			offset = 0;
		}
		else
		{
			offset = 0;
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (offset != 0 && laidOut)
		{
			translateChildren(-offset);
			offset = 0;
		}
		else
		{
			offset = 0;
		}
		// Removes a pending animation frame so it cannot run after detach.
		removeCallbacks(scroller);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			{
				final int x = (int) ev.getX();
				final int y = (int) ev.getY();
				// A down on the content while the menu is open is taken from the children, so the
				// content does not get the tap.
				View target = findChildAt(this, x, y);
				if (target != null && target == contentView && offset != 0)
				{
					return true;
				}
				break;
			}

			case MotionEvent.ACTION_UP:
			{
				final int x = (int) ev.getX();
				final int y = (int) ev.getY();
				View target = findChildAt(this, x, y);
				// An up is taken only in TAP mode, so onTouchEvent can close the menu.
				if (target != null && target == contentView && touchMode == TouchMode.TAP && offset != 0)
				{
					return true;
				}
				break;
			}
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			{
				final int x = (int) ev.getX();
				final int y = (int) ev.getY();
				View target = findChildAt(this, x, y);
				if (target != null && target == contentView && offset != 0)
				{
					// Returning true on down keeps this view receiving the rest of the gesture.
					return true;
				}
				break;
			}

			case MotionEvent.ACTION_UP:
			{
				final int x = (int) ev.getX();
				final int y = (int) ev.getY();
				View target = findChildAt(this, x, y);
				if (target != null && target == contentView && touchMode == TouchMode.TAP && offset != 0)
				{
					closeMenu();
					return true;
				}
				break;
			}
		}

		return false;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		if (getVisibility() != VISIBLE)
		{
			// Only the offset value is zeroed and the view redrawn; the children are not shifted
			// here.
			offset = 0;
			invalidate();
		}
	}

	/**
	 * Searches from the last child so the one drawn on top wins; bounds are half-open and in the
	 * parent's coordinates, which include any offset applied to the children.
	 */
	static View findChildAt(ViewGroup parent, int x, int y)
	{
		int childCount = parent.getChildCount();
		for (int i = childCount - 1; i >= 0; i--)
		{
			View child = parent.getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight()
					&& y >= child.getTop() && y < child.getBottom())
			{
				return child;
			}
		}

		return null;
	}

	public void setCanSwipe(boolean canSwipe)
	{
		swipeEnabled = canSwipe;
	}

	enum TouchMode
	{
		RESET, DRAG, FLING, TAP
	}

	class SwipeScroller implements Runnable
	{
		private Scroller scroller;
		private boolean cancelled;
		private boolean closing;
		private int minFlingVelocity;

		SwipeScroller(Context context)
		{
			scroller = new Scroller(context, flingInterpolator);
			cancelled = false;
			closing = false;
			ViewConfiguration cfg = ViewConfiguration.get(context);
			minFlingVelocity = cfg.getScaledMinimumFlingVelocity();
		}

		void startFling(int startOffset, int endOffset)
		{
			if (startOffset == endOffset)
				return;

			setTouchMode(TouchMode.FLING);
			// Reset after setTouchMode, since leaving an earlier FLING marks this scroller
			// cancelled.
			cancelled = false;
			closing = endOffset < startOffset;
			// Animates over 400 ms; each frame run() reads the new position.
			scroller.startScroll(startOffset, 0, endOffset - startOffset, 0, 400);
			ViewCompat.postOnAnimation(SwipeItemLayout.this, this);
		}

		void onFlingVelocity(int startOffset, int velocityX)
		{
			// Fast rightward motion closes and fast leftward opens; otherwise the halfway rule
			// applies, e.g. menuWidth 200 and offset -100 gives -100 <= -100, so it opens. A fast
			// fling already at its target also falls through to the halfway rule.
			if (velocityX > minFlingVelocity && startOffset != 0)
				startFling(startOffset, 0);
			else if (velocityX < -minFlingVelocity && startOffset != -menuWidth)
				startFling(startOffset, -menuWidth);
			else
				startFling(startOffset, startOffset <= -menuWidth / 2 ? -menuWidth : 0);
		}

		void cancel()
		{
			// Repeat calls do nothing; pending frames are removed only if the scroll was still
			// running.
			if (cancelled)
				return;

			cancelled = true;
			if (!scroller.isFinished())
			{
				scroller.abortAnimation();
				removeCallbacks(this);
			}
		}

		boolean isClosing()
		{
			return closing;
		}

		@Override
		public void run()
		{
			if (cancelled)
				return;

			boolean more = scroller.computeScrollOffset();
			int x = scroller.getCurrX();
			// drag returns true when clamped at 0 or -menuWidth, which ends the animation early.
			boolean end = drag(x - offset);
			if (more && !end)
			{
				ViewCompat.postOnAnimation(SwipeItemLayout.this, this);
			}
			else
			{
				if (end)
				{
					removeCallbacks(this);
					if (!scroller.isFinished())
						scroller.abortAnimation();
					setTouchMode(TouchMode.RESET);
				}

				// On finish, offset is set to whichever rest value, -menuWidth or 0, lies within
				// half the menu width.
				if (!more)
				{
					setTouchMode(TouchMode.RESET);
					if (offset != 0)
					{
						if (Math.abs(offset) > menuWidth / 2)
							offset = -menuWidth;
						else
							offset = 0;
						ViewCompat.postOnAnimation(SwipeItemLayout.this, this);
					}
				}
			}
		}
	}
}
