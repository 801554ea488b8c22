/*
 * Checks once per process for a newer app build. check() starts a background thread. run() fetches
 * the INFO JSON and compares its versionCode with the installed one. If the server's is higher,
 * run() hands the name, notes and download URL to MxUpdateUi on the UI thread. Any network or
 * parse failure ends quietly.
 */
package pt.maxo.equipa;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Consulta o servidor em segundo plano (uma vez por processo) e avisa se ha uma versao
 * mais recente. A atualizacao faz-se pelo APK do proprio site. Sem rede, falha em silencio.
 */
public final class MxUpdate implements Runnable {

	static final String INFO = "https://site.example/download.php?download=android&info=1";
	static final String APK = "https://site.example/download.php?download=android";

	/**
	 * Set before the thread starts, so later calls in the process do nothing even if this check
	 * fails.
	 */
	private static volatile boolean done;
	private final Activity activity;

	private MxUpdate(Activity activity) {
		this.activity = activity;
	}

	public static void check(Activity activity) {
		if (done || activity == null) return;
		done = true;
		new Thread(new MxUpdate(activity)).start();
	}

	@Override
	public void run() {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(INFO).openConnection();
			c.setConnectTimeout(8000);
			c.setReadTimeout(8000);
			c.setUseCaches(false);
			if (c.getResponseCode() != 200) return;
			StringBuilder body = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			// Stops reading once the body reaches 8000 chars. Lines are joined without newlines,
			// which doesn't change the meaning of JSON.
			for (String line; (line = in.readLine()) != null && body.length() < 8000; ) body.append(line);
			in.close();
			JSONObject info = new JSONObject(body.toString());
			// A missing versionCode counts as 0, so no dialog appears.
			if (info.optInt("versionCode", 0)
					<= activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode) return;
			final String name = info.optString("versionName", "");
			final String notes = info.optString("notes", "");
			String url = info.optString("url", APK);
			// A URL outside that prefix, or a missing one, falls back to the APK constant.
			if (!url.startsWith("https://site.example/")) url = APK; // so aceita a nossa origem
			// The dialog must be built on the UI thread, not this worker thread.
			activity.runOnUiThread(new MxUpdateUi(activity, name, notes, url));
		} catch (Throwable ignored) {
			// sem rede / resposta invalida: sem impacto na app
		} finally {
			if (c != null) c.disconnect();
		}
	}
}
