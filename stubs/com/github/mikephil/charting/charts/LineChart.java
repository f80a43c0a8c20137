// Stand-in for MPAndroidChart's LineChart: a view that draws its data sets as plain lines over a left and a right y axis, with tap highlight, marker, drag and x zoom.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.List;

public class LineChart extends View {

    /** Number of labelled steps on each y axis. */
    private static final int Y_LABEL_STEPS = 5;
    private static final float MAX_ZOOM = 20f;

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private OnChartGestureListener gestureListener;
    private MarkerView markerView;
    private Highlight[] highlighted;

    private String description = "";
    private String noDataText = "No chart data available.";
    private String noDataTextDescription = "";
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean highlightPerDrag = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private float extraBottomOffset;

    /** Share of the x range drawn, raised from 0 to 1 by animateX. */
    private float phaseX = 1f;
    /** Zoom along x (1 shows the whole range) and how far the zoomed content is moved left, in px. */
    private float zoomX = 1f;
    private float translateX;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF content = new RectF();
    private final float density;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private MotionEvent currentEvent;
    private ChartGesture lastGesture = ChartGesture.NONE;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        initGestures(context);
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /**
     * Stored but never read: zoom here is always along x alone, while the library's pinch zoom
     * scales both axes together.
     */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    /**
     * Stored but never read: a fling does not keep the chart scrolling here, while the library
     * lets a drag run on and slow down by this factor.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = coef;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDrag = enabled;
    }

    public void setExtraBottomOffset(float offsetDp) {
        extraBottomOffset = offsetDp;
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    /**
     * The legend is kept only so its settings can be changed; it is never drawn here, while the
     * library draws it by default.
     */
    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    /**
     * Removes the data; the chart then shows its no-data text.
     */
    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    /**
     * Null or an empty array removes the highlight.
     */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    /**
     * Undoes any zoom and drag.
     */
    public void fitScreen() {
        zoomX = 1f;
        translateX = 0f;
        invalidate();
    }

    /**
     * Draws the lines in from left to right over the given time, easing in and out.
     */
    public void animateX(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        // The easing argument is ignored and the platform's accelerate-decelerate curve is used
        // instead, while the library animates along the named curve.
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phaseX = 0f;
        animator.start();
    }

