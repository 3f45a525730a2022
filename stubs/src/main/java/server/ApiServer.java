package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's server, which is not to be had here: a JDK HttpServer on 127.0.0.1
 * that keeps accounts, sessions and everything else in memory. Each part of the API adds its
 * routes in a *Routes class of this package, registered in the constructor. The app finds it
 * through the system property {@value #URL_PROPERTY}, which {@link #start()} sets.
 */
public final class ApiServer {
    public static final String URL_PROPERTY = "tortetor.api.url";

    private static ApiServer running;

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();

    /** Every request that reached the server, oldest first. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final AtomicInteger lastAccountId = new AtomicInteger();
    /** session token -> account id */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();

    /**
     * Starts the server once per class loader: on the port of {@value #URL_PROPERTY} when it is
     * set, else on a free port, which it then writes into the property.
     */
    public static synchronized ApiServer start() {
        if (running == null) {
            try {
                running = new ApiServer();
            } catch (IOException e) {
                throw new IllegalStateException("server stand-in could not start", e);
            }
        }
        return running;
    }

    private ApiServer() throws IOException {
        String url = System.getProperty(URL_PROPERTY);
        int port = url == null ? 0 : URI.create(url).getPort();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        // each part of the API registers its routes here
        AccountRoutes.register(this);
        PostRoutes.register(this);
        VoiceRoutes.register(this);
        PageRoutes.register(this);
        CoreRoutes.register(this);
        PremiumRoutes.register(this);
        http.start();
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + http.getAddress().getPort());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Registers a handler for a method and a path such as "/account/{id}/email". */
    public void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), handler));
    }

    public Account createAccount(String email, String password) {
        Account account = new Account(String.valueOf(lastAccountId.incrementAndGet()), email, password);
        accounts.put(account.id, account);
        return account;
    }

    public Account findByEmail(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    public String newSession(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.id);
        return token;
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public static final class Account {
        public final String id;
        public String email;
        public String password;
        public String displayName = "";
        /** epoch ms until which the account is locked, 0 when it is not */
        public long lockedUntil;
        /** the Sign in with Apple identity, the key of the last reset mail, the push setting and avatar */
        public String appleId;
        public String resetKey;
        public boolean push = true;
        public byte[] avatar;

        Account(String id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> vars = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        /** the JSON body, or the plain fields of a multipart body */
        public JSONObject body = new JSONObject();
        /** uploaded files of a multipart body: field name -> bytes */
        public final Map<String, byte[]> files = new HashMap<>();
        /** the account whose session the Authorization header names, or null */
        public Account account;

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, JSONObject json) {
            return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply ok() {
            return json(200, new JSONObject());
        }

        public static Reply error(int status, String message) {
            JSONObject json = new JSONObject();
            try {
                json.put("error", message);
            } catch (Exception ignored) {
            }
            return json(status, json);
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String[] parts, Handler handler) {
            this.method = method;
            this.parts = parts;
            this.handler = handler;
        }

        boolean matches(Request request) {
            String[] path = request.path.split("/");
            if (!method.equals(request.method) || path.length != parts.length) return false;
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    vars.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                } else if (!parts[i].equals(path[i])) {
                    return false;
                }
            }
            request.vars.putAll(vars);
            return true;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = read(exchange);
            requests.add(request);
            reply = Reply.error(404, "no such endpoint");
            for (Route route : routes) {
                if (route.matches(request)) {
                    reply = route.handler.handle(request);
                    break;
                }
            }
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Request read(HttpExchange exchange) throws Exception {
        URI uri = exchange.getRequestURI();
        // the JVM's HttpURLConnection sends no PATCH: the app's client tunnels it through POST
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        Request request = new Request((override != null ? override : exchange.getRequestMethod()).toUpperCase(), uri.getPath());
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                request.query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        byte[] body = readAll(exchange.getRequestBody());
        String type = request.header("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(request, body, type.substring(type.indexOf("boundary=") + 9));
        } else if (body.length > 0) {
            request.body = new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
        String authorization = request.header("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length == 2 && credentials[0].equals(sessions.get(credentials[1]))) {
                request.account = accounts.get(credentials[0]);
            }
        }
        return request;
    }

    private static void readMultipart(Request request, byte[] body, String boundary) throws Exception {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            int nameAt = head.indexOf("name=\"");
            if (nameAt < 0) continue;
            String name = head.substring(nameAt + 6, head.indexOf('"', nameAt + 6));
            if (head.contains("filename=")) {
                request.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                request.body.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
