/*
 * Drives the camera screen under Robolectric with two registered cameras and a camera shadow whose
 * shutter hands back a real JPEG. This lets photo capture, retake, cancel and face mode be checked
 * end to end. Each test opens the activity through setup and then calls surfaceCreated on the
 * SurfaceView it finds, because the later camera and preview checks depend on that call. The
 * private camera field and private methods are reached through reflection or Env.call.
 * JpegCamera.hold is static state shared by the shadow and the tests, and setUp resets it together
 * with the camera list.
 */
package pt.maxo.equipa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.maxo.equipa.Env.click;
import static pt.maxo.equipa.Env.shows;
import static pt.maxo.equipa.Env.until;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** CamActivity on Robolectric's camera; the shutter gives a real 800x600 JPEG, as a device would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CamActivityTest.JpegCamera.class)
public class CamActivityTest {

    /**
     * Replaces Camera.takePicture for every test in this class through the Config shadows list.
     * Only the jpeg callback is ever called, and only while hold is false.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static boolean hold;   // the picture has not arrived yet
        /**
         * When hold is set, the call returns without any callback, so the activity waits for a
         * picture that never comes. Otherwise a blank 800x600 ARGB_8888 bitmap is compressed at
         * quality 90 and handed to the jpeg callback synchronously, with a null camera argument.
         * The NATIVE graphics mode set on the class is what gives compress real encoding.
         */
        @Implementation protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (hold) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    Application app;

    /**
     * hold is static, so it must be cleared here, or a test that left it true would block the next
     * test's shutter. Camera id 0 is registered as back-facing with orientation 90, and id 1 as
     * front-facing with 270. The tests later check which id was opened.
     */
    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        JpegCamera.hold = false;
        ShadowCamera.clearCameraInfo();
        int[][] cams = {{Camera.CameraInfo.CAMERA_FACING_BACK, 90}, {Camera.CameraInfo.CAMERA_FACING_FRONT, 270}};
        for (int i = 0; i < cams.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = cams[i][0];
            info.orientation = cams[i][1];
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    /**
     * Grants CAMERA before building, since the denied path is tested separately. It then runs the
     * activity through setup and passes its SurfaceView's holder to surfaceCreated, which the
     * camera and preview assertions rely on.
     */
    CamActivity open(Intent i) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CamActivity a = Robolectric.buildActivity(CamActivity.class, i).setup().get();
        SurfaceView sv = (SurfaceView) CandidateTest.find(a.getWindow().getDecorView(), SurfaceView.class);
        a.surfaceCreated(sv.getHolder());
        return a;
    }

    static Bitmap decode(String path) throws Exception {
        byte[] b = java.nio.file.Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * Reads the private cam field by reflection. The shutter-on-return test treats a null result
     * as a released camera that has to be reopened through surfaceCreated.
     */
    static Camera cam(CamActivity a) throws Exception {
        java.lang.reflect.Field f = CamActivity.class.getDeclaredField("cam");
        f.setAccessible(true);
        return (Camera) f.get(a);
    }

    @Test public void photoModeShootsReviewsRetakesAndReturnsTheJpeg() throws Exception {
        CamActivity a = open(new Intent().putExtra("title", "Entrada"));
        assertTrue(shows(a, "Entrada"));
        Camera cam = cam(a);
        // Camera 0 is the back camera from setUp, and the expected display orientation equals the
        // 90 registered for it.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, shadowOf(cam).getDisplayOrientation());
        assertTrue(shadowOf(cam).isPreviewing());
        // Preview and picture sizes are compared in one string, so a failure shows both pairs at
        // once.
        assertEquals("640x480 800x600", cam.getParameters().getPreviewSize().width + "x" + cam.getParameters().getPreviewSize().height
            + " " + cam.getParameters().getPictureSize().width + "x" + cam.getParameters().getPictureSize().height);

        click(a, "Tirar fotografia");
        until(() -> shows(a, "Usar fotografia"));
        // The first shot is saved in Media.dir, and taking element 0 assumes that directory holds
        // only this file.
        File first = Media.dir(a).listFiles()[0];
        click(a, "Repetir");
        assertFalse(first.exists());
        assertTrue(shows(a, "Tirar fotografia"));
        // After a retake the test feeds the surface again before checking that the preview runs.
        // cam(a) is read afresh rather than reusing the earlier reference.
        a.surfaceCreated(((SurfaceView) CandidateTest.find(a.getWindow().getDecorView(), SurfaceView.class)).getHolder());
        assertTrue(shadowOf(cam(a)).isPreviewing());

        click(a, "Tirar fotografia");
        // hold is false, so the picture arrives synchronously inside the shutter click, and the
        // review button can be pressed without waiting.
        click(a, "Usar fotografia");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        File jpg = new File(shadowOf(a).getResultIntent().getStringExtra("path"));
        assertEquals(Media.dir(a), jpg.getParentFile());
        Bitmap b = decode(jpg.getPath());
        // The shutter delivers 800x600, so the expected 600x800 is that frame with width and
        // height swapped, matching the quarter-turn orientation registered for the back camera.
        assertEquals("600x800", b.getWidth() + "x" + b.getHeight());
    }

    @Test public void leavingBeforeThePictureArrivesLeavesTheShutterWorkingOnReturn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CamActivity> c = Robolectric.buildActivity(CamActivity.class, new Intent()).setup();
        SurfaceView sv = (SurfaceView) CandidateTest.find(c.get().getWindow().getDecorView(), SurfaceView.class);
        c.get().surfaceCreated(sv.getHolder());
        // With hold set, the shutter click gets no picture, and pause and resume then run while
        // the activity is still waiting for it.
        JpegCamera.hold = true;
        click(c.get(), "Tirar fotografia");
        c.pause().resume();
        JpegCamera.hold = false;
        // If pausing released the camera, it is reopened the way a new surface would reopen it.
        // The next shutter click must still reach the review screen.
        if (cam(c.get()) == null) c.get().surfaceCreated(sv.getHolder());
        click(c.get(), "Tirar fotografia");
        until(() -> shows(c.get(), "Usar fotografia"));
    }

