/*
 * Builds the app's dark-themed Android views in code from a fixed palette of ARGB color constants.
 * A Ui instance holds the context, the screen density and three typefaces, so it must be
 * constructed before any factory runs. Nearly every size goes through dp. The small factories feed
 * larger ones: text underlies title, sub, section, label, link and button; rounded backs card,
 * iconButton, button and input; icon feeds iconButton and row; vbox and hbox form the row layout.
 */
package com.zenrivo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** Central design tokens + view factories. No third-party UI libs. */
final class Ui {
    // Dark theme.
    static final int BG = 0xFF000000;
    static final int SURFACE = 0xFF0B0B0D;
    static final int SURFACE2 = 0xFF131316;
    static final int SURFACE3 = 0xFF1A1A1F;
    static final int LINE = 0xFF1F1F25;
    static final int LINE_STRONG = 0xFF2A2A31;
    static final int TEXT = 0xFFEDEDF0;
    static final int MUTED = 0xFFA0A0AA;
    static final int FAINT = 0xFF6E6E78;
    static final int TEAL = 0xFF42DABC;
    static final int GREEN = 0xFF57F49D;
    static final int BLUE = 0xFF20A7E6;
    static final int WARN = 0xFFF59E0B;
    static final int ON = 0xFF22C55E;
    static final int OFF = 0xFFEF4444;

    /**
     * Supplies resources and is the parent context of every view these factories create.
     */
    final Context ctx;
    /**
     * Display density in pixels per dp, read once in the constructor and used by dp.
     */
    final float density;
    /**
     * The fonts chosen by the style argument of text: 0 or any other value gives regular, 1 gives
     * bold, 2 gives black.
     */
    final Typeface regular, bold, black;

