/*
 * Holds process-wide static login and server settings shared by the activity and the JavaScript
 * bridge, and runs the startup network calls. regDevice posts the device details on a worker
 * thread. Whether that post succeeds or fails, it then calls getAquarServerCommonValues, which
 * probes a check endpoint. Only when the probe's body is exactly the marker text does it set the
 * background image URL and point the login host at the checked host; its finally block then asks
 * the activity to initialise the login page. getPostDataString builds the form-encoded POST bodies
 * used here and by the bridge. mainActivity must be assigned before either network method runs,
 * because their finally blocks call through it.
 */
package com.valrania.aquarsoftware;

import android.os.Build;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class AquarCommon {
    /**
     * Must be set before regDevice or getAquarServerCommonValues runs; both reach it from finally
     * blocks on worker threads, where a null would throw outside any catch.
     */
    public static  MainActivity mainActivity;
    public static String login_last_server = "";
    public static String localIp = "";
    /**
     * The hostcheck, hostport and hostprotocol fields are concatenated into both the probe URL and
     * the background URL, so changing one changes both.
     */
    public static String aquarsoftware_hostcheck = "www.vendor.example";
    public static String aquarsoftware_hostport = "443";
    public static String aquarsoftware_hostprotocol = "https";
    public static String aquarsoftware_url_background = "";
    public static String login_dataconn = "";
    public static String login_cliente = "";
    /**
     * Default host for the bridge's first login request; replaced by aquarsoftware_hostcheck only
     * when the probe returns the marker text.
     */
    public static String login_classg_host = "vps.vendor.example";
    public static String login_lang = "";
    public static String login_sistema  = "";

    /**
     * Sent as the device identifier in both the registration post and the login post; it starts
     * empty.
     */
    public static String androidId = "";

    //acepta solo los servidores conocidos, con un certificado válido para su nombre
    final static HostnameVerifier KNOWN_HOST_VERIFIER = new HostnameVerifier()
    {
        // Both checks must pass: the name must equal one of the listed strings exactly, with
        // case-sensitive equals, and the platform default verifier must accept the session's
        // certificate for that name. A listed name with a mismatched certificate is refused, and
        // so is a valid certificate for any other name.
        public boolean verify(String hostname, SSLSession session)
        {
            return( (hostname.equals("203.0.113.10"))
                    || (hostname.equals("203.0.113.11"))
                    || (hostname.equals("www.vendor.example"))
                    || (hostname.equals("vps.vendor.example"))
            ) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);

        }
    };


    public static void getAquarServerCommonValues(final WebView webView)
    {
        // Network I/O runs on its own thread because Android throws NetworkOnMainThreadException
        // for network calls on the main thread.
        new Thread(new Runnable() {
            public void run() {
                String urlString = aquarsoftware_hostprotocol + "://" + aquarsoftware_hostcheck + ":" + aquarsoftware_hostport + "/vendor/check.php";
                try {

                    URL url = new URL(urlString);
                    // The cast to HttpsURLConnection holds only while the protocol field is
                    // "https"; otherwise it throws and the empty catch below swallows it.
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    conn.setHostnameVerifier(KNOWN_HOST_VERIFIER);

                    // The 3-second limits apply separately to connecting and to each read.
                    conn.setReadTimeout(3000);
                    conn.setConnectTimeout(3000);

                    conn.connect();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    StringBuilder builder = new StringBuilder();
                    // readLine drops line terminators, so a body of the marker followed by a
                    // newline still matches below, while any other extra character does not.
                    while((line = reader.readLine()) != null) { builder.append(line); }
                    reader.close();

                    // State changes only on an exact match; on any other body, or on an exception,
                    // the default host and an empty background URL remain.
                    if(builder.toString().equals("aquar")){
                        aquarsoftware_url_background = aquarsoftware_hostprotocol + "://" + aquarsoftware_hostcheck + ":" + aquarsoftware_hostport + "/vendor/aq-desktop/images/bkimage.jpg";
                        login_classg_host = aquarsoftware_hostcheck;
                    }
                }catch (Exception e) {

                } finally {
                    // Placed in finally so the login page is initialised after success, timeout or
                    // failure alike; the call runs on this worker thread, not the UI thread.
                    mainActivity.javascriptLoginSetInit();
                }
            }
        }).start();

    }

    /**
     * The webView argument is only passed on to getAquarServerCommonValues, so registration and
     * the probe always run in that order, on two consecutive worker threads.
     */
    public static void regDevice(final WebView webView)
    {
        /*AQUARGUI_DEVICE REGISTRA LA MARCA, VERSION Y MODELO DEL DISPOSITIVO**************/
        new Thread(new Runnable() {
            public void run() {
                try{
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("cliente_id", AquarCommon.login_cliente );
                    jsonData.put("device_uuid", AquarCommon.androidId );
                    jsonData.put("device_sysname", Build.BRAND);
                    jsonData.put("device_sysversion", Build.VERSION.RELEASE);
                    jsonData.put("device_model", Build.MODEL);
                    jsonData.put("device_name", Build.PRODUCT);
                    jsonData.put("local_ip", AquarCommon.localIp);
                    // Constant action name the device endpoint receives alongside the device
                    // fields.
                    jsonData.put("function", "check_update");

                    URL url = new URL("https://vps.vendor.example/vendor/vendorgui/vendorgui.device.php");

                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        // setDoOutput(true) is needed to obtain the output stream; with the POST
                        // method it sends the form body written below.
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");

                        // These 2-second limits are shorter than the probe's 3 seconds.
                        conn.setReadTimeout(2000);
                        conn.setConnectTimeout(2000);

                        OutputStream os = conn.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(getPostDataString(jsonData));

                        writer.flush();
                        writer.close();
                        os.close();
                        // getResponseCode forces the request to complete and waits for the status;
                        // both the status and the body are ignored, and any failure lands in the
                        // empty catch.
                        conn.getResponseCode();

                } catch(Exception e) {
                } finally {
                    /*OBTIENE LOS VALORES GLOBALES DEL SERVIDOR DE AQUAR***************/
                    AquarCommon.getAquarServerCommonValues(webView);
                }
            }
        }).start();
        /************************************ FIN AQUARGUI_DEVICE ***********************/

    }

    /**
     * Walks the object's keys in JSONObject's iteration order, joins the pairs with "&", and
     * URL-encodes each key and value as UTF-8, so spaces become "+". For example {"a":"x y","b":1}
     * yields a=x+y&b=1, with the pair order not guaranteed. An empty object yields an empty
     * string.
     */
    public static String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            // The first flag puts "&" only between pairs, never before the first one.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // toString turns numbers and other values into text; a JSONObject.NULL value encodes
            // as the word null.
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

}
