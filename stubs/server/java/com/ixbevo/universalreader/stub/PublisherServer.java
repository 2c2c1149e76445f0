package com.ixbevo.universalreader.stub;

import com.ixbevo.universalreader.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the publisher's server, which can't be had: a small working replacement on plain
 * JDK HTTP (files) and HTTPS (config and account calls), on free localhost ports. Everything it
 * answers is computed from the files under stubs/server/data: the config template, the icon zip
 * from the menu icons, the publication list, issue-list feeds, covers and issue zips from the
 * issue folders (data/issues/<folio>/<issueNo>), the other files under data/files, and the
 * account calls over HTTPS with real checks: login decrypts the AES-encrypted fields and checks
 * them against data/users.json, then issues a token; verify and logout look up and revoke tokens;
 * the service plan checks the user's publications and device limit, counting the devices (udid)
 * that asked for it; deregister resets the user's devices to the asking one. start() points the app's publisher base (system property "publisher.base") at it; the
 * JVM trusts its certificate through javax.net.ssl.trustStore (see the pom's argLine).
 */
public class PublisherServer {

    private static final String STORE_PASSWORD = "stubpass";
    private static PublisherServer running;

    private final File data;
    private HttpServer http;
    private HttpsServer https;
    /** token -> {email, udid} */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();
    /** email -> the devices that use the user's plan */
    private final Map<String, Set<String>> devices = new ConcurrentHashMap<String, Set<String>>();
    private final Map<String, String[]> timestamps = new ConcurrentHashMap<String, String[]>();
    private String alert;
    private long alertModified;
    /** call path -> the address that the config gives for it instead of the stand-in's own */
    private final Map<String, String> moved = new ConcurrentHashMap<String, String>();

    private PublisherServer(File data) {
        this.data = data;
    }

    /**
     * Starts the server once, on the ports that the build reserved (the HTTPS one is in
     * "publisher.base", the HTTP one in "stub.http.port"), or on free ones, and sets
     * "publisher.base" to its HTTPS address.
     */
    public static synchronized PublisherServer start() throws Exception {
        if (running == null) {
            PublisherServer server = new PublisherServer(new File(System.getProperty("stub.data", "stubs/server/data")));
            String base = System.getProperty("publisher.base", "https://localhost:0");
            server.open(Integer.parseInt(System.getProperty("stub.http.port", "0")),
                    Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
            running = server;
            System.setProperty("publisher.base", server.httpsBase());
        }
        return running;
    }

    private void open(int httpPort, int httpsPort) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        };
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", handler);
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(data, "tls/server.p12"))) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.start();
    }

    public String httpBase() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public String httpsBase() {
        return "https://localhost:" + https.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = "POST".equals(exchange.getRequestMethod()) ? readForm(exchange) : new HashMap<String, String>();
        if (path.startsWith("/mobile/flip/config_")) {
            sendJson(exchange, config());
        } else if (path.equals("/publication.json")) {
            sendJson(exchange, publications().toString());
        } else if (path.matches("/\\w+/\\w+_(latest|all|\\d{4})_issue\\.json")) {
            String[] parts = path.split("/");
            String which = parts[2].substring(parts[1].length() + 1, parts[2].length() - "_issue.json".length());
            sendJson(exchange, feed(parts[1], which.equals("latest") || which.equals("all") ? null : which).toString());
        } else if (path.matches("/issues/\\w+/\\w+\\.zip")) {
            String[] parts = path.split("/");
            sendRange(exchange, "application/zip", issueZip(new File(data, "issues/" + parts[2] + "/" + parts[3].replace(".zip", ""))));
        } else if (path.matches("/covers/\\w+/\\w+\\.png")) {
            String[] parts = path.split("/");
            send(exchange, 200, "image/png", Files.readAllBytes(new File(data, "issues/" + parts[2] + "/" + parts[3].replace(".png", "") + "/cover.png").toPath()));
        } else if (new File(data, "files" + path).isFile()) {
            String type = path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
            send(exchange, 200, type, Files.readAllBytes(new File(data, "files" + path).toPath()));
        } else if (path.equals("/mobile/news/app/alert_message.json")) {
            sendAlert(exchange);
        } else if (path.equals("/icon.zip")) {
            send(exchange, 200, "application/zip", iconZip());
        } else if (path.equals("/api/verify")) {
            sendJson(exchange, new JSONObject().put("success", tokens.containsKey(String.valueOf(form.get("token")))).toString());
        } else if (path.equals("/api/login")) {
            JSONObject user = user(form);
            sendJson(exchange, (user == null ? new JSONObject().put("success", false)
                    : new JSONObject().put("success", true).put("token", issueToken(user.getString("email"), form.get("udid")))).toString());
        } else if (path.equals("/api/logout")) {
            revokeToken(String.valueOf(form.get("token")));
            sendJson(exchange, new JSONObject().put("success", "true").toString());
        } else if (path.equals("/api/serviceplan")) {
            sendJson(exchange, servicePlan(form.get("token"), form.get("service_code")).toString());
        } else if (path.equals("/api/deregister")) {
            sendJson(exchange, deregister(form).toString());
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The config template with the stand-in's own addresses put in, and the moved calls' new ones.
     */
    private String config() throws IOException {
        String template = new String(Files.readAllBytes(new File(data, "config.json").toPath()), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> entry : moved.entrySet())
            template = template.replace("${https}" + entry.getKey(), entry.getValue()).replace("${http}" + entry.getKey(), entry.getValue());
        return template.replace("${http}", httpBase()).replace("${https}", httpsBase());
    }

    /**
     * The issue folders of a folio, newest first.
     */
    private List<File> issues(String folio) {
        List<File> issues = new ArrayList<File>();
        File[] dirs = new File(data, "issues/" + folio).listFiles();
        if (dirs != null)
            issues.addAll(Arrays.asList(dirs));
        Collections.sort(issues, Collections.<File>reverseOrder());
        return issues;
    }

    private JSONObject issueMeta(File issue) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(issue, "issue.json").toPath()), StandardCharsets.UTF_8));
    }

    private static String year(JSONObject meta) throws Exception {
        return meta.getString("releaseDate").substring(0, 4);
    }

    /**
     * Every folio with the years that have issues, newest first.
     */
    private JSONObject publications() throws Exception {
        JSONArray publications = new JSONArray();
        File[] folios = new File(data, "issues").listFiles();
        Arrays.sort(folios);
        for (File folio : folios) {
            TreeSet<Integer> years = new TreeSet<Integer>(Collections.<Integer>reverseOrder());
            for (File issue : issues(folio.getName()))
                years.add(Integer.valueOf(year(issueMeta(issue))));
            publications.put(new JSONObject().put("folio", folio.getName()).put("years", new JSONArray(years)));
        }
        return new JSONObject().put("publications", publications);
    }

    /**
     * The issue list of a folio, of one year or of all years, grouped by year and month, newest
     * first. A test may change an issue's ts and forceUpdateTS through setTimestamps.
     */
    private JSONObject feed(String folio, String onlyYear) throws Exception {
        JSONArray years = new JSONArray();
        JSONObject yearObject = null, monthObject = null;
        for (File issue : issues(folio)) {
            JSONObject meta = issueMeta(issue);
            String year = year(meta);
            String month = String.valueOf(Integer.parseInt(meta.getString("releaseDate").substring(5, 7)));
            if (onlyYear != null && !onlyYear.equals(year))
                continue;
            if (yearObject == null || !yearObject.getString("year").equals(year)) {
                yearObject = new JSONObject().put("year", year).put("months", new JSONArray());
                years.put(yearObject);
                monthObject = null;
            }
            if (monthObject == null || !monthObject.getString("month").equals(month)) {
                monthObject = new JSONObject().put("month", month).put("dates", new JSONArray());
                yearObject.getJSONArray("months").put(monthObject);
            }
            String issueNo = issue.getName();
            String cover = "covers/" + folio + "/" + issueNo + ".png";
            JSONObject date = new JSONObject(meta.toString())
                    .put("issueNo", issueNo).put("productId", folio + "_" + issueNo)
                    .put("path", "issues/" + folio + "/" + issueNo)
                    .put("cover", new JSONObject().put("small", cover).put("large", cover))
                    .put("preview", new JSONArray());
            String[] changed = timestamps.get(folio + "/" + issueNo);
            if (changed != null) {
                date.put("ts", changed[0]);
                if (changed[1] != null)
                    date.put("forceUpdateTS", changed[1]);
            }
            monthObject.getJSONArray("dates").put(date);
        }
        return new JSONObject().put("folios", new JSONArray().put(
                new JSONObject().put("folio", folio).put("isRTL", "false").put("years", years)));
    }

    /**
     * The alert JSON (data/alert_message.json unless setAlert gave another), as plain text with
     * its Last-Modified time; a HEAD request gets the headers alone.
     */
    private void sendAlert(HttpExchange exchange) throws IOException {
        File file = new File(data, "alert_message.json");
        String body = alert != null ? alert : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        long modified = alert != null ? alertModified : file.lastModified();
        java.text.SimpleDateFormat http = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US);
        http.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", http.format(new java.util.Date(modified)));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        send(exchange, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Publishes a new alert, as the publisher would by changing the file.
     */
    public void setAlert(String json) {
        alert = json;
        alertModified = System.currentTimeMillis() / 1000 * 1000;
    }

    /**
     * Makes the config give another address for one of the stand-in's calls (such as
     * "/api/login"), as the publisher does when it moves a service; null gives its own again.
     */
    public void move(String path, String url) {
        if (url == null)
            moved.remove(path);
        else
            moved.put(path, url);
    }

    /**
     * Gives an issue a newer ts, and a forceUpdateTS when not null, in the feeds.
     */
    public void setTimestamps(String folio, String issueNo, String ts, String forceUpdateTS) {
        timestamps.put(folio + "/" + issueNo, new String[]{ts, forceUpdateTS});
    }

    /**
     * The issue's page PDFs and toc / content JSON, flat, with the stand-in's address put into the
     * JSON.
     */
    private byte[] issueZip(File issue) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = issue.listFiles();
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().equals("issue.json") || file.getName().equals("cover.png"))
                    continue;
                byte[] content = Files.readAllBytes(file.toPath());
                if (file.getName().endsWith(".json"))
                    content = new String(content, StandardCharsets.UTF_8).replace("${http}", httpBase()).getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(content);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A zip of the menu icons, one <menu code>.png each.
     */
    private byte[] iconZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] icons = new File(data, "icons").listFiles();
            Arrays.sort(icons);
            for (File icon : icons) {
                zip.putNextEntry(new ZipEntry(icon.getName()));
                zip.write(Files.readAllBytes(icon.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The user whose e-mail and password the form's AES-encrypted fields hold, or null.
     */
    private JSONObject user(Map<String, String> form) throws Exception {
        String email = decrypt(form.get("username")), password = decrypt(form.get("password"));
        JSONArray users = new JSONObject(new String(Files.readAllBytes(new File(data, "users.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equals(email) && user.getString("password").equals(password))
                return user;
        }
        return null;
    }

    private JSONObject userByEmail(String email) throws Exception {
        JSONArray users = new JSONObject(new String(Files.readAllBytes(new File(data, "users.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equals(email))
                return users.getJSONObject(i);
        }
        return null;
    }

    /**
     * The same scheme as the app's EJPaperAES: AES-CBC, PKCS5 padding, key and IV from the
     * UTF-8 bytes cut or zero-padded to 16, Base64. Null when the field isn't such a value.
     */
    private static String decrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOf(Config.AESEncryptKey.getBytes(StandardCharsets.UTF_8), 16), "AES"),
                    new IvParameterSpec(Arrays.copyOf(Config.AESEncryptIV.getBytes(StandardCharsets.UTF_8), 16)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Allowed when the token is valid, the user's plan holds the publication and the device is
     * one of the user's devices or a free place is left (else error 118). A revoked token is
     * error 101.
     */
    private JSONObject servicePlan(String token, String serviceCode) throws Exception {
        String[] login = token == null ? null : tokens.get(token);
        if (login == null)
            return new JSONObject().put("success", "false").put("error", "101").put("message", "登入已失效，請重新登入。");
        JSONObject user = userByEmail(login[0]);
        JSONArray publications = user.getJSONArray("publications");
        boolean subscribed = false;
        for (int i = 0; i < publications.length(); i++)
            subscribed |= publications.getString(i).equalsIgnoreCase(serviceCode);
        if (!subscribed)
            return new JSONObject().put("success", "false").put("error", "102").put("message", "你的訂閱不包括此刊物。");
        Set<String> used = devices(login[0]);
        synchronized (used) {
            if (!used.contains(login[1]) && used.size() >= user.getInt("devices"))
                return new JSONObject().put("success", "false").put("error", "118")
                        .put("message", "已達裝置上限（" + user.getInt("devices") + "部）。")
                        .put("message2", "重設後，其他裝置須重新登入。");
            used.add(login[1]);
        }
        return new JSONObject().put("success", "true");
    }

    /**
     * Resets the devices of the user whose credentials the form holds to the form's device, which
     * frees a place for it.
     */
    private JSONObject deregister(Map<String, String> form) throws Exception {
        JSONObject user = user(form);
        if (user == null)
            return new JSONObject().put("success", "false");
        Set<String> used = devices(user.getString("email"));
        synchronized (used) {
            used.clear();
            used.add(form.get("udid"));
        }
        return new JSONObject().put("success", "true");
    }

    private Set<String> devices(String email) {
        Set<String> used = devices.get(email);
        if (used == null) {
            used = new TreeSet<String>();
            devices.put(email, used);
        }
        return used;
    }

    /**
     * Issues a token for a user of the users file on a device, as a login does.
     */
    public String issueToken(String email, String udid) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new String[]{email, udid});
        return token;
    }

    /**
     * Lets another device use one of the user's places, as a login on that device would.
     */
    public void useDevice(String email, String udid) {
        Set<String> used = devices(email);
        synchronized (used) {
            used.add(udid);
        }
    }

    public void revokeToken(String token) {
        tokens.remove(token);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers a "Range: bytes=N-" request with the rest of the body from N, so that a paused
     * download goes on where it stopped.
     */
    private static void sendRange(HttpExchange exchange, String type, byte[] body) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (from <= 0 || from >= body.length) {
            send(exchange, 200, type, body);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        send(exchange, 206, type, Arrays.copyOfRange(body, from, body.length));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
