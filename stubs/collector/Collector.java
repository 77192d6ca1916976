/*
 * Stand-in for the collection server, which can't be had here, on the JDK's HttpServer at 127.0.0.1.
 * /service/app_log keeps and prints each event (decrypting octet-stream bodies as crypto.Encryptor
 * encrypts them) and replies with the count and the given A/B config; /service/bind gives one id
 * per set of ids, the same again for any id seen before.
 * Run: java stubs/collector/Collector.java PORT [ab_config.json]
 */
package collector;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Collector {

    /** Every event received, and the JSON and HTTP headers of the last request. */
    public final List<Object> events = new CopyOnWriteArrayList<>();
    public volatile Map<?, ?> header;
    public volatile Headers requestHeaders;

    private final Map<String, String> oneIds = new HashMap<>();
    private final String abConfig;
    private final HttpServer server;

    public Collector(int port, String abConfigFile) throws IOException {
        abConfig = abConfigFile == null ? "" : ",\"ab_config\":" + Files.readString(Path.of(abConfigFile)).trim();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/service/app_log", exchange -> handle(exchange, this::appLog));
        server.createContext("/service/bind", exchange -> handle(exchange, this::bind));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Collector collector = new Collector(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("collector listening on http://127.0.0.1:" + collector.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, Function<Map<?, ?>, String> route) throws IOException {
        int code = 200;
        String reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            requestHeaders = exchange.getRequestHeaders();
            if ("application/octet-stream".equals(requestHeaders.getFirst("Content-Type"))) {
                String aid = exchange.getRequestURI().getQuery().replaceAll("(^|.*&)aid=([^&]*).*", "$2");
                byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                        .digest(aid.getBytes(StandardCharsets.UTF_8)), 16);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(body, 0, 16));
                body = cipher.doFinal(body, 16, body.length - 16);
            }
            reply = route.apply((Map<?, ?>) new Parser(new String(body, StandardCharsets.UTF_8)).value());
        } catch (Exception e) {
            code = 400;
            reply = "{\"message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String appLog(Map<?, ?> batch) {
        List<?> received = (List<?>) batch.get("events");
        header = (Map<?, ?>) batch.get("header");
        for (Object event : received) {
            System.out.println("event " + event);
            events.add(event);
        }
        return "{\"message\":\"success\",\"count\":" + received.size() + abConfig + "}";
    }

    private synchronized String bind(Map<?, ?> request) {
        List<String> ids = new ArrayList<>();
        String oneId = null;
        for (Map.Entry<?, ?> id : ((Map<?, ?>) request.get("ids")).entrySet()) {
            ids.add(id.getKey() + "=" + id.getValue());
            oneId = oneId != null ? oneId : oneIds.get(ids.get(ids.size() - 1));
        }
        oneId = oneId != null ? oneId : UUID.randomUUID().toString();
        for (String id : ids) {
            oneIds.put(id, oneId);
        }
        return "{\"one_id\":\"" + oneId + "\"}";
    }

    /** Reads JSON text: objects become maps, arrays lists, numbers Long or Double. */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Object value() {
            char c = next();
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
                    if (c == '\\') {
                        c = text.charAt(pos++);
                        int escape = "bfnrtu".indexOf(c);
                        c = escape < 0 ? c : escape < 5 ? "\b\f\n\r\t".charAt(escape)
                                : (char) Integer.parseInt(text.substring(pos, pos += 4), 16);
                    }
                    out.append(c);
                }
                return out.toString();
            }
            if (c != '{' && c != '[') {
                int start = --pos;
                while (",}] \n\r\t".indexOf(text.charAt(pos)) < 0) {
                    pos++;
                }
                String word = text.substring(start, pos);
                return word.equals("null") ? null : word.matches("true|false") ? Boolean.valueOf(word)
                        : word.matches("-?\\d+") ? (Object) Long.valueOf(word) : Double.valueOf(word);
            }
            Map<Object, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            if (next() != (c == '{' ? '}' : ']')) {
                pos--;
                do {
                    if (c == '{') {
                        Object key = value();
                        next(); // ':'
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                } while (next() == ',');
            }
            return c == '{' ? map : list;
        }

        /** Returns the next character that is not white space, and steps past it. */
        private char next() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return text.charAt(pos++);
        }
    }
}
