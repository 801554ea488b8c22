/*
 * Runs a full-screen camera screen on the legacy Camera API that shows a live preview, takes one
 * still, processes it on a worker thread, saves it as a JPEG and returns its absolute path in the
 * "path" extra with RESULT_OK. In face mode it uses the front camera and analyses throttled
 * preview frames with FaceDetector. Once a face stays well placed for three seconds it captures
 * automatically, beeping faster as the time runs. Control flows from onCreate through the
 * permission check to build, then surfaceCreated and open, then onPreviewFrame and step on the
 * main looper, then shoot, save and review. The shooting and held flags gate every callback, and
 * close releases the camera on pause, on surface loss and when review starts.
 */
package pt.maxo.equipa;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Ecrã de câmara cheio e custom: prévia sem distorção, enquadramentos, deteção
 * de rosto ao vivo (só no modo face) e revisão com "usar/repetir". A foto é
 * guardada em ficheiro e devolvida por caminho.
 */
public final class CamActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Set once from the "mode" extra; a missing or different value means photo mode. It selects
     * the front camera, frame analysis, picture sizes, scaling limit and square crop.
     */
    private boolean face;
    /**
     * camOrient is the sensor orientation in degrees. It rotates the preview display, each
     * analysed frame and the final photo.
     */
    private int camId, camOrient;
    private Camera cam;
    private SurfaceView sv;
    private Overlay ov;
    private FrameLayout root;
    private TextView hint;
    private Ui ui;
    private ToneGenerator tone;
    private final Handler h = new Handler(Looper.getMainLooper());

    /**
     * held is true while the review screen is shown, which blocks frame analysis and reopening in
     * onResume. shooting is true from the shutter until the photo is saved or fails, or the
     * camera closes, which prevents a second capture.
     */
    private boolean held, shooting;
    /**
     * A steadySince of 0 means no run of good frames is in progress.
     */
    private long steadySince, lastBeep;
    /**
     * Milliseconds between beeps, recomputed by step from how long the face has stayed steady.
     */
    private int interval = 0;
    /**
     * Timestamp of the last analysed frame, used to process at most one frame every 160 ms.
     */
    private long lastFrame;
    private File out;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ui = new Ui(this);
        face = "face".equals(getIntent().getStringExtra("mode"));
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        // The UI is built only once permission is held; otherwise building waits for
        // onRequestPermissionsResult with request code 1.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        else build();
    }

    @Override public void onRequestPermissionsResult(int rc, String[] p, int[] r) {
        // Only the first result is checked because one permission is requested. An empty result,
        // as from a dismissed dialog, counts as denial and finishes with RESULT_CANCELED.
        if (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) build();
        else { setResult(Activity.RESULT_CANCELED); finish(); }
    }

    private void build() {
        // Clearing root lets "Repetir" call build again from the review screen. The new
        // SurfaceView fires surfaceCreated, which reopens the camera.
        root.removeAllViews();
        sv = new SurfaceView(this);
        sv.getHolder().addCallback(this);
        // Starts at match-parent size; open later resizes it to the preview's aspect ratio.
        root.addView(sv, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        ov = new Overlay();
        root.addView(ov, ui.fill());

        // topo: fechar + título
        LinearLayout top = ui.row(); top.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        TextView x = ui.text("✕", 22, 0xFFFFFFFF, false);
        x.setPadding(ui.dp(8), ui.dp(4), ui.dp(16), ui.dp(4));
        x.setOnClickListener(new OnClickListener() {
            public void onClick(View vv) { setResult(Activity.RESULT_CANCELED); finish(); } });
        top.addView(x);
        String t = getIntent().getStringExtra("title");
        // A "title" extra overrides the mode's default title.
        if (t == null) t = face ? "Digitalizar rosto" : "Fotografia";
        top.addView(ui.text(t, 17, 0xFFFFFFFF, true), ui.weight());
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout bot = ui.col(); bot.setGravity(Gravity.CENTER_HORIZONTAL);
        bot.setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(34));
        hint = ui.text(face ? "Coloque o rosto dentro do oval e fique parado." : "Aponte para a obra e toque no botão.", 15, 0xFFFFFFFF, true);
        hint.setGravity(Gravity.CENTER);
        hint.setShadowLayer(6, 0, 1, 0xAA000000);
        bot.addView(hint);

        View shutter = new View(this) {
            @Override protected void onDraw(Canvas c) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(0xFFFFFFFF);
                // cy equals cx because the button is laid out square, so the outer ring and inner
                // disc share the centre of the view.
                float cx = getWidth() / 2f, cy = cx; p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(ui.dp(4));
                c.drawCircle(cx, cy, cx - ui.dp(3), p);
                p.setStyle(Paint.Style.FILL); c.drawCircle(cx, cy, cx - ui.dp(10), p);
            } };
        shutter.setOnClickListener(new OnClickListener() {
            public void onClick(View vv) { shoot(); } });
        shutter.setContentDescription("Tirar fotografia");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(76), ui.dp(76));
        lp.topMargin = ui.dp(18); bot.addView(shutter, lp);
        root.addView(bot, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // The tone generator exists only in face mode, made once and kept across retakes. If
        // creating it fails, tone stays null and all sounds are skipped.
        if (face && tone == null) { try { tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80); } catch (Exception ignored) {} }
    }

    public void surfaceCreated(SurfaceHolder holder) { open(holder); }
    /**
     * Nothing is done here because the surface view's size is already set in open.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
    public void surfaceDestroyed(SurfaceHolder holder) { close(); }

    @Override protected void onPause() { super.onPause(); close(); }
    /**
     * Reopens after a pause only when the surface is still valid and review is not showing. If the
     * surface was destroyed, surfaceCreated reopens it instead.
     */
    @Override protected void onResume() { super.onResume(); if (cam == null && sv != null && sv.getHolder().getSurface() != null
            && sv.getHolder().getSurface().isValid() && !held) open(sv.getHolder()); }
    @Override protected void onDestroy() { super.onDestroy(); if (tone != null) tone.release(); }

    /**
     * If any step throws, the camera is closed and the hint shows an error. This includes a device
     * with no usable camera or an empty size list.
     */
    private void open(SurfaceHolder holder) {
        try {
            // Takes the first camera with the wanted facing; if none matches, camId stays 0.
            int want = face ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            camId = 0;
            Camera.CameraInfo ci = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, ci);
                if (ci.facing == want) { camId = i; break; }
            }
            Camera.getCameraInfo(camId, ci); camOrient = ci.orientation;
            cam = Camera.open(camId);
            boolean mirror = (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            // A front preview is mirrored, so its orientation is negated: a sensor at 270 gives
            // (360 - 270) % 360 = 90. A back camera uses its orientation unchanged.
            cam.setDisplayOrientation(mirror ? (360 - camOrient % 360) % 360 : camOrient);

            Camera.Parameters sp = cam.getParameters();
            Camera.Size prev = best(sp.getSupportedPreviewSizes(), 1280 * 720);
            // Targets are pixel counts scored by best; photo mode asks for a larger picture than
            // face mode.
            Camera.Size pic = best(sp.getSupportedPictureSizes(), face ? 1600 * 1200 : 2600 * 1950);
            sp.setPreviewSize(prev.width, prev.height);
            sp.setPictureSize(pic.width, pic.height);
            sp.setPictureFormat(ImageFormat.JPEG); sp.setJpegQuality(90);
            List<String> foc = sp.getSupportedFocusModes();
            // Continuous focus is set only when supported; otherwise the default mode stays.
            if (foc != null && foc.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                sp.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            cam.setParameters(sp);

            // root may not be laid out yet and report 0, so the display size is used instead.
            int W = root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
            int H = root.getHeight() > 0 ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
            // The preview size is landscape, but the display is rotated to portrait, so the shown
            // height is W * pr. For 1280x720 and W = 1080, sh = 1920. If the screen is 2340 tall,
            // sh becomes 2340 and sw = 1316. The surface then overflows the width and is centred,
            // filling the screen without stretching.
            float pr = (float) prev.width / prev.height;
            int sw = W, sh = Math.round(W * pr);
            if (sh < H) { sh = H; sw = Math.round(H / pr); }
            // The layout is replaced only when the size differs, to avoid a needless relayout.
            if (sv.getWidth() != sw || sv.getHeight() != sh)
                sv.setLayoutParams(new FrameLayout.LayoutParams(sw, sh, Gravity.CENTER));

            cam.setPreviewDisplay(holder);
            // Frames are delivered only in face mode; photo mode never analyses.
            if (face) cam.setPreviewCallback(this);
            cam.startPreview();
        } catch (Exception e) { close(); hint.setText("Não foi possível abrir a câmara."); }
    }

    /**
     * Scores each size by the absolute difference between its pixel count and the target, halving
     * the score for exact 4:3 or 16:9. The lowest score wins and ties keep the earlier size. With
     * a target of 921600, 1280x720 scores 0, while 1024x768 scores 135168 / 2 = 67584. An empty
     * list throws at get(0).
     */
    private static Camera.Size best(List<Camera.Size> sizes, int target) {
        Camera.Size best = sizes.get(0); int smallest = Integer.MAX_VALUE;
        for (Camera.Size s : sizes) {
            int a = Math.abs(s.width * s.height - target);
            boolean ratio = (s.width * 3 == s.height * 4) || (s.width * 9 == s.height * 16);
            if (ratio) a /= 2;
            if (a < smallest) { smallest = a; best = s; }
        }
        return best;
    }

    /**
     * The callback is cleared before stopping, and stop errors are ignored so release still runs.
     * Nulling cam lets close be called repeatedly. A picture still pending dies with the camera,
     * so shooting clears and the next open can shoot again.
     */
    private void close() { if (cam != null) { try { cam.setPreviewCallback(null); cam.stopPreview(); } catch (Exception ignored) {} cam.release(); cam = null; shooting = false; } }

    public void onPreviewFrame(byte[] data, Camera camera) {
        long now = System.currentTimeMillis();
        // Skips frames while capturing, while reviewing, or within 160 ms of the last analysed
        // frame.
        if (shooting || held || now - lastFrame < 160) return;
        lastFrame = now;
        try {
            Camera.Size ps = camera.getParameters().getPreviewSize();
            // Treats the buffer as NV21, converts it to a quality-60 JPEG and decodes it
            // downsampled. The sample size is width / 320, so a 1280-wide frame uses 4 and gives
            // about 320 px.
            YuvImage yuv = new YuvImage(data, ImageFormat.NV21, ps.width, ps.height, null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            yuv.compressToJpeg(new Rect(0, 0, ps.width, ps.height), 60, bos);
            BitmapFactory.Options bo = new BitmapFactory.Options(); bo.inSampleSize = Math.max(1, ps.width / 320);
            bo.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap b = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.size(), bo);
            // Rotating by the sensor orientation makes the frame upright like the portrait
            // preview.
            Matrix m = new Matrix(); m.postRotate(camOrient);
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
            // FaceDetector needs an even width and an RGB_565 bitmap. Clearing the low bit turns
            // 181 into 180, and drawing into the narrower bitmap drops the last column.
            int w = b.getWidth() & ~1;
            Bitmap rgb = Bitmap.createBitmap(w, b.getHeight(), Bitmap.Config.RGB_565);
            new Canvas(rgb).drawBitmap(b, 0, 0, null);
            FaceDetector.Face[] faces = new FaceDetector.Face[1];
            int n = new FaceDetector(w, rgb.getHeight(), 1).findFaces(rgb, faces);
            boolean good = false; String msg = "Coloque o rosto dentro do oval.";
            // Only one face is sought, and it must have confidence above 0.35. Eye distance over
            // width measures size: under 0.13 is too far and over 0.34 too close. The midpoint
            // must lie within 0.12 of the horizontal centre and between 28% and 58% of the height.
            // For example, 36 px between the eyes on a 180 px frame gives 0.2, which is accepted.
            if (n > 0 && faces[0].confidence() > 0.35f) {
                PointF p = new PointF(); faces[0].getMidPoint(p);
                float eyeR = faces[0].eyesDistance() / w;
                float cX = p.x / w, cY = p.y / rgb.getHeight();
                if (eyeR < 0.13f) msg = "Aproxime-se um pouco.";
                else if (eyeR > 0.34f) msg = "Afaste-se um pouco.";
                else if (Math.abs(cX - 0.5f) > 0.12f || cY < 0.28f || cY > 0.58f) msg = "Centre o rosto no oval.";
                else { msg = "Fique parado…"; good = true; }
            }
            final boolean g = good; final String mm = msg;
            // Posted to the main looper because the hint and overlay views are updated.
            h.post(new Runnable() { public void run() { step(g, mm); } });
        } catch (Throwable ignored) { }
    }

    /**
     * Any bad frame resets the steady timer. The first good frame starts it with an 80 ms beep.
     * Beeps then come every 1000 ms during the first second, 500 ms until two seconds and 200 ms
     * after that. At three seconds it plays the acknowledge tone and captures. Frames are analysed
     * at most every 160 ms, so checks are never closer than that.
     */
    private void step(boolean good, String msg) {
        if (shooting || held) return;
        hint.setText(msg);
        ov.ok = good; ov.invalidate();
        long now = System.currentTimeMillis();
        if (!good) { steadySince = 0; interval = 0; return; }
        if (steadySince == 0) { steadySince = now; beep(80); lastBeep = now; return; }
        long dur = now - steadySince;
        interval = dur < 1000 ? 1000 : dur < 2000 ? 500 : 200;
        if (dur >= 3000) { if (tone != null) tone.startTone(ToneGenerator.TONE_PROP_ACK, 250); shoot(); }
        else if (now - lastBeep >= interval) { beep(60); lastBeep = now; }
    }
    private void beep(int ms) { if (tone != null) try { tone.startTone(ToneGenerator.TONE_PROP_BEEP, ms); } catch (Exception ignored) {} }

    private void shoot() {
        // Ignores taps with no open camera or while a capture is running.
        if (cam == null || shooting) return; shooting = true; hint.setText("A captar…");
        try {
            // Frame callbacks stop so no detection runs during capture.
            cam.setPreviewCallback(null);
            cam.takePicture(null, null, new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera camera) { save(data); } });
        } catch (Exception e) { shooting = false; hint.setText("Tente de novo."); if (face) try { cam.setPreviewCallback(this); } catch (Exception ignored) {} }
    }

    /** Descodifica, orienta, escala e (modo face) recorta um quadrado do rosto. */
    private void save(final byte[] jpg) {
        // Decoding, scaling and writing run on a new thread, and results return through h.
        new Thread(new Runnable() { public void run() {
            try {
                Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
                Matrix m = new Matrix(); m.postRotate(camOrient);
                // Caps the longest side at 1100 px in face mode or 1800 px in photo mode and never
                // enlarges. For a 2592x1944 photo, s = 1800 / 2592 ≈ 0.694, giving about 1800x1350
                // before rotation.
                float s = Math.min(1f, (float) (face ? 1100 : 1800) / Math.max(b.getWidth(), b.getHeight()));
                m.postScale(s, s);
                Bitmap bm = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                // createBitmap can return its source unchanged, so the original is recycled only
                // when a new bitmap was made.
                if (bm != b) b.recycle();
                Bitmap cropped = bm;
                if (face) {
                    // The crop is a square of the shorter side, centred horizontally and
                    // vertically centred at 42% of the height to match the oval, then clamped
                    // inside the image. For 825x1100, side = 825, x = 0 and y = 462 - 412 = 50.
                    int side = Math.min(bm.getWidth(), bm.getHeight());
                    int x = (bm.getWidth() - side) / 2;
                    int y = Math.min(Math.max(0, (int) (bm.getHeight() * 0.42f) - side / 2), bm.getHeight() - side);
                    cropped = Bitmap.createBitmap(bm, x, y, side, side); bm.recycle();
                }
                out = Media.newFile(CamActivity.this, "jpg");
                FileOutputStream fos = new FileOutputStream(out);
                cropped.compress(Bitmap.CompressFormat.JPEG, 84, fos); fos.close();
                final Bitmap show = cropped;
                h.post(new Runnable() { public void run() { review(show); } });
            } catch (final Throwable t) {
                // On any failure the shooting flag clears and preview restarts, with the frame
                // callback again in face mode, so the user can try again.
                h.post(new Runnable() { public void run() {
                    shooting = false; hint.setText("Não foi possível guardar. Tente de novo.");
                    try { if (face) cam.setPreviewCallback(CamActivity.this); cam.startPreview(); } catch (Exception ignored) {} } });
            }
        } }).start();
    }

    private void review(Bitmap bmp) {
        // held is set before closing so onResume will not reopen the camera behind the review
        // screen.
        held = true; close();
        root.removeAllViews();
        ImageView iv = new ImageView(this); iv.setImageBitmap(bmp); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(iv, ui.fill());
        LinearLayout bar = ui.row(); bar.setPadding(ui.dp(18), ui.dp(14), ui.dp(18), ui.dp(30));
        bar.setBackgroundColor(0xCC000000);
        TextView again = ui.btnLight("Repetir"); again.setBackground(ui.ripple(0x33FFFFFF, 25, 0));
        again.setTextColor(0xFFFFFFFF);
        again.setOnClickListener(new OnClickListener() { public void onClick(View vv) {
            // Retaking deletes the saved file, clears the flags and the steady timer, then
            // rebuilds the camera UI.
            if (out != null) out.delete(); held = false; shooting = false; steadySince = 0; build(); } });
        TextView use = ui.btnLight(face ? "Usar como perfil" : "Usar fotografia");
        use.setOnClickListener(new OnClickListener() { public void onClick(View vv) {
            // The result carries only the absolute path of the saved JPEG.
            setResult(Activity.RESULT_OK, new Intent().putExtra("path", out.getAbsolutePath())); finish(); } });
        // Both buttons share the width equally, with a margin after the left one.
        LinearLayout.LayoutParams w = ui.weight(); w.rightMargin = ui.dp(10);
        bar.addView(again, w); bar.addView(use, ui.weight());
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    /** Ecrã desenhado: véu + furo oval ou cantos. */
    private final class Overlay extends View {
        /**
         * ok is set by step after each analysed frame and chooses the oval's stroke colour.
         */
        boolean ok; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final Path path = new Path();
        Overlay() { super(CamActivity.this); setLayerType(View.LAYER_TYPE_SOFTWARE, null); }
        /**
         * In photo mode each entry of pts holds a corner point and the x and y directions of its
         * two arms. The arms therefore point inward, forming brackets between 14% and 74% of the
         * height.
         */
        @Override protected void onDraw(Canvas c) {
            float W = getWidth(), H = getHeight();
            if (!face) {
                p.setColor(0x99FFFFFF); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(ui.dp(2));
                float inset = ui.dp(28), len = ui.dp(28), top = H * 0.14f, bot = H * 0.74f;
                float[][] pts = {{inset, top, 1, 1}, {W - inset, top, -1, 1}, {inset, bot, 1, -1}, {W - inset, bot, -1, -1}};
                for (float[] pt : pts) { c.drawLine(pt[0], pt[1], pt[0] + pt[2] * len, pt[1], p); c.drawLine(pt[0], pt[1], pt[0], pt[1] + pt[3] * len, p); }
                return;
            }
            // The oval is 66% of the width, 1.3 times as tall as it is wide, and centred at 42% of
            // the height, the same height used for the saved crop.
            float ovalW = W * 0.66f, ovalH = ovalW * 1.30f, cx = W / 2f, cy = H * 0.42f;
            RectF oval = new RectF(cx - ovalW / 2, cy - ovalH / 2, cx + ovalW / 2, cy + ovalH / 2);
            // EVEN_ODD filling of the full rectangle plus the oval leaves the oval unfilled, so
            // the veil darkens everything outside it.
            path.reset(); path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, W, H, Path.Direction.CW); path.addOval(oval, Path.Direction.CW);
            p.setStyle(Paint.Style.FILL); p.setColor(0xA6000000); c.drawPath(path, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(ui.dp(4)); p.setColor(ok ? Ui.GREEN_L : 0xFFFFFFFF);
            c.drawOval(oval, p);
        }
    }
}
