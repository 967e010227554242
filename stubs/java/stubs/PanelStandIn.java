/*
 * Serves every /panel/ request through one synchronized handler. A path ending in offer.png gets a
 * generated one-colour image, and all other requests are dispatched on the action query parameter
 * and answered with status 200 and a JSON body whose status field carries the outcome.
 * Registrations are kept only in memory, keyed by MAC, and codeOf reads them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the seller's activation panel, a licence server: it never licenses a device.
 * HTTPS on 127.0.0.1:443 (stubs/hosts points the panel's host names here, stubs/panel.jks is its
 * certificate). register records code and MAC and answers pending; activate answers pending for a
 * registered MAC and an error otherwise; trydemo refuses; activecode answers invalid. The offer
 * action (offers and updates) and the offer image come from stubs/panel.json.
 */
public class PanelStandIn {

    private final HttpsServer server;
    /** The panel's data; a test may change the offer in it. */
    public final JSONObject data;
    private final Map<String, String> registered = new HashMap<>();

    public PanelStandIn() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/panel.json")), StandardCharsets.UTF_8));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/panel.jks")) { ks.load(in, "standin".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/panel/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    /** The code a MAC registered with, or null. */
    public synchronized String codeOf(String mac) { return registered.get(mac); }

    private synchronized void handle(HttpExchange ex) throws java.io.IOException {
        if (ex.getRequestURI().getPath().endsWith("/offer.png")) {
            IptvStandIn.send(ex, 200, "image/png", IptvStandIn.png(0xFFD24A));
            return;
        }
        Map<String, String> q = IptvStandIn.query(ex.getRequestURI().getRawQuery());
        String mac = q.getOrDefault("mac", "");
        JSONObject out = new JSONObject();
        try {
            switch (q.getOrDefault("action", "")) {
                case "register":
                    registered.put(mac, q.getOrDefault("code", ""));
                    out.put("status", "pending");
                    break;
                case "activate":
                    if (registered.containsKey(mac)) out.put("status", "pending");
                    else out.put("status", "error").put("message", "Device not registered");
                    break;
                case "trydemo":
                    out = new JSONObject(data.getJSONObject("trydemo").toString()).put("status", "error");
                    break;
                case "activecode":
                    out.put("status", "invalid");
                    break;
                case "offer":
                    out = data.getJSONObject("offer");
                    break;
                default:
                    out.put("status", "error").put("message", "Unknown action");
            }
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
        IptvStandIn.send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
