// Stand-in for the app's back end, written for this project: the web API the app talks to
// (registration, events, config changes, uploads, experiments, client sync) and the compression
// proxy it hands out, both on the loopback address. Run it in-process (start/stop) or with main.
package com.meltelio.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * The back end's stand-in. Every URL is {@code <base>/<path>?<query>}, where the app adds v,
 * meltelio_app, [compression, network] and, after registration, pid to each query. Answers are
 * JSON with "status": 1 for success (0 for a refusal) and HTTP 200; a request it cannot read gets
 * 400, an unknown path 404. What it stores is kept in memory and read back with the getters.
 *
 * <pre>
 * POST android/v3/register      ?pid&amp;secret&amp;... body {"device_specs": {...}}
 *      -&gt; {"status", "friendly_name", "phost", "pport", "marauder_override_url"}
 * POST app/v2/notify_events     ?pid&amp;new=1, form data=&lt;JSON {"notifications": ["&lt;event JSON&gt;", ...], ...}&gt;
 * POST android/v3/marauder_events ?pid body {"app", "events": [{"name", "time", "extra", "experiment"}]}
 * POST android/v3/config_change ?pid body {"key", "value"}
 * POST android/v3/image_level   ?pid body {"level"}
 * POST android/v3/upload_log    ?pid body text;  upload_db ?pid&amp;package_name body zip
 * POST app/v2/table_sync        ?pid&amp;table_name body gzipped CSV, or base64 of deflated count + rows
 * GET  android/v3/experiments   ?pid[&amp;request_trigger] -&gt; {"status", "experiments": {...}}
 * POST android/v3/client_sync   ?pid&amp;last_sync_time body {"plugins": {name: {...}}}
 *      -&gt; {"status", "sync_time", "trips": {...}, "plugins": {name: [payload, ...]}}
 * </pre>
 */
public final class BackEndServer {
    public static final String REGISTER_PATH = "/android/v3/register";
    public static final String NOTIFY_EVENTS_PATH = "/app/v2/notify_events";
    public static final String MARAUDER_EVENTS_PATH = "/android/v3/marauder_events";
    public static final String CONFIG_CHANGE_PATH = "/android/v3/config_change";
    public static final String IMAGE_LEVEL_PATH = "/android/v3/image_level";
    public static final String UPLOAD_LOG_PATH = "/android/v3/upload_log";
    public static final String UPLOAD_DB_PATH = "/android/v3/upload_db";
    public static final String TABLE_SYNC_PATH = "/app/v2/table_sync";
    public static final String EXPERIMENTS_PATH = "/android/v3/experiments";
    public static final String CLIENT_SYNC_PATH = "/android/v3/client_sync";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Gson gson = new Gson();
    private static final int FRIENDLY_NAME_LENGTH = 6;

    private final Object lock = new Object();
    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    private final List<NotifiedEvent> notifiedEvents = new ArrayList<NotifiedEvent>();
    private final List<ReceivedEvent> receivedEvents = new ArrayList<ReceivedEvent>();
    private final List<ConfigChange> configChanges = new ArrayList<ConfigChange>();
    private final Map<String, Integer> imageLevels = new LinkedHashMap<String, Integer>();
    private final List<FileUpload> logUploads = new ArrayList<FileUpload>();
    private final List<FileUpload> databaseUploads = new ArrayList<FileUpload>();
    private final List<TableUpload> tableUploads = new ArrayList<TableUpload>();
    private final List<ExperimentRequest> experimentRequests = new ArrayList<ExperimentRequest>();
    /** pid -> plugin name -> payloads not yet delivered */
    private final Map<String, Map<String, List<JsonElement>>> pluginPayloads =
            new LinkedHashMap<String, Map<String, List<JsonElement>>>();
    private final ExperimentCatalog experiments = new ExperimentCatalog();
    private final SavingsLedger ledger = new SavingsLedger();
    private final CompressionProxy proxy = new CompressionProxy(ledger);

    private HttpServer server;
    private ExecutorService executor;

    /**
     * Starts the web API on the loopback address at port (0 picks one) and the compression proxy
     * on a free port.
     */
    public BackEndServer start(int port) throws IOException {
        return start(port, 0);
    }

