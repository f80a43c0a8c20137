// Stand-in for MPAndroidChart's AxisBase: the look shared by the x and y axes of the chart.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase {

    int textColor = Color.BLACK;
    /**
     * Raw 10 here, unlike the library, which converts 10 dp to pixels.
     */
    float textSize = 10f;
    boolean drawGridLines = true;
    boolean drawAxisLine = true;
    boolean drawLabels = true;
    int gridColor = Color.GRAY;
    int axisLineColor = Color.GRAY;

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public int getTextColor() { return textColor; }

    public float getTextSize() { return textSize; }

    public boolean isDrawGridLinesEnabled() { return drawGridLines; }

    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }

    public boolean isDrawLabelsEnabled() { return drawLabels; }

    public int getGridColor() { return gridColor; }

    public int getAxisLineColor() { return axisLineColor; }
}
