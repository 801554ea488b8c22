/*
 * Broadcast receiver that drives the clock-in reminders and the chat alerts. Every alarm it
 * receives first uploads the offline punch queue through Api.sync, then handles its action, and
 * finally calls schedule to re-arm the alarms. Reminder actions carry "kind:count" after a fixed
 * prefix. remind checks the cached day stage through missing, posts a notice and re-arms itself
 * with count + 1 until the server's limit, then posts an alert to the server. schedule reads times
 * and limits from the cached "me" JSON and uses separate request codes (200+ repeats, 300+ daily,
 * 400 warning, 901 test), so the alarms don't collide.
 */
package pt.maxo.equipa;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lembretes horários do ponto e avisos do chat. Cada disparo sincroniza a fila,
 * trata o aviso e volta a agendar os lembretes (por omissão 08:00, 12:00, 13:00,
 * 17:00 + aviso de trabalho contínuo). Um lembrete só aparece se a marcação
 * ainda faltar.
 */
public final class Alarms extends BroadcastReceiver {

    /**
     * Channel ids. CH also marks punch notices, which are the only ones written to the local log
     * and the only ones categorised as reminders in notifyOn.
     */
    static final String CH = "ponto";
    static final String CHAT = "chat";

    /**
     * Written elsewhere and read by checkChat on the receiver's background thread, hence volatile.
     * It stays 0 while no chat is on screen.
     */
    static volatile int openConv = 0;  // conversa à frente → não notificar dela

    static final int IMMUTABLE = PendingIntent.FLAG_IMMUTABLE;

    @Override public void onReceive(Context ctx, Intent i) {
        String act = i.getAction() == null ? "" : i.getAction();
        // An unpaired device does nothing at all, so no alarm is re-armed until pairing and a
        // later schedule call.
        if (!Api.paired(ctx)) return;
        // o trabalho corre numa thread; pr.finish() no fim liberta o receiver
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(new Runnable() { public void run() {
            try {
                Api.sync(ctx);
                // The prefix is 17 characters, so "…R:in:1" gives remind "in:1". Any other action,
                // including an empty one, refreshes the server state and checks the chat. refresh
                // itself calls schedule, so that path schedules twice.
                if (act.startsWith("pt.maxo.equipa.R:")) remind(ctx, act.substring(17));
                else if (act.equals("pt.maxo.equipa.W5")) warn5(ctx);
                else if (act.equals("pt.maxo.equipa.TEST"))
                    Alarms.notify(ctx, 900, "Notificações App Exemplo ativas", "Vai receber os avisos de ponto e as mensagens do chat.", "inicio");
                else { try { Api.refresh(ctx); } catch (Exception e) {} checkChat(ctx); }
                // Re-arming after each firing keeps the chain going. An exception in a branch
                // above jumps to the catch and skips it, while finally still releases the
                // broadcast.
                schedule(ctx);                    // agenda o seguinte
            } catch (Throwable t) {} finally { pr.finish(); }
        }}).start();
    }

    /**
     * s is "kind" or "kind:n", where n counts the repeats already shown (0 for the daily alarm). A
     * non-numeric n throws NumberFormatException, which the caller's catch swallows.
     */
    private static void remind(Context ctx, String s) {
        String[] p = s.split(":");
        String kind = p[0]; int n = p.length > 1 ? Integer.parseInt(p[1]) : 0;
        // intervalos da empresa (server): cadência e nº de repetições
        JSONObject cfg = Api.me(ctx).optJSONObject("cfg"), notif = cfg == null ? null : cfg.optJSONObject("notif");
        // Defaults are every 15 minutes and 2 repeats. With no config, a 12:00 reminder shows at
        // 12:00, 12:15 and 12:30, and the 12:30 firing sends the server alert instead of arming
        // another.
        int repeat = notif == null ? 15 : notif.optInt("repeat_min", 15);
        int nRep = notif == null ? 2 : notif.optInt("repeat_max", 2);
        // Once the step is recorded the chain ends here: no repeat is armed and the notice with id
        // 100+index is removed.
        if (!missing(ctx, kind)) {
            // Já registou → tira a notificação desta etapa
            cancel(ctx, idx(kind) + 100);
            return;
        }
        String title, body;
        if (kind.equals("in"))           { title = "Registe a entrada";       body = "Toque para abrir o ponto e tirar a fotografia da obra."; }
        else if (kind.equals("pausa"))   { title = "Hora de almoço";           body = "Toque para abrir o ponto e registar."; }
        else if (kind.equals("retorno")) { title = "Fim do almoço";           body = "Toque para abrir o ponto e registar."; }
        else                             { title = "Registe a saída";         body = "Toque para abrir o ponto e tirar a fotografia da obra."; }
        // All repeats of one kind share this id, so each repeat replaces the earlier notice
        // instead of stacking.
        notify(ctx, idx(kind) + 100, title, body, kind);
        // The count travels in the action. Request code 200+index keeps the repeat apart from the
        // daily 300+index alarm, e.g. 201 and 301 for "pausa".
        if (n < nRep) at(ctx, "pt.maxo.equipa.R:" + kind + ":" + (n + 1), 200 + idx(kind), System.currentTimeMillis() + repeat * 60000L);
        else { try { Api.post(Api.pairs("a","alert","kind",kind), null); } catch (Exception e) {} } // esgotou as repetições → alerta ao servidor
    }

