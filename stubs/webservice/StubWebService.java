/*
 * Stand-in for the app's remote web service, which can't be had here. A small HTTP server on this
 * machine that does the service's work from a data folder: accounts (accounts.txt), editions
 * (editions/<id>/edition.json, its HTML pages and cover.png) and tracking records (kept in memory).
 *
 * Every action is a form POST answered with the envelope the app reads:
 * {"success": true|false, "result": "<JSON text>", "message": "{\"code\":N,\"text\":\"...\"}"}.
 * Edition zips and cover images are plain GETs.
 *
 * Start: java ... webservice.StubWebService PORT [DATA_FOLDER]   (data folder: stubs/data)
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubWebService {

    private static final Pattern EDITION_FILE = Pattern.compile("/editions/(\\d+)(\\.zip|/cover\\.png)");

    private final File dataFolder;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Issued token to the account's email. */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final List<JSONObject> trackingRecords = new ArrayList<JSONObject>();

    public StubWebService(int port, File dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The tracking records received so far. */
    public synchronized List<JSONObject> getTrackingRecords() {
        return new ArrayList<JSONObject>(trackingRecords);
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        StubWebService service = new StubWebService(Integer.parseInt(args[0]), data);
        System.out.println("Web service stand-in on http://127.0.0.1:" + service.getPort() + " with data from " + data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher editionFile = EDITION_FILE.matcher(path);
            if (editionFile.matches()) {
                File edition = new File(dataFolder, "editions/" + editionFile.group(1));
                byte[] body = editionFile.group(2).equals(".zip") ? zipPages(edition) : readFile(new File(edition, "cover.png"));
                send(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
                return;
            }
            Map<String, String> form = readForm(exchange);
            JSONObject envelope;
            switch (path) {
                case "/user/login": envelope = login(form); break;
                case "/user/validate_token": envelope = validateToken(form); break;
                case "/editions/list": envelope = editionList(exchange); break;
                case "/editions/download": envelope = downloadEdition(exchange, form); break;
                case "/tracking/store": envelope = storeTrackingData(form); break;
                default:
                    send(exchange, 404, new byte[0]);
                    return;
            }
            send(exchange, 200, envelope.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    private JSONObject login(Map<String, String> form) throws IOException {
        String[] account = account(form.get("email"));
        if (account != null && account[2].equals(form.get("password"))) {
            String token = new BigInteger(130, random).toString(32);
            tokens.put(token, account[1]);
            return answer(true, user(account, token), 200, "Logged in");
        }
        return answer(false, new JSONObject(), 401, "Wrong email or password");
    }

    private JSONObject validateToken(Map<String, String> form) throws IOException {
        String token = form.get("authentication_token");
        String[] account = token == null || !tokens.containsKey(token) ? null : account(tokens.get(token));
        if (account != null) {
            return answer(true, user(account, token), 200, "Token valid");
        }
        return answer(false, new JSONObject(), 401, "Unknown token");
    }

    /** The line of accounts.txt ("user_id email password") for that email, or null. */
    private String[] account(String email) throws IOException {
        for (String line : Files.readAllLines(new File(dataFolder, "accounts.txt").toPath())) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 3 && account[1].equals(email)) {
                return account;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private JSONObject editionList(HttpExchange exchange) throws Exception {
        JSONArray editionList = new JSONArray();
        File[] editions = new File(dataFolder, "editions").listFiles();
        Arrays.sort(editions);
        for (File edition : editions) {
            JSONObject fields = (JSONObject) new JSONParser().parse(new String(readFile(new File(edition, "edition.json")), StandardCharsets.UTF_8));
            fields.put("edition_id", Integer.parseInt(edition.getName()));
            fields.put("edition_cover_image", baseUrl(exchange) + "/editions/" + edition.getName() + "/cover.png");
            editionList.add(fields);
        }
        JSONObject result = new JSONObject();
        result.put("edition_list", editionList);
        return answer(true, result, 200, "OK");
    }

    @SuppressWarnings("unchecked")
    private JSONObject downloadEdition(HttpExchange exchange, Map<String, String> form) {
        String editionId = form.get("edition_id");
        if (editionId == null || !editionId.matches("\\d+") || !new File(dataFolder, "editions/" + editionId).isDirectory()) {
            return answer(false, new JSONObject(), 404, "Unknown edition");
        }
        JSONObject result = new JSONObject();
        result.put("edition_url", baseUrl(exchange) + "/editions/" + editionId + ".zip");
        return answer(true, result, 200, "OK");
    }

    @SuppressWarnings("unchecked")
    private JSONObject storeTrackingData(Map<String, String> form) throws Exception {
        Object parsed = form.get("tracking_data") == null ? null : new JSONParser().parse(form.get("tracking_data"));
        if (!(parsed instanceof JSONObject)) {
            return answer(false, new JSONObject(), 400, "tracking_data is not a JSON object");
        }
        JSONObject record = (JSONObject) parsed;
        synchronized (this) {
            trackingRecords.add(record);
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        String expectedHash = String.format("%040x", new BigInteger(1,
                sha1.digest(String.valueOf(record.get("action_time")).getBytes(StandardCharsets.UTF_8))));
        JSONObject result = new JSONObject();
        result.put("is_stored", expectedHash.equals(record.get("tracking_hash")));
        return answer(true, result, 200, "OK");
    }

    @SuppressWarnings("unchecked")
    private static JSONObject user(String[] account, String token) {
        JSONObject user = new JSONObject();
        user.put("user_id", account[0]);
        user.put("email", account[1]);
        user.put("user_authentication_token", token);
        return user;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject answer(boolean success, JSONObject result, int code, String text) {
        JSONObject message = new JSONObject();
        message.put("code", code);
        message.put("text", text);
        JSONObject envelope = new JSONObject();
        envelope.put("success", success);
        envelope.put("result", result.toJSONString());
        envelope.put("message", message.toJSONString());
        return envelope;
    }

    /** The edition's HTML pages at the top of a zip, or null for an unknown edition. */
    private static byte[] zipPages(File edition) throws IOException {
        File[] pages = edition.listFiles((folder, name) -> name.endsWith(".html"));
        if (pages == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File page : pages) {
                zip.putNextEntry(new ZipEntry(page.getName()));
                zip.write(Files.readAllBytes(page.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] readFile(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static String baseUrl(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
