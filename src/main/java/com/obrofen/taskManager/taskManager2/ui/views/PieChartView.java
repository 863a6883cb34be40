package com.obrofen.taskManager.taskManager2.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws each value as a slice of one circle, in its colour, sized by its share of the sum.
 * Nothing is drawn when the sum is 0.
 */
public class PieChartView extends View {
    private final double[] values;
    private final int[] colors;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public PieChartView(Context context, double[] values, int[] colors) {
        super(context);
        this.values = values;
        this.colors = colors;
    }

    public View getView() {
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        if (sum <= 0) {
            return;
        }
        float diameter = Math.min(getWidth(), getHeight());
        bounds.set(0, 0, diameter, diameter);
        float start = -90;
        for (int i = 0; i < values.length; i++) {
            float sweep = (float) (values[i] / sum * 360);
            paint.setColor(colors[i % colors.length]);
            canvas.drawArc(bounds, start, sweep, true, paint);
            start += sweep;
        }
    }
}
