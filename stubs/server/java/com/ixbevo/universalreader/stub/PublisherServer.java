package com.ixbevo.universalreader.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the publisher's server, which can't be had: a small working replacement on plain
 * JDK HTTP (files) and HTTPS (config and account calls), on free localhost ports. Everything it
 * answers is computed from the files under stubs/server/data: the config template, the icon zip
 * from the menu icons, the users file for login / verify / logout, and it keeps the tokens it
 * issued. start() points the app's publisher base (system property "publisher.base") at it; the
 * JVM trusts its certificate through javax.net.ssl.trustStore (see the pom's argLine).
 */
public class PublisherServer {

    private static final String STORE_PASSWORD = "stubpass";
    private static PublisherServer running;

    private final File data;
    private HttpServer http;
    private HttpsServer https;
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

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
            sendJson(exchange, new String(Files.readAllBytes(new File(data, "publication.json").toPath()), StandardCharsets.UTF_8));
        } else if (path.equals("/icon.zip")) {
            send(exchange, 200, "application/zip", iconZip());
        } else if (path.equals("/api/verify")) {
            sendJson(exchange, new JSONObject().put("success", tokens.containsKey(String.valueOf(form.get("token")))).toString());
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The config template with the stand-in's own addresses put in.
     */
    private String config() throws IOException {
        String template = new String(Files.readAllBytes(new File(data, "config.json").toPath()), StandardCharsets.UTF_8);
        return template.replace("${http}", httpBase()).replace("${https}", httpsBase());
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
     * Issues a token for a user of the users file, as a login would.
     */
    public String issueToken(String email) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return token;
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

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
