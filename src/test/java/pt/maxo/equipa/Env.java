package pt.maxo.equipa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stub.Stub;

/** Test helpers: the stub server, the app pointed at it, and finding and clicking views. */
final class Env {

    static Stub stub;

    /** A fresh stub for each test; Web.BASE and the two fixed https hosts point at it. */
    static Stub start() throws Exception {
        // The app's threads left by the test before end first, or one could reload its token.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Thread-")) t.join(5000);
        if (stub != null) stub.stop();
        stub = new Stub(Path.of("stubs/seed.txt"), Path.of("src/main/assets/scan/maxo-rh-scan-core.js")).start(0);
        Web.BASE = "http://127.0.0.1:" + stub.port();
        System.setProperty("stub.port", String.valueOf(stub.port()));
        try {
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("stub.port"), u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) { /* one factory a JVM: it reads the port each time */ }
        Api.token = null;
        Alarms.openConv = 0;
        Geo.stop();
        update(true);
        return stub;
    }

    /** MxUpdate checks once a process; done=true keeps its dialog out of the tests that don't want it. */
    static void update(boolean done) throws Exception {
        java.lang.reflect.Field f = MxUpdate.class.getDeclaredField("done");
        f.setAccessible(true);
        f.set(null, done);
    }

    /** Calls a private method of the app (the rules the jobs rest on). */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (java.lang.reflect.Method m : c.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** A small valid PDF. */
    static byte[] pdf(int pad) {
        byte[] b = new byte[pad + 20];
        java.util.Arrays.fill(b, (byte) ' ');
        System.arraycopy("%PDF-1.4\n".getBytes(), 0, b, 0, 9);
        System.arraycopy("%%EOF\n".getBytes(), 0, b, b.length - 6, 6);
        return b;
    }

    /** Runs the main looper until cond holds (background threads post their results to it). */
    static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static View find(View v, String text) {
        if (text.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof EditText ? text.equals(String.valueOf(((EditText) v).getHint()))
                : v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static View find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    static boolean shows(Activity a, String text) { return find(a, text) != null; }

    /** Waits for the view with this text, clicks it (or its clickable row) and runs what it posted. */
    static void click(Activity a, String text) {
        until(() -> shows(a, text));
        View v = find(a, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the latest dialog's button (BUTTON_POSITIVE, …) and runs its listener. */
    static void press(int which) {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(View root, String hint, String value) { ((EditText) find(root, hint)).setText(value); }

    /** Every text on screen, one a line. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().length() > 0)
            b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
