// Stand-in for MPAndroidChart's YAxis, written for this project (stubs/): the chart maps values by its left axis.
package com.github.mikephil.charting.components;

public class YAxis {
    private boolean enabled = true;
    private boolean drawLimitLinesBehindData;
    private float textSize = 10f;
    private float axisMinimum;
    private float axisMaximum = 1f;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setDrawLimitLinesBehindData(boolean behind) { drawLimitLinesBehindData = behind; }

    /** In dp. */
    public void setTextSize(float size) { textSize = size; }

    public void setAxisMinimum(float min) { axisMinimum = min; }

    public float getAxisMinimum() { return axisMinimum; }

    public void setAxisMaximum(float max) { axisMaximum = max; }

    public float getAxisMaximum() { return axisMaximum; }
}
