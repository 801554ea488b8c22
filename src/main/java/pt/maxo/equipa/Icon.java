/*
 * Draws small line icons from code instead of image files. Each `kind` string is drawn into a
 * 24×24 unit grid with a round-capped stroke in the current color. The grid is scaled to the
 * view's shorter side and centered. An optional dot marks the top-right corner.
 */
package pt.maxo.equipa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Icones de linha, sem ficheiros: caminho Android, desenhado na cor dada. */
final class Icon extends View {
        /**
         * Picks the shape in onDraw. An unknown kind leaves the path empty, so nothing but a
         * possible badge is drawn.
         */
        final String kind;
        /**
         * Shared by the strokes, the filled dots and the badge. onDraw resets its style and color
         * every pass.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Reused on every draw to avoid new allocations, which is why onDraw resets it first.
         */
        final Path path = new Path();
        /**
         * Scratch bounds for the rounded-rectangle shapes.
         */
        final RectF rect = new RectF();
        int color;
        /**
         * Only whether it is above zero matters. The count itself is never drawn.
         */
        int badge;

        Icon(Context ctx, String kind, int color) {
                super(ctx);
                this.kind = kind;
                this.color = color;
                // Round caps and joins soften line ends and corners such as the chevrons in "back"
                // and "fwd".
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * invalidate() is needed so the new color shows; setting the field alone would not redraw.
         */
        void color(int c) {
                color = c;
                invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
                // One grid unit in pixels. For a 48×72 view, s = 2: the grid fills 48×48 and the
                // translate below shifts it down by 12 to center it.
                float s = Math.min(getWidth(), getHeight()) / 24f;
                // Paired with restore() at the end, so the translate and scale don't leak to later
                // drawing on the same canvas.
                canvas.save();
                canvas.translate((getWidth() - 24 * s) / 2f, (getHeight() - 24 * s) / 2f);
                canvas.scale(s, s);
                paint.setColor(color);
                // Set on every pass because "dots" and the badge switch the shared paint to FILL.
                paint.setStyle(Paint.Style.STROKE);
                // In grid units, so the line grows with the view: at s = 2 it is 3.6 px.
                paint.setStrokeWidth(1.8f);
                // Clears the contours from the previous draw.
                path.reset();
                switch (kind) {
                        // Roof as an open chevron, walls and floor as one polyline, and a door as
                        // a separate contour.
                        case "home":
                                path.moveTo(3.5f, 10.5f);
                                path.lineTo(12, 3.8f);
                                path.lineTo(20.5f, 10.5f);
                                path.moveTo(5.8f, 9);
                                path.lineTo(5.8f, 20);
                                path.lineTo(18.2f, 20);
                                path.lineTo(18.2f, 9);
                                path.moveTo(10, 20);
                                path.lineTo(10, 14.5f);
                                path.lineTo(14, 14.5f);
                                path.lineTo(14, 20);
                                break;
                        // Rounded speech box with a small tail below its left part.
                        case "chat":
                                rect.set(3.5f, 4.5f, 20.5f, 16.5f);
                                // Corner radius of 4 grid units.
                                path.addRoundRect(rect, 4, 4, Path.Direction.CW);
                                path.moveTo(8, 16.5f);
                                path.lineTo(7, 20.5f);
                                path.lineTo(12, 16.5f);
                                break;
                        // Two cubic curves form a dome above a base line, with two short verticals
                        // under the top and a second line below.
                        case "campo":
                                path.moveTo(3.5f, 15.5f);
                                path.cubicTo(3.5f, 9, 7.5f, 6, 12, 6);
                                path.cubicTo(16.5f, 6, 20.5f, 9, 20.5f, 15.5f);
                                path.moveTo(2.5f, 15.5f);
                                path.lineTo(21.5f, 15.5f);
                                path.moveTo(10, 6.2f);
                                path.lineTo(10, 10.5f);
                                path.moveTo(14, 6.2f);
                                path.lineTo(14, 10.5f);
                                path.moveTo(4.5f, 19);
                                path.lineTo(19.5f, 19);
                                break;
                        // Page outline with a folded corner, the fold lines and two text lines.
                        case "docs":
                                path.moveTo(6, 3.5f);
                                path.lineTo(14, 3.5f);
                                path.lineTo(18.5f, 8);
                                path.lineTo(18.5f, 20.5f);
                                path.lineTo(6, 20.5f);
                                // Closes back to (6, 3.5) so the page edge has a joined corner.
                                path.close();
                                path.moveTo(14, 3.5f);
                                path.lineTo(14, 8);
                                path.lineTo(18.5f, 8);
                                path.moveTo(9, 12.5f);
                                path.lineTo(15.5f, 12.5f);
                                path.moveTo(9, 16);
                                path.lineTo(15.5f, 16);
                                break;
                        // Envelope box plus a V flap from the top corners to the center.
                        case "mail":
                                rect.set(3, 5.5f, 21, 18.5f);
                                path.addRoundRect(rect, 2.5f, 2.5f, Path.Direction.CW);
                                path.moveTo(3.8f, 7);
                                path.lineTo(12, 13);
                                path.lineTo(20.2f, 7);
                                break;
                        // Bell body closed across its base, with a separate clapper line
                        // underneath.
                        case "bell":
                                path.moveTo(6, 16.5f);
                                path.lineTo(6, 11);
                                path.cubicTo(6, 7.5f, 8.5f, 5, 12, 5);
                                path.cubicTo(15.5f, 5, 18, 7.5f, 18, 11);
                                path.lineTo(18, 16.5f);
                                path.lineTo(19.5f, 18);
                                path.lineTo(4.5f, 18);
                                path.close();
                                path.moveTo(10, 20.5f);
                                path.lineTo(14, 20.5f);
                                break;
                        case "plus":
                                path.moveTo(12, 5);
                                path.lineTo(12, 19);
                                path.moveTo(5, 12);
                                path.lineTo(19, 12);
                                break;
                        // Rounded capsule, a U-shaped holder made of two curves meeting at the
                        // bottom center, and a stand line below.
                        case "mic":
                                rect.set(9, 3.5f, 15, 14.5f);
                                path.addRoundRect(rect, 3, 3, Path.Direction.CW);
                                path.moveTo(6, 11.5f);
                                path.cubicTo(6, 15, 8.7f, 17.5f, 12, 17.5f);
                                path.cubicTo(15.3f, 17.5f, 18, 15, 18, 11.5f);
                                path.moveTo(12, 17.5f);
                                path.lineTo(12, 20.5f);
                                break;
                        // Paper-plane outline closed into a quadrilateral, plus the inner crease
                        // to the tip.
                        case "send":
                                path.moveTo(4, 11.5f);
                                path.lineTo(20, 4);
                                path.lineTo(13.5f, 20);
                                path.lineTo(11, 13);
                                path.close();
                                path.moveTo(11, 13);
                                path.lineTo(20, 4);
                                break;
                        // Camera body with a raised top, closed into one contour, and a separate
                        // circle for the lens.
                        case "camera":
                                path.moveTo(3.5f, 8);
                                path.lineTo(7.5f, 8);
                                path.lineTo(9, 5.5f);
                                path.lineTo(15, 5.5f);
                                path.lineTo(16.5f, 8);
                                path.lineTo(20.5f, 8);
                                path.lineTo(20.5f, 19);
                                path.lineTo(3.5f, 19);
                                path.close();
                                // addCircle adds its own closed contour, so it doesn't connect to
                                // the body outline.
                                path.addCircle(12, 13, 3.5f, Path.Direction.CW);
                                break;
                        // "back" and "fwd" are mirrored chevrons about x = 12.
                        case "back":
                                path.moveTo(15, 4.5f);
                                path.lineTo(7.5f, 12);
                                path.lineTo(15, 19.5f);
                                break;
                        case "fwd":
                                path.moveTo(9, 4.5f);
                                path.lineTo(16.5f, 12);
                                path.lineTo(9, 19.5f);
                                break;
                        // Rounded calendar box, a header line and two ring marks that stick up
                        // above the box.
                        case "cal":
                                rect.set(3.5f, 5, 20.5f, 20);
                                path.addRoundRect(rect, 2.5f, 2.5f, Path.Direction.CW);
                                path.moveTo(3.5f, 9.5f);
                                path.lineTo(20.5f, 9.5f);
                                path.moveTo(8, 3);
                                path.lineTo(8, 6.5f);
                                path.moveTo(16, 3);
                                path.lineTo(16, 6.5f);
                                break;
                        // Four corner brackets, each 4.5 units long on each side, leaving the
                        // middle of every edge open.
                        case "scan":
                                path.moveTo(4, 8.5f);
                                path.lineTo(4, 4);
                                path.lineTo(8.5f, 4);
                                path.moveTo(15.5f, 4);
                                path.lineTo(20, 4);
                                path.lineTo(20, 8.5f);
                                path.moveTo(20, 15.5f);
                                path.lineTo(20, 20);
                                path.lineTo(15.5f, 20);
                                path.moveTo(8.5f, 20);
                                path.lineTo(4, 20);
                                path.lineTo(4, 15.5f);
                                // barra horizontal entre os 4 cantos
                                path.moveTo(4, 12);
                                path.lineTo(20, 12);
                                break;
                        // Circles are drawn straight onto the canvas, so the path stays empty and
                        // the drawPath below draws nothing for this kind.
                        case "dots":
                                paint.setStyle(Paint.Style.FILL);
                                canvas.drawCircle(12, 5.5f, 1.7f, paint);
                                canvas.drawCircle(12, 12, 1.7f, paint);
                                canvas.drawCircle(12, 18.5f, 1.7f, paint);
                                break;
                        // Two diagonals across the 6 to 18 square.
                        case "x":
                                path.moveTo(6, 6);
                                path.lineTo(18, 18);
                                path.moveTo(18, 6);
                                path.lineTo(6, 18);
                                break;
                        // Paperclip made of three straight runs joined by curved turns.
                        case "clip":
                                path.moveTo(16.5f, 7.5f);
                                path.lineTo(8.8f, 15.2f);
                                path.cubicTo(7.8f, 16.2f, 9.3f, 17.7f, 10.3f, 16.7f);
                                path.lineTo(18.2f, 8.8f);
                                path.cubicTo(20.2f, 6.8f, 17.2f, 3.8f, 15.2f, 5.8f);
                                path.lineTo(6.8f, 14.2f);
                                path.cubicTo(3.8f, 17.2f, 8.3f, 21.7f, 11.3f, 18.7f);
                                path.lineTo(18, 12);
                                break;
                }
                // Runs for every kind. An empty path (from "dots" or an unknown kind) draws
                // nothing.
                canvas.drawPath(path, paint);
                if (badge > 0) { // bolinha azul sobre o icone
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Ui.BLUE);
                        // In grid units: radius 4.2 around (19, 5), so the dot reaches x 23.2 and
                        // y 0.8 and stays inside the grid.
                        canvas.drawCircle(19, 5, 4.2f, paint);
                }
                // Undoes the translate and scale from save().
                canvas.restore();
        }
}
