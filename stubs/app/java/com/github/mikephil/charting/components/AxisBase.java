// Stand-in for MPAndroidChart's AxisBase, written for this project (stubs/): what both axes keep.
package com.github.mikephil.charting.components;

public class AxisBase {
    private float textSize = 10f;
    private float axisMinimum;
    private float axisMaximum = 1f;

    /** In dp. */
    public void setTextSize(float size) { textSize = size; }

    public float getTextSize() { return textSize; }

    public void setAxisMinimum(float min) { axisMinimum = min; }

    public float getAxisMinimum() { return axisMinimum; }

    public void setAxisMaximum(float max) { axisMaximum = max; }

    public float getAxisMaximum() { return axisMaximum; }
}
