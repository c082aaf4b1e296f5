// Stand-in for MPAndroidChart's ValueFormatter, written for this project (stubs/).
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
