/*
 * Lays children side by side, each as wide as the container, and scrolls horizontally between them
 * with a Scroller. A move is intercepted once it passes the touch slop and is more horizontal than
 * vertical; it is then dragged. On release, a screen is chosen by fling velocity or by which
 * screen covers the middle. snapToScreen animates to that screen and notifies the listener.
 * mCurScreen is the target screen: snapToScreen and onLayout keep it in range, and onLayout
 * scrolls back to it when no snap is running.
 */
package com.zendavex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

/**
 * 横向分屏容器：每个子 View 占满一屏并排排列，左右滑动或 snapToScreen 切换屏幕。
 * Only horizontal drags are intercepted, so child lists still scroll vertically. When a
 * smaller ScrollLayout with more than one screen sits under the finger, this one leaves the
 * horizontal drag to it.
 */
public class ScrollLayout extends ViewGroup {

	/** 屏幕切换回调；每次 snapToScreen（包括滑动松手后的吸附）都会调用。 */
	public interface OnViewChangeListener {
		void OnViewChange(int view);
	}

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	/**
	 * Fling threshold in dip per second, converted to pixels in the constructor.
	 */
	private static final int SNAP_VELOCITY_DIP = 400;
	/**
	 * Upper bound in ms for a snap; shorter snaps take 2 ms per pixel.
	 */
	private static final int MAX_SNAP_DURATION = 800;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private final int mSnapVelocity;
	private VelocityTracker mVelocityTracker;
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * True when the down landed on a nested ScrollLayout with several screens; this layout then
	 * starts no drag of its own for that gesture.
	 */
	private boolean mInnerUnderTouch;
	private int mCurScreen;
	private int mLastWidth;
	private OnViewChangeListener mOnViewChangeListener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mSnapVelocity = (int) (SNAP_VELOCITY_DIP * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Every child is forced to exactly this layout's width, so one child fills one screen.
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		final int count = getChildCount();
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			// wrap_content: the tallest child decides, then every child is given that height.
			int maxHeight = 0;
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				LayoutParams lp = child.getLayoutParams();
				int lpHeight = lp == null ? LayoutParams.WRAP_CONTENT : lp.height;
				child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, lpHeight));
				maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
			}
			// resolveSize keeps the tallest child within an AT_MOST limit; for example, a 900 px
			// child under AT_MOST 600 yields 600.
			height = resolveSize(maxHeight, heightMeasureSpec);
		}
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int height = b - t;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Screen i spans x from i*width to (i+1)*width; for example, a 480 px wide layout puts
			// the third child at 960 to 1440.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
		}
		// Pulls the target back when children were removed; with no children, mCurScreen is left
		// unchanged.
		if (count > 0 && mCurScreen > count - 1) {
			mCurScreen = count - 1;
		}
		// A running snap is left alone unless the width changed; a drag is never interrupted.
		if (mTouchState == TOUCH_STATE_REST && (width != mLastWidth || mScroller.isFinished())) {
			mScroller.forceFinished(true);
			scrollTo(mCurScreen * width, 0);
		}
		mLastWidth = width;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * 平滑滚动到指定屏（越界时取最近的一屏）并回调监听器。尚未布局（宽度为 0）时只记录，
	 * 布局时再定位。
	 */
	public void snapToScreen(int whichScreen) {
		// With no children this gives 0, since min yields -1 and max raises it.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mCurScreen = whichScreen;
		final int width = getWidth();
		if (width > 0) {
			final int delta = whichScreen * width - getScrollX();
			mScroller.forceFinished(true);
			if (delta != 0) {
				mScroller.startScroll(getScrollX(), 0, delta, 0,
						Math.min(Math.abs(delta) * 2, MAX_SNAP_DURATION));
				invalidate();
			}
		}
		// The listener fires even when delta or width is 0, so snapping back to the same screen is
		// still reported.
		if (mOnViewChangeListener != null) {
			mOnViewChangeListener.OnViewChange(mCurScreen);
		}
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		// Once a drag or a snap catch has begun, each later move is intercepted, which takes the
		// gesture away from the children.
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mInnerUnderTouch = hasInnerScrollLayout(this, (int) x, (int) y);
			// A down during a running snap is intercepted at once, so onTouchEvent can stop the
			// animation and carry on dragging from there.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mInnerUnderTouch) {
				startDragIfHorizontal(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		final float x = ev.getX();
		final float y = ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				// Catch the screen mid-snap and keep dragging from where it is.
				mScroller.forceFinished(true);
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			mLastMotionX = x;
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_REST) {
				startDragIfHorizontal(x, y);
			} else {
				final int deltaX = (int) (mLastMotionX - x);
				// Subtracting the integer delta instead of assigning x keeps the fractional
				// remainder, so slow sub-pixel moves still add up.
				mLastMotionX -= deltaX;
				final int scrollX = getScrollX();
				final int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
				// scrollX stays between 0 and the last screen's left edge, so dragging past either
				// end stops there.
				final int newX = Math.max(0, Math.min(maxX, scrollX + deltaX));
				scrollBy(newX - scrollX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// Velocity is in pixels per second; a positive value means the finger moved right.
				mVelocityTracker.computeCurrentVelocity(1000);
				final int velocityX = (int) mVelocityTracker.getXVelocity();
				final int width = getWidth();
				if (width == 0) {
					snapToScreen(mCurScreen);
				} else if (velocityX > mSnapVelocity) {
					// 向右快速滑动：回到左边一屏
					snapToScreen(getScrollX() / width);
				} else if (velocityX < -mSnapVelocity) {
					// 向左快速滑动：进入右边一屏
					snapToScreen((getScrollX() + width - 1) / width);
				} else {
					snapToDestination();
				}
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				snapToDestination();
			}
			endTouch();
			break;
		}
		return true;
	}

	private void startDragIfHorizontal(float x, float y) {
		final float dx = Math.abs(x - mLastMotionX);
		final float dy = Math.abs(y - mLastMotionY);
		// A drag starts only when horizontal motion beats both the slop and the vertical motion.
		// With slop 8, dx 20 and dy 5 starts it, while dx 20 and dy 25 leaves the gesture to a
		// vertically scrolling child.
		if (dx > mTouchSlop && dx > dy) {
			mTouchState = TOUCH_STATE_SCROLLING;
			mLastMotionX = x;
			final ViewParent parent = getParent();
			if (parent != null) {
				// Keeps ancestors, such as a vertical list, from taking the rest of this
				// horizontal drag.
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private void snapToDestination() {
		final int width = getWidth();
		// Rounds to the nearest screen: with width 480 and scrollX 250, (250 + 240) / 480 = 1.
		snapToScreen(width == 0 ? mCurScreen : (getScrollX() + width / 2) / width);
	}

	private void endTouch() {
		mTouchState = TOUCH_STATE_REST;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/** 触点（group 坐标）下是否有可切换的内层 ScrollLayout。 */
	private static boolean hasInnerScrollLayout(ViewGroup group, int x, int y) {
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			final View child = group.getChildAt(i);
			if (child.getVisibility() != VISIBLE) {
				continue;
			}
			// Converts the point into the child's coordinates, adding the group's scroll so that
			// screens scrolled off to the side are not hit.
			final int cx = x + group.getScrollX() - child.getLeft();
			final int cy = y + group.getScrollY() - child.getTop();
			if (cx < 0 || cy < 0 || cx >= child.getWidth() || cy >= child.getHeight()) {
				continue;
			}
			// A nested layout with a single screen cannot page, so the outer one keeps the drag.
			if (child instanceof ScrollLayout && ((ScrollLayout) child).getChildCount() > 1) {
				return true;
			}
			if (child instanceof ViewGroup && hasInnerScrollLayout((ViewGroup) child, cx, cy)) {
				return true;
			}
		}
		return false;
	}
}
