// Stand-in for MPAndroidChart's XAxis, written for this project (stubs/).
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private float labelRotationAngle;
    private float textSize = 10f;
    private float axisMinimum;
    private float axisMaximum = 1f;

    public void setPosition(XAxisPosition position) { this.position = position; }

    public void setDrawGridLines(boolean draw) { drawGridLines = draw; }

    public void setDrawLabels(boolean draw) { drawLabels = draw; }

    public void setLabelRotationAngle(float angle) { labelRotationAngle = angle; }

    /** In dp. */
    public void setTextSize(float size) { textSize = size; }

    public float getTextSize() { return textSize; }

    public void setAxisMinimum(float min) { axisMinimum = min; }

    public float getAxisMinimum() { return axisMinimum; }

    public void setAxisMaximum(float max) { axisMaximum = max; }

    public float getAxisMaximum() { return axisMaximum; }
}
