package com.tordabex.dashboard;

import android.content.Context;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;

/*
* Custom view of popup information on chart when user
* taps to a data entry
* */
public class MyMarkerView extends MarkerView {

    private TextView contentText;

    public MyMarkerView (Context context, int layoutResource) {
        super(context, layoutResource);

        // this markerview only displays a textview
        contentText = (TextView) findViewById(R.id.tvContent);
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (information to be shown)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Candle entries show their high value with no decimals. Other entries show their value
        // with grouping and up to two decimals.
        if (e instanceof CandleEntry) {

            CandleEntry ce = (CandleEntry) e;

            contentText.setText("" + Utils.formatNumber(ce.getHigh(), 0, true));
        } else {
            // For example, 1234567.891 becomes "1,234,567.89" and 5 becomes "5".
            DecimalFormat format = new DecimalFormat("###,###,###,##0.##");

            contentText.setText("" + format.format(e.getVal()));
        }
    }

    @Override
    public int getXOffset(float xpos) {
        // this will center the marker-view horizontally
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        // this will cause the marker-view to be above the selected value
        return -getHeight();
    }
}
