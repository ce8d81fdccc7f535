/*
 * Runs MainActivity under Robolectric against VendorServers, which answers on loopback. It checks
 * device registration, the page setup call and each login outcome through the JavaScript calls the
 * app makes in the page. Setup resets the server account and the AquarCommon hosts, clears the
 * script record and seeds login_cliente in the activity's preferences, all before the activity is
 * built. Each test starts work through pageFinished or the bridge's login. waitFor then pumps the
 * main looper until the expected call is last, and args parses that call's arguments as JSON.
 */
package com.valrania.aquarsoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import standin.VendorServers;

//start, device registration and login against the stand-in servers of stubs/standin
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginTest.RecordingWebView.class)
public class LoginTest {

    //keeps every script that the app runs in the page, not only the last one
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so the shadow of the activity's WebView and the test read one list. Setup and
         * login clear it, so it holds only the current test's calls.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps ShadowWebView's own handling of the call as well.
            super.evaluateJavascript(script, callback);
        }
    }

    private MainActivity activity;
    private AquarJSInterface bridge;

    @Before
    public void startStandInAndApp() throws Exception {
        // start returns at once when the servers already run, so they and their sessions live
        // across tests. The account fields are set again here because some tests change them.
        VendorServers.start();
        VendorServers.sistema = "AQSS";
        VendorServers.cliente = "1001";
        VendorServers.usuario = "demo";
        VendorServers.password = "secret";
        VendorServers.error = "0";
        VendorServers.appProtocol = "https";
        VendorServers.appPath = "AQSS_2.0";
        // These AquarCommon hosts are static and some tests point them at an unresolvable name, so
        // each test sets them back.
        AquarCommon.aquarsoftware_hostcheck = "www.vendor.example";
        AquarCommon.login_classg_host = "vps.vendor.example";
        // Cleared so a background URL from an earlier test can't stand in for a failed fetch in
        // this one.
        AquarCommon.aquarsoftware_url_background = "";
        RecordingWebView.scripts.clear();
        // commit writes synchronously before the activity is built, so loadPreferenceValues in
        // onCreate reads login_cliente as "1001".
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("login_cliente", "1001").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The object registered in onCreate under "AquarJSInterface".
        bridge = (AquarJSInterface) shadowOf(activity.webView).getJavascriptInterface("AquarJSInterface");
    }

    @Test
    public void pageLoadRegistersDeviceThenStartsPageWithServerBackground() throws Exception {
        // Robolectric's WebView loads no page, so the finished callback is fired by hand to start
        // registration.
        pageFinished();
        waitFor("loginSetInit(");
        assertEquals("1001", VendorServers.device.get("cliente_id"));
        assertEquals(Build.MODEL, VendorServers.device.get("device_model"));
        assertEquals("check_update", VendorServers.device.get("function"));
        // loginSetInit's arguments are background URL, sistema, cliente and lang, so index 0 is
        // the image address built from the check host and index 2 is the seeded cliente.
        assertEquals("https://www.vendor.example:443/vendor/aq-desktop/images/bkimage.jpg", args(last()).getString(0));
        assertEquals("1001", args(last()).getString(2));
    }

    @Test
    public void pageStartsWithoutBackgroundWhenServerIsUnreachable() throws Exception {
        AquarCommon.aquarsoftware_hostcheck = "nohost.invalid";
        pageFinished();
        waitFor("loginSetInit(");
        // With the check host unreachable, the background is "". sistema and lang are "" because
        // nothing saved them, and cliente is the seeded "1001".
        assertEquals("loginSetInit(\"\",\"\",\"1001\",\"\");", last());
    }

    @Test
    public void goodLoginOpensApplicationOverHttpsAndHttp() throws Exception {
        // Both logins run against the same activity. Each one clears the record, so last() always
        // belongs to the current protocol.
        for (String protocol : new String[]{ "https", "http" }) {
            VendorServers.appProtocol = protocol;
            login("AQSS", "secret");
            waitFor("loginGo(");
            assertTrue(AquarCommon.login_dataconn.startsWith("<session id=\""));
            JSONArray args = args(last());
            // The port is matched loosely because the plain-http server listens on a free port
            // chosen when it starts.
            assertTrue(args.getString(0), args.getString(0).matches(protocol + "://vps\\.vendor\\.example:\\d+/AQSS_2\\.0/index\\.php"));
            assertEquals(AquarCommon.login_dataconn, args.getString(1));
        }
        // After a good login the system name is in the activity's preferences, and login_lang
        // holds the "es" passed to login.
        assertEquals("AQSS", activity.getPreferences(Context.MODE_PRIVATE).getString("login_sistema", null));
        assertEquals("es", AquarCommon.login_lang);
    }

    @Test
    public void wrongPasswordShowsServerMessageAndForm() throws Exception {
        login("AQSS", "wrong");
        waitFor("loginShowDiv(");
        // The message is checked through beforeLast because it is followed by loginShowDiv, the
        // last call.
        assertEquals("showMessage(\"Acceso denegado\",\"Usuario o contraseña incorrectos\");", beforeLast());
    }

    @Test
    public void warningAnswerIsShownAndLoginGoesOn() throws Exception {
        VendorServers.error = "2";
        login("AQSS", "secret");
        waitFor("loginGo(");
        // The server sends error 2 with no title or msg. The first call is therefore the app's own
        // message, and loginGo still follows.
        assertEquals("showMessage(\"Warning! Nimbus Suite\",\"\");", RecordingWebView.scripts.get(0));
    }

    @Test
    public void crmedBelowVersion160IsStopped() throws Exception {
        VendorServers.sistema = "CRMED";
        VendorServers.appPath = "CRMED_1.5.9";
        login("CRMED", "secret");
        waitFor("loginShowDiv(");
        // The application path ends in 1.5.9, and the message names that version as 159.
        assertTrue(beforeLast(), beforeLast().contains("(159) no es compatible"));
    }

    @Test
    public void applicationServerRefusingDataconnShowsItsMessage() throws Exception {
        // Skips the login server and hands loginToAqss a dataconn the server never issued, so the
        // application server's session check refuses it.
        bridge.loginToAqss(new JSONObject().put("xmlresult", "<dataconn><session id=\"forged\"/></dataconn>")
                .put("host_aqss_ip", "vps.vendor.example").put("host_aqss_port", "443")
                .put("app_path", "AQSS_2.0").put("host_aqss_protocol", "https"));
        waitFor("loginShowDiv(");
        assertEquals("showMessage(\"Sesión no válida\",\"La sesión no existe o ya se usó\");", beforeLast());
    }

    @Test
    public void noConnectionShowsConnectionMessageAndForm() throws Exception {
        // The login host can't be resolved, so the request fails before any answer arrives.
        AquarCommon.login_classg_host = "nohost.invalid";
        login("AQSS", "secret");
        waitFor("loginShowDiv(");
        assertTrue(beforeLast(), beforeLast().contains("No se pudo realizar la conexión"));
    }

    private void pageFinished() {
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "file:///android_asset/login.html");
    }

    private void login(String sistema, String password) {
        // Clears the record so last() and beforeLast() see only this login's calls.
        RecordingWebView.scripts.clear();
        bridge.login(sistema, "1001", "demo", password, "", "", "es");
    }

    //runs what the background threads post until the page gets the given call
    private void waitFor(String call) throws InterruptedException {
        // Gives the background threads up to about 10 seconds, 200 rounds of 50 ms. idle runs the
        // tasks they posted to the main looper with runOnUiThread.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the last call is checked, so a call followed by another won't match.
            if (!RecordingWebView.scripts.isEmpty() && last().startsWith(call)) { return; }
            Thread.sleep(50);
        }
        fail("no " + call + " in " + RecordingWebView.scripts);
    }

    //the arguments of a call to the page, as the page reads them
    private static JSONArray args(String script) throws JSONException {
        // Keeps the text between the first "(" and the trailing ");" and wraps it in brackets, for
        // example loginGo("u","d"); becomes ["u","d"].
        return new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.length() - 2) + "]");
    }

    private static String last() { return RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1); }

    private static String beforeLast() { return RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 2); }
}
