// Stand-in for MPAndroidChart's Description, written for this project (stubs/).
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";
    private float textSize = 12f;

    public void setText(String text) { this.text = text; }

    public String getText() { return text; }

    /** In dp. */
    public void setTextSize(float size) { textSize = size; }

    public float getTextSize() { return textSize; }
}