    public synchronized BackEndServer start(int port, int proxyPort) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        proxy.start(proxyPort);
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            proxy.stop();
            throw e;
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "back-end-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        proxy.stop();
        server = null;
        executor = null;
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public int getProxyPort() {
        return proxy.getPort();
    }

    /**
     * The loopback host both servers listen on, as an address string.
     */
    public static String getHost() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * What the app's web API URL setting (sync_client.webapi.current_url) should hold.
     */
    public String getBaseUrl() {
        return "http://" + hostAndPort(getHost(), getPort());
    }

    // ---------------------------------------------------------------- what tests read and add

    public Device getDevice(String pid) {
        synchronized (lock) {
            return devices.get(pid);
        }
    }

    public List<Device> getDevices() {
        synchronized (lock) {
            return new ArrayList<Device>(devices.values());
        }
    }

    public List<NotifiedEvent> getNotifiedEvents(String pid) {
        synchronized (lock) {
            List<NotifiedEvent> result = new ArrayList<NotifiedEvent>();
            for (NotifiedEvent event : notifiedEvents) {
                if (event.pid.equals(pid)) {
                    result.add(event);
                }
            }
            return result;
        }
    }

    /**
     * The device's roaming trips as its notified events describe them.
     */
    public List<SavingsLedger.RoamingTrip> getRoamingTrips(String pid) {
        return SavingsLedger.roamingTrips(getNotifiedEvents(pid));
    }

    public List<ReceivedEvent> getReceivedEvents() {
        synchronized (lock) {
            return new ArrayList<ReceivedEvent>(receivedEvents);
        }
    }

    /**
     * Events of one device, in the order they arrived; a null name gives all of them.
     */
    public List<ReceivedEvent> getReceivedEvents(String pid, String name) {
        synchronized (lock) {
            List<ReceivedEvent> result = new ArrayList<ReceivedEvent>();
            for (ReceivedEvent event : receivedEvents) {
                if (pid.equals(event.pid) && (name == null || name.equals(event.name))) {
                    result.add(event);
                }
            }
            return result;
        }
    }

    public List<ConfigChange> getConfigChanges(String pid) {
        synchronized (lock) {
            List<ConfigChange> result = new ArrayList<ConfigChange>();
            for (ConfigChange change : configChanges) {
                if (change.pid.equals(pid)) {
                    result.add(change);
                }
            }
            return result;
        }
    }

    /**
     * The latest value of each setting the device reported.
     */
    public Map<String, Object> getConfig(String pid) {
        Map<String, Object> config = new LinkedHashMap<String, Object>();
        for (ConfigChange change : getConfigChanges(pid)) {
            config.put(change.key, change.value);
        }
        return config;
    }

    /**
     * The image level the device asked for last, or null.
     */
    public Integer getImageLevel(String pid) {
        synchronized (lock) {
            return imageLevels.get(pid);
        }
    }

    public List<FileUpload> getLogUploads(String pid) {
        return uploadsOf(logUploads, pid);
    }

    public List<FileUpload> getDatabaseUploads(String pid) {
        return uploadsOf(databaseUploads, pid);
    }

    private List<FileUpload> uploadsOf(List<FileUpload> uploads, String pid) {
        synchronized (lock) {
            List<FileUpload> result = new ArrayList<FileUpload>();
            for (FileUpload upload : uploads) {
                if (pid.equals(upload.pid)) {
                    result.add(upload);
                }
            }
            return result;
        }
    }

    public List<TableUpload> getTableUploads(String pid) {
        synchronized (lock) {
            List<TableUpload> result = new ArrayList<TableUpload>();
            for (TableUpload upload : tableUploads) {
                if (pid.equals(upload.pid)) {
                    result.add(upload);
                }
            }
            return result;
        }
    }

    public List<ExperimentRequest> getExperimentRequests() {
        synchronized (lock) {
            return new ArrayList<ExperimentRequest>(experimentRequests);
        }
    }

    /**
     * The experiments, their groups and the group each device is in.
     */
    public ExperimentCatalog getExperiments() {
        return experiments;
    }

    /**
     * Adds an experiment whose devices are spread over the groups, each group with its parameters.
     */
    public void addExperiment(String name, Map<String, Map<String, String>> paramsByGroup) {
        experiments.add(name, paramsByGroup);
    }

