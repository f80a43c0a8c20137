// Stand-in for MPAndroidChart's Easing: names the easing curve an animation asks for; the chart eases in and out.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuart
    }
}
