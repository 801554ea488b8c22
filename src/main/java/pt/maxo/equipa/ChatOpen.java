package pt.maxo.equipa;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/** Abre o chat (NORVA Chat) no lado do trabalhador; sem emparelhamento, pede primeiro o código. */
final class ChatOpen implements View.OnClickListener {

    private final Activity activity;

    ChatOpen(Activity activity) { this.activity = activity; }

    @Override public void onClick(View v) {
        activity.startActivity(new Intent(activity, WorkActivity.class).putExtra("go", "chat"));
    }
}
