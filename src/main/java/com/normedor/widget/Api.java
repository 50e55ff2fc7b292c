/*
 * Fetches a JSON object from a fixed HTTPS host by appending the given path, using timeouts, no
 * redirects and a cap on body size. Any non-200 status, oversized body or object whose "schema"
 * field is not 1 raises an exception. Each call opens and disconnects its own connection, so calls
 * share no state.
 */
package com.normedor.widget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Api {
    static final String ROOT = "https://reader-site.example";
    private static final int MAX_BYTES = 1_500_000;

    static JSONObject get(String path) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ROOT + path).openConnection();
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(12000);
        // A 3xx reply is not followed, so it fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "ReaderWidget/1.2");
        connection.setRequestProperty("DNT", "1");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP");
            var output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // The size is checked after each chunk, so up to 4096 bytes beyond the limit
                    // may be buffered before failing.
                    if (output.size() > MAX_BYTES) throw new IOException("Too large");
                }
            }
            JSONObject value = new JSONObject(output.toString("UTF-8"));
            // A missing "schema" field reads as 0 and is rejected.
            if (value.optInt("schema") != 1) throw new IOException("Schema");
            return value;
        } finally {
            // Runs after success and after every thrown error.
            connection.disconnect();
        }
    }
}