    /** Loads a bundled font, falling back when it can't be resolved. */
    private Typeface font(int resId, Typeface fallback) {
        // A font that cannot be loaded surfaces as a runtime exception, so the caller gets the
        // platform typeface instead of a crash.
        try {
            return ctx.getResources().getFont(resId);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    Ui(Context ctx) {
        // ctx must be assigned first, because density and the font calls below read it.
        this.ctx = ctx;
        this.density = ctx.getResources().getDisplayMetrics().density;
        this.regular = font(R.font.vazirmatn_regular, Typeface.DEFAULT);
        this.bold = font(R.font.vazirmatn_bold, Typeface.DEFAULT_BOLD);
        this.black = font(R.font.vazirmatn_extrabold, Typeface.DEFAULT_BOLD);
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, dp(16) is 44 and dp(1) is 3; at
     * density 0.4, dp(1) rounds to 0.
     */
    int dp(float v) { return Math.round(v * density); }

    // -- Text ----------------------------------------------------------------

    TextView text(CharSequence s, float sp, int color, int style) {
        // The size is in scaled pixels, so it follows the user's font-size setting. The style code
        // picks the typeface: 2 gives black, 1 gives bold, and anything else gives regular.
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        // Any RTL character makes the paragraph RTL. TextDirection, not layout
        // direction; layout still mirrors from the locale.
        t.setTypeface(style == 2 ? black : (style == 1 ? bold : regular));
        t.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        t.setLineSpacing(0, 1.15f);
        return t;
    }

    TextView title(CharSequence s) { return text(s, 15f, TEXT, 1); }
    TextView sub(CharSequence s) { return text(s, 13f, MUTED, 0); }
    TextView section(CharSequence s) {
        TextView t = text(s, 13f, MUTED, 1);
        // The larger top padding separates a section heading from the group above it.
        t.setPadding(dp(6), dp(20), dp(6), dp(8));
        return t;
    }

    // -- Layout --------------------------------------------------------------

    LinearLayout vbox() {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    LinearLayout hbox() {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Children of different heights line up on their vertical centers, such as an icon beside
        // two lines of text.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    // -- Surfaces ------------------------------------------------------------

    GradientDrawable rounded(int fill, int stroke, float radiusDp) {
        // The stroke value 0 means no border, so a fully transparent black border cannot be
        // requested.
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radiusDp));
        // The width is at least one pixel, so a border stays visible on low-density screens where
        // dp(1) would round to 0.
        if (stroke != 0) g.setStroke(Math.max(1, dp(1)), stroke);
        return g;
    }

    LinearLayout card() {
        LinearLayout c = vbox();
        // The card draws a 16dp-radius surface with a thin LINE border, and its padding keeps
        // content clear of the corners.
        c.setBackground(rounded(SURFACE, LINE, 16));
        c.setPadding(dp(16), dp(14), dp(16), dp(14));
        return c;
    }

    // -- Layout params -------------------------------------------------------

    static LinearLayout.LayoutParams match() {
        // These helpers are static because they need no density, only constant sizes.
        return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams weight1() {
        // Width 0 with weight 1 makes the child take whatever horizontal space its siblings leave.
        return new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
    }

    LinearLayout.LayoutParams marginTop(int dpTop) {
        // The params span the full width at wrap-content height, with only the top margin set.
        LinearLayout.LayoutParams p = match();
        p.topMargin = dp(dpTop);
        return p;
    }

    View divider() {
        View v = new View(ctx);
        v.setBackgroundColor(LINE);
        // The line is one dp tall, with a one-pixel minimum, and the vertical margins give 10dp of
        // space on each side.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(1)));
        p.topMargin = dp(10);
        p.bottomMargin = dp(10);
        v.setLayoutParams(p);
        return v;
    }

    /** Tinted vector icon. */
    ImageView icon(int drawable, int tint, int dpSize) {
        ImageView v = new ImageView(ctx);
        Drawable d = ctx.getDrawable(drawable);
        if (d != null) {
            // mutate gives this drawable its own state, so the tint does not spread to other uses
            // of the same resource. If the resource is null, the ImageView stays empty but keeps
            // its size.
            d = d.mutate();
            d.setTint(tint);
        }
        v.setImageDrawable(d);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(dpSize), dp(dpSize)));
        return v;
    }

    /** Transparent icon-only button with ripple + 44dp touch target. */
    ImageView iconButton(int drawable, String desc, View.OnClickListener click) {
        // A 24dp icon plus 10dp of padding on each side fills the 44dp box exactly.
        ImageView b = icon(drawable, TEXT, 24);
        b.setPadding(dp(10), dp(10), dp(10), dp(10));
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        // The content is null and the rounded shape acts only as a mask. Its 22dp radius is half
        // of 44dp, so the press ripple shows as a circle and only the mask's alpha counts.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                null, rounded(0xFFFFFFFF, 0, 22)));
        b.setContentDescription(desc);
        b.setOnClickListener(click);
        return b;
    }

    // -- Buttons / inputs ----------------------------------------------------

    /** Primary = gradient fill with dark text;
     *  otherwise a bordered surface pill. */
    TextView button(String label, int icon, boolean primary) {
        // The dark label color is chosen to contrast with the bright gradient of the primary
        // style.
        TextView b = text(label, 15f, primary ? 0xFF02141C : TEXT, 1);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(18), dp(13), dp(18), dp(13));
        b.setMinHeight(dp(50));
        GradientDrawable shape;
        if (primary) {
            shape = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{BLUE, TEAL, GREEN});
            shape.setCornerRadius(dp(14));
        } else {
            shape = rounded(SURFACE2, LINE_STRONG, 14);
        }
        // Here the shape is the ripple's content layer with no mask, so the press effect stays
        // inside the rounded background.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(
                primary ? 0x40000000 : 0x26FFFFFF), shape, null));
        if (icon != 0) {
            Drawable d = ctx.getDrawable(icon);
            if (d != null) {
                d = d.mutate();
                d.setTint(primary ? 0xFF02141C : TEAL);
                // Relative compound drawables draw at their own bounds, so without setBounds the
                // icon would have no size. Placing it at the start puts it on the left in LTR
                // layouts and the right in RTL.
                d.setBounds(0, 0, dp(20), dp(20));
                b.setCompoundDrawablesRelative(d, null, null, null);
                b.setCompoundDrawablePadding(dp(8));
            }
        }
        // A TextView is not clickable or focusable by default, so these calls let the button take
        // touch and keyboard input.
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    TextView link(String label) {
        TextView l = text(label, 14f, TEAL, 1);
        l.setPadding(dp(6), dp(8), dp(6), dp(8));
        l.setClickable(true);
        l.setFocusable(true);
        return l;
    }

    EditText input(String hint, boolean mono, boolean password, boolean multi) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setTextColor(TEXT);
        e.setHintTextColor(FAINT);
        // The multi flag sets the text size and typeface; mono sets only the direction and
        // alignment.
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, multi ? 13f : 15f);
        // Multi-line fields stay monospace; normal text inputs follow
        // the app typography.
        e.setTypeface(multi ? Typeface.MONOSPACE : regular);
        e.setBackground(rounded(SURFACE2, LINE_STRONG, 12));
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        // LTR fields are forced left-to-right in both text and layout and
        // start-aligned; other fields turn RTL as soon as any RTL text appears.
        if (mono) {
            e.setTextDirection(View.TEXT_DIRECTION_LTR);
            e.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            e.setGravity((multi ? Gravity.TOP : Gravity.CENTER_VERTICAL)
                    | Gravity.START);
        } else {
            e.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
        // password is checked before multi. A field that is both gets the password input type, yet
        // keeps the monospace font and 13sp size from multi.
        if (password) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            e.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else if (multi) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            e.setMinLines(8);
            e.setMaxLines(14);
            e.setHorizontallyScrolling(false);  // force wrapping for long tokens
        } else {
            // Single-line fields use the email-address variation and turn off suggestions, so the
            // keyboard does not autocorrect what is typed.
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            e.setSingleLine(true);
        }
        return e;
    }

    TextView label(String s) {
        TextView t = text(s, 13.5f, TEXT, 1);
        t.setPadding(dp(2), dp(4), dp(2), dp(6));
        return t;
    }

    Switch toggle() {
        Switch s = new Switch(ctx);
        // A ColorStateList uses the first state set that matches, so the empty set must come last
        // as the unchecked fallback.
        int[][] states = {{android.R.attr.state_checked}, {}};
        s.setThumbTintList(new ColorStateList(states, new int[]{GREEN, 0xFFB0B0B8}));
        s.setTrackTintList(new ColorStateList(states, new int[]{0x8842DABC, LINE_STRONG}));
        return s;
    }

    /** Row: optional icon, title with optional subtitle, optional trailing control. */
    LinearLayout row(int icon, CharSequence title, TextView sub, View control) {
        LinearLayout r = hbox();
        r.setPadding(0, dp(8), 0, dp(8));
        if (icon != 0) {
            // The params made by icon are reused, which keeps the 20dp size while an end margin is
            // added.
            ImageView iv = icon(icon, MUTED, 20);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) iv.getLayoutParams();
            p.setMarginEnd(dp(12));
            r.addView(iv, p);
        }
        LinearLayout col = vbox();
        col.addView(title(title));
        if (sub != null) col.addView(sub);
        // With weight 1, the text column fills the middle of the row and pushes any control to the
        // end edge.
        r.addView(col, weight1());
        if (control != null) {
            LinearLayout.LayoutParams p = wrap();
            // The control keeps its own wrap-content size, and the start margin keeps it clear of
            // a long title.
            p.setMarginStart(dp(10));
            r.addView(control, p);
        }
        return r;
    }

    FrameLayout.LayoutParams frameMatch() {
        // Used for children of a FrameLayout that should cover the whole parent.
        return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    }
}
