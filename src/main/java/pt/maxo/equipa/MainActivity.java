/*
 * Drives the candidate side of the app on one Activity that swaps whole screens inside a single
 * FrameLayout: a home screen, a multi-section application form, and a tracking area for an
 * application already sent. Form answers live in formValues and attachments and are written to
 * SharedPreferences as a JSON draft at each change point. need() validates them before submit()
 * posts them with a freshly fetched csrf value. A successful post yields a token stored under
 * "token"; from then on showArea() fetches and renderArea() draws the application state, and act()
 * sends every follow-up action. All network work runs on a background thread through net(), which
 * shows a blocking overlay and reports back on the main thread.
 */
package pt.maxo.equipa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Main-thread handler that carries results from worker threads back to the UI, since views may
     * only be touched on that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single container for every screen. page() clears it and adds a ScrollView at index 0, and
     * the busy overlay is stacked on top, which is why scroll restores read getChildAt(0).
     */
    private FrameLayout root;
    /**
     * Non-null exactly while the busy overlay is shown. Back presses and silent refreshes use it
     * as an "operation in progress" flag.
     */
    private View busy;
    private Ui uiKit;
    /**
     * Private preferences file holding the application token, the JSON draft and the pending
     * attachment keys "pk", "pl" and "pm".
     */
    private SharedPreferences prefs;
    /**
     * Name of the screen on display: "home", "form" or "area". It is saved across recreation and
     * decides what onResume refreshes and what back does.
     */
    private String screen = "home";

    // Formulário de candidatura
    private Web.FormInfo schema;       // dados do servidor (selects, docs, vínculos)
    /**
     * Field key to current value for every form input, in insertion order. Checkboxes store "1" or
     * "", and "absent_<kind>" entries mark documents declared as not held.
     */
    private final Map<String, String> formValues = new LinkedHashMap<>();
    /**
     * Attachment kind to metadata. The "path" entry points at a local file that this class deletes
     * when the attachment is replaced or removed, or when the draft is cleared.
     */
    private final Map<String, JSONObject> attachments = new LinkedHashMap<>(); // kind -> {name,mime,path,label}
    /**
     * Validation errors from need(), keyed by field. Insertion order matters: the first key is the
     * field the form scrolls to after a failed submit.
     */
    private final Map<String, String> errors = new LinkedHashMap<>();          // campo -> mensagem
    /**
     * Rebuilt on every showForm(). It maps each field key to the view that paint() recolours and
     * submit() scrolls to.
     */
    private final Map<String, View> fieldViews = new LinkedHashMap<>();        // campo -> view para scroll
    /**
     * Regulation JSON fetched for the chosen language. It is not part of the saved draft, so after
     * a restart it has to be loaded again.
     */
    private JSONObject rules;          // regulamento carregado
    /**
     * Whether the two regulation checkboxes are ticked. They live only in memory, like rules, and
     * are reset when the regulation language changes.
     */
    private boolean read, accept;
    /**
     * Current signature pad, moved into each rebuild of the regulation section. need() reads it
     * to check that something was drawn.
     */
    private SignatureView signature;

    // Área do candidato
    private Web.AreaInfo area;

    // Anexo em curso
    private String pKind, pLabel, pMode;
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell a scan result
     * from a picked PDF.
     */
    static final int R_FILE = 13, R_SCAN = 14;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Has to run before setContentView, because a window feature cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        uiKit = new Ui(this);
        prefs = getSharedPreferences("eq", MODE_PRIVATE);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        // Light status and navigation bar flags make the system icons dark, so they stay visible
        // on the white bars set just above.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        setContentView(root);
        // The draft is loaded before any screen is built. This lets showHome already offer
        // "continue" and lets showForm prefill the fields.
        loadDraft();
        // Routing: a plain launch on a paired device goes straight to WorkActivity and closes this
        // one. An intent with the "cand" extra or with a data URI stays here for the candidate
        // flow.
        if (!getIntent().getBooleanExtra("cand", false) && getIntent().getData() == null && Api.paired(this)) {
            startActivity(new Intent(this, WorkActivity.class));
            finish();
        } else if (!takeLink(getIntent())) {
            if (token() != null) showArea(null);
            else if (state != null && "form".equals(state.getString("screen"))) showForm();
            else showHome();
        }
        // Any failure here, even an Error, is swallowed so the update check can never stop the
        // activity from starting.
        try { MxUpdate.check(this); } catch (Throwable ignored) {}
    }

    /**
     * A link arriving while the activity already runs is handled the same way. An intent without a
     * valid token is ignored and the current screen stays.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); takeLink(intent); }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the screen name goes into the bundle. The form contents travel through the
        // persisted draft.
        state.putString("screen", screen);
        saveDraft();
    }

    /**
     * Saving on every pause lets typed text, which textField only keeps in memory, survive the app
     * being killed in the background.
     */
    @Override protected void onPause() { super.onPause(); saveDraft(); }

    @Override protected void onResume() {
        super.onResume();
        // Renova em silêncio: se a ligação falha, mantém o que já está no ecrã.
        if ("area".equals(screen) && area != null) refreshArea(false);
    }

    @Override public void onBackPressed() {
        // While the busy overlay is up, a network job is in flight and its callback will redraw
        // the screen. Back therefore does nothing rather than leave mid-operation.
        if (busy != null) return;
        // From the form, back saves and returns to home instead of closing the activity. Other
        // screens use the default behaviour.
        if ("form".equals(screen)) { saveDraft(); showHome(); }
        else super.onBackPressed();
    }

    /**
     * Returns null when no application link has been stored yet. Most area code relies on it being
     * non-null.
     */
    private String token() { return prefs.getString("token", null); }

    /** Aceita uma ligação com "?t=" seguido de 64 hex e guarda o token. */
    private boolean takeLink(Intent intent) {
        // Returns false, changing nothing, when the intent has no data URI or when "t" is not
        // exactly 64 lowercase hex characters; uppercase hex is rejected too. On success the token
        // replaces any stored one and the area is opened.
        Uri data = intent == null ? null : intent.getData();
        if (data == null) return false;
        String t = data.getQueryParameter("t");
        if (t == null || !t.matches("[a-f0-9]{64}")) return false;
        prefs.edit().putString("token", t).apply();
        showArea(null);
        return true;
    }

    /**
     * More lenient than takeLink: it finds the first run of 64 lowercase hex characters anywhere
     * in pasted text, so a full URL, the bare token or text around it all work. Null text is
     * treated as empty and gives null.
     */
    private static String linkToken(String text) {
        Matcher m = Pattern.compile("([a-f0-9]{64})").matcher(text == null ? "" : text);
        return m.find() ? m.group(1) : null;
    }

    // ================= rede em segundo plano =================
    interface Job { String run() throws Exception; }      // devolve erro (ou null se correu tudo)
    /**
     * Callback run on the main thread, and only when the job returned null.
     */
    interface Done { void ok(); }

    /**
     * Runs job on a new thread while the busy overlay covers the screen. A job reports failure by
     * returning a message; if it throws, the preset connection message is shown instead. Back on
     * the main thread the overlay is removed first, then either done.ok() runs or the message is
     * toasted, so done never runs after a failure.
     */
    private void net(String msg, Job job, Done done) {
        showBusy(msg);
        new Thread(new Runnable() { @Override public void run() {
            // Default kept when job.run() throws, so any exception, network or parsing alike,
            // surfaces as a connection problem.
            String err = "Sem ligação. Verifique a internet e tente de novo.";
            try { err = job.run(); } catch (Exception ignored) {}
            final String pErr = err;
            handler.post(new Runnable() { @Override public void run() {
                hideBusy();
                if (pErr == null) done.ok(); else toast(pErr);
            }});
        }}).start();
    }

    /**
     * Calling hideBusy first keeps at most one overlay on screen even if two operations overlap.
     */
    private void showBusy(String msg) {
        hideBusy();
        LinearLayout box = uiKit.col();
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xF2FFFFFF);
        // Clickable, so touches are consumed by the overlay and cannot reach the buttons beneath
        // it.
        box.setClickable(true);
        LogoView logo = new LogoView(this, Ui.INK);
        logo.spin(true);
        box.addView(logo, new LinearLayout.LayoutParams(uiKit.dp(60), uiKit.dp(60)));
        TextView label = uiKit.text(msg, 15, Ui.INK2, true);
        label.setPadding(0, uiKit.dp(14), 0, 0);
        box.addView(label);
        busy = box;
        // Added last, so it draws above the page at index 0 without changing that index.
        root.addView(box, uiKit.fill());
    }

    private void hideBusy() { if (busy != null) { root.removeView(busy); busy = null; } }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); }

    // ================= estrutura =================
    private ScrollView page(LinearLayout content) {
        // Every screen change discards all previous views, including any overlay. Callers that
        // need to keep the scroll position read it before calling and restore it afterwards with a
        // posted runnable.
        root.removeAllViews();
        ScrollView scroll = new ScrollView(this);
        // Fill viewport lets short pages still stretch to the full height.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        content.setPadding(uiKit.dp(20), uiKit.dp(8), uiKit.dp(20), uiKit.dp(40));
        scroll.addView(content);
        root.addView(scroll, uiKit.fill());
        return scroll;
    }

    /**
     * Builds the header row. When back is true it shows an arrow that calls onBackPressed;
     * otherwise it shows the logo mark plus a fixed gap. The title block takes the remaining width
     * through the weight, and trailing, when given, sits at the end.
     */
    private LinearLayout topBar(String title, String sub, boolean back, View trailing) {
        LinearLayout row = uiKit.row();
        row.setPadding(0, uiKit.dp(14), 0, uiKit.dp(12));
        if (back) {
            TextView arrow = uiKit.text("‹", 30, Ui.INK, false);
            arrow.setPadding(0, 0, uiKit.dp(14), uiKit.dp(4));
            arrow.setClickable(true);
            arrow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onBackPressed(); }});
            row.addView(arrow);
        } else {
            LogoView mark = new LogoView(this, Ui.INK);
            row.addView(mark, new LinearLayout.LayoutParams(uiKit.dp(34), uiKit.dp(34)));
            row.addView(uiKit.gap(1), new LinearLayout.LayoutParams(uiKit.dp(12), 1));
        }
        LinearLayout text = uiKit.col();
        text.addView(uiKit.text(title, 17, Ui.INK, true));
        if (sub != null) text.addView(uiKit.small(sub));
        row.addView(text, uiKit.weight());
        if (trailing != null) row.addView(trailing);
        return row;
    }

    // ================= HOME (ecrã inicial institucional) =================
    private void showHome() {
        // The screen name is set first, so saving state while home is shown records "home".
        screen = "home";
        LinearLayout col = uiKit.col();
        page(col);
        col.addView(topBar("NORVA Equipa", "NORVA LAR · Recursos Humanos", false, null));

        LinearLayout who = uiKit.card();
        who.addView(uiKit.text("Trabalhador NORVA?", 16, Ui.INK, true));
        who.addView(uiKit.small("Entre com o código de ativação dado pela administração."));
        TextView work = uiKit.btn("Entrar com código");
        work.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, WorkActivity.class));
        }});
        who.addView(work, uiKit.lpm(12));
        TextView demo = uiKit.btnLight("Experimentar a app · só nome e e-mail");
        // MxTry and ChatOpen serve directly as click listeners and receive this activity.
        demo.setOnClickListener(new MxTry(this));
        who.addView(demo, uiKit.lpm(8));
        TextView chat = uiKit.btnLight("NORVA Chat · conversar e traduzir");
        chat.setOnClickListener(new ChatOpen(this));
        who.addView(chat, uiKit.lpm(8));
        col.addView(who, uiKit.lpm(6));

        LinearLayout hero = uiKit.col();
        hero.setBackground(uiKit.shape(Ui.INK, 24, 0));
        hero.setPadding(uiKit.dp(22), uiKit.dp(22), uiKit.dp(22), uiKit.dp(22));
        hero.addView(uiKit.text("TRABALHA COM A NORVA", 12, 0xA6FFFFFF, true));
        TextView h1 = uiKit.text("Construímos com profissionais.", 25, 0xFFFFFFFF, true);
        h1.setPadding(0, uiKit.dp(8), 0, uiKit.dp(8));
        hero.addView(h1);
        hero.addView(uiKit.text("Candidate-se, envie os comprovativos e acompanhe o processo com os Recursos Humanos.",
                15, 0xBFFFFFFF, false));
        // The button text reflects whether a loaded or in-progress draft holds any field or
        // attachment.
        boolean draftExists = !formValues.isEmpty() || !attachments.isEmpty();
        TextView start = uiKit.btnLight(draftExists ? "Continuar a candidatura" : "Começar candidatura");
        start.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showForm(); }});
        hero.addView(start, uiKit.lpm(20));
        col.addView(hero, uiKit.lpm(6));

        // Como funciona — 3 passos.
        String[][] steps = {
                {"1", "Preencha", "Dados, experiência e disponibilidade."},
                {"2", "Anexe", "Fotografia, câmara, ficheiro ou digitalizar."},
                {"3", "Acompanhe", "Estado, pedidos e mensagens do RH."}
        };
        LinearLayout how = uiKit.card();
        col.addView(how, uiKit.lpm(16));
        // The divider and its spacing go only between steps, never before the first.
        for (int i = 0; i < steps.length; i++) {
            if (i > 0) { how.addView(uiKit.gap(12)); how.addView(uiKit.divider()); how.addView(uiKit.gap(12)); }
            LinearLayout row = uiKit.row();
            TextView num = uiKit.text(steps[i][0], 14, Ui.INK, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(uiKit.shape(Ui.S2, 99, 0));
            row.addView(num, new LinearLayout.LayoutParams(uiKit.dp(30), uiKit.dp(30)));
            LinearLayout txt = uiKit.col();
            txt.setPadding(uiKit.dp(14), 0, 0, 0);
            txt.addView(uiKit.text(steps[i][1], 15.5f, Ui.INK, true));
            txt.addView(uiKit.small(steps[i][2]));
            row.addView(txt, uiKit.weight());
            how.addView(row);
        }

        // Entrada para quem já se candidatou
        TextView already = uiKit.btn2("Já me candidatei");
        // Lets someone who already applied paste the private link from the confirmation email
        // instead of opening it from the mail app.
        already.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pasteLink(); }});
        col.addView(already, uiKit.lpm(16));

        TextView legal = uiKit.small("A app só mostra o seu processo. Não dá acesso à plataforma da empresa.");
        legal.setGravity(Gravity.CENTER);
        legal.setPadding(0, uiKit.dp(14), 0, 0);
        col.addView(legal);
    }

    /**
     * The dialog extracts the token with linkToken, so the whole link or just the token may be
     * pasted. On success the token is stored and the area is opened; otherwise a toast reports an
     * invalid link and nothing is stored.
     */
    private void pasteLink() {
        final EditText input = uiKit.input("Cole aqui a ligação privada", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        LinearLayout box = uiKit.col();
        box.setPadding(uiKit.dp(20), uiKit.dp(8), uiKit.dp(20), 0);
        box.addView(uiKit.small("Está no email de confirmação da candidatura."));
        box.addView(input, uiKit.lpm(10));
        new AlertDialog.Builder(this).setTitle("A minha candidatura").setView(box)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Abrir", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) {
                    String t = linkToken(input.getText().toString());
                    if (t == null) toast("Ligação inválida."); else {
                        prefs.edit().putString("token", t).apply();
                        showArea(null);
                    }
                }}).show();
    }

    // ================= rascunho local =================
    private void saveDraft() {
        // Serialises formValues under "f" and attachment metadata under "a" into one JSON string
        // under the "draft" key; the attachment files themselves stay on disk. Failures are
        // ignored, leaving the previous draft in place.
        try {
            JSONObject fields = new JSONObject();
            for (Map.Entry<String, String> e : formValues.entrySet()) fields.put(e.getKey(), e.getValue());
            JSONObject files = new JSONObject();
            for (Map.Entry<String, JSONObject> e : attachments.entrySet()) files.put(e.getKey(), e.getValue());
            JSONObject draft = new JSONObject();
            draft.put("f", fields);
            draft.put("a", files);
            prefs.edit().putString("draft", draft.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Reverses saveDraft into the in-memory maps, starting from an empty object when no draft
     * exists. Attachments whose file is gone are dropped silently. A malformed entry stops reading
     * at that point and keeps whatever was read before it.
     */
    private void loadDraft() {
        try {
            JSONObject draft = new JSONObject(prefs.getString("draft", "{}"));
            JSONObject fields = draft.optJSONObject("f");
            JSONObject files = draft.optJSONObject("a");
            if (fields != null) {
                Iterator<String> it = fields.keys();
                while (it.hasNext()) { String k = it.next(); formValues.put(k, fields.getString(k)); }
            }
            if (files != null) {
                Iterator<String> it = files.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    JSONObject meta = files.getJSONObject(k);
                    if (new File(meta.optString("path")).isFile()) attachments.put(k, meta);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Called after a successful submission. It deletes every attachment file, empties both maps
     * and removes the stored draft, so home offers a fresh start.
     */
    private void clearDraft() {
        for (JSONObject meta : attachments.values()) new File(meta.optString("path")).delete();
        formValues.clear();
        attachments.clear();
        prefs.edit().remove("draft").apply();
    }

    /**
     * Missing keys read as the empty string, so callers can test emptiness or call string methods
     * without null checks.
     */
    private String v(String key) { String x = formValues.get(key); return x == null ? "" : x; }

    // ================= FORMULÁRIO DE CANDIDATURA (Etapa 1) =================
    private void showForm() {
        // The form schema is fetched once per activity instance. The first call starts the
        // download and returns; the success callback calls showForm again, which then finds schema
        // set and draws. A response lacking a csrf value or any vínculo option counts as
        // unavailable, and schema stays null.
        if (schema == null) {
            net("A preparar o formulário…",
                    new Job() { @Override public String run() throws Exception {
                        Web.FormInfo fi = Web.parseForm(Web.get(Web.FORM).body);
                        if (fi.csrf.isEmpty() || fi.vinculos.isEmpty()) return "O formulário não está disponível. Tente mais tarde.";
                        schema = fi;
                        return null;
                    }},
                    new Done() { @Override public void ok() { showForm(); }});
            return;
        }
        screen = "form";
        // Cleared because the previous views are discarded. reg, check and regulation re-register
        // the new ones as they are built.
        fieldViews.clear();
        LinearLayout col = uiKit.col();
        final ScrollView scroll = page(col);
        col.addView(topBar("Candidatura", "Etapa 1 · pré-candidatura", true, null));

        // A draft without a choice defaults to "trabalhador", which also enables the regulation
        // section below.
        if (v("vinculo").isEmpty()) formValues.put("vinculo", "trabalhador");
        final String vinculo = v("vinculo");

        // Vínculo
        section(col, "Como quer trabalhar com a NORVA?", null);
        // One selectable row per vínculo from the schema, in server order. Each value array holds
        // the title at index 0 and the description at index 1.
        for (final String key : schema.vinculos.keySet()) {
            final boolean selected = key.equals(vinculo);
            LinearLayout row = uiKit.row();
            row.setPadding(uiKit.dp(16), uiKit.dp(14), uiKit.dp(16), uiKit.dp(14));
            row.setBackground(uiKit.ripple(selected ? Ui.S1 : Ui.BG, 16, selected ? Ui.INK : Ui.LINE2));
            row.setClickable(true);
            TextView dot = uiKit.text(selected ? "●" : "○", 18, selected ? Ui.INK : Ui.FAINT, false);
            row.addView(dot);
            row.addView(uiKit.gap(1), new LinearLayout.LayoutParams(uiKit.dp(12), 1));
            LinearLayout labels = uiKit.col();
            labels.addView(uiKit.text(schema.vinculos.get(key)[0], 15.5f, Ui.INK, selected));
            labels.addView(uiKit.small(schema.vinculos.get(key)[1]));
            row.addView(labels, uiKit.weight());
            // Changing the vínculo redraws the whole form, because section 02B, the salary field
            // and the regulation depend on it. The scroll offset is captured before the redraw and
            // reapplied once the new layout exists.
            row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                formValues.put("vinculo", key);
                saveDraft();
                int y = scroll.getScrollY();
                showForm();
                // Posted so it runs after the new ScrollView has been laid out; calling scrollTo
                // straight away would find no content to scroll.
                root.post(new Runnable() { @Override public void run() {
                    ScrollView s = (ScrollView) root.getChildAt(0);
                    s.scrollTo(0, y);
                }});
            }});
            col.addView(row, uiKit.lpm(8));
        }

        section(col, "01 · Dados de contacto", null);
        col.addView(textField("nome", "Nome completo", true, InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT));
        col.addView(textField("telefone", "Telemóvel", true, InputType.TYPE_CLASS_PHONE));
        col.addView(textField("email", "Email", true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
        col.addView(textField("localidade", "Localidade onde reside", true, 0));

        section(col, "02 · Experiência profissional", null);
        // Choosing a profession redraws the form, so the extra specialty field appears or
        // disappears as "Outro" is chosen or left.
        col.addView(select("funcao", "Profissão / especialidade", true, "Selecionar…", new Runnable() { @Override public void run() { showFormKeep(scroll); }}));
        if ("Outro".equals(v("funcao"))) col.addView(textField("outra_funcao", "Qual especialidade?", true, 0));
        col.addView(textField("anos", "Anos de experiência", false, InputType.TYPE_CLASS_NUMBER));
        col.addView(select("categoria1", "Categoria profissional 1 comprovada?", true, "Selecionar…", null));
        col.addView(textField("comprovacao", "Certificados profissionais que possui", false, 0));
        col.addView(area("experiencia", "Trabalhos que sabe executar"));
        col.addView(select("carta", "Carta de condução", false, "Não indicar", null));
        col.addView(select("transporte", "Transporte próprio", false, "Não indicar", null));

        // Business fields appear only for vínculos other than "trabalhador". The company name is
        // marked required only when the vínculo is "empresa", matching the check in need().
        if (!"trabalhador".equals(vinculo)) {
            section(col, "02B · Atividade e equipa", null);
            col.addView(textField("empresa", "Empresa / nome comercial", "empresa".equals(vinculo), 0));
            col.addView(textField("nif", "NIF / NIPC da atividade", false, InputType.TYPE_CLASS_NUMBER));
            col.addView(textField("alvara", "Alvará / título IMPIC (n.º)", false, 0));
            col.addView(select("seguro", "Seguro de acidentes de trabalho / RC", false, "Não indicar", null));
            col.addView(textField("equipa", "Pessoas na equipa", false, InputType.TYPE_CLASS_NUMBER));
            col.addView(textField("portfolio", "Obras de referência / portefólio (link)", false, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI));
            col.addView(area("especialidades", "Especialidades e serviços que executa"));
        }

        section(col, "03 · Disponibilidade", null);
        col.addView(select("zona", "Zona de trabalho", true, "Selecionar…", null));
        col.addView(dateField("disponibilidade", "Disponível a partir de"));
        col.addView(select("regime", "Regime pretendido", true, "Selecionar…", null));
        if ("trabalhador".equals(vinculo))
            col.addView(textField("salario_pretendido", "Salário bruto mensal pretendido (€), opcional", false, InputType.TYPE_CLASS_NUMBER));
        col.addView(select("autorizacao", "Documentação para trabalhar legalmente em Portugal?", false, "Prefiro não responder", null));

        section(col, "04 · Comprovativos profissionais",
                "Opcional. Digitalize com a câmara ou escolha um PDF (até 6 MB). Se não tem, indique «Não tenho». Não envie identificação, NIF, NISS, IBAN nem dados médicos nesta fase.");
        // One document row per kind the server declared, in server order.
        for (Map.Entry<String, String> doc : schema.docs.entrySet()) col.addView(docRow(doc.getKey(), doc.getValue()));

        section(col, "05 · Mensagem para o RH", null);
        col.addView(area("mensagem", "Mensagem ou questão (opcional)"));

        section(col, "06 · Privacidade", null);
        col.addView(uiKit.body("Os dados são tratados pela Norva Exemplo, Lda. (NORVA LAR) apenas para analisar e acompanhar a candidatura, acessíveis só ao RH autorizado. O envio não garante entrevista nem contrato."), uiKit.lpm(4));
        TextView policy = uiKit.link("Ler a Política de Privacidade");
        // open() hands the URL to whichever app handles ACTION_VIEW.
        policy.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { open(Web.BASE + "/privacidade-rgpd.php"); }});
        col.addView(policy);
        col.addView(check("informacao_privacidade", "Li a informação sobre os dados pessoais."));

        // The regulation section, and its checks in need(), apply only to workers.
        if ("trabalhador".equals(vinculo)) regulation(col);

        TextView send = uiKit.btn("Enviar candidatura");
        // submit validates first and contacts the server only when nothing is missing.
        send.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { submit(); }});
        col.addView(send, uiKit.lpm(26));
        TextView after = uiKit.small("Depois do envio, acompanha tudo nesta app.");
        after.setGravity(Gravity.CENTER);
        after.setPadding(0, uiKit.dp(10), 0, 0);
        col.addView(after);
    }

    /**
     * Redraws the form and restores the vertical scroll offset of the old ScrollView, so a change
     * deep in the form does not jump the user back to the top.
     */
    private void showFormKeep(final ScrollView scroll) {
        final int y = scroll.getScrollY();
        showForm();
        root.post(new Runnable() { @Override public void run() {
            ((ScrollView) root.getChildAt(0)).scrollTo(0, y);
        }});
    }

    /**
     * Adds a section heading with generous top padding and, when note is not null, a smaller
     * explanatory line under it.
     */
    private void section(LinearLayout col, String title, String note) {
        TextView head = uiKit.h2(title);
        head.setPadding(0, uiKit.dp(30), 0, uiKit.dp(2));
        col.addView(head);
        if (note != null) {
            TextView n = uiKit.small(note);
            n.setPadding(0, uiKit.dp(2), 0, uiKit.dp(4));
            col.addView(n);
        }
    }

    // ---------- campos ----------
    /**
     * Envolve o campo com o rótulo (asterisco vermelho se obrigatório) e regista-o no mapa, para a
     * validação o poder pintar e rolar até ao primeiro que falta.
     */
    private LinearLayout reg(String key, String label, boolean required, View input) {
        // The wrapper from uiKit.field must have the label TextView at child 0 and the input at
        // child 1, because paint() addresses them by index. Example: a required "Email" becomes
        // "Email *", with the span covering only the last character, the asterisk. The closing
        // paint() call shows any error already recorded for this key, which is how a redraw after
        // failed validation marks fields.
        LinearLayout wrap = uiKit.field(label, false, input);
        TextView title = (TextView) wrap.getChildAt(0);
        SpannableStringBuilder sb = new SpannableStringBuilder(label);
        if (required) {
            sb.append(" *");
            sb.setSpan(new ForegroundColorSpan(Ui.RED), sb.length() - 1, sb.length(), 0);
        }
        title.setText(sb);
        fieldViews.put(key, wrap);
        paint(key);
        return wrap;
    }

    /**
     * Recolours a registered field for its current error state and shows the message as child 2.
     * Any previous message is removed first, so repeated calls never stack messages. Views that
     * are not LinearLayout wrappers, such as checkboxes and the rules button, are left alone here
     * and styled where they are built.
     */
    private void paint(String key) {
        View w = fieldViews.get(key);
        if (!(w instanceof LinearLayout)) return;
        LinearLayout wrap = (LinearLayout) w;
        boolean bad = errors.containsKey(key);
        ((TextView) wrap.getChildAt(0)).setTextColor(bad ? Ui.RED : Ui.INK2);
        View input = wrap.getChildAt(1);
        // EditText inputs get a plain shape, while the tappable select and date boxes keep a
        // ripple; both use the same fill and border colours.
        input.setBackground(input instanceof EditText
                ? uiKit.shape(bad ? 0xFFFFF7F6 : Ui.BG, 14, bad ? Ui.RED : Ui.LINE2)
                : uiKit.ripple(bad ? 0xFFFFF7F6 : Ui.BG, 14, bad ? Ui.RED : Ui.LINE2));
        if (wrap.getChildCount() > 2) wrap.removeViewAt(2);
        if (bad) {
            TextView err = uiKit.text(errors.get(key), 13, Ui.RED, true);
            err.setPadding(uiKit.dp(2), uiKit.dp(5), 0, 0);
            wrap.addView(err);
        }
    }

    /** Limpa o erro de um campo assim que a pessoa escreve. */
    private void clearError(String key) {
        // Repaints only when an error was actually removed, so typing in a clean field does no
        // view work.
        if (errors.remove(key) != null) paint(key);
    }

    /**
     * Two-way binding: the value comes from formValues and every edit writes back immediately.
     * Nothing is persisted here; the draft is written by the other save points, such as onPause.
     */
    private View textField(final String key, String label, boolean required, int inputType) {
        EditText input = uiKit.input("", inputType);
        input.setText(v(key));
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int a, int b, int d) {}
            @Override public void onTextChanged(CharSequence c, int a, int b, int d) {}
            @Override public void afterTextChanged(Editable s) {
                formValues.put(key, s.toString());
                // An error clears only once the trimmed text has at least two characters, so a
                // single typed letter still leaves the field marked.
                if (s.toString().trim().length() > 1) clearError(key);
            }
        });
        return reg(key, label, required, input);
    }

    /**
     * Multi-line text area that is never marked required, so it only records text and has no error
     * to clear.
     */
    private View area(final String key, String label) {
        EditText input = uiKit.input("", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMinLines(3);
        input.setGravity(Gravity.TOP);
        input.setText(v(key));
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int a, int b, int d) {}
            @Override public void onTextChanged(CharSequence c, int a, int b, int d) {}
            @Override public void afterTextChanged(Editable s) { formValues.put(key, s.toString()); }
        });
        return reg(key, label, false, input);
    }

    /**
     * Shared look for tappable pseudo-fields. hint true draws the text in the placeholder colour.
     */
    private TextView box(String text, boolean hint) {
        TextView t = uiKit.text(text, 16, hint ? Ui.FAINT : Ui.INK, false);
        t.setMinHeight(uiKit.dp(50));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(uiKit.dp(14), 0, uiKit.dp(14), 0);
        t.setBackground(uiKit.ripple(Ui.BG, 14, Ui.LINE2));
        t.setClickable(true);
        t.setCompoundDrawablePadding(uiKit.dp(8));
        return t;
    }

    /**
     * Options come from schema.selects for this key, or from an empty map when the server sent
     * none, which leaves a dialog with nothing to pick. An option with an empty key is the "no
     * choice" entry: required selects drop it so it cannot be picked, while optional ones keep it
     * and display the placeholder. A stored value not among the options is shown raw as its own
     * label. keys and names are parallel lists indexed by dialog position.
     */
    private View select(final String key, final String label, boolean required, String placeholder, final Runnable after) {
        final Map<String, String> options = schema.selects.containsKey(key) ? schema.selects.get(key) : new LinkedHashMap<String, String>();
        final List<String> keys = new ArrayList<>(), names = new ArrayList<>();
        for (Map.Entry<String, String> o : options.entrySet()) {
            if (required && o.getKey().isEmpty()) continue;
            keys.add(o.getKey());
            names.add(o.getKey().isEmpty() ? placeholder : o.getValue());
        }
        String current = v(key);
        final String currentLabel = options.containsKey(current) ? options.get(current) : current;
        final TextView t = box(current.isEmpty() ? placeholder : currentLabel, current.isEmpty());
        // The arrow is appended to the displayed text, so the text cannot be read back as a value;
        // the real value lives only in formValues.
        t.setText(t.getText() + "  ▾");
        t.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v2) {
            new AlertDialog.Builder(MainActivity.this).setTitle(label)
                    .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int which) {
                        formValues.put(key, keys.get(which));
                        t.setText(names.get(which) + "  ▾");
                        t.setTextColor(keys.get(which).isEmpty() ? Ui.FAINT : Ui.INK);
                        // Picking the empty placeholder entry leaves any error in place.
                        if (!keys.get(which).isEmpty()) clearError(key);
                        saveDraft();
                        // after runs only once the value is stored and saved, so a redraw it
                        // triggers already sees the new value.
                        if (after != null) after.run();
                    }}).show();
        }});
        return reg(key, label, required, t);
    }

    /**
     * Dates are stored and shown as yyyy-MM-dd. The picker opens on the stored date when it
     * parses, and on today otherwise.
     */
    private View dateField(final String key, String label) {
        final TextView t = box(v(key).isEmpty() ? "Escolher data" : v(key), v(key).isEmpty());
        t.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v2) {
            Calendar now = Calendar.getInstance();
            try { if (!v(key).isEmpty()) now.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(v(key))); } catch (Exception ignored) {}
            new DatePickerDialog(MainActivity.this, new DatePickerDialog.OnDateSetListener() { @Override public void onDateSet(DatePicker picker, int y, int m, int d) {
                // DatePicker months are zero-based, so month index 2 with day 5 produces "-03-05".
                // The %04d and %02d padding always gives a ten-character string.
                String iso = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
                formValues.put(key, iso); t.setText(iso); t.setTextColor(Ui.INK); saveDraft();
            }}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
        }});
        return reg(key, label, false, t);
    }

    /**
     * Checkbox bound to formValues as "1" or "". It is registered in fieldViews for scrolling but
     * is not wrapped, so paint() skips it and the error colour is applied here at build time
     * instead.
     */
    private View check(final String key, String label) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextSize(15);
        box.setTextColor(Ui.INK);
        box.setChecked("1".equals(v(key)));
        box.setButtonTintList(ColorStateList.valueOf(Ui.INK));
        box.setPadding(uiKit.dp(6), uiKit.dp(10), 0, uiKit.dp(10));
        if (errors.containsKey(key)) {
            box.setTextColor(Ui.RED);
            box.setButtonTintList(ColorStateList.valueOf(Ui.RED));
        }
        fieldViews.put(key, box);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
            formValues.put(key, checked ? "1" : "");
            // Unticking does not re-add an error; that happens only at the next need() run.
            if (checked && errors.remove(key) != null) {
                box.setTextColor(Ui.INK);
                box.setButtonTintList(ColorStateList.valueOf(Ui.INK));
            }
            saveDraft();
        }});
        return box;
    }

    // ---------- documentos ----------
    private View docRow(final String kind, final String label) {
        // Draws one document row in one of three states. Declared not held means the absent flag
        // is set and there is no file. Attached means metadata is present. Otherwise the row is
        // empty, with attach and "Não tenho" actions. An attachment takes precedence over a
        // leftover absent flag. Every state change saves the draft and redraws the form, keeping
        // the scroll offset.
        LinearLayout wrap = uiKit.col();
        wrap.setPadding(0, uiKit.dp(12), 0, uiKit.dp(4));
        wrap.addView(uiKit.text(label, 14.5f, Ui.INK, false));
        final JSONObject meta = attachments.get(kind);
        LinearLayout actions = uiKit.row();
        actions.setPadding(0, uiKit.dp(8), 0, 0);

        // Only "1" counts as declared absent; removing the key returns the row to the empty state.
        boolean absent = meta == null && "1".equals(v("absent_" + kind));
        if (absent) {
            actions.addView(uiKit.chip("Não tenho · pode enviar mais tarde", Ui.MUTE, Ui.S2), uiKit.weight());
            TextView change = uiKit.text("Alterar", 14, Ui.BLUE, true);
            change.setPadding(uiKit.dp(14), uiKit.dp(8), 0, uiKit.dp(8));
            change.setClickable(true);
            change.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v2) {
                formValues.remove("absent_" + kind);
                saveDraft();
                showFormKeep((ScrollView) root.getChildAt(0));
            }});
            actions.addView(change);
        } else if (meta != null) {
            TextView chip = uiKit.chip("✓ " + meta.optString("name"), Ui.GREEN, Ui.GREEN_SOFT);
            chip.setSingleLine(true);
            chip.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            actions.addView(chip, uiKit.weight());
            TextView remove = uiKit.text("Remover", 14, Ui.MUTE, true);
            remove.setPadding(uiKit.dp(14), uiKit.dp(8), 0, uiKit.dp(8));
            remove.setClickable(true);
            remove.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v2) {
                // The local copy is deleted together with its metadata entry.
                new File(meta.optString("path")).delete();
                attachments.remove(kind);
                saveDraft();
                showFormKeep((ScrollView) root.getChildAt(0));
            }});
            actions.addView(remove);
        } else {
            TextView attach = uiKit.btn2("+  Anexar");
            // Mode "form" makes the result land in attachments rather than being uploaded straight
            // away.
            attach.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v2) { attachMenu(kind, label, "form"); }});
            actions.addView(attach, new LinearLayout.LayoutParams(-2, -2));
            TextView none = uiKit.text("Não tenho", 14, Ui.MUTE, true);
            none.setPadding(uiKit.dp(16), uiKit.dp(10), 0, uiKit.dp(10));
            none.setClickable(true);
            none.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v2) {
                formValues.put("absent_" + kind, "1");
                saveDraft();
                showFormKeep((ScrollView) root.getChildAt(0));
            }});
            actions.addView(none);
        }
        wrap.addView(actions);
        return wrap;
    }

    // ---------- regulamento ----------
    private void regulation(LinearLayout col) {
        // Builds section 07: the language picker, then either a load button or the loaded
        // regulation summary, two confirmation checkboxes, the typed signature and the finger
        // signature pad. While the regulation is not loaded, the early return after the button
        // means none of the later parts are shown.
        section(col, "07 · Regulamento interno", "Obrigatório para trabalhadores. Escolha a língua, leia e assine.");
        final Map<String, String> langs = new LinkedHashMap<>();
        Map<String, String> serverLangs = schema.selects.get("mxrh_rules_lang");
        // Only two-lowercase-letter keys are accepted as languages, which drops a placeholder
        // entry with an empty key. With none left, Portuguese alone is offered.
        if (serverLangs != null) for (Map.Entry<String, String> e : serverLangs.entrySet())
            if (e.getKey().matches("[a-z]{2}")) langs.put(e.getKey(), e.getValue());
        if (langs.isEmpty()) langs.put("pt", "Português");
        // On first use the device language is chosen when the server offers it, otherwise "pt".
        if (v("mxrh_rules_lang").isEmpty()) {
            String locale = Locale.getDefault().getLanguage();
            formValues.put("mxrh_rules_lang", langs.containsKey(locale) ? locale : "pt");
        }
        final String lang = v("mxrh_rules_lang");
        TextView pick = box((langs.containsKey(lang) ? langs.get(lang) : lang) + "  ▾", false);
        pick.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            final List<String> ks = new ArrayList<>(langs.keySet()), ns = new ArrayList<>(langs.values());
            new AlertDialog.Builder(MainActivity.this).setTitle("Língua do regulamento")
                    .setItems(ns.toArray(new String[0]), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int which) {
                        formValues.put("mxrh_rules_lang", ks.get(which));
                        // A new language invalidates the loaded text and both confirmations, since
                        // they referred to the previous text.
                        rules = null; read = accept = false;
                        saveDraft();
                        showFormKeep((ScrollView) root.getChildAt(0));
                    }}).show();
        }});
        col.addView(reg("mxrh_rules_lang", "Língua", true, pick));

        // The regulation counts as loaded only if its "language" field matches the selected
        // language; a mismatch shows the load button again.
        if (rules == null || !lang.equals(rules.optString("language"))) {
            TextView load = uiKit.btn2("Carregar o regulamento");
            if (errors.containsKey("rules")) {
                load.setBackground(uiKit.ripple(0xFFFFF7F6, 24, Ui.RED));
                load.setTextColor(Ui.RED);
            }
            fieldViews.put("rules", load);
            load.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v2) {
                net("A carregar o regulamento…", new Job() { @Override public String run() throws Exception {
                    // The language code goes through Web.enc before entering the query string.
                    Web.Resp r = Web.get(Web.FORM + "?regulation_language=" + Web.enc(lang));
                    JSONObject json = new JSONObject(r.body);
                    // A response without a "hash" is rejected. That hash is later sent with the
                    // submission alongside the language.
                    if (json.optString("hash").isEmpty()) return "Regulamento indisponível. Contacte RH.";
                    rules = json;
                    return null;
                }}, new Done() { @Override public void ok() { showFormKeep((ScrollView) root.getChildAt(0)); }});
            }});
            col.addView(load, uiKit.lpm(12));
            return;
        }

        LinearLayout card = uiKit.card();
        col.addView(card, uiKit.lpm(12));
        card.addView(uiKit.text(rules.optString("title"), 15.5f, Ui.INK, true));
        JSONArray items = rules.optJSONArray("rules");
        // The rule count comes from the "rules" array and is treated as zero when the array is
        // absent.
        card.addView(uiKit.small((items == null ? 0 : items.length()) + " regras · versão " + rules.optString("version")));
        TextView readFull = uiKit.link("Ler o regulamento completo");
        readFull.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { readRules(); }});
        card.addView(readFull);
        card.addView(uiKit.small(rules.optString("help")));

        final CheckBox c1 = new CheckBox(this), c2 = new CheckBox(this);
        for (CheckBox c : new CheckBox[]{c1, c2}) {
            c.setTextSize(14.5f); c.setTextColor(Ui.INK);
            c.setButtonTintList(ColorStateList.valueOf(Ui.INK));
            c.setPadding(uiKit.dp(6), uiKit.dp(10), 0, uiKit.dp(10));
        }
        c1.setText(rules.optString("read")); c1.setChecked(read);
        c2.setText(rules.optString("accept")); c2.setChecked(accept);
        if (errors.containsKey("rules_checks"))
            for (CheckBox c : new CheckBox[]{c1, c2}) if (!c.isChecked()) {
                c.setTextColor(Ui.RED); c.setButtonTintList(ColorStateList.valueOf(Ui.RED));
            }
        c1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
            read = checked;
            if (checked) { c1.setTextColor(Ui.INK); c1.setButtonTintList(ColorStateList.valueOf(Ui.INK)); }
            // The error is dropped once both boxes are ticked, but nothing is repainted; unticking
            // later is caught again by need().
            if (read && accept) errors.remove("rules_checks");
        }});
        c2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
            accept = checked;
            if (checked) { c2.setTextColor(Ui.INK); c2.setButtonTintList(ColorStateList.valueOf(Ui.INK)); }
            if (read && accept) errors.remove("rules_checks");
        }});
        // Scrolling to this error targets the first checkbox.
        fieldViews.put("rules_checks", c1);
        col.addView(c1, uiKit.lpm(8));
        col.addView(c2);

        // The signature name is prefilled from the full name when empty, because need() requires
        // the two to match after norm().
        if (v("mxrh_rules_signature").isEmpty() && !v("nome").isEmpty()) formValues.put("mxrh_rules_signature", v("nome"));
        col.addView(textField("mxrh_rules_signature", rules.optString("sign", "Assinatura — nome completo"), true, InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT));

        LinearLayout ink = uiKit.col();
        ink.setPadding(0, uiKit.dp(14), 0, 0);
        LinearLayout topLine = uiKit.row();
        topLine.addView(uiKit.text("Assine com o dedo *", 13.5f, Ui.INK2, true), uiKit.weight());
        TextView clear = uiKit.text("Limpar", 14, Ui.BLUE, true);
        clear.setPadding(uiKit.dp(12), uiKit.dp(6), 0, uiKit.dp(6));
        clear.setClickable(true);
        topLine.addView(clear);
        ink.addView(topLine);
        // The pad is kept across rebuilds of this section, so a drawn signature survives a redraw.
        if (signature == null) signature = new SignatureView(this, uiKit.density);
        else ((ViewGroup) signature.getParent()).removeView(signature);
        boolean inkBad = errors.containsKey("ink");
        signature.setBackground(uiKit.shape(inkBad ? 0xFFFFF7F6 : Ui.BG, 14, inkBad ? Ui.RED : Ui.LINE2));
        clear.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v2) { signature.clear(); }});
        signature.onChange = new Runnable() { @Override public void run() {
            // Only a change that leaves strokes on the pad while an error is recorded restores the
            // normal border; later changes find no error and do nothing.
            if (!signature.empty() && errors.remove("ink") != null) signature.setBackground(uiKit.shape(Ui.BG, 14, Ui.LINE2));
        }};
        // The whole block is registered, so scrolling to "ink" lands on the heading row above the
        // pad.
        fieldViews.put("ink", ink);
        if (inkBad) { TextView err = uiKit.text(errors.get("ink"), 13, Ui.RED, true); err.setPadding(0, uiKit.dp(6), 0, 0); ink.addView(err); }
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, uiKit.dp(170));
        sp.topMargin = uiKit.dp(6);
        // Inserted at index 1, between the heading row and the error line added just above, so any
        // message sits under the pad.
        ink.addView(signature, 1, sp);
        TextView note = uiKit.small(rules.optString("note"));
        note.setPadding(0, uiKit.dp(8), 0, 0);
        ink.addView(note);
        col.addView(ink);
    }

    /**
     * Shows every rule in a scrolling dialog. Each item's first line becomes the numbered heading,
     * and anything after the first newline becomes its body; an item without a newline shows only
     * a heading. Confirming with the button sets read and redraws, so the first checkbox appears
     * ticked.
     */
    private void readRules() {
        LinearLayout box = uiKit.col();
        box.setPadding(uiKit.dp(22), uiKit.dp(10), uiKit.dp(22), uiKit.dp(10));
        JSONArray items = rules.optJSONArray("rules");
        for (int i = 0; items != null && i < items.length(); i++) {
            String raw = items.optString(i);
            String[] parts = raw.split("\n", 2);
            TextView head = uiKit.text((i + 1) + ". " + parts[0], 15, Ui.INK, true);
            head.setPadding(0, uiKit.dp(14), 0, uiKit.dp(4));
            box.addView(head);
            if (parts.length > 1) box.addView(uiKit.body(parts[1]));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        new AlertDialog.Builder(this).setTitle(rules.optString("title")).setView(scroll)
                .setPositiveButton("Li o regulamento", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { read = true; showFormKeep((ScrollView) root.getChildAt(0)); }
                }).show();
    }

    // ---------- validação ----------
    private int need() {
        // Validates the whole form from formValues alone and returns the number of problems.
        // Errors from the previous run are cleared first. New errors are inserted in on-screen
        // order, so the first entry is the top-most problem.
        errors.clear();
        String vinculo = v("vinculo");
        if (v("nome").trim().length() < 3) errors.put("nome", "Indique o nome completo.");
        // Example: "+00 123 456 789" has 15 allowed characters and passes. Letters or fewer than 7
        // characters fail, with a different message when the field is empty.
        if (!v("telefone").matches("[0-9 +().-]{7,40}")) errors.put("telefone", v("telefone").isEmpty() ? "Campo obrigatório." : "Verifique o número.");
        if (!Patterns.EMAIL_ADDRESS.matcher(v("email").trim()).matches()) errors.put("email", v("email").isEmpty() ? "Campo obrigatório." : "Verifique o email.");
        if (v("localidade").trim().length() < 2) errors.put("localidade", "Campo obrigatório.");
        for (String key : new String[]{"funcao", "categoria1", "zona", "regime"})
            if (v(key).isEmpty()) errors.put(key, "Escolha uma opção.");
        if ("Outro".equals(v("funcao")) && v("outra_funcao").trim().length() < 2) errors.put("outra_funcao", "Descreva a especialidade.");
        if ("empresa".equals(vinculo) && v("empresa").trim().length() < 2) errors.put("empresa", "Indique o nome da empresa.");
        // The NIF is optional, but when given it must be nine digits after spaces are removed:
        // "123 456 789" passes and "12345678" fails.
        if (!v("nif").isEmpty() && !v("nif").replace(" ", "").matches("\\d{9}")) errors.put("nif", "NIF / NIPC com 9 dígitos.");
        if (!"1".equals(v("informacao_privacidade"))) errors.put("informacao_privacidade", "Confirme a informação sobre os dados pessoais.");
        if ("trabalhador".equals(vinculo)) {
            // Regulation checks apply only to workers. Until the regulation is loaded, only the
            // load error is reported, not the checkboxes or signatures.
            if (rules == null) errors.put("rules", "Carregue e leia o regulamento interno.");
            else {
                if (!read || !accept) errors.put("rules_checks", "Confirme a leitura e a aceitação do regulamento.");
                if (v("mxrh_rules_signature").trim().isEmpty()) errors.put("mxrh_rules_signature", "Escreva o nome completo.");
                else if (!norm(v("mxrh_rules_signature")).equals(norm(v("nome")))) errors.put("mxrh_rules_signature", "Tem de ser igual ao nome completo.");
                if (signature == null || signature.empty()) errors.put("ink", "Assine com o dedo no quadro.");
            }
        }
        return errors.size();
    }

    /**
     * Comparison key for names: it trims, collapses whitespace, lowercases, then decomposes the
     * text and removes combining marks. Example: "  Ána   EXEMPLO " becomes "ana exemplo".
     */
    private static String norm(String value) {
        String x = value.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        return Normalizer.normalize(x, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    // ---------- envio ----------
    private void submit() {
        // On failure, the form is redrawn so every field paints its error, the count is toasted
        // and the first error is scrolled into view. On success, the values are posted in the
        // background with a freshly downloaded csrf value.
        int count = need();
        if (count > 0) {
            // Redesenha com os campos em falta marcados e leva o ecrã até ao primeiro.
            String first = errors.keySet().iterator().next();
            saveDraft();
            showForm();
            toast(count == 1 ? "Falta 1 campo, marcado a vermelho." : "Faltam " + count + " campos, marcados a vermelho.");
            root.post(new Runnable() { @Override public void run() {
                View target = fieldViews.get(first);
                // Posted so the new layout has positions. The target's top minus a margin, floored
                // at zero, keeps the field clear of the top edge.
                if (target != null) ((ScrollView) root.getChildAt(0)).smoothScrollTo(0, Math.max(0, target.getTop() - uiKit.dp(90)));
            }});
            return;
        }
        saveDraft();
        // Signature strokes are read on the main thread before the job starts, so the worker does
        // not touch the view.
        final String inkJson = signature == null ? null : signature.json();
        final String vinculo = v("vinculo");
        net("A enviar a candidatura…",
                new Job() { @Override public String run() throws Exception {
                    // csrf fresco antes de enviar.
                    Web.FormInfo fresh = Web.parseForm(Web.get(Web.FORM).body);
                    // The csrf value cached in schema is not reused. A form page without one
                    // aborts the send before any data leaves.
                    if (fresh.csrf.isEmpty()) return "O formulário não está disponível. Tente mais tarde.";

                    List<String[]> fields = new ArrayList<>();
                    fields.add(new String[]{"public_csrf", fresh.csrf});
                    // Sent empty, as fixed fields of every submission.
                    fields.add(new String[]{"invite_token", ""});
                    fields.add(new String[]{"website", ""});
                    for (Map.Entry<String, String> e : formValues.entrySet()) {
                        // Internal keys are skipped. Regulation values are added explicitly below
                        // from the loaded rules, and absent flags become doc_state entries.
                        if (e.getKey().startsWith("mxrh_") || e.getKey().startsWith("absent_")) continue;
                        fields.add(new String[]{e.getKey(), e.getValue().trim()});
                    }
                    // Every document kind in the fresh form gets a state: "nao_tenho" when it was
                    // declared absent and has no file, empty otherwise.
                    for (String kind : fresh.docs.keySet()) {
                        String state = !attachments.containsKey(kind) && "1".equals(v("absent_" + kind)) ? "nao_tenho" : "";
                        fields.add(new String[]{"doc_state[" + kind + "]", state});
                    }
                    // vinculo was captured on the main thread. rules is read here from the worker,
                    // and need() only passed for workers if it was non-null.
                    if ("trabalhador".equals(vinculo)) {
                        fields.add(new String[]{"mxrh_rules_lang", rules.optString("language")});
                        fields.add(new String[]{"mxrh_rules_hash", rules.optString("hash")});
                        // Both confirmations are sent as "1" because need() refuses to submit
                        // unless both were ticked.
                        fields.add(new String[]{"mxrh_rules_checks[read]", "1"});
                        fields.add(new String[]{"mxrh_rules_checks[accept]", "1"});
                        fields.add(new String[]{"mxrh_rules_signature", v("mxrh_rules_signature").trim()});
                        fields.add(new String[]{"mxrh_rules_ink", inkJson});
                    }
                    List<Web.Part> parts = new ArrayList<>();
                    // Each attachment becomes a file part named "doc_" plus its kind, carrying its
                    // stored name and MIME type.
                    for (Map.Entry<String, JSONObject> e : attachments.entrySet())
                        parts.add(new Web.Part("doc_" + e.getKey(), e.getValue().optString("name"),
                                e.getValue().optString("mime"), new File(e.getValue().optString("path"))));

                    Web.Resp r = Web.post(Web.FORM, fields, parts);
                    // Success is recognised only by a token in the redirect location. Without one,
                    // the page's alert text, if any, becomes the error shown to the user.
                    String tok = Web.tokenFrom(r.location);
                    if (tok.isEmpty()) {
                        String alert = Web.alert(r.body);
                        return alert.isEmpty() ? "Não foi possível enviar. Verifique os campos e tente de novo." : alert;
                    }
                    // The new token replaces any earlier one, so the area opens on this
                    // application.
                    prefs.edit().putString("token", tok).apply();
                    return null;
                }},
                new Done() { @Override public void ok() {
                    // Runs only after the server accepted the application: the draft and its files
                    // are dropped, and the area opens with a confirmation banner.
                    clearDraft();
                    showArea("Candidatura recebida. Guarde também o email de confirmação.");
                }});
    }

    // ================= ANEXOS (digitalizar ↔ ficheiro) =================
    private void attachMenu(String kind, String label, String mode) {
        // The pending kind, label and mode are kept in fields and also in preferences. The
        // activity may be destroyed while the scanner or file picker is in front, and
        // onActivityResult would otherwise not know where the result belongs.
        pKind = kind; pLabel = label; pMode = mode;
        prefs.edit().putString("pk", kind).putString("pl", label).putString("pm", mode).apply();
        final String[] opts = {"Digitalizar documento", "Escolher ficheiro (PDF)"};
        new AlertDialog.Builder(this).setTitle(label).setItems(opts, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                try {
                    // The scanner receives the kind, and the picker is limited to openable PDF
                    // documents. If either fails to start, for example because no app handles it,
                    // only a toast is shown.
                    if (which == 0) startActivityForResult(new Intent(MainActivity.this, ScanActivity.class).putExtra("kind", kind), R_SCAN);
                    else {
                        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        pick.addCategory(Intent.CATEGORY_OPENABLE);
                        pick.setType("application/pdf");
                        startActivityForResult(pick, R_FILE);
                    }
                } catch (Exception e) { toast("Não existe aplicação para esta opção."); }
            }
        }).show();
    }

    /**
     * Ignores results that are not RESULT_OK, and restores pending fields lost to recreation from
     * preferences. The file is then prepared on a worker thread. A scan result is taken from the
     * returned path. A picked document is passed to Media.copy, and the returned file must pass
     * Media.isPdf. Files over 6 MB are deleted and refused, and the outcome goes back to the main
     * thread for attached().
     */
    @Override protected void onActivityResult(int req, int res, final Intent data) {
        if (res != Activity.RESULT_OK) return;
        if (pKind == null) {
            pKind = prefs.getString("pk", null);
            pLabel = prefs.getString("pl", "");
            pMode = prefs.getString("pm", "form");
        }
        // With nothing pending at all, the result cannot be matched to a document and is dropped.
        if (pKind == null) return;
        final String kind = pKind, label = pLabel, mode = pMode;
        showBusy("A preparar o anexo…");
        new Thread(new Runnable() { @Override public void run() {
            // Defaults used when no better value is found; the PDF MIME type is the only one ever
            // produced here.
            File file = null; String name = "documento", mime = "application/pdf", error = null;
            try {
                if (req == R_SCAN) {
                    file = new File(data.getStringExtra("file"));
                } else {
                    Uri uri = data.getData();
                    name = Media.name(MainActivity.this, uri);
                    file = Media.copy(MainActivity.this, uri, "pdf");
                    if (!Media.isPdf(file)) { file.delete(); file = null; error = "Escolha um PDF válido ou use a câmara para digitalizar."; }
                    else if (!name.toLowerCase(Locale.ROOT).endsWith(".pdf")) name += ".pdf";
                }
                // Media.LIMIT is 6 * 1024 * 1024 = 6291456 bytes; a file one byte larger is deleted
                // and refused.
                if (file != null && file.length() > Media.LIMIT) { file.delete(); file = null; error = "O ficheiro tem mais de 6 MB."; }
                if (req == R_SCAN) {
                    // For scans, the name comes from the result extras, with a name built from the
                    // kind when none is given.
                    name = data.getStringExtra("name");
                    if (name == null || name.isEmpty()) name = "NORVA_Scan_" + kind + ".pdf";
                }
            } catch (Exception e) { error = "Não foi possível ler o ficheiro."; }
            final String fe = error; final File ff = file; final String fn = name, fm = mime;
            handler.post(new Runnable() { @Override public void run() {
                hideBusy();
                // A missing file without a message is reported as a cancelled attachment.
                if (fe != null || ff == null) { toast(fe != null ? fe : "Anexo cancelado."); return; }
                attached(kind, label, mode, fn, fm, ff);
            }});
        }}).start();
    }

    /**
     * Builds the metadata JSON for a prepared file. In "form" mode it replaces any earlier
     * attachment of the same kind and deletes the older file. It also clears the absent flag and
     * redraws the form, but only if the form is on screen. In any other mode, the file is uploaded
     * at once through the area.
     */
    private void attached(String kind, String label, String mode, String name, String mime, File file) {
        try {
            JSONObject meta = new JSONObject();
            meta.put("name", name);
            meta.put("mime", mime);
            meta.put("path", file.getAbsolutePath());
            meta.put("label", label);
            if ("form".equals(mode)) {
                formValues.remove("absent_" + kind);
                JSONObject old = attachments.put(kind, meta);
                if (old != null) new File(old.optString("path")).delete();
                saveDraft();
                if ("form".equals(screen)) showFormKeep((ScrollView) root.getChildAt(0));
                toast("Anexado: " + label);
            } else {
                upload(kind, name, mime, file);
            }
        } catch (Exception ignored) {}
        pKind = null;
        // Clears the pending kind, so a later result without a fresh attachMenu call is not
        // matched to this document.
        prefs.edit().remove("pk").remove("pc").apply();
    }

    // ================= ÁREA DO CANDIDATO (acompanhar a candidatura) =================
    /** Ida e volta ao servidor sem mexer no ecrã. Devolve null se a ligação já não é válida. */
    private Web.AreaInfo fetchArea() throws Exception {
        // The token is appended to the query as stored. A 404, or a page without a csrf value,
        // both mean the link no longer works.
        Web.Resp r = Web.get(Web.AREA + "?t=" + token());
        if (r.code == 404) return null;
        Web.AreaInfo info = Web.parseArea(r.body);
        return info.csrf.isEmpty() ? null : info;
    }

    /** Abre a área do candidato; se a ligação já não é válida, esquece o token guardado. */
    private void showArea(final String banner) {
        // Without a token there is nothing to open. Home is drawn first so it stays underneath
        // while loading and remains if the fetch fails. The screen name is set to "area" before
        // loading starts.
        if (token() == null) { showHome(); return; }
        showHome();
        screen = "area";
        net("A abrir a sua candidatura…",
                new Job() { @Override public String run() throws Exception {
                    Web.AreaInfo info = fetchArea();
                    if (info == null) {
                        // An invalid link forgets the token and returns to home. showHome is
                        // posted because this code runs on the worker thread.
                        prefs.edit().remove("token").apply();
                        handler.post(new Runnable() { @Override public void run() { showHome(); }});
                        return "A ligação da candidatura já não é válida. Trabalhadores: toque em «Entrar com código».";
                    }
                    area = info;
                    return null;
                }},
                new Done() { @Override public void ok() { renderArea(banner); }});
    }

    /** Renova a área em segundo plano, sem "a abrir…"; em erro fica tudo como estava. */
    private void refreshArea(final boolean visible) {
        // visible true falls back to the full showArea with its overlay. The silent path ignores a
        // dead link and all exceptions, leaving the current page untouched.
        if (token() == null) return;
        if (visible) { showArea(null); return; }
        new Thread(new Runnable() { @Override public void run() {
            try {
                final Web.AreaInfo info = fetchArea();
                if (info == null) return;
                handler.post(new Runnable() { @Override public void run() {
                    if (!"area".equals(screen) || busy != null) return;   // o utilizador saiu entretanto
                    area = info;
                    renderArea(null);
                }});
            } catch (Exception ignored) {}
        }}).start();
    }

    /** Envia uma ação sobre o processo e, se correr bem, reabre a área com a mensagem indicada. */
    private void act(String msg, final List<String[]> fields, final List<Web.Part> files, final String ok) {
        // Every action posts the token and the area's csrf value ahead of its own fields. A 302 or
        // 303 reply counts as success and reloads the area with ok as the banner. Any other reply
        // shows the page alert, or a generic message when there is none.
        net(msg, new Job() { @Override public String run() throws Exception {
            List<String[]> all = new ArrayList<>();
            all.add(new String[]{"t", token()});
            // Recreated while the scanner or picker was open, the area may not be loaded yet.
            if (area == null) area = fetchArea();
            all.add(new String[]{"csrf", area.csrf});
            all.addAll(fields);
            Web.Resp r = Web.post(Web.AREA, all, files);
            boolean redirected = r.code == 303 || r.code == 302;
            if (redirected) return null;
            String alert = Web.alert(r.body);
            return alert.isEmpty() ? "Não foi possível concluir. Tente de novo." : alert;
        }}, new Done() { @Override public void ok() { showArea(ok); }});
    }

    /**
     * Turns alternating key and value arguments into pairs, for example pairs("a", "anexar") gives
     * one pair a=anexar. A trailing key without a value is dropped.
     */
    private static List<String[]> pairs(String... kv) {
        List<String[]> out = new ArrayList<>();
        for (int i = 0; i + 1 < kv.length; i += 2) out.add(new String[]{kv[i], kv[i + 1]});
        return out;
    }

    /**
     * Redraws the area from the last fetched area object, without touching the network. The page
     * holds a header with a menu, an optional banner and a status summary, then the RH requests
     * and the messages, with a composer when allowed. Below come the needed, sent and declared
     * documents, and an upload button when the server allows it.
     */
    private void renderArea(String banner) {
        screen = "area";
        LinearLayout col = uiKit.col();
        page(col);

        TextView more = uiKit.text("⋮", 24, Ui.INK, true);
        more.setPadding(uiKit.dp(14), uiKit.dp(4), uiKit.dp(4), uiKit.dp(4));
        more.setClickable(true);
        more.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { areaMenu(v); }});
        col.addView(topBar("NORVA Equipa", "Candidatura #" + area.id, false, more));

        if (banner != null) {
            TextView ok = uiKit.chip("✓ " + banner, Ui.GREEN, Ui.GREEN_SOFT);
            ok.setPadding(uiKit.dp(14), uiKit.dp(10), uiKit.dp(14), uiKit.dp(11));
            col.addView(ok, uiKit.lpm(4));
        }

        LinearLayout summary = uiKit.card();
        col.addView(summary, uiKit.lpm(10));
        summary.addView(uiKit.text(area.name, 21, Ui.INK, true));
        String stateLower = area.state.toLowerCase(Locale.ROOT);
        int sc = Ui.BLUE, sb = Ui.BLUE_SOFT;
        // The chip colour for the state is chosen by substring, and the order of the tests
        // matters. "Não selecionado" contains "não", so it skips the first branch and takes the
        // third, error style; "Selecionado" takes the first. Anything unmatched keeps the default
        // colours.
        if (stateLower.contains("selecionado") && !stateLower.contains("não")) { sc = Ui.GREEN; sb = Ui.GREEN_SOFT; }
        else if (stateLower.contains("jurídico")) { sc = Ui.GREEN; sb = Ui.GREEN_SOFT; }
        else if (stateLower.contains("não")) { sc = Ui.RED; sb = Ui.RED_SOFT; }
        LinearLayout stateRow = uiKit.row();
        stateRow.setPadding(0, uiKit.dp(12), 0, 0);
        stateRow.addView(uiKit.text("Estado", 14, Ui.MUTE, false), uiKit.weight());
        stateRow.addView(uiKit.chip(area.state, sc, sb));
        summary.addView(stateRow);

        if (!area.requests.isEmpty()) {
            section(col, "Pedidos do RH", null);
            for (Web.Req r : area.requests) col.addView(requestCard(r), uiKit.lpm(10));
        }

        section(col, "Mensagens", null);
        if (area.messages.isEmpty()) col.addView(uiKit.small("Ainda sem mensagens."));
        for (Web.Msg m : area.messages) col.addView(bubble(uiKit, m));
        // The composer appears only when the server allows messages. Texts shorter than two
        // characters after trimming are refused locally.
        if (area.canMessage) {
            final EditText input = uiKit.input("Escrever ao RH…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            LinearLayout composer = uiKit.row();
            composer.setPadding(0, uiKit.dp(12), 0, 0);
            composer.addView(input, uiKit.weight());
            composer.addView(uiKit.gap(1), new LinearLayout.LayoutParams(uiKit.dp(8), 1));
            TextView send = uiKit.btn("Enviar");
            composer.addView(send, new LinearLayout.LayoutParams(-2, uiKit.dp(50)));
            col.addView(composer);
            send.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v2) {
                String text = input.getText().toString().trim();
                if (text.length() < 2) { toast("Escreva a mensagem."); return; }
                // The text goes out with the "mensagem" action, and success reloads the area with
                // a banner.
                act("A enviar…", pairs("a", "mensagem", "mensagem", text), null, "Mensagem enviada.");
            }});
        }

        section(col, "Documentos", null);
        // Each needed entry holds a label at index 0 and a status text at index 1. The status text
        // picks the chip colour by substring and is displayed as received.
        for (String[] item : area.needed) {
            String st = item[1].toLowerCase(Locale.ROOT);
            int c = Ui.MUTE, b = Ui.S2;
            if (st.contains("validado")) { c = Ui.GREEN; b = Ui.GREEN_SOFT; }
            else if (st.contains("verificação")) { c = Ui.BLUE; b = Ui.BLUE_SOFT; }
            else if (st.contains("enviar")) { c = Ui.ORANGE; b = Ui.ORANGE_SOFT; }
            LinearLayout row = uiKit.row();
            row.setPadding(0, uiKit.dp(10), 0, uiKit.dp(10));
            row.addView(uiKit.text(item[0], 14.5f, Ui.INK, false), uiKit.weight());
            row.addView(uiKit.chip(item[1], c, b));
            col.addView(row);
            col.addView(uiKit.divider());
        }
        // The empty notice appears only when there are neither sent files nor documents declared
        // absent.
        if (area.files.isEmpty() && area.declared.isEmpty()) col.addView(uiKit.small("Nenhum documento enviado."));
        for (Web.Doc d : area.files) {
            LinearLayout row = uiKit.row();
            row.setPadding(0, uiKit.dp(10), 0, uiKit.dp(10));
            LinearLayout info = uiKit.col();
            info.addView(uiKit.text(d.name, 14.5f, Ui.INK, true));
            info.addView(uiKit.small(d.label));
            row.addView(info, uiKit.weight());
            String st = d.status.toLowerCase(Locale.ROOT);
            // Rejected wins over validated, so a status containing both substrings shows as
            // refused. Anything else counts as under verification.
            TextView chip = st.contains("rejeit") ? uiKit.chip("Recusado", Ui.RED, Ui.RED_SOFT)
                    : (st.contains("valid") ? uiKit.chip("Validado", Ui.GREEN, Ui.GREEN_SOFT)
                    : uiKit.chip("Em verificação", Ui.BLUE, Ui.BLUE_SOFT));
            row.addView(chip);
            col.addView(row);
            col.addView(uiKit.divider());
        }
        for (String declared : area.declared) {
            LinearLayout row = uiKit.row();
            row.setPadding(0, uiKit.dp(10), 0, uiKit.dp(10));
            row.addView(uiKit.text(declared, 14.5f, Ui.INK2, false), uiKit.weight());
            row.addView(uiKit.chip("Não tem", Ui.MUTE, Ui.S2));
            col.addView(row);
            col.addView(uiKit.divider());
        }
        // Upload needs both the server permission flag and at least one uploadable kind.
        if (area.canAttach && !area.upload.isEmpty()) {
            TextView add = uiKit.btn2("+  Enviar documento");
            add.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v2) { chooseKind(); }});
            col.addView(add, uiKit.lpm(14));
        }
    }

    /**
     * The candidate's own messages align right in the dark bubble, and others align left. For
     * others, everything before the first "·" in the meta text is replaced, so "equipa · 10:00"
     * becomes "Recursos Humanos · 10:00". With no "·", the whole meta text is replaced.
     */
    static View bubble(Ui uiKit, Web.Msg m) {
        LinearLayout wrap = uiKit.col();
        wrap.setGravity(m.mine ? Gravity.END : Gravity.START);
        wrap.setPadding(m.mine ? uiKit.dp(40) : 0, uiKit.dp(8), m.mine ? 0 : uiKit.dp(40), 0);
        TextView body = uiKit.text(m.body, 15, m.mine ? 0xFFFFFFFF : Ui.INK, false);
        body.setPadding(uiKit.dp(14), uiKit.dp(10), uiKit.dp(14), uiKit.dp(11));
        body.setBackground(uiKit.shape(m.mine ? Ui.INK : Ui.S2, 18, 0));
        wrap.addView(body, new LinearLayout.LayoutParams(-2, -2));
        TextView meta = uiKit.text(m.mine ? m.meta : m.meta.replaceFirst("^[^·]*", "Recursos Humanos "), 11.5f, Ui.FAINT, false);
        meta.setPadding(uiKit.dp(4), uiKit.dp(4), uiKit.dp(4), 0);
        wrap.addView(meta);
        return wrap;
    }

    /**
     * Pending requests get an optional comment field and two answer buttons, labelled from the
     * request or defaulting to Sim and Não. Requests that are not pending are display only.
     */
    private View requestCard(final Web.Req r) {
        LinearLayout card = uiKit.card();
        LinearLayout head = uiKit.row();
        head.addView(uiKit.text(r.kind + (r.date.isEmpty() ? "" : " · " + r.date), 13.5f, Ui.MUTE, true), uiKit.weight());
        head.addView(r.pending ? uiKit.chip("Por responder", Ui.ORANGE, Ui.ORANGE_SOFT) : uiKit.chip("Informação", Ui.MUTE, Ui.S2));
        card.addView(head);
        TextView body = uiKit.body(r.body);
        body.setPadding(0, uiKit.dp(8), 0, 0);
        card.addView(body);
        if (r.pending) {
            final EditText note = uiKit.input("Comentário (opcional)", 0);
            card.addView(note, uiKit.lpm(12));
            TextView yes = uiKit.btn(r.yes.isEmpty() ? "Sim" : r.yes);
            TextView no = uiKit.btn2(r.no.isEmpty() ? "Não" : r.no);
            card.addView(yes, uiKit.lpm(12));
            card.addView(no, uiKit.lpm(8));
            // One listener serves both buttons and tells them apart by identity. It sends "sim"
            // for the yes button and "nao" otherwise, with the comment as typed.
            View.OnClickListener answer = new View.OnClickListener() { @Override public void onClick(View v) {
                act("A enviar a resposta…", pairs("a", "responder_pedido", "request_id", r.id,
                        "resposta", v == yes ? "sim" : "nao", "comentario", note.getText().toString()), null, "Resposta enviada.");
            }};
            yes.setOnClickListener(answer);
            no.setOnClickListener(answer);
        }
        return card;
    }

    /**
     * Two-step choice: first the document kind, then what to do with it. Attaching a file goes
     * through attachMenu in "area" mode and is uploaded on return. Declaring the document not held
     * is posted at once with an empty file list.
     */
    private void chooseKind() {
        final List<String> kinds = new ArrayList<>(area.upload.keySet());
        final List<String> labels = new ArrayList<>(area.upload.values());
        new AlertDialog.Builder(this).setTitle("Que documento?")
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int which) {
                    final String kind = kinds.get(which), label = labels.get(which);
                    new AlertDialog.Builder(MainActivity.this).setTitle(label)
                            .setItems(new String[]{"Enviar documento", "Não tenho"}, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d2, int w) {
                                if (w == 0) attachMenu(kind, label, "area");
                                else act("A guardar…", pairs("a", "anexar", "doc_state[" + kind + "]", "nao_tenho"), new ArrayList<Web.Part>(), "Indicado: não tem.");
                            }}).show();
                }}).show();
    }

    /**
     * Uploads a single prepared file under "doc_" plus its kind, using the "anexar" action; the
     * local file is left in place afterwards.
     */
    private void upload(String kind, String name, String mime, File file) {
        List<Web.Part> parts = new ArrayList<>();
        parts.add(new Web.Part("doc_" + kind, name, mime, file));
        act("A enviar o documento…", pairs("a", "anexar"), parts, "Documento enviado ao RH.");
    }

    /**
     * Menu actions: reload with the overlay, open the receipt path or the web area in a browser,
     * or forget this application on the device after confirmation. Forgetting only removes the
     * local token and the in-memory area.
     */
    private void areaMenu(View anchor) {
        final String[] options = {"Atualizar", "Comprovativo (PDF)", "Abrir no navegador", "Remover deste telemóvel"};
        new AlertDialog.Builder(this).setItems(options, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int which) {
            if (which == 0) showArea(null);
            else if (which == 1) open(Web.BASE + area.receipt);
            else if (which == 2) open(Web.BASE + Web.AREA + "?t=" + token());
            else new AlertDialog.Builder(MainActivity.this).setTitle("Remover deste telemóvel?")
                    .setMessage("A candidatura continua no RH. Para voltar a abri-la, use a ligação privada do email.")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Remover", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d2, int w) {
                        prefs.edit().remove("token").apply();
                        area = null;
                        showHome();
                    }}).show();
        }}).show();
    }

    /**
     * Any failure to start a viewer, such as no browser being installed, becomes a toast instead
     * of a crash.
     */
    private void open(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { toast("Sem navegador disponível."); }
    }
}