    /**
     * Adds an experiment with one group, so every device is in it.
     */
    public void addExperiment(String name, String group, Map<String, String> params) {
        experiments.add(name, Collections.singletonMap(group, params));
    }

    /**
     * What the compression proxy relayed, per device and app.
     */
    public SavingsLedger getLedger() {
        return ledger;
    }

    /**
     * Queues a payload for the device's plugin (for example "notification" with
     * {"title", "message", "id"}); it is handed out at the device's next client sync that names
     * the plugin. Text that is not JSON is sent as a JSON string.
     */
    public void addPluginPayload(String pid, String pluginName, String payload) {
        JsonElement element;
        try {
            element = new JsonParser().parse(payload);
        } catch (JsonParseException e) {
            element = new JsonPrimitive(payload);
        }
        synchronized (lock) {
            Map<String, List<JsonElement>> byPlugin = pluginPayloads.get(pid);
            if (byPlugin == null) {
                byPlugin = new LinkedHashMap<String, List<JsonElement>>();
                pluginPayloads.put(pid, byPlugin);
            }
            List<JsonElement> payloads = byPlugin.get(pluginName);
            if (payloads == null) {
                payloads = new ArrayList<JsonElement>();
                byPlugin.put(pluginName, payloads);
            }
            payloads.add(element);
        }
    }

    /**
     * Payloads still waiting for the device's plugin.
     */
    public List<String> getPendingPluginPayloads(String pid, String pluginName) {
        synchronized (lock) {
            List<String> result = new ArrayList<String>();
            Map<String, List<JsonElement>> byPlugin = pluginPayloads.get(pid);
            if (byPlugin != null && byPlugin.get(pluginName) != null) {
                for (JsonElement payload : byPlugin.get(pluginName)) {
                    result.add(payload.toString());
                }
            }
            return result;
        }
    }

    // ---------------------------------------------------------------- requests

