/*
 * Collects named parameters in insertion order. execute then starts a new thread that writes them
 * as one JSON object, sends it with the chosen method, requires a 2xx status and parses the body
 * into the asked class. The outcome is posted to a Handler on the main looper, so onSuccess or
 * onError runs first and onFinished after it. Each execute opens its own connection, so the same
 * request can be sent again with the same parameters.
 */
package com.elnoren.helpers.backend;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request to the app's backend. The parameters make its JSON body; the answer is parsed with
 * Gson. It runs off the main thread, and the callback runs on the main looper.
 */
public class BackendRequest {

    public enum Method {
        POST
    }

    private static final Gson GSON = new Gson();

    private final String url;
    private final Method method;
    /**
     * LinkedHashMap keeps insertion order, so the JSON fields come out in the order they were set.
     * Setting a name twice replaces its value but keeps its first position.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    public BackendRequest(String url, Method method) {
        this.url = url;
        this.method = method;
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * The list is stored as given and only turned into JSON when send runs on the worker thread. A
     * change to the list before then shows up in the body.
     */
    public void setListParameter(String name, List list) {
        parameters.put(name, list);
    }

    public <T> void execute(final Class<T> responseClass, final BackendCallback<T> callback) {
        // The Handler is made on the calling thread but bound to the main looper, so the callback
        // runs on the main thread whichever thread called execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                T response = send(responseClass);
                handler.post(() -> callback.onSuccess(response));
            } catch (Exception ex) {
                // This catches anything send throws, including Gson parse errors and the
                // IOException for a non-2xx status.
                handler.post(() -> callback.onError(ex));
            }
            // onFinished is posted after the success or error post on the same handler, so it
            // always runs after it.
            handler.post(callback::onFinished);
        }).start();
    }

    private <T> T send(Class<T> responseClass) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // The body is written, and the stream closed, before getResponseCode, which waits for
            // the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(GSON.toJson(parameters).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Only 200 to 299 pass. For example, a 404 becomes an IOException that carries the
            // code and the url, and execute hands it to onError.
            if (code < 200 || code > 299) {
                throw new IOException("Backend answered " + code + " for " + url);
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, responseClass);
            }
        } finally {
            // disconnect runs on success, on a bad status and on a parse failure alike.
            connection.disconnect();
        }
    }
}
