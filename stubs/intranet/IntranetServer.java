// Stand-in for the exchange intranet server, which can't be had here. It answers the calls that the
// app makes for both areas (login, device token, logout, unread badges) from the users in users.txt
// and prints a line for each request. It is not compiled into the app; from the project root, as
// root for port 443:  java stubs/intranet/IntranetServer.java
// The app finds it through -Djdk.net.hosts.file=stubs/intranet/hosts and trusts its key in
// intranet.p12 (password "intranet") through -Djavax.net.ssl.trustStore.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IntranetServer {

    record User(String area, String username, String password, int unread) {}

    static final Map<String, User> users = new HashMap<>();
    static final Map<User, Set<String>> deviceTokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs/intranet");
        for (String line : Files.readAllLines(dir.resolve("users.txt"))) {
            String[] field = line.trim().split("\\s+");
            if (field.length == 4 && !field[0].startsWith("#")) {
                users.put(field[0] + " " + field[1], new User(field[0], field[1], field[2], Integer.parseInt(field[3])));
            }
        }

        char[] password = "intranet".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("intranet.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/exchange_app/outbound/", exchange -> handle(exchange, "studyAbroad", "categories.json"));
        server.createContext("/exchange_app/inbound/host_family/", exchange -> handle(exchange, "hostAStudent", "hf_categories.json"));
        server.start();
        System.out.println("intranet: listening on 127.0.0.1:443 with " + users.size() + " users");
    }

    static void handle(HttpExchange exchange, String area, String badgePath) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String route = exchange.getRequestMethod() + " " + path.substring(exchange.getHttpContext().getPath().length());
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());

        if (route.equals("POST api/authenticate")) {
            Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            User user = find(area, form.get("username"), form.get("password"));
            if (user == null) {
                reply(exchange, 401, "", "login refused for " + form.get("username") + " (" + area + ")");
            } else {
                reply(exchange, 200, "\"" + UUID.randomUUID() + "\"", "login of " + user.username() + " (" + area + "): token issued");
            }
            return;
        }

        User user = basicUser(exchange, area);
        if (user == null) {
            reply(exchange, 401, "", route + " refused without valid credentials (" + area + ")");
        } else if (route.equals("POST api")) {
            deviceTokens.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet()).add(query.get("device_token"));
            reply(exchange, 200, "", "device token " + query.get("device_token") + " stored for " + user.username() + " (" + area + ")");
        } else if (route.equals("DELETE api/destroy")) {
            Set<String> tokens = deviceTokens.get(user);
            boolean removed = tokens != null && tokens.remove(query.get("device_token"));
            reply(exchange, 200, "", "device token " + query.get("device_token") + (removed ? " deleted" : " was not stored") + " for " + user.username() + " (" + area + ")");
        } else if (route.equals("GET " + badgePath)) {
            reply(exchange, 200, "{\"total_unread\": " + user.unread() + "}", "badge count " + user.unread() + " sent to " + user.username() + " (" + area + ")");
        } else {
            reply(exchange, 404, "", route + " not found (" + area + ")");
        }
    }

    static User find(String area, String username, String password) {
        User user = users.get(area + " " + username);
        return user != null && user.password().equals(password) ? user : null;
    }

    static User basicUser(HttpExchange exchange, String area) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 ? find(area, credentials[0], credentials[1]) : null;
    }

    static Map<String, String> decode(String pairs) {
        Map<String, String> values = new HashMap<>();
        for (String pair : pairs == null ? new String[0] : pairs.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            if (nameAndValue.length == 2) {
                values.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static void reply(HttpExchange exchange, int status, String body, String log) throws IOException {
        System.out.println("intranet: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status + ": " + log);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
