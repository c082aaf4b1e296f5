package com.braleren.s100;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarChartCustomRendererTest {

    @Test
    public void drawsEachBarsNameUnderItsBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BarChart chart = activity.getLayoutInflater().inflate(R.layout.main, null).findViewById(R.id.chart0);
        // InitChartGps and UpdateChartGps of NtripClientMainActivity, for ids 5, 12, 12 (the repeat blanked), 17.
        chart.setDragEnabled(false);
        chart.setDrawValueAboveBar(false);
        chart.setScaleYEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getAxisLeft().setTextSize(14);
        chart.getAxisLeft().setAxisMaximum(52);
        chart.getAxisLeft().setAxisMinimum(0);
        chart.getAxisLeft().setDrawLimitLinesBehindData(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(14);
        xAxis.setAxisMinimum(-6f);
        xAxis.setAxisMaximum(110f);
        xAxis.setDrawLabels(false);
        xAxis.setLabelRotationAngle(45);
        chart.getDescription().setText("GPS");
        chart.getDescription().setTextSize(20);
        chart.invalidate();
        List<String> names = List.of("5", "12", "", "17");
        int[] snrs = {40, 35, 30, 28};
        ArrayList<BarEntry> barEntryList = new ArrayList<>();
        int[] colors = new int[names.size()];
        for (int index = 0; index < names.size(); index++) {
            barEntryList.add(new BarEntry(index * 6, snrs[index], null));
            colors[index] = activity.getResources().getColor(names.get(index).isEmpty() ? R.color.colorGpsBarLight : R.color.colorGpsBar);
        }
        BarDataSet barDataSet1 = new BarDataSet(barEntryList, "GPS");
        barDataSet1.setDrawIcons(false);
        barDataSet1.setColors(colors);
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet1);
        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        data.setBarWidth(5);
        chart.setRenderer(new BarChartCustomRenderer(chart, chart.getAnimator(), chart.getViewPortHandler(), new ArrayList<>(names), activity));
        chart.setData(data);

        chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 600, 300);
        List<float[]> bars = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        List<float[]> textAt = new ArrayList<>();
        chart.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                bars.add(new float[]{left, top, right, bottom});
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                textAt.add(new float[]{x, y});
            }
        });

        // Under bar i, centred on it, stands names[i].
        assertEquals(names.size(), bars.size());
        List<String> under = new ArrayList<>();
        for (float[] bar : bars)
            for (int t = 0; t < texts.size(); t++)
                if (textAt.get(t)[0] == (bar[0] + bar[2]) / 2 && textAt.get(t)[1] > bar[3]) under.add(texts.get(t));
        assertEquals(names, under);
    }
}