    private static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            byte[] body = CompressionProxy.readAll(exchange.getRequestBody());
            JsonObject answer;
            if (path.endsWith(EXPERIMENTS_PATH)) {
                if (!method.equals("GET") && !method.equals("POST")) {
                    send(exchange, 405, error("use GET"));
                    return;
                }
                answer = experiments(query);
            } else if (!method.equals("POST")) {
                send(exchange, knownPath(path) ? 405 : 404, error("no such request: " + method + " " + path));
                return;
            } else if (path.endsWith(REGISTER_PATH)) {
                answer = register(exchange, path, query, body);
            } else if (path.endsWith(NOTIFY_EVENTS_PATH)) {
                answer = notifyEvents(query, body);
            } else if (path.endsWith(MARAUDER_EVENTS_PATH)) {
                answer = marauderEvents(query, body);
            } else if (path.endsWith(CONFIG_CHANGE_PATH)) {
                answer = configChange(query, body);
            } else if (path.endsWith(IMAGE_LEVEL_PATH)) {
                answer = imageLevel(query, body);
            } else if (path.endsWith(UPLOAD_LOG_PATH)) {
                answer = upload(logUploads, query, null, exchange, body);
            } else if (path.endsWith(UPLOAD_DB_PATH)) {
                answer = upload(databaseUploads, query, required(query, "package_name"), exchange, body);
            } else if (path.endsWith(TABLE_SYNC_PATH)) {
                answer = tableSync(exchange, query, body);
            } else if (path.endsWith(CLIENT_SYNC_PATH)) {
                answer = clientSync(query, body);
            } else {
                send(exchange, 404, error("no such request: " + path));
                return;
            }
            send(exchange, 200, answer);
        } catch (BadRequest | JsonParseException | IllegalStateException | NumberFormatException
                | ClassCastException | UnsupportedOperationException e) {
            send(exchange, 400, error(e.getMessage()));
        } catch (IOException e) {
            send(exchange, 400, error("unreadable body: " + e));
        } catch (RuntimeException e) {
            send(exchange, 500, error(e.toString()));
        }
    }

    private static boolean knownPath(String path) {
        for (String known : new String[] {REGISTER_PATH, NOTIFY_EVENTS_PATH, MARAUDER_EVENTS_PATH,
                CONFIG_CHANGE_PATH, IMAGE_LEVEL_PATH, UPLOAD_LOG_PATH, UPLOAD_DB_PATH, TABLE_SYNC_PATH,
                CLIENT_SYNC_PATH}) {
            if (path.endsWith(known)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the device under the pid it chose and gives it a friendly name (kept across
     * registrations). A pid already registered with another secret is refused.
     */
    private JsonObject register(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws BadRequest {
        String pid = required(query, "pid");
        String secret = required(query, "secret");
        JsonObject specsJson = parseObject(body).getAsJsonObject("device_specs");
        if (specsJson == null) {
            throw new BadRequest("no device_specs");
        }
        Map<String, String> specs = new LinkedHashMap<String, String>();
        for (Map.Entry<String, JsonElement> spec : specsJson.entrySet()) {
            specs.put(spec.getKey(), spec.getValue().isJsonNull() ? null : spec.getValue().getAsString());
        }
        Map<String, String> params = new LinkedHashMap<String, String>(query);
        params.remove("secret");

        Device device;
        synchronized (lock) {
            device = devices.get(pid);
            if (device != null && !device.secret.equals(secret)) {
                JsonObject refusal = new JsonObject();
                refusal.addProperty("status", 0);
                refusal.addProperty("error", "pid taken");
                return refusal;
            }
            if (device == null) {
                device = new Device(pid, secret, chooseFriendlyName(pid));
                devices.put(pid, device);
            }
            device.registered(specs, params, System.currentTimeMillis());
        }

        // The device reached this server through the Host it named, so the proxy and the event
        // endpoint are given under that host too.
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        String hostAndPort = hostHeader != null && !hostHeader.isEmpty() ? hostHeader : hostAndPort(getHost(), getPort());
        String prefix = path.substring(0, path.length() - REGISTER_PATH.length());
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.addProperty("friendly_name", device.friendlyName);
        answer.addProperty("phost", hostOf(hostAndPort));
        answer.addProperty("pport", proxy.getPort());
        answer.addProperty("marauder_override_url", "http://" + hostAndPort + prefix + MARAUDER_EVENTS_PATH);
        return answer;
    }

    /**
     * Six lower-case letters, consonant and vowel in turn, from a hash of the pid; another try
     * with a counter while the name is taken. Called with the lock held.
     */
    private String chooseFriendlyName(String pid) {
        String consonants = "bcdfghjklmnprstvz";
        String vowels = "aeiou";
        for (int attempt = 0; ; attempt++) {
            byte[] hash = sha256(pid + "#" + attempt);
            StringBuilder name = new StringBuilder();
            for (int i = 0; i < FRIENDLY_NAME_LENGTH; i++) {
                String letters = i % 2 == 0 ? consonants : vowels;
                name.append(letters.charAt((hash[i] & 0xff) % letters.length()));
            }
            boolean taken = false;
            for (Device other : devices.values()) {
                if (other.friendlyName.equals(name.toString())) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                return name.toString();
            }
        }
    }

    /**
     * Each notification is a JSON string (or object) {"event", "id", "event_time", "udid",
     * "extras"}; one already stored is not stored twice.
     */
    private JsonObject notifyEvents(Map<String, String> query, byte[] body) throws BadRequest {
        String pid = required(query, "pid");
        String data = parseForm(new String(body, UTF8)).get("data");
        if (data == null) {
            throw new BadRequest("no data field");
        }
        JsonElement notifications = parseObject(data.getBytes(UTF8)).get("notifications");
        if (notifications == null || !notifications.isJsonArray()) {
            throw new BadRequest("no notifications");
        }
        List<NotifiedEvent> events = new ArrayList<NotifiedEvent>();
        for (JsonElement notification : notifications.getAsJsonArray()) {
            JsonObject event = notification.isJsonPrimitive()
                    ? parseObject(notification.getAsString().getBytes(UTF8))
                    : notification.getAsJsonObject();
            events.add(new NotifiedEvent(pid,
                    requiredMember(event, "event").getAsInt(),
                    requiredMember(event, "id").getAsInt(),
                    requiredMember(event, "event_time").getAsLong(),
                    event.has("udid") && !event.get("udid").isJsonNull() ? event.get("udid").getAsString() : null,
                    toMap(event.get("extras"))));
        }
        synchronized (lock) {
            for (NotifiedEvent event : events) {
                boolean known = false;
                for (NotifiedEvent stored : notifiedEvents) {
                    if (stored.sameAs(event)) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    notifiedEvents.add(event);
                }
            }
        }
        return ok();
    }

    private JsonObject marauderEvents(Map<String, String> query, byte[] body) throws BadRequest {
        String pid = query.get("pid");
        JsonObject batch = parseObject(body);
        String app = batch.has("app") && !batch.get("app").isJsonNull() ? batch.get("app").getAsString() : null;
        JsonElement eventsJson = batch.get("events");
        if (eventsJson == null || !eventsJson.isJsonArray()) {
            throw new BadRequest("no events");
        }
        List<ReceivedEvent> events = new ArrayList<ReceivedEvent>();
        for (JsonElement element : eventsJson.getAsJsonArray()) {
            JsonObject event = element.getAsJsonObject();
            events.add(new ReceivedEvent(pid, app,
                    requiredMember(event, "name").getAsString(),
                    requiredMember(event, "time").getAsLong(),
                    toMap(event.get("extra")),
                    event.has("experiment") && event.get("experiment").getAsBoolean()));
        }
        synchronized (lock) {
            receivedEvents.addAll(events);
        }
        return ok();
    }

    private JsonObject configChange(Map<String, String> query, byte[] body) throws BadRequest {
        String pid = required(query, "pid");
        JsonObject change = parseObject(body);
        String key = requiredMember(change, "key").getAsString();
        Object value = gson.fromJson(change.get("value"), Object.class);
        synchronized (lock) {
            configChanges.add(new ConfigChange(pid, key, value, System.currentTimeMillis()));
        }
        return ok();
    }

    private JsonObject imageLevel(Map<String, String> query, byte[] body) throws BadRequest {
        String pid = required(query, "pid");
        int level = requiredMember(parseObject(body), "level").getAsInt();
        synchronized (lock) {
            imageLevels.put(pid, level);
        }
        return ok();
    }

    private JsonObject upload(List<FileUpload> uploads, Map<String, String> query, String packageName,
                              HttpExchange exchange, byte[] body) throws BadRequest {
        String pid = required(query, "pid");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        synchronized (lock) {
            uploads.add(new FileUpload(pid, packageName, contentType, body));
        }
        return ok();
    }

    /**
     * text/csv: the body is gzipped CSV (plain CSV is taken too), one row a line. Otherwise base64
     * (Content-Transfer-Encoding) of a deflated stream: a big-endian int row count, then the rows.
     */
    private JsonObject tableSync(HttpExchange exchange, Map<String, String> query, byte[] body) throws BadRequest, IOException {
        String pid = required(query, "pid");
        String table = required(query, "table_name");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        TableUpload upload;
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("text/csv")) {
            byte[] csv = body.length >= 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b
                    ? CompressionProxy.readAll(new GZIPInputStream(new ByteArrayInputStream(body)))
                    : body;
            upload = new TableUpload(pid, table, parseCsv(new String(csv, UTF8)));
        } else {
            byte[] deflated = body;
            String transferEncoding = exchange.getRequestHeaders().getFirst("Content-Transfer-Encoding");
            if (transferEncoding != null && transferEncoding.equalsIgnoreCase("base64")) {
                try {
                    deflated = Base64.getDecoder().decode(body);
                } catch (IllegalArgumentException e) {
                    throw new BadRequest("bad base64: " + e.getMessage());
                }
            }
            byte[] inflated = CompressionProxy.readAll(new InflaterInputStream(new ByteArrayInputStream(deflated)));
            DataInputStream rows = new DataInputStream(new ByteArrayInputStream(inflated));
            int count = rows.readInt();
            upload = new TableUpload(pid, table, count, CompressionProxy.readAll(rows));
        }
        synchronized (lock) {
            tableUploads.add(upload);
        }
        return ok();
    }

    private JsonObject experiments(Map<String, String> query) throws BadRequest {
        String pid = required(query, "pid");
        synchronized (lock) {
            experimentRequests.add(new ExperimentRequest(pid, query.get("request_trigger"), System.currentTimeMillis()));
        }
        JsonObject answer = ok();
        answer.add("experiments", experiments.experimentsFor(pid));
        return answer;
    }

    /**
     * The savings the proxy counted for the device after last_sync_time, up to sync_time, which
     * the device sends as its next last_sync_time; and the payloads held for the plugins the body
     * names, which are then dropped.
     */
    private JsonObject clientSync(Map<String, String> query, byte[] body) throws BadRequest {
        String pid = required(query, "pid");
        long lastSyncTime = Long.parseLong(required(query, "last_sync_time"));
        List<String> pluginNames = new ArrayList<String>();
        if (body.length > 0) {
            JsonElement plugins = parseObject(body).get("plugins");
            if (plugins != null && plugins.isJsonObject()) {
                for (Map.Entry<String, JsonElement> plugin : plugins.getAsJsonObject().entrySet()) {
                    pluginNames.add(plugin.getKey());
                }
            }
        }

        long syncTime = ledger.cut();
        Device device = getDevice(pid);
        JsonObject trips = SavingsLedger.tripsJson(
                ledger.getTransfers(pid, lastSyncTime, syncTime),
                getRoamingTrips(pid),
                device == null ? TimeZone.getDefault() : device.getTimeZone());

        JsonObject payloads = new JsonObject();
        synchronized (lock) {
            Map<String, List<JsonElement>> byPlugin = pluginPayloads.get(pid);
            for (String name : pluginNames) {
                JsonArray array = new JsonArray();
                List<JsonElement> held = byPlugin == null ? null : byPlugin.remove(name);
                if (held != null) {
                    for (JsonElement payload : held) {
                        array.add(payload);
                    }
                }
                payloads.add(name, array);
            }
        }

        JsonObject answer = ok();
        answer.addProperty("sync_time", syncTime);
        answer.add("trips", trips);
        answer.add("plugins", payloads);
        return answer;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.addProperty("error", String.valueOf(message));
        return answer;
    }

    private static void send(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String required(Map<String, String> query, String name) throws BadRequest {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw new BadRequest("missing " + name);
        }
        return value;
    }

    private static JsonElement requiredMember(JsonObject object, String name) throws BadRequest {
        JsonElement value = object.get(name);
        if (value == null || value.isJsonNull()) {
            throw new BadRequest("missing " + name);
        }
        return value;
    }

    private static JsonObject parseObject(byte[] json) throws BadRequest {
        JsonElement element = new JsonParser().parse(new InputStreamReader(new ByteArrayInputStream(json), UTF8));
        if (!element.isJsonObject()) {
            throw new BadRequest("not a JSON object");
        }
        return element.getAsJsonObject();
    }

    /**
     * A JSON object as plain Java values; null or a non-object gives an empty map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return new LinkedHashMap<String, Object>();
        }
        return gson.fromJson(element, LinkedHashMap.class);
    }

    /**
     * The first value of each parameter, decoded.
     */
    static Map<String, String> parseQuery(String rawQuery) {
        return parseForm(rawQuery == null ? "" : rawQuery);
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = decode(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
            if (!result.containsKey(name)) {
                result.put(name, value);
            }
        }
        return result;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Rows of comma-separated fields; a field may be quoted ("a ""b"", c"). Blank lines are
     * skipped.
     */
    static List<List<String>> parseCsv(String csv) {
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> row = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean fieldStarted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                fieldStarted = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
                fieldStarted = true;
            } else if (c == '\n' || c == '\r') {
                if (fieldStarted || field.length() > 0 || !row.isEmpty()) {
                    row.add(field.toString());
                    rows.add(row);
                }
                row = new ArrayList<String>();
                field.setLength(0);
                fieldStarted = false;
            } else {
                field.append(c);
                fieldStarted = true;
            }
        }
        if (fieldStarted || field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }

    private static String hostAndPort(String host, int port) {
        return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
    }

    /**
     * The host of "host:port" or "[v6]:port", without brackets.
     */
    private static String hostOf(String hostAndPort) {
        if (hostAndPort.startsWith("[")) {
            return hostAndPort.substring(1, hostAndPort.indexOf(']'));
        }
        int colon = hostAndPort.lastIndexOf(':');
        return colon < 0 ? hostAndPort : hostAndPort.substring(0, colon);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * java BackEndServer PORT [PROXY_PORT]: runs until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: BackEndServer PORT [PROXY_PORT]");
            System.exit(2);
        }
        final BackEndServer server = new BackEndServer().start(
                Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("web API at " + server.getBaseUrl() + ", compression proxy at "
                + hostAndPort(getHost(), server.getProxyPort()));
    }
}
