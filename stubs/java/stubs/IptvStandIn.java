/*
 * Runs a local HTTP server whose single handler routes by path. Player_api.php checks username and
 * password against the loaded JSON, answers 401 for a wrong account or an unknown action, and
 * otherwise returns the requested list, filtered by category_id when one is given, with every
 * {base} replaced by the server's own address. Stream paths answer only when both the account and
 * the id match the data, and anything else gets 404. The tone is built once and cached, and the
 * static query parsing, sending and image helpers are also used by PanelStandIn.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the IPTV server that an account's "server" URL names (an Xtream-style API), which
 * can't be had here. Plain http on 127.0.0.1: player_api.php answers from stubs/iptv.json, streams
 * under /live/, /movie/ and /series/ are a WAV tone, and /img/ serves placeholder images.
 */
public class IptvStandIn {

    private final HttpServer server;
    /** The server's data; a test may change the account in it. */
    public final JSONObject data;
    private final String base;
    private byte[] wav;

    /** Serves on the given port, or on a free one for port 0. */
    public IptvStandIn(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/iptv.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** The account's server URL. */
    public String url() { return base; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] parts = path.split("/");
        if (path.equals("/player_api.php")) {
            String body = api(q);
            send(ex, body == null ? 401 : 200, "application/json",
                    body == null ? new byte[0] : body.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
        } else if (parts.length == 5 && parts[1].matches("live|movie|series") && known(parts)) {
            if (wav == null) wav = wav(180);
            send(ex, 200, "audio/wav", wav);
        } else if (parts.length == 3 && parts[1].equals("img")) {
            send(ex, 200, "image/png", png(0x3A7BD5));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private boolean account(String user, String pass) {
        return data.optString("username").equals(user) && data.optString("password").equals(pass);
    }

    /** The player_api answer, or null for a wrong account or an unknown action. */
    private String api(Map<String, String> q) {
        if (!account(q.get("username"), q.get("password"))) return null;
        String action = q.getOrDefault("action", "");
        switch (action) {
            case "get_live_categories": return data.optJSONArray("live_categories").toString();
            case "get_vod_categories": return data.optJSONArray("vod_categories").toString();
            case "get_series_categories": return data.optJSONArray("series_categories").toString();
            case "get_live_streams": return filter("live_streams", q.get("category_id")).toString();
            case "get_vod_streams": return filter("vod_streams", q.get("category_id")).toString();
            case "get_series": return filter("series", q.get("category_id")).toString();
            case "get_vod_info": return info("vod_info", q.get("vod_id"));
            case "get_series_info": return info("series_info", q.get("series_id"));
            default: return null;
        }
    }

    private JSONArray filter(String list, String categoryId) {
        JSONArray all = data.optJSONArray(list), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (categoryId == null || categoryId.equals(o.optString("category_id"))) out.put(o);
        }
        return out;
    }

    private String info(String map, String id) {
        JSONObject o = id == null ? null : data.optJSONObject(map).optJSONObject(id);
        return o == null ? "[]" : o.toString();
    }

    /** /kind/user/pass/id.ext names a stream of that account that the data holds. */
    private boolean known(String[] parts) {
        if (!account(parts[2], parts[3])) return false;
        String id = parts[4].replaceAll("\\..*$", "");
        if (parts[1].equals("series")) {
            return data.optJSONObject("series_info").toString().contains("\"id\":\"" + id + "\"");
        }
        JSONArray list = data.optJSONArray(parts[1].equals("live") ? "live_streams" : "vod_streams");
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optString("stream_id").equals(id)) return true;
        }
        return false;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** A 440 Hz tone: 8 kHz, 16-bit mono PCM in a WAV file. */
    static byte[] wav(int seconds) {
        int n = 8000 * seconds, size = 2 * n;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return b.array();
    }

    /** A 32x32 PNG of one colour. */
    static byte[] png(int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 32; y++) {
            raw.write(0);
            for (int x = 0; x < 32; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8); raw.write(rgb); }
        }
        Deflater z = new Deflater();
        z.setInput(raw.toByteArray()); z.finish();
        byte[] buf = new byte[8192];
        int len = z.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(32).putInt(32)
                .put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, len));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] d) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes()); crc.update(d);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(d.length).array());
        out.writeBytes(type.getBytes()); out.writeBytes(d);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
