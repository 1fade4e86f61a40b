// Stand-in for the update server api.updates.example: GET /v2/updates/<rest> serves the file
// <updatesFolder>/<rest> byte for byte (e.g. stable/android.json, artifacts/<sha256>.apk), 404 when
// it is absent or no folder was given.
package com.ed.t900phone.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UpdateService implements HttpHandler {
    private static final String PREFIX = "/v2/updates/";
    private final File folder;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public UpdateService(File folder) { this.folder = folder; }

    /** Every requested path, in order. */
    public List<String> requests() { return requests; }

    @Override public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        requests.add(path);
        File file = folder == null || !path.startsWith(PREFIX) || path.contains("..") ? null : new File(folder, path.substring(PREFIX.length()));
        if (!"GET".equals(x.getRequestMethod())) { Services.send(x, 405, "text/plain", "Method not allowed"); return; }
        if (file == null || !file.isFile()) { Services.send(x, 404, "text/plain", "Not found"); return; }
        String name = file.getName();
        x.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        x.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (OutputStream o = x.getResponseBody()) { Files.copy(file.toPath(), o); }
    }
}
