/*
 * Shows the update dialog built by MxUpdate, with the version name, optional notes and install
 * steps. "Atualizar" opens the download URL through an ACTION_VIEW intent, and "Mais tarde" just
 * closes the dialog.
 */
package pt.maxo.equipa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Mostra o aviso de atualizacao. */
public final class MxUpdateUi implements Runnable, DialogInterface.OnClickListener {

	private final Activity activity;
	private final String name;
	private final String notes;
	private final String url;

	MxUpdateUi(Activity activity, String name, String notes, String url) {
		this.activity = activity;
		this.name = name;
		this.notes = notes;
		this.url = url;
	}

	@Override
	public void run() {
		// A finishing activity can't host a dialog, so the notice is dropped.
		if (activity.isFinishing()) return;
		try {
			new AlertDialog.Builder(activity)
					.setTitle("Nova versão da Exemplo Equipa")
					.setMessage("Está disponível a versão " + name + "." +
							(notes.length() == 0 ? "" : "\n\n" + notes) +
							"\n\nToque em «Atualizar», abra o ficheiro descarregado e confirme a instalação. Os seus dados mantêm-se.")
					.setPositiveButton("Atualizar", this)
					.setNegativeButton("Mais tarde", null)
					.show();
		} catch (Throwable ignored) {}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			// Opens the URL in whatever app handles it. If none exists, the error is ignored and
			// nothing happens.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Throwable ignored) {}
	}
}