    /**
     * Position in Api.KINDS (in=0 … out=3). An unknown kind maps to 9, which gives notification id
     * 109.
     */
    private static int idx(String k) { for (int i = 0; i < Api.KINDS.length; i++) if (Api.KINDS[i].equals(k)) return i; return 9; }

    /**
     * A etapa seguinte não foi marcada? Olha só à fila e ao dia já marcado
     * (cache local); só avisa quando a etapa está mesmo em falta.
     */
    static boolean missing(Context ctx, String next) {
        // stage is the kind of today's last event, taken from the server cache followed by the
        // queued punches.
        String s = Api.day(ctx).stage;  // fila + cache — funciona offline
        // Each reminder is due only in the stages listed. For example, "in" is due only before any
        // event today, and "out" is not due while the stage is "pausa" or already "out". Unknown
        // kinds return false, so remind treats them as done.
        switch (next) {
            case "in":      return s.equals("none");
            case "pausa":   return s.equals("in");
            case "retorno": return s.equals("pausa");
            case "out":     return s.equals("in") || s.equals("retorno");
        }
        return false;
    }

    private static void warn5(Context ctx) {
        Api.Day d = Api.day(ctx);
        JSONObject cfg = Api.me(ctx).optJSONObject("cfg");
        double max = cfg == null ? 5.0 : cfg.optDouble("max_continuous_h", 5.0);
        // The notice shows only while a work period is open and has run at least max minus 30
        // minutes. With the default 5 h that is 16200 s (4.5 h), which is 10 minutes before
        // schedule arms this alarm (max minus 20 minutes).
        if (d.openSince <= 0 || d.continuous < max * 3600.0 - 1800) return;
        notify(ctx, 150, "Quase " + fmtH(max) + " seguidas de trabalho", "Faça a pausa para almoço antes de completar " + fmtH(max) + " seguidas.", "pausa");
    }

    /**
     * Whole hours print without decimals: 5.0 gives "5 horas", 4.5 gives "4.5 horas".
     */
    static String fmtH(double h) { return (h == Math.floor(h) ? String.valueOf((int) h) : String.valueOf(h)) + " horas"; }

    /** (Re)agenda os lembretes do dia. */
    static void schedule(Context ctx) {
        if (!Api.paired(ctx)) return;
        SyncJob.plan(ctx);
        SyncJob.poll(ctx);
        JSONObject cfg = Api.me(ctx).optJSONObject("cfg"), notif = cfg == null ? null : cfg.optJSONObject("notif");
        String[] def = {"08:00", "12:00", "13:00", "17:00"};
        for (int k = 0; k < Api.KINDS.length; k++) {
            // Per-kind times come from cfg.notif, keyed by the kind name. A value that fails the
            // pattern below arms nothing for that kind on this pass: "7:05" passes, "7h05" or
            // "07:5" does not.
            String hm = notif == null ? def[k] : notif.optString(Api.KINDS[k], def[k]);
            if (!hm.matches("\\d{1,2}:\\d{2}")) continue;
            String[] hms = hm.split(":");
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
            // A time already past, or within the next second, moves to tomorrow. At 12:30 the
            // 12:00 reminder goes to the next day, while 13:00 stays today.
            if (cal.getTimeInMillis() <= System.currentTimeMillis() + 1000) cal.add(Calendar.DATE, 1);
            // fins-de-semana: sem aviso
            while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                    || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                cal.add(Calendar.DATE, 1);
            // Same request code and action as the previous run, so re-running schedule replaces
            // this alarm rather than adding a second one.
            at(ctx, "pt.maxo.equipa.R:" + Api.KINDS[k] + ":0", k + 300, cal.getTimeInMillis());
        }
        // Aviso de trabalho contínuo: a empresa define o máximo (max_continuous_h).
        // Com trabalho em curso, agenda-o a partir do início desse período.
        Api.Day d = Api.day(ctx);
        double max = cfg == null ? 5.0 : cfg.optDouble("max_continuous_h", 5.0);
        // openSince is in epoch seconds, so the offset is added in seconds and the total is
        // converted to ms. A period open since 08:00 with max 5 gives 12:40.
        long warnAt = d.openSince > 0 ? (d.openSince + (long) (max * 3600) - 1200) * 1000L : 0;  // máximo − 20min
        // With no open period warnAt is 0 and nothing is armed. An already-armed W5 stays armed,
        // but warn5 re-checks openSince, so after a break it shows nothing.
        if (warnAt > System.currentTimeMillis()) at(ctx, "pt.maxo.equipa.W5", 400, warnAt);
    }

