// A plain stand-in of the sign-in and family service that SupabaseAccount talks to. It is not the
// real service: one test account given on the command line, sessions, guests, families and
// invitations kept in memory, only the endpoints, fields, statuses and error codes the app uses.
//
// Start (Java 17, no build):  java stubs/AccountStub.java PORT EMAIL PASSWORD [PUBLISHABLE_KEY]
// It listens on 127.0.0.1:PORT; point the app at it with -Dsuma.account.url=http://127.0.0.1:PORT
// and -Dsuma.account.key=PUBLISHABLE_KEY (a key starting with sb_publishable_).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the auth endpoints and family RPCs from in-memory maps, with every request serialised on
 * the class lock; bearer() resolves the caller and session() issues tokens.
 */
public class AccountStub {
    record User(String id, String email, boolean anonymous) {}

    static final class Family {
        final String id = UUID.randomUUID().toString();
        final String ownerId;
        int members = 1;
        Family(String ownerId) { this.ownerId = ownerId; }
    }

    static final SecureRandom random = new SecureRandom();
    static final Map<String, User> accessTokens = new HashMap<>();
    static final Map<String, User> refreshTokens = new HashMap<>();
    static final Map<String, Family> familyOfUser = new HashMap<>();
    static final Map<String, Family> openInvitations = new HashMap<>();
    static User account;
    static String password;
    static String publishableKey;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        account = new User(UUID.randomUUID().toString(), args[1], false);
        password = args[2];
        // With no key argument every request is accepted, whereas the hosted service rejects
        // requests without a valid apikey header.
        publishableKey = args.length > 3 ? args[3] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                synchronized (AccountStub.class) {
                    handle(exchange);
                }
            } catch (RuntimeException error) {
                send(exchange, 500, "{\"message\":\"" + error + "\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("AccountStub on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (publishableKey != null && !publishableKey.equals(exchange.getRequestHeaders().getFirst("apikey"))) {
            send(exchange, 401, error("no_api_key", "Invalid API key"));
            return;
        }
        User user = bearer(exchange);
        switch (path) {
            case "/auth/v1/token" -> {
                if (query.contains("grant_type=password")) {
                    if (account.email().equalsIgnoreCase(field(body, "email")) && password.equals(field(body, "password"))) {
                        send(exchange, 200, session(account));
                    } else {
                        send(exchange, 400, error("invalid_credentials", "Invalid login credentials"));
                    }
                } else {
                    User owner = refreshTokens.remove(field(body, "refresh_token"));
                    if (owner == null) send(exchange, 400, error("refresh_token_not_found", "Invalid Refresh Token"));
                    else send(exchange, 200, session(owner));
                }
            }
            // The body is ignored, so every signup yields an anonymous user without email, unlike
            // the real endpoint with email and password.
            case "/auth/v1/signup" -> send(exchange, 200, session(new User(UUID.randomUUID().toString(), null, true)));
            case "/auth/v1/user" -> {
                if (user == null) send(exchange, 401, error("bad_jwt", "invalid JWT"));
                else send(exchange, 200, userJson(user));
            }
            case "/auth/v1/logout" -> {
                // Drops just one access and one refresh token of the user, and answers 204 even
                // without a valid bearer, where the real endpoint answers 401.
                accessTokens.values().remove(user);
                refreshTokens.values().remove(user);
                send(exchange, 204, "");
            }
            case "/rest/v1/rpc/family_connection_status" -> {
                if (user == null) { send(exchange, 401, error("bad_jwt", "invalid JWT")); return; }
                Family family = familyOfUser.get(user.id());
                send(exchange, 200, "{\"family_id\":" + (family == null ? "null" : "\"" + family.id + "\"")
                    + ",\"member_count\":" + (family == null ? 1 : family.members)
                    + ",\"can_invite\":" + canInvite(user, family) + "}");
            }
            case "/rest/v1/rpc/create_family_invitation" -> {
                if (user == null) { send(exchange, 401, error("bad_jwt", "invalid JWT")); return; }
                Family family = familyOfUser.get(user.id());
                if (user.anonymous()) { send(exchange, 400, error("P0001", "Keine Berechtigung zum Einladen.")); return; }
                if (family != null && !family.ownerId.equals(user.id())) {
                    send(exchange, 400, error("P0001", "Nur die einladende Person verwaltet die Verbindung."));
                    return;
                }
                if (family == null) {
                    family = new Family(user.id());
                    familyOfUser.put(user.id(), family);
                }
                final Family own = family;
                if (openInvitations.values().stream().filter(f -> f == own).count() >= 5) {
                    send(exchange, 400, error("P0001", "Zu viele offene Einladungen."));
                    return;
                }
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                openInvitations.put(token, family);
                send(exchange, 200, "{\"token\":\"" + token + "\"}");
            }
            case "/rest/v1/rpc/accept_family_invitation" -> {
                if (user == null) { send(exchange, 401, error("bad_jwt", "invalid JWT")); return; }
                if (familyOfUser.containsKey(user.id())) {
                    send(exchange, 400, error("P0001", "Bereits mit einer Familie verbunden."));
                    return;
                }
                Family family = openInvitations.remove(field(body, "p_token"));
                if (family == null) { send(exchange, 400, error("P0001", "Einladung ungültig oder abgelaufen.")); return; }
                family.members++;
                familyOfUser.put(user.id(), family);
                send(exchange, 200, "{}");
            }
            default -> send(exchange, 404, error("not_found", "Not found"));
        }
    }

    static boolean canInvite(User user, Family family) {
        return !user.anonymous() && (family == null || family.ownerId.equals(user.id()));
    }

    static User bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
    }

    static String session(User user) {
        // Tokens are random UUIDs rather than signed JWTs and never expire despite expires_in.
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        return "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
            + "\",\"token_type\":\"bearer\",\"expires_in\":3600,\"user\":" + userJson(user) + "}";
    }

    static String userJson(User user) {
        return "{\"id\":\"" + user.id() + "\",\"email\":" + (user.email() == null ? "null" : "\"" + user.email() + "\"")
            + ",\"is_anonymous\":" + user.anonymous() + "}";
    }

    static String error(String code, String message) {
        return "{\"error_code\":\"" + code + "\",\"message\":\"" + message + "\"}";
    }

    /** A string field of a flat JSON body; the app sends no escapes in the fields read here. */
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) exchange.getResponseBody().write(bytes);
    }
}
