/*
 * Hosts a document scanner inside a WebView: page files are served from the app's scan/ assets
 * under a fixed virtual HTTPS host, while the scan engine script is fetched from a server and
 * replaced by the bundled asset when the download fails or lacks an expected marker. onCreate
 * configures the WebView, routes requests under HOST through shouldInterceptRequest, and answers
 * camera requests from that host, deferring to the runtime permission dialog when needed. The page
 * reports back through the MXScan bridge: done writes the PDF and returns its path, MIME type and
 * name to the caller, while cancel and fail finish with RESULT_CANCELED. engineInfo, written while
 * the engine is served, lets the page read which copy it got.
 */
package pt.maxo.equipa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Scanner de documentos in-app numa WebView: a interface vem dos assets e o
 * motor vem do servidor, com a cópia da app como reserva. O PDF final volta
 * à actividade que pediu a captura (ficheiro + nome).
 */
public final class ScanActivity extends Activity {

    /**
     * Base URL of the engine; engine() appends an hour counter as the query string.
     */
    static final String SERVER = "https://equipa-server.example/casas/assets/scan-core.js";
    /**
     * Virtual origin the page is loaded from; only URLs under this prefix are answered by
     * shouldInterceptRequest.
     */
    static final String HOST = "https://appassets.androidplatform.net/scan/";