    /**
     * Request code plus action identify the PendingIntent, so a later call with both equal
     * replaces the earlier alarm.
     */
    private static void at(Context ctx, String action, int req, long when) {
        PendingIntent pi = PendingIntent.getBroadcast(ctx, req, new Intent(ctx, Alarms.class).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        try {
            // RTC_WAKEUP uses wall-clock time and wakes the device. The AllowWhileIdle variants
            // still fire in Doze.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        } catch (SecurityException e) {  // exatos não permitidos → inexato, não some o aviso
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    /**
     * cancel matches on request code and action, so each PendingIntent is rebuilt: 300+k with
     * count 0, 200+k with each count from 1 to repeat_max (as remind reads it), and 400 for the
     * warning. All shown notifications and SyncJob's work are then cleared too.
     */
    static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        JSONObject cfg = Api.me(ctx).optJSONObject("cfg"), notif = cfg == null ? null : cfg.optJSONObject("notif");
        int nRep = notif == null ? 2 : notif.optInt("repeat_max", 2);
        for (int k = 0; k < Api.KINDS.length; k++) for (int c = 0; c <= nRep; c++) {
            String a = "pt.maxo.equipa.R:" + Api.KINDS[k] + ":" + c;
            am.cancel(PendingIntent.getBroadcast(ctx, (c == 0 ? 300 : 200) + k, new Intent(ctx, Alarms.class).setAction(a), PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE));
        }
        am.cancel(PendingIntent.getBroadcast(ctx, 400, new Intent(ctx, Alarms.class).setAction("pt.maxo.equipa.W5"), PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE));
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        SyncJob.cancelAll(ctx);
    }

    /* ===== notificações ===== */

    static void channel(Context ctx) {
        // Below API 26 there are no channels, and the builder's priority and defaults apply
        // instead.
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            // Canais por reflexão (NotificationChannel só existe a partir da API 26)
            Class<?> channelType = Class.forName("android.app.NotificationChannel");
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Object[] c : new Object[][]{{CH, "Ponto e avisos de horário"}, {CHAT, "Mensagens do chat"}}) {
                // Runs before every notification. Creating a channel that already exists doesn't
                // reset the user's settings for it.
                Object chan = channelType.getConstructor(String.class, CharSequence.class, int.class).newInstance(c[0], c[1], NotificationManager.IMPORTANCE_HIGH);
                channelType.getMethod("enableVibration", boolean.class).invoke(chan, true);
                channelType.getMethod("setShowBadge", boolean.class).invoke(chan, true);
                channelType.getMethod("setLockscreenVisibility", int.class).invoke(chan, Notification.VISIBILITY_PUBLIC);
                NotificationManager.class.getMethod("createNotificationChannel", channelType).invoke(nm, chan);
            }
        } catch (Exception e) {}
    }

