/*
 * A ListView that reveals a hidden header row when the user drags down at the top, and asks its
 * OnRefreshListener to refresh or to load more. onTouchEvent moves the header through four states
 * by changing its top padding. onScroll and onScrollStateChanged, or a tap on the footer, trigger
 * loading through startLoad. The caller ends each request with onRefreshComplete, onLoadComplete
 * or onLoadEnd, and those calls restore the header state and the footer text.
 */
package cn.luki.com.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、滚到底部停下时加载更多的 ListView。
 * One header row always comes first, so adapter item i sits at list position i + 1. Header and
 * footer are not selectable, so they never reach the item click listener; tapping the footer
 * loads more.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/** 刷新/加载回调。 */
	public interface OnRefreshListener {
		void onRefresh(PullToRefreshListView list);

		void onLoad(PullToRefreshListView list);
	}

	/**
	 * Header states: DONE is hidden, PULL is partly shown but not far enough, RELEASE is pulled at
	 * least its full height, and REFRESHING is pinned fully open until onRefreshComplete.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;
	/** 手指移动距离与头部拉出高度之比。 */
	private static final int PULL_RATIO = 2;

	private LinearLayout mHeaderView;
	private TextView mHeaderTitle;
	private TextView mHeaderTime;
	private TextView mFooterView;
	/**
	 * Natural header height, measured once in init; a top padding of minus this value hides the
	 * header completely.
	 */
	private int mHeaderHeight;
	/**
	 * Minimum downward travel before a drag at the top counts as a pull, so taps and small jitter
	 * still reach the list.
	 */
	private int mTouchSlop;

	private OnRefreshListener mOnRefreshListener;
	private int mState = STATE_DONE;
	/** 本次触摸是否在列表顶部记下了起点。 */
	private boolean mRecording;
	/** 是否正在拖出头部（此时触摸事件不交给 ListView）。 */
	private boolean mPulling;
	private float mStartY;
	/**
	 * mLoading and mLoadEnd gate startLoad; they are cleared by onLoadComplete, onLoadEnd and
	 * setAdapter, and onRefreshComplete also clears mLoadEnd.
	 */
	private boolean mLoading;
	private boolean mLoadEnd;
	/** 最后一行是否可见。 */
	private boolean mLastVisible;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		final int pad = dip(context, 10);

		mHeaderTitle = new TextView(context);
		mHeaderTitle.setSingleLine(true);
		mHeaderTitle.setGravity(Gravity.CENTER);
		mHeaderTitle.setTextColor(Color.DKGRAY);
		mHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mHeaderTitle.setPadding(0, pad, 0, 0);
		mHeaderTime = new TextView(context);
		mHeaderTime.setSingleLine(true);
		mHeaderTime.setGravity(Gravity.CENTER);
		mHeaderTime.setTextColor(Color.GRAY);
		mHeaderTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mHeaderTime.setPadding(0, 0, 0, pad);

		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.CENTER_HORIZONTAL);
		mHeaderView.addView(mHeaderTitle, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mHeaderView.addView(mHeaderTime, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		// The header is not attached yet, so an UNSPECIFIED measure gives its natural height: both
		// text rows plus their padding.
		final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mHeaderView.measure(unspecified, unspecified);
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		// The header stays in the list but its content is pushed above its own top edge, so it
		// takes no visible space until a pull lowers the padding.
		setHeaderPadding(-mHeaderHeight);
		updateHeader();
		addHeaderView(mHeaderView, null, false);

		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setTextColor(Color.DKGRAY);
		mFooterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mFooterView.setPadding(0, pad, 0, pad);
		mFooterView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		// A tap goes through the same checks as scrolling to the bottom, so it is ignored while a
		// load or refresh is running or after onLoadEnd.
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoad();
			}
		});
		updateFooter();
		addFooterView(mFooterView, null, false);

		// The list listens to its own scrolling. A later setOnScrollListener call replaces this
		// listener and stops loading at the bottom.
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The flags are reset before handing over the adapter, so new data can load pages again
		// even if the old data had reached its end.
		mLoading = false;
		mLoadEnd = false;
		updateFooter();
		super.setAdapter(adapter);
	}

	/** 刷新结束：显示更新时间并收起头部。 */
	public void onRefreshComplete(String lastUpdated) {
		mHeaderTime.setText(lastUpdated);
		onRefreshComplete();
	}

	/** 刷新结束：收起头部，并允许再次自动加载。 */
	public void onRefreshComplete() {
		mState = STATE_DONE;
		mPulling = false;
		setHeaderPadding(-mHeaderHeight);
		updateHeader();
		// Refreshed data may have more pages again; mLoading is left as it was.
		mLoadEnd = false;
		updateFooter();
	}

	/** 本页加载结束，还可以继续加载。 */
	public void onLoadComplete() {
		mLoading = false;
		updateFooter();
	}

	/** 已全部加载：不再自动加载，直到下次 setAdapter 或刷新完成。 */
	public void onLoadEnd() {
		mLoading = false;
		mLoadEnd = true;
		updateFooter();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// totalItemCount counts the header and footer, so this becomes true once the footer row is
		// at least partly on screen. The visibleItemCount check keeps an unlaid-out list (0 + 0 >=
		// 0) from counting.
		mLastVisible = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
	}

	/** 用户把列表滚到底部停下时加载更多。 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Acting only when scrolling stops means a fling past the bottom triggers one load, not
		// one per scroll callback.
		if (scrollState == SCROLL_STATE_IDLE && mLastVisible) {
			startLoad();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final float y = ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (mState != STATE_REFRESHING && mState != STATE_DONE) {
				// A pull whose UP never arrived: hide the header again.
				mState = STATE_DONE;
				setHeaderPadding(-mHeaderHeight);
				updateHeader();
			}
			mPulling = false;
			// A pull is measured only from a gesture that is at the top; otherwise recording
			// starts later, when the list reaches the top during the move.
			mRecording = isAtTop();
			mStartY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// While refreshing, moves go straight to the list, so the pinned header can be
			// scrolled normally.
			if (mState == STATE_REFRESHING) {
				break;
			}
			if (!mPulling) {
				if (!isAtTop()) {
					mRecording = false;
					break;
				}
				if (!mRecording) {
					// Reached the top during this gesture: count the pull from here.
					mRecording = true;
					mStartY = y;
					break;
				}
				// Example: with a slop of 16 and a start at y = 100, a move to y = 110 is still
				// the list's; at y = 120 the pull takes over.
				if (y - mStartY <= mTouchSlop) {
					break;
				}
				// Take over the gesture; cancel the list's own touch handling (no click, no scroll).
				mPulling = true;
				sendToList(ev, MotionEvent.ACTION_CANCEL);
			}
			// Example: with a header 60 px high, a finger 130 px below mStartY gives an offset of
			// 65, which is at least 60, so the state becomes RELEASE and the top padding becomes
			// 5.
			final int offset = (int) ((y - mStartY) / PULL_RATIO);
			if (offset <= 0) {
				// Pushed back up: hide the header and give the gesture back to the list.
				mPulling = false;
				mState = STATE_DONE;
				setHeaderPadding(-mHeaderHeight);
				updateHeader();
				mStartY = y;
				// A DOWN copy at the current point lets the list start a fresh gesture here,
				// because its previous one was cancelled when the pull began.
				sendToList(ev, MotionEvent.ACTION_DOWN);
				return true;
			}
			setHeaderPadding(offset - mHeaderHeight);
			// The header switches to "release" only once the whole header has been pulled into
			// view.
			mState = offset >= mHeaderHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH;
			updateHeader();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mRecording = false;
			if (mPulling) {
				mPulling = false;
				// A cancelled gesture never refreshes; only a real lift while in RELEASE does.
				if (mState == STATE_RELEASE_TO_REFRESH
						&& (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					mState = STATE_REFRESHING;
					// Padding 0 shows the whole header, and it stays pinned there until the caller
					// calls onRefreshComplete.
					setHeaderPadding(0);
					updateHeader();
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh(this);
					}
				} else {
					mState = STATE_DONE;
					setHeaderPadding(-mHeaderHeight);
					updateHeader();
				}
				// The pull consumed the gesture, so the list gets no UP and does not fire a click
				// or a fling.
				return true;
			}
			break;
		}
		// Anything not taken by a pull, including every DOWN, still reaches the list's own
		// scrolling and clicks.
		return super.onTouchEvent(ev);
	}

	/** 触发一次加载（正在加载、已全部加载、正在刷新或列表为空时忽略）。 */
	private void startLoad() {
		// Adapter rows only; the single header and footer are excluded, so an empty adapter gives
		// 0 and nothing loads.
		final int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		if (mLoading || mLoadEnd || mState == STATE_REFRESHING || count <= 0) {
			return;
		}
		// Set before the callback, so taps or scrolls during the load are ignored. The listener
		// has to finish with onLoadComplete or onLoadEnd, or no further load starts.
		mLoading = true;
		updateFooter();
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onLoad(this);
		}
	}

	private boolean isAtTop() {
		if (getFirstVisiblePosition() != 0) {
			return false;
		}
		// At the top means position 0 is first and its top has not scrolled above the list's top
		// padding; a list with no children also counts.
		return getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop();
	}

	/** 把一个改了动作的事件副本交给 ListView 自身处理。 */
	private void sendToList(MotionEvent ev, int action) {
		// A copy is changed so the caller's event keeps its action; the copy is recycled once the
		// list has handled it.
		final MotionEvent copy = MotionEvent.obtain(ev);
		copy.setAction(action);
		super.onTouchEvent(copy);
		copy.recycle();
	}

	private void setHeaderPadding(int top) {
		// Only the top padding moves; the other sides stay as they are.
		mHeaderView.setPadding(mHeaderView.getPaddingLeft(), top,
				mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());
	}

	private void updateHeader() {
		switch (mState) {
		case STATE_RELEASE_TO_REFRESH:
			mHeaderTitle.setText("松开刷新");
			break;
		case STATE_REFRESHING:
			mHeaderTitle.setText("正在刷新...");
			break;
		default:
			mHeaderTitle.setText("下拉刷新");
			break;
		}
	}

	private void updateFooter() {
		if (mFooterView == null) {
			// setAdapter from the ListView constructor (android:entries) runs before init.
			return;
		} else if (mLoading) {
			mFooterView.setText("正在加载...");
		} else if (mLoadEnd) {
			mFooterView.setText("已全部加载");
		} else {
			mFooterView.setText("加载更多");
		}
	}

	private static int dip(Context context, int value) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 10 dip at density 2.75 gives
		// 27.5 + 0.5, which is 28 px.
		return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
