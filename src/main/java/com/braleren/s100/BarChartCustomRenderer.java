package com.braleren.s100;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Draws the bars and their values, then each bar's label from names, centred under the bar in the
 * x axis's text size. The charts turn their axis labels off and give this renderer the satellite
 * ids instead; names is index-aligned with the entries (bar i at x = 6 * i).
 */
public class BarChartCustomRenderer extends BarChartRenderer {
    private final List<String> names;
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public BarChartCustomRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler,
                                  List<String> names, Context context) {
        super(chart, animator, viewPortHandler);
        this.names = names;
        labelPaint.setColor(context.getResources().getColor(R.color.colorText));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void drawValues(Canvas c) {
        super.drawValues(c);
        labelPaint.setTextSize(chart.getXAxis().getTextSize() * density);
        float y = viewPortHandler.getContentRect().bottom + labelPaint.getTextSize();
        for (IBarDataSet set : chart.getData().getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++)
                c.drawText(names.get(i), toPixelX(set.getEntryForIndex(i).getX()), y, labelPaint);
        }
    }
}
