/*
 * Handles browser-level requests from the main WebView: new windows, permission prompts, file
 * choosing and console output. Results are handed back through MainActivity's shared fields. A
 * new-window request is parked in the static MainActivity.resultMsgPopup for the popup activity to
 * complete. The file chooser callback is held in mainActivity.mUploadMessageArray while the
 * activity is started for result with request code 12.
 */
package com.valrania.aquarsoftware;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class AquarWebChromeClient extends WebChromeClient {

    private Context context;
    private MainActivity mainActivity;
    public Uri imageUri;

    /**
     * The context must be a MainActivity, otherwise this cast throws ClassCastException.
     */
    public AquarWebChromeClient(Context context ){
        this.context = context;
        mainActivity = (MainActivity) context;
    }

    //Popup
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsgPopup) {
       // Returning true tells WebView a window will be supplied; the popup activity later attaches
       // its WebView to the stored message and sends it.
       if(this.context != null){
        MainActivity.resultMsgPopup = resultMsgPopup;
        Intent browserIntent = new Intent(this.context, AquarWebViewPopup.class);
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        this.context.startActivity(browserIntent);
       }

        return true;
    }

    //concede los permisos pedidos por la página si el usuario los acepta
    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // Because the dialog is not cancelable, it ends only through OK, which grants every
        // requested resource at once, or Cancel, which denies them all.
        new AlertDialog.Builder(mainActivity)
                .setTitle(request.getOrigin().toString())
                .setMessage(TextUtils.join("\n", request.getResources()))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { request.grant(request.getResources()); }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { request.deny(); }
                })
                .show();
    }

    //abre el selector de archivos pedido por la página
    @Override
    public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams)
    {
        // Double check that we don't have any existing callbacks
        if (mainActivity.mUploadMessageArray != null) {
            // Any earlier callback is answered with null before being replaced, because WebView
            // expects each chooser callback to receive exactly one value.
            mainActivity.mUploadMessageArray.onReceiveValue(null);
            mainActivity.mUploadMessageArray = null;
        }

        mainActivity.mUploadMessageArray = filePath;

        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // createIntent builds the chooser intent from the page's file input settings, such as
            // its accepted types.
            intent = fileChooserParams.createIntent();
        }

        try
        {
            mainActivity.startActivityForResult(intent, 12);
        }
        catch (ActivityNotFoundException e)
        {
            // Clearing the callback and returning false tells WebView no chooser was opened, so it
            // completes the request itself.
            mainActivity.mUploadMessageArray = null;
            return false;
        }

        return true;
    }

    //los mensajes de consola no se muestran
    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        // Returning true marks each console message as handled, so it is not passed to the default
        // logging.
        return true;
    }

}
