package app.api;

import SDK.net.NetResponse;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client of the lock's cloud API. Every call is a POST of JSON; the answer is
 * {"code", "error", "errMsg", "data"}.
 */
public final class ApiClient {
    /**
     * The one Gson that every caller shares.
     */
    public static final Gson gson = new Gson();
    /**
     * The cloud API's address, such as the serverUrl that LockModel.initSDK is given.
     */
    public static volatile String serverUrl;

    /**
     * Hands back the answer's code, error, errMsg and data (as the JSON text of the data field).
     * An unreachable server gives code 400, as InitSdkThread does offline.
     *
     * @param flag as the callers pass it: true only for /api/v2/device/add
     */
    public static NetResponse request(String path, boolean flag, String json) {
        try {
            JsonObject answer = gson.fromJson(new String(post(path, json), StandardCharsets.UTF_8), JsonObject.class);
            NetResponse response = new NetResponse(answer.get("code").getAsLong(), text(answer, "error"), text(answer, "errMsg"));
            JsonElement data = answer.get("data");
            if (data != null && !data.isJsonNull()) {
                response.setData(data.toString());
            }
            return response;
        } catch (Exception e) {
            return new NetResponse(400, "网络异常", "network error");
        }
    }

    /**
     * One firmware part's bytes, or null when it can't be had.
     */
    public static byte[] downloadFirmware(String json) {
        try {
            return post("/api/v2/device/firmware/download", json);
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(JsonObject answer, String name) {
        JsonElement value = answer.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static byte[] post(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }
}
