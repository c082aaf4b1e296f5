// Stand-in for MPAndroidChart's (v2) XAxisValueFormatter, written for this project (stubs/).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.utils.ViewPortHandler;

public interface XAxisValueFormatter {
    String getXValue(String original, int index, ViewPortHandler viewPortHandler);
}
