/*
 * Checks MainActivity's wiring under Robolectric with no server. It covers the page, bridge and
 * chrome client set in onCreate, the bridge's exit and alert calls, and the popup window path
 * through AquarWebViewPopup. It also covers the file chooser result under request code 12 and page
 * permission requests answered through a dialog. launch builds a fresh activity for each test. The
 * tests then work through the shadow of its WebView and call the chrome and web client callbacks
 * directly, as a real WebView would.
 */
package com.valrania.aquarsoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    /**
     * The Robolectric shadow of the activity's WebView, which exposes the URL, clients and bridge
     * set on it.
     */
    private ShadowWebView webView;

    @Before
    public void launch() {
        // setup runs create, start and resume, so onCreate's wiring is done.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.webView);
    }

    @Test
    public void launchShowsLoginPageWithBridgeAndChromeClient() {
        assertEquals("file:///android_asset/login.html", webView.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getJavascriptInterface("AquarJSInterface") instanceof AquarJSInterface);
        assertTrue(webView.getWebChromeClient() instanceof AquarWebChromeClient);
        // AquarCommon.mainActivity is static and points at the most recently created activity.
        assertSame(activity, AquarCommon.mainActivity);
    }

    @Test
    public void exitApplicationFinishesMainActivity() {
        // Robolectric runs the test on the main thread, so a finish posted with runOnUiThread has
        // already run when the assert follows.
        bridge().exitApplication();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertMessageShowsDialog() {
        bridge().alertMessage("Aviso", "Mensaje de prueba");
        // getLatestDialog returns the most recently shown dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Aviso", shadowOf(dialog).getTitle().toString());
        assertEquals("Mensaje de prueba", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void newWindowOpensPopupThatOpensPdfAndGoesBack() {
        // The transport travels in the message's obj. The window is handed over by putting the new
        // WebView into it and sending the message.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // true tells the WebView that the app takes the new window.
        assertTrue(webView.getWebChromeClient().onCreateWindow(activity.webView, false, true, message));

        // The new window is opened as a separate activity, started with an intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AquarWebViewPopup.class.getName(), started.getComponent().getClassName());
        ActivityController<AquarWebViewPopup> controller = Robolectric.buildActivity(AquarWebViewPopup.class, started).setup();
        // The popup's own WebView is the one placed in the transport, so the new window's content
        // goes to the popup.
        assertSame(controller.get().webViewPopup, transport.getWebView());
        //a rotation recreates the popup, which must not hand on the window again
        AquarWebViewPopup popup = controller.recreate().get();

        //without a PDF viewer the link opens nothing, and the popup stays
        shadowOf(popup.getApplication()).checkActivities(true);
        shadowOf(popup.webViewPopup).getWebViewClient().shouldOverrideUrlLoading(popup.webViewPopup, request("https://vps.vendor.example/doc/factura.pdf"));
        // Nothing was started and no exception escaped, so the popup is still open.
        assertNull(shadowOf(popup).getNextStartedActivity());
        shadowOf(popup.getApplication()).checkActivities(false);

        // With checking off, the same link now starts a view intent typed application/pdf.
        shadowOf(popup.webViewPopup).getWebViewClient().shouldOverrideUrlLoading(popup.webViewPopup, request("https://vps.vendor.example/doc/factura.pdf"));
        Intent pdf = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());

        // Back from the popup returns to MainActivity with CLEAR_TOP, which reuses the existing
        // instance, and finishes the popup.
        popup.onBackPressed();
        Intent back = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(popup.isFinishing());
    }

    @Test
    public void fileChooserDeliversChosenUriOrNullOnCancel() {
        // One-slot array so the anonymous callback can store what it receives.
        final Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) { received[0] = value; }
        };
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        Uri chosen = Uri.parse("content://documentos/1");

        // true means the app will answer the callback itself.
        assertTrue(webView.getWebChromeClient().onShowFileChooser(activity.webView, callback, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The same code that onActivityResult checks for.
        assertEquals(12, chooser.requestCode);
        // A single pick sent through setData arrives as an array of one URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(chosen, received[0][0]);
        // The pending callback is cleared once answered.
        assertNull(activity.mUploadMessageArray);

        // A cancel with no data gives the callback null, which replaces the earlier array.
        webView.getWebChromeClient().onShowFileChooser(activity.webView, callback, params);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void pagePermissionRequestIsGrantedOnlyWhenUserAllows() {
        final String[][] granted = new String[1][];
        final boolean[] denied = { false };
        final String[] asked = { PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE };
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://vps.vendor.example"); }
            public String[] getResources() { return asked; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { denied[0] = true; }
        };
        // Nothing is granted until the user answers the dialog.
        webView.getWebChromeClient().onPermissionRequest(request);
        assertNull(granted[0]);
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        // assertSame shows the very array from getResources was granted, so every asked resource
        // was allowed.
        assertSame(asked, granted[0]);

        granted[0] = null;
        webView.getWebChromeClient().onPermissionRequest(request);
        // The negative button denies the request and grants nothing.
        answerLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        assertNull(granted[0]);
        assertTrue(denied[0]);
    }

    private static void answerLatestDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // The dialog's button listeners run through a main-thread message, so the looper is idled
        // before any result is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AquarJSInterface bridge() {
        return (AquarJSInterface) webView.getJavascriptInterface("AquarJSInterface");
    }

    /**
     * A main-frame GET with a user gesture for the given URL, as a tapped link would produce.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
