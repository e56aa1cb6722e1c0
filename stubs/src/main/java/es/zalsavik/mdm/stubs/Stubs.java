/*
 * STAND-IN, not project code: small replacements for the outside servers that the MDM library
 * calls and that can't be had here, for tries and tests on this machine only.
 *  - apps: the apps that profiles are propagated to, the broker among them (POST, PUT, DELETE);
 *  - emas: the EMAS alert service (login, alert creation with a session);
 *  - oauth2: an OAuth2 token service (client_credentials grant) over HTTPS.
 * State lives in memory, and every request taken is printed. Settings: stubs/stubs.properties.
 */
package es.zalsavik.mdm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {

    private static final String HOST = "127.0.0.1";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    /** One request taken by a stand-in, as it arrived. */
    public static final class Request {
        public final String server;
        public final String method;
        public final String uri;
        public final String authorization;
        public final String emasSessionId;
        public final String contentType;
        public final String body;
        public final int status;

        Request(String server, HttpExchange exchange, String body, int status) {
            this.server = server;
            this.method = exchange.getRequestMethod();
            this.uri = exchange.getRequestURI().toString();
            this.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            this.emasSessionId = exchange.getRequestHeaders().getFirst("emasSessionId");
            this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            this.body = body;
            this.status = status;
        }

        @Override
        public String toString() {
            return "[" + server + "] " + method + " " + uri + " -> " + status
                    + (authorization == null ? "" : "\n  Authorization: " + authorization)
                    + (emasSessionId == null ? "" : "\n  emasSessionId: " + emasSessionId)
                    + (contentType == null ? "" : "\n  Content-Type: " + contentType)
                    + (body == null || body.isEmpty() ? "" : "\n  " + body.replace("\n", "\n  "));
        }
    }

    private final Properties settings;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    public Stubs(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/stubs.properties")) {
            settings.load(in);
        }
        new Stubs(settings).start();
        System.out.println("Stand-ins listos en " + HOST + ": apps " + settings.getProperty("apps.port")
                + ", emas " + settings.getProperty("emas.port") + ", oauth2 (https) " + settings.getProperty("oauth2.port"));
    }

    /** Starts each stand-in whose port is set. */
    public Stubs start() throws Exception {
        if (settings.containsKey("apps.port")) {
            serve(HttpServer.create(address("apps.port"), 0), "apps", this::apps);
        }
        if (settings.containsKey("emas.port")) {
            serve(HttpServer.create(address("emas.port"), 0), "emas", this::emas);
        }
        if (settings.containsKey("oauth2.port")) {
            HttpsServer https = HttpsServer.create(address("oauth2.port"), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            serve(https, "oauth2", this::oauth2);
        }
        return this;
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    /** What the named stand-in took, in order of arrival. */
    public List<Request> received(String server) {
        return received.stream().filter(r -> r.server.equals(server)).collect(Collectors.toList());
    }

    private interface Handler {
        int handle(HttpExchange exchange, String body, StringBuilder answer) throws IOException;
    }

    private InetSocketAddress address(String key) {
        return new InetSocketAddress(HOST, Integer.parseInt(settings.getProperty(key)));
    }

    private void serve(HttpServer server, String name, Handler handler) {
        server.createContext("/", (HttpHandler) exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder answer = new StringBuilder();
            int status = handler.handle(exchange, body, answer);
            Request request = new Request(name, exchange, body, status);
            received.add(request);
            System.out.println(request);
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        servers.add(server);
    }

    /** Apps and broker: POST gives a new id, PUT echoes the body, DELETE answers with no content. */
    private int apps(HttpExchange exchange, String body, StringBuilder answer) {
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        for (String secured : settings.getProperty("apps.secured", "").split(",")) {
            if (!secured.isEmpty() && path.startsWith(secured) && (authorization == null
                    || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7)))) {
                answer.append("{\"error\":\"unauthorized\"}");
                return 401;
            }
        }
        switch (exchange.getRequestMethod()) {
            case "POST":
                answer.append("{\"id\":\"").append(nextId.getAndIncrement()).append("\"}");
                return 201;
            case "PUT":
                answer.append(body);
                return 200;
            case "DELETE":
                return 204;
            default:
                return 405;
        }
    }

    /** EMAS: login gives a new session for the right user; an alert needs a session it knows. */
    private int emas(HttpExchange exchange, String body, StringBuilder answer) {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.equals(settings.getProperty("emas.login"))) {
            if (settings.getProperty("emas.username").equals(query.get("username"))
                    && settings.getProperty("emas.password").equals(query.get("password"))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                answer.append("{\"success\":true,\"sessionId\":\"").append(session).append("\"}");
            } else {
                answer.append("{\"success\":false}");
            }
            return 200;
        }
        if (path.equals(settings.getProperty("emas.create"))) {
            String session = exchange.getRequestHeaders().getFirst("emasSessionId");
            if (session == null || !(sessions.contains(session) || session.equals(settings.getProperty("emas.sessionId")))) {
                answer.append("{\"error\":\"SessionException\"}");
                return 401;
            }
            answer.append("{\"id\":\"").append(nextId.getAndIncrement()).append("\"}");
            return 201;
        }
        return 404;
    }

    /** OAuth2 client_credentials: Basic client_id:client_secret and the grant type give a new token. */
    private int oauth2(HttpExchange exchange, String body, StringBuilder answer) {
        // Unlike an OAuth2 token endpoint, which takes token requests only by POST at its token
        // path, this handler answers any method on any path of its port.
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String client = authorization != null && authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8) : "";
        boolean known = false;
        for (String pair : settings.getProperty("oauth2.clients", "").split(",")) {
            known |= !pair.isEmpty() && pair.equals(client);
        }
        if (!known) {
            answer.append("{\"error\":\"invalid_client\"}");
            return 401;
        }
        if (!"client_credentials".equals(form(body).get("grant_type"))) {
            answer.append("{\"error\":\"unsupported_grant_type\"}");
            return 400;
        }
        String token = UUID.randomUUID().toString();
        // Tokens stay valid until the server stops, whatever expires_in says, whereas under OAuth2
        // a token stops being accepted once that many seconds have passed.
        tokens.add(token);
        answer.append("{\"access_token\":\"").append(token).append("\",\"token_type\":\"bearer\",\"expires_in\":")
                .append(settings.getProperty("oauth2.expiresIn", "3600")).append("}");
        return 200;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    /** A self-signed certificate for localhost, made with keytool when the keystore is missing. */
    private SSLContext sslContext() throws Exception {
        File keystore = new File(settings.getProperty("oauth2.keystore"));
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", new String(KEYSTORE_PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool no ha podido crear " + keystore);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
