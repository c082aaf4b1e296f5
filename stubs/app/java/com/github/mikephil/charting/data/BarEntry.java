// Stand-in for MPAndroidChart's BarEntry, written for this project (stubs/).
package com.github.mikephil.charting.data;

public class BarEntry {
    private final float x;
    private final float y;
    /**
     * Kept without a getter here, unlike the library's getData.
     */
    private final Object data;

    public BarEntry(float x, float y) {
        this(x, y, null);
    }

    public BarEntry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() { return x; }

    public float getY() { return y; }
}
