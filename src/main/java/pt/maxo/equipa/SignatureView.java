/*
 * Captures a handwritten signature as vector strokes: onTouchEvent appends points in view pixels
 * to the last stroke, onDraw redraws every stroke over a guide line, and json exports the strokes
 * scaled to 0..1000. strokes and the running points count are shared by these methods and reset
 * together by clear. onChange fires when a finger lifts and after clear, not on every move.
 */
package pt.maxo.equipa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Tira de assinatura vetorial estilo croqui: guarda pontos, exporta JSON 0..1000. */
final class SignatureView extends View {

    /**
     * Each inner list is one stroke; each float[] is an x,y pair in view pixels.
     */
    private final List<List<float[]>> strokes = new ArrayList<>();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int points = 0;  // total de pontos em todos os traços
    Runnable onChange;

    SignatureView(Context c, float dens) {
        super(c);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2.6f * dens);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(0xFF1E2E5C);
        hint.setColor(Ui.LINE2);
        hint.setStrokeWidth(dens);
    }

    /**
     * Fewer than 3 points counts as empty; a single tap yields exactly 2 points (the down plus the
     * one added on up), so one tap alone stays empty.
     */
    boolean empty() { return points < 3; }

    void clear() {
        strokes.clear();
        points = 0;
        invalidate();
        if (onChange != null) onChange.run();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Stops scrolling parents from taking over the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Clamp às bordas da view
        float x = Math.max(0, Math.min(getWidth(), e.getX()));
        float y = Math.max(0, Math.min(getHeight(), e.getY()));
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // At 64 strokes a new touch-down starts no stroke.
                if (strokes.size() >= 64) return true;  // limite de traços
                List<float[]> s = new ArrayList<>();
                s.add(new float[]{x, y});
                strokes.add(s);
                points++;
                break;
            case MotionEvent.ACTION_MOVE:
                if (strokes.isEmpty()) return true;
                // Past 2900 points further movement is dropped.
                if (points >= 2900) return true;  // limite de pontos
                List<float[]> cur = strokes.get(strokes.size() - 1);
                float[] last = cur.get(cur.size() - 1);
                // A point is kept only when it lies more than 3 px from the previous one; e.g. a
                // move of (2,2) is about 2.8 px and ignored.
                if (Math.hypot(x - last[0], y - last[1]) > 3) { cur.add(new float[]{x, y}); points++; }
                break;
            case MotionEvent.ACTION_UP:
                // Um toque sem movimento ganha um segundo ponto para o traço ficar visível.
                if (!strokes.isEmpty() && strokes.get(strokes.size() - 1).size() < 2) {
                    List<float[]> d = strokes.get(strokes.size() - 1);
                    float[] d0 = d.get(0);
                    d.add(new float[]{d0[0] + 1, d0[1] + 1});
                    points++;
                }
                // Listeners hear once per stroke, on lift, not while drawing.
                if (onChange != null) onChange.run();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        // Guide line at 78% of the height, from 6% to 94% of the width.
        c.drawLine(getWidth() * 0.06f, getHeight() * 0.78f, getWidth() * 0.94f, getHeight() * 0.78f, hint);
        for (List<float[]> s : strokes) {
            // One Path object is reused and reset for each stroke.
            path.reset();
            for (int i = 0; i < s.size(); i++) {
                float[] p = s.get(i);
                if (i == 0) path.moveTo(p[0], p[1]); else path.lineTo(p[0], p[1]);
            }
            c.drawPath(path, strokePaint);
        }
    }

    /** [[[x,y],...],...] com x normalizado à largura e y à altura, ambos
     *  limitados ao intervalo 0..1000. */
    String json() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < strokes.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('[');
            List<float[]> s = strokes.get(i);
            // Width and height are floored at 1 so an unmeasured view does not divide by zero.
            float w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
            for (int j = 0; j < s.size(); j++) {
                if (j > 0) sb.append(',');
                // E.g. with width 400, x 100 gives 250 and x 400 gives 1000; anything outside
                // 0..1000 is clamped.
                int nx = Math.max(0, Math.min(1000, Math.round(s.get(j)[0] / w * 1000)));
                int ny = Math.max(0, Math.min(1000, Math.round(s.get(j)[1] / h * 1000)));
                sb.append('[').append(nx).append(',').append(ny).append(']');
            }
            sb.append(']');
        }
        return sb.append(']').toString();
    }
}
