package standin.services;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in plumbing for the outside servers: one request as a {@link Call}, and a {@link Router}
 * that hands it to the handler registered for its method and path. Every handler runs under one
 * lock, so the services' state needs no other guarding.
 */
final class Http {
    private Http() {
    }

    /** One endpoint. */
    interface Handler {
        void handle(Call call) throws Exception;
    }

    /** A refusal: thrown by a handler, answered with its status and JSON body. */
    static final class Fail extends RuntimeException {
        final int status;
        final JsonObject body;

        Fail(int status, JsonObject body) {
            super(body.toString(), null, false, false);
            this.status = status;
            this.body = body;
        }

        Fail(int status, String error) {
            this(status, json("error", error));
        }
    }

    /** One request and its answer. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        /** What the route matched: the rest of the path after a prefix route. */
        String rest = "";
        private JsonObject json;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            this.path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            this.body = exchange.getRequestBody().readAllBytes();
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        String query(String key) {
            return query.getOrDefault(key, "");
        }

        /** The body as a JSON object; a body that is not one is refused with 400. */
        JsonObject json() {
            if (json == null) {
                try {
                    JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    json = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
                } catch (RuntimeException e) {
                    json = null;
                }
                if (json == null) throw new Fail(400, "bad json");
            }
            return json;
        }

        void reply(int status, JsonObject answer) throws IOException {
            bytes(status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        }

        void ok(JsonObject answer) throws IOException {
            reply(200, answer);
        }

        void bytes(int status, String type, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            boolean head = method.equals("HEAD");
            exchange.sendResponseHeaders(status, head ? -1 : data.length == 0 ? -1 : data.length);
            if (!head && data.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
        }

        /** A status with no body, such as 204 or 304. */
        void empty(int status) throws IOException {
            exchange.sendResponseHeaders(status, -1);
        }

        void header(String name, String value) {
            exchange.getResponseHeaders().set(name, value);
        }
    }

    /** Routes by method and path: exact paths first, then the longest matching prefix. */
    static final class Router implements HttpHandler {
        private record Route(String method, String path, boolean prefix, Handler handler) {
        }

        private final Object lock;
        private final List<Route> routes = new ArrayList<>();

        Router(Object lock) {
            this.lock = lock;
        }

        /** {@code path} alone; {@code method} "*" takes any method. */
        Router on(String method, String path, Handler handler) {
            routes.add(new Route(method, path, false, handler));
            sort();
            return this;
        }

        /** Every path under {@code prefix}; the handler finds the rest in {@link Call#rest}. */
        Router under(String method, String prefix, Handler handler) {
            routes.add(new Route(method, prefix, true, handler));
            sort();
            return this;
        }

        private void sort() {
            routes.sort(Comparator.comparing((Route r) -> r.prefix).thenComparing(r -> -r.path.length()));
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try (exchange) {
                Call call = new Call(exchange);
                try {
                    dispatch(call);
                } catch (Fail fail) {
                    call.reply(fail.status, fail.body);
                } catch (Exception e) {
                    System.err.println("[services] " + call.method + " " + call.path + " failed: " + e);
                    call.reply(500, json("error", "internal: " + e));
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[services] " + e);
            }
        }

        /** Answers the call, or 404/405 when no route takes it. */
        void dispatch(Call call) throws Exception {
            boolean pathKnown = false;
            for (Route route : routes) {
                boolean matches = route.prefix ? call.path.startsWith(route.path) : call.path.equals(route.path);
                if (!matches) continue;
                pathKnown = true;
                boolean methodOk = route.method.equals("*") || route.method.equals(call.method)
                        || route.method.equals("GET") && call.method.equals("HEAD");
                if (!methodOk) continue;
                call.rest = route.prefix ? call.path.substring(route.path.length()) : "";
                synchronized (lock) {
                    route.handler.handle(call);
                }
                return;
            }
            throw pathKnown ? new Fail(405, "method not allowed") : new Fail(404, "not found");
        }
    }

    /** Picks a router by the request's Host header. */
    static final class ByHost implements HttpHandler {
        private final Map<String, Router> hosts = new HashMap<>();
        private final Router fallback;

        ByHost(Router fallback) {
            this.fallback = fallback;
        }

        ByHost host(String name, Router router) {
            hosts.put(name, router);
            return this;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
            hosts.getOrDefault(host, fallback).handle(exchange);
        }
    }

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** The parts of a multipart/form-data body by their names; empty when it is not one. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = contentType.indexOf("boundary=");
        if (at < 0) return parts;
        byte[] boundary = ("--" + contentType.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersAt = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersAt);
            int next = indexOf(body, boundary, headersAt);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, headersAt, headersEnd - headersAt, StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) {
                // The part ends with the CRLF that comes before the next boundary.
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2)));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] wanted, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - wanted.length; i++) {
            for (int j = 0; j < wanted.length; j++) {
                if (data[i + j] != wanted[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- small JSON and hashing helpers shared by the stand-ins ----

    static JsonObject json(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    static JsonObject ok() {
        JsonObject object = new JsonObject();
        object.addProperty("ok", true);
        return object;
    }

    /** A string member, or "" when it is missing or not a primitive. */
    static String str(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    static boolean bool(JsonObject object, String key) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256Hex(byte[] data) {
        return HexFormat.of().formatHex(sha256(data));
    }

    static String sha256Hex(String text) {
        return sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }
}
