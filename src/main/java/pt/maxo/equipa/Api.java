/*
 * Client for one server endpoint, plus the local state kept in the "eqw" preferences: the session
 * token, the cached "me" JSON, an offline queue of punches and a log of at most 50 entries.
 * addPonto appends a punch and moves its photo into files/ponto. sync posts the queue in order and
 * removes each item after success or a definitive rejection. day replays the cached server events
 * and then the queued ones to rebuild today's stage and time totals without the network. Every
 * request goes through Web and parse, which turn failures into Err.
 */
package pt.maxo.equipa;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cliente da API /global/equipa-api.php + fila offline e cache do estado do dia. */
final class Api {

    static final String PATH = "/global/equipa-api.php";
    /**
     * Order matters: Alarms uses indices 0–3 for request codes, notification ids and default
     * times.
     */
    static final String[] KINDS = {"in", "pausa", "retorno", "out"};

    /**
     * Read and written from both the receiver thread and others, hence volatile. Null means not
     * yet loaded or not paired.
     */
    static volatile String token;   // em memória; recarregado do disco quando falta
    static SharedPreferences sp(Context c) { return c.getSharedPreferences("eqw", Context.MODE_PRIVATE); }

    /**
     * Loads the token lazily. This is true from the moment pair stores a token until forget.
     */
    static boolean paired(Context ctx) { load(ctx); return token != null; }

    static void load(Context ctx) { if (token == null) token = sp(ctx).getString("tok", null); }

    /** Erro de API: mensagem para humanos + se era sessão inválida ou falha de rede. */
    static final class Err extends Exception {
        final boolean auth, net;
        Err(String m, boolean auth, boolean net) { super(m); this.auth = auth; this.net = net; }
    }

    private static JSONObject parse(Web.Resp r) throws Err {
        JSONObject o;
        try { o = new JSONObject(r.body); } catch (Exception e) {
            // Non-JSON bodies set net only for 5xx or code 0, so sync keeps those queued. A 404
            // page or a 200 with garbage counts as a definitive rejection.
            throw new Err(r.code == 404 ? "Serviço ainda não disponível no servidor." : "Resposta inválida do servidor.", false, r.code >= 500 || r.code == 0);
        }
        // A JSON reply with ok false carries the server's "e" text and its "auth" flag, and net is
        // never set.
        if (!o.optBoolean("ok")) throw new Err(o.optString("e", "Não foi possível concluir."), o.optBoolean("auth"), false);
        return o;
    }

    static JSONObject get(String query) throws Err {
        Web.Resp r;
        // Any exception from Web becomes a net Err, e.g. no connection.
        try { r = Web.get(PATH + "?" + query); } catch (Exception e) { throw new Err("Sem ligação.", false, true); }
        return parse(r);
    }

    static JSONObject post(List<String[]> f, List<Web.Part> fl) throws Err {
        Web.Resp r;
        try { r = Web.post(PATH, f, fl); } catch (Exception e) { throw new Err("Sem ligação.", false, true); }
        return parse(r);
    }

    /**
     * Pairs up the arguments: pairs("a","me") gives [["a","me"]], and an odd trailing key is dropped.
     * The list is mutable, which sync relies on to append location fields.
     */
    static List<String[]> pairs(String... kv) {
        List<String[]> l = new ArrayList<>();
        for (int i = 0; i + 1 < kv.length; i += 2) l.add(new String[]{kv[i], kv[i + 1]});
        return l;
    }

    /** GET que devolve bytes. Em erro lança Err. */
    static byte[] bin(String query) throws Err {
        Web.Resp r;
        try { r = Web.get(PATH + "?" + query); } catch (Exception e) { throw new Err("Sem ligação.", false, true); }
        // A non-200 or JSON reply goes through parse first, so a server message surfaces. If parse
        // accepts it, the generic "unavailable" error is thrown instead.
        if (r.code != 200 || r.type.startsWith("application/json")) { parse(r); throw new Err("Ficheiro indisponível.", false, false); }
        return r.raw;
    }

    /** Troca o código de emparelhamento por um token. Devolve o nome do trabalhador. */
    static String pair(Context ctx, String code, String device) throws Err {
        // The code is normalised first, e.g. "ab-12 cd" becomes "AB12CD".
        JSONObject o = post(pairs("a", "pair", "code", code.replaceAll("[^A-Za-z0-9]", "").toUpperCase(), "device", device), null);
        // The in-memory token is set before persisting, so paired is true at once.
        token = o.optString("token");
        sp(ctx).edit().putString("tok", token).putString("name", o.optString("name")).apply();
        return o.optString("name");
    }

    static void forget(Context ctx) {
        token = null;
        // Clears every preference: the token, cached state, queue, log and chat-seen map.
        sp(ctx).edit().clear().apply();
        // apaga também as fotos guardadas da fila
        File[] q = new File(ctx.getFilesDir(), "ponto").listFiles();
        if (q != null) for (File f : q) f.delete();
    }

    /* ===== estado devolvido pelo servidor (cache) ===== */

