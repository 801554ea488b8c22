/*
 * Stand-in for the company's server, which cannot be had here: a small working replacement, JDK
 * only (com.sun.net.httpserver), on a loopback port. It serves the candidate pages and actions,
 * the worker API, the update info and the scan engine, keeps all it is sent in memory and answers
 * from that state with its own checks. What the HR back office would enter comes from
 * stubs/seed.txt. Run alone: java stubs/stub/Stub.java [port]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class Stub {

    static final String[][] DOCS = {{"cv", "Currículo"}, {"certificado", "Certificado profissional"}, {"carta_conducao", "Carta de condução"}};
    static final String[][] SELECTS = {
        {"funcao", "Pedreiro", "Carpinteiro", "Eletricista", "Canalizador", "Pintor", "Outro"},
        {"categoria1", "Sim", "Não"}, {"carta", "B", "C", "Não tenho"}, {"transporte", "Sim", "Não"},
        {"seguro", "Sim", "Não"}, {"zona", "Lisboa", "Porto", "Algarve"},
        {"regime", "Tempo inteiro", "Tempo parcial"}, {"autorizacao", "Sim", "Não"}};

    /** Application (candidate side). */
    public static final class App {
        public int id; public String token, csrf, state = "Recebida", date;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, String[]> files = new LinkedHashMap<>();   // kind -> {name, status}
        public final Set<String> declared = new HashSet<>();
        public final List<String[]> messages = new ArrayList<>();           // {user|bot, meta, body}
        public final List<String[]> requests = new ArrayList<>();           // {id, kind, date, body, yes, no, answer}
    }

    /** Worker (worker side). */
    public static final class Worker {
        public String name, token; public int project;
        public final List<Map<String, String>> punches = new ArrayList<>();
        public final List<String> alerts = new ArrayList<>();
    }

    public static final class Chat {
        public int id; public String title; public Worker worker;
        public final List<Object[]> msgs = new ArrayList<>();               // {mine, who, body, at, read}
    }

    final Map<String, String[]> codes = new HashMap<>();       // code -> {name, project, first message}
    final List<String[]> requestSeed = new ArrayList<>();
    final Map<String, String[]> rules = new LinkedHashMap<>(); // lang -> header fields
    final Map<String, List<String>> ruleItems = new HashMap<>();
    public String[] version = {"0", "", ""};
    String[] cfg, trial;
    final Set<String> csrfs = new HashSet<>();
    public final Map<String, App> apps = new LinkedHashMap<>();
    public final Map<String, Worker> workers = new LinkedHashMap<>();
    public final List<Chat> chats = new ArrayList<>();
    public final Set<String> trialEmails = new HashSet<>();
    final Path asset;
    final SecureRandom rnd = new SecureRandom();
    HttpServer server;
    int port;

    public Stub(Path seed, Path asset) throws Exception {
        this.asset = asset;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(" \\| ");
            String[] rest = java.util.Arrays.copyOfRange(f, 1, f.length);
            switch (f[0]) {
                case "version": version = rest; break;
                case "cfg": cfg = rest; break;
                case "code": codes.put(f[1], new String[]{f[2], f[3], f[4]}); break;
                case "trial": trial = rest; break;
                case "request": requestSeed.add(rest); break;
                case "rules": rules.put(f[1], java.util.Arrays.copyOfRange(f, 2, f.length)); ruleItems.put(f[1], new ArrayList<>()); break;
                case "rule": ruleItems.get(f[1]).add(f[2] + "\n" + f[3]); break;
                default: throw new IllegalArgumentException("seed: " + line);
            }
        }
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one); start again after stop keeps the state. */
    public synchronized Stub start(int p) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", p), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    public int port() { return port; }

    public synchronized void stop() { if (server != null) server.stop(0); server = null; }

    public static void main(String[] a) throws Exception {
        Stub s = new Stub(Path.of("stubs/seed.txt"), Path.of("src/main/assets/scan/maxo-rh-scan-core.js"))
            .start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("stub on http://127.0.0.1:" + s.port());
    }

    /* ===== HTTP ===== */

    static final class Req {
        String method, path; HttpExchange x;
        final Map<String, String> q = new HashMap<>(), f = new LinkedHashMap<>();
        final Map<String, byte[]> file = new LinkedHashMap<>();
        final Map<String, String> fileName = new HashMap<>();
        String p(String k) { String v = f.containsKey(k) ? f.get(k) : q.get(k); return v == null ? "" : v; }
    }

    static final class Out {
        final int code; final String type; String location; final byte[] body;
        Out(int code, String type, String body) { this.code = code; this.type = type; this.body = body.getBytes(StandardCharsets.UTF_8); }
        Out(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    void handle(HttpExchange x) {
        Out o;
        try {
            Req r = read(x);
            synchronized (this) { o = route(r); }
        } catch (Exception e) {
            o = new Out(500, "text/plain", "erro: " + e);
        }
        try {
            if (o.location != null) x.getResponseHeaders().set("Location", o.location);
            x.getResponseHeaders().set("Content-Type", o.type);
            x.sendResponseHeaders(o.code, o.body.length == 0 ? -1 : o.body.length);
            if (o.body.length > 0) x.getResponseBody().write(o.body);
        } catch (Exception ignored) {
        } finally { x.close(); }
    }

    static Req read(HttpExchange x) throws Exception {
        Req r = new Req();
        r.x = x; r.method = x.getRequestMethod(); r.path = x.getRequestURI().getPath();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) r.q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        byte[] body = x.getRequestBody().readAllBytes();
        String ct = x.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.contains("boundary=")) multipart(r, body, ct.substring(ct.indexOf("boundary=") + 9));
        return r;
    }

    /** Splits a multipart/form-data body into fields and files. */
    static void multipart(Req r, byte[] body, String boundary) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), val = part.substring(h + 4);
            if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
            String name = attr(head, "name");
            if (name == null) continue;
            byte[] bytes = val.getBytes(StandardCharsets.ISO_8859_1);
            String fn = attr(head, "filename");
            if (fn != null) { r.file.put(name, bytes); r.fileName.put(name, new String(fn.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)); }
            else r.f.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    Out route(Req r) throws Exception {
        switch (r.path) {
            case "/trabalha-com-a-maxo.php":
                if (r.method.equals("POST")) return apply(r);
                return r.q.containsKey("regulation_language") ? regulation(r.q.get("regulation_language")) : form();
            case "/global/rh-candidato-area.php": return r.method.equals("POST") ? areaAction(r) : area(r.p("t"));
            case "/global/rh-candidato-recibo.php": return receipt(r.p("t"));
            case "/privacidade-rgpd.php": return page("Política de Privacidade", "<p>Os dados da candidatura são tratados apenas pelo RH.</p>");
            case "/global/equipa-api.php": return api(r);
            case "/download.php":
                if (!"1".equals(r.q.get("info"))) return new Out(404, "text/plain", "");
                return json(map("versionCode", Integer.parseInt(version[0]), "versionName", version[1], "notes", version[2],
                    "url", "https://site.example/download.php?download=android"));
            case "/casas/assets/scan-core.js": return new Out(200, "application/javascript", Files.readAllBytes(asset));
            default: return new Out(404, "text/html", "<p>Não encontrado.</p>");
        }
    }

    /* ===== candidate side ===== */

    Out form() {
        String csrf = hex(16);
        csrfs.add(csrf);
        StringBuilder b = new StringBuilder("<form method=\"post\" enctype=\"multipart/form-data\">\n");
        b.append("<input type=\"hidden\" name=\"public_csrf\" value=\"").append(csrf).append("\">\n");
        String[][] vinc = {{"trabalhador", "Trabalhador", "Contrato de trabalho com a NORVA."},
            {"independente", "Independente", "Presta serviços com atividade aberta."},
            {"empresa", "Empresa", "Subempreitada com a sua equipa."}};
        for (String[] v : vinc)
            b.append("<label><input type=\"radio\" name=\"vinculo\" value=\"").append(v[0]).append("\"><b>")
             .append(v[1]).append("</b><small>").append(v[2]).append("</small></label>\n");
        for (String[] s : SELECTS) {
            b.append("<select name=\"").append(s[0]).append("\"><option value=\"\">Selecionar…</option>");
            for (int i = 1; i < s.length; i++) b.append("<option value=\"").append(esc(s[i])).append("\">").append(esc(s[i])).append("</option>");
            b.append("</select>\n");
        }
        b.append("<select name=\"mxrh_rules_lang\"><option value=\"\">Escolher…</option>");
        for (Map.Entry<String, String[]> e : rules.entrySet())
            b.append("<option value=\"").append(e.getKey()).append("\">").append(esc(e.getValue()[0])).append("</option>");
        b.append("</select>\n");
        b.append(docInputs()).append("</form>");
        return page("Trabalha com a NORVA", b.toString());
    }

    static String docInputs() {
        StringBuilder b = new StringBuilder();
        for (String[] d : DOCS)
            b.append("<div data-rh-document=\"").append(d[0]).append("\">\n<span class=\"mx-rh-doc-title\">").append(d[1])
             .append("</span><input type=\"file\" name=\"doc_").append(d[0]).append("\"></div>\n");
        return b.toString();
    }

    String hash(String lang) throws Exception {
        String[] h = rules.get(lang);
        String all = lang + "|" + h[2] + "|" + String.join("|", ruleItems.get(lang));
        byte[] d = MessageDigest.getInstance("SHA-256").digest(all.getBytes(StandardCharsets.UTF_8));
        StringBuilder s = new StringBuilder();
        for (byte x : d) s.append(String.format("%02x", x));
        return s.toString();
    }

    Out regulation(String lang) throws Exception {
        String[] h = rules.get(lang);
        if (h == null) return json(map("language", lang, "error", "Língua indisponível."));
        return json(map("language", lang, "hash", hash(lang), "title", h[1], "version", h[2], "rules", ruleItems.get(lang),
            "help", h[3], "read", h[4], "accept", h[5], "sign", h[6], "note", h[7]));
    }

    static String norm(String v) {
        String x = v.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        return java.text.Normalizer.normalize(x, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    static final String EMAIL = "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";

    /** The form's own rules; returns the first refusal, or null. */
    String check(Req r) throws Exception {
        String v = r.p("vinculo");
        if (!v.matches("trabalhador|independente|empresa")) return "Escolha como quer trabalhar com a NORVA.";
        if (r.p("nome").trim().length() < 3) return "Indique o nome completo.";
        if (!r.p("telefone").matches("[0-9 +().-]{7,40}")) return "Verifique o telemóvel.";
        if (!r.p("email").trim().matches(EMAIL)) return "Verifique o email.";
        if (r.p("localidade").trim().length() < 2) return "Indique a localidade.";
        for (String k : new String[]{"funcao", "categoria1", "zona", "regime"})
            if (r.p(k).isEmpty()) return "Falta responder: " + k + ".";
        if ("Outro".equals(r.p("funcao")) && r.p("outra_funcao").trim().length() < 2) return "Descreva a especialidade.";
        if ("empresa".equals(v) && r.p("empresa").trim().length() < 2) return "Indique o nome da empresa.";
        if (!r.p("nif").isEmpty() && !r.p("nif").replace(" ", "").matches("\\d{9}")) return "NIF / NIPC com 9 dígitos.";
        if (!"1".equals(r.p("informacao_privacidade"))) return "Confirme a informação sobre os dados pessoais.";
        if ("trabalhador".equals(v)) {
            String lang = r.p("mxrh_rules_lang");
            if (!rules.containsKey(lang) || !hash(lang).equals(r.p("mxrh_rules_hash"))) return "O regulamento mudou. Carregue-o de novo.";
            if (!"1".equals(r.p("mxrh_rules_checks[read]")) || !"1".equals(r.p("mxrh_rules_checks[accept]")))
                return "Confirme a leitura e a aceitação do regulamento.";
            if (!norm(r.p("mxrh_rules_signature")).equals(norm(r.p("nome")))) return "A assinatura tem de ser igual ao nome completo.";
            if (!r.p("mxrh_rules_ink").matches("(?s)\\[.*\\d.*\\]")) return "Falta a assinatura com o dedo.";
        }
        return null;
    }

    Out apply(Req r) throws Exception {
        if (!csrfs.remove(r.p("public_csrf"))) return page("Candidatura", alert("A sessão do formulário expirou. Recarregue a página."));
        String err = check(r);
        if (err != null) return page("Candidatura", alert(err));
        App a = new App();
        a.id = 1000 + apps.size() + 1; a.token = hex(32); a.csrf = hex(32);
        a.date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        for (Map.Entry<String, String> e : r.f.entrySet())
            if (!e.getKey().startsWith("doc_state[")) a.fields.put(e.getKey(), e.getValue());
        docs(r, a);
        int n = 0;
        for (String[] q : requestSeed) a.requests.add(new String[]{String.valueOf(a.id * 10 + ++n), q[0], a.date, q[1], q[2], q[3], null});
        if (!r.p("mensagem").trim().isEmpty()) a.messages.add(new String[]{"user", "Você · " + a.date, r.p("mensagem").trim()});
        apps.put(a.token, a);
        return redirect(a);
    }

    /** Takes doc_<kind> files and doc_state[kind]=nao_tenho declarations; returns how many. */
    static int docs(Req r, App a) {
        int n = 0;
        for (String[] d : DOCS) {
            byte[] f = r.file.get("doc_" + d[0]);
            if (f != null && f.length > 0) { a.files.put(d[0], new String[]{r.fileName.get("doc_" + d[0]), "Em verificação"}); a.declared.remove(d[0]); n++; }
            else if ("nao_tenho".equals(r.f.get("doc_state[" + d[0] + "]"))) { a.declared.add(d[0]); n++; }
        }
        return n;
    }

    static Out redirect(App a) {
        Out o = new Out(303, "text/html", "");
        o.location = "/global/rh-candidato-area.php?t=" + a.token;
        return o;
    }

    Out area(String t) {
        App a = apps.get(t);
        if (a == null) return new Out(404, "text/html; charset=utf-8", "<p>Ligação inválida.</p>");
        StringBuilder b = new StringBuilder();
        b.append("<p class=\"eyebrow\">CANDIDATURA #").append(a.id).append("</p>\n<h1>Olá, ").append(esc(a.fields.get("nome"))).append("</h1>\n");
        b.append("<p>Estado: <strong>").append(esc(a.state)).append("</strong></p>\n");
        b.append("<a href=\"/global/rh-candidato-recibo.php?t=").append(a.token).append("\">Comprovativo</a>\n");
        b.append("<section id=\"pedidos-rh\"><h2>Pedidos do RH</h2>\n");
        for (String[] q : a.requests) {
            b.append("<article class=\"card\"><p class=\"eyebrow\">#").append(q[0]).append(" · ").append(esc(q[1])).append(" · ").append(q[2])
             .append("</p>\n<p>").append(esc(q[3])).append("</p>\n");
            if (q[6] == null) b.append(hidden(a, "responder_pedido")).append("<input type=\"hidden\" name=\"request_id\" value=\"").append(q[0])
                .append("\"><textarea name=\"comentario\"></textarea><button name=\"resposta\" value=\"sim\" class=\"btn\">").append(esc(q[4]))
                .append("</button><button name=\"resposta\" value=\"nao\" class=\"btn outline\">").append(esc(q[5])).append("</button></form>\n");
            else b.append("<p class=\"muted\">Respondido: ").append(esc(q[6])).append("</p>\n");
            b.append("</article>\n");
        }
        b.append("</section>\n<section><h2>Mensagens</h2>\n");
        for (String[] m : a.messages)
            b.append("<p class=\"bubble ").append(m[0]).append("\"><small>").append(esc(m[1])).append("</small><br>").append(esc(m[2])).append("</p>\n");
        b.append(hidden(a, "mensagem")).append("<textarea name=\"mensagem\"></textarea><button>Enviar</button></form>\n</section>\n");
        b.append("<section><h2>Comprovativos profissionais · Etapa 1</h2>\n<ul>\n");
        for (String[] d : DOCS) if (a.files.containsKey(d[0]))
            b.append("<li>").append(d[1]).append(" · ").append(esc(a.files.get(d[0])[0])).append(" <small>(").append(a.files.get(d[0])[1]).append(")</small></li>\n");
        b.append("</ul>\n");
        for (String[] d : DOCS) if (a.declared.contains(d[0])) b.append("<p class=\"muted\">").append(d[1]).append(" · Não tem (declarado)</p>\n");
        b.append(hidden(a, "anexar")).append(docInputs()).append("<button>Enviar</button></form>\n</section>\n");
        b.append("<section id=\"etapa1\"><h2>Etapa 1</h2><ul>\n");
        for (String[] d : DOCS)
            b.append("<li><strong>").append(d[1]).append("</strong> — ")
             .append(a.files.containsKey(d[0]) ? "Em verificação" : a.declared.contains(d[0]) ? "Não tem" : "Por enviar").append("</li>\n");
        b.append("</ul></section>\n");
        return page("Candidatura #" + a.id, b.toString());
    }

    static String hidden(App a, String action) {
        return "<form method=\"post\" enctype=\"multipart/form-data\"><input type=\"hidden\" name=\"t\" value=\"" + a.token
            + "\"><input type=\"hidden\" name=\"csrf\" value=\"" + a.csrf + "\"><input type=\"hidden\" name=\"a\" value=\"" + action + "\">";
    }

    Out areaAction(Req r) {
        App a = apps.get(r.p("t"));
        if (a == null) return new Out(404, "text/html; charset=utf-8", "<p>Ligação inválida.</p>");
        if (!a.csrf.equals(r.p("csrf"))) return page("Candidatura", alert("Sessão expirada. Abra de novo a candidatura."));
        switch (r.p("a")) {
            case "mensagem":
                if (r.p("mensagem").trim().length() < 2) return page("Candidatura", alert("Escreva a mensagem."));
                a.messages.add(new String[]{"user", "Você · " + now("dd/MM HH:mm"), r.p("mensagem").trim()});
                return redirect(a);
            case "responder_pedido":
                for (String[] q : a.requests) if (q[0].equals(r.p("request_id")) && q[6] == null) {
                    if (!r.p("resposta").matches("sim|nao")) return page("Candidatura", alert("Escolha uma resposta."));
                    q[6] = ("sim".equals(r.p("resposta")) ? q[4] : q[5]) + (r.p("comentario").isBlank() ? "" : " — " + r.p("comentario").trim());
                    return redirect(a);
                }
                return page("Candidatura", alert("Este pedido já foi respondido."));
            case "anexar":
                if (docs(r, a) == 0) return page("Candidatura", alert("Escolha um documento."));
                return redirect(a);
            default: return page("Candidatura", alert("Ação desconhecida."));
        }
    }

    /** The receipt: a one-page PDF naming the application's number, name and date. */
    Out receipt(String t) {
        App a = apps.get(t);
        if (a == null) return new Out(404, "text/html", "<p>Ligação inválida.</p>");
        String text = "Candidatura #" + a.id + " - " + ascii(a.fields.get("nome")) + " - recebida em " + a.date;
        String stream = "BT /F1 14 Tf 60 780 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] at = new int[objs.length];
        for (int i = 0; i < objs.length; i++) { at[i] = b.length(); b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n"); }
        int xref = b.length();
        b.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : at) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return new Out(200, "application/pdf", b.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    static String ascii(String s) { return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7e]", ""); }

    /* ===== worker API ===== */

    Out api(Req r) throws Exception {
        String a = r.p("a");
        if (a.equals("pair")) return pair(r.p("code"), r.p("device"));
        if (a.equals("try")) return trial(r.p("name").trim(), r.p("email").trim());
        Worker w = null;
        for (Worker x : workers.values()) if (x.token.equals(r.x.getRequestHeaders().getFirst("X-MAXO-Equipa"))) w = x;
        if (w == null) return json(map("ok", false, "e", "Sessão inválida. Entre de novo com o código.", "auth", true));
        switch (a) {
            case "me": return ok(map("name", w.name, "project", w.project, "cfg", map("notif", map("in", cfg[0], "pausa", cfg[1],
                "retorno", cfg[2], "out", cfg[3], "repeat_min", Integer.parseInt(cfg[4]), "repeat_max", Integer.parseInt(cfg[5])),
                "max_continuous_h", Double.parseDouble(cfg[6])), "today", today(w)));
            case "ponto": return ponto(w, r);
            case "alert":
                if (!r.p("kind").matches("in|pausa|retorno|out")) return fail("Tipo de alerta inválido.");
                w.alerts.add(r.p("kind"));
                return ok(map());
            case "chats": {
                List<Object> l = new ArrayList<>();
                for (Chat c : chats) if (c.worker == w) {
                    int unread = 0;
                    for (Object[] m : c.msgs) if (!(Boolean) m[0] && !(Boolean) m[4]) unread++;
                    Object[] last = c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1);
                    l.add(map("id", c.id, "title", c.title, "unread", unread, "at", last == null ? 0 : last[3], "last", last == null ? "" : last[2]));
                }
                return ok(map("chats", l));
            }
            case "msgs": case "send": {
                Chat c = null;
                for (Chat x : chats) if (x.worker == w && String.valueOf(x.id).equals(r.p("id"))) c = x;
                if (c == null) return fail("Conversa não encontrada.");
                if (a.equals("send")) {
                    if (r.p("text").isBlank()) return fail("Escreva a mensagem.");
                    c.msgs.add(new Object[]{true, w.name, r.p("text").trim(), System.currentTimeMillis() / 1000L, true});
                    return ok(map());
                }
                List<Object> l = new ArrayList<>();
                for (Object[] m : c.msgs) { m[4] = true; l.add(map("mine", m[0], "who", m[1], "body", m[2], "at", m[3])); }
                return ok(map("msgs", l));
            }
            default: return fail("Ação desconhecida.");
        }
    }

    Out pair(String code, String device) {
        String[] c = codes.remove(code);
        if (c == null) return fail("Código inválido ou já usado.");
        Worker w = new Worker();
        w.name = c[0]; w.project = Integer.parseInt(c[1]); w.token = hex(32);
        workers.put(w.token, w);
        Chat ch = new Chat();
        ch.id = chats.size() + 1; ch.title = "Recursos Humanos"; ch.worker = w;
        ch.msgs.add(new Object[]{false, "Recursos Humanos", c[2], System.currentTimeMillis() / 1000L, false});
        chats.add(ch);
        return ok(map("token", w.token, "name", w.name));
    }

    /** A trial: one per e-mail; gives a single-use pairing code for a new worker. */
    Out trial(String name, String email) {
        if (name.length() < 2 || !email.matches(EMAIL)) return fail("Indique o nome e um e-mail válido.");
        if (!trialEmails.add(email.toLowerCase(Locale.ROOT))) return fail("Este e-mail já usou a experiência.");
        String code = "T" + hex(4).toUpperCase(Locale.ROOT);
        codes.put(code, new String[]{name, trial[0], trial[1]});
        return ok(map("code", code));
    }

    static final Map<String, String> AFTER = Map.of("in", "none|out", "pausa", "in|retorno", "retorno", "pausa", "out", "in|retorno");

    Out ponto(Worker w, Req r) {
        String kind = r.p("kind");
        if (!AFTER.containsKey(kind)) return fail("Tipo de marcação inválido.");
        for (Map<String, String> p : w.punches) if (p.get("cid").equals(r.p("cid"))) return ok(map("today", today(w)));
        String stage = "none";
        String day = now("yyyy-MM-dd");
        for (Map<String, String> p : w.punches) if (p.get("day").equals(day)) stage = p.get("kind");
        if (!stage.matches(AFTER.get(kind)))
            return fail("Marcação fora de ordem: " + (stage.equals("none") ? "registe primeiro a entrada." : "o último registo foi «" + stage + "»."));
        Map<String, String> p = new LinkedHashMap<>();
        long cap = r.p("cap").matches("\\d+") ? Long.parseLong(r.p("cap")) : System.currentTimeMillis() / 1000L;
        p.put("kind", kind); p.put("cid", r.p("cid")); p.put("at", String.valueOf(cap)); p.put("day", day);
        for (String k : new String[]{"project", "lat", "lng", "acc"}) p.put(k, r.p(k));
        p.put("photo", String.valueOf(r.file.containsKey("photo") ? r.file.get("photo").length : 0));
        w.punches.add(p);
        return ok(map("today", today(w)));
    }

    Map<String, Object> today(Worker w) {
        String day = now("yyyy-MM-dd");
        List<Object> ev = new ArrayList<>();
        for (Map<String, String> p : w.punches) if (p.get("day").equals(day)) ev.add(map("kind", p.get("kind"), "at", Long.parseLong(p.get("at"))));
        return map("day", day, "events", ev);
    }

    /* ===== helpers ===== */

    String hex(int bytes) { byte[] b = new byte[bytes]; rnd.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }

    static String now(String fmt) { return new SimpleDateFormat(fmt, Locale.US).format(new Date()); }

    static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String alert(String m) { return "<p class=\"alert\">" + esc(m) + "</p>"; }

    static Out page(String title, String body) {
        return new Out(200, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
            + "</title></head><body>\n" + body + "\n</body></html>");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Out ok(Map<String, Object> m) { Map<String, Object> o = map("ok", true); o.putAll(m); return json(o); }

    static Out fail(String e) { return json(map("ok", false, "e", e, "auth", false)); }

    static Out json(Object o) { return new Out(200, "application/json; charset=utf-8", js(o)); }

    static String js(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) b.append(b.length() > 1 ? "," : "").append(js(e.getKey())).append(':').append(js(e.getValue()));
            return b.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object x : (List<?>) o) b.append(b.length() > 1 ? "," : "").append(js(x));
            return b.append(']').toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
