// Stand-in for MPAndroidChart's BarDataSet, written for this project (stubs/).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet implements IBarDataSet {
    private final List<BarEntry> entries;
    private final String label;
    private boolean drawIcons = true;
    private int[] colors;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setDrawIcons(boolean draw) { drawIcons = draw; }

    public void setColors(int[] colors) { this.colors = colors; }

    @Override
    public int getEntryCount() { return entries.size(); }

    @Override
    public BarEntry getEntryForIndex(int index) { return entries.get(index); }

    /** The colours repeat when there are fewer of them than entries. */
    @Override
    public int getColor(int index) { return colors[index % colors.length]; }
}
