/*
 * Stand-in for the app's backend (app.php), which can't be had here. It listens on loopback only
 * and does the backend's work in memory:
 * - ?action=fcm&method=share records a token (active) with its uuid; activate / deactivate set a
 *   known token's state and answer "success"; check answers "active" or "inactive".
 * - ?action=servercall with name = conversationCheck / conversationRead / conversationReply serves
 *   the conversation handlers: the check answers "notify" only for a conversation not yet read,
 *   read marks it read, reply keeps the reply's text; each of the last two answers "success".
 * An unknown token, name or method, or a missing parameter, is answered "error". Every answer is
 * <response><gcm>...</gcm></response>, as the app reads it.
 * Start: java -cp target/classes backend.AppServerStub [port]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AppServerStub {

    public static final String CHECK_HANDLER = "conversationCheck";
    public static final String READ_HANDLER = "conversationRead";
    public static final String REPLY_HANDLER = "conversationReply";

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private final Map<String, String> tokenStates = new ConcurrentHashMap<>();
    private final Map<String, String> tokenUuids = new ConcurrentHashMap<>();
    private final Set<String> readConversations = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> replies = new ConcurrentHashMap<>();

    public AppServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AppServerStub stub = new AppServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at http://127.0.0.1:" + stub.getPort() + "/app/app.php");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Counts the requests answered so far.
     */
    public int getRequestCount() {
        return requests.get();
    }

    public String getUuid(String token) {
        return tokenUuids.get(token);
    }

    public boolean isRead(String conversation) {
        return readConversations.contains(conversation);
    }

    public List<String> getReplies(String conversation) {
        return replies.getOrDefault(conversation, new ArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        byte[] body = ("<response><gcm>" + answer(params) + "</gcm></response>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        requests.incrementAndGet();
    }

    private String answer(Map<String, String> params) {
        String action = params.getOrDefault("action", "");
        String method = params.getOrDefault("method", "");
        String name = params.getOrDefault("name", "");
        String token = params.get("token");
        String conversation = params.get("conversation");

        if (action.equals("fcm") && token != null) {
            if (method.equals("share")) {
                tokenStates.putIfAbsent(token, "active");
                tokenUuids.put(token, params.getOrDefault("uuid", ""));
                return "success";
            }
            if (tokenStates.containsKey(token)) {
                switch (method) {
                    case "activate":
                        tokenStates.put(token, "active");
                        return "success";
                    case "deactivate":
                        tokenStates.put(token, "inactive");
                        return "success";
                    case "check":
                        return tokenStates.get(token);
                }
            }
        } else if (action.equals("servercall") && conversation != null) {
            switch (name) {
                case CHECK_HANDLER:
                    return readConversations.contains(conversation) ? "read" : "notify";
                case READ_HANDLER:
                    readConversations.add(conversation);
                    return "success";
                case REPLY_HANDLER:
                    if (params.get("message") != null) {
                        replies.computeIfAbsent(conversation, key -> new ArrayList<>()).add(params.get("message"));
                        return "success";
                    }
            }
        }
        return "error";
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
