// Stand-in for MPAndroidChart's ChartAnimator, written for this project (stubs/): nothing here animates, so it holds nothing.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
}
