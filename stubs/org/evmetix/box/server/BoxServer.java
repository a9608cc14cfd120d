// Stand-in for the app's own server (it can't be had here): a small HTTP server on this machine's
// loopback address that answers every URL in org.evmetix.box.API from its own state, and serves the
// channels' stream (a WAV made in code). It decides who has paid: every device starts unregistered
// and unpaid, and only the Java calls below (from a test or the start, never an HTTP request)
// register, pay or activate one.
package org.evmetix.box.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class BoxServer {

    static class Device {
        boolean registered, paid, trialGranted, onTrial, trialEnded, appAccessActive, vpnActive;
        String vpnUserName, vpnPassword;
    }

    private static byte[] wav;

    private final HttpServer http;
    private final String root;
    private final Map<String, String> channels = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final List<Map<String, String>> records = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, String>> lastRequests = new ConcurrentHashMap<>();
    private final AtomicInteger paymentIntents = new AtomicInteger();

    public BoxServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        root = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public String getBaseUrl() {
        return root + "api/";
    }

    // a stream of a tone that lasts more than 5 minutes
    public String getStreamUrl() {
        return root + "stream/live.wav";
    }

    public void stop() {
        http.stop(0);
    }

    public void addChannel(int id, String path) {
        channels.put(String.valueOf(id), path);
    }

    public void register(String deviceId) {
        device(deviceId).registered = true;
    }

    public void pay(String deviceId) {
        device(deviceId).paid = true;
    }

    public void grantTrial(String deviceId) {
        device(deviceId).trialGranted = true;
    }

    public void endTrial(String deviceId) {
        device(deviceId).trialEnded = true;
    }

    public void activateAppAccess(String deviceId) {
        device(deviceId).appAccessActive = true;
    }

    public void activateVPN(String deviceId, String userName, String password) {
        Device device = device(deviceId);
        device.vpnUserName = userName;
        device.vpnPassword = password;
        device.vpnActive = true;
    }

    // the viewings that devices recorded, each with the form fields it was sent
    public List<Map<String, String>> getRecords() {
        return records;
    }

    // the form fields of the last request to a route of API ("livetv/channel", ...)
    public Map<String, String> getLastRequest(String route) {
        return lastRequests.get(route);
    }

    private Device device(String deviceId) {
        return devices.computeIfAbsent(String.valueOf(deviceId), id -> new Device());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/stream/")) {
                send(exchange, 200, "audio/wav", getWav());
            } else if (path.startsWith("/api/paypal/app_access/") || path.startsWith("/api/paypal/vpn/")) {
                String[] parts = path.split("/");
                String page = "<html><body><h1>Subscribe with PayPal</h1><p>$" + parts[parts.length - 1]
                        + " for device " + parts[parts.length - 3] + " (" + parts[parts.length - 2] + ")</p></body></html>";
                send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, String> form = readForm(exchange);
                String route = path.substring(path.indexOf("/api/") + 5);
                lastRequests.put(route, form);
                JSONObject answer = answer(route, form, device(form.get("deviceid")));
                if (answer == null)
                    send(exchange, 404, "text/plain", new byte[0]);
                else
                    send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String route, Map<String, String> form, Device device) throws Exception {
        JSONObject answer = new JSONObject().put("result", "success");
        switch (route) {
            case "livetv/channel":
                String path = channels.get(form.get("channelid"));
                if (!device.registered)
                    return error("Your snapp code is invalid");
                if (!device.paid && !(device.onTrial && !device.trialEnded))
                    return error(device.trialEnded ? "trial" : "Client must pay first");
                if (path == null)
                    return error("Channel not found");
                return answer.put("data", new JSONArray().put(new JSONObject().put("path", path)));
            case "livetv/record":
                if (!device.registered)
                    return error("Your snapp code is invalid");
                records.add(form);
                return answer;
            case "stripe/app_access":
            case "stripe/iptv":
                if (!"true".equals(form.get("payment_success"))) {
                    if (Double.parseDouble(form.get("amount")) <= 0)
                        return error("Invalid amount");
                    int id = paymentIntents.incrementAndGet();
                    return answer.put("payment_intent_client_secret", "pi_" + id + "_secret_" + Integer.toHexString(form.hashCode()));
                }
                if ("FreeTrial".equals(form.get("stripeToken"))) {
                    if (!device.trialGranted)
                        return error("Free trial is not available for this device");
                    device.onTrial = true;
                    return answer;
                }
                return device.paid ? answer : error("Payment has not been received");
            case "paypal/app_access_state":
                return answer.put("status", device.appAccessActive ? "ACTIVE" : "APPROVAL_PENDING");
            case "paypal/vpn_state":
                if (!device.vpnActive)
                    return answer.put("status", "APPROVAL_PENDING");
                return answer.put("status", "ACTIVE").put("vpn_username", device.vpnUserName).put("vpn_password", device.vpnPassword);
            default:
                return null;
        }
    }

    private static JSONObject error(String error) throws Exception {
        return new JSONObject().put("result", "error").put("error", error);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // 16-bit mono PCM at 8 kHz, a 440 Hz tone of 310 s
    private static synchronized byte[] getWav() {
        if (wav == null) {
            int rate = 8000, samples = rate * 310;
            ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
            for (int i = 0; i < samples; i++)
                b.putShort((short) (3000 * Math.sin(2 * Math.PI * 440 * i / rate)));
            wav = b.array();
        }
        return wav;
    }
}
