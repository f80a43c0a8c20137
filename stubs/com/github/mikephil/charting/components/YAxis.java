// Stand-in for MPAndroidChart's YAxis: the range, labels and grid of one side of the chart.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    private final AxisDependency side;
    private float axisMaxValue = Float.NaN;
    private float axisMinValue = Float.NaN;
    private boolean startAtZero = true;
    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private YAxisValueFormatter formatter;
    private float dashLength, dashSpace;

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * Grid lines are drawn dashed: lineLength drawn, spaceLength left out.
     */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        // The phase is ignored here, unlike the library, which hands it with both lengths to a
        // DashPathEffect.
        dashLength = lineLength;
        dashSpace = spaceLength;
    }

    public AxisDependency getAxisDependency() { return side; }

    public float getDashLength() { return dashLength; }

    public float getDashSpace() { return dashSpace; }

    /**
     * The fixed maximum, or the data's own maximum when none was set (or it is not above the
     * minimum).
     */
    public float getAxisMaximum(float dataMax) {
        float min = getAxisMinimum(dataMax);
        float max = Float.isNaN(axisMaxValue) ? dataMax : axisMaxValue;
        return max > min ? max : min + 1f;
    }

    public float getAxisMinimum(float dataMin) {
        if (!Float.isNaN(axisMinValue)) return axisMinValue;
        return startAtZero ? Math.min(0f, dataMin) : dataMin;
    }

    public String getFormattedLabel(float value) {
        // With no formatter set, this stub falls back to String.valueOf, unlike the library, which
        // uses a default decimal formatter.
        return formatter != null ? formatter.getFormattedValue(value, this) : String.valueOf(value);
    }
}
