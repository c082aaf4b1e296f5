// Stand-in for MPAndroidChart's BarChart, written for this project (stubs/; the library is served by no
// registry). Only what the app calls is here: a View that keeps its settings and its data and, in
// onDraw, lays out a content area inside fixed margins (the bottom one leaves room for labels under the
// bars and the description), has its renderer draw the bars and their values, then draws the
// description at the bottom right. Dragging and scaling are stored only: the stand-in takes no touch.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View {
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ChartAnimator animator = new ChartAnimator();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarChartRenderer renderer = new BarChartRenderer(this, animator, viewPortHandler);
    private BarData data;
    private boolean dragEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        descriptionPaint.setTextAlign(Paint.Align.RIGHT);
    }

    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }

    public void setScaleYEnabled(boolean enabled) { scaleYEnabled = enabled; }

    public void setDrawValueAboveBar(boolean above) { drawValueAboveBar = above; }

    public boolean isDrawValueAboveBarEnabled() { return drawValueAboveBar; }

    public Legend getLegend() { return legend; }

    public Description getDescription() { return description; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public ChartAnimator getAnimator() { return animator; }

    public ViewPortHandler getViewPortHandler() { return viewPortHandler; }

    public void setRenderer(BarChartRenderer renderer) {
        this.renderer = renderer;
        invalidate();
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() { return data; }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        viewPortHandler.getContentRect().set(10 * dp, 10 * dp, getWidth() - 10 * dp,
                getHeight() - (xAxis.getTextSize() + description.getTextSize() + 12) * dp);
        if (data != null) {
            renderer.drawData(canvas);
            renderer.drawValues(canvas);
        }
        descriptionPaint.setTextSize(description.getTextSize() * dp);
        canvas.drawText(description.getText(), getWidth() - 10 * dp, getHeight() - 4 * dp, descriptionPaint);
    }
}
