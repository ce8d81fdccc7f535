/*
 * Hosts the login page in one WebView and connects it to the native side. onCreate first stores
 * the activity, the device id, the first non-loopback IPv4 address and the saved login fields in
 * AquarCommon's static fields, then loads login.html. When the first page load finishes,
 * AquarCommon.regDevice registers the device. The javascript* methods then drive the page by
 * calling its global functions with JSON-quoted string arguments on the UI thread. A file chooser
 * result arrives in onActivityResult under request code 12 and goes once to the callback held in
 * mUploadMessageArray.
 */
package com.valrania.aquarsoftware;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public static Message resultMsgPopup = null;
    /**
     * Pending file-chooser callback. onActivityResult answers it once and then sets it to null, so
     * any later result with code 12 is ignored until a new chooser stores another callback.
     */
    public ValueCallback<Uri[]> mUploadMessageArray = null;
    public WebView webView = null;
    /**
     * Set on the first onPageFinished so later page loads in the same WebView don't register the
     * device again. It is an instance field, so a recreated activity registers once more.
     */
    private boolean deviceRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // These statics are filled before the page loads, because javascriptLoginSetInit reads the
        // login_* values once the page is up.
        AquarCommon.mainActivity = this;
        AquarCommon.androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AquarCommon.localIp = getLocalIp();
        loadPreferenceValues();

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // With multiple windows supported, a page's window.open reaches the chrome client's
        // onCreateWindow instead of replacing the current page.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new AquarWebChromeClient(this));
        // The page reaches this object through the global name given here, and the tests look it
        // up by the same name.
        webView.addJavascriptInterface(new AquarJSInterface(webView), "AquarJSInterface");

        //registra el dispositivo una vez cargada la página de login, que recibe el resultado
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!deviceRegistered) {
                    deviceRegistered = true;
                    // Uses the activity's webView field, which is the same WebView as view.
                    AquarCommon.regDevice(webView);
                }
            }
        });
        webView.loadUrl("file:///android_asset/login.html");
    }

    //resultado del selector de archivos abierto por AquarWebChromeClient
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12 must match the request code the chooser was started with; any other result is not for
        // this callback.
        if (requestCode != 12 || mUploadMessageArray == null) { return; }

        // null stays the answer for a cancel or an empty result, and WebView takes a null array as
        // a cancelled choice.
        Uri[] result = null;
        if (resultCode == RESULT_OK && data != null) {
            // A multiple selection comes back as ClipData, for example three picked files give an
            // array of three URIs. A single pick may come only through getData, which gives an
            // array of one.
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                result = new Uri[clipData.getItemCount()];
                for (int i = 0; i < result.length; i++) { result[i] = clipData.getItemAt(i).getUri(); }
            } else if (data.getData() != null) {
                result = new Uri[]{ data.getData() };
            }
        }
        // The callback must get exactly one answer per chooser. Clearing it afterwards keeps a
        // stale result from reaching it a second time.
        mUploadMessageArray.onReceiveValue(result);
        mUploadMessageArray = null;
    }

    public void exitMainActivity() {
        // finish is posted to the UI thread so callers on other threads can end the activity. On
        // the UI thread, runOnUiThread runs it at once.
        runOnUiThread(new Runnable() {
            public void run() { finish(); }
        });
    }

    public void savePreferenceValue(String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk later, so the reload
        // on the next line already sees the new value.
        getPreferences(MODE_PRIVATE).edit().putString(key, value).apply();
        loadPreferenceValues();
    }

    private void loadPreferenceValues() {
        // getPreferences keeps its values in a file named after the activity class,
        // "MainActivity". A key that was never saved reads as "".
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        AquarCommon.login_sistema = preferences.getString("login_sistema", "");
        AquarCommon.login_cliente = preferences.getString("login_cliente", "");
        AquarCommon.login_lang = preferences.getString("login_lang", "");
    }

    public void javascriptShowMessage(String title, String msg) { runJavascript("showMessage", title, msg); }

    public void javascriptLoginShowDiv() { runJavascript("loginShowDiv"); }

    public void javascriptLoginSetInit() {
        runJavascript("loginSetInit", AquarCommon.aquarsoftware_url_background,
                AquarCommon.login_sistema, AquarCommon.login_cliente, AquarCommon.login_lang);
    }

    public void javascriptLoginGo(String url, String dataconn) { runJavascript("loginGo", url, dataconn); }

    //llama a una función de la página de login desde cualquier hilo
    private void runJavascript(String function, String... args) {
        // Builds a call such as showMessage("Aviso","Hola"). JSONObject.quote escapes quotes and
        // backslashes, so each value stays inside its string literal. With no args the result is
        // loginShowDiv();.
        StringBuilder script = new StringBuilder(function).append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) { script.append(","); }
            script.append(JSONObject.quote(args[i]));
        }
        final String call = script.append(");").toString();
        // evaluateJavascript has to run on the UI thread. Posting the call lets background threads
        // use these methods.
        runOnUiThread(new Runnable() {
            public void run() { webView.evaluateJavascript(call, null); }
        });
    }

    /**
     * Returns the first non-loopback IPv4 address in the order the interfaces are enumerated. It
     * returns "" when there is none, or when any exception occurs, which includes a null interface
     * list reaching Collections.list.
     */
    private static String getLocalIp() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) { return address.getHostAddress(); }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }
}
