package pt.maxo.equipa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Experimentar a app: pede nome e e-mail, o servidor (a=try) devolve um código de
 * emparelhamento de experiência, que entra logo, e abre o ponto do novo trabalhador.
 * As regras da experiência são do servidor.
 */
final class MxTry implements View.OnClickListener {

    private final Activity activity;

    MxTry(Activity activity) { this.activity = activity; }

    @Override public void onClick(View v) {
        Ui ui = new Ui(activity);
        final EditText name = ui.input("Nome", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        final EditText email = ui.input("E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LinearLayout box = ui.col();
        box.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0);
        box.addView(ui.small("Recebe uma conta de experiência com o ponto e o chat."));
        box.addView(name, ui.lpm(10));
        box.addView(email, ui.lpm(8));
        final AlertDialog d = new AlertDialog.Builder(activity).setTitle("Experimentar a app").setView(box)
                .setNegativeButton("Cancelar", null).setPositiveButton("Começar", null).show();
        // O botão só fecha o diálogo com os dados válidos.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View b) {
            String n = name.getText().toString().trim(), e = email.getText().toString().trim();
            if (n.length() < 2) { toast("Indique o seu nome."); return; }
            if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) { toast("Indique um e-mail válido."); return; }
            d.dismiss();
            start(n, e);
        }});
    }

    private void start(final String name, final String email) {
        final View busy = WorkActivity.busy(activity, "A preparar a experiência…");
        new Thread(new Runnable() { @Override public void run() {
            String err = null;
            try {
                String code = Api.post(Api.pairs("a", "try", "name", name, "email", email), null).optString("code");
                Api.pair(activity, code, Build.MANUFACTURER + " " + Build.MODEL);
                try { Api.refresh(activity); } catch (Api.Err ignored) {}
            } catch (Api.Err e) { err = e.getMessage(); }
            final String pErr = err;
            activity.runOnUiThread(new Runnable() { @Override public void run() {
                ((ViewGroup) busy.getParent()).removeView(busy);
                if (pErr != null) toast(pErr);
                else activity.startActivity(new Intent(activity, WorkActivity.class));
            }});
        }}).start();
    }

    private void toast(String msg) { Toast.makeText(activity, msg, Toast.LENGTH_LONG).show(); }
}
