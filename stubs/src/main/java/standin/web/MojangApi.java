// Stand-in for the Mojang profile web API, used by the stand-in server; not the real service.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MojangApi {
    private static final String BY_NAME = "/users/profiles/minecraft/";
    private static final String BY_ID = "/session/minecraft/profile/";
    private static MojangApi instance;

    private record Account(String name, UUID uuid) {}

    private final Map<String, Account> accounts = new ConcurrentHashMap<>(); // key: lower-case name
    private final HttpServer server;

    private MojangApi() {
        server = Web.start("mojang-standin", this::handle);
    }

    public static synchronized MojangApi get() {
        if (instance == null) instance = new MojangApi();
        return instance;
    }

    public String baseUrl() {
        return Web.baseUrl(server);
    }

    public void addAccount(String name, UUID uuid) {
        accounts.put(name.toLowerCase(Locale.ROOT), new Account(name, uuid));
    }

    public void clear() {
        accounts.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(); // already URL-decoded, no query
        if (path.startsWith(BY_NAME)) {
            Account a = accounts.get(path.substring(BY_NAME.length()).toLowerCase(Locale.ROOT));
            Web.send(exchange, a == null ? 204 : 200,
                    a == null ? null : "{\"id\":" + Web.str(hex(a.uuid)) + ",\"name\":" + Web.str(a.name) + "}");
        } else if (path.startsWith(BY_ID)) {
            String id = path.substring(BY_ID.length());
            Account a = accounts.values().stream().filter(x -> hex(x.uuid).equalsIgnoreCase(id)).findFirst().orElse(null);
            Web.send(exchange, a == null ? 204 : 200, a == null ? null : profile(a));
        } else {
            Web.send(exchange, 404, null);
        }
    }

    private static String profile(Account a) {
        String hex = hex(a.uuid);
        String textures = "{\"timestamp\":" + System.currentTimeMillis()
                + ",\"profileId\":" + Web.str(hex) + ",\"profileName\":" + Web.str(a.name)
                + ",\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/"
                + sha256(a.uuid.toString()) + "\"}}}";
        String value = Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8));
        return "{\"id\":" + Web.str(hex) + ",\"name\":" + Web.str(a.name)
                + ",\"properties\":[{\"name\":\"textures\",\"value\":\"" + value + "\"}]}";
    }

    private static String hex(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
