// Stands in for com.chauthai.swipereveallayout.SwipeRevealLayout: a small working replacement.
// Its first child is the view behind, its second the front view. A horizontal drag slides the front
// view aside by up to the width of the view behind: to the left when that view sits at the right
// (layout_gravity end/right), else to the right. On release it settles open past half the way.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Only the front child moves, by translation, while the view behind stays put, as in the library's
 * default normal mode; the library's same_level mode, which moves both views, is not offered here.
 */
public class SwipeRevealLayout extends FrameLayout {

    interface StateListener {
        void onStateChanged(SwipeRevealLayout layout, boolean opened);
    }

    private static final int SETTLE_DURATION_MS = 200;

    private final int touchSlop;
    private boolean opened;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startOffset;
    StateListener stateListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to FrameLayout. The library reads its swipe direction from the
     * dragEdge attribute, while this stub takes it from where the view behind is laid out.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animated) {
        setOpened(true, animated);
    }

    public void close(boolean animated) {
        setOpened(false, animated);
    }

    private void setOpened(boolean open, boolean animated) {
        boolean changed = open != opened;
        opened = open;
        View front = getFront();
        if (front != null) {
            front.animate().cancel();
            float offset = open ? openOffset() : 0;
            if (animated) {
                front.animate().translationX(offset).setDuration(SETTLE_DURATION_MS);
            } else {
                front.setTranslationX(offset);
            }
        }
        if (changed && stateListener != null) {
            stateListener.onStateChanged(this, open);
        }
    }

    private View getFront() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /** The front view's offset when open: minus the width of the view behind if it sits at the right. */
    private float openOffset() {
        View back = getChildAt(0);
        return back.getLeft() + back.getWidth() / 2f > getWidth() / 2f ? -back.getWidth() : back.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View front = getFront();
        if (front != null && !dragging) {
            front.setTranslationX(opened ? openOffset() : 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (getFront() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            checkDragStart(event);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View front = getFront();
        if (front == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    checkDragStart(event);
                }
                if (dragging) {
                    float range = openOffset();
                    float offset = startOffset + event.getX() - downX;
                    front.setTranslationX(range < 0 ? Math.max(range, Math.min(0, offset)) : Math.min(range, Math.max(0, offset)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Settles by distance alone, past half the open offset. The library also opens
                    // or closes on a fast enough fling.
                    setOpened(Math.abs(front.getTranslationX()) > Math.abs(openOffset()) / 2, true);
                }
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent event) {
        dragging = false;
        downX = event.getX();
        downY = event.getY();
    }

    private void checkDragStart(MotionEvent event) {
        float dx = event.getX() - downX;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
            dragging = true;
            View front = getFront();
            front.animate().cancel();
            downX = event.getX();
            startOffset = front.getTranslationX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
