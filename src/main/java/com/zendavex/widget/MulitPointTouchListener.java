/*
 * Lets an ImageView inside a paging parent be pinch-zoomed and then panned by rewriting its image
 * matrix. Until the first pinch, every event is also forwarded to the parent in the parent's
 * coordinates, so paging, taps and long presses keep working. After that, mZoomed stays true for
 * this listener's lifetime and the parent gets no more events. The matrix saved at each down is
 * the base that every move rescales or translates.
 */
package com.zendavex.widget;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView 触摸监听：双指缩放，缩放后单指拖动，通过图片矩阵实现。
 * 未缩放时的单指手势交给父视图(Gallery)，所以滑动翻页、点击和长按照常工作。
 */
public class MulitPointTouchListener implements View.OnTouchListener {

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private final Matrix mMatrix = new Matrix();
	private final Matrix mSavedMatrix = new Matrix();
	private final PointF mStart = new PointF();
	private final PointF mMid = new PointF();
	private float mOldDist = 1f;
	private int mMode = NONE;
	/** 图片缩放过之后，单指拖动图片而不再翻页 */
	private boolean mZoomed;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Switching to MATRIX only on the first touch keeps the fit the layout already gave
			// the image as the starting matrix.
			if (view.getScaleType() != ImageView.ScaleType.MATRIX) {
				mMatrix.set(view.getImageMatrix());
				view.setScaleType(ImageView.ScaleType.MATRIX);
				view.setImageMatrix(mMatrix);
			}
			mSavedMatrix.set(mMatrix);
			mStart.set(event.getX(), event.getY());
			mMode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mOldDist = spacing(event);
			// Fingers 10 px apart or less are ignored, because newDist / mOldDist would jump
			// wildly from so small a base.
			if (mOldDist > 10f) {
				mSavedMatrix.set(mMatrix);
				mMid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				if (!mZoomed) {
					// 父视图不再接手这次手势
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					toParent(v, cancel);
					cancel.recycle();
				}
				mMode = ZOOM;
				mZoomed = true;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mMode == ZOOM && event.getPointerCount() >= 2) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					mMatrix.set(mSavedMatrix);
					// Scale is relative to the spacing at the second finger's down; for example,
					// fingers moving from 100 px to 150 px apart give 1.5 around their starting
					// midpoint.
					float scale = newDist / mOldDist;
					mMatrix.postScale(scale, scale, mMid.x, mMid.y);
					view.setImageMatrix(mMatrix);
				}
			} else if (mMode == DRAG && mZoomed) {
				mMatrix.set(mSavedMatrix);
				mMatrix.postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
				view.setImageMatrix(mMatrix);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		// Lifting one of two fingers ends the gesture, so the remaining finger does not pan until
		// a new touch begins.
		case MotionEvent.ACTION_CANCEL:
			mMode = NONE;
			break;
		}
		if (!mZoomed) {
			toParent(v, event);
		}
		return true;
	}

	/** 把事件换成父视图的坐标交给它处理 */
	private static void toParent(View v, MotionEvent event) {
		if (v.getParent() instanceof View) {
			MotionEvent e = MotionEvent.obtain(event);
			// Adds the view's left and top so the copied event's coordinates are relative to the
			// parent.
			e.offsetLocation(v.getLeft(), v.getTop());
			((View) v.getParent()).onTouchEvent(e);
			e.recycle();
		}
	}

	/** 两指间距 */
	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