    @Test public void aRefusedPermissionOrTheCloseButtonCancels() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CamActivity a = Robolectric.buildActivity(CamActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The test answers the permission request with code 1 and a denial, and expects the
        // activity to finish as cancelled.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        CamActivity b = open(new Intent());
        // With permission granted, the close button alone must also cancel.
        click(b, "✕");
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }

    /** Face detection itself is native (android.media.FaceDetector) and does not run here. */
    @Test public void faceModeUsesTheFrontCameraThrottlesFramesAndCropsASquare() throws Exception {
        CamActivity a = open(new Intent().putExtra("mode", "face"));
        // Face mode opens id 1, the front camera from setUp. Its display orientation is expected
        // to be 90 even though its registered orientation is 270.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, shadowOf(cam(a)).getDisplayOrientation());
        assertTrue(shows(a, "Coloque o rosto dentro do oval e fique parado."));
        java.lang.reflect.Field last = CamActivity.class.getDeclaredField("lastFrame");
        last.setAccessible(true);
        // 640*480*3/2 is 460800 bytes, the size of one NV21 preview frame at 640x480. The first
        // frame sets lastFrame, and the second, sent straight after, must leave it unchanged, so a
        // frame arriving too soon is not processed.
        a.onPreviewFrame(new byte[640 * 480 * 3 / 2], cam(a));
        long first = (Long) last.get(a);
        a.onPreviewFrame(new byte[640 * 480 * 3 / 2], cam(a));
        assertEquals(first, (long) (Long) last.get(a));

        // step is driven directly because face detection does not run here: false shows the hint
        // without progressing, and true marks the face as in place.
        Env.call(a, "step", false, "Aproxime-se um pouco.");
        assertTrue(shows(a, "Aproxime-se um pouco."));
        Env.call(a, "step", true, "Fique parado…");
        // Sleeping 3050 ms puts the second positive step just over three seconds after the first,
        // after which the test waits for the review button.
        Thread.sleep(3050);
        Env.call(a, "step", true, "Fique parado…");
        until(() -> shows(a, "Usar como perfil"));
        click(a, "Usar como perfil");
        Bitmap b = decode(shadowOf(a).getResultIntent().getStringExtra("path"));
        // The 800x600 shot cropped to a square on its shorter side gives 600x600.
        assertEquals("600x600", b.getWidth() + "x" + b.getHeight());
    }

    @Test public void bestPrefersTheNearestPixelCountAndHalvesFourThreeAndSixteenNine() throws Exception {
        Camera c = Camera.open();
        int[][][] cases = {
            {{1024, 768}, {1280, 720}, {1920, 1080}},   // 921600: 1280x720 exactly
            {{1000, 900}, {1024, 768}},                 // 900000 is nearer even after 1024x768's halving
            {{1050, 900}, {1200, 900}},                 // 4:3 halves its distance and wins
            {{640, 480}, {640, 480}}};                  // a tie keeps the first
        // Targets are pixel counts: 921600 is 1280*720, and 307200 is 640*480.
        int[] targets = {921600, 921600, 1000000, 307200};
        // In case two, 1000x900 is 21600 away and 1024x768 is 135168 away, halved to 67584, so
        // index 0 wins. In case three, 1050x900 is 55000 away and 1200x900 is 80000 away, halved
        // to 40000, so index 1 wins.
        int[] want = {1, 0, 1, 0};
        for (int k = 0; k < cases.length; k++) {
            java.util.List<Camera.Size> sizes = new java.util.ArrayList<>();
            for (int[] s : cases[k]) sizes.add(c.new Size(s[0], s[1]));
            // The == check demands the very Size object from the list, which is how the tie case
            // proves that the first of two equal sizes is kept.
            assertTrue(Arrays.toString(cases[k][want[k]]), sizes.get(want[k]) == Env.call(CamActivity.class, "best", sizes, targets[k]));
        }
    }
}
