/*
 * Stand-in for the app's push server, which the project does not hold: the two requests
 * ServerUtilities makes. POST /register and POST /unregister with the form field regId add and
 * drop a device's registration id; a request without an id (400) and the removal of an unknown
 * id (404) are refused. Run it alone with
 * java -cp target/classes com.zenletix.m2mtakip.stubs.AppServer http://127.0.0.1:8765
 */
package com.zenletix.m2mtakip.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {
    private final Set<String> _registrations = ConcurrentHashMap.newKeySet();
    private final HttpServer _server;

    /** @param url the server URL the app is set to, such as http://127.0.0.1:8765 */
    public AppServer(String url) throws IOException {
        URI uri = URI.create(url);
        _server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        _server.createContext("/register", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String regId = regId(exchange);
                answer(exchange, regId == null ? 400 : 200);
                if (regId != null) {
                    _registrations.add(regId);
                }
            }
        });
        _server.createContext("/unregister", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String regId = regId(exchange);
                answer(exchange, regId == null ? 400 : _registrations.remove(regId) ? 200 : 404);
            }
        });
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    /** The registration ids the server holds. */
    public Set<String> registrations() {
        return _registrations;
    }

    private static String regId(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        for (String field : body.split("&")) {
            if (field.startsWith("regId=") && field.length() > "regId=".length()) {
                return URLDecoder.decode(field.substring("regId=".length()), "UTF-8");
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new AppServer(args[0]).start();
    }
}
