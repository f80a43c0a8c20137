package com.tordabex.widgets;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sliding pane whose left pane holds two views: the full one (first child) and the narrow one
 * (second child) that shows while the pane is closed. Sliding cross-fades between them. The
 * listener given to setPanelSlideListener is still told of every slide.
 */
public class CrossFadeSlidingPaneLayout extends SlidingPaneLayout {

    private View fullView;
    private View partialView;
    private PanelSlideListener panelSlideListener;

    public CrossFadeSlidingPaneLayout(Context context) {
        this(context, null);
    }

    public CrossFadeSlidingPaneLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossFadeSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                crossFade(slideOffset);
                if (panelSlideListener != null) panelSlideListener.onPanelSlide(panel, slideOffset);
            }

            @Override
            public void onPanelOpened(View panel) {
                crossFade(1f);
                if (panelSlideListener != null) panelSlideListener.onPanelOpened(panel);
            }

            @Override
            public void onPanelClosed(View panel) {
                crossFade(0f);
                if (panelSlideListener != null) panelSlideListener.onPanelClosed(panel);
            }
        });
    }

    @Override
    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() < 1 || !(getChildAt(0) instanceof ViewGroup)) return;

        ViewGroup leftPane = (ViewGroup) getChildAt(0);
        if (leftPane.getChildCount() < 2) return;

        fullView = leftPane.getChildAt(0);
        partialView = leftPane.getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Once laid out, a pane that cannot slide or is open shows its full view.
        crossFade(isOpen() ? 1f : 0f);
    }

    private void crossFade(float offset) {
        if (fullView == null || partialView == null) return;

        fullView.setAlpha(offset);
        fullView.setVisibility(offset > 0f ? VISIBLE : INVISIBLE);
        partialView.setAlpha(1f - offset);
        partialView.setVisibility(offset < 1f ? VISIBLE : INVISIBLE);
    }
}
