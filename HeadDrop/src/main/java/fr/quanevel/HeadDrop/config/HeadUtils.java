/*
 * Builds skull textures for player heads. It fetches a player's profile from the public session
 * server, decodes the base64 texture property and puts the skin URL into a Bukkit PlayerProfile.
 * applySkinTexture, getGameProfile, preloadProfiles and loadAndCacheProfileIfAbsent all lead into
 * getGameProfileAsync, which answers from a shared time-limited cache or runs a fetch on a
 * three-thread pool. That fetch goes through fetchMojangProfileWithRetry, which keeps request
 * starts at least a second apart, retries with growing delays, and stops all fetches for five
 * minutes after a run of failures. UUIDs that isBedrockPlayer flags never reach the network, and
 * in offline mode that is every UUID.
 */
package fr.quanevel.HeadDrop.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import fr.quanevel.HeadDrop.HeadDropPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class HeadUtils {

    private static final String PROFILE_URL = "https://sessionserver.mojang.com/session/minecraft/profile/";
    private static final String USER_AGENT = "HeadDrop-Plugin/1.0 (Minecraft-Plugin)";
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds, so one attempt can
     * spend ten seconds connecting and ten more on each read.
     */
    private static final int REQUEST_TIMEOUT = 10000;
    /**
     * Counts total attempts, not extra ones: with 3, a failing fetch tries three times and sleeps
     * 2000 ms and then 4000 ms between the tries.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Entries older than six hours (21,600,000 ms) are skipped on read but stay in the map until
     * cleanupExpiredCache runs or the UUID is cached again.
     */
    private static final long CACHE_TTL = TimeUnit.HOURS.toMillis(6);
    /**
     * Checked before each insert in cacheProfile; at this size, expired entries are purged first
     * and then, if needed, the single oldest entry.
     */
    private static final int MAX_CACHE_SIZE = 1000;
    /**
     * Minimum gap in milliseconds between the starts of two session-server requests, enforced
     * across all threads by enforceRateLimit.
     */
    private static final long RATE_LIMIT_DELAY = 1000;
    /**
     * Number of fetches in a row whose attempts all failed that opens the breaker; any successful
     * attempt sets the count back to zero.
     */
    private static final int CIRCUIT_BREAKER_THRESHOLD = 5;
    /**
     * How long the breaker blocks fetches once open. Both isCircuitBreakerOpen and the scheduled
     * reset use it.
     */
    private static final long CIRCUIT_BREAKER_TIMEOUT = TimeUnit.MINUTES.toMillis(5);


    /**
     * A concurrent map so pool threads can insert while the server thread reads; each value
     * carries its insert time.
     */
    private static final Map<UUID, CachedProfile> cache = new ConcurrentHashMap<>();
    /**
     * These threads run profile fetches, preloading, load submissions and the breaker reset.
     * Fetches sleep inside them for rate limiting and backoff, so a waiting fetch holds one of the
     * three threads.
     */
    private static final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);
    /**
     * Time the last request was let through, read and written only inside the synchronized
     * enforceRateLimit.
     */
    private static final AtomicLong lastRequestTime = new AtomicLong(0);
    /**
     * Raised before each attempt's rate-limit wait and lowered in the finally block, so it also
     * counts attempts that are sleeping.
     */
    private static final AtomicInteger activeRequests = new AtomicInteger(0);
    private static final AtomicInteger consecutiveFailures = new AtomicInteger(0);


    /**
     * Zero means closed; otherwise it holds the time the breaker opened. It is volatile so the
     * reset task and the fetch threads see each other's writes.
     */
    private static volatile long circuitBreakerOpenTime = 0;

    // Offline mode detection
    private static Boolean isOfflineMode = null;

    /**
     * Pairs a profile with the moment it was cached. The timestamp is set in the constructor, so
     * caching a UUID again restarts its six-hour lifetime.
     */
    private static class CachedProfile {
        final PlayerProfile profile;
        final long timestamp;

        CachedProfile(PlayerProfile profile) {
            this.profile = profile;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * The comparison is strict, so an entry exactly six hours old still counts as fresh.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > CACHE_TTL;
        }
    }

    /**
     * With a fresh cache entry the owner profile is set at once. Otherwise the owning player is
     * set now, and a fetch later sets the owner profile on this same meta object through the
     * scheduler. Failures are logged and never thrown to the caller.
     */
    public static void applySkinTexture(SkullMeta skullMeta, UUID uuid) {
        if (uuid == null || skullMeta == null) {
            HeadDropPlugin.getInstance().getLogger().warning("Invalid parameters for applySkinTexture");
            return;
        }

        // Flagged UUIDs, or any UUID in offline mode, leave the meta untouched and no owner is
        // set.
        if (HeadUtils.isBedrockPlayer(uuid)) {
            return;
        }

        try {
            // Check cache first
            CachedProfile cached = cache.get(uuid);
            // On a cache miss the head gets the server's own profile of that player right away,
            // since the caller applies the meta before the fetch below ends; the fetch fills the
            // cache for later heads.
            if (cached != null && !cached.isExpired()) {
                skullMeta.setOwnerProfile(cached.profile);
                return;
            }
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(uuid));

            // Fetch profile asynchronously to avoid blocking main thread
            CompletableFuture<PlayerProfile> future = getGameProfileAsync(uuid);
            // The callback runs on whichever thread completes the future, or on this thread if the
            // future has already completed, so the Bukkit call is handed to the scheduler in every
            // case.
            future.thenAccept(profile -> {
                // A null result means the fetch gave up; the meta then keeps the owning player set
                // above.
                if (profile != null) {
                    // Run on main thread for Bukkit API calls
                    Bukkit.getScheduler().runTask(HeadDropPlugin.getInstance(), () -> {
                        try {
                            skullMeta.setOwnerProfile(profile);
                        } catch (Exception e) {
                            HeadDropPlugin.getInstance().getLogger().warning("Failed to set owner profile: " + e.getMessage());
                        }
                    });
                }
            }).exceptionally(throwable -> {
                HeadDropPlugin.getInstance().getLogger().warning("Failed to fetch profile for " + uuid + ": " + throwable.getMessage());
                return null;
            });

        } catch (Exception e) {
            HeadDropPlugin.getInstance().getLogger().warning("Error in applySkinTexture: " + e.getMessage());
        }
    }

    /**
     * Blocking version: returns a fresh cached profile directly, otherwise waits up to 15 seconds
     * for the async fetch. A fetch with retries can take longer (2 s and 4 s sleeps plus
     * timeouts). In that case this returns null while the fetch keeps running and may still fill
     * the cache.
     */
    public static PlayerProfile getGameProfile(UUID uuid) {
        if (uuid == null) {
            HeadDropPlugin.getInstance().getLogger().warning("Null UUID provided to getGameProfile");
            return null;
        }
        if (HeadUtils.isBedrockPlayer(uuid)) {
            return null;
        }

        // Check cache first
        CachedProfile cached = cache.get(uuid);
        if (cached != null && !cached.isExpired()) {
            return cached.profile;
        }

        try {
            CompletableFuture<PlayerProfile> future = getGameProfileAsync(uuid);
            return future.get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            HeadDropPlugin.getInstance().getLogger().warning("Synchronous profile fetch failed for " + uuid + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns an already completed future for null, flagged or freshly cached UUIDs; otherwise
     * fetching, parsing and caching run on the pool. Failures inside are logged and turned into
     * null. Two calls for the same uncached UUID each start their own fetch.
     */
    public static CompletableFuture<PlayerProfile> getGameProfileAsync(UUID uuid) {
        if (uuid == null) {
            return CompletableFuture.completedFuture(null);
        }
        if (HeadUtils.isBedrockPlayer(uuid)) {
            return CompletableFuture.completedFuture(null);
        }

        // Check cache first
        CachedProfile cached = cache.get(uuid);
        if (cached != null && !cached.isExpired()) {
            return CompletableFuture.completedFuture(cached.profile);
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                JsonObject profileJson = fetchMojangProfileWithRetry(uuid);
                if (profileJson == null) {
                    return null;
                }

                // Picks the property named textures. Its value is base64-encoded JSON that holds
                // the skin URL.
                JsonObject textureData = extractTextureProperty(profileJson);

                // Validate texture data exists
                if (textureData == null) {
                    HeadDropPlugin.getInstance().getLogger().warning("No texture property found for " + uuid);
                    return null;
                }

                // When the response has no name, the profile is created with a null name.
                String name = profileJson.has("name") ? profileJson.get("name").getAsString() : null;
                PlayerProfile profile = Bukkit.createPlayerProfile(uuid, name);

                // Parse texture URL with detailed error handling
                String value = textureData.get("value").getAsString();
                if (value.isEmpty()) {
                    HeadDropPlugin.getInstance().getLogger().warning("Empty texture value for UUID: " + uuid);
                    return null;
                }

                String jsonDecoded;
                try {
                    jsonDecoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    HeadDropPlugin.getInstance().getLogger().warning("Invalid Base64 texture value for UUID: " + uuid);
                    return null;
                }

                JsonObject decoded;
                try {
                    decoded = JsonParser.parseString(jsonDecoded).getAsJsonObject();
                } catch (JsonSyntaxException e) {
                    HeadDropPlugin.getInstance().getLogger().warning("Invalid JSON in texture data for UUID: " + uuid);
                    return null;
                }

                // If textures, SKIN or url is missing, the profile is still cached and returned,
                // only without a skin.
                if (decoded.has("textures")) {
                    JsonObject textures = decoded.getAsJsonObject("textures");
                    if (textures.has("SKIN")) {
                        JsonObject skin = textures.getAsJsonObject("SKIN");
                        if (skin.has("url")) {
                            String skinUrl = skin.get("url").getAsString();

                            // Validate URL format
                            if (isValidTextureUrl(skinUrl)) {
                                try {
                                    PlayerTextures tex = profile.getTextures();
                                    tex.setSkin(new URL(skinUrl));
                                    profile.setTextures(tex);
                                } catch (Exception e) {
                                    HeadDropPlugin.getInstance().getLogger().warning("Failed to set skin texture for UUID: " + uuid + ": " + e.getMessage());
                                    return null;
                                }
                            } else {
                                HeadDropPlugin.getInstance().getLogger().info("Invalid texture URL format for UUID: " + uuid + ": " + skinUrl);
                                return null;
                            }
                        }
                    }
                }

                // Cache the successful result
                cacheProfile(uuid, profile);
                return profile;

            } catch (Exception e) {
                HeadDropPlugin.getInstance().getLogger().warning("Error processing profile for " + uuid + ": " + e.getMessage());
                return null;
            }
        }, executorService);
    }

    /**
     * Check if the server is running in offline mode
     */
    private static boolean isOfflineMode() {
        // Checked once and remembered; if the online-mode flag can't be read, online mode is
        // stored.
        if (isOfflineMode == null) {
            try {
                isOfflineMode = !Bukkit.getOnlineMode();
            } catch (Exception e) {
                // If we can't determine, assume online mode
                isOfflineMode = false;
            }
        }
        return isOfflineMode;
    }

    /**
     * Check if a player is a Bedrock player (no Java skin expected)
     */
    private static boolean isBedrockPlayer(UUID uuid) {
        // Returns true when a UUID should skip the network. The checks run in order: a fixed
        // prefix, then offline mode, then a wider all-zero prefix, then version 3 UUIDs, then a
        // loose text pattern. Each check returns true on its own.
        String uuidStr = uuid.toString();

        if (uuidStr.startsWith("00000000-0000-0000-0009-")) {
            return true;
        }

        // In offline mode, skip all Mojang API calls
        if (isOfflineMode()) {
            return true;
        }

        // Additional Geyser-style UUID pattern
        if (uuidStr.startsWith("00000000-0000-0000-")) {
            return true;
        }

        // Check if this looks like an offline/fake UUID (version 3)
        int version = (int) ((uuid.getMostSignificantBits() >> 12) & 0xF);
        if (version == 3) {
            return true; // Offline players use version 3 UUIDs
        }

        // Additional check: if the UUID has the pattern of being derived from the username
        if (uuidStr.startsWith("0") && uuidStr.contains("0000")) {
            return true;
        }

        return false;
    }

    /**
     * Cache insertion with size limit, evicting the oldest entry when full
     */
    private static void cacheProfile(UUID uuid, PlayerProfile profile) {
        // Null keys or values are ignored here, since ConcurrentHashMap rejects nulls.
        if (uuid == null || profile == null) return;

        try {
            // Check cache size before adding and evict if needed
            if (cache.size() >= MAX_CACHE_SIZE) {
                cleanupExpiredCache();

                // If still at limit after cleanup, remove the oldest entry
                if (cache.size() >= MAX_CACHE_SIZE) {
                    // Find oldest entry
                    UUID oldestKey = null;
                    long oldestTime = Long.MAX_VALUE;

                    for (Map.Entry<UUID, CachedProfile> entry : cache.entrySet()) {
                        if (entry.getValue().timestamp < oldestTime) {
                            oldestTime = entry.getValue().timestamp;
                            oldestKey = entry.getKey();
                        }
                    }

                    if (oldestKey != null) {
                        cache.remove(oldestKey);
                    }
                }
            }

            // put replaces any existing entry for the UUID and refreshes its timestamp without
            // growing the map.
            cache.put(uuid, new CachedProfile(profile));
        } catch (Exception e) {
            HeadDropPlugin.getInstance().getLogger().warning("Failed to cache profile for UUID: " + uuid + ": " + e.getMessage());
        }
    }

    /**
     * Remove expired cache entries
     */
    private static void cleanupExpiredCache() {
        try {
            long now = System.currentTimeMillis();
            // One 'now' is used for the whole pass, so every entry is judged against the same
            // instant, with the same strict comparison as isExpired.
            cache.entrySet().removeIf(entry -> {
                try {
                    return now - entry.getValue().timestamp > CACHE_TTL;
                } catch (Exception e) {
                    // If we can't check timestamp, remove the entry
                    return true;
                }
            });
        } catch (Exception e) {
            HeadDropPlugin.getInstance().getLogger().warning("Error during cache cleanup: " + e.getMessage());
        }
    }

    /**
     * Validate texture URL format
     */
    private static boolean isValidTextureUrl(String url) {
        // Accepts only http or https URLs whose host contains one of the two listed domain names
        // and whose full text contains /texture/ or ends in .png.
        if (url == null || url.isEmpty()) {
            return false;
        }

        try {
            // A malformed string makes the URL constructor throw, and the catch returns false.
            URL textureUrl = new URL(url);

            String protocol = textureUrl.getProtocol();
            String host = textureUrl.getHost();

            return ("http".equals(protocol) || "https".equals(protocol)) &&
                    (host.contains("minecraft.net") || host.contains("mojang.com")) &&
                    (url.contains("/texture/") || url.endsWith(".png"));

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Walks the list on one pool thread and starts a fetch for each UUID not in the cache; expired
     * entries count as present. It only paces the starts, one second apart and two seconds after
     * every tenth. For example, 25 uncached UUIDs take 23×1 + 2×2 = 27 seconds.
     */
    public static void preloadProfiles(List<UUID> uuids) {
        if (uuids == null || uuids.isEmpty()) return;

        executorService.submit(() -> {
            int processed = 0;
            for (UUID uuid : uuids) {
                if (uuid == null) continue;

                try {
                    if (!cache.containsKey(uuid)) {
                        // The returned future is dropped, and results reach the cache through
                        // cacheProfile inside the fetch. Flagged UUIDs still count toward
                        // processed and still cause a pause.
                        getGameProfileAsync(uuid);
                        processed++;

                        // Pause between requests
                        if (processed % 10 == 0) {
                            Thread.sleep(2000); // Longer pause every 10 requests
                        } else {
                            Thread.sleep(1000); // Standard pause
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    HeadDropPlugin.getInstance().getLogger().info("Profile preloading interrupted");
                    break;
                } catch (Exception e) {
                    HeadDropPlugin.getInstance().getLogger().warning("Error preloading profile for UUID: " + uuid + ": " + e.getMessage());
                }
            }
            // The number logged counts fetches started, not profiles actually loaded.
            HeadDropPlugin.getInstance().getLogger().info("Preloaded " + processed + " profiles");
        });
    }

    /**
     * Removes every entry; fetches still running put theirs back when they finish.
     */
    public static void clearCache() {
        cache.clear();
    }

    /**
     * Stops accepting tasks, waits up to five seconds, then interrupts running ones; an
     * interrupted retry loop stops. Later calls that submit work to the pool are rejected.
     */
    public static void shutdown() {
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends one GET with the UUID's 32 hex digits (dashes removed) and returns parsed JSON only on
     * 200. Any other status, and any exception, gives null, so callers can't tell a missing
     * profile from a network failure.
     */
    private static JsonObject fetchMojangProfile(UUID uuid) {
        if (uuid == null) return null;

        HttpURLConnection connection = null;
        try {
            URL url = new URL(PROFILE_URL + uuid.toString().replace("-", "") + "?unsigned=false");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Connection", "close"); // Don't keep connections alive
            connection.setReadTimeout(REQUEST_TIMEOUT);
            connection.setConnectTimeout(REQUEST_TIMEOUT);
            connection.setDoOutput(false);

            // Connect and get response
            connection.connect();
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, which JSON parsing does not need.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    // If the body is valid JSON but not an object, getAsJsonObject throws
                    // IllegalStateException, and the generic catch below turns that into null.
                    return JsonParser.parseString(response.toString()).getAsJsonObject();
                }
            } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                // Here the check only picks the log wording, since the retry wrapper has already
                // kept flagged UUIDs from reaching this request.
                if (HeadUtils.isBedrockPlayer(uuid)) {
                    HeadDropPlugin.getInstance().getLogger().fine("Profile not found for offline UUID: " + uuid);
                } else {
                    HeadDropPlugin.getInstance().getLogger().fine("Profile not found for UUID: " + uuid);
                }
            } else if (responseCode == 429) { // Rate limited
                HeadDropPlugin.getInstance().getLogger().warning("Rate limit exceeded for UUID: " + uuid);
            } else {
                HeadDropPlugin.getInstance().getLogger().warning("HTTP " + responseCode + " for UUID: " + uuid);
            }

            return null;

        } catch (IOException e) {
            // Network errors are logged at fine level
            HeadDropPlugin.getInstance().getLogger().fine("Network error fetching profile for " + uuid + ": " + e.getMessage());
            return null;
        } catch (JsonSyntaxException e) {
            HeadDropPlugin.getInstance().getLogger().warning("Invalid JSON response for UUID: " + uuid);
            return null;
        } catch (Exception e) {
            HeadDropPlugin.getInstance().getLogger().fine("Unexpected error fetching profile for " + uuid + ": " + e.getMessage());
            return null;
        } finally {
            // Disconnecting in finally releases the connection on every path, including exceptions
            // after connect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Fetch Mojang profile with retry logic and circuit breaker
     */
    private static JsonObject fetchMojangProfileWithRetry(UUID uuid) {
        // Allows up to three attempts with 2^attempt-second sleeps between them. Only a fetch
        // whose attempts all failed adds one to the failure streak, so five such fetches in a row
        // open the breaker. An interrupt stops retrying and also counts as a failure.
        if (uuid == null) return null;
        if (HeadUtils.isBedrockPlayer(uuid)) {
            return null;
        }

        // Check circuit breaker
        if (isCircuitBreakerOpen()) {
            return null;
        }

        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try {
                activeRequests.incrementAndGet();
                // Called inside the try so that its InterruptedException ends the loop the same
                // way a backoff interrupt does.
                enforceRateLimit();

                JsonObject result = fetchMojangProfile(uuid);
                if (result != null) {
                    // Success - reset failure counter
                    consecutiveFailures.set(0);
                    return result;
                }

                if (attempt < MAX_RETRIES) {
                    // Exponential backoff
                    long delay = (long) (Math.pow(2, attempt) * 1000);

                    HeadDropPlugin.getInstance().getLogger().fine("Retrying profile fetch for " + uuid + " in " + delay + "ms (attempt " + attempt + "/" + MAX_RETRIES + ")");
                    Thread.sleep(delay);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                HeadDropPlugin.getInstance().getLogger().fine("Retry attempt " + attempt + " failed for " + uuid + ": " + e.getMessage());
            } finally {
                activeRequests.decrementAndGet();
            }
        }

        // All retries failed - increment failure counter for circuit breaker
        int failures = consecutiveFailures.incrementAndGet();
        if (failures >= CIRCUIT_BREAKER_THRESHOLD) {
            openCircuitBreaker();
        }

        return null;
    }

    /**
     * Circuit breaker implementation
     */
    private static boolean isCircuitBreakerOpen() {
        // Counts as open only for five minutes after opening. After that it reads as closed even
        // before the reset runs, while the failure streak stays at its value until the reset
        // clears it.
        return circuitBreakerOpenTime > 0 &&
                System.currentTimeMillis() - circuitBreakerOpenTime < CIRCUIT_BREAKER_TIMEOUT;
    }

    private static void openCircuitBreaker() {
        long openedAt = System.currentTimeMillis();
        circuitBreakerOpenTime = openedAt;
        HeadDropPlugin.getInstance().getLogger().warning("Circuit breaker opened due to consecutive failures");

        // Schedule circuit breaker reset, unless the breaker has been opened again since
        executorService.schedule(() -> {
            if (circuitBreakerOpenTime == openedAt) {
                circuitBreakerOpenTime = 0;
                // Clearing the streak means five more fetches that fail in full are needed to open
                // the breaker again.
                consecutiveFailures.set(0);
                HeadDropPlugin.getInstance().getLogger().info("Circuit breaker reset");
            }
        }, CIRCUIT_BREAKER_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized, and the sleep happens while holding the lock, so callers pass one at a time
     * and request starts stay at least one second apart. For example, a call 300 ms after the last
     * one sleeps 700 ms.
     */
    private static synchronized void enforceRateLimit() throws InterruptedException {
        long now = System.currentTimeMillis();
        long lastRequest = lastRequestTime.get();
        long timeSinceLastRequest = now - lastRequest;

        if (timeSinceLastRequest < RATE_LIMIT_DELAY) {
            long sleepTime = RATE_LIMIT_DELAY - timeSinceLastRequest;
            Thread.sleep(sleepTime);
        }

        // Stamped after the sleep so the next gap is measured from when this request was let
        // through.
        lastRequestTime.set(System.currentTimeMillis());
    }

    /**
     * Returns the first object in properties whose name equals textures ignoring case, and skips
     * entries that are not objects. If properties is not an array, the cast throws, the error is
     * logged and the result is null.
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
            HeadDropPlugin.getInstance().getLogger().warning("Error extracting texture property: " + e.getMessage());
        }
        return null;
    }

    /**
     * Async load and cache profile if it's stale or missing.
     */
    public static void loadAndCacheProfileIfAbsent(UUID uuid, String name) {
        // A fresh cache entry returns before anything is queued, so the caller never waits on the
        // network.
        if (uuid == null) return;
        if (HeadUtils.isBedrockPlayer(uuid)) {
            return;
        }
        try {
            CachedProfile cached = cache.get(uuid);
            if (cached != null && !cached.isExpired()) return;
            // The task only starts the fetch, which queues its own task on the same pool, so this
            // outer task ends at once.
            executorService.submit(() -> {
                try {
                    // Fetch profile (this will cache internally)
                    getGameProfileAsync(uuid);
                } catch (Exception e) {
                    HeadDropPlugin.getInstance().getLogger().warning("Error in async profile load for UUID: " + uuid + ": " + e.getMessage());
                }
            });
        } catch (Exception e) {
            HeadDropPlugin.getInstance().getLogger().warning("Failed to submit async profile load for UUID: " + uuid + ": " + e.getMessage());
        }
    }

    /**
     * Get cache statistics for monitoring
     */
    public static int getCacheSize() {
        // Includes expired entries, which stay until an eviction pass or a cache refresh removes
        // them.
        return cache.size();
    }

    /**
     * Get active requests count for monitoring
     */
    public static int getActiveRequests() {
        // Counts attempts that are sleeping for the rate limit or backoff as well as open
        // requests.
        return activeRequests.get();
    }
}
