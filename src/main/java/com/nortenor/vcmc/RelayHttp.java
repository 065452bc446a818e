/*
 * Performs one blocking HTTP POST of a JSON string and returns the parsed JSON reply.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One JSON POST to the relay.
 */
final class RelayHttp {
    private RelayHttp() {
    }

    static JsonElement post(String url, String roomToken, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Waits at most 5 seconds to connect and 8 seconds for a read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The room token header is added only when a token is given.
            if (roomToken != null) connection.setRequestProperty("X-Room-Token", roomToken);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299, e.g. 404 or 500, becomes an IOException carrying the
            // code.
            if (status / 100 != 2) throw new IOException("relay answered HTTP " + status);
            try (InputStream in = connection.getInputStream()) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } finally {
            // The connection is released after success and failure alike.
            connection.disconnect();
        }
    }
}
