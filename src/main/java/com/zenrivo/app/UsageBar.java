package com.zenrivo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Thick usage bar: a dim rounded track with a rounded fill drawn from the right.
 */
public final class UsageBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final float density;
    private float fraction;
    private boolean danger;

    public UsageBar(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        track.setColor(Ui.SURFACE3);
    }

    /** fraction is clamped to [0,1]; danger draws a solid red fill. */
    public void set(float fraction, boolean danger) {
        this.fraction = Math.max(0f, Math.min(1f, fraction));
        this.danger = danger;
        invalidate();
    }

    @Override
    protected void onMeasure(int w, int h) {
        // The height spec is ignored, so the bar is always 10dp tall, truncated: at density 2.75
        // it is 27px. The width takes the spec size as offered.
        setMeasuredDimension(MeasureSpec.getSize(w), (int) (10 * density));
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight(), rad = h / 2f;
        r.set(0, 0, w, h);
        c.drawRoundRect(r, rad, rad, track);
        // A zero fraction draws only the track.
        if (fraction <= 0) return;
        // With w=300, h=10 and fraction 0.01, w*fraction is 3, so fw becomes 10: the smallest fill
        // is a circle.
        float fw = Math.max(h, w * fraction);          // pill never narrower than its ends
        r.set(w - fw, 0, w, h);                        // fill from the right (RTL)
        if (danger) {
            fill.setShader(null);
            fill.setColor(Ui.OFF);
        } else {
            // Same palette as the primary button gradient.
            fill.setShader(new LinearGradient(w - fw, 0, w, 0,
                    new int[]{Ui.BLUE, Ui.TEAL, Ui.GREEN}, null, Shader.TileMode.CLAMP));
        }
        c.drawRoundRect(r, rad, rad, fill);
    }
}
