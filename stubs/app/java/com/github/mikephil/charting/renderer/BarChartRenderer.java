// Stand-in for MPAndroidChart's BarChartRenderer, written for this project (stubs/): draws the chart's bars
// and values, mapping x by the x axis's range and y by the left axis's onto the content area.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class BarChartRenderer {
    protected final BarChart chart;
    protected final ViewPortHandler viewPortHandler;
    private final Paint barPaint = new Paint();
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat valueFormat = new DecimalFormat("0.#");

    /** The animator is taken for the callers' sake; nothing animates here. */
    public BarChartRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        this.chart = chart;
        this.viewPortHandler = viewPortHandler;
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Each entry is a bar of the data's bar width centred on its x, from 0 up to its y. */
    public void drawData(Canvas c) {
        BarData data = chart.getData();
        float half = data.getBarWidth() / 2;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                barPaint.setColor(set.getColor(i));
                c.drawRect(toPixelX(e.getX() - half), toPixelY(e.getY()), toPixelX(e.getX() + half), toPixelY(0), barPaint);
            }
        }
    }

    /** Each entry's y, over its bar or just inside its top, as the chart says. */
    public void drawValues(Canvas c) {
        BarData data = chart.getData();
        float dp = chart.getResources().getDisplayMetrics().density;
        valuePaint.setTextSize(data.getValueTextSize() * dp);
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float top = toPixelY(e.getY());
                float y = chart.isDrawValueAboveBarEnabled() ? top - 2 * dp : top + valuePaint.getTextSize() + 2 * dp;
                c.drawText(valueFormat.format(e.getY()), toPixelX(e.getX()), y, valuePaint);
            }
        }
    }

    protected float toPixelX(float x) {
        RectF r = viewPortHandler.getContentRect();
        XAxis axis = chart.getXAxis();
        return r.left + (x - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * r.width();
    }

    private float toPixelY(float y) {
        RectF r = viewPortHandler.getContentRect();
        YAxis axis = chart.getAxisLeft();
        return r.bottom - (y - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * r.height();
    }
}
