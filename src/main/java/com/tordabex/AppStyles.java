package com.tordabex;

import com.VirtueMart.MobileAssistant.R;

/**
 * The app's styleable attribute sets for its own views.
 */
public final class AppStyles {

    public static final class Styleable {
        /** CollapseContainer: index 0 is the section title. */
        public static final int[] CollapseContainer = R.styleable.CollapseContainer;
    }
}
