// Stand-in for MPAndroidChart's Utils: number formatting for chart labels.
package com.github.mikephil.charting.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class Utils {

    /**
     * Rounds to digitCount decimals (half up); with separateThousands the integer part is grouped
     * by threes with commas: 1234567.891, 0, true gives "1,234,568".
     */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        BigDecimal rounded = new BigDecimal(Float.toString(number)).setScale(Math.max(0, digitCount), RoundingMode.HALF_UP);
        DecimalFormat format = new DecimalFormat(separateThousands ? "#,##0" : "0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMinimumFractionDigits(Math.max(0, digitCount));
        format.setMaximumFractionDigits(Math.max(0, digitCount));
        return format.format(rounded);
    }
}
