/*
 * Draws and animates a circular power toggle whose ring and icon colour follow its state. setState
 * is the single entry point: it tweens the shared colour field and may start a looping animator
 * that writes spin or breathe. Every animator update calls invalidate, so onDraw repaints from
 * those fields. Touch handling only adds a press scale and leaves click dispatch to View, and
 * detaching from the window cancels the animators.
 */
package com.zenrivo.app;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Central power toggle with three states:
 *  OFF  – red ring, power icon
 *  BUSY – amber dashed ring rotating
 *  ON   – green ring with glow pulse, power icon
 */
public final class PowerButton extends View {

    /**
     * State codes for setState; any other value is drawn in the OFF colour with no looping
     * animator.
     */
    public static final int OFF = 0, ON = 1, BUSY = 2;

    // state colours
    private static final int C_OFF  = Ui.OFF;
    private static final int C_ON   = Ui.ON;
    private static final int C_BUSY = Ui.WARN;

    private final float density;
    private final Paint glow  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint disc  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint discLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint icon  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval  = new RectF();

    /**
     * Starts at -1, which matches no state, so the constructor's setState(OFF) gets past the
     * equality guard and runs its setup.
     */
    private int state = -1;
    private int color = C_OFF;
    /**
     * Glow factor read by onDraw; ON animates it between 0.35 and 1, and states other than ON and
     * BUSY reset it to 0.5.
     */
    private float breathe = 0.5f;
    private float spin = 0f;

    private ValueAnimator breatheAnim, spinAnim, colorAnim;

    public PowerButton(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        discLine.setStyle(Paint.Style.STROKE);
        discLine.setStrokeWidth(1f * density);
        discLine.setColor(Ui.LINE);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(3f * density);
        ring.setStrokeCap(Paint.Cap.ROUND);
        icon.setStyle(Paint.Style.STROKE);
        icon.setStrokeWidth(4.2f * density);
        icon.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);
        setFocusable(true);
        setContentDescription("روشن / خاموش");
        setState(OFF);
    }

    /** Change state; animates color and starts/stops per-state animations. */
    public void setState(int newState) {
        if (newState == state) return;
        state = newState;
        int target = (newState == ON) ? C_ON : (newState == BUSY) ? C_BUSY : C_OFF;

        // Cancelling first leaves color at its current in-between value, so the new tween starts
        // from what is on screen instead of jumping.
        if (colorAnim != null) colorAnim.cancel();
        colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), color, target);
        colorAnim.setDuration(240);
        colorAnim.addUpdateListener(va -> { color = (int) va.getAnimatedValue(); invalidate(); });
        colorAnim.start();

        // Both loops stop before the new one starts, so at most one runs; in BUSY breathe keeps
        // whatever value it last had.
        if (spinAnim != null) spinAnim.cancel();
        if (breatheAnim != null) breatheAnim.cancel();
        if (newState == BUSY) {
            spinAnim = ValueAnimator.ofFloat(0f, 360f);
            spinAnim.setDuration(900);
            spinAnim.setRepeatCount(ValueAnimator.INFINITE);
            spinAnim.setInterpolator(new LinearInterpolator());
            spinAnim.addUpdateListener(va -> { spin = (float) va.getAnimatedValue(); invalidate(); });
            spinAnim.start();
        } else if (newState == ON) {
            breatheAnim = ValueAnimator.ofFloat(0.35f, 1f);
            breatheAnim.setDuration(1600);
            breatheAnim.setRepeatMode(ValueAnimator.REVERSE);
            breatheAnim.setRepeatCount(ValueAnimator.INFINITE);
            breatheAnim.addUpdateListener(va -> { breathe = (float) va.getAnimatedValue(); invalidate(); });
            breatheAnim.start();
        } else {
            breathe = 0.5f;
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (spinAnim != null) spinAnim.cancel();
        if (breatheAnim != null) breatheAnim.cancel();
        if (colorAnim != null) colorAnim.cancel();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Asks for a 220dp square, e.g. 440px at density 2; resolveSize lets an EXACTLY or AT_MOST
        // parent spec override it.
        int d = (int) (220 * density);
        setMeasuredDimension(resolveSize(d, wSpec), resolveSize(d, hSpec));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        if (e.getAction() == MotionEvent.ACTION_DOWN)
            animate().scaleX(0.96f).scaleY(0.96f).setDuration(120).start();
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
            animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        // Returning the superclass result keeps normal click and focus handling; the scale is only
        // visual feedback.
        return super.onTouchEvent(e);
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Disc radius is 74% of the smaller half-side, leaving room for the glow, which reaches
        // 1.36r, about the full half-size.
        float r = Math.min(cx, cy) * 0.74f;

        // outer glow (strength modulated by breathe)
        int glowA = (int) (90 + 70 * breathe);
        glow.setShader(new RadialGradient(cx, cy, r * 1.36f,
                new int[]{Color.argb(glowA, Color.red(color), Color.green(color), Color.blue(color)),
                        Color.TRANSPARENT},
                new float[]{0.62f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r * 1.36f, glow);

        // dark disc
        disc.setShader(new RadialGradient(cx, cy - r * 0.12f, r * 1.24f,
                new int[]{0xFF141417, 0xFF070708, 0xFF000000},
                new float[]{0f, 0.62f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, disc);
        canvas.drawCircle(cx, cy, r, discLine);

        // ring — rotating dashes if BUSY
        float rr = r - 10 * density;
        ring.setColor(color);
        oval.set(cx - rr, cy - rr, cx + rr, cy + rr);
        if (state == BUSY) {
            // Dash and gap are 0.9rr each; the circumference 2πrr holds about 3.5 such pairs.
            ring.setPathEffect(new DashPathEffect(new float[]{rr * 0.9f, rr * 0.9f}, 0f));
            canvas.save();
            canvas.rotate(spin, cx, cy);
            canvas.drawCircle(cx, cy, rr, ring);
            canvas.restore();
            // Cleared so the shared ring paint draws a solid circle in later frames outside BUSY.
            ring.setPathEffect(null);
        } else {
            canvas.drawCircle(cx, cy, rr, ring);
        }

        // power icon (arc + stem) in state color
        icon.setColor(color);
        float ir = r * 0.30f;
        oval.set(cx - ir, cy - ir, cx + ir, cy + ir);
        // Sweeping 296 degrees from -58 leaves a 64-degree gap centred on -90, the top, where the
        // stem goes.
        canvas.drawArc(oval, -58f, 296f, false, icon);
        // The stem runs from 1.32ir above centre down to 0.12ir above it, passing through the
        // arc's gap.
        canvas.drawLine(cx, cy - ir * 1.32f, cx, cy - ir * 0.12f, icon);
    }
}
