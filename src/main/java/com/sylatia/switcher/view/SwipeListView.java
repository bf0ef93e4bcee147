/*
 * Follows each gesture from ACTION_DOWN: a move that is mostly sideways takes the gesture from the
 * rows, drags the row under the first touch along, and on release snaps it back and reports a
 * swipe longer than a third of the width. mPosition and isSwiping carry the gesture from
 * onInterceptTouchEvent to onTouchEvent.
 */
package com.sylatia.switcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be swiped sideways: past a third of the list's width the
 * RemoveListener is told the direction and the row's position. Taps and vertical scrolling are
 * left to the ListView.
 */
public class SwipeListView extends ListView {

    public enum RemoveDirection {
        LEFT, RIGHT
    }

    public interface RemoveListener {
        void removeItem(RemoveDirection direction, int position);
    }

    private RemoveListener mRemoveListener;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mPosition = INVALID_POSITION;
    private boolean isSwiping;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRemoveListener(RemoveListener removeListener) {
        mRemoveListener = removeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            // INVALID_POSITION when the touch is not on a row, which rules out a swipe for this
            // gesture.
            mPosition = pointToPosition((int) mDownX, (int) mDownY);
            isSwiping = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /** A move mostly sideways past the touch slop starts a swipe; the list forgets the gesture. */
    private boolean startsSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // With a touch slop of 16 px, dx 40 and dy 15 start a swipe (40 > 16 and 40 > 30), while
        // dy 25 does not (40 is not over 50); once set, isSwiping stays true until the gesture
        // ends.
        if (isSwiping || mPosition == INVALID_POSITION || dx <= mTouchSlop || dx <= 2 * Math.abs(ev.getY() - mDownY)) {
            return isSwiping;
        }
        isSwiping = true;
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        // The cancel lets the ListView drop its pressed row and any scroll it had begun.
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isSwiping && (ev.getActionMasked() != MotionEvent.ACTION_MOVE || !startsSwipe(ev))) {
            return super.onTouchEvent(ev);
        }
        // Null when the row has scrolled out of view; the drag then moves nothing.
        View row = getChildAt(mPosition - getFirstVisiblePosition());
        float dx = ev.getX() - mDownX;
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (row != null) {
                row.setTranslationX(dx);
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (row != null) {
                row.setTranslationX(0);
            }
            isSwiping = false;
            // On a 900 px list a release 350 px to the left is past 300 and reports LEFT; the row
            // is reset first, and removing it from the adapter is left to the listener.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 3f && mRemoveListener != null) {
                mRemoveListener.removeItem(dx < 0 ? RemoveDirection.LEFT : RemoveDirection.RIGHT, mPosition);
            }
        }
        return true;
    }
}
