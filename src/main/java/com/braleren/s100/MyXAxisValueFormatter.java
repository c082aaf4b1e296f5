/*
 * Chart axis formatter that prints each value to standard output and returns it as decimal text,
 * so 3.0f becomes "3.0".
 */
package com.braleren.s100;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;

public class MyXAxisValueFormatter extends ValueFormatter {
    ArrayList<String> xLabels;
    float space;

    public MyXAxisValueFormatter(ArrayList<String> xLabels, float space) {
        this.xLabels = new ArrayList<>(xLabels);
        this.space = space;
    }

    @Override
    public String getFormattedValue(float value) {
        System.out.println("get value at" + value);
        return String.valueOf(value);
    }
}
