/*
 * Exposes methods to page JavaScript through a WebView bridge and runs a two-step login. login
 * saves three of its arguments as preferences, then on a worker thread posts the credentials to
 * the login host held in AquarCommon. A response whose error field is "0" or "2" is handed to
 * loginToAqss, which posts the returned connection data to the application server named in that
 * response. On success, loginToAqss asks the activity to open the application's index page with
 * that data. Each failure branch here shows a message through the activity and then re-shows the
 * login form.
 */
package com.valrania.aquarsoftware;

import android.app.AlertDialog;
import android.net.SSLCertificateSocketFactory;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class AquarJSInterface {
    private  WebView view;
    public AquarJSInterface(WebView view) { this.view = view; }

    @JavascriptInterface
    public void exitApplication(){ AquarCommon.mainActivity.exitMainActivity(); }

    @JavascriptInterface
    public void alertMessage(final String mainTitle, final String mainMessage){
        // Dialogs must be created and shown on the UI thread, so the bridge call, which arrives on
        // another thread, posts the work there.
        AquarCommon.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AquarCommon.mainActivity);
                builder.setMessage(mainMessage).setTitle(mainTitle);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * The user name and password are used only in the request below and are not stored; the
     * system, client and language choices are.
     */
    @JavascriptInterface
    public void login(final String login_sistema,
                      final  String login_cliente,
                      final  String login_usuario,
                      final  String login_password,
                      final  String login_extra,
                      final  String login_conexion,
                      final  String login_idioma
    ){
        // Saved before any network work, so these choices persist even when the login later fails.
        AquarCommon.mainActivity.savePreferenceValue("login_sistema", login_sistema);
        AquarCommon.mainActivity.savePreferenceValue("login_cliente", login_cliente);
        AquarCommon.mainActivity.savePreferenceValue("login_lang", login_idioma);

        new Thread(new Runnable() {
            public void run() {
                // The host is read when the thread starts, so it reflects the probe in AquarCommon
                // only if that probe finished first; otherwise it is the default host.
                String urlString = "https://"+AquarCommon.login_classg_host+":443/vendor/aq-desktop/webkit.login.php";
                try {
                    JSONObject jsonData = new JSONObject();
                        jsonData.put("Sistema",login_sistema);
                        jsonData.put("Cliente",login_cliente);
                        jsonData.put("Usuario",login_usuario);
                        jsonData.put("Pwd",login_password);
                        jsonData.put("uuid",AquarCommon.androidId);
                        jsonData.put("TypeConnect",login_conexion);
                        jsonData.put("lang",login_idioma);

                    HttpsURLConnection sslConn = (HttpsURLConnection) new URL(urlString).openConnection();
                            sslConn.setDoInput(true);
                            sslConn.setDoOutput(true);
                            sslConn.setRequestMethod("POST");

                            // Uses this class's verifier, whose accepted list has one more entry
                            // than AquarCommon's.
                            sslConn.setHostnameVerifier(AquarJSInterface.KNOWN_HOST_VERIFIER);

                            sslConn.setReadTimeout(3000);
                            sslConn.setConnectTimeout(3000);

                            OutputStream os = sslConn.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            writer.write(AquarCommon.getPostDataString(jsonData));

                            writer.flush();
                            writer.close();
                            os.close();

                        // getResponseCode sends the body and waits for the status; only a 200
                        // response has its body read, and any other code is shown with the number
                        // prepended.
                        int responseCode = sslConn.getResponseCode();
                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(sslConn.getInputStream()));
                            String line;
                            StringBuilder builder = new StringBuilder();
                            while ((line = reader.readLine()) != null) { builder.append(line); }
                            reader.close();

                            try{

                                JSONObject jsonResult = new JSONObject(builder.toString());

                                // getString throws when "error" is absent, which goes to the catch
                                // below with its invalid-data message.
                                String error = jsonResult.getString("error");

                                //error == 2 -> se muestra un aviso y se continúa con el login
                                if((error.equals("0")) || error.equals("2") ){
                                    // Code "2" shows a warning and still proceeds. optString gives
                                    // "" for a missing msg, whereas the rejection branch uses
                                    // getString and needs both title and msg.
                                    if(error.equals("2")) { AquarCommon.mainActivity.javascriptShowMessage("Warning! Nimbus Suite",jsonResult.optString("msg")); }
                                    loginToAqss(jsonResult);
                                }else{
                                    // Any other error code is reported with the server's title and
                                    // message; if either is missing, the exception falls to the
                                    // generic invalid-data message below.
                                    AquarCommon.mainActivity.javascriptShowMessage(jsonResult.getString("title"), jsonResult.getString("msg"));
                                    AquarCommon.mainActivity.javascriptLoginShowDiv();
                                }

                            } catch (Exception e){
                                AquarCommon.mainActivity.javascriptShowMessage("Error! Nimbus Suite", "Los datos devueltos no son válidos");
                                AquarCommon.mainActivity.javascriptLoginShowDiv();
                            }

                        }else{
                            AquarCommon.mainActivity.javascriptShowMessage("Error! Nimbus Suite", responseCode + " - Ocurrió un error en la conexión");
                            AquarCommon.mainActivity.javascriptLoginShowDiv();
                        }
                } catch(Exception e) {
                        // The outer catch handles URL, connection, timeout and write failures,
                        // which all produce the same connectivity message.
                        AquarCommon.mainActivity.javascriptShowMessage("Error! Nimbus Suite", "No se pudo realizar la conexión. Asegurese de tener una conexión a internet");
                        AquarCommon.mainActivity.javascriptLoginShowDiv();
                }
            }
        }).start();
    }

    public void loginToAqssOk(JSONObject jsonResult){
    }


    /**
     * Runs on login's worker thread. It requires xmlresult, host_aqss_ip, host_aqss_port, app_path
     * and host_aqss_protocol in the response; if any is missing, getString throws into the
     * outermost catch.
     */
    public void loginToAqss(JSONObject jsonResult){
        try{
            AquarCommon.login_dataconn = jsonResult.getString("xmlresult");
            // replace removes every occurrence of each tag, so "<dataconn>abc</dataconn>" becomes
            // "abc". The result is kept in the shared static field for the navigation step.
            AquarCommon.login_dataconn = AquarCommon.login_dataconn.replace("<dataconn>","");
            AquarCommon.login_dataconn = AquarCommon.login_dataconn.replace("</dataconn>","");

            final String host_aqss_ip =  jsonResult.getString("host_aqss_ip");
            final String host_aqss_port = jsonResult.getString("host_aqss_port");
            final String app_path = jsonResult.getString("app_path");
            final String host_aqss_protocol = jsonResult.getString("host_aqss_protocol");

            String urlString = host_aqss_protocol + "://" + host_aqss_ip + ":" + host_aqss_port + "/" + app_path  + "/login/index.webkit.php";

            if(AquarCommon.login_sistema.equals("CRMED")){

                // The version number comes from app_path with the prefix and every dot removed: a
                // trailing "1.6.0" becomes "160" and passes, while "1.5.9" becomes 159 and is
                // refused. Any leftover non-digit makes parseInt throw into the outermost catch.
                String versionId = app_path;
                versionId = versionId.replace("CRMED_","");
                versionId = versionId.replace(".","");

                if(Integer.parseInt(versionId) < 160){
                    AquarCommon.mainActivity.javascriptShowMessage("Error! Nimbus Suite", "La versión actual de Nimbus Suite ("+versionId+") no es compatible con este dispositivo. Debe adquirir una versión superior");
                    AquarCommon.mainActivity.javascriptLoginShowDiv();
                    // Returning here skips the second request entirely; the message and login form
                    // have already been shown.
                    return;
                }
            }

            try {

                JSONObject jsonData = new JSONObject();
                // Only the cleaned connection data is posted to the application server.
                jsonData.put("dataconn",AquarCommon.login_dataconn );

                URL url = new URL(urlString);
                HttpURLConnection conn = null;
                HttpsURLConnection sslConn = null;
                // Only the exact string "https" takes the TLS branch with the hostname verifier;
                // any other protocol value uses a plain HttpURLConnection.
                if (host_aqss_protocol.equals("https")) {
                    sslConn = (HttpsURLConnection) url.openConnection();
                    sslConn.setDoInput(true);
                    sslConn.setDoOutput(true);
                    sslConn.setRequestMethod("POST");

                    // The 10-second limits give this second step more time than the 3-second first
                    // step.
                    sslConn.setReadTimeout(10000);
                    sslConn.setConnectTimeout(10000);

                    sslConn.setHostnameVerifier(AquarJSInterface.KNOWN_HOST_VERIFIER);

                    // SSLCertificateSocketFactory.getDefault(0, null) sets a handshake timeout of
                    // 0, which the platform treats as no limit, and uses no session cache.
                    sslConn.setSSLSocketFactory((SSLSocketFactory) SSLCertificateSocketFactory.getDefault(0, null));
                    OutputStream os = sslConn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(AquarCommon.getPostDataString(jsonData));

                    writer.flush();
                    writer.close();
                    os.close();
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(10000);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(AquarCommon.getPostDataString(jsonData));
                    writer.flush();
                    writer.close();
                    os.close();
                }

                // Exactly one of sslConn and conn is opened above, so the status comes from that
                // connection; the initial 0 would remain only if neither were set.
                int responseCode = 0;
                if(sslConn != null) { responseCode = sslConn.getResponseCode(); }
                if(conn != null) { responseCode = conn.getResponseCode(); }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = null;
                    if(sslConn != null) { reader = new BufferedReader(new InputStreamReader(sslConn.getInputStream())); }
                    if(conn !=null){ reader = new BufferedReader(new InputStreamReader(conn.getInputStream())); }
                    String line;
                    StringBuilder builder = new StringBuilder();
                    while ((line = reader.readLine()) != null) { builder.append(line); }
                    reader.close();

                    try{
                        JSONObject jsonAppResult = new JSONObject(builder.toString());
                        // Only "0" counts as success in this step; unlike the first request, "2"
                        // is treated as a rejection.
                        if(jsonAppResult.getString("error").equals("0")){
                            // Same base address as the login URL but ending in /index.php; the
                            // stored connection data is handed to the page along with it.
                            urlString = host_aqss_protocol + "://" + host_aqss_ip + ":" + host_aqss_port + "/" + app_path + "/index.php";
                            AquarCommon.mainActivity.javascriptLoginGo(urlString,AquarCommon.login_dataconn);
                        }else{
                            AquarCommon.mainActivity.javascriptShowMessage(jsonAppResult.getString("title"), jsonAppResult.getString("msg"));
                            AquarCommon.mainActivity.javascriptLoginShowDiv();
                        }
                    } catch (Exception e){
                        AquarCommon.mainActivity.javascriptShowMessage("Error! Nimbus Suite", "Los datos devueltos no son válidos");
                        AquarCommon.mainActivity.javascriptLoginShowDiv();
                    }

                } else {

                    AquarCommon.mainActivity.javascriptShowMessage("Error! Nimbus Suite", responseCode + " - Ocurrió un error en la conexión");
                    AquarCommon.mainActivity.javascriptLoginShowDiv();

                }

            } catch(Exception e) {
                    // This message appends the exception text, unlike the first step's
                    // connectivity message.
                    AquarCommon.mainActivity.javascriptShowMessage("Error! Nimbus Suite", "No se pudo realizar la conexión. Asegurese de tener una conexión a internet. " + e.toString());
                    AquarCommon.mainActivity.javascriptLoginShowDiv();
            }

        }catch(Exception e){
            // Catches a missing response field or an unparsable version number from the steps
            // above.
            AquarCommon.mainActivity.javascriptShowMessage("Error! Nimbus Suite", "Los datos devueltos no son válidos al procesarlos en el servidor");
            AquarCommon.mainActivity.javascriptLoginShowDiv();
        }
    }


    //acepta solo los servidores conocidos, con un certificado válido para su nombre
    static final HostnameVerifier KNOWN_HOST_VERIFIER = new HostnameVerifier() {
        // Same two-part check as AquarCommon's verifier, with one more accepted name. Both HTTPS
        // requests in this class install it, the second only when its protocol is "https".
        public boolean verify(String hostname, SSLSession session) {
            return (    (hostname.equals("203.0.113.12")) ||
                    (hostname.equals("203.0.113.10"))
                    || (hostname.equals("203.0.113.11"))
                    || (hostname.equals("www.vendor.example"))
                    || (hostname.equals("vps.vendor.example")) )
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
}
