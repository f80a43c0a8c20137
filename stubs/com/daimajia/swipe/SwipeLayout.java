// Stand-in for AndroidSwipeLayout (not served): a row whose top view slides aside to reveal the view below.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The first child is the bottom view (its buttons), laid at the row's end; the last child is the
 * surface that covers it. Swiping the surface towards the start, or open(), reveals the bottom
 * view; swiping back, a tap on the open surface, or close() covers it again.
 */
public class SwipeLayout extends FrameLayout {

    /** Told when the row opens or closes. */
    public interface SwipeListener {
        /**
         * Only these two callbacks exist here, and each fires as soon as moveTo sets the state,
         * even while the slide is still animating; the library's listener also has start, update
         * and hand-release callbacks and reports open or close once the surface settles.
         */
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private static final long ANIMATION_MS = 200;

    private final int touchSlop;
    private boolean swipeEnabled = true;
    private boolean open;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startTranslation;
    private SwipeListener swipeListener;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled) {
            close(false);
        }
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public boolean isOpen() {
        return open;
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    public void open(boolean animate) {
        moveTo(true, animate);
    }

    public void close(boolean animate) {
        moveTo(false, animate);
    }

    private View getBottomView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getRevealWidth() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    private void moveTo(boolean toOpen, boolean animate) {
        View surface = getSurfaceView();
        boolean changed = open != toOpen;
        open = toOpen;
        if (surface != null) {
            float target = toOpen ? -getRevealWidth() : 0;
            surface.animate().cancel();
            if (animate) {
                surface.animate().translationX(target).setDuration(ANIMATION_MS).start();
            } else {
                surface.setTranslationX(target);
            }
        }
        if (changed && swipeListener != null) {
            if (toOpen) {
                swipeListener.onOpen(this);
            } else {
                swipeListener.onClose(this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            int width = right - left;
            int childWidth = bottomView.getMeasuredWidth();
            // The bottom view is always placed at the right edge, whatever its layout gravity or
            // the layout direction, so only a leftward swipe reveals it; the library picks the
            // drag edge from the bottom view's gravity.
            bottomView.layout(width - getPaddingRight() - childWidth, getPaddingTop(),
                    width - getPaddingRight(), getPaddingTop() + bottomView.getMeasuredHeight());
        }
        View surface = getSurfaceView();
        if (surface != null && !dragging) {
            surface.setTranslationX(open ? -getRevealWidth() : 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getBottomView() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                startTranslation = getSurfaceView().getTranslationX();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                // A tap on the surface of an open row closes it instead of clicking it.
                if (open && !dragging && downX < getWidth() - getRevealWidth()) {
                    // The library closes on such a tap only when click-to-close is turned on,
                    // which it is not by default.
                    close(true);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getBottomView() == null) {
            return super.onTouchEvent(event);
        }
        View surface = getSurfaceView();
        int reveal = getRevealWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startTranslation = surface.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                float translation = startTranslation + event.getX() - downX;
                surface.setTranslationX(Math.max(-reveal, Math.min(0, translation)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                moveTo(surface.getTranslationX() < -reveal / 2f, true);
                return true;
            default:
                return true;
        }
    }
}
