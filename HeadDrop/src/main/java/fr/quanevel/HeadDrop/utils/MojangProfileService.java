/*
 * Looks up Minecraft player profiles with skin textures, and UUIDs by player name, from Mojang web
 * endpoints on a two-thread daemon pool, and puts the skins on head items in open inventories.
 * Every profile or UUID request waits on one shared rate limiter that spaces requests at least one
 * second apart. A circuit breaker stops both kinds of lookup for five minutes after five profile
 * fetch runs in a row have failed. Results, misses included, live in two size-capped LRU caches
 * with separate lifetimes, and concurrent profile requests for one UUID share a single in-flight
 * future. init must run before applySkinToInventory does anything; shutdown stops the pool, and
 * ensureExecutor builds a new one on the next use.
 */
package fr.quanevel.HeadDrop.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class MojangProfileService {

    /**
     * The host part can be overridden with the system property headdrop.mojang.sessionserver; the
     * UUID is appended without dashes.
     */
    private static final String PROFILE_URL = System.getProperty("headdrop.mojang.sessionserver",
            "https://sessionserver.mojang.com") + "/session/minecraft/profile/";
    /**
     * The host part can be overridden with the system property headdrop.mojang.api; the
     * URL-encoded player name is appended.
     */
    private static final String UUID_BY_NAME_URL = System.getProperty("headdrop.mojang.api",
            "https://api.mojang.com") + "/users/profiles/minecraft/";
    private static final int REQUEST_TIMEOUT = 10_000;
    /**
     * Attempts per profile fetch run; the waits between attempts are 2 s after the first and 4 s
     * after the second, with no wait after the last.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Lifetime of a cache entry that holds a value; entries holding null use NEGATIVE_CACHE_TTL
     * instead.
     */
    private static final long CACHE_TTL = TimeUnit.HOURS.toMillis(1);
    private static final long NEGATIVE_CACHE_TTL = TimeUnit.MINUTES.toMillis(10);
    /**
     * With access ordering, inserting the 201st entry evicts the entry read or written least
     * recently.
     */
    private static final int MAX_CACHE_SIZE = 200;
    private static final long RATE_LIMIT_DELAY = 1_000L;
    private static final int CIRCUIT_BREAKER_THRESHOLD = 5;
    private static final long CIRCUIT_BREAKER_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

    /**
     * Names outside 1 to 16 letters, digits and underscores resolve to null with no request, so
     * URLEncoder never changes an accepted name.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]{1,16}");

    /**
     * The true flag makes get count as a use for eviction; because a get then reorders the map,
     * every access goes through the synchronized wrapper.
     */
    private static final Map<UUID, CachedProfile> cache = Collections.synchronizedMap(
            new LinkedHashMap<UUID, CachedProfile>(MAX_CACHE_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, CachedProfile> eldest) {
                    return size() > MAX_CACHE_SIZE;
                }
            }
    );

    /**
     * Keys are lowercased names, so lookups ignore case.
     */
    private static final Map<String, CachedUuid> nameCache = Collections.synchronizedMap(
            new LinkedHashMap<String, CachedUuid>(MAX_CACHE_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CachedUuid> eldest) {
                    return size() > MAX_CACHE_SIZE;
                }
            }
    );

    /**
     * Holds at most one pending future per UUID, so concurrent callers share one network fetch.
     */
    private static final Map<UUID, CompletableFuture<PlayerProfile>> inFlight = new ConcurrentHashMap<>();

    private static volatile ScheduledExecutorService executorService;
    /**
     * Holds the last reserved request slot, which can lie in the future while callers wait for it.
     */
    private static final AtomicLong lastRequestTime = new AtomicLong(0);
    private static final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Zero means closed; otherwise it holds the time the breaker opened, in milliseconds.
     */
    private static volatile long circuitBreakerOpenTime = 0;

    private static volatile JavaPlugin plugin;
    private static volatile String userAgent = "HeadDrop-Plugin";
    /**
     * Set by init; while true, isBedrockPlayer returns true for every UUID, so no profile is
     * fetched.
     */
    private static volatile boolean offlineMode;

    private MojangProfileService() {
    }

    /**
     * Also clears the breaker state, so calling init again after a shutdown starts with lookups
     * enabled.
     */
    public static void init(JavaPlugin owningPlugin) {
        plugin = owningPlugin;
        userAgent = "HeadDrop/" + owningPlugin.getDescription().getVersion();
        offlineMode = computeOfflineMode();
        circuitBreakerOpenTime = 0;
        consecutiveFailures.set(0);
        ensureExecutor();
    }

    /**
     * If Bukkit cannot answer yet, the server is treated as online, so profiles are still fetched.
     */
    private static boolean computeOfflineMode() {
        try {
            return !Bukkit.getOnlineMode();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Synchronized so two threads cannot each create a pool; a pool that has been shut down is
     * replaced.
     */
    private static synchronized ScheduledExecutorService ensureExecutor() {
        ScheduledExecutorService current = executorService;
        if (current == null || current.isShutdown()) {
            current = Executors.newScheduledThreadPool(2, r -> {
                Thread t = new Thread(r, "HeadDrop-MojangFetch");
                t.setDaemon(true);
                return t;
            });
            executorService = current;
        }
        return current;
    }

    /**
     * Falls back to a named JDK logger when init has not run yet.
     */
    private static Logger log() {
        JavaPlugin p = plugin;
        return p != null ? p.getLogger() : Logger.getLogger("HeadDrop");
    }

    /**
     * A null profile is a negative entry that records a failed or empty lookup.
     */
    private static final class CachedProfile {
        final PlayerProfile profile;
        final long timestamp;

        CachedProfile(PlayerProfile profile) {
            this.profile = profile;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * For example, a profile cached at t is still served at t + 3,600,000 ms and is expired at
         * t + 3,600,001 ms; a null entry expires after 600,000 ms.
         */
        boolean isExpired() {
            long ttl = profile != null ? CACHE_TTL : NEGATIVE_CACHE_TTL;
            return System.currentTimeMillis() - timestamp > ttl;
        }
    }

    private static final class CachedUuid {
        final UUID uuid;
        final long timestamp;

        CachedUuid(UUID uuid) {
            this.uuid = uuid;
            this.timestamp = System.currentTimeMillis();
        }

        boolean isExpired() {
            long ttl = uuid != null ? CACHE_TTL : NEGATIVE_CACHE_TTL;
            return System.currentTimeMillis() - timestamp > ttl;
        }
    }

    /**
     * Null, an entry from the cache (a cached null included), or the shared pending fetch is
     * returned; an expired entry stays in the map until the new fetch overwrites it.
     */
    public static CompletableFuture<PlayerProfile> getGameProfileAsync(UUID uuid) {
        if (uuid == null || isBedrockPlayer(uuid)) {
            return CompletableFuture.completedFuture(null);
        }

        CachedProfile cached = cache.get(uuid);
        if (cached != null && !cached.isExpired()) {
            return CompletableFuture.completedFuture(cached.profile);
        }

        // The removal is attached once the future is in the map, so a fetch that ends at once
        // cannot run it inside computeIfAbsent.
        CompletableFuture<PlayerProfile> future = inFlight.computeIfAbsent(uuid, key ->
                CompletableFuture.supplyAsync(() -> fetchAndBuildProfile(key), ensureExecutor())
        );
        // The two-argument remove only removes the mapping if it still points at this future, so
        // it never drops a different future stored under the same UUID.
        future.whenComplete((result, throwable) -> inFlight.remove(uuid, future));
        return future;
    }

    /**
     * Unlike profile requests, concurrent lookups for one name are not merged, so each cache miss
     * sends its own request.
     */
    public static CompletableFuture<UUID> fetchUuidByName(String playerName) {
        if (playerName == null || !NAME_PATTERN.matcher(playerName).matches()) {
            return CompletableFuture.completedFuture(null);
        }

        // The cache key is lowercased, but the request keeps the caller's spelling.
        String key = playerName.toLowerCase(Locale.ROOT);
        CachedUuid cached = nameCache.get(key);
        if (cached != null && !cached.isExpired()) {
            return CompletableFuture.completedFuture(cached.uuid);
        }

        return CompletableFuture.supplyAsync(() -> fetchUuidSync(playerName, key), ensureExecutor());
    }

    /**
     * Failures here do not add to consecutiveFailures, but a success resets it to zero.
     */
    private static UUID fetchUuidSync(String playerName, String cacheKey) {
        if (isCircuitBreakerOpen()) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            enforceRateLimit();

            String encoded = URLEncoder.encode(playerName, StandardCharsets.UTF_8);
            connection = (HttpURLConnection) URI.create(UUID_BY_NAME_URL + encoded).toURL().openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(REQUEST_TIMEOUT);
            connection.setReadTimeout(REQUEST_TIMEOUT);

            // getResponseCode sends the request and blocks up to the connect and read timeouts.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    JsonObject uuidJson = JsonParser.parseReader(reader).getAsJsonObject();
                    // A body without an id field ends in the general catch below, returning null
                    // without caching anything.
                    UUID uuid = fromRawUUID(uuidJson.get("id").getAsString());
                    nameCache.put(cacheKey, new CachedUuid(uuid));
                    consecutiveFailures.set(0);
                    return uuid;
                }
            }

            // 204 or 404 means no account has that name, so a null entry is cached for ten
            // minutes.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT
                    || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                nameCache.put(cacheKey, new CachedUuid(null));
                return null;
            }

            // Other codes, such as 429, are not cached, so the next call asks again.
            log().fine("UUID lookup for " + playerName + " returned HTTP " + responseCode);
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the pool thread still sees the interrupt.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            log().fine("UUID lookup failed for " + playerName + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Accepts dashed or 32-character undashed text, e.g. 0123456789abcdef0123456789abcdef becomes
     * 01234567-89ab-cdef-0123-456789abcdef; any other length throws.
     */
    private static UUID fromRawUUID(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            if (raw.length() == 32) {
                return UUID.fromString(
                        raw.substring(0, 8) + "-"
                                + raw.substring(8, 12) + "-"
                                + raw.substring(12, 16) + "-"
                                + raw.substring(16, 20) + "-"
                                + raw.substring(20)
                );
            }
        }
        throw new IllegalArgumentException("Unexpected UUID format: " + raw);
    }

    /**
     * Every outcome is cached, nulls included, so a failed lookup is not retried for ten minutes.
     */
    private static PlayerProfile fetchAndBuildProfile(UUID uuid) {
        PlayerProfile profile = doFetchAndBuildProfile(uuid);
        cache.put(uuid, new CachedProfile(profile));
        return profile;
    }

    /**
     * Any exception left uncaught, such as a missing value field, is logged as a warning and gives
     * null.
     */
    private static PlayerProfile doFetchAndBuildProfile(UUID uuid) {
        try {
            JsonObject profileJson = fetchMojangProfileWithRetry(uuid);
            if (profileJson == null) {
                return null;
            }

            JsonObject textureData = extractTextureProperty(profileJson);
            if (textureData == null) {
                log().fine("No texture property found for " + uuid);
                return null;
            }

            // The name is optional; createPlayerProfile is given null when the JSON has none.
            String name = profileJson.has("name") ? profileJson.get("name").getAsString() : null;
            PlayerProfile profile = Bukkit.createPlayerProfile(uuid, name);

            String value = textureData.get("value").getAsString();
            if (value.isEmpty()) {
                return null;
            }

            String jsonDecoded;
            try {
                jsonDecoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                return null;
            }

            JsonObject decoded;
            try {
                decoded = JsonParser.parseString(jsonDecoded).getAsJsonObject();
            } catch (JsonSyntaxException ignored) {
                return null;
            }

            // Missing textures, SKIN or url entries still yield the named profile without a skin,
            // while a bad value, unparsable JSON or a rejected URL yields null.
            if (!decoded.has("textures")) {
                return profile;
            }
            JsonObject textures = decoded.getAsJsonObject("textures");
            if (!textures.has("SKIN")) {
                return profile;
            }
            JsonObject skin = textures.getAsJsonObject("SKIN");
            if (!skin.has("url")) {
                return profile;
            }

            String skinUrl = skin.get("url").getAsString();
            // A skin URL that fails the host, scheme and path checks drops the whole profile.
            if (!isValidTextureUrl(skinUrl)) {
                return null;
            }

            // Any failure while building or setting the texture URL also gives null.
            try {
                PlayerTextures tex = profile.getTextures();
                tex.setSkin(URI.create(skinUrl).toURL());
                profile.setTextures(tex);
            } catch (Exception ignored) {
                return null;
            }

            return profile;
        } catch (Exception e) {
            log().warning("Error processing profile for " + uuid + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Does nothing before init or for missing arguments; the skinned copy is written to the slot
     * later, when the fetch has finished.
     */
    public static void applySkinToInventory(Inventory inv, int slot, ItemStack baseHead, UUID uuid, Player viewer) {
        if (uuid == null || inv == null || baseHead == null || viewer == null) {
            return;
        }
        if (isBedrockPlayer(uuid)) {
            return;
        }
        JavaPlugin owningPlugin = plugin;
        if (owningPlugin == null) {
            return;
        }

        getGameProfileAsync(uuid).thenAccept(profile -> {
            if (profile == null) {
                return;
            }

            // The item update is handed to SchedulerAdapter.runEntity with the viewer, not run on
            // the fetch thread.
            SchedulerAdapter.runEntity(owningPlugin, viewer, () -> {
                try {
                    // The viewer may have left while the profile was being fetched.
                    if (!viewer.isOnline()) {
                        return;
                    }

                    // baseHead is cloned so the caller's item stays unchanged on every call.
                    ItemStack updated = baseHead.clone();
                    // If baseHead's meta is not a SkullMeta, the cast throws and the catch below
                    // logs it.
                    SkullMeta meta = (SkullMeta) updated.getItemMeta();
                    if (meta == null) {
                        return;
                    }

                    meta.setOwnerProfile(profile);
                    updated.setItemMeta(meta);
                    inv.setItem(slot, updated);

                } catch (Exception e) {
                    log().warning("Failed to apply skin to inventory: " + e.getMessage());
                }
            }, null);
        }).exceptionally(t -> {
            // Handles a failed fetch future or an exception thrown in the thenAccept step, logging
            // it and ending the chain with null.
            log().warning("Failed to fetch profile for " + uuid + ": " + t.getMessage());
            return null;
        });
    }

    /**
     * Starts a background fetch without waiting when there is no fresh cache entry; the returned
     * future is discarded.
     */
    public static void loadAndCacheProfileIfAbsent(UUID uuid, String name) {
        if (uuid == null || isBedrockPlayer(uuid)) {
            return;
        }
        CachedProfile cached = cache.get(uuid);
        if (cached != null && !cached.isExpired()) {
            return;
        }
        getGameProfileAsync(uuid);
    }

    /**
     * Returns true for null, for every UUID in offline mode, for UUIDs whose first 64 bits are
     * zero, and for version 3 UUIDs, so none of these reach the network.
     */
    private static boolean isBedrockPlayer(UUID uuid) {
        if (uuid == null) {
            return true;
        }

        if (offlineMode) {
            return true;
        }

        String uuidStr = uuid.toString();
        if (uuidStr.startsWith("00000000-0000-0000-")) {
            return true;
        }

        // Version 3 (name-based) UUIDs are generated locally, not by Mojang
        long version = (uuid.getMostSignificantBits() >> 12) & 0xF;
        // The version is the first hex digit of the third group: a UUID like
        // 12345678-abcd-3ef0-... gives 3 and is skipped, while a random version 4 UUID gives 4 and
        // passes.
        return version == 3;
    }

    private static boolean isValidTextureUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            URL textureUrl = URI.create(url).toURL();
            String protocol = textureUrl.getProtocol();
            String host = textureUrl.getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            boolean trustedHost = host.equals("minecraft.net") || host.endsWith(".minecraft.net")
                    || host.equals("mojang.com") || host.endsWith(".mojang.com");
            return ("http".equals(protocol) || "https".equals(protocol)) && trustedHost
                    && (url.contains("/texture/") || url.endsWith(".png"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Waits up to five seconds for running tasks, then interrupts them; clearing inFlight makes
     * later calls start new fetches instead of waiting on pending futures.
     */
    public static void shutdown() {
        ScheduledExecutorService current = executorService;
        if (current == null) {
            return;
        }
        current.shutdown();
        try {
            if (!current.awaitTermination(5, TimeUnit.SECONDS)) {
                current.shutdownNow();
            }
        } catch (InterruptedException e) {
            current.shutdownNow();
            Thread.currentThread().interrupt();
        }
        inFlight.clear();
    }

    /**
     * Returns null for any non-200 code; 204 and 404 are quiet, while 429 and other codes log a
     * warning.
     */
    private static JsonObject fetchMojangProfile(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            // Dashes are stripped, so the path gets the 32-character form.
            URL url = URI.create(PROFILE_URL + uuid.toString().replace("-", "")).toURL();
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Connection", "close");
            connection.setReadTimeout(REQUEST_TIMEOUT);
            connection.setConnectTimeout(REQUEST_TIMEOUT);
            connection.setDoOutput(false);
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    return JsonParser.parseString(response.toString()).getAsJsonObject();
                }
            } else if (responseCode == 429) {
                log().warning("Rate limit exceeded for UUID: " + uuid);
            } else if (responseCode != HttpURLConnection.HTTP_NO_CONTENT && responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
                log().warning("HTTP " + responseCode + " for UUID: " + uuid);
            }

            return null;
        } catch (IOException | JsonSyntaxException e) {
            log().log(Level.FINE, "Profile fetch failed for " + uuid + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A null result, including a plain 404, is retried like an error, so a missing profile costs
     * three rate-limited requests and about 6 s of backoff sleep.
     */
    private static JsonObject fetchMojangProfileWithRetry(UUID uuid) {
        if (uuid == null || isBedrockPlayer(uuid)) {
            return null;
        }

        if (isCircuitBreakerOpen()) {
            return null;
        }

        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try {
                enforceRateLimit();

                JsonObject result = fetchMojangProfile(uuid);
                if (result != null) {
                    consecutiveFailures.set(0);
                    return result;
                }

                if (attempt < MAX_RETRIES) {
                    // attempt 1 sleeps 2^1 * 1000 = 2000 ms, and attempt 2 sleeps 4000 ms.
                    Thread.sleep((long) (Math.pow(2, attempt) * 1000));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log().log(Level.FINE, "Profile fetch attempt " + attempt + " failed for " + uuid + ": " + e.getMessage());
            }
        }

        // An interrupted run also counts, so five failed runs in a row open the breaker.
        if (consecutiveFailures.incrementAndGet() >= CIRCUIT_BREAKER_THRESHOLD) {
            openCircuitBreaker();
        }

        return null;
    }

    /**
     * Turns closed by time alone after five minutes, but consecutiveFailures is reset only when
     * the scheduled task runs.
     */
    private static boolean isCircuitBreakerOpen() {
        return circuitBreakerOpenTime > 0
                && System.currentTimeMillis() - circuitBreakerOpenTime < CIRCUIT_BREAKER_TIMEOUT;
    }

    private static void openCircuitBreaker() {
        long openedAt = System.currentTimeMillis();
        circuitBreakerOpenTime = openedAt;
        log().warning("Circuit breaker opened due to consecutive Mojang failures");
        // The reset runs when the timeout has passed, unless the breaker has been opened again since
        ensureExecutor().schedule(() -> {
            if (circuitBreakerOpenTime == openedAt) {
                circuitBreakerOpenTime = 0;
                consecutiveFailures.set(0);
                log().info("Circuit breaker reset");
            }
        }, CIRCUIT_BREAKER_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    // Reserves the next free request slot atomically, then waits until it is reached
    private static void enforceRateLimit() throws InterruptedException {
        long now;
        long last;
        long slot;
        do {
            now = System.currentTimeMillis();
            last = lastRequestTime.get();
            // With last = 10,000 and now = 10,300 the slot is 11,000 and the wait is 700 ms; with
            // now = 12,000 the slot is 12,000 and there is no wait. A failed compareAndSet means
            // another thread reserved first, so the loop reads again.
            slot = Math.max(now, last + RATE_LIMIT_DELAY);
        } while (!lastRequestTime.compareAndSet(last, slot));

        long wait = slot - now;
        if (wait > 0) {
            Thread.sleep(wait);
        }
    }

    /**
     * Returns the first object element whose name matches textures ignoring case; a properties
     * field that is not an array is caught below and gives null.
     */
    private static JsonObject extractTextureProperty(JsonObject profileJson) {
        if (profileJson == null || !profileJson.has("properties")) {
            return null;
        }

        try {
            JsonArray props = profileJson.getAsJsonArray("properties");
            if (props == null) {
                return null;
            }

            for (JsonElement element : props) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject prop = element.getAsJsonObject();
                if (prop.has("name") && "textures".equalsIgnoreCase(prop.get("name").getAsString())) {
                    return prop;
                }
            }
        } catch (Exception e) {
            log().log(Level.FINE, "Malformed profile properties: " + e.getMessage());
        }

        return null;
    }
}
