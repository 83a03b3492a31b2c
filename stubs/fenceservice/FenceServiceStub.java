// Stand-in for the two servers the SDK calls (NetworkModule): the fence service and the LTP server.
// A localhost server whose answers come from the requests it gets and from its fences.json.
package fenceservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FenceServiceStub {
    private static final double METRES_PER_DEGREE = 111320.0;
    private static final Pattern INSTALL_PATH = Pattern.compile("/install/(\\d+)");

    private final int requestedPort;
    private final GeometryFactory geometryFactory = new GeometryFactory();
    private final JsonObject account;
    private final JsonObject layers;
    private final List<Fence> fences = new ArrayList<>();
    private final Map<Long, JsonObject> installs = new HashMap<>();
    private final Map<Long, Point> lastPositions = new HashMap<>();
    private final List<JsonObject> errorReports = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private long nextInstallId = 1;
    private long nextObservationId = 1;
    private HttpServer server;

    private record Fence(long id, String name, Polygon polygon) {
    }

    public FenceServiceStub(int port) {
        requestedPort = port;
        JsonObject data = JsonParser.parseString(readData()).getAsJsonObject();
        account = data.getAsJsonObject("account");
        layers = data.getAsJsonObject("layers");
        for (String layer : layers.keySet()) {
            for (JsonElement element : layers.getAsJsonObject(layer).getAsJsonArray("features")) {
                JsonObject feature = element.getAsJsonObject();
                JsonObject properties = feature.getAsJsonObject("properties");
                JsonArray ring = feature.getAsJsonObject("geometry").getAsJsonArray("coordinates").get(0).getAsJsonArray();
                Coordinate[] coordinates = new Coordinate[ring.size()];
                for (int i = 0; i < ring.size(); i++) {
                    JsonArray point = ring.get(i).getAsJsonArray();
                    coordinates[i] = new Coordinate(point.get(0).getAsDouble(), point.get(1).getAsDouble());
                }
                fences.add(new Fence(properties.get("id").getAsLong(), properties.get("fence_id").getAsString(),
                        geometryFactory.createPolygon(coordinates)));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        FenceServiceStub stub = new FenceServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        stub.start();
        System.out.println(stub.baseUrl());
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int errorReportCount() {
        return errorReports.size();
    }

    public synchronized String instanceIdOf(long installId) {
        JsonObject device = installs.get(installId);
        return device == null ? null : text(device, "messagingInstanceId");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (RuntimeException e) {
            // Malformed JSON, a missing field or a bad number in the request.
            send(exchange, 400, null);
        }
    }

    private synchronized void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        Matcher installPath = INSTALL_PATH.matcher(path);
        if (method.equals("POST") && path.equals("/install")) {
            install(exchange);
        } else if (method.equals("PUT") && installPath.matches()) {
            updateInstanceId(exchange, Long.parseLong(installPath.group(1)));
        } else if (method.equals("GET") && path.equals("/install/location")) {
            locations(exchange);
        } else if (method.equals("POST") && path.equals("/observation")) {
            observation(exchange);
        } else if (method.equals("POST") && path.equals("/install/error")) {
            errorReports.add(body(exchange));
            send(exchange, 200, new JsonObject());
        } else if (method.equals("POST") && path.equals("/api/auth/login")) {
            login(exchange);
        } else if (method.equals("GET") && path.equals("/api/collider/solbedex/test_project")) {
            boolean known = tokens.contains(exchange.getRequestHeaders().getFirst("Authorization"));
            send(exchange, known ? 200 : 401, known ? layers : null);
        } else {
            send(exchange, 404, null);
        }
    }

    private void install(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        if (text(request, "appKey").isEmpty()) {
            send(exchange, 400, null);
            return;
        }
        long id = nextInstallId++;
        installs.put(id, request);
        send(exchange, 200, idObject(id));
    }

    private void updateInstanceId(HttpExchange exchange, long id) throws IOException {
        JsonObject request = body(exchange);
        JsonObject device = installs.get(id);
        if (device == null) {
            send(exchange, 404, null);
            return;
        }
        for (String key : request.keySet()) {
            device.add(key, request.get(key));
        }
        send(exchange, 200, idObject(id));
    }

    private void locations(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        long install = Long.parseLong(query.get("install"));
        if (!installs.containsKey(install)) {
            send(exchange, 404, null);
            return;
        }
        double latitude = Double.parseDouble(query.get("lat"));
        double longitude = Double.parseDouble(query.get("long"));
        double radius = Double.parseDouble(query.get("radius"));
        Point last = lastPositions.get(install);
        JsonArray answer = new JsonArray();
        for (Fence fence : fences) {
            if (metresTo(fence.polygon(), latitude, longitude) <= radius) {
                answer.add(locationResponse(fence, last != null && fence.polygon().contains(last)));
            }
        }
        send(exchange, 200, answer);
    }

    private void observation(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        long install = request.get("install").getAsLong();
        if (!installs.containsKey(install)) {
            send(exchange, 404, null);
            return;
        }
        JsonObject gps = request.getAsJsonObject("gps");
        Point now = geometryFactory.createPoint(
                new Coordinate(gps.get("longitude").getAsDouble(), gps.get("latitude").getAsDouble()));
        Point before = lastPositions.put(install, now);
        JsonArray events = new JsonArray();
        for (Fence fence : fences) {
            boolean wasInside = before != null && fence.polygon().contains(before);
            boolean isInside = fence.polygon().contains(now);
            if (isInside != wasInside) {
                // No proximity key: the SDK reads a proximity as a beacon event.
                JsonObject event = new JsonObject();
                event.addProperty("location_id", fence.id());
                event.addProperty("event_type", isInside ? "entry" : "exit");
                event.add("data", new JsonObject());
                events.add(event);
            }
        }
        JsonObject answer = idObject(nextObservationId++);
        answer.add("events", events);
        send(exchange, 200, answer);
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        if (!text(request, "login").equals(text(account, "login"))
                || !text(request, "password").equals(text(account, "password"))) {
            send(exchange, 401, null);
            return;
        }
        String token = "Bearer " + UUID.randomUUID();
        tokens.add(token);
        exchange.getResponseHeaders().set("Authorization", token);
        send(exchange, 200, null);
    }

    private JsonObject locationResponse(Fence fence, boolean inside) {
        JsonObject location = idObject(fence.id());
        location.addProperty("name", fence.name());
        location.addProperty("type", "polygon");
        location.addProperty("location", fence.polygon().toText());
        location.addProperty("radius", 0);
        location.addProperty("major", 0);
        location.addProperty("minor", 0);
        location.addProperty("_proximity", "");
        location.addProperty("time_zone_id", "UTC");
        JsonArray events = new JsonArray();
        String[] types = {"entry", "exit"};
        for (int i = 0; i < types.length; i++) {
            JsonObject event = idObject(fence.id() * 10 + i + 1);
            event.addProperty("type", types[i]);
            event.addProperty("dwell_window", 20);
            event.addProperty("cooldown_period", 20);
            event.addProperty("cooldown_current", -1);
            events.add(event);
        }
        location.add("events", events);
        location.addProperty("_inside", inside);
        location.addProperty("_dwelled_seconds", 0);
        return location;
    }

    // Distance in metres from the point to the polygon (0 inside), in a flat frame centred on the point.
    private static double metresTo(Polygon polygon, double latitude, double longitude) {
        Geometry local = (Geometry) polygon.clone();
        double metresPerLongitude = METRES_PER_DEGREE * Math.cos(Math.toRadians(latitude));
        local.apply((CoordinateFilter) c -> {
            c.x = (c.x - longitude) * metresPerLongitude;
            c.y = (c.y - latitude) * METRES_PER_DEGREE;
        });
        local.geometryChanged();
        return local.distance(local.getFactory().createPoint(new Coordinate(0, 0)));
    }

    private static JsonObject idObject(long id) {
        JsonObject object = new JsonObject();
        object.addProperty("id", id);
        return object;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        if (json != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private static String readData() {
        try (InputStream in = FenceServiceStub.class.getResourceAsStream("/fenceservice/fences.json")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return Files.readString(Paths.get("stubs/fenceservice/fences.json"));
        } catch (IOException e) {
            throw new IllegalStateException("fence data not found", e);
        }
    }
}
