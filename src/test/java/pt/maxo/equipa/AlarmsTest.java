package pt.maxo.equipa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.maxo.equipa.Env.until;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.Stub;

/** Reminders, the continuous-work warning, background sync and chat notices, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    Stub stub;
    Context ctx;
    AlarmManager am;
    NotificationManager nm;

    @Before public void setUp() throws Exception {
        stub = Env.start();
        ctx = RuntimeEnvironment.getApplication();
        am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Stub.Worker paired() throws Exception {
        WorkActivityTest.pair(ctx, "NORVA1");
        return stub.workers.values().iterator().next();
    }

    /** Armed alarms: action → trigger time. */
    Map<String, Long> armed() {
        Map<String, Long> m = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            m.put(shadowOf(a.operation).getSavedIntent().getAction(), a.getTriggerAtMs());
        return m;
    }

    /** Fires an action at the receiver and waits until its thread has armed the day again. */
    void fire(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(shadowOf(am).getScheduledAlarms())) am.cancel(a.operation);
        ctx.sendBroadcast(new Intent(ctx, Alarms.class).setAction(action));
        until(() -> armed().containsKey("pt.maxo.equipa.R:out:0"));
    }

    /** The next weekday at hh:mm after now. */
    static long next(String hm) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hm.substring(3)));
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= System.currentTimeMillis() + 1000) c.add(Calendar.DATE, 1);
        while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }

    void punchAt(Stub.Worker w, String kind, long secondsAgo) {
        Map<String, String> p = new HashMap<>();
        p.put("kind", kind); p.put("cid", kind + secondsAgo); p.put("day", Api.today());
        p.put("at", String.valueOf(System.currentTimeMillis() / 1000 - secondsAgo));
        w.punches.add(p);
    }

    @Test public void refreshArmsTheDailyRemindersTheWarningAndTheJobs() throws Exception {
        Stub.Worker w = paired();
        Map<String, Long> a = armed();
        String[] kinds = {"in", "pausa", "retorno", "out"}, times = {"08:00", "12:00", "13:00", "17:00"};
        for (int k = 0; k < 4; k++) assertEquals(kinds[k], (Long) next(times[k]), a.get("pt.maxo.equipa.R:" + kinds[k] + ":0"));
        assertFalse(a.containsKey("pt.maxo.equipa.W5"));
        List<Integer> jobs = new ArrayList<>();
        for (JobInfo j : ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) jobs.add(j.getId());
        assertEquals("[78]", jobs.toString());

        punchAt(w, "in", 3600);
        Api.refresh(ctx);
        long open = Long.parseLong(w.punches.get(w.punches.size() - 1).get("at"));
        assertEquals((Long) ((open + 5 * 3600 - 1200) * 1000L), armed().get("pt.maxo.equipa.W5"));
        Api.addPonto(ctx, "pausa", 7, null);
        Alarms.schedule(ctx);
        jobs.clear();
        for (JobInfo j : ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) jobs.add(j.getId());
        assertTrue(jobs.contains(77));

        Api.sp(ctx).edit().putString("me", "{\"cfg\":{\"notif\":{\"in\":\"7:05\",\"out\":\"7h05\"}}}").commit();
        for (ShadowAlarmManager.ScheduledAlarm x : new ArrayList<>(shadowOf(am).getScheduledAlarms())) am.cancel(x.operation);
        Alarms.schedule(ctx);
        a = armed();
        assertEquals((Long) next("07:05"), a.get("pt.maxo.equipa.R:in:0"));
        assertEquals((Long) next("12:00"), a.get("pt.maxo.equipa.R:pausa:0"));
        assertNull(a.get("pt.maxo.equipa.R:out:0"));
    }

    @Test public void aReminderNotifiesRepeatsThenAlertsTheServer() throws Exception {
        Stub.Worker w = paired();
        long before = System.currentTimeMillis();
        fire("pt.maxo.equipa.R:in:0");
        assertEquals("Registe a entrada", shadowOf(nm).getNotification(100).extras.getString("android.title"));
        Intent tap = shadowOf(shadowOf(nm).getNotification(100).contentIntent).getSavedIntent();
        assertEquals(WorkActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("in", tap.getStringExtra("go"));
        assertTrue(new JSONArray(Api.sp(ctx).getString("log", "[]")).getJSONObject(0).getString("s").startsWith("Registe a entrada"));
        long repeat = armed().get("pt.maxo.equipa.R:in:1");
        assertTrue(repeat >= before + 15 * 60000L && repeat <= System.currentTimeMillis() + 15 * 60000L);
        assertTrue(w.alerts.isEmpty());

        fire("pt.maxo.equipa.R:in:2");
        assertFalse(armed().containsKey("pt.maxo.equipa.R:in:3"));
        assertEquals("[in]", w.alerts.toString());

        punchAt(w, "in", 60);
        Api.refresh(ctx);
        fire("pt.maxo.equipa.R:in:1");
        assertNull(shadowOf(nm).getNotification(100));
        assertFalse(armed().containsKey("pt.maxo.equipa.R:in:2"));
    }

    @Test public void theWarningTheTestNoticeAndBoot() throws Exception {
        Stub.Worker w = paired();
        punchAt(w, "in", (long) (4.6 * 3600));
        Api.refresh(ctx);
        fire("pt.maxo.equipa.W5");
        assertEquals("Quase 5 horas seguidas de trabalho", shadowOf(nm).getNotification(150).extras.getString("android.title"));
        fire("pt.maxo.equipa.TEST");
        assertNotNull(shadowOf(nm).getNotification(900));

        stub.workers.values().iterator().next().punches.clear();
        nm.cancelAll();
        fire(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(armed().containsKey("pt.maxo.equipa.R:in:0"));
        until(() -> shadowOf(nm).getNotification(1000 + stub.chats.get(0).id) != null);
        assertEquals(0, Api.day(ctx).events.size());
    }

    static JobParameters params(int jobId) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors())
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
        Object[] args = new Object[widest.getParameterCount()];
        boolean id = false;
        for (int i = 0; i < args.length; i++) {
            Class<?> t = widest.getParameterTypes()[i];
            if (t == int.class) { args[i] = id ? 0 : jobId; id = true; }
            else if (t == boolean.class) args[i] = false;
            else if (t == long.class) args[i] = 0L;
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }

    @Test public void syncJobDrainsTheQueueAndRetriesOnlyWhileItemsRemain() throws Exception {
        Stub.Worker w = paired();
        Api.addPonto(ctx, "in", 7, null);
        int port = stub.port();
        stub.stop();
        SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
        assertTrue(job.onStartJob(params(SyncJob.QUEUE_JOB_ID)));
        until(() -> shadowOf(job).getIsJobFinished());
        assertTrue(shadowOf(job).getIsRescheduleNeeded());

        stub.start(port);
        SyncJob again = Robolectric.buildService(SyncJob.class).create().get();
        again.onStartJob(params(SyncJob.QUEUE_JOB_ID));
        until(() -> shadowOf(again).getIsJobFinished());
        assertFalse(shadowOf(again).getIsRescheduleNeeded());
        assertEquals(1, w.punches.size());
        assertEquals(1, Api.day(ctx).events.size());
        assertEquals(0, Api.day(ctx).pending);
        assertNotNull(shadowOf(nm).getNotification(1000 + stub.chats.get(0).id));
    }

    @Test public void chatNoticesAreNotRepeatedAndGoOnceRead() throws Exception {
        paired();
        int id = 1000 + stub.chats.get(0).id;
        Alarms.checkChat(ctx);
        assertNotNull(shadowOf(nm).getNotification(id));
        nm.cancel(id);
        Alarms.checkChat(ctx);
        assertNull(shadowOf(nm).getNotification(id));
        stub.chats.get(0).msgs.add(new Object[]{false, "Recursos Humanos", "Outra coisa.", System.currentTimeMillis() / 1000 + 1, false});
        Alarms.checkChat(ctx);
        assertTrue(shadowOf(nm).getNotification(id).extras.getString("android.text").startsWith("2 mensagens novas"));
        Api.get("a=msgs&id=" + stub.chats.get(0).id);
        Alarms.checkChat(ctx);
        assertNull(shadowOf(nm).getNotification(id));
    }

    /* ===== the rules these jobs rest on ===== */

    @Test public void dayReplaysServerEventsThenTheQueue() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONArray ev = new JSONArray();
        String[][] e = {{"in", "25200"}, {"pausa", "10800"}, {"retorno", "7200"}};
        for (String[] x : e) ev.put(new JSONObject().put("kind", x[0]).put("at", now - Long.parseLong(x[1])));
        Api.sp(ctx).edit().putString("me", new JSONObject().put("today", new JSONObject().put("day", Api.today()).put("events", ev)).toString()).commit();
        Api.Day d = Api.day(ctx);
        assertEquals("retorno", d.stage);
        assertEquals(6 * 3600, d.worked, 2);
        assertEquals(60, d.lunchMin);
        assertEquals(now - 7200, d.openSince);
        assertEquals(7200, d.continuous, 2);
        assertEquals("0", d.events.get(0)[2]);

        Api.addPonto(ctx, "out", 7, null);
        d = Api.day(ctx);
        assertEquals("out", d.stage);
        assertEquals(1, d.pending);
        assertEquals("1", d.events.get(3)[2]);
        assertEquals(0, d.openSince);

        Api.sp(ctx).edit().putString("me", new JSONObject().put("today", new JSONObject().put("day", "2000-01-01").put("events", ev)).toString()).commit();
        assertEquals(1, Api.day(ctx).events.size());
    }

    @Test public void syncDropsARejectedItemAndKeepsTheQueueOnANetworkOrSessionFailure() throws Exception {
        Stub.Worker w = paired();
        File photo = new File(ctx.getFilesDir(), "p.jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Api.addPonto(ctx, "pausa", 7, photo);
        Api.addPonto(ctx, "in", 7, null, new double[]{38.7, -9.1, -1});
        String queuedPhoto = Api.queue(ctx).getJSONObject(0).getString("photo");
        assertEquals("Início do almoço: Marcação fora de ordem: registe primeiro a entrada.", Api.sync(ctx));
        assertEquals("Início do almoço: Marcação fora de ordem: registe primeiro a entrada.",
            new JSONArray(Api.sp(ctx).getString("log", "[]")).getJSONObject(0).getString("s"));
        assertEquals(0, Api.queue(ctx).length());
        assertFalse(new File(queuedPhoto).exists());
        assertEquals("in", w.punches.get(0).get("kind"));
        assertEquals("", w.punches.get(0).get("acc"));

        Api.addPonto(ctx, "pausa", 7, null);
        stub.stop();
        assertNull(Api.sync(ctx));
        assertEquals(1, Api.queue(ctx).length());
        stub.start(0);
        Web.BASE = "http://127.0.0.1:" + stub.port();
        w.token = "outro";
        assertEquals("Sessão inválida. Entre de novo com o código.", Api.sync(ctx));
        assertEquals(1, Api.queue(ctx).length());
    }

    @Test public void nextAndMissingFollowTheStepOrder() throws Exception {
        String[][] next = {{"none", "in"}, {"in", "pausa"}, {"pausa", "retorno"}, {"retorno", "pausa"}, {"out", "in"}};
        for (String[] n : next) assertEquals(n[1], Api.next(n[0]));
        String[] stages = {"none", "in", "pausa", "retorno", "out"};
        String[] due = {"in:none", "pausa:in", "retorno:pausa", "out:in retorno"};
        for (String s : stages) {
            Api.sp(ctx).edit().putString("me", new JSONObject().put("today", new JSONObject().put("day", Api.today())
                .put("events", s.equals("none") ? new JSONArray() : new JSONArray().put(new JSONObject().put("kind", s).put("at", 1)))).toString()).commit();
            for (String d : due) {
                String kind = d.split(":")[0];
                assertEquals(kind + " at " + s, (" " + d.split(":")[1] + " ").contains(" " + s + " "), Alarms.missing(ctx, kind));
            }
        }
        assertFalse(Alarms.missing(ctx, "outro"));
    }

    @Test public void theRepeatChainFollowsTheCompanysSettings() throws Exception {
        Stub.Worker w = paired();
        punchAt(w, "in", 60);
        Api.refresh(ctx);
        Api.sp(ctx).edit().putString("me", Api.me(ctx).put("cfg", new JSONObject("{\"notif\":{\"repeat_min\":5,\"repeat_max\":1}}")).toString()).commit();
        long before = System.currentTimeMillis();
        fire("pt.maxo.equipa.R:pausa:0");
        long repeat = armed().get("pt.maxo.equipa.R:pausa:1");
        assertTrue(repeat >= before + 5 * 60000L && repeat < before + 6 * 60000L);
        fire("pt.maxo.equipa.R:pausa:1");
        assertFalse(armed().containsKey("pt.maxo.equipa.R:pausa:2"));
        assertEquals("[pausa]", w.alerts.toString());

        Api.sp(ctx).edit().putString("me", Api.me(ctx).put("cfg", new JSONObject()).toString()).commit();
        fire("pt.maxo.equipa.R:pausa:1");
        assertTrue(armed().get("pt.maxo.equipa.R:pausa:2") >= before + 15 * 60000L);
        fire("pt.maxo.equipa.R:pausa:2");
        assertEquals("[pausa, pausa]", w.alerts.toString());
    }

    @Test public void fmtHDropsTheDecimalsOfWholeHours() {
        assertEquals("5 horas", Alarms.fmtH(5.0));
        assertEquals("4.5 horas", Alarms.fmtH(4.5));
    }
}
