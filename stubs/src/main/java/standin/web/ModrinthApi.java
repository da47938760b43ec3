// Stand-in for the Modrinth version list web API, used by the stand-in server; not the real service.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ModrinthApi {
    private static final String PREFIX = "/v2/project/";
    private static final String SUFFIX = "/version";
    private static ModrinthApi instance;

    private final Map<String, List<String>> releases = new LinkedHashMap<>(); // guarded by this
    private final HttpServer server;

    private ModrinthApi() {
        server = Web.start("modrinth-standin", this::handle);
    }

    public static synchronized ModrinthApi get() {
        if (instance == null) instance = new ModrinthApi();
        return instance;
    }

    public String baseUrl() {
        return Web.baseUrl(server);
    }

    public synchronized void setReleases(String projectId, List<String> versionNumbersNewestFirst) {
        releases.put(projectId, List.copyOf(versionNumbersNewestFirst));
    }

    public synchronized void clear() {
        releases.clear();
    }

    /** Replaces all releases with the file's lines "projectId version_number", newest first. */
    public void loadFile(File file) {
        Map<String, List<String>> read = new LinkedHashMap<>();
        if (file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath())) {
                    line = line.strip();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] parts = line.split("\\s+");
                    if (parts.length != 2) throw new IllegalArgumentException("Bad line in " + file + ": " + line);
                    read.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts[1]);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        synchronized (this) {
            releases.clear();
            read.forEach(this::setReleases);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean route = path.startsWith(PREFIX) && path.endsWith(SUFFIX) && path.length() > PREFIX.length() + SUFFIX.length();
        String id = route ? path.substring(PREFIX.length(), path.length() - SUFFIX.length()) : "";
        List<String> versions;
        synchronized (this) {
            versions = route ? releases.get(id) : null;
        }
        if (versions == null || versions.isEmpty()) {
            Web.send(exchange, 404, "{\"error\":\"not_found\",\"description\":\"the requested project was not found\"}");
            return;
        }
        StringBuilder json = new StringBuilder("[");
        for (String v : versions) {
            if (json.length() > 1) json.append(',');
            json.append("{\"id\":").append(Web.str(String.format("%08x", (id + ":" + v).hashCode())))
                    .append(",\"project_id\":").append(Web.str(id))
                    .append(",\"version_number\":").append(Web.str(v))
                    .append(",\"version_type\":\"release\"}");
        }
        Web.send(exchange, 200, json.append(']').toString());
    }
}
