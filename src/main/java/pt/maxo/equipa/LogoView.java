/*
 * Shows the brand mark decoded from the app assets, scaled to the view's shorter side. spin(true)
 * starts a repeating animator that moves an arc around the mark. While spinning, the mark shrinks
 * to leave room for the arc. The decoded bitmap is static, so every instance and the mark(Context)
 * helper share one copy.
 */
package pt.maxo.equipa;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Marca carregada dos assets. Com spin(true) desenha um arco de progresso
 *  a girar a volta da marca. */
final class LogoView extends View {

        /**
         * Decoded once per process. If decoding fails it stays null, and the next construction
         * tries again.
         */
        private static Bitmap mark;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private ValueAnimator anim;
        private float phase;

        LogoView(Context ctx, int color) {
                super(ctx);
                // Any failure, such as a missing asset, leaves the mark null. onDraw then skips
                // the bitmap and draws only the arc.
                if (mark == null) {
                        try (java.io.InputStream in = ctx.getAssets().open("brand/maxo-mark.png")) {
                                mark = BitmapFactory.decodeStream(in);
                        } catch (Exception e) {
                                mark = null;
                        }
                }
                arc.setStyle(Paint.Style.STROKE);
                arc.setStrokeCap(Paint.Cap.ROUND);
                arc.setColor(Ui.BLUE);
        }

        /** Bitmap da marca. */
        static Bitmap mark(Context ctx) {
                // Builds a throwaway view only to run the loading code. The result is still null
                // if the asset can't be decoded.
                if (mark == null) new LogoView(ctx, 0);
                return mark;
        }

        void spin(boolean on) {
                // Calling it twice with the same value does nothing, so only one animator ever
                // runs.
                if (on && anim == null) {
                        // 0 to 360 degrees in 1100 ms, repeated forever. The linear interpolator
                        // keeps the speed even.
                        anim = ValueAnimator.ofFloat(0, 360);
                        anim.setDuration(1100);
                        anim.setRepeatCount(ValueAnimator.INFINITE);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                        phase = (Float) animator.getAnimatedValue();
                                        invalidate();
                                }
                        });
                        anim.start();
                } else if (!on && anim != null) {
                        anim.cancel();
                        // Clearing the field also tells onDraw to drop the padding and the arc,
                        // and invalidate() redraws without them.
                        anim = null;
                        invalidate();
                }
        }

        @Override
        protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                // Stops the endless animator when the view leaves the window.
                spin(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
                float size = Math.min(getWidth(), getHeight());
                float left = (getWidth() - size) / 2f;
                float top = (getHeight() - size) / 2f;
                // 14% on each side while spinning. For size 100, pad is 14 and the mark is 72
                // wide.
                float pad = anim != null ? size * 0.14f : 0; // abrir espaco ao arco de progresso
                if (mark != null) {
                        float w = size - 2f * pad;
                        // With a 200×100 mark and w = 72, h = 36, and the box centers it
                        // vertically in the square.
                        float h = w * mark.getHeight() / mark.getWidth(); // preserva a proporcao do artwork
                        box.set(left + pad, top + (size - h) / 2f, left + pad + w, top + (size + h) / 2f);
                        canvas.drawBitmap(mark, null, box, paint);
                }
                if (anim != null) {
                        // The arc box is inset 4% and the stroke is 6% wide. For size 100, the
                        // stroke spans 1 to 7 px from the edge, inside the view.
                        arc.setStrokeWidth(size * 0.06f);
                        box.set(left + size * 0.04f, top + size * 0.04f,
                                        left + size * 0.96f, top + size * 0.96f);
                        // Android angles start at three o'clock and run clockwise, so −90 puts
                        // phase 0 at the top. The arc always covers 80 degrees.
                        canvas.drawArc(box, phase - 90f, 80f, false, arc);
                }
        }
}
