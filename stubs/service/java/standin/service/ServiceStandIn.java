/*
 * Stand-in for the game's online services (account, push, and, through the route classes other
 * parts add, payment, game, chat, ad and crash report). Not project code: a small HTTP server of
 * the JDK (com.sun.net.httpserver) on 127.0.0.1, port 18080 by default (the port of igg_service_url
 * in src/main/assets/cyhd_config.xml). Data lives in memory for the life of the JVM.
 *
 * Route API
 *  - A route is a ServiceStandIn.Route: Object handle(Map<String, String> params) throws Failure.
 *    params holds the query parameters plus, for a form body, the form fields; any other body is
 *    given whole as params.get(BODY). The returned object becomes "data" of the answer
 *    {"error":{"code":0},"data":...}; it may be a Map (JSON object; see obj(...)), a List (array),
 *    a String, Number, Boolean or null. To answer with a service error code, throw
 *    new Failure(code) or new Failure(code, data): {"error":{"code":code},"data":data}.
 *  - register(path, route): a signed route. Before the route runs, the request must carry
 *    a game_id (GAME_ID normally; any game id the game sets is accepted, since it is signed too)
 *    and sign = the signature of com.syvitia.sdk.service.request
 *    .IGGCGIServiceLegacyRequest (lowercase hex MD5 of the other parameters "k=v" sorted by name,
 *    joined with "&", followed by SECRET_KEY); otherwise the answer is ERROR_BAD_SIGNATURE.
 *    registerUnsigned(path, route): no signature check (for callers that do not sign).
 *  - require(params, name): the value, or Failure(ERROR_MISSING_FIELD) when it is absent or empty.
 *  - Routes run one at a time under LOCK; test helpers of route classes that touch route state
 *    synchronize on LOCK too.
 *  - An unknown path is answered with HTTP 404.
 *  - Each route class has a static register() with its register(...) calls, and setupRoutes()
 *    below has ONE line per route class.
 *  - For tests: lastParams(path) (the parameters of the last request that reached the path's route)
 *    and requestCount(path).
 *
 * Use: ServiceStandIn.startOnce() (idempotent; startOnce(port) for another port); stop() closes
 * the port (data and routes are kept; startOnce() opens it again). main() runs it until killed.
 */
package standin.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ServiceStandIn {
    public static final int DEFAULT_PORT = 18080;
    /** The stand-in's copy of igg_game_id and igg_secret_key of cyhd_config.xml. */
    public static final String GAME_ID = "10010101";
    public static final String SECRET_KEY = "standin-secret-key-0001";

    public static final int ERROR_BAD_SIGNATURE = 1001;
    public static final int ERROR_MISSING_FIELD = 1002;
    public static final int ERROR_BAD_FIELD = 1003;
    public static final String BODY = "_body";

    public static final Object LOCK = new Object();

    public interface Route {
        Object handle(Map<String, String> params) throws Failure;
    }

    /** A service error answer: {"error":{"code":code},"data":data}. */
    public static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        public final int code;
        public final Object data;

        public Failure(int code) {
            this(code, null);
        }

        public Failure(int code, Object data) {
            super("service error " + code);
            this.code = code;
            this.data = data;
        }
    }

    private static final Map<String, Route> routes = new HashMap<String, Route>();
    private static final Map<String, Boolean> signed = new HashMap<String, Boolean>();
    private static final Map<String, Map<String, String>> lastParams = new HashMap<String, Map<String, String>>();
    private static final Map<String, Integer> counts = new HashMap<String, Integer>();
    private static HttpServer server;
    private static ExecutorService executor;
    private static boolean routesReady;

    private static void setupRoutes() {
        AccountRoutes.register();
        CrashReportRoutes.register();
        PaymentRoutes.register();
        GameRoutes.register();
    }

    public static synchronized void startOnce() {
        startOnce(DEFAULT_PORT);
    }

    public static synchronized void startOnce(int port) {
        if (server != null) {
            return;
        }
        synchronized (LOCK) {
            if (!routesReady) {
                setupRoutes();
                routesReady = true;
            }
        }
        // Another run (e.g. a second test JVM) may hold the port: wait up to a minute for it.
        long deadline = System.currentTimeMillis() + 60000;
        while (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("service stand-in cannot listen on 127.0.0.1:" + port, e);
                }
                System.out.println("[service] port " + port + " busy, waiting");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    throw new IllegalStateException(ie);
                }
            }
        }
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "service-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        System.out.println("[service] stand-in listening on 127.0.0.1:" + port);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public static void register(String path, Route route) {
        put(path, route, true);
    }

    public static void registerUnsigned(String path, Route route) {
        put(path, route, false);
    }

    private static void put(String path, Route route, boolean isSigned) {
        synchronized (LOCK) {
            routes.put(path, route);
            signed.put(path, isSigned);
        }
    }

    public static String require(Map<String, String> params, String name) throws Failure {
        String value = params.get(name);
        if (value == null || value.length() == 0) {
            throw new Failure(ERROR_MISSING_FIELD);
        }
        return value;
    }

    /** A JSON object from key, value, key, value, ... */
    public static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    public static Map<String, String> lastParams(String path) {
        synchronized (LOCK) {
            Map<String, String> p = lastParams.get(path);
            return p == null ? null : Collections.unmodifiableMap(new HashMap<String, String>(p));
        }
    }

    public static int requestCount(String path) {
        synchronized (LOCK) {
            Integer n = counts.get(path);
            return n == null ? 0 : n;
        }
    }

    /** The signature IGGCGIServiceLegacyRequest makes. */
    public static String sign(Map<String, String> params, String secretKey) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if ("sign".equals(e.getKey()) || BODY.equals(e.getKey())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(secretKey);
        return md5(sb.toString());
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> params = new HashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            } else if (body.length() > 0) {
                params.put(BODY, body);
            }
            int code = 0;
            Object data = null;
            synchronized (LOCK) {
                Route route = routes.get(path);
                if (route == null) {
                    System.out.println("[service] " + exchange.getRequestMethod() + " " + path + " -> 404");
                    send(exchange, 404, "{\"error\":{\"code\":404},\"data\":null}");
                    return;
                }
                if (Boolean.TRUE.equals(signed.get(path)) && !signatureValid(params)) {
                    code = ERROR_BAD_SIGNATURE;
                } else {
                    lastParams.put(path, new HashMap<String, String>(params));
                    Integer n = counts.get(path);
                    counts.put(path, n == null ? 1 : n + 1);
                    try {
                        data = route.handle(params);
                    } catch (Failure f) {
                        code = f.code;
                        data = f.data;
                    }
                }
            }
            System.out.println("[service] " + exchange.getRequestMethod() + " " + path + " -> " + code);
            StringBuilder json = new StringBuilder("{\"error\":{\"code\":").append(code).append("},\"data\":");
            writeJson(json, data);
            send(exchange, 200, json.append('}').toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "{\"error\":{\"code\":500},\"data\":null}");
        }
    }

    private static boolean signatureValid(Map<String, String> params) {
        String gameId = params.get("game_id");
        return gameId != null && gameId.length() > 0 && params.get("sign") != null
                && params.get("sign").equals(sign(params, SECRET_KEY));
    }

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                writeJson(sb, list.get(i));
            }
            sb.append(']');
        } else {
            String s = value.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    public static void main(String[] args) throws InterruptedException {
        startOnce(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Thread.currentThread().join();
    }
}
