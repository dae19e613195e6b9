// Stand-in for the app's remote hosts (the phone lookup service, its country-list and version files, the web
// search API and the ad server): not the real services. A small loopback HTTP server for runs and tests, serving
// the data files in stubs/lookup (read relative to the working directory, the project root).
package lookupservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes (all answers JSON, UTF-8):
 * <ul>
 * <li>GET /api/3/phone/{n}: {"status":1,"data":{record,"phone":n,"count":"asks"}} for a known number;
 * {"status":2} for an unknown one asked the first time, {"status":2,"data":{"phone":n,"count":"asks"}}
 * after that. Every ask of a number is counted.</li>
 * <li>POST /api/3/phone/add (a JSON map): with "comment", stores {user_name, comment, date} for its phone;
 * else stores the posted fields as the phone's record. Answers {"status":1}.</li>
 * <li>GET /api/3/phone/{n}/comments: the stored comments of n (an array).</li>
 * <li>GET /json/version: [["RU","ru",timestamp of countries.json]]; GET /json/{country}: countries.json.</li>
 * <li>GET /ajax/services/search/web?hl&amp;q&amp;rsz: {"responseStatus":200,"responseData":{"results":[pages]}}
 * with the pages whose title or content holds q (on digits when q is a number).</li>
 * <li>GET /ad/{slot}/: the query parameters it got, as a JSON object.</li>
 * </ul>
 * Anything else is 404. Numbers are keyed by their digits.
 */
public final class LookupServer {

    private static final String DATA_DIR = "stubs/lookup";
    private static final Pattern PHONE = Pattern.compile("/api/3/phone/([^/]+)");
    private static final Pattern COMMENTS = Pattern.compile("/api/3/phone/([^/]+)/comments");
    private static final Pattern COUNTRY = Pattern.compile("/json/([^/]+)");
    private static final Pattern AD = Pattern.compile("/ad/([^/]+)/?");
    private static final Pattern NUMBER_QUERY = Pattern.compile("[\\d\\s+\\-().]*\\d[\\d\\s+\\-().]*");

    /**
     * Guards the data below; the server lifecycle uses the class lock (stop waits for the handler).
     */
    private static final Object DATA_LOCK = new Object();

    private static HttpServer sServer;
    private static int sPort = -1;

    private static final Map<String, JsonObject> sRecords = new HashMap<>();
    private static final Map<String, Integer> sAsks = new HashMap<>();
    private static final Map<String, JsonArray> sComments = new HashMap<>();
    private static JsonArray sCountries;
    private static JsonArray sPages;
    private static long sVersion;

    private LookupServer() {
    }

    /**
     * Loads the data and starts the server on a free loopback port the first time; later calls
     * return the same address.
     *
     * @return "http://127.0.0.1:&lt;port&gt;"
     */
    public static synchronized String start() {
        if (sPort < 0) {
            try {
                loadData();
                sServer = createServer(0);
            } catch (IOException e) {
                throw new IllegalStateException("Lookup server failed to start", e);
            }
            sPort = sServer.getAddress().getPort();
        }
        return "http://127.0.0.1:" + sPort;
    }

