// Stand-in for AndroidSwipeLayout (not served): the open-row mode of a swipe adapter.
package com.daimajia.swipe.util;

public class Attributes {

    public enum Mode {
        /** One row open at a time: opening a row closes the others. */
        Single,
        /** Any number of rows open. */
        Multiple
    }
}
