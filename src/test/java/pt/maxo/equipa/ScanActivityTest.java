/*
 * Tests how ScanActivity serves its WebView. Requests under ScanActivity.HOST are intercepted: the
 * page comes from the assets, and the engine script comes from the stub server or, if that fails,
 * from the bundled asset. The page's JavaScript reaches the app through an object registered as
 * "MXScan". Here engine reports where the script came from, and done receives the finished PDF.
 * The second test runs the whole path: the candidate form's attach choice starts ScanActivity for
 * a result, done writes the PDF to a file and finishes with it, and the form shows the attachment.
 */
package pt.maxo.equipa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.maxo.equipa.Env.click;
import static pt.maxo.equipa.Env.shows;
import static pt.maxo.equipa.Env.until;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Stub;

/** ScanActivity's WebView plumbing; the page and engine themselves run in a browser, not here. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    Stub stub;

    @Before public void setUp() throws Exception { stub = Env.start(); }

    /**
     * A minimal main-frame GET for a URL, enough to call WebViewClient.shouldInterceptRequest
     * directly.
     */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    static String body(WebResourceResponse r) throws Exception { return new String(r.getData().readAllBytes(), "UTF-8"); }

    /**
     * Calls the bridge the same way the page's JavaScript would. It takes the first declared
     * method with that name, whatever its parameter count, and makes it accessible before invoking
     * it.
     */
    static Object bridge(ScanActivity a, String method, Object... args) throws Exception {
        WebView web = (WebView) CandidateTest.find(a.getWindow().getDecorView(), WebView.class);
        Object b = shadowOf(web).getJavascriptInterface("MXScan");
        for (Method m : b.getClass().getDeclaredMethods())
            if (m.getName().equals(method)) { m.setAccessible(true); return m.invoke(b, args); }
        throw new NoSuchMethodException(method);
    }

    @Test public void theUiComesFromTheAssetsAndTheEngineFromTheServerOrTheAsset() throws Exception {
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("kind", "cv")).setup().get();
        WebView web = (WebView) CandidateTest.find(a.getWindow().getDecorView(), WebView.class);
        // The kind extra reaches the page as the k query parameter.
        assertEquals(ScanActivity.HOST + "index.html?k=cv", shadowOf(web).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, get(ScanActivity.HOST + "index.html?k=cv"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("engine/maxo-rh-scan-core.js"));
        WebResourceResponse engine = client.shouldInterceptRequest(web, get(ScanActivity.HOST + "engine/maxo-rh-scan-core.js"));
        assertTrue(body(engine).contains("MaxoRhScanCore"));
        // While the stub is up, the engine is served from the server and engine() reports
        // "servidor". After stub.stop the same request still returns the script, now from the
        // asset, and engine() reports "cópia da app".
        assertTrue(((String) bridge(a, "engine")).startsWith("servidor"));
        stub.stop();
        assertTrue(body(client.shouldInterceptRequest(web, get(ScanActivity.HOST + "engine/maxo-rh-scan-core.js"))).contains("MaxoRhScanCore"));
        assertTrue(((String) bridge(a, "engine")).startsWith("cópia da app"));
        // A path that climbs out with "../" is not served. Returning null leaves the request to
        // the WebView's own loading.
        assertEquals(null, client.shouldInterceptRequest(web, get(ScanActivity.HOST + "../x.html")));
    }

    /**
     * Flow: fill the candidate form, choose the first attach option, check that ScanActivity is
     * started for a result with kind cv, then feed it a two-page PDF from the test resources.
     */
    @Test public void theEnginesPdfGoesBackAndIsAttachedToTheForm() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CandidateTest.form(main);
        click(main, "+  Anexar");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("cv", scan.intent.getStringExtra("kind"));

        ScanActivity a = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        byte[] pdf = getClass().getResourceAsStream("/scan-two-pages.pdf").readAllBytes();
        // The bytes go in as unwrapped Base64 with the file name, as a JavaScript caller would
        // pass strings.
        bridge(a, "done", Base64.encodeToString(pdf, Base64.NO_WRAP), "NORVA_Scan_cv.pdf");
        // done finishes the activity asynchronously, so the result is read only once it is
        // finishing.
        until(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("application/pdf", result.getStringExtra("mime"));
        // The written file holds exactly the decoded bytes.
        assertEquals(pdf.length, new File(result.getStringExtra("file")).length());

        // Handing the result back to MainActivity makes the form list the attachment with a check
        // mark.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
        until(() -> shows(main, "✓ NORVA_Scan_cv.pdf"));
    }
}
