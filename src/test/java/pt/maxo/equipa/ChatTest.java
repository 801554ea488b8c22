/*
 * Robolectric tests drive MainActivity and WorkActivity against the stub server that Env.start
 * creates fresh in setUp. They cover the trial sign-up, pairing reached from the chat entry,
 * reading and sending in a conversation, and the unread-chat notification check. Views are found
 * by their visible text or hint. Env.until runs the main looper until a condition holds, because
 * network work happens on background threads that post back to it. The stub keeps the workers,
 * trial e-mails and chats the app sent, and Alarms.openConv is static state that Env.start resets
 * before each test.
 */
package pt.maxo.equipa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.maxo.equipa.Env.click;
import static pt.maxo.equipa.Env.shows;
import static pt.maxo.equipa.Env.until;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Stub;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The stub Env.start returned, used both to seed server state (trialEmails) and to check what
     * the app sent (workers, chats).
     */
    Stub stub;
    Context ctx;

    @Before public void setUp() throws Exception {
        stub = Env.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs the full create/start/resume lifecycle, so the home buttons exist before click
     * looks for them.
     */
    MainActivity home() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Fields are typed through the dialog's own decor view, because the dialog has its own window
     * and Env.find on the activity would not reach it. The positive button is pressed without
     * idling the looper, so callers wait with until.
     */
    void trial(MainActivity a, String name, String email) {
        click(a, "Experimentar a app · só nome e e-mail");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Env.type(d.getWindow().getDecorView(), "Nome", name);
        Env.type(d.getWindow().getDecorView(), "E-mail", email);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test public void theTrialLandsOnThePunchScreenAsThatWorker() {
        MainActivity a = home();
        trial(a, "Rita Prova", "rita@example.org");
        // peek leaves the intent queued, so getNextStartedActivity on the next line still returns
        // it.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), next.getComponent().getClassName());
        WorkActivity w = Robolectric.buildActivity(WorkActivity.class, next).setup().get();
        assertTrue(shows(w, "Rita Prova"));
        assertTrue(shows(w, "Entrada"));
        // Api.me is read after the round trip, so the project number comes from what the stub
        // answered for a trial worker.
        assertEquals(9, Api.me(ctx).optInt("project"));
    }

    /**
     * An empty e-mail is refused before any request: toast, dialog still open, stub untouched.
     * Adding the address to stub.trialEmails then makes the server refuse the second attempt, and
     * the device stays unpaired.
     */
    @Test public void theTrialIsRefusedLocallyOrByTheServer() {
        MainActivity a = home();
        trial(a, "Rita Prova", "");
        assertEquals("Indique um e-mail válido.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(stub.workers.isEmpty() && stub.trialEmails.isEmpty());
        stub.trialEmails.add("rita@example.org");
        // The first dialog is closed so only the one the second trial opens is showing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        trial(a, "Rita Prova", "rita@example.org");
        until(() -> "Este e-mail já usou a experiência.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Api.paired(ctx));
    }

    /**
     * The chat entry starts WorkActivity with go=chat. Unpaired, it shows the activation form
     * first, and once the code is accepted it goes straight to the conversation list.
     */
    @Test public void chatOpenOnAnUnpairedDevicePairsFirstThenShowsTheChat() {
        MainActivity a = home();
        click(a, "NORVA Chat · conversar e traduzir");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("chat", next.getStringExtra("go"));
        WorkActivity w = Robolectric.buildActivity(WorkActivity.class, next).setup().get();
        Env.type(w.getWindow().getDecorView(), "Código de ativação", "NORVA1");
        click(w, "Entrar");
        until(() -> shows(w, "Conversas") && shows(w, "Recursos Humanos"));
    }

    @Test public void theChatListsOpensReadsAndSends() throws Exception {
        // Pairing directly through Api lets WorkActivity open straight into the chat. The "1"
        // waited for is the unread count, which is gone after the conversation has been read.
        WorkActivityTest.pair(ctx, "NORVA1");
        WorkActivity w = Robolectric.buildActivity(WorkActivity.class, new Intent().putExtra("go", "chat")).setup().get();
        until(() -> shows(w, "Recursos Humanos") && shows(w, "1"));
        click(w, "Recursos Humanos");
        until(() -> shows(w, "Escrever…"));
        assertTrue(shows(w, "Olá Ana, bem-vinda à equipa. Amanhã começa na obra de Lisboa às 08:00."));
        Stub.Chat chat = stub.chats.get(0);
        // While a conversation is open its id sits in Alarms.openConv; the back press clears it to
        // 0. checkChat relies on this value, as the next test shows.
        assertEquals(chat.id, Alarms.openConv);
        Env.type(w.getWindow().getDecorView(), "Escrever…", "Chego às 8h.");
        click(w, "Enviar");
        until(() -> shows(w, "Chego às 8h."));
        // Messages are Object arrays whose third field is the text, as in the array built in the
        // next test.
        assertEquals("Chego às 8h.", chat.msgs.get(1)[2]);
        w.onBackPressed();
        until(() -> shows(w, "Conversas") && shows(w, "Chego às 8h."));
        assertFalse(shows(w, "1"));
        assertEquals(0, Alarms.openConv);
    }

    /**
     * Notification ids are 1000 plus the chat id, so chat 3 would post as 1003. With that chat
     * open nothing is posted. After a newer message from the other side arrives and openConv is
     * cleared, a notification appears whose tap intent carries go="chat:<id>".
     */
    @Test public void checkChatNotifiesUnreadChatsButNotTheOpenOne() throws Exception {
        WorkActivityTest.pair(ctx, "NORVA1");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = 1000 + stub.chats.get(0).id;
        Alarms.openConv = stub.chats.get(0).id;
        Alarms.checkChat(ctx);
        assertNull(shadowOf(nm).getNotification(id));
        // The timestamp is in seconds, 5 s ahead, so this message is newer than anything already
        // read.
        stub.chats.get(0).msgs.add(new Object[]{false, "Recursos Humanos", "Amanhã há reunião.", System.currentTimeMillis() / 1000 + 5, false});
        Alarms.openConv = 0;
        Alarms.checkChat(ctx);
        assertNotNull(shadowOf(nm).getNotification(id));
        assertEquals("chat:" + stub.chats.get(0).id, shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent().getStringExtra("go"));
    }
}
