package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the HSEQ reports backend that the app talks to (not the real server): a small HTTP
 * server on the loopback address. It loads its data store, stubs/server/store.json, at start and
 * keeps what the app posts in memory. It serves the paths the app calls:
 * backend.php?r=report/api/NAME, sja/api/index.php?do=NAME, upload.php and files/NAME.
 * Run on its own: mvn -B test-compile exec:java (port 8765, or -Dexec.args=PORT).
 */
public class Backend {

    /** One request as the app sent it. */
    public static class Request {
        public String path;
        public String api;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> form = new LinkedHashMap<>();
        public String body = "";
        public List<Part> parts = new ArrayList<>();

        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        /** The body as a JSON object; any other body is refused. */
        public JsonObject json() throws Refused {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Refused(400, "not a JSON object: " + e.getMessage());
            }
        }
    }

    /** One part of a multipart upload. */
    public static class Part {
        public String name;
        public String filename;
        public byte[] data;
    }

    public interface Handler {
        /** Returns the answer: a String as it is, anything else as JSON. */
        Object handle(Request request) throws Exception;
    }

    /** Thrown by a handler for a request the server refuses with the given HTTP status. */
    public static class Refused extends Exception {
        final int status;

        public Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static final Gson GSON = new Gson();

    public final JsonObject store;
    /** Files the server holds, by name: those in stubs/server/files and those uploaded. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Every request received, oldest first. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final HttpServer server;
    private int nextId = 1000;

    public Backend(int port) throws IOException {
        this(port, new File("stubs/server"));
    }

    public Backend(int port, File dir) throws IOException {
        store = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "store.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        File[] held = new File(dir, "files").listFiles();
        if (held != null) {
            for (File f : held) {
                files.put(f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
        Accounts.register(this);
        Settings.register(this);
        News.register(this);
        Broadcasts.register(this);
        QuickReports.register(this);
        Inspections.register(this);
        Sja.register(this);
        Documents.register(this);
        Checks.register(this);
        Timesheets.register(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("backend stand-in at " + backend.baseUrl());
    }

    /** The address the app's BASE_DOMAIN points at, ending with "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers the handler of report/api/NAME, do=NAME or a plain path such as "upload.php". */
    public void on(String name, Handler handler) {
        handlers.put(name, handler);
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** The store's array under key, made empty when missing. */
    public JsonArray list(String key) {
        if (!store.has(key)) {
            store.add(key, new JsonArray());
        }
        return store.getAsJsonArray(key);
    }

    /** Requests received for one api name. */
    public List<Request> requests(String api) {
        List<Request> out = new ArrayList<>();
        synchronized (received) {
            for (Request r : received) {
                if (api.equals(r.api)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** The answer {"ret":"ok","code":"0","data":data}. */
    public static JsonObject ok(JsonElement data) {
        return json("ret", "ok", "code", "0", "data", data);
    }

    /** The address this server serves the named file at. */
    public String fileUrl(String name) {
        return baseUrl() + "files/" + name;
    }

    /** Adds the item in place of the items that have the same value under key. */
    public static void replace(JsonArray items, String key, JsonObject item) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getAsJsonObject().get(key).getAsString().equals(item.get(key).getAsString())) {
                items.remove(i);
            }
        }
        items.add(item);
    }

    /** The item with this id; an unknown id is answered with an error. */
    public static JsonObject byId(JsonArray items, String id) throws Refused {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refused(404, "no item " + id);
    }

    /** The items sorted by a numeric or date text key, largest first. */
    public static List<JsonObject> newestFirst(JsonArray items, String key) {
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement e : items) {
            sorted.add(e.getAsJsonObject());
        }
        sorted.sort((x, y) -> y.get(key).getAsString().compareTo(x.get(key).getAsString()));
        return sorted;
    }

    /** One page (counted from 0) of pageSize items, 20 when not given. */
    public static JsonArray page(List<JsonObject> items, String page, String pageSize) {
        int size = pageSize == null ? 20 : Integer.parseInt(pageSize);
        int from = (page == null ? 0 : Integer.parseInt(page)) * size;
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(items.size(), from + size); i++) {
            out.add(items.get(i).deepCopy());
        }
        return out;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        String type = "application/json; charset=utf-8";
        try {
            Request request = read(exchange);
            if (request.path.startsWith("files/") && files.containsKey(request.path.substring(6))) {
                answer = files.get(request.path.substring(6));
                type = request.path.endsWith(".pdf") ? "application/pdf" : "image/png";
            } else {
                Handler handler = request.api == null ? null : handlers.get(request.api);
                if (handler == null) {
                    throw new Refused(404, "no such path: " + request.path);
                }
                received.add(request);
                Object result = handler.handle(request);
                String text = result instanceof String ? (String) result : GSON.toJson(result);
                answer = text.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refused e) {
            status = e.status;
            answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Request read(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        parseParams(exchange.getRequestURI().getRawQuery(), r.query);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            body = buf.toByteArray();
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).trim(), r);
        } else {
            r.body = new String(body, StandardCharsets.UTF_8);
            // The app sends JSON documents with the form content type too: only k=v text is a form.
            String trimmed = r.body.trim();
            if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
                parseParams(r.body, r.form);
            }
        }
        if (r.path.equals("backend.php")) {
            String route = r.query.getOrDefault("r", "");
            r.api = route.substring(route.lastIndexOf('/') + 1);
        } else if (r.path.equals("sja/api/index.php")) {
            r.api = r.query.get("do");
        } else {
            r.api = r.path;
        }
        return r;
    }

    private static void parseParams(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            // a value the app did not encode (e.g. a raw '%'): kept as it came
            return s;
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request r) {
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + marker.length <= body.length; i++) {
            if (matches(body, i, marker)) {
                starts.add(i);
                i += marker.length - 1;
            }
        }
        starts.add(body.length);
        for (int k = 0; k + 1 < starts.size(); k++) {
            int from = starts.get(k) + marker.length;
            int to = starts.get(k + 1);
            String head = new String(body, from, Math.max(0, to - from), StandardCharsets.ISO_8859_1);
            int split = head.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = head.substring(0, split);
            int dataFrom = from + split + 4;
            int dataTo = to;
            if (dataTo - 2 >= dataFrom && body[dataTo - 2] == '\r' && body[dataTo - 1] == '\n') {
                dataTo -= 2;
            }
            Part part = new Part();
            part.name = attribute(headers, "name");
            part.filename = attribute(headers, "filename");
            part.data = java.util.Arrays.copyOfRange(body, dataFrom, dataTo);
            if (part.name == null) {
                continue;
            }
            if (part.filename == null) {
                r.form.put(part.name, new String(part.data, StandardCharsets.UTF_8));
            } else {
                r.parts.add(part);
            }
        }
    }

    private static boolean matches(byte[] body, int at, byte[] marker) {
        for (int j = 0; j < marker.length; j++) {
            if (body[at + j] != marker[j]) {
                return false;
            }
        }
        return true;
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** A JSON object of key/value pairs, for short answers. */
    public static JsonObject json(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) keyValues[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) keyValues[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) keyValues[i], (Boolean) v);
            } else {
                o.addProperty((String) keyValues[i], v == null ? null : String.valueOf(v));
            }
        }
        return o;
    }
}
