package liveservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the liveness service the online session talks to, which can't be had. It listens
 * on loopback at the port its caller chooses and serves one session:
 * GET /live/config gives a page holding h5Capture={…}; with the session's settings and upload URLs
 * that point back here; PUT /oss/NAME keeps the medium; POST /live/upload (the push) checks the
 * token and answers {"status":"Ok","result":…,"message":…} from the posted result; POST /log keeps
 * the session log. pushFault makes the next push time out ("timeout"), lose its connection
 * ("drop"), be rejected with HTTP 500 ("reject") or answered with a page that isn't JSON
 * ("garbage"); rejectUploads refuses every PUT; cutPage ends the config page before its length.
 */
public class LivenessService {
    public final HttpServer server;
    public final String base;
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    public final List<JSONObject> pushes = new CopyOnWriteArrayList<>();
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    public JSONObject settings;
    public boolean withLog;
    public String page;
    public volatile String pushFault;
    public volatile boolean rejectUploads;
    public volatile long pageDelayMs;
    public volatile boolean cutPage;

    public LivenessService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String configUrl() {
        return base + "/live/config";
    }

    /**
     * The session to serve: settings holds every key of h5Capture but the URLs, which are added
     * here (a portrait URL per entry of "actions", and the log URL when withLog is set).
     */
    public void session(JSONObject settings, boolean withLog) throws JSONException {
        this.settings = settings;
        this.withLog = withLog;
        JSONObject capture = new JSONObject(settings.toString());
        capture.put("uploadLog", withLog ? base + "/log" : "");
        capture.put("livePortraitPutUrl", base + "/oss/livePhoto");
        capture.put("videoPutOssUrl", base + "/oss/liveVideo");
        JSONArray portraits = new JSONArray();
        JSONArray actions = settings.getJSONArray("actions");
        for (int i = 0; i < actions.length(); i++) {
            portraits.put(new JSONObject().put("action", actions.getString(i)).put("url", base + "/oss/" + actions.getString(i)));
        }
        capture.put("portraitPutOssUrls", portraits);
        page = "<html><script>var h5Capture=" + capture + ";</script></html>";
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = read(exchange.getRequestBody());
        try {
            if ("GET".equals(method) && path.equals("/live/config")) {
                Thread.sleep(pageDelayMs);
                if (cutPage) {
                    exchange.sendResponseHeaders(200, 1000);
                    exchange.getResponseBody().write(page.getBytes(StandardCharsets.UTF_8), 0, 20);
                    exchange.getResponseBody().flush();
                    exchange.close();
                    return;
                }
                respond(exchange, page == null ? 404 : 200, page == null ? "no session" : page);
            } else if ("PUT".equals(method) && path.startsWith("/oss/")) {
                if (!rejectUploads) {
                    uploads.put(path.substring(5), body);
                }
                respond(exchange, rejectUploads ? 403 : 200, "");
            } else if ("POST".equals(method) && path.equals("/live/upload")) {
                push(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if ("POST".equals(method) && path.equals("/log")) {
                logs.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                respond(exchange, 200, "");
            } else {
                respond(exchange, 404, "");
            }
        } catch (JSONException | InterruptedException e) {
            respond(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    public void push(HttpExchange exchange, JSONObject request) throws IOException, JSONException, InterruptedException {
        pushes.add(request);
        String fault = pushFault;
        pushFault = null;
        if ("timeout".equals(fault)) {
            Thread.sleep(1500);
        } else if ("drop".equals(fault)) {
            exchange.close();
            return;
        } else if ("reject".equals(fault)) {
            respond(exchange, 500, "");
            return;
        } else if ("garbage".equals(fault)) {
            respond(exchange, 200, "<html>busy</html>");
            return;
        }
        JSONObject answer = new JSONObject();
        if (!settings.getString("token").equals(request.optString("token"))) {
            answer.put("status", "Fail").put("description", "unknown token");
        } else if ("Ok".equals(request.optString("result"))) {
            answer.put("status", "Ok").put("result", "Ok").put("message", "活体检测通过，动作 " + request.optJSONArray("actions"));
        } else {
            answer.put("status", "Ok").put("result", request.optString("result")).put("message", request.optString("message"));
        }
        respond(exchange, 200, answer.toString());
    }

    public static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
