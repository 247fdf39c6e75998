// Stand-in for the Wi-Fi bridge (August Connect, a device), for tests and the start only.
// The app's BridgeLocalAPI talks HTTP to the bridge on the bridge's own access point; here a JDK
// HttpServer on 127.0.0.1 (the app's setting bridgehost) answers it. POST /secure/network carries a
// 16-byte IV and the AES-CBC-PKCS5 ciphertext of {"ssid","security","key"} under the key the bridge
// shares with the app (the settings' "key"): it decrypts it, keeps that home network and replies
// {"success":0}. Its access point is named "August Connect-<id>-x". Once on the home network it connects
// to its server (if given one), joinMillis after it took the network.
package stubs.bridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.StandInServer;

public class StandInBridge {
    public final String id;
    final byte[] key;
    final HttpServer http;
    /** The home network the app gave the bridge ({ssid, security, key}); null until then. */
    public volatile JSONObject network;
    /** The server the bridge connects to once on the home network, and how long joining that network takes. */
    public volatile StandInServer server;
    public volatile long joinMillis;
    volatile Thread joining;

    StandInBridge(int port, String id, byte[] key) throws IOException {
        this.id = id;
        this.key = key;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** A bridge with this id on 127.0.0.1:port, holding the key it shares with the app. */
    public static StandInBridge start(int port, String id, byte[] key) throws IOException {
        StandInBridge b = new StandInBridge(port, id, key);
        b.http.start();
        System.out.println("[stand-in bridge] " + b.accessPoint() + " on http://127.0.0.1:" + port);
        return b;
    }

    public void stop() {
        http.stop(0);
        if (joining != null) joining.interrupt();
    }

    /** The SSID of the bridge's own access point. */
    public String accessPoint() {
        return "August Connect-" + id + "-x";
    }

    /** Joins the home network, which takes joinMillis, then connects to the server. */
    void join() {
        StandInServer s = server;
        if (s == null) return;
        joining = new Thread(() -> {
            try {
                Thread.sleep(joinMillis);
                s.bridgeConnected(id);
            } catch (InterruptedException e) {
                // stopped before it got there
            }
        }, "stand-in-bridge");
        joining.setDaemon(true);
        joining.start();
    }

    void handle(HttpExchange ex) throws IOException {
        int code = 404;
        JSONObject reply = new JSONObject();
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (ex.getRequestMethod().equals("POST") && ex.getRequestURI().getPath().equals("/secure/network")) {
                code = 400;
                reply.put("success", 1);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                        new IvParameterSpec(Arrays.copyOf(body, 16)));
                JSONObject wifi = new JSONObject(new String(
                        cipher.doFinal(body, 16, body.length - 16), StandardCharsets.UTF_8));
                if (!wifi.optString("ssid").isEmpty() && wifi.has("security") && wifi.has("key")) {
                    network = wifi;
                    code = 200;
                    reply.put("success", 0);
                    join();
                }
            }
        } catch (Exception e) {
            System.out.println("[stand-in bridge] refused: " + e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("content-type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
