/*
 * Stand-in for an OAuth2 token endpoint (the outside sign-in service), for tests and the example.
 * It serves the client-credentials grant only, for the clients given to it, on 127.0.0.1.
 * Start: java stubs/tokenserver/TokenServer.java PORT EXPIRES_IN ID:SECRET...
 */
package tokenserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TokenServer {

    public static void main(String[] args) throws IOException {
        String[] clients = Arrays.copyOfRange(args, 2, args.length);
        HttpServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), clients);
        System.out.println("token endpoint at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the endpoint on the port (0 picks a free one); clients are given as id:secret. */
    public static HttpServer start(int port, int expiresIn, String... clients) throws IOException {
        Map<String, String> secrets = new HashMap<>();
        for (String client : clients) {
            String[] idSecret = client.split(":", 2);
            secrets.put(idSecret[0], idSecret[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // This handler answers any method and any path, and it reads client credentials only from
        // the form body. An OAuth2 token endpoint takes POST only and must also accept the client
        // id and secret in an HTTP Basic Authorization header.
        server.createContext("/", exchange -> {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"client_credentials".equals(form.get("grant_type"))) {
                reply(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            } else if (form.get("client_secret") == null || !form.get("client_secret").equals(secrets.get(form.get("client_id")))) {
                reply(exchange, 401, "{\"error\":\"invalid_client\"}");
            } else {
                reply(exchange, 200, String.format("{\"access_token\":\"%s\",\"token_type\":\"bearer\",\"expires_in\":%d}",
                        UUID.randomUUID(), expiresIn));
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