    private WebView web;
    /**
     * Camera request from the page, held while the runtime permission dialog is open; answered and
     * cleared in onRequestPermissionsResult.
     */
    private PermissionRequest pending;
    /**
     * Volatile because engine() runs on the WebView's request thread while Bridge.engine() reads
     * it on the bridge thread; stays empty until the engine has been served.
     */
    private volatile String engineInfo = ""; // origem+hash do motor carregado

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Must run before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Ui.INK);
        getWindow().setNavigationBarColor(Ui.INK);

        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // File and content URLs are refused; everything the page uses comes through the
        // interceptor.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);

        // Exposes Bridge to page script as window.MXScan; removed again in onDestroy.
        web.addJavascriptInterface(new Bridge(), "MXScan");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning null hands the request to the WebView's default loading; URLs on other
                // hosts are not served from here.
                if (!url.startsWith(HOST)) return null;
                // The engine path is matched before the asset lookup, so it is always produced by
                // engine() and never read directly by file name.
                if (url.startsWith(HOST + "engine/maxo-rh-scan-core.js")) return engine();
                // UI sempre da app: scan/<ficheiro> de assets
                String file = request.getUrl().getLastPathSegment();
                // Only lowercase letters, digits, dots and hyphens pass, so other names fall back
                // to default loading; e.g. index.html passes, Index.html does not.
                if (file == null || !file.matches("[a-z0-9.-]+")) return null;
                try {
                    InputStream in = getAssets().open("scan/" + file);
                    // MIME type from the extension: .js and .css get their own types, every other
                    // name is served as text/html.
                    String mime = file.endsWith(".js") ? "application/javascript"
                            : file.endsWith(".css") ? "text/css" : "text/html";
                    return new WebResourceResponse(mime, "utf-8", in);
                } catch (Exception e) { return null; }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest req) {
                // Requests from any other origin are denied outright.
                if (!req.getOrigin().toString().startsWith("https://appassets.androidplatform.net")) { req.deny(); return; }
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    req.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else {
                    pending = req;
                    // Request code 7 is not checked in onRequestPermissionsResult, which relies
                    // only on pending.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 7);
                }
            }
        });

        String kind = getIntent().getStringExtra("kind");
        if (kind == null) kind = "documento";
        // kind defaults to documento and keeps only lowercase letters and underscores before going
        // into the query; e.g. id-card becomes idcard.
        web.loadUrl(HOST + "index.html?k=" + kind.replaceAll("[^a-z_]", ""));
    }

    /**
     * Motor do servidor com verificação e cópia local de reserva:
     *  - timeouts curtos (sem rede, cai para a cópia da app);
     *  - a resposta do servidor só é usada se validar;
     *  - origem + hash ficam registados em engineInfo.
     */
    private WebResourceResponse engine() {
        byte[] bytes = null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(SERVER
                    + "?app=" + (System.currentTimeMillis() / 3600000L)).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "Equipa Android");
            // Any status other than 200 leaves bytes null, which selects the bundled copy below.
            if (c.getResponseCode() == 200) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] part = new byte[16384];
                    // Reads in 16 KB chunks until read stops returning data.
                    for (int n; (n = in.read(part)) > 0; ) buf.write(part, 0, n);
                }
                bytes = buf.toByteArray();
            }
            c.disconnect();
            // Verificação de integridade leve: tem de ser o motor (MaxoRhScanCore)
            if (bytes != null && !new String(bytes, "UTF-8").contains("MaxoRhScanCore")) bytes = null;
        } catch (Exception e) { bytes = null; if (c != null) c.disconnect(); }

        // The label is chosen before the fallback runs, so it records where the bytes actually
        // came from.
        final String origem = bytes != null ? "servidor equipa-server.example" : "cópia da app (sem ligação)";
        try {
            if (bytes == null) {
                // Fallback: the bundled engine from assets, read with the same chunked loop.
                InputStream in = getAssets().open("scan/maxo-rh-scan-core.js");
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] part = new byte[16384];
                for (int n; (n = in.read(part)) > 0; ) buf.write(part, 0, n);
                in.close();
                bytes = buf.toByteArray();
            }
            // Impressão digital curta (4 bytes do SHA-256)
            byte[] dig = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder h = new StringBuilder();
            // Hex of the first 4 digest bytes, two digits each; e.g. a digest starting 0a ff 01 10
            // gives 0aff0110.
            for (int i = 0; i < 4; i++) h.append(String.format("%02x", dig[i]));
            engineInfo = origem + " · " + h;
            Log.i("EquipaScan", "motor: " + engineInfo);
            return new WebResourceResponse("application/javascript", "utf-8",
                    new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            // If the asset cannot be read either, null leaves the request to default loading and
            // engineInfo keeps its previous value.
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // Only the stored request is answered; results[0] decides, and an empty result array, as
        // when the dialog is interrupted, counts as denied.
        if (pending != null) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                pending.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            else pending.deny();
            pending = null;
        }
    }

    /**
     * super is not called, so Back does not close the activity by itself; the page's mxClose must
     * end it through the bridge, and nothing happens if mxClose is undefined.
     */
    @Override
    public void onBackPressed() {
        // Passa pelo fecho da web app
        web.evaluateJavascript("window.mxClose&&mxClose()", null);
    }

    /**
     * Called from page script on a WebView background thread; each method that ends the activity
     * posts to the UI thread first.
     */
    final class Bridge {
        @JavascriptInterface
        public void done(final String b64, final String name) {
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    File file = Media.newFile(ScanActivity.this, "pdf");
                    FileOutputStream out = new FileOutputStream(file);
                    // Decodes the page's Base64 into the new file from Media.newFile; invalid
                    // Base64 or a write error lands in the catch.
                    out.write(Base64.decode(b64, Base64.DEFAULT));
                    out.close();
                    // A file that Media.isPdf rejects is deleted and handled as a failure.
                    if (!Media.isPdf(file)) { file.delete(); throw new Exception(); }
                    // Result extras read by the caller: absolute path, MIME type and the name
                    // given by the page.
                    Intent r = new Intent();
                    r.putExtra("file", file.getAbsolutePath());
                    r.putExtra("mime", "application/pdf");
                    r.putExtra("name", name);
                    setResult(RESULT_OK, r);
                } catch (Exception e) {
                    Toast.makeText(ScanActivity.this, "Não foi possível guardar o PDF.", Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                }
                // Runs after success and failure alike, so a done call always closes the scanner.
                finish();
            }});
        }

        @JavascriptInterface
        public void cancel() {
            runOnUiThread(new Runnable() { @Override public void run() {
                setResult(RESULT_CANCELED);
                finish();
            }});
        }

        /** Impressão digital do motor carregado (origem + hash). */
        @JavascriptInterface
        public String engine() { return engineInfo; }

        @JavascriptInterface
        public void fail(final String msg) {
            runOnUiThread(new Runnable() { @Override public void run() {
                // Shows the page's message unchanged before cancelling.
                Toast.makeText(ScanActivity.this, msg, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }});
        }
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // Detaches MXScan before the WebView is destroyed.
            web.removeJavascriptInterface("MXScan");
            web.destroy();
        }
        super.onDestroy();
    }
}
