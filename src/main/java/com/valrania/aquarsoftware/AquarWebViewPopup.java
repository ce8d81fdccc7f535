/*
 * Hosts the WebView for windows opened by the main page. onCreate configures the view and sends
 * links whose extension is "pdf" to an external viewer. If a new-window message is waiting in
 * MainActivity.resultMsgPopup, it attaches this WebView to that message and sends it, so the new
 * window's content loads here. Back navigation clears that shared message and returns to the
 * existing MainActivity.
 */
package com.valrania.aquarsoftware;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AquarWebViewPopup extends AppCompatActivity {

    public WebView webViewPopup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aquar_web_view_popup);

        webViewPopup = findViewById(R.id.webViewPopup);
        // With no caching and clearCache(true), which also clears disk files, each popup loads its
        // content fresh.
        webViewPopup.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Lets pages served over https load http subresources.
        webViewPopup.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webViewPopup.getSettings().setAllowFileAccess( true );
        webViewPopup.clearCache(true);

        //cliente para interceptar clicks, navegación, carga de recursos
        webViewPopup.setWebViewClient(new WebViewClient() {

            //override para versiones antiguas de android
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // getFileExtensionFromUrl returns "" when there is no extension, and the
                // comparison is case-sensitive. For example ".../report.pdf" yields "pdf", while
                // "REPORT.PDF" stays in the WebView.
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                if(extension.equals("pdf")){
                    try{
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url),"application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                        // Returning true stops the WebView from loading the link. If no app can
                        // open it, the exception falls through to false and the WebView loads the
                        // link itself.
                        return true;
                    } catch(Exception e){}
                }
                return false;
            }

            //versiones recientes de android
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(request.getUrl().toString());
                if(extension.equals("pdf")){
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(request.getUrl(),"application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // Same PDF handling as the older overload, reading the URL from the request
                    // object.
                    try{ startActivity(intent); return true; } catch(Exception e){}
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

        });

        // Runs after the client is installed, so the new window uses it. The message is sent once
        // and then cleared, so a later popup cannot reuse it.
        if(MainActivity.resultMsgPopup != null){
            WebView.WebViewTransport transport = (WebView.WebViewTransport) MainActivity.resultMsgPopup.obj;
            transport.setWebView(webViewPopup);
            MainActivity.resultMsgPopup.sendToTarget();
            MainActivity.resultMsgPopup = null;
        }

    }

    public void closePopup(){
        MainActivity.resultMsgPopup = null;
        // FLAG_ACTIVITY_CLEAR_TOP returns to the existing MainActivity and finishes any activities
        // above it.
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always closes the popup rather than navigating back within the popup's page
        // history.
        closePopup();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
