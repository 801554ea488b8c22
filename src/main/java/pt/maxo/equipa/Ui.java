/*
 * Builds the app's views in code with a shared palette: the ARGB constants give the colours, dp
 * converts sizes with the density read once in the constructor, and shape and ripple make the
 * rounded backgrounds used by the button, card, chip and input builders. Text builders all start
 * from text, which sets size in sp, colour and line spacing; headings then replace its typeface
 * with bold sans-serif. The LayoutParams helpers use -1 for MATCH_PARENT and -2 for WRAP_CONTENT.
 */
package pt.maxo.equipa;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Fábrica de views com a identidade visual da app (cores e componentes base). */
final class Ui {

    /**
     * Colours are ARGB ints with full alpha; INK also colours the scanner's status and navigation
     * bars.
     */
    static final int INK = 0xFF0D0D0D;
    static final int INK2 = 0xFF3C3C3C;
    static final int MUTE = 0xFF5D5D5D;
    static final int FAINT = 0xFF8E8E93;
    static final int S1 = 0xFFF7F7F8;
    static final int S2 = 0xFFF0F0F1;
    static final int LINE = 0xFFE5E5E5;
    static final int LINE2 = 0xFFD4D4D4;
    static final int BLUE = 0xFF4169E1;
    static final int GREEN = 0xFF006A4E;
    static final int GREEN_L = 0xFF35C48A;
    static final int RED = 0xFFB3261E;
    static final int BG = 0xFFFFFFFF;

    // Fundos suaves
    static final int GREEN_SOFT = 0xFFE5F1ED;
    static final int ORANGE = 0xFF92400E;
    static final int ORANGE_SOFT = 0xFFFBEFE6;
    static final int BLUE_SOFT = 0xFFECF0FC;
    static final int RED_SOFT = 0xFFF9E8E6;

    /**
     * Context every builder creates views with; the local variable c inside card() shadows it.
     */
    final Context c;
    final float density;

    Ui(Context c) {
        this.c = c;
        density = c.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel, e.g. 18 dp at density 2.75 is 49.5, which rounds to 50.
     */
    int dp(float v) { return Math.round(v * density); }

    /**
     * radius is in dp; a stroke colour of 0 means no border, any other value draws a 1 dp border
     * in that colour.
     */
    GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable b = new GradientDrawable();
        b.setColor(fill);
        b.setCornerRadius(dp(radius));
        if (stroke != 0) b.setStroke(dp(1), stroke);
        return b;
    }

    RippleDrawable ripple(int fill, int radius, int stroke) {
        // The opaque mask gives the ripple the same rounded outline as the background; the ripple
        // colour is black at alpha 0x1F, about 12%.
        return new RippleDrawable(ColorStateList.valueOf(0x1F000000),
                shape(fill, radius, stroke), shape(0xFF000000, radius, 0));
    }

    LinearLayout col() {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    LinearLayout row() {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }

    LinearLayout.LayoutParams lpm(int topDp) {
        LinearLayout.LayoutParams p = lp(-1, -2);
        p.topMargin = dp(topDp);
        return p;
    }

    /**
     * Zero width with weight 1 lets several such children share a row's spare width equally.
     */
    LinearLayout.LayoutParams weight() { return new LinearLayout.LayoutParams(0, -2, 1f); }

    TextView text(CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setLineSpacing(0, 1.22f);
        // Bold here means the medium sans-serif face at normal style.
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    TextView h1(String s) {
        TextView t = text(s, 28, INK, true);
        // Headings replace the medium face with a true bold sans-serif.
        t.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        t.setLetterSpacing(-0.02f);
        return t;
    }

    TextView h2(String s) {
        TextView t = text(s, 19, INK, true);
        t.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return t;
    }

    /** Linha mini em maiúsculas, com letter-spacing largo. */
    TextView kicker(String s) {
        // Uppercases with the device's default locale.
        TextView t = text(s.toUpperCase(), 12, MUTE, true);
        t.setLetterSpacing(0.08f);
        return t;
    }

    TextView body(String s) { return text(s, 15, INK2, false); }
    TextView small(String s) { return text(s, 13, MUTE, false); }

    LinearLayout card() {
        LinearLayout c = col();
        c.setBackground(shape(BG, 18, LINE));
        c.setPadding(dp(18), dp(16), dp(18), dp(18));
        return c;
    }

    /** CTA primário: fundo escuro, texto branco. */
    TextView btn(String s) {
        TextView b = text(s, 16, 0xFFFFFFFF, true);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(52));
        b.setPadding(dp(20), 0, dp(20), 0);
        // The 26 dp radius is half the 52 dp minimum height, giving a pill shape at that height.
        b.setBackground(ripple(INK, 26, 0));
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    TextView btn2(String s) {
        TextView b = text(s, 15, INK, true);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(48));
        b.setPadding(dp(18), 0, dp(18), 0);
        // Radius again half the minimum height, here with a LINE2 border.
        b.setBackground(ripple(BG, 24, LINE2));
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    /** CTA claro: fundo branco, texto escuro. */
    TextView btnLight(String s) {
        TextView b = text(s, 16, INK, true);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(50));
        b.setPadding(dp(20), 0, dp(20), 0);
        b.setBackground(ripple(BG, 25, 0));
        // Unlike btn and btn2, not made focusable.
        b.setClickable(true);
        return b;
    }

    TextView link(String s) {
        TextView t = text(s, 15, BLUE, true);
        t.setPadding(0, dp(10), 0, dp(10));
        t.setClickable(true);
        return t;
    }

    TextView chip(String s, int fg, int bg) {
        TextView t = text(s, 12.5f, fg, true);
        t.setPadding(dp(10), dp(4), dp(10), dp(5));
        // A 99 dp radius gives short chips fully round ends.
        t.setBackground(shape(bg, 99, 0));
        return t;
    }

    EditText input(String hint, int inputType) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        e.setTextColor(INK);
        e.setHintTextColor(FAINT);
        e.setBackground(shape(BG, 14, LINE2));
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Sem tipo indicado: texto com maiúscula no início das frases
        e.setInputType(inputType != 0 ? inputType
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        e.setMinHeight(dp(50));
        return e;
    }

    LinearLayout field(String label, boolean required, View control) {
        LinearLayout f = col();
        // Required fields get " *" appended to the label.
        TextView l = text(label + (required ? " *" : ""), 13.5f, INK2, true);
        l.setPadding(0, 0, 0, dp(6));
        f.addView(l);
        f.addView(control, lp(-1, -2));
        // The 14 dp top padding separates fields stacked in a column.
        f.setPadding(0, dp(14), 0, 0);
        return f;
    }

    View divider() {
        View v = new View(c);
        v.setBackgroundColor(LINE);
        // Height is dp(0.6) but never below 1 px: density 3 gives 2 px, density 1 rounds 0.6 to 1,
        // and density 0.75 rounds to 0 and is raised to 1.
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.6f))));
        return v;
    }

    /** Espaçador VERTICAL (não confundir com divider, que é fio). */
    View gap(int dp) {
        View v = new View(c);
        // Width is a fixed 1 px; in a vertical column only the dp height spaces the views.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(dp)));
        return v;
    }

    /**
     * Match parent in both directions, for FrameLayout children.
     */
    FrameLayout.LayoutParams fill() { return new FrameLayout.LayoutParams(-1, -1); }
}
