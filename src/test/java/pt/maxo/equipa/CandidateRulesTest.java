/*
 * Checks the rules beneath the candidate screens: field validation in MainActivity's private need
 * method, name normalisation, and token extraction from links. It also checks the HTML parsers in
 * Web against the stub's pages and the PDF check in Media. Private members are reached by
 * reflection or Env.call, and setUp takes a fresh stub from Env.start for the Web calls to read.
 */
package pt.maxo.equipa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.Stub;

/** The rules the candidate jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CandidateRulesTest {

    Stub stub;

    @Before public void setUp() throws Exception { stub = Env.start(); }

    @SuppressWarnings("unchecked")
    static Map<String, String> errors(MainActivity a, String... kv) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("formValues");
        f.setAccessible(true);
        Map<String, String> values = (Map<String, String>) f.get(a);
        // Cleared first so that values from the previous call on the same activity do not carry
        // over.
        values.clear();
        String[] base = {"nome", "Ana Exemplo", "telefone", "+351 912 345 678", "email", "ana@example.org", "localidade", "Lisboa",
            "funcao", "Pedreiro", "categoria1", "Sim", "zona", "Lisboa", "regime", "Tempo inteiro", "informacao_privacidade", "1", "vinculo", "independente"};
        for (int i = 0; i < base.length; i += 2) values.put(base[i], base[i + 1]);
        for (int i = 0; i < kv.length; i += 2) values.put(kv[i], kv[i + 1]);
        Env.call(a, "need");
        java.lang.reflect.Field e = MainActivity.class.getDeclaredField("errors");
        e.setAccessible(true);
        return (Map<String, String>) e.get(a);
    }

    @Test public void needChecksEachFieldAndTheRegulationForWorkers() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(errors(a).isEmpty());
        // A NIF written with spaces between digit groups passes, while eight digits are refused.
        assertTrue(errors(a, "nif", "123 456 789").isEmpty());
        assertEquals("NIF / NIPC com 9 dígitos.", errors(a, "nif", "12345678").get("nif"));
        assertEquals("Verifique o número.", errors(a, "telefone", "91234abc").get("telefone"));
        assertEquals("Campo obrigatório.", errors(a, "email", "").get("email"));
        assertEquals("Descreva a especialidade.", errors(a, "funcao", "Outro").get("outra_funcao"));
        assertEquals("Indique o nome da empresa.", errors(a, "vinculo", "empresa").get("empresa"));
        // Choosing trabalhador before any regulation is loaded yields the single rules error and
        // nothing else.
        assertEquals("[rules]", errors(a, "vinculo", "trabalhador").keySet().toString());

        java.lang.reflect.Field rules = MainActivity.class.getDeclaredField("rules");
        rules.setAccessible(true);
        // Setting rules to an object with a language and a hash lets need go on to the checkbox,
        // signature and ink checks. The keySet string also fixes the order in which need records
        // those errors.
        rules.set(a, new JSONObject().put("language", "pt").put("hash", "x"));
        Map<String, String> e = errors(a, "vinculo", "trabalhador", "mxrh_rules_signature", "Ana Outra");
        assertEquals("[rules_checks, mxrh_rules_signature, ink]", e.keySet().toString());
        assertEquals("Tem de ser igual ao nome completo.", e.get("mxrh_rules_signature"));
        // The signature is compared after normalisation, so extra spaces and a different case
        // still match the full name.
        assertFalse(errors(a, "vinculo", "trabalhador", "mxrh_rules_signature", "  ana   EXEMPLO ").containsKey("mxrh_rules_signature"));
    }

    @Test public void normIgnoresCaseSpacesAndAccents() throws Exception {
        // Accents are stripped, case is lowered, and runs of spaces or tabs collapse to a single
        // space, with the ends trimmed.
        assertEquals("ana exemplo", Env.call(MainActivity.class, "norm", "  Ána   EXEMPLO "));
        assertEquals("joao conceicao", Env.call(MainActivity.class, "norm", "João\tConceição"));
    }

    @Test public void linkTokenAndTakeLinkAcceptOnly64LowercaseHex() throws Exception {
        // Sixteen hex digits repeated four times give a 64-character token.
        String t = "0123456789abcdef".repeat(4);
        // The token is found inside a query string and inside free text, while uppercase input and
        // null both give null.
        assertEquals(t, Env.call(MainActivity.class, "linkToken", "https://acme.example/x?t=" + t + "&y=1"));
        assertEquals(t, Env.call(MainActivity.class, "linkToken", "O meu código: " + t));
        assertNull(Env.call(MainActivity.class, "linkToken", t.toUpperCase()));
        assertNull(Env.call(MainActivity.class, "linkToken", (Object) null));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(false, Env.call(a, "takeLink", new Intent()));
        // A link whose token is one character short is refused, and nothing is stored under token
        // in the eq preferences.
        assertEquals(false, Env.call(a, "takeLink", new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme.example/a?t=" + t.substring(1)))));
        assertNull(a.getSharedPreferences("eq", 0).getString("token", null));
    }

    @Test public void webParsesTheStubsFormAndArea() throws Exception {
        // The keySet and toString comparisons check both the content and the order of the parsed
        // maps. The language select starts with an empty option.
        Web.FormInfo f = Web.parseForm(Web.get(Web.FORM).body);
        assertEquals(32, f.csrf.length());
        assertEquals("[trabalhador, independente, empresa]", f.vinculos.keySet().toString());
        assertEquals("Contrato de trabalho com a NORVA.", f.vinculos.get("trabalhador")[1]);
        assertTrue(f.selects.get("funcao").containsKey("Outro"));
        assertEquals("[, pt, en]", f.selects.get("mxrh_rules_lang").keySet().toString());
        assertEquals("{cv=Currículo, certificado=Certificado profissional, carta_conducao=Carta de condução}", f.docs.toString());

        Stub.App app = new Stub.App();
        // Each request array holds id, kind, date, body, yes label, no label and answer. The null
        // answer makes request 7 pending, while the answer Sim makes request 8 answered.
        app.id = 1002; app.token = "ab".repeat(32); app.csrf = "cd".repeat(32); app.date = "16/12/2026";
        // The name carries an ampersand and angle brackets, and the parsed name must come back
        // with them unescaped.
        app.fields.put("nome", "Rui & Filhos <Lda>");
        app.requests.add(new String[]{"7", "Documentos", "16/12/2026", "Envie o CV.", "Envio", "Não tenho", null});
        app.requests.add(new String[]{"8", "Entrevista", "17/12/2026", "Pode vir?", "Sim", "Não", "Sim"});
        // A message whose author is bot parses as not mine.
        app.messages.add(new String[]{"bot", "equipa · 16/12 10:00", "Bem-vindo."});
        app.files.put("cv", new String[]{"cv.pdf", "Validado"});
        // Declaring carta_conducao makes its label appear in declared, and the third row of needed
        // then reads Não tem.
        app.declared.add("carta_conducao");
        stub.apps.put(app.token, app);
        Web.AreaInfo a = Web.parseArea(Web.get(Web.AREA + "?t=" + app.token).body);
        assertEquals("1002", a.id);
        assertEquals("Rui & Filhos <Lda>", a.name);
        assertEquals("Recebida", a.state);
        assertEquals(app.csrf, a.csrf);
        assertEquals("/global/rh-candidato-recibo.php?t=" + app.token, a.receipt);
        assertTrue(a.canMessage && a.canAttach);
        assertFalse(a.messages.get(0).mine);
        assertEquals("Bem-vindo.", a.messages.get(0).body);
        assertEquals(2, a.requests.size());
        assertTrue(a.requests.get(0).pending);
        assertEquals("7|Documentos|16/12/2026|Envie o CV.|Envio|Não tenho", String.join("|", a.requests.get(0).id, a.requests.get(0).kind,
            a.requests.get(0).date, a.requests.get(0).body, a.requests.get(0).yes, a.requests.get(0).no));
        assertFalse(a.requests.get(1).pending);
        assertEquals(1, a.files.size());
        assertEquals("Currículo", a.files.get(0).label);
        assertEquals("cv.pdf", a.files.get(0).name);
        assertEquals("Validado", a.files.get(0).status);
        assertEquals("[Carta de condução]", a.declared.toString());
        assertEquals(3, a.upload.size());
        assertEquals("Currículo", a.needed.get(0)[0]);
        assertEquals("Não tem", a.needed.get(2)[1]);
        // A well-formed but unknown token gets a 404 from the stub.
        assertEquals(404, Web.get(Web.AREA + "?t=" + "ef".repeat(32)).code);
    }

    @Test public void webTextAlertAndTokenFrom() {
        // Tags are dropped and br becomes a newline. Named, decimal and hex entities are decoded,
        // and &amp;lt; decodes only once, to the literal &lt; rather than to <.
        assertEquals("a < b\n\"c\" 'd' AA &lt;", Web.text("<b>a &lt; b</b><br/>&quot;c&quot; &#39;d&#039; &#65;&#x41; &amp;lt;"));
        assertEquals("", Web.text(null));
        // alert returns the text of the role alert paragraph with its inner tags removed, or an
        // empty string when there is no such paragraph.
        assertEquals("Falta o nome & o email.", Web.alert("<div><p class=\"alert\" role=\"alert\">Falta o nome &amp; o <b>email</b>.</p></div>"));
        assertEquals("", Web.alert("<p>ok</p>"));
        String t = "ab".repeat(32);
        // tokenFrom takes the t parameter even when it is not the first one, and returns empty for
        // uppercase or null input.
        assertEquals(t, Web.tokenFrom("/global/rh-candidato-area.php?x=1&t=" + t));
        assertEquals("", Web.tokenFrom("/area.php?t=" + t.toUpperCase()));
        assertEquals("", Web.tokenFrom(null));
    }

    @Test public void isPdfNeedsTheHeaderAndTheEofTrailer() throws Exception {
        File f = File.createTempFile("doc", ".pdf");
        // Each case pairs file text with the expected result. Versions 1.7 and 2.0 pass and 3.0
        // does not. The text must end in %%EOF, optionally followed by CRLF. A bare %PDF, or an
        // HTML page ending in %%EOF, fails.
        String[][] cases = {{"%PDF-1.7\nx\n%%EOF\r\n", "true"}, {"%PDF-2.0\n%%EOF", "true"}, {"%PDF-3.0\n%%EOF", "false"},
            {"%PDF-1.4\nsem fim", "false"}, {"%PDF", "false"}, {"<html>%%EOF", "false"}};
        for (String[] c : cases) {
            // ISO-8859-1 writes each char as exactly one byte. The same temp file is overwritten
            // for every case.
            Files.write(f.toPath(), c[0].getBytes("ISO-8859-1"));
            assertEquals(c[0], Boolean.parseBoolean(c[1]), Media.isPdf(f));
        }
    }
}
