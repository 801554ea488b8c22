/*
 * Starts the stub on a loopback port and launches MainActivity with the launcher intent. It waits
 * for the candidate start button, prints every visible text, and renders the window to
 * target/start.png. Native graphics mode is what makes the drawing produce real pixels.
 */
package pt.maxo.equipa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stub on a loopback port, then MainActivity launched as the launcher
 * would; prints the texts on screen and writes target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test public void start() throws Exception {
        Env.start();
        System.out.println("stub: " + Web.BASE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Env.until(() -> Env.shows(a, "Começar candidatura"));
        View root = a.getWindow().getDecorView();
        System.out.println("---- on screen ----\n" + Env.texts(root) + "-------------------");
        // The root is measured and laid out at exactly 1080×2200 so the drawing fills the bitmap
        // of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
        Bitmap shot = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + png.getAbsolutePath());
        // No later Env.start follows in this run to stop the stub, so it is stopped here.
        Env.stub.stop();
    }
}
