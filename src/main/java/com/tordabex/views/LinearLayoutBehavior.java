/*
 * Coordinator behaviour that slides the bottom bar, and an optional add-product button, out of
 * view when content scrolls down and brings the bar back when it scrolls up. The coordinator
 * routes nested scroll events to the three overrides. These cast the child to LinearLayout and
 * hand off to the public handle methods, which look up the bar and the button by id on every
 * event. The animating flag, set by the hide animation callbacks, stops a second hide from
 * starting while one is running.
 */
package com.tordabex.views;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.VirtueMart.MobileAssistant.R;

public class LinearLayoutBehavior extends CoordinatorLayout.Behavior {
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();
    /**
     * True from the start until the end or cancellation of a hide animation; it is checked only
     * before hiding, so a show can still begin during a hide.
     */
    private boolean animating = false;

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, int dx, int dy, int[] consumed) {
        // Because of this cast, the behaviour may only be attached to a LinearLayout child.
        handleNestedPreScroll(coordinatorLayout, (LinearLayout)child, directTargetChild, dx, dy, consumed);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        handleNestedScroll(coordinatorLayout, (LinearLayout)child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        return shouldStartNestedScroll(coordinatorLayout, (LinearLayout) child, directTargetChild, target, nestedScrollAxes);
    }

    public LinearLayoutBehavior() {}

    /**
     * The coordinator creates behaviours declared in layout XML through this two-argument
     * constructor, so it must stay even though it ignores its arguments.
     */
    public LinearLayoutBehavior(Context context, AttributeSet attrs) {}

    public boolean shouldStartNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepting vertical nested scrolls is what makes the coordinator deliver the later
        // pre-scroll and scroll callbacks to this behaviour.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    /**
     * Reacts to the distance the scrolling view actually consumed: any positive amount hides and
     * any negative amount shows, so a list that can scroll no further changes nothing here.
     */
    public void handleNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // The bar is dereferenced without a null check here, so its id must exist in the
        // coordinator, while the add-product button may be absent.
        View bottomBarView = coordinatorLayout.findViewById(R.id.bottom_bar);
        View fab = coordinatorLayout.findViewById(R.id.fab);
        View addProduct = coordinatorLayout.findViewById(R.id.addProductButton);

        // The add-product button is hidden only together with the bar, and the show branch brings
        // back only the bar.
        if (dyConsumed > 0 && !animating && bottomBarView.getVisibility() == View.VISIBLE) {
            hideView(bottomBarView);
            if (addProduct != null && addProduct.getVisibility() == View.VISIBLE) {
                hideView(addProduct);
            }
        }
        else if (dyConsumed < 0 && bottomBarView.getVisibility() != View.VISIBLE) {
            showView(bottomBarView);
        }
    }

    /**
     * Runs before the scrolling view consumes the distance and uses a 5-pixel threshold in each
     * direction: a dy of 1 to 5 leaves the bar alone, while a dy of 6 hides it.
     */
    public void handleNestedPreScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View directTargetChild, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, directTargetChild, dx, dy, consumed);

        final View bottomBarView = coordinatorLayout.findViewById(R.id.bottom_bar);
        View fab = coordinatorLayout.findViewById(R.id.fab);
        View addProduct = coordinatorLayout.findViewById(R.id.addProductButton);
        if (dy>5
                && !animating
                && bottomBarView.getVisibility() == View.VISIBLE) {
            // User scrolled down and the bottom bar is currently visible -> hide it

            hideView(bottomBarView);
            if (addProduct != null && addProduct.getVisibility() == View.VISIBLE)
                hideView(addProduct);

        } else if (dy<-5
                && bottomBarView.getVisibility() != View.VISIBLE) {
            // User scrolled up and the bottom bar is currently not visible -> show it
            showView(bottomBarView);
        }
    }

    private void hideView(final View view){
        if (view == null){
            return;
        }
        // API 14 and up animate view properties; older versions fall back to the fab_out view
        // animation over 200 ms.
        if (Build.VERSION.SDK_INT >= 14) {
            // Animation using the support lib
            ViewCompat
                    .animate(view)
                    .translationY(50)
                    .alpha(0.0f)
                    .setInterpolator(interpolator)
                    .withLayer()
                    .setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationCancel(View view) {
                            animating = false;
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            animating = false;
                            view.setVisibility(View.INVISIBLE);
                        }
                    }).start();
        } else {
            Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fab_out);
            anim.setInterpolator(interpolator);
            anim.setDuration(200);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            view.startAnimation(anim);
        }
    }

    private void showView(View view){
        if (view == null){
            return;
        }
        // The view is made visible before animating; otherwise a view left INVISIBLE by hideView
        // would animate unseen.
        view.setVisibility(View.VISIBLE);
        if (android.os.Build.VERSION.SDK_INT >= 14) {

            ViewCompat
                    .animate(view)
                    .translationY(0)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .alpha(1.0f)
                    .setInterpolator(interpolator)
                    .withLayer()
                    .setListener(null)
                    .start();

        } else {
            Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fab_in);
            anim.setDuration(200);
            anim.setInterpolator(interpolator);
            view.startAnimation(anim);
        }
    }

}
