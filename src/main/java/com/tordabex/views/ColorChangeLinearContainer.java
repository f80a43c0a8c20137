/*
 * Vertical list container that stripes its rows with alternating background colours and tells one
 * listener when its contents change. addView colours the new row by its position. removeView
 * recolours every remaining row, because the rows after the removed one move up a place. Both then
 * call notifyChanged, and rows also call notifyChanged themselves when their fields are edited.
 */
package com.tordabex.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.VirtueMart.MobileAssistant.R;

public class ColorChangeLinearContainer extends LinearLayout {
    private ColorChangeListener changeListener;

    public ColorChangeLinearContainer(Context context) {
        super(context);
    }

    public ColorChangeLinearContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorChangeLinearContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // After the add, the new child's index is the count minus one, so an even count means an
        // odd index: the fourth child, at index 3, gets the stripe colour, which matches the
        // odd-index rule in removeView.
        if (getChildCount()%2 == 0){
            child.setBackgroundResource(R.color.special_list_color_change);
        } else {
            child.setBackgroundResource(R.color.white);
        }
        notifyChanged();
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        // Children that are not SpecialTabOpenCartView are cast to LinearLayout, so every child
        // must be one of these two types.
        for (int i=0 ; i< getChildCount(); i++){
            if (getChildAt(i) instanceof SpecialTabOpenCartView) {
                final SpecialTabOpenCartView childAt = (SpecialTabOpenCartView) getChildAt(i);
                if (i % 2 == 1) {
                    childAt.setBackgroundResource(R.color.special_list_color_change);
                } else {
                    childAt.setBackgroundResource(R.color.white);
                }
            } else {
                final LinearLayout childAt = (LinearLayout) getChildAt(i);
                if (i % 2 == 1) {
                    childAt.setBackgroundResource(R.color.special_list_color_change);
                } else {
                    childAt.setBackgroundResource(R.color.white);
                }
            }
        }
        notifyChanged();
    }

    public void notifyChanged(){
        // With no listener set, change notices are dropped.
        if (changeListener != null) {
            changeListener.onChange();
        }
    }

    public void setChangeListener(ColorChangeListener changeListener) {
        this.changeListener = changeListener;
    }
}
