/*
 * Sends HTTP requests to the host in BASE and scrapes the returned HTML into simple holder
 * objects. get and post each open a connection on BASE plus a path, never follow redirects, add
 * the header from auth only on the API path, and pass the connection to read, which captures the
 * status, Location, content type and the whole body. The parsing side rests on one and all, which
 * run DOTALL regexes, and on text, which strips tags and entities. parseForm and parseArea use
 * them to fill FormInfo and AreaInfo, and tokenFrom pulls a token out of a redirect URL.
 */
package pt.maxo.equipa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Web {
    static final String AREA = "/global/rh-candidato-area.php";
    static final String FORM = "/trabalha-com-a-maxo.php";
    /** Base das chamadas HTTP. */
    static String BASE = "https://acme.example";

    /**
     * Returns the input unchanged if encoding throws; Java always supports UTF-8, so the fallback
     * is not reached in practice.
     */
    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static Resp get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so callers see the 3xx code and the target in Resp.location.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", "Acme Equipa/1.5 Android");
        // Headers must be set here, before read calls getResponseCode and the request is sent.
        auth(c, path);
        return read(c);
    }

    /** Envia o token da API apenas nos caminhos da API. */
    static void auth(HttpURLConnection c, String path) {
        String t = Api.token;
        // The header goes only when a token is set and the path has the API prefix; AREA and FORM
        // requests never carry it.
        if (t != null && path.startsWith(Api.PATH)) {
            c.setRequestProperty("X-MAXO-Equipa", t);
        }
    }

    static Resp post(String path, List<String[]> fields, List<Part> parts) throws Exception {
        String boundary = "----AcmeEquipa" + Long.toHexString(System.nanoTime());
        // Plain fields are serialised in advance so their byte count is known before connecting; a
        // null value is sent as an empty field.
        ByteArrayOutputStream pre = new ByteArrayOutputStream();
        for (String[] f : fields) {
            pre.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0]
                + "\"\r\n\r\n").getBytes("UTF-8"));
            pre.write((f[1] == null ? "" : f[1]).getBytes("UTF-8"));
            pre.write("\r\n".getBytes("UTF-8"));
        }
        List<byte[]> heads = new ArrayList<>();
        // length must equal exactly the bytes written below, because fixed-length streaming is
        // used.
        long length = pre.size();
        if (parts != null) {
            for (Part p : parts) {
                byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + p.field + "\"; filename=\"" + p.name.replaceAll("[\"\r\n]", "")
                    + "\"\r\nContent-Type: " + p.mime + "\r\n\r\n").getBytes("UTF-8");
                heads.add(head);
                // Each file adds its header, its size on disk and 2 bytes for the CRLF written
                // after it; for example, a 120-byte header and a 1000-byte file add 1122.
                length += head.length + p.file.length() + 2;
            }
        }
        byte[] tail = ("--" + boundary + "--\r\n").getBytes("UTF-8");
        length += tail.length;
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(120000);
        c.setDoOutput(true);
        c.setUseCaches(false);
        c.setRequestMethod("POST");
        c.setRequestProperty("User-Agent", "Acme Equipa/1.5 Android");
        auth(c, path);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The body is streamed without buffering, and the connection raises an IOException if the
        // bytes written differ from length.
        c.setFixedLengthStreamingMode(length);
        // A failed write closes the streams and releases the connection before it is rethrown.
        try (OutputStream out = c.getOutputStream()) {
            pre.writeTo(out);
            if (parts != null) {
                // heads was filled in the same order as parts, so index i pairs each header with
                // its file.
                for (int i = 0; i < parts.size(); i++) {
                    out.write(heads.get(i));
                    try (InputStream in = new FileInputStream(parts.get(i).file)) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                    out.write("\r\n".getBytes("UTF-8"));
                }
            }
            out.write(tail);
        } catch (Exception e) { c.disconnect(); throw e; }
        return read(c);
    }

    /**
     * getResponseCode sends the request and waits for the reply. A code of 400 or more reads the
     * error stream instead, and a null stream leaves the body empty.
     */
    static Resp read(HttpURLConnection c) throws Exception {
        Resp r = new Resp();
        r.code = c.getResponseCode();
        String loc = c.getHeaderField("Location");
        r.location = loc == null ? "" : loc;
        InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            in.close();
        }
        c.disconnect();
        r.raw = b.toByteArray();
        // The body is always decoded as UTF-8, whatever the content type; raw keeps the bytes for
        // binary responses.
        r.body = new String(r.raw, "UTF-8");
        String type = c.getContentType();
        r.type = type == null ? "" : type;
        return r;
    }

    /** Texto livre do HTML: tags removidas, entidades tratadas. */
    static String text(String h) {
        // A null input gives "".
        if (h == null) return "";
        // br tags become newlines before all other tags are dropped, so line breaks survive.
        String s = h.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]+>", "");
        s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
             .replace("&quot;", "\"").replace("&#039;", "'").replace("&#39;", "'")
             .replace("&apos;", "'");
        // Decodes decimal and hex numeric entities; for example "&#65;" and "&#x41;" both give
        // "A".
        Matcher m = Pattern
            .compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            int code = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            m.appendReplacement(out, Matcher.quoteReplacement(
                new String(Character.toChars(code))));
        }
        m.appendTail(out);
        // &amp; is replaced last so "&amp;lt;" ends as "&lt;" and is not decoded a second time
        // into "<".
        return out.toString().replace("&amp;", "&").trim();
    }

    /**
     * Returns group 1 of the first match, or "" when nothing matches; the regex needs at least one
     * group.
     */
    static String one(String regex, String html) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(html);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Each match gives an array of groups 1..n, so index 0 in callers is group 1; an unmatched
     * optional group is null.
     */
    static List<String[]> all(String regex, String html) {
        List<String[]> out = new ArrayList<>();
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(html);
        while (m.find()) {
            String[] g = new String[m.groupCount()];
            for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
            out.add(g);
        }
        return out;
    }

    static String alert(String html) {
        return text(one("<p class=\"alert\"[^>]*>(.*?)</p>", html));
    }

    /**
     * The result starts at the marker, includes it, and runs to the next </section> or to the end
     * of the text; it is "" when the marker is absent.
     */
    static String section(String html, String marker) {
        int i = html.indexOf(marker);
        if (i < 0) return "";
        int j = html.indexOf("</section>", i);
        return html.substring(i, j < 0 ? html.length() : j);
    }

    /**
     * Maps document key to label in page order. A repeated key keeps its first position but takes
     * the later label.
     */
    static LinkedHashMap<String, String> docs(String html) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (String[] m : all("data-rh-document=\"([a-z_]+)\">\\s*<span class=\"mx-rh-doc-title\">(.*?)</span>", html)) {
            map.put(m[0], text(m[1]));
        }
        // The fallback runs only when the primary pattern found nothing, and its groups come in
        // the opposite order.
        if (map.isEmpty()) { // rótulo irmão do campo de ficheiro
            for (String[] m : all("<span>([^<]+)</span><input type=\"file\" name=\"doc_([a-z_]+)\"", html)) {
                map.put(m[1], text(m[0]));
            }
        }
        return map;
    }

    static FormInfo parseForm(String html) {
        FormInfo f = new FormInfo();
        f.csrf = one("name=\"public_csrf\" value=\"([^\"]+)\"", html);
        // Key is the radio value; the value is the bold text and the small text, in that order.
        for (String[] m : all("name=\"vinculo\" value=\"([a-z]+)\"[^>]*><b>(.*?)</b><small>(.*?)</small>", html)) {
            f.vinculos.put(m[0], new String[]{text(m[1]), text(m[2])});
        }
        // The lazy body ends at the first </select>, and each select name maps option value to
        // label in page order.
        for (String[] sel : all("<select[^>]*name=\"([a-z_0-9]+)\"[^>]*>(.*?)</select>", html)) {
            LinkedHashMap<String, String> opts = new LinkedHashMap<>();
            for (String[] o : all("<option[^>]*value=\"([^\"]*)\"[^>]*>(.*?)</option>", sel[1])) {
                opts.put(text(o[0]), text(o[1]));
            }
            f.selects.put(sel[0], opts);
        }
        f.docs = docs(html);
        return f;
    }

    /**
     * Any field whose pattern does not match stays "", because one returns "".
     */
    static AreaInfo parseArea(String html) {
        AreaInfo a = new AreaInfo();
        a.id = one("CANDIDATURA #(\\d+)", html);
        a.name = text(one("<h1>Olá, (.*?)</h1>", html));
        a.state = text(one("Estado: <strong>(.*?)</strong>", html));
        // The csrf is accepted only as exactly 64 lowercase hex characters.
        a.csrf = one("name=\"csrf\" value=\"([a-f0-9]{64})\"", html);
        a.receipt = text(one("href=\"(/global/rh-candidato-recibo\\.php\\?t=[^\"]+)\"", html));
        // These flags are set when the page contains the hidden action input for messaging or
        // attaching.
        a.canMessage = html.contains("name=\"a\" value=\"mensagem\"");
        a.canAttach = html.contains("name=\"a\" value=\"anexar\"");
        for (String[] m : all("<p class=\"bubble (user|bot)\"><small>(.*?)</small><br>(.*?)</p>", html)) {
            Msg msg = new Msg();
            msg.mine = "user".equals(m[0]);
            msg.meta = text(m[1]);
            msg.body = text(m[2]);
            a.messages.add(msg);
        }
        // Only cards inside the section starting at the pedidos-rh id are read.
        for (String[] m : all("<article class=\"card\"[^>]*>(.*?)</article>", section(html, "id=\"pedidos-rh\""))) {
            Req r = new Req();
            String body = m[0];
            String eyebrow = text(one("<p class=\"eyebrow\">(.*?)</p>", body));
            // The eyebrow is split as id · kind · date; "#12 · X · Y" gives kind "X" and date "Y",
            // and gives id "12" only if no request_id input exists.
            String[] parts = eyebrow.split(" · ");
            r.id = one("name=\"request_id\" value=\"(\\d+)\"", body);
            if (r.id.isEmpty() && parts.length > 0) r.id = parts[0].replace("#", "");
            r.kind = parts.length > 1 ? parts[1] : "";
            r.date = parts.length > 2 ? parts[2] : "";
            r.body = text(one("</p>\\s*<p>(.*?)</p>", body));
            // A request counts as pending when the card still has the answer field.
            r.pending = body.contains("name=\"resposta\"");
            r.yes = text(one("value=\"sim\" class=\"btn\">(.*?)</button>", body));
            r.no = text(one("value=\"nao\" class=\"btn outline\">(.*?)</button>", body));
            a.requests.add(r);
        }
        String up = section(html, "Comprovativos profissionais · Etapa 1</h2>");
        // Only the part before the first form is read, so items inside the upload form are not
        // listed as files.
        String list = up.contains("<form") ? up.substring(0, up.indexOf("<form")) : up;
        for (String[] m : all("<li>(.*?)</li>", list)) {
            String li = m[0];
            Doc d = new Doc();
            d.status = text(one("<small>\\((.*?)\\)</small>", li));
            String rest = text(li.replaceAll("<small>.*?</small>", ""));
            // "CV · cv.pdf" with status "(Aceite)" gives status "Aceite", label "CV" and name
            // "cv.pdf". The last separator is used so the label can itself contain " · ".
            int sep = rest.lastIndexOf(" · ");
            d.label = sep > 0 ? rest.substring(0, sep) : rest;
            d.name = sep > 0 ? rest.substring(sep + 3) : "";
            a.files.add(d);
        }
        for (String[] m : all("<p class=\"muted\">([^<]*?) · Não tem \\(declarado\\)</p>", up)) {
            a.declared.add(text(m[0]));
        }
        int anexar = up.indexOf("value=\"anexar\"");
        // upload stays an empty map unless the attach action appears in the section.
        if (anexar > 0) a.upload = docs(up.substring(anexar));
        // Each item in the etapa1 section gives a pair of the bold text and the text after the
        // dash.
        for (String[] m : all("<li><strong>(.*?)</strong> — (.*?)</li>", section(html, "id=\"etapa1\""))) {
            a.needed.add(new String[]{text(m[0]), text(m[1])});
        }
        return a;
    }

    static String tokenFrom(String url) {
        // A null URL gives ""; only a t parameter of exactly 64 lowercase hex characters is taken.
        return one("[?&]t=([a-f0-9]{64})", url == null ? "" : url);
    }

    static final class Resp {
        int code;
        String body = "";
        String location = "";
        String type = "";
        /**
         * Stays null until read fills it.
         */
        byte[] raw;
    }

    /**
     * The file is measured when the length is computed and read again while sending, so it must
     * not change in between.
     */
    static final class Part {
        final String field;
        final String name;
        final String mime;
        final File file;
        Part(String field, String name, String mime, File file) {
            this.field = field; this.name = name; this.mime = mime; this.file = file;
        }
    }

    static final class FormInfo {
        String csrf = "";
        final LinkedHashMap<String, String[]> vinculos = new LinkedHashMap<>();
        final LinkedHashMap<String, LinkedHashMap<String, String>> selects = new LinkedHashMap<>();
        LinkedHashMap<String, String> docs = new LinkedHashMap<>();
    }

    static final class Msg {
        boolean mine;
        String meta;
        String body;
    }

    static final class Req {
        String id;
        String kind;
        String date;
        String body;
        String yes;
        String no;
        boolean pending;
    }

    static final class Doc {
        String name;
        String label;
        String status;
    }

    static final class AreaInfo {
        String id = "";
        String name = "";
        String state = "";
        String csrf = "";
        String receipt = "";
        String flash = "";
        boolean canMessage;
        boolean canAttach;
        final List<Msg> messages = new ArrayList<>();
        final List<Req> requests = new ArrayList<>();
        final List<Doc> files = new ArrayList<>();
        final List<String[]> needed = new ArrayList<>();
        final List<String> declared = new ArrayList<>();
        LinkedHashMap<String, String> upload = new LinkedHashMap<>();
    }
}