    /**
     * Procura mensagens novas (não lidas, exceto a conversa aberta) e notifica.
     * Tracking por última-vista em SP (JSON chatid→"cnt:lastAt").
     */
    static void checkChat(Context ctx) {
        try {
            // Network errors and a server "ok": false land in the outer catch, so this check
            // quietly does nothing offline.
            JSONArray a = Api.get("a=chats").optJSONArray("chats");
            if (a == null) return;
            JSONObject seen;
            try { seen = new JSONObject(Api.sp(ctx).getString("chatseen", "{}")); } catch (Exception e) { seen = new JSONObject(); }
            for (int k = 0; k < a.length(); k++) {
                JSONObject c = a.optJSONObject(k);
                String id = String.valueOf(c.optInt("id"));
                int cnt = c.optInt("unread"); long last = c.optLong("at");
                String sig = cnt + ":" + last;
                int cid = c.optInt("id");
                // A notice fires when the chat has unread messages and its "unread:at" signature
                // differs from the stored one. Unread 2 with the same "at" as last time stays
                // silent; unread 3 notifies. The open chat is skipped, but its signature is still
                // stored below, so those messages won't notify later.
                if (cnt > 0 && !sig.equals(seen.optString(id)) && cid != openConv) {
                    String who = c.optString("title"), pre = cnt > 1 ? cnt + " mensagens novas · " : "";
                    String text = c.optString("last").isEmpty() ? "Nova mensagem" : c.optString("last");
                    // The id 1000 + id is one per chat, clear of the punch ids 100–109, 150 and
                    // 900. The target "chat:<id>" becomes the "go" extra.
                    notifyOn(ctx, CHAT, 1000 + cid, who, pre + text, "chat:" + id);
                }
                if (cnt == 0) cancel(ctx, 1000 + cid);  // lida → tira a notificação
                seen.put(id, sig);  // guarda o estado visto
            }
            // Written once after the loop. An exception mid-loop leaves the stored map as it was,
            // so the same chats can notify again next time.
            Api.sp(ctx).edit().putString("chatseen", seen.toString()).apply();
        } catch (Exception e) {}
    }

    /** Notificações da app ativas? */
    static boolean notifOn(Context ctx) {
        // Goes through reflection; any failure, such as the method being absent, reports enabled.
        try { return (Boolean) NotificationManager.class.getMethod("areNotificationsEnabled")
            .invoke(ctx.getSystemService(Context.NOTIFICATION_SERVICE)); } catch (Exception e) { return true; }
    }
    /** Alarmes exatos permitidos? (API 31+); senão caímos em setAndAllowWhileIdle. */
    static boolean exactOn(Context ctx) {
        // Below API 31 exact alarms need no permission, so the answer is true.
        if (Build.VERSION.SDK_INT < 31) return true;
        try { return (Boolean) AlarmManager.class.getMethod("canScheduleExactAlarms")
            .invoke(ctx.getSystemService(Context.ALARM_SERVICE)); } catch (Exception e) { return true; }
    }
    /** App isenta da otimização de bateria? */
    static boolean batteryOn(Context ctx) {
        // isIgnoringBatteryOptimizations exists from API 23 and is called directly, without
        // reflection.
        return ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
            .isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    /** Agenda um aviso de teste para daqui a instantes. */
    static void test(Context ctx) { at(ctx, "pt.maxo.equipa.TEST", 901, System.currentTimeMillis() + 3000L); }

    /**
     * Shorthand for the punch channel.
     */
    static void notify(Context ctx, int id, String title, String body, String target) { notifyOn(ctx, CH, id, title, body, target); }

    static void notifyOn(Context ctx, String channel, int id, String title, String body, String target) {
        // Channels are ensured on every call, so a notice never depends on an earlier setup step.
        channel(ctx);
        if (CH.equals(channel)) Api.log(ctx, title + " — " + body);   // só avisos de ponto vão para o registo
        // The request code is the notification id, so each notice keeps its own PendingIntent and
        // "go" extra. Reusing an id replaces the extra through FLAG_UPDATE_CURRENT.
        PendingIntent pi = PendingIntent.getActivity(ctx, id,
            new Intent(ctx, WorkActivity.class).putExtra("go", target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE);
        Notification.Builder b = new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat)
         .setColor(0xFF9D804B)
         .setContentTitle(title).setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setAutoCancel(true).setContentIntent(pi)
         .setCategory(CH.equals(channel) ? Notification.CATEGORY_REMINDER : Notification.CATEGORY_MESSAGE)
         .setPriority(Notification.PRIORITY_HIGH)
         .setDefaults(Notification.DEFAULT_ALL)          // som + VIBRAÇÃO + luz
         .setVisibility(Notification.VISIBILITY_PUBLIC)  // visível com o ecrã bloqueado
         .setWhen(System.currentTimeMillis()).setShowWhen(true);
        // A large icon is set only when LogoView.mark returns a bitmap.
        Bitmap mark = LogoView.mark(ctx);
        if (mark != null) b.setLargeIcon(mark);
        // On API 26+ a notification without a channel id is not shown, so a failure here leaves
        // the notice invisible there.
        if (Build.VERSION.SDK_INT >= 26) try { Notification.Builder.class.getMethod("setChannelId", String.class).invoke(b, channel); } catch (Exception e) {}
        try { ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build()); } catch (Exception e) {}
    }

    static void cancel(Context ctx, int id) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
