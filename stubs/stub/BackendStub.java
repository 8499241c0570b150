package stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stand-in for the app's backend (api.callservice.example), which can't be had here: JSON over
 * HTTP on 127.0.0.1. POST /v3/text answers each of "stringNames" from stubs/texts.properties;
 * POST /Report/Category/Mobile keeps the report and answers the category's 1-based place among
 * the reportCategories entries (0: none); POST /v3/lookup answers the category last reported for
 * the number. Start it from the project's root as README.md says.
 */
public class BackendStub {

    private final Gson gson = new Gson();
    private final Properties texts = new Properties();
    private final Map<String, String> reports = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BackendStub(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/texts.properties"))) {
            texts.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/v3/text", body -> {
            Map<String, String> answer = new HashMap<>();
            body.getAsJsonArray("stringNames").forEach(name -> answer.put(name.getAsString(), texts.getProperty(name.getAsString())));
            return answer;
        });
        route("/Report/Category/Mobile", body -> {
            String category = body.get("category").getAsString();
            reports.put(body.get("number").getAsString(), category);
            return Collections.singletonMap("categoryId", Arrays.stream(texts.getProperty("reportCategories").split(";"))
                    .map(entry -> entry.split(",")[1]).collect(Collectors.toList()).indexOf(category) + 1);
        });
        route("/v3/lookup", body -> Collections.singletonMap("category", reports.get(body.get("number").getAsString())));
        server.start();
    }

    private void route(String path, Function<JsonObject, Object> handler) {
        server.createContext(path, exchange -> {
            byte[] answer;
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                answer = gson.toJson(handler.apply(gson.fromJson(reader, JsonObject.class))).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Backend stand-in at " + new BackendStub(Integer.parseInt(args[0])).getUrl());
    }
}
