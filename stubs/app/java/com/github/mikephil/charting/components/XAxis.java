// Stand-in for MPAndroidChart's XAxis, written for this project (stubs/).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /**
     * Only BOTTOM exists here; the library's enum also has TOP, BOTH_SIDED and the inside
     * positions.
     */
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private float labelRotationAngle;

    public void setPosition(XAxisPosition position) { this.position = position; }

    public void setDrawGridLines(boolean draw) { drawGridLines = draw; }

    public void setDrawLabels(boolean draw) { drawLabels = draw; }

    public void setLabelRotationAngle(float angle) { labelRotationAngle = angle; }
}
