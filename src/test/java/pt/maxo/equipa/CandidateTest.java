/*
 * Runs each candidate job through MainActivity as a user would, tapping labelled views and dialogs
 * while the app talks to the stub. The jobs are launch routing, filling in and sending the
 * application, keeping a draft, attaching or refusing documents, the private area and its menu,
 * entry by a pasted link, and the update notice. Helpers find the input under a label, choose
 * dialog items, feed a picked document through a registered content URI, and draw a signature with
 * synthetic touches. Work posted by the app is awaited with until or run by idling the main
 * looper. app() seeds the stub with an application whose token the area tests open by link.
 */
package pt.maxo.equipa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.maxo.equipa.Env.click;
import static pt.maxo.equipa.Env.shows;
import static pt.maxo.equipa.Env.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Stub;

/** The candidate side, each job as a new user runs it, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class CandidateTest {

    Stub stub;
    Context ctx;

    @Before public void setUp() throws Exception {
        stub = Env.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    static MainActivity launch(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup().get(); }

    static Intent link(String t) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme.example/global/rh-candidato-area.php?t=" + t));
    }

    /** An application as the form would leave it in the stub, with the seeded HR request. */
    Stub.App app() {
        // Token and CSRF are 64 lowercase hex characters, so links built from them pass the token
        // check. The request's null last element leaves it unanswered.
        Stub.App a = new Stub.App();
        a.id = 1001; a.token = "ab".repeat(32); a.csrf = "cd".repeat(32); a.date = "16/12/2026";
        a.fields.put("nome", "Ana Exemplo");
        a.requests.add(new String[]{"10011", "Disponibilidade", a.date, "Pode começar na segunda-feira?", "Sim, posso", "Não posso", null});
        stub.apps.put(a.token, a);
        return a;
    }

    /** The input under a form label. */
    static View field(Activity a, String label) {
        // A required field shows its label with a trailing asterisk, so both forms are waited for
        // and whichever is shown is used. The input is taken to be the second child of the label's
        // parent row.
        until(() -> shows(a, label) || shows(a, label + " *"));
        View l = Env.find(a, shows(a, label) ? label : label + " *");
        return ((ViewGroup) l.getParent()).getChildAt(1);
    }

    static void type(Activity a, String label, String value) { ((EditText) field(a, label)).setText(value); }

    static void pick(Activity a, String label, int item) {
        // Opens the field's choice dialog, picks the item by index, and idles the main looper so
        // the posted selection is applied before the next step.
        field(a, label).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void form(MainActivity a) {
        // The entry button reads Continuar a candidatura when a draft exists, so either label
        // leads into the form.
        click(a, shows(a, "Começar candidatura") ? "Começar candidatura" : "Continuar a candidatura");
        until(() -> shows(a, "Enviar candidatura"));
    }

    /** Picks a PDF (or whatever bytes) through the document picker for the row's "+  Anexar". */
    static void attach(MainActivity a, String button, byte[] bytes) {
        // Item 1 of the source chooser is the document picker, which the ACTION_OPEN_DOCUMENT
        // check confirms. The URI embeds the byte count, so attachments of different sizes get
        // their own registered stream.
        click(a, button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri uri = Uri.parse("content://docs/" + bytes.length);
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static void sign(MainActivity a) {
        View pad = find(a.getWindow().getDecorView(), SignatureView.class);
        // Draws one stroke: down at (10,10), then five moves of 20 right and 8 down ending at
        // (110,50), then up there. Timestamps rise so the pad sees an ordered gesture.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 5; i++) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10 + 20 * i, 10 + 8 * i, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 110, 50, 0));
    }

    /**
     * Searches depth-first and returns the first view of the type in pre-order, or null. The
     * camera tests use it as well.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    @Test public void routingAtLaunch() throws Exception {
        // A plain launch with nothing stored shows the start screen.
        assertTrue(shows(launch(new Intent(Intent.ACTION_MAIN)), "Começar candidatura"));
        Stub.App app = app();
        MainActivity viaLink = launch(link(app.token));
        until(() -> shows(viaLink, "Ana Exemplo"));
        // Opening by link stores the token under token in eq, so the next plain launch goes
        // straight to the area.
        assertEquals(app.token, viaLink.getSharedPreferences("eq", 0).getString("token", null));
        MainActivity stored = launch(new Intent(Intent.ACTION_MAIN));
        until(() -> shows(stored, "Ana Exemplo"));

        stored.getSharedPreferences("eq", 0).edit().remove("token").commit();
        // An uppercase token is not accepted, so the home screen stays and nothing is stored.
        // newIntent then shows that a link reaching an already running activity still opens the
        // area.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, link("AB".repeat(32))).setup();
        assertTrue(shows(home.get(), "Começar candidatura"));
        assertNull(home.get().getSharedPreferences("eq", 0).getString("token", null));
        home.newIntent(link(app.token));
        until(() -> shows(home.get(), "Ana Exemplo"));

        // Once the device is paired for work, a launch forwards to WorkActivity and finishes
        // MainActivity.
        WorkActivityTest.pair(ctx, "NORVA1");
        MainActivity paired = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(WorkActivity.class.getName(), shadowOf(paired).getNextStartedActivity().getComponent().getClassName());
        assertTrue(paired.isFinishing());
    }

    @Test public void theApplicationIsValidatedAndSubmitted() {
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        form(a);
        click(a, "Enviar candidatura");
        // Sending the empty form flags ten fields, and the label of the flagged name field must
        // carry exactly this text colour.
        assertEquals("Faltam 10 campos, marcados a vermelho.", ShadowToast.getTextOfLatestToast());
        assertEquals(-5036514, ((TextView) ((ViewGroup) field(a, "Nome completo").getParent()).getChildAt(0)).getCurrentTextColor());

        type(a, "Nome completo", "Ana Exemplo");
        type(a, "Telemóvel", "912 345 678");
        type(a, "Email", "ana@example.org");
        type(a, "Localidade onde reside", "Lisboa");
        pick(a, "Profissão / especialidade", 0);
        pick(a, "Categoria profissional 1 comprovada?", 0);
        pick(a, "Zona de trabalho", 0);
        pick(a, "Regime pretendido", 0);
        field(a, "Disponível a partir de").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 0 is January and the field shows 2027-01-15.
        date.updateDate(2027, 0, 15);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(a, "2027-01-15"));
        // Não tenho declares the CV as not held, which the stub later records in declared.
        click(a, "Não tenho");
        click(a, "Li a informação sobre os dados pessoais.");
        pick(a, "Língua", 0);   // Português
        // The regulation is loaded in the chosen language before signing and accepting. The
        // signature name field is then expected to hold the full name without being typed.
        click(a, "Carregar o regulamento");
        sign(a);                                   // the form redraws below: the signature stays
        click(a, "Ler o regulamento completo");
        Env.press(AlertDialog.BUTTON_POSITIVE);
        click(a, "Aceito cumprir o regulamento interno.");
        assertEquals("Ana Exemplo", ((EditText) field(a, "Assinatura — nome completo")).getText().toString());
        click(a, "Enviar candidatura");
        until(() -> shows(a, "✓ Candidatura recebida. Guarde também o email de confirmação."));

        // The stub holds only this application, so the first value is the one just sent.
        Stub.App app = stub.apps.values().iterator().next();
        assertEquals("Ana Exemplo", app.fields.get("nome"));
        assertEquals("2027-01-15", app.fields.get("disponibilidade"));
        assertEquals("pt", app.fields.get("mxrh_rules_lang"));
        assertTrue(app.declared.contains("cv"));
        assertTrue(shows(a, "Candidatura #" + app.id));
        // A successful send removes the saved draft from the eq preferences.
        assertFalse(a.getSharedPreferences("eq", 0).contains("draft"));
    }

    @Test public void theDraftSurvivesRecreationAndRestart() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        form(c.get());
        type(c.get(), "Nome completo", "Ana Exemplo");
        attach(c.get(), "+  Anexar", Env.pdf(100));
        until(() -> shows(c.get(), "✓ documento.pdf"));
        // recreate checks saved state. The later destroy and fresh launch check the stored draft,
        // which the start screen offers to continue.
        c.recreate();
        until(() -> shows(c.get(), "Enviar candidatura"));
        assertEquals("Ana Exemplo", ((EditText) field(c.get(), "Nome completo")).getText().toString());
        assertTrue(shows(c.get(), "✓ documento.pdf"));
        c.pause().stop().destroy();
        MainActivity again = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(shows(again, "Continuar a candidatura"));
        form(again);
        assertTrue(shows(again, "✓ documento.pdf"));
    }

    @Test public void aPickedPdfIsAttachedAndTheRowChanges() {
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        form(a);
        attach(a, "+  Anexar", Env.pdf(100));
        until(() -> shows(a, "✓ documento.pdf"));
        assertEquals("Anexado: Currículo", ShadowToast.getTextOfLatestToast());
        // The picked PDF is copied into Media.dir, and Remover must delete that copy.
        java.io.File copy = new java.io.File(Media.dir(a).listFiles()[0].getPath());
        click(a, "Remover");
        assertFalse(copy.exists());
        // Não tenho marks the row as declared missing, and Alterar opens it again.
        click(a, "Não tenho");
        assertTrue(shows(a, "Não tenho · pode enviar mais tarde"));
        click(a, "Alterar");
        assertFalse(shows(a, "Não tenho · pode enviar mais tarde"));
    }

    @Test public void aFileThatIsNotAPdfOrTooLargeIsRefused() {
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        form(a);
        // Bytes without a PDF header are refused, and so is a 6*1024*1024 = 6291456-byte PDF.
        // Neither leaves a ticked row or a copy in Media.dir.
        attach(a, "+  Anexar", "não é um PDF".getBytes());
        until(() -> "Escolha um PDF válido ou use a câmara para digitalizar.".equals(ShadowToast.getTextOfLatestToast()));
        attach(a, "+  Anexar", Env.pdf(6 * 1024 * 1024));
        until(() -> "O ficheiro tem mais de 6 MB.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shows(a, "✓ documento.pdf"));
        assertEquals(0, Media.dir(a).listFiles().length);
    }

    @Test public void theAreaShowsTheApplicationAndItsActionsReloadIt() {
        Stub.App app = app();
        MainActivity a = launch(link(app.token));
        until(() -> shows(a, "Ana Exemplo"));
        // The seeded request shows as unanswered with its question, and the empty message and file
        // lists show their placeholders.
        assertTrue(shows(a, "Recebida") && shows(a, "Por responder") && shows(a, "Pode começar na segunda-feira?"));
        assertTrue(shows(a, "Ainda sem mensagens.") && shows(a, "Nenhum documento enviado.") && shows(a, "Por enviar"));

        ((EditText) Env.find(a, "Escrever ao RH…")).setText("Posso começar já.");
        click(a, "Enviar");
        until(() -> shows(a, "✓ Mensagem enviada.") && shows(a, "Posso começar já."));
        // Answering sends the yes label, which the stub stores as the request's answer, after
        // which the request shows as Informação.
        click(a, "Sim, posso");
        until(() -> shows(a, "✓ Resposta enviada.") && shows(a, "Informação"));
        assertEquals("Sim, posso", app.requests.get(0)[6]);

        click(a, "+  Enviar documento");
        // Two item choices lead to the source chooser, where attachFromMenu picks the document
        // picker. The new file then shows as being checked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        attachFromMenu(a);
        until(() -> shows(a, "✓ Documento enviado ao RH.") && shows(a, "Em verificação"));
        click(a, "+  Enviar documento");
        // Choosing item 1 in both dialogs declares a document as not held, and the assertion ties
        // this choice to certificado in the stub.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        until(() -> shows(a, "✓ Indicado: não tem.") && shows(a, "Não tem"));
        assertTrue(app.declared.contains("certificado"));
    }

    static void attachFromMenu(MainActivity a) {
        // Item 1 opens the document picker, and a fixed URI serves Env.pdf(50) as the picked file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        Uri uri = Uri.parse("content://docs/area");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(Env.pdf(50)));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void theAreaMenu() {
        Stub.App app = app();
        MainActivity a = launch(link(app.token));
        until(() -> shows(a, "Ana Exemplo"));
        // Menu items 1 and 2 must open the receipt and area pages as view intents built from
        // Web.BASE and the token.
        String[] urls = {Web.BASE + "/global/rh-candidato-recibo.php?t=" + app.token, Web.BASE + "/global/rh-candidato-area.php?t=" + app.token};
        for (int i = 1; i <= 2; i++) {
            click(a, "⋮");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i - 1], view.getDataString());
        }
        // Changing the state in the stub and choosing item 0 reloads the area, which must then
        // show the new state.
        app.state = "Selecionado";
        click(a, "⋮");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> shows(a, "Selecionado"));
        click(a, "⋮");
        // Item 3, once confirmed, forgets the stored token and returns to the start screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Env.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows(a, "Começar candidatura"));
        assertNull(a.getSharedPreferences("eq", 0).getString("token", null));
    }

    @Test public void alreadyAppliedTakesAPastedLinkOrToken() {
        Stub.App app = app();
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        click(a, "Já me candidatei");
        // Text with no token is refused with a toast. The second attempt embeds a full link in
        // prose and must open the area.
        Env.type(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Cole aqui a ligação privada", "sem ligação nenhuma");
        Env.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ligação inválida.", ShadowToast.getTextOfLatestToast());
        click(a, "Já me candidatei");
        Env.type(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Cole aqui a ligação privada", "A ligação: " + Web.BASE + "/global/rh-candidato-area.php?t=" + app.token);
        Env.press(AlertDialog.BUTTON_POSITIVE);
        until(() -> shows(a, "Ana Exemplo"));
    }

    @Test public void theUpdateNoticeShowsOnlyForAHigherVersion() throws Exception {
        // The first launch must raise the update dialog with the new version and its notes, and
        // its positive button opens the download page.
        Env.update(false);
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nova versão da Exemplo Equipa", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("versão 1.6.\n\nNovo ecrã de ponto e avisos mais claros."));
        Env.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://site.example/download.php?download=android", shadowOf(a).getNextStartedActivity().getDataString());

        // reset clears the last dialog, so the null check below cannot pick up the first one.
        ShadowAlertDialog.reset();
        // With the stub's version set to 15, no notice may appear. The 1500 ms sleep and the idle
        // give pending work time to post before the test asserts that nothing did.
        stub.version[0] = "15";
        Env.update(false);
        launch(new Intent(Intent.ACTION_MAIN));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
