// Stand-in for the vendor's servers and its application server, a sign-in service that can't be had
// here; not the vendor's code. It listens on 127.0.0.1 only: HTTPS on port 443 for www.vendor.example
// and vps.vendor.example (stubs/hosts maps both names here; its key is target/stub.p12, made by
// android.sh), and the application server also over plain http on a free port. The login is checked
// against the account below; a good one opens a session that the application server takes once.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class VendorServers {

    //the account: what the login is checked against, and the error code and application server it answers with
    public static String sistema = "AQSS", cliente = "1001", usuario = "demo", password = "secret";
    public static String error = "0", appProtocol = "https", appPath = "AQSS_2.0";

    //the fields of the last device registration
    public static final Map<String, String> device = new ConcurrentHashMap<>();

    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private static HttpServer http;
    private static HttpsServer https;

    public static synchronized void start() throws Exception {
        if (https != null) { return; }
        char[] storePassword = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, storePassword);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, storePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/vendor/check.php", exchange -> answer(exchange, 200, "aquar"));
        https.createContext("/vendor/vendorgui/vendorgui.device.php", exchange -> {
            device.clear();
            device.putAll(form(exchange));
            answer(exchange, 200, "ok");
        });
        https.createContext("/vendor/aq-desktop/webkit.login.php", VendorServers::login);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (HttpServer server : new HttpServer[]{ https, http }) {
            server.createContext("/", VendorServers::application);
            server.start();
        }
    }

    private static void login(HttpExchange exchange) throws IOException {
        Map<String, String> posted = form(exchange);
        if (!sistema.equals(posted.get("Sistema")) || !cliente.equals(posted.get("Cliente"))
                || !usuario.equals(posted.get("Usuario")) || !password.equals(posted.get("Pwd"))) {
            answer(exchange, 200, json("error", "1", "title", "Acceso denegado", "msg", "Usuario o contraseña incorrectos"));
            return;
        }
        String dataconn = "<session id=\"" + UUID.randomUUID() + "\" user=\"" + usuario + "\"/>";
        sessions.add(dataconn);
        int port = appProtocol.equals("https") ? 443 : http.getAddress().getPort();
        answer(exchange, 200, json("error", error, "xmlresult", "<dataconn>" + dataconn + "</dataconn>",
                "host_aqss_ip", "vps.vendor.example", "host_aqss_port", String.valueOf(port),
                "app_path", appPath, "host_aqss_protocol", appProtocol));
    }

    //the application server: login/index.webkit.php takes a session's dataconn once, index.php is its page
    private static void application(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/" + appPath + "/login/index.webkit.php")) {
            if (sessions.remove(form(exchange).get("dataconn"))) {
                answer(exchange, 200, json("error", "0"));
            } else {
                answer(exchange, 200, json("error", "1", "title", "Sesión no válida", "msg", "La sesión no existe o ya se usó"));
            }
        } else if (path.equals("/" + appPath + "/index.php")) {
            answer(exchange, 200, "<!DOCTYPE html><html><body><h1>" + appPath + "</h1></body></html>");
        } else {
            answer(exchange, 404, "Not found");
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                fields.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        return fields;
    }

    private static String json(String... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) { object.put(keysAndValues[i], keysAndValues[i + 1]); }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