    /**
     * false stops the server (requests then fail to connect); true starts it again on the same
     * port. The stored asks, records and comments are kept.
     */
    public static synchronized void setAvailable(boolean available) {
        if (sPort < 0) {
            throw new IllegalStateException("Lookup server not started");
        }
        if (available && sServer == null) {
            try {
                sServer = createServer(sPort);
            } catch (IOException e) {
                throw new IllegalStateException("Lookup server failed to restart on " + sPort, e);
            }
        } else if (!available && sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static HttpServer createServer(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    synchronized (DATA_LOCK) {
                        route(exchange);
                    }
                } catch (RuntimeException e) {
                    JsonObject error = new JsonObject();
                    error.addProperty("error", String.valueOf(e));
                    send(exchange, 500, error);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    private static void loadData() throws IOException {
        File countries = new File(DATA_DIR, "countries.json");
        sCountries = readJson(countries).getAsJsonArray();
        sVersion = countries.lastModified() / 1000;
        sPages = readJson(new File(DATA_DIR, "pages.json")).getAsJsonArray();
        JsonObject phones = readJson(new File(DATA_DIR, "phones.json")).getAsJsonObject();
        synchronized (DATA_LOCK) {
            for (Map.Entry<String, JsonElement> entry : phones.entrySet()) {
                sRecords.put(digits(entry.getKey()), entry.getValue().getAsJsonObject());
            }
        }
    }

    private static JsonElement readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher m;
        if ("GET".equals(method)) {
            if ((m = COMMENTS.matcher(path)).matches() && !digits(m.group(1)).isEmpty()) {
                JsonArray comments = sComments.get(digits(m.group(1)));
                send(exchange, 200, comments == null ? new JsonArray() : comments);
                return;
            }
            if ((m = PHONE.matcher(path)).matches() && !digits(m.group(1)).isEmpty()) {
                send(exchange, 200, phoneInfo(digits(m.group(1))));
                return;
            }
            if ("/json/version".equals(path)) {
                JsonArray row = new JsonArray();
                row.add("RU");
                row.add("ru");
                row.add(sVersion);
                JsonArray version = new JsonArray();
                version.add(row);
                send(exchange, 200, version);
                return;
            }
            if (COUNTRY.matcher(path).matches()) {
                send(exchange, 200, sCountries);
                return;
            }
            if ("/ajax/services/search/web".equals(path)) {
                send(exchange, 200, search(query(exchange)));
                return;
            }
            if (AD.matcher(path).matches()) {
                JsonObject params = new JsonObject();
                for (Map.Entry<String, String> param : query(exchange).entrySet()) {
                    params.addProperty(param.getKey(), param.getValue());
                }
                send(exchange, 200, params);
                return;
            }
        } else if ("POST".equals(method) && "/api/3/phone/add".equals(path)) {
            JsonElement body = JsonParser.parseString(
                    new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JsonObject result = new JsonObject();
            if (body.isJsonObject() && add(body.getAsJsonObject())) {
                result.addProperty("status", 1);
                send(exchange, 200, result);
            } else {
                result.addProperty("status", 0);
                send(exchange, 400, result);
            }
            return;
        }
        JsonObject notFound = new JsonObject();
        notFound.addProperty("error", "not found: " + method + " " + path);
        send(exchange, 404, notFound);
    }

    private static JsonObject phoneInfo(String phone) {
        Integer previous = sAsks.get(phone);
        int count = previous == null ? 1 : previous + 1;
        sAsks.put(phone, count);

        JsonObject result = new JsonObject();
        JsonObject record = sRecords.get(phone);
        if (record != null) {
            JsonObject data = record.deepCopy();
            data.addProperty("phone", phone);
            data.addProperty("count", String.valueOf(count));
            result.addProperty("status", 1);
            result.add("data", data);
        } else {
            result.addProperty("status", 2);
            if (count > 1) {
                JsonObject data = new JsonObject();
                data.addProperty("phone", phone);
                data.addProperty("count", String.valueOf(count));
                result.add("data", data);
            }
        }
        return result;
    }

    /**
     * Stores a comment or the posted record; false when the body names no phone.
     */
    private static boolean add(JsonObject body) {
        String phone = body.has("phone") && !body.get("phone").isJsonNull()
                ? digits(body.get("phone").getAsString()) : "";
        if (phone.isEmpty()) {
            return false;
        }
        if (body.has("comment")) {
            JsonObject comment = new JsonObject();
            comment.add("user_name", body.get("user_name"));
            comment.add("comment", body.get("comment"));
            comment.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
            JsonArray comments = sComments.get(phone);
            if (comments == null) {
                comments = new JsonArray();
                sComments.put(phone, comments);
            }
            comments.add(comment);
        } else {
            JsonObject record = sRecords.get(phone);
            if (record == null) {
                record = new JsonObject();
                sRecords.put(phone, record);
            }
            for (Map.Entry<String, JsonElement> field : body.entrySet()) {
                record.add(field.getKey(), field.getValue());
            }
            record.addProperty("phone", phone);
        }
        return true;
    }

    /**
     * Pages whose title or content holds q. A number is compared on digits (its last ten when
     * longer), so "+7 912 345-67-89" in a page matches q "79123456789"; other text ignoring case.
     * At most rsz results when rsz is given.
     */
    private static JsonObject search(Map<String, String> params) {
        String q = params.get("q") == null ? "" : params.get("q").trim();
        boolean isNumber = NUMBER_QUERY.matcher(q).matches();
        String needle = isNumber ? digits(q) : q.toLowerCase(Locale.ROOT);
        if (isNumber && needle.length() > 10) {
            needle = needle.substring(needle.length() - 10);
        }
        int max = Integer.MAX_VALUE;
        if (params.get("rsz") != null && params.get("rsz").matches("\\d+")) {
            max = Integer.parseInt(params.get("rsz"));
        }

        JsonArray results = new JsonArray();
        if (!needle.isEmpty()) {
            for (JsonElement element : sPages) {
                JsonObject page = element.getAsJsonObject();
                String title = page.get("title").getAsString();
                String content = page.get("content").getAsString();
                boolean found = isNumber
                        ? digits(title).contains(needle) || digits(content).contains(needle)
                        : title.toLowerCase(Locale.ROOT).contains(needle)
                        || content.toLowerCase(Locale.ROOT).contains(needle);
                if (found && results.size() < max) {
                    results.add(page.deepCopy());
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("results", results);
        JsonObject response = new JsonObject();
        response.addProperty("responseStatus", 200);
        response.add("responseData", data);
        return response;
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static String digits(String text) {
        return text.replaceAll("\\D", "");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
