// Stand-in for MPAndroidChart's YAxis, written for this project (stubs/): the chart maps values by its left axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean enabled = true;
    private boolean drawLimitLinesBehindData;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setDrawLimitLinesBehindData(boolean behind) { drawLimitLinesBehindData = behind; }
}
