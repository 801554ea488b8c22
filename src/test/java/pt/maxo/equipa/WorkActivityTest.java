/*
 * Tests WorkActivity for pairing, punching with photo and location, the offline queue, a cancelled
 * photo and ending the session, all against the stub that setUp starts. pair registers the device
 * through Api outside the UI; ChatTest uses it too. punch grants the location permission, sets a
 * fresh GPS fix, clicks a step and checks that CamActivity opens titled with that step. It then
 * returns a small JPEG as the camera result. menu opens the Menu dialog and picks an item by its
 * position.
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
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Stub;

@RunWith(RobolectricTestRunner.class)
public class WorkActivityTest {

    Stub stub;
    Context ctx;

    @Before public void setUp() throws Exception {
        stub = Env.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Api.pair then Api.refresh are called directly on the test thread, so an activity built
     * afterwards starts already paired.
     */
    static void pair(Context ctx, String code) throws Exception {
        Api.pair(ctx, code, "teste");
        Api.refresh(ctx);
    }

    @Test public void pairingWithASeededCodeShowsThePunchScreen() {
        WorkActivity a = Robolectric.buildActivity(WorkActivity.class).setup().get();
        // The code is accepted in lowercase and with a hyphen.
        Env.type(a.getWindow().getDecorView(), "Código de ativação", "norva-1");
        click(a, "Entrar");
        until(() -> shows(a, "Ana Exemplo"));
        assertTrue(shows(a, "Ponto"));
        assertTrue(shows(a, "Entrada"));
        assertTrue(Api.paired(ctx));
    }

    /**
     * An empty code is refused locally with a toast and no worker reaches the stub. A wrong code
     * goes to the server, whose refusal arrives later as a toast, and the device stays unpaired.
     */
    @Test public void anEmptyOrWrongCodeIsRefused() {
        WorkActivity a = Robolectric.buildActivity(WorkActivity.class).setup().get();
        click(a, "Entrar");
        assertEquals("Escreva o código de ativação.", ShadowToast.getTextOfLatestToast());
        assertTrue(stub.workers.isEmpty());
        Env.type(a.getWindow().getDecorView(), "Código de ativação", "ERRADO");
        click(a, "Entrar");
        until(() -> "Código inválido ou já usado.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Api.paired(ctx));
    }

    /** Grants the location, gives a fresh fix and returns a site photo for the step on screen. */
    void punch(WorkActivity a, String step) throws Exception {
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // An 8 m accuracy and the current time make this a fresh, accurate fix for the step.
        l.setLatitude(38.7223); l.setLongitude(-9.1393); l.setAccuracy(8); l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        click(a, step);
        ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CamActivity.class.getName(), cam.intent.getComponent().getClassName());
        assertEquals(step, cam.intent.getStringExtra("title"));
        File photo = new File(ctx.getFilesDir(), "foto.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The camera answers with the file path in the "path" extra.
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, new Intent().putExtra("path", photo.getAbsolutePath()));
    }

    /**
     * After the Entrada punch, the stub's worker has one punch of kind "in" with these
     * coordinates, project 7 and a positive photo id. The screen offers the next steps and shows
     * the time of the first event of the day. The queue is empty.
     */
    @Test public void entradaWithPhotoAndLocationIsSentAndListed() throws Exception {
        pair(ctx, "NORVA1");
        WorkActivity a = Robolectric.buildActivity(WorkActivity.class).setup().get();
        punch(a, "Entrada");
        Stub.Worker w = stub.workers.values().iterator().next();
        until(() -> !w.punches.isEmpty() && shows(a, "Início do almoço"));
        Map<String, String> p = w.punches.get(0);
        assertEquals("in", p.get("kind"));
        assertEquals("38.7223", p.get("lat"));
        assertEquals("-9.1393", p.get("lng"));
        assertEquals("7", p.get("project"));
        assertTrue(Integer.parseInt(p.get("photo")) > 0);
        assertTrue(shows(a, "Saída"));
        assertTrue(shows(a, Api.day(ctx).events.get(0)[1]));
        assertEquals(0, Api.queue(ctx).length());
    }

    /**
     * With the stub stopped, the punch stays queued and marked "por enviar". The stub restarts on
     * the same port so Web.BASE still points at it, and menu item 0 sends the queue.
     */
    @Test public void offlineStepStaysPendingUntilTheServerIsBack() throws Exception {
        pair(ctx, "NORVA1");
        WorkActivity a = Robolectric.buildActivity(WorkActivity.class).setup().get();
        int port = stub.port();
        stub.stop();
        punch(a, "Entrada");
        until(() -> shows(a, "por enviar"));
        assertEquals(1, Api.queue(ctx).length());
        stub.start(port);
        menu(a, 0);   // Atualizar
        Stub.Worker w = stub.workers.values().iterator().next();
        until(() -> w.punches.size() == 1 && !shows(a, "por enviar"));
        assertEquals(0, Api.queue(ctx).length());
    }

    /**
     * The photo is cancelled before any location is set. Nothing is queued and the day stays
     * empty.
     */
    @Test public void aCancelledPhotoQueuesNothing() throws Exception {
        pair(ctx, "NORVA1");
        WorkActivity a = Robolectric.buildActivity(WorkActivity.class).setup().get();
        click(a, "Entrada");
        ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, Api.queue(ctx).length());
        assertTrue(shows(a, "Ainda sem registos hoje."));
    }

    /**
     * Menu item 4, once confirmed, unpairs the device. It then starts MainActivity with cand=true,
     * which opens on the candidate home, and finishes the activity.
     */
    @Test public void terminarSessaoUnpairsAndReturnsToTheCandidateHome() throws Exception {
        pair(ctx, "NORVA1");
        WorkActivity a = Robolectric.buildActivity(WorkActivity.class).setup().get();
        menu(a, 4);
        Env.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Api.paired(ctx));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("cand", false));
        assertTrue(a.isFinishing());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(shows(home, "Começar candidatura"));
    }

    /**
     * Items are picked by position in the Menu list: 0 is the update, 4 ends the session.
     */
    static void menu(WorkActivity a, int item) {
        click(a, "Menu");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }
}