    private boolean hasEntries() {
        if (data == null || data.getDataSets() == null) return false;
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntries() != null && !set.getEntries().isEmpty()) return true;
        }
        return false;
    }

    private int xCount() {
        int count = data.getXVals() != null ? data.getXVals().size() : 0;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) count = Math.max(count, e.getXIndex() + 1);
        }
        return count;
    }

    /** [min, max] of the data sets bound to one side, through that axis's own limits. */
    private float[] range(YAxis axis) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getAxisDependency() != axis.getAxisDependency()) continue;
            for (Entry e : set.getEntries()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        if (min > max) {
            min = 0f;
            max = 1f;
        }
        return new float[]{axis.getAxisMinimum(min), axis.getAxisMaximum(max)};
    }

    private float stepX() {
        return content.width() * zoomX / Math.max(1, xCount() - 1);
    }

    private float xPos(int xIndex) {
        return content.left + xIndex * stepX() - translateX;
    }

    private float yPos(float value, float[] range) {
        return content.bottom - (value - range[0]) / (range[1] - range[0]) * content.height();
    }

    private float labelWidth(YAxis axis, float[] range) {
        float width = 0;
        for (int i = 0; i <= Y_LABEL_STEPS; i++) {
            width = Math.max(width, paint.measureText(axis.getFormattedLabel(range[0] + (range[1] - range[0]) * i / Y_LABEL_STEPS)));
        }
        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        if (!hasEntries()) {
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            if (noDataTextDescription != null && !noDataTextDescription.isEmpty()) {
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f + 16 * density, paint);
            }
            return;
        }
        float[] leftRange = range(axisLeft);
        float[] rightRange = range(axisRight);
        float gap = 4 * density;
        paint.setTextSize(axisLeft.getTextSize() * density);
        float leftWidth = labelWidth(axisLeft, leftRange);
        paint.setTextSize(axisRight.getTextSize() * density);
        float rightWidth = labelWidth(axisRight, rightRange);
        float xTextSize = xAxis.getTextSize() * density;
        content.set(getPaddingLeft() + leftWidth + 2 * gap, getPaddingTop() + xTextSize,
                getWidth() - getPaddingRight() - rightWidth - 2 * gap,
                getHeight() - getPaddingBottom() - xTextSize - 2 * gap - extraBottomOffset * density);
        if (content.width() <= 0 || content.height() <= 0) return;
        translateX = Math.max(0f, Math.min(translateX, content.width() * (zoomX - 1f)));

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, axisLeft, leftRange, content.left, gap);
        drawYAxis(canvas, axisRight, rightRange, content.right, gap);
        drawXAxis(canvas, xTextSize, gap);

        int save = canvas.save();
        canvas.clipRect(content);
        List<ILineDataSet> sets = data.getDataSets();
        for (ILineDataSet set : sets) {
            drawDataSet(canvas, set, set.getAxisDependency() == YAxis.AxisDependency.LEFT ? leftRange : rightRange);
        }
        canvas.restoreToCount(save);
        drawHighlights(canvas, leftRange, rightRange);

        if (description != null && !description.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextSize(9 * density);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight() - gap, getHeight() - getPaddingBottom() - gap, paint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] range, float x, float gap) {
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        paint.setStrokeWidth(density);
        if (axis.isDrawGridLinesEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(axis.getGridColor());
            if (axis.getDashLength() > 0) {
                paint.setPathEffect(new DashPathEffect(new float[]{axis.getDashLength(), axis.getDashSpace()}, 0));
            }
            for (int i = 0; i <= Y_LABEL_STEPS; i++) {
                float y = content.bottom - content.height() * i / Y_LABEL_STEPS;
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            paint.setPathEffect(null);
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(axis.getAxisLineColor());
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
        if (axis.isDrawLabelsEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(axis.getTextColor());
            paint.setTextSize(axis.getTextSize() * density);
            paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            for (int i = 0; i <= Y_LABEL_STEPS; i++) {
                // Labels fall on six equal steps between the range's ends; the library instead
                // picks rounded intervals and by default leaves some space above and below the
                // data.
                float value = range[0] + (range[1] - range[0]) * i / Y_LABEL_STEPS;
                float y = content.bottom - content.height() * i / Y_LABEL_STEPS;
                canvas.drawText(axis.getFormattedLabel(value), left ? x - gap : x + gap, y + paint.getTextSize() / 3, paint);
            }
        }
    }

    private void drawXAxis(Canvas canvas, float textSize, float gap) {
        paint.setStrokeWidth(density);
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        }
        List<String> labels = data.getXVals();
        if (!xAxis.isDrawLabelsEnabled() || labels == null || labels.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(xAxis.getTextColor());
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        float widest = 0;
        for (String label : labels) widest = Math.max(widest, paint.measureText(label));
        float space = widest + xAxis.getSpaceBetweenLabels() * paint.measureText("m");
        int every = Math.max(1, (int) Math.ceil(space / Math.max(1f, stepX())));
        for (int i = 0; i < labels.size(); i += every) {
            float x = xPos(i);
            if (x < content.left - 1 || x > content.right + 1) continue;
            float half = paint.measureText(labels.get(i)) / 2;
            if (xAxis.isAvoidFirstLastClippingEnabled()) {
                x = Math.max(half, Math.min(getWidth() - half, x));
            }
            canvas.drawText(labels.get(i), x, content.bottom + gap + textSize, paint);
        }
    }

    /**
     * Entries are joined by straight segments and circles are solid discs; the library's cubic
     * lines, circle holes and value labels are never drawn here.
     */
    private void drawDataSet(Canvas canvas, ILineDataSet set, float[] range) {
        List<Entry> entries = set.getEntries();
        if (entries == null || entries.isEmpty()) return;
        float lastIndex = phaseX * (xCount() - 1);
        path.reset();
        float firstX = 0, lastX = 0;
        int drawn = 0;
        for (Entry e : entries) {
            if (e.getXIndex() > lastIndex) break;
            float x = xPos(e.getXIndex());
            float y = yPos(e.getVal(), range);
            if (drawn == 0) {
                path.moveTo(x, y);
                firstX = x;
            } else {
                path.lineTo(x, y);
            }
            lastX = x;
            drawn++;
        }
        if (drawn == 0) return;
        if (set.isDrawFilledEnabled() && drawn > 1) {
            Path fill = new Path(path);
            fill.lineTo(lastX, content.bottom);
            fill.lineTo(firstX, content.bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(path, paint);
        if (set.isDrawCirclesEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            for (Entry e : entries) {
                if (e.getXIndex() > lastIndex) break;
                canvas.drawCircle(xPos(e.getXIndex()), yPos(e.getVal(), range), 3 * density, paint);
            }
        }
    }

    private Entry entryAt(ILineDataSet set, int xIndex) {
        for (Entry e : set.getEntries()) {
            if (e.getXIndex() == xIndex) return e;
        }
        return null;
    }

    private void drawHighlights(Canvas canvas, float[] leftRange, float[] rightRange) {
        if (highlighted == null) return;
        List<ILineDataSet> sets = data.getDataSets();
        for (Highlight h : highlighted) {
            if (h == null || h.getDataSetIndex() < 0 || h.getDataSetIndex() >= sets.size()) continue;
            ILineDataSet set = sets.get(h.getDataSetIndex());
            Entry e = entryAt(set, h.getXIndex());
            if (e == null || !set.isHighlightEnabled()) continue;
            float x = xPos(e.getXIndex());
            float y = yPos(e.getVal(), set.getAxisDependency() == YAxis.AxisDependency.LEFT ? leftRange : rightRange);
            if (x < content.left || x > content.right) continue;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            // The colour is fixed at the library's default highlight colour, so any highlight
            // colour set on the data set has no effect here.
            paint.setColor(Color.rgb(255, 187, 115));
            if (set.isVerticalHighlightIndicatorEnabled()) canvas.drawLine(x, content.top, x, content.bottom, paint);
            if (set.isHorizontalHighlightIndicatorEnabled()) canvas.drawLine(content.left, y, content.right, y, paint);
            if (markerView != null) {
                markerView.refreshContent(e, h);
                markerView.draw(canvas, x, y);
            }
        }
    }

    /**
     * Highlights the entry nearest to the touched point, among the data sets that allow it.
     */
    private void highlightAt(float touchX, float touchY) {
        if (!hasEntries() || content.width() <= 0) return;
        int index = Math.round((touchX - content.left + translateX) / stepX());
        index = Math.max(0, Math.min(xCount() - 1, index));
        float[] leftRange = range(axisLeft);
        float[] rightRange = range(axisRight);
        List<ILineDataSet> sets = data.getDataSets();
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < sets.size(); i++) {
            ILineDataSet set = sets.get(i);
            Entry e = entryAt(set, index);
            if (e == null || !set.isHighlightEnabled()) continue;
            float y = yPos(e.getVal(), set.getAxisDependency() == YAxis.AxisDependency.LEFT ? leftRange : rightRange);
            if (Math.abs(y - touchY) < bestDistance) {
                bestDistance = Math.abs(y - touchY);
                best = i;
            }
        }
        // A second tap on the entry already highlighted leaves it highlighted, whereas the library
        // clears the highlight in that case.
        highlightValues(best < 0 ? null : new Highlight[]{new Highlight(index, best)});
    }

    private void initGestures(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                lastGesture = ChartGesture.SINGLE_TAP;
                highlightAt(e.getX(), e.getY());
                if (gestureListener != null) gestureListener.onChartSingleTapped(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Only reported: by default the library also zooms in around the tapped point on a
                // double tap.
                lastGesture = ChartGesture.DOUBLE_TAP;
                if (gestureListener != null) gestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                lastGesture = ChartGesture.LONG_PRESS;
                if (gestureListener != null) gestureListener.onChartLongPressed(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!dragEnabled || scaleDetector.isInProgress()) return false;
                lastGesture = ChartGesture.DRAG;
                if (zoomX > 1f) {
                    translateX += distanceX;
                    invalidate();
                    if (gestureListener != null) gestureListener.onChartTranslate(e2, -distanceX, -distanceY);
                } else if (highlightPerDrag) {
                    highlightAt(e2.getX(), e2.getY());
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastGesture = ChartGesture.FLING;
                if (gestureListener != null) gestureListener.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                lastGesture = ChartGesture.X_ZOOM;
                // Only x is zoomed, and the listener is told a y scale of 1, whereas the library's
                // scale gesture, with scaling on, can also zoom the y axis.
                float factor = detector.getScaleFactor();
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoomX * factor));
                float focus = detector.getFocusX() - content.left;
                translateX = (focus + translateX) / zoomX * newZoom - focus;
                zoomX = newZoom;
                invalidate();
                if (gestureListener != null) gestureListener.onChartScale(currentEvent, factor, 1f);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !hasEntries()) return super.onTouchEvent(event);
        currentEvent = event;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastGesture = ChartGesture.NONE;
            if (gestureListener != null) gestureListener.onChartGestureStart(event, lastGesture);
        }
        if (scaleEnabled) scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (gestureListener != null) gestureListener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }
}
