/*
 * Stand-in for the lock maker's cloud API, which can't be had here: a small working replacement.
 * An HTTP server on 127.0.0.1 that keeps one account's locks, openings, logs, credentials and
 * firmware in memory and answers every call the SDK makes from what it is sent. Lock types come
 * from lock-types.txt, firmware from firmware/catalog.txt and its part files.
 * Run: java cloudstandin.CloudServer PORT [DATA_DIR]
 */
package cloudstandin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CloudServer {
    /** The account this replacement serves. */
    public static final String USER_ID = "user-1";
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Path dataDir;
    private final Map<String, String> softwareCodes = new HashMap<>();
    /** The account's locks as DeviceUser objects, by deviceId. */
    public final Map<String, JsonObject> locks = new LinkedHashMap<>();
    /** Openings (add/record) and uploaded logs, by deviceId. */
    public final Map<String, List<JsonObject>> openings = new HashMap<>();
    public final Map<String, List<JsonElement>> logs = new HashMap<>();
    /** Passwords, cards, fingerprints and faces, by deviceId, then type + "/" + uid. */
    public final Map<String, Map<String, JsonObject>> expandInfo = new HashMap<>();

    private CloudServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String line : dataLines(dataDir.resolve("lock-types.txt"))) {
            String[] fields = line.split("\\s+");
            softwareCodes.put(fields[0], fields[1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v2/device/", this::handle);
        server.start();
    }

    public static CloudServer start(int port, Path dataDir) throws IOException {
        return new CloudServer(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, Paths.get(args.length > 1 ? args[1] : "stubs/cloud"));
        System.out.println("Cloud API replacement on http://127.0.0.1:" + port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static List<String> dataLines(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /** A call the server refuses, with its code and message. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v2/device".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] out;
        int status = 200;
        String type = "application/json; charset=utf-8";
        JsonObject answer = new JsonObject();
        try {
            JsonObject request = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            if (request == null) {
                throw new Refusal(2001, "malformed request");
            }
            if (path.equals("/firmware/download")) {
                out = download(request);
                type = "application/octet-stream";
            } else {
                JsonElement data;
                synchronized (this) {
                    data = call(path, request);
                }
                answer.addProperty("code", 0);
                answer.addProperty("error", "SUCCESS");
                answer.addProperty("errMsg", "成功");
                answer.add("data", data);
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal refusal) {
            answer.addProperty("code", refusal.code);
            answer.addProperty("error", refusal.getMessage());
            answer.addProperty("errMsg", refusal.getMessage());
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
            status = path.equals("/firmware/download") ? 404 : 200;
        } catch (RuntimeException malformed) {
            answer.addProperty("code", 2001);
            answer.addProperty("error", "malformed request");
            answer.addProperty("errMsg", String.valueOf(malformed.getMessage()));
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JsonElement call(String path, JsonObject request) throws Refusal {
        switch (path) {
            case "/list": {
                JsonArray list = new JsonArray();
                locks.values().forEach(list::add);
                return list;
            }
            case "/info": {
                JsonArray list = new JsonArray();
                JsonObject lock = locks.get(text(request, "deviceId"));
                if (lock != null) {
                    list.add(lock);
                }
                return list;
            }
            case "/is/exist": {
                JsonObject exist = new JsonObject();
                boolean known = locks.containsKey(text(request, "deviceId"));
                exist.addProperty("isExistence", known);
                exist.addProperty("userId", known ? USER_ID : "");
                return exist;
            }
            case "/add":
                return add(request);
            case "/delete":
                String deviceId = lock(request).getAsJsonObject("device").get("deviceId").getAsString();
                locks.remove(deviceId);
                expandInfo.remove(deviceId);
                return null;
            case "/slock/update/status": {
                JsonObject device = lock(request).getAsJsonObject("device");
                device.add("statusCode", request.get("statusCode"));
                device.add("volume", request.get("volume"));
                return null;
            }
            case "/slock/add/record": {
                JsonObject device = lock(request).getAsJsonObject("device");
                if (request.has("battery")) {
                    device.add("battery", request.get("battery"));
                }
                openings.computeIfAbsent(text(request, "deviceId"), k -> new ArrayList<>()).add(request);
                return null;
            }
            case "/slock/upload/record":
                lock(request);
                List<JsonElement> log = logs.computeIfAbsent(text(request, "deviceId"), k -> new ArrayList<>());
                request.getAsJsonArray("list").forEach(log::add);
                return null;
            case "/slock/add/expand/info": {
                Map<String, JsonObject> infos = expandInfo(request);
                String key = text(request, "type") + "/" + text(request, "uid");
                if (infos.containsKey(key)) {
                    throw new Refusal(2009, "duplicate " + key);
                }
                infos.put(key, request);
                return null;
            }
            case "/slock/delete/expand/info":
                knownExpandInfo(request);
                expandInfo(request).remove(text(request, "type") + "/" + text(request, "uid"));
                return null;
            case "/slock/frezee/expand/info":
                knownExpandInfo(request).addProperty("freeze", request.get("isFreeze").getAsBoolean());
                return null;
            case "/new/firmware": {
                String[] newest = newestFirmware(lock(request).getAsJsonObject("device").get("model").getAsString());
                JsonObject firmware = new JsonObject();
                firmware.addProperty("model", newest[0]);
                firmware.addProperty("version", newest[1]);
                firmware.addProperty("uid", newest[2]);
                firmware.addProperty("envVersion", newest[3]);
                firmware.addProperty("url", newest[4]);
                return firmware;
            }
            case "/update/firmware/version": {
                JsonObject device = lock(request).getAsJsonObject("device");
                for (String[] firmware : firmwareCatalog()) {
                    if (firmware[2].equals(text(request, "firmwareUid"))) {
                        device.addProperty("version", firmware[1]);
                        return null;
                    }
                }
                throw new Refusal(2004, "unknown firmware");
            }
            default:
                throw new Refusal(2001, "unknown call " + path);
        }
    }

    private JsonObject add(JsonObject info) throws Refusal {
        String deviceId = text(info, "deviceId");
        if (deviceId == null || deviceId.length() < 5) {
            throw new Refusal(2001, "malformed deviceId");
        }
        if (locks.containsKey(deviceId)) {
            throw new Refusal(2009, "duplicate lock " + deviceId);
        }
        String softwareCode = softwareCodes.get(deviceId.substring(0, 5));
        if (softwareCode == null) {
            throw new Refusal(2010, "unknown lock type " + deviceId.substring(0, 5));
        }
        JsonObject device = new JsonObject();
        device.addProperty("deviceId", deviceId);
        for (String field : new String[]{"deviceName", "mac", "model", "version", "battery", "deviceKey"}) {
            device.add(field, info.get(field));
        }
        device.addProperty("softwareCode", softwareCode);
        device.addProperty("createdTime", System.currentTimeMillis() / 1000);
        device.addProperty("onLine", false);
        device.addProperty("rssi", 0);
        device.addProperty("years", 0);
        JsonObject user = new JsonObject();
        user.addProperty("authType", "Admin");
        user.addProperty("grade", 0);
        user.addProperty("freeze", false);
        user.add("deviceName", info.get("deviceName"));
        user.addProperty("userUuid", USER_ID);
        user.addProperty("sort", locks.size());
        user.add("device", device);
        locks.put(deviceId, user);
        return user;
    }

    private JsonObject lock(JsonObject request) throws Refusal {
        JsonObject lock = locks.get(text(request, "deviceId"));
        if (lock == null) {
            throw new Refusal(2004, "unknown lock " + text(request, "deviceId"));
        }
        return lock;
    }

    private Map<String, JsonObject> expandInfo(JsonObject request) throws Refusal {
        lock(request);
        return expandInfo.computeIfAbsent(text(request, "deviceId"), k -> new LinkedHashMap<>());
    }

    private JsonObject knownExpandInfo(JsonObject request) throws Refusal {
        JsonObject info = expandInfo(request).get(text(request, "type") + "/" + text(request, "uid"));
        if (info == null) {
            throw new Refusal(2004, "unknown " + text(request, "type") + " " + text(request, "uid"));
        }
        return info;
    }

    private List<String[]> firmwareCatalog() {
        List<String[]> catalog = new ArrayList<>();
        try {
            for (String line : dataLines(dataDir.resolve("firmware/catalog.txt"))) {
                String[] fields = line.split("\\|");
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = fields[i].trim();
                }
                catalog.add(fields);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return catalog;
    }

    private String[] newestFirmware(String model) throws Refusal {
        String[] newest = null;
        for (String[] firmware : firmwareCatalog()) {
            if (firmware[0].equalsIgnoreCase(model)
                    && (newest == null || Long.parseLong(firmware[1], 16) > Long.parseLong(newest[1], 16))) {
                newest = firmware;
            }
        }
        if (newest == null) {
            throw new Refusal(2004, "no firmware for model " + model);
        }
        return newest;
    }

    private byte[] download(JsonObject request) throws Refusal {
        synchronized (this) {
            lock(request);
        }
        String fileName = text(request, "fileName");
        for (String[] firmware : firmwareCatalog()) {
            for (String part : firmware[4].split(",")) {
                if (part.equals(fileName)) {
                    try {
                        return Files.readAllBytes(dataDir.resolve("firmware").resolve(part));
                    } catch (IOException e) {
                        throw new Refusal(2004, "missing part " + part);
                    }
                }
            }
        }
        throw new Refusal(2004, "unknown part " + fileName);
    }

    private static String text(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