    static JSONObject me(Context ctx) {
        // Missing or corrupt data gives an empty object, so the callers' opt calls fall back to
        // their defaults.
        try { return new JSONObject(sp(ctx).getString("me", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    /** Vai buscar o estado do trabalhador (a=me) e guarda-o em cache. */
    static JSONObject refresh(Context ctx) throws Err {
        JSONObject me = get("a=me");
        // meAt records the write time in ms.
        sp(ctx).edit().putString("me", me.toString()).putLong("meAt", System.currentTimeMillis()).apply();
        // schedule reads cfg from the cache just written, so new reminder times apply immediately.
        Alarms.schedule(ctx);   // reagenda os lembretes
        return me;
    }

    static String label(String kind) {
        switch (kind) {
            case "in": return "Entrada"; case "pausa": return "Início do almoço";
            case "retorno": return "Fim do almoço"; case "out": return "Saída";
            default: return kind;
        }
    }

    /**
     * Device-local date. Locale.US keeps the digits ASCII, so it matches the queue's "day" and the
     * server's today.day.
     */
    static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }

    /* ===== fila offline de marcações ===== */

    static JSONArray queue(Context ctx) {
        try { return new JSONArray(sp(ctx).getString("q", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    static void saveQueue(Context ctx, JSONArray q) {
        // The write is on disk before the method returns, so a punch queued by addPonto isn't lost
        // if the process dies right after.
        sp(ctx).edit().putString("q", q.toString()).commit();  // commit síncrono
    }

    /** Guarda a marcação na fila (com a foto em ficheiro próprio), identificada por um cid único. */
    static synchronized JSONObject addPonto(Context ctx, String kind, int project, File photo) throws Exception {
        return addPonto(ctx, kind, project, photo, null);
    }

    /** {lat, lng, precisão} opcional; precisão negativa não é guardada. */
    static synchronized JSONObject addPonto(Context ctx, String kind, int project, File photo, double[] loc) throws Exception {
        // Both overloads and sync are static synchronized on Api, so an append never interleaves
        // with sync's read-modify-write of "q". addPonto waits while an upload is in progress.
        JSONObject e = new JSONObject();
        e.put("cid", UUID.randomUUID().toString());
        e.put("kind", kind);
        e.put("project", project);
        // Coordinates are stored as strings and sent unchanged by sync.
        if (loc != null) { e.put("lat", String.valueOf(loc[0])); e.put("lng", String.valueOf(loc[1]));
            if (loc[2] >= 0) e.put("acc", String.valueOf(loc[2])); }
        // Capture time in epoch seconds. day uses it as the event time for queued punches.
        e.put("cap", System.currentTimeMillis() / 1000L);
        e.put("day", today());
        if (photo != null) {  // foto vai para a pasta própria; a fila guarda só o caminho
            File dir = new File(ctx.getFilesDir(), "ponto");
            dir.mkdirs();
            File dst = new File(dir, e.getString("cid") + ".jpg");
            // If the move fails, the photo is copied and the source deleted, so the queue always
            // points into files/ponto.
            if (!photo.renameTo(dst)) { copy(photo, dst); photo.delete(); }
            e.put("photo", dst.getAbsolutePath());
        }
        JSONArray q = queue(ctx);
        q.put(e);
        saveQueue(ctx, q);
        return e;
    }

    private static void copy(File src, File dst) throws Exception {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] b = new byte[65536]; int r; while ((r = in.read(b)) > 0) out.write(b, 0, r);
        }
    }

    /**
     * Envia a fila por ordem. Erro de rede/auth pára (fila intacta) e devolve a
     * mensagem de sessão inválida, ou null em falha de rede; erro do servidor
     * descarta o item. No fim devolve a última rejeição, ou null se não houve.
     */
    static synchronized String sync(Context ctx) {
        // The queue is re-read each pass and only its head is removed. Example: with [in, pausa],
        // a rejected "in" is logged and dropped, then a network failure on "pausa" returns null
        // with "pausa" still queued.
        String err = null;
        while (true) {
            JSONArray q = queue(ctx);
            if (q.length() == 0) break;
            JSONObject p = q.optJSONObject(0);
            List<Web.Part> parts = new ArrayList<>();
            // A photo whose file is gone is simply not attached, and the punch is still sent.
            File ph = p.has("photo") ? new File(p.optString("photo")) : null;
            if (ph != null && ph.exists()) parts.add(new Web.Part("photo", "ponto.jpg", "image/jpeg", ph));
            try {
                List<String[]> f = pairs("a", "ponto", "kind", p.optString("kind"),
                    "project", String.valueOf(p.optInt("project")), "cid", p.optString("cid"), "cap", String.valueOf(p.optLong("cap")));
                if (p.has("lat")) { f.add(new String[]{"lat", p.optString("lat")}); f.add(new String[]{"lng", p.optString("lng")});
                    if (p.has("acc")) f.add(new String[]{"acc", p.optString("acc")}); }
                JSONObject o = post(f, parts);
                // Copying the reply's "today" into the cache keeps day correct once this item
                // leaves the queue below. Without it, the punch is missing from day until the next
                // refresh.
                JSONObject me = me(ctx);  // atualiza o dia já (sem esperar pelo GET)
                try { if (o.has("today")) { me.put("today", o.getJSONObject("today"));
                    sp(ctx).edit().putString("me", me.toString()).apply(); } } catch (Exception ignored) {}
            } catch (Err e) {
                if (e.net || e.auth) return e.auth ? e.getMessage() : null;  // tenta de novo depois; fica na fila
                err = label(p.optString("kind")) + ": " + e.getMessage();  // rejeição definitiva → descarta o item
                log(ctx, err);   // regista no histórico local
            }
            // Reached only after success or a definitive rejection. The net/auth return above
            // keeps both the item and its photo.
            if (ph != null) ph.delete();
            JSONArray nq = new JSONArray();
            // A new array without the head.
            for (int i = 1; i < q.length(); i++) nq.put(q.opt(i));
            saveQueue(ctx, nq);
        }
        return err;
    }

    /* ===== estado do dia (fila + cache do servidor, funciona offline) ===== */

    static final class Day {
        String stage = "none";            // none | in | pausa | retorno | out
        long openSince;                   // início do trabalho contínuo atual (epoch s); 0 se nenhum
        int pending, lunchMin;            // marcações não sincronizadas; minutos de pausa concluídos
        long worked;                      // segundos trabalhados hoje
        long continuous;                  // segundos de trabalho contínuo atual
        List<String[]> events = new ArrayList<>();  // {kind, hora "HH:mm", "1" se na fila}
    }

    /**
     * Server events come first, then queued punches, and nothing is sorted by time. in/retorno
     * open a period if none is open; any other kind closes it and adds its length to worked; pausa
     * marks where lunch starts. Example: in 08:00, pausa 12:00, retorno 13:00, now 15:00 gives
     * worked 6 h, lunchMin 60, openSince 13:00, continuous 2 h and stage "retorno".
     */
    static Day day(Context ctx) {
        Day d = new Day();
        JSONObject me = me(ctx), t = me.optJSONObject("today");
        String today = today();
        List<String> kinds = new ArrayList<>(); List<long[]> metas = new ArrayList<>();  // {cap, fromQueue}
        // A cache from an earlier day is ignored, so the stage starts at "none" each morning.
        if (t != null && today.equals(t.optString("day"))) {
            JSONArray ev = t.optJSONArray("events");
            if (ev != null) for (int i = 0; i < ev.length(); i++) {
                JSONObject e = ev.optJSONObject(i);
                kinds.add(e.optString("kind")); metas.add(new long[]{e.optLong("at"), 0});
            }
        }
        JSONArray q = queue(ctx);
        for (int i = 0; i < q.length(); i++) {
            JSONObject e = q.optJSONObject(i);
            // Only today's queued punches count. Older unsent ones still upload but don't affect
            // the stage.
            if (today.equals(e.optString("day"))) {
                kinds.add(e.optString("kind")); metas.add(new long[]{e.optLong("cap"), 1}); d.pending++;
            }
        }
        long open = 0, pauseStart = 0, now = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < kinds.size(); i++) {
            String k = kinds.get(i); long at = metas.get(i)[0];
            // Times are formatted in the device's time zone. The third field is "1" for queued
            // punches.
            d.events.add(new String[]{k, new SimpleDateFormat("HH:mm", Locale.US).format(new Date(at * 1000L)), metas.get(i)[1] == 1 ? "1" : "0"});
            // A second in/retorno while a period is open keeps the earlier start.
            if (k.equals("in") || k.equals("retorno")) { if (open == 0) open = at;
                if (k.equals("retorno") && pauseStart > 0) { d.lunchMin += (int) ((at - pauseStart) / 60); pauseStart = 0; }
            } else { if (open > 0) { d.worked += Math.max(0, at - open); open = 0; }
                if (k.equals("pausa")) pauseStart = at; }
            d.stage = k;
        }
        if (open > 0) { d.openSince = open; d.continuous = Math.max(0, now - open); d.worked += d.continuous; }
        return d;
    }

    /** Próximo passo esperado da sequência. */
    static String next(String stage) {
        // Cycles in → pausa → retorno → pausa. Any other stage, including none and out, expects
        // "in", and "out" is never returned.
        switch (stage) {
            case "in": case "retorno": return "pausa";
            case "pausa": return "retorno";
            default: return "in";
        }
    }

    /* ===== registo local de avisos e erros ===== */

    static void log(Context ctx, String msg) {
        try {
            SharedPreferences p = sp(ctx);
            // Newest first, capped at 50: the new entry plus at most 49 earlier ones. Each write
            // sets "unseen" to true.
            JSONArray a = new JSONArray(p.getString("log", "[]"));
            JSONObject e = new JSONObject();
            e.put("t", System.currentTimeMillis()); e.put("s", msg);
            JSONArray nl = new JSONArray(); nl.put(e);
            for (int i = 0; i < Math.min(a.length(), 49); i++) nl.put(a.get(i));
            p.edit().putString("log", nl.toString()).putBoolean("unseen", true).apply();
        } catch (Exception ignore) {}
    }
}
