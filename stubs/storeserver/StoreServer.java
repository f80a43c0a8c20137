// A stand-in replacement of the store's connector script for local runs and tests: answers the app's call_function requests on 127.0.0.1 from store.json.
package storeserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The store server the app talks to, on 127.0.0.1 only. Every answer is computed from the data
 * loaded from the class path resource storeserver/store.json; changes stay in memory while the
 * server runs. It answers at any path ending in index.php or mobile-bridge.php, for GET, form POST
 * and multipart POST, with the function named by call_function or by the task parameter.
 */
public class StoreServer {

    /**
     * The one stamp format of every date field in the data and of every stamp the server writes.
     * inRange, stats and shiftDates all parse with it, so a stored date in another form throws
     * while a request runs, and handle answers it with a 500.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The day the dates of store.json are written for. */
    private static final LocalDate DATA_DAY = LocalDate.of(2026, 12, 16);
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * The greedy ".*\." runs to the last dot, so replaceFirst keeps only the last segment of the
     * task parameter: "connector.get_orders" becomes "get_orders", and "a.b.c" becomes "c".
     */
    private static final Pattern TASK_PREFIX = Pattern.compile(".*\\.");

    private final HttpServer http;
    private final ExecutorService executor;
    /**
     * The whole parsed store.json. Every list lives here, and handlers change its objects in
     * place, so edits show in later answers until the server stops but are never written back to
     * the resource.
     */
    private final JsonObject data;
    /**
     * The "store" object of the data: login, password, titles, cart_type, module_version and the
     * default currency code.
     */
    private final JsonObject store;
    /**
     * The system property storeserver.cart, when set, wins over the data's cart_type. Only
     * productToEdit branches on it, to pick one of its three edit forms.
     */
    private final String cartType;
    /**
     * Keys are added by hello and never removed, so a key stays valid until the server stops.
     */
    private final Set<String> sessionKeys = ConcurrentHashMap.newKeySet();
    /**
     * Files from multipart requests, keyed by the id nextImageId gave them. It is a plain HashMap,
     * so it is read and written only while holding this object's lock.
     */
    private final Map<Long, Upload> uploads = new HashMap<>();
    /**
     * Keyed by "registration_id/app_connection_id", the form both pushSettings methods and
     * deletePushConfig use; a second save under the same pair replaces the first.
     */
    private final Map<String, JsonObject> pushSettings = new LinkedHashMap<>();
    /**
     * Only the session keys made in hello come from this generator.
     */
    private final SecureRandom random = new SecureRandom();

    /** A file sent in a multipart request. */
    private static class Upload {
        final String fileName;
        /**
         * The part's own Content-Type, or application/octet-stream when it has none; handle sends
         * it back unchanged as the type of /img or /file answers.
         */
        final String type;
        final byte[] bytes;

        Upload(String fileName, String type, byte[] bytes) {
            this.fileName = fileName;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** One request: its parameters, files, the address it came to and the currency it asks for. */
    private static class Call {
        final Map<String, String> p;
        final Map<String, Upload> files;
        final String base;
        /**
         * Set by answer before any handler runs. When neither the requested nor the store's
         * default currency code is listed it stays null; s and n then give "" and 0, so money
         * yields "0.00" with no symbol.
         */
        JsonObject cur;

        Call(Map<String, String> p, Map<String, Upload> files, String base) {
            this.p = p;
            this.files = files;
            this.base = base;
        }

        /**
         * An absent parameter reads as "", so handlers test isEmpty or equals rather than null.
         */
        String get(String name) {
            String value = p.get(name);
            return value == null ? "" : value;
        }

        /**
         * The value is trimmed before parsing: " 3 " gives 3, while an absent, empty or
         * non-numeric value such as "abc" gives the fallback.
         */
        int num(String name, int fallback) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /**
     * The steps run in this order: load the data, shift its dates, read store and the cart type,
     * then bind and start. http.start comes last, so no request reaches handle before every field
     * is set.
     */
    private StoreServer(int port) throws IOException {
        InputStream in = StoreServer.class.getClassLoader().getResourceAsStream("storeserver/store.json");
        if (in == null) {
            throw new IOException("storeserver/store.json is not on the class path");
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        // Every stamp moves by the whole days from DATA_DAY to today: if today is 10 days after
        // it, "… 10:00:00" on any day becomes the same time 10 days later, keeping the gaps
        // between records.
        shiftDates(data, ChronoUnit.DAYS.between(DATA_DAY, LocalDate.now()));
        store = data.getAsJsonObject("store");
        cartType = System.getProperty("storeserver.cart", s(store, "cart_type"));
        // The address is given as raw loopback bytes, so the server accepts connections only on
        // 127.0.0.1. A backlog of 0 lets the system choose the queue length, and port 0 binds a
        // free port.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        // Four worker threads may run handle at once; as daemon threads they do not by themselves
        // keep the JVM running.
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "storeserver");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        // A single context at "/" sends every path to handle, which does its own routing by the
        // end of the path.
        http.createContext("/", this::handle);
        http.start();
    }

    /** Moves every "yyyy-MM-dd HH:mm:ss" stamp of the data by the days since DATA_DAY, so that the store stays recent. */
    private static void shiftDates(JsonElement element, long days) {
        // Walks the JSON tree depth first. A stamp string is replaced in its array slot or map
        // entry; any other element is descended into, and primitives that are not stamps stay as
        // they are.
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (isStamp(array.get(i))) {
                    array.set(i, new JsonPrimitive(LocalDateTime.parse(array.get(i).getAsString(), STAMP).plusDays(days).format(STAMP)));
                } else {
                    shiftDates(array.get(i), days);
                }
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (isStamp(entry.getValue())) {
                    // Gson's JsonObject entry set lets setValue write through to the object, so
                    // the map is changed in place while it is iterated without adding or removing
                    // keys.
                    entry.setValue(new JsonPrimitive(LocalDateTime.parse(entry.getValue().getAsString(), STAMP).plusDays(days).format(STAMP)));
                } else {
                    shiftDates(entry.getValue(), days);
                }
            }
        }
    }

    private static boolean isStamp(JsonElement element) {
        // String.matches needs the whole value to fit. A value that fits the pattern but is no
        // real date, such as month 13, makes LocalDateTime.parse throw, and then start fails.
        return element.isJsonPrimitive() && element.getAsString().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    }

    /** Starts a server on 127.0.0.1 at the port (0 picks a free one) with the data loaded afresh. */
    public static StoreServer start(int port) throws IOException {
        // Each call loads store.json again, so two servers started in one JVM share no data.
        return new StoreServer(port);
    }

    public void stop() {
        // A delay of 0 closes the listener without waiting for exchanges in progress; shutdownNow
        // then interrupts the worker threads.
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        // The port actually bound, which is the way to learn the free port picked when start was
        // given 0.
        return http.getAddress().getPort();
    }

    /** The push settings the app sent for this device and connection, or null when it sent none or deleted them. */
    public JsonObject pushSettings(String registrationId, int connectionId) {
        // Looks up the same "registration/connection" key pushSettings(Call) writes: registration
        // "abc" and connection 2 give "abc/2".
        return pushSettings.get(registrationId + "/" + connectionId);
    }

    public static void main(String[] args) throws IOException {
        // The port comes from the system property storeserver.port, 8089 when it is unset.
        StoreServer server = start(Integer.getInteger("storeserver.port", 8089));
        System.out.println("Store server at http://127.0.0.1:" + server.port() + "/  (login "
                + s(server.store, "login") + ", password " + s(server.store, "password") + ", cart " + server.cartType + ")");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            // getPath leaves out the query, so routing uses the path alone.
            String path = ex.getRequestURI().getPath();
            Map<String, Upload> files = new HashMap<>();
            // Parameters are read before routing, so the request body is consumed for every
            // request, including image and tracking requests.
            Map<String, String> params = readParams(ex, files);
            String host = ex.getRequestHeaders().getFirst("Host");
            // Without a Host header the base falls back to the loopback address and the bound
            // port.
            Call c = new Call(params, files, "http://" + (host != null ? host : "127.0.0.1:" + port()));
            // Matches "/any/img/1003.png" or "/file/1004": group 1 tells image from file, group 2
            // is the id, and ".png" is optional. An id too long for a long makes parseLong throw,
            // which ends in a 500.
            Matcher image = Pattern.compile(".*/(img|file)/(\\d+)(\\.png)?").matcher(path);
            if (image.matches()) {
                long id = Long.parseLong(image.group(2));
                Upload upload;
                // uploads is a plain HashMap that saveProduct changes inside answer under this
                // same lock.
                synchronized (this) {
                    upload = uploads.get(id);
                }
                // An uploaded file wins; an /img id with no upload gets a generated PNG, so every
                // image id in the data has a picture, while a /file id with no upload is a 404.
                if (upload != null) {
                    send(ex, 200, upload.type, upload.bytes);
                } else if (image.group(1).equals("img")) {
                    send(ex, 200, "image/png", png(id));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.matches(".*/track/[^/]+")) {
                String html;
                // trackingPage reads the orders that orderAction changes, so it takes the same
                // lock as answer.
                synchronized (this) {
                    html = trackingPage(path.substring(path.lastIndexOf('/') + 1));
                }
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/index.php") || path.endsWith("/mobile-bridge.php")) {
                Object answer;
                // The whole call runs under the lock. Handlers read and change the shared data, so
                // connector calls run one at a time although four threads serve requests.
                synchronized (this) {
                    answer = answer(c);
                }
                // Only orderPdf returns bytes; every other result, errors included, is a JSON
                // element.
                if (answer instanceof byte[]) {
                    // The file name is built from the order_id parameter as it was sent.
                    ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"order_" + c.get("order_id") + ".pdf\"");
                    send(ex, 200, "application/pdf", (byte[]) answer);
                } else {
                    send(ex, 200, "application/json; charset=utf-8", GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact body length goes in the headers. For a length of 0 the JDK server uses chunked
        // encoding, which still ends properly here because nothing is written.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query and body parameters. The app escapes "|" and spaces itself before its HTTP client encodes the values again, so those escapes are undone once more. */
    private static Map<String, String> readParams(HttpExchange ex, Map<String, Upload> files) throws IOException {
        Map<String, String> params = new HashMap<>();
        // The raw query is taken so that readForm decodes each name and value exactly once.
        readForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            // The boundary is cut from the header with any quotes removed: "multipart/form-data;
            // boundary=\"XyZ\"" gives XyZ.
            readMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), params, files);
        } else if (body.length > 0) {
            // Any other non-empty body is read as a URL-encoded form. Body values are put after
            // query values, so a body parameter overrides a query parameter with the same name.
            readForm(new String(body, StandardCharsets.UTF_8), params);
        }
        // This second pass covers every value, multipart fields too. Traced: the app sends
        // "a%2520b", URLDecoder gives "a%20b", and this line turns it into "a b".
        params.replaceAll((k, v) -> v.replace("%20", " ").replace("%7C", "|").replace("%7c", "|"));
        return params;
    }

    private static void readForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // A pair without "=" gets the value "", so "x&y=1" gives x="" and y="1"; a later pair with
        // the same name replaces an earlier one.
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            // URLDecoder also turns '+' into a space. A broken escape such as "%zz" throws
            // IllegalArgumentException, and then the text is kept undecoded.
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return text;
        }
    }

    private static void readMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, Upload> files) {
        // ISO-8859-1 maps each char to one byte, so the delimiter matches the raw body bytes
        // exactly.
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            // Skips the delimiter and the two bytes after it (CRLF after a part delimiter, "--"
            // after the closing one).
            int start = pos + delimiter.length + 2;
            // After the last part pos sits on the closing "--boundary--"; no later delimiter
            // exists, next is -1 and the loop ends.
            int next = indexOf(body, delimiter, start);
            int split = indexOf(body, headerEnd, start);
            // Stops on a body with no further delimiter, or when the blank line ending the headers
            // lies past the next delimiter.
            if (next < 0 || split < 0 || split > next) {
                break;
            }
            String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
            // Content runs from after the blank line to just before the CRLF that precedes the
            // next delimiter. The max keeps the range from going negative when a part's content is
            // shorter than that CRLF.
            byte[] content = Arrays.copyOfRange(body, split + 4, Math.max(split + 4, next - 2));
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            // A part with both name and filename is a file; one with only a name is a text field
            // read as UTF-8; a part without a name is skipped. A repeated name keeps the last
            // part.
            if (name != null && fileName != null) {
                // Each part's own Content-Type header, found regardless of case.
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                files.put(name, new Upload(fileName, type.find() ? type.group(1).trim() : "application/octet-stream", content));
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerValue(String headers, String attribute) {
        // Only quoted values are found. The name must follow the start, a ';' or whitespace, so
        // looking up "name" does not hit the "name" inside filename="…"; an unquoted name=x is not
        // found and gives null.
        Matcher m = Pattern.compile("(?:^|[;\\s])" + attribute + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /**
     * A plain byte-by-byte search, so multipart parsing takes time of body length times delimiter
     * length; a negative start is treated as 0, and -1 means not found.
     */
    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- access and dispatch

    private Object answer(Call c) {
        // call_function takes precedence; task is used only when call_function is absent.
        String function = c.p.get("call_function");
        String task = c.p.get("task");
        // A task still holding a '%' is not used, so the function stays null, is switched on as ""
        // and answers old_module once the access check passes.
        if (function == null && task != null && !task.contains("%")) {
            function = TASK_PREFIX.matcher(task).replaceFirst("");
        }
        // A request carrying a hash is judged by the hash, otherwise by the session key.
        String hash = c.get("hash");
        String key = c.get("key");
        // The expected value is the hex MD5 of the login followed by the hex MD5 of the password,
        // compared regardless of case. Access is checked before the function is looked up, so a
        // bad key is reported even for an unknown function.
        if (!hash.isEmpty()) {
            if (!hash.equalsIgnoreCase(md5(s(store, "login") + md5(s(store, "password"))))) {
                return error("auth_error");
            }
            // Clearing the key makes hello issue a new session key for a hash-authenticated
            // get_version or test_config; no other handler reads the key.
            key = "";
        } else if (key.isEmpty()) {
            return error("auth_error");
        } else if (!sessionKeys.contains(key)) {
            return error("bad_session_key");
        }
        // Resolved once here; every amount in the answer is formatted with this currency's rate
        // and symbol.
        c.cur = currency(c.get("currency_code"));
        switch (function == null ? "" : function) {
            case "get_version":
                return hello(c, key, false);
            case "test_config":
                return hello(c, key, true);
            case "get_store_title":
                return obj("title", s(store, "title"), "test", 1);
            case "get_currencies":
                return currencies();
            case "get_orders_statuses":
                return statuses();
            case "get_store_stats":
                return stats(c);
            case "get_orders":
                return orders(c);
            case "get_orders_info":
                return orderInfo(c);
            case "get_order_product_list_pickup":
                return pickupList(c);
            case "set_order_action":
                return orderAction(c);
            case "get_order_pdf":
                return orderPdf(c);
            case "get_customers":
                return customers(c);
            case "get_customers_info":
                return customerInfo(c);
            case "find_customer":
                return findCustomer(c);
            case "search_products":
                return searchProducts(c);
            case "search_products_ordered":
                return orderedProducts(c);
            case "get_products_info":
                return productInfo(c);
            case "get_products_descr":
                return productDescription(c);
            case "get_product_to_edit":
                // The product is looked up first, so productToEdit gets null only for
                // get_data_for_new_product.
                JsonObject product = byId("products", c.get("product_id"));
                return product == null ? failure("Product not found") : productToEdit(c, product);
            case "get_data_for_new_product":
                return productToEdit(c, null);
            case "update_product":
            case "add_product":
                // Both functions share saveProduct; only add_product creates a new product before
                // the fields are applied.
                return saveProduct(c, function.equals("add_product"));
            case "get_attributes":
                return attributes(c);
            case "get_product_combinations":
            case "generate_product_combinations":
            case "save_product_combinations":
            case "delete_product_combinations":
            case "change_default_combination":
                // One handler serves all five combination functions and switches on the name
                // again.
                return combinations(c, function);
            case "get_abandoned_carts_list":
                return carts(c);
            case "get_abandoned_cart_details":
                return cartDetails(c);
            case "push_notification_settings":
                return pushSettings(c);
            case "delete_push_config":
                return deletePushConfig(c);
            default:
                // the connector does not know the function: the app asks for a newer module
                return error("old_module");
        }
    }

    /**
     * An error is a JSON array holding one code, such as ["auth_error"], in contrast to failure's
     * {"error": message} object.
     */
    private static JsonArray error(String code) {
        JsonArray answer = new JsonArray();
        answer.add(code);
        return answer;
    }

    private static JsonObject failure(String message) {
        return obj("error", message);
    }

    private static JsonObject success() {
        // "true" is sent as a string, not a JSON boolean.
        return obj("success", "true");
    }

    /** get_version and test_config: the module's version, the cart's version and a session key. */
    private JsonObject hello(Call c, String key, boolean test) {
        // A new key is made only when none came in, so get_version with a valid session key
        // returns that same key.
        if (key.isEmpty()) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            // Sixteen random bytes become a 32-character lowercase hex key.
            key = hex(bytes);
            sessionKeys.add(key);
        }
        // module_version is copied as its JSON element, so it keeps the type it has in the data.
        JsonObject answer = obj("module_version", store.get("module_version"), "session_key", key,
                "cart_version", s(store, "cart_version"));
        if (test) {
            answer.addProperty("test", 1);
            // permission_granted appears only when check_permission has any non-empty value.
            if (!c.get("check_permission").isEmpty()) {
                answer.addProperty("permission_granted", 1);
            }
        }
        return answer;
    }

    private JsonArray currencies() {
        JsonArray answer = new JsonArray();
        for (JsonObject cur : list("currencies")) {
            answer.add(obj("code", s(cur, "code"), "name", s(cur, "name"), "symbol", s(cur, "symbol")));
        }
        return answer;
    }

    private JsonArray statuses() {
        JsonArray answer = new JsonArray();
        for (JsonObject st : list("statuses")) {
            // The statuses list's "code" is sent as st_id; statusName and the order filters also
            // match orders on this code.
            answer.add(obj("st_id", s(st, "code"), "st_name", s(st, "name"), "color", s(st, "color")));
        }
        return answer;
    }

    private JsonObject pushSettings(Call c) {
        JsonObject settings = new JsonObject();
        // All nine parameters are saved as strings, an absent one as "".
        for (String name : new String[]{"registration_id", "app_connection_id", "push_new_order", "push_order_statuses",
                "push_new_customer", "push_currency_code", "device_unique_id", "device_name", "account_email"}) {
            settings.addProperty(name, c.get(name));
        }
        pushSettings.put(c.get("registration_id") + "/" + c.get("app_connection_id"), settings);
        return success();
    }

    private JsonObject deletePushConfig(Call c) {
        String prefix = c.get("registration_id") + "/";
        // With app_connection_id empty, every connection of the registration id goes: keys "r/1",
        // "r/2" and "q/1" with registration "r" leave only "q/1". With a connection id only that
        // exact key is removed.
        pushSettings.keySet().removeIf(k -> k.startsWith(prefix)
                && (c.get("app_connection_id").isEmpty() || k.equals(prefix + c.get("app_connection_id"))));
        return success();
    }

    // ---------------------------------------------------------------- orders

    private JsonObject orders(Call c) {
        List<JsonObject> found = filterOrders(c, "orders_from", "orders_to");
        // The search matches an order whose id equals it exactly, or whose number, customer name
        // or customer email contains it, all compared in lower case.
        String search = c.get("search_order_id").trim().toLowerCase(Locale.ROOT);
        if (!search.isEmpty()) {
            found.removeIf(o -> !(s(o, "id").equals(search) || s(o, "number").toLowerCase(Locale.ROOT).contains(search)
                    || customerName(o).toLowerCase(Locale.ROOT).contains(search)
                    || s(customer(o), "email").toLowerCase(Locale.ROOT).contains(search)));
        }
        Map<String, Comparator<JsonObject>> keys = new HashMap<>();
        keys.put("name", Comparator.comparing(this::customerName));
        keys.put("total", Comparator.comparingDouble(this::orderTotal));
        // qty sorts on the sum of the line quantities, not on the number of lines.
        keys.put("qty", Comparator.comparingInt(o -> quantity(o.getAsJsonArray("lines"))));
        keys.put("date", Comparator.comparing(o -> s(o, "date_add")));
        sort(found, c, keys);
        // The sum covers every matching order, not only the page, so orders_total belongs to the
        // whole filtered set.
        double sum = 0;
        for (JsonObject o : found) {
            sum += orderTotal(o);
        }
        JsonArray rows = new JsonArray();
        for (JsonObject o : page(found, c)) {
            rows.add(orderRow(o, c));
        }
        return obj("orders_count", found.size(), "orders_total", money(c, sum), "orders", rows);
    }

    /** Orders inside the date range named by the two parameters and with one of the requested statuses. */
    private List<JsonObject> filterOrders(Call c, String from, String to) {
        Set<String> statuses = statusFilter(c);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : list("orders")) {
            // Which parameters bound the dates is left to the caller, so orders, stats and ordered
            // products each pass their own pair; a null status set lets every status through.
            if ((statuses == null || statuses.contains(s(o, "status"))) && inRange(s(o, "date_add"), c.get(from), c.get(to))) {
                found.add(o);
            }
        }
        return found;
    }

    private static Set<String> statusFilter(Call c) {
        // Quotes are stripped and the rest split on '|' or ',': "'2'|'3'" gives {"2", "3"}. Empty
        // or "-1" gives null, which the callers treat as every status.
        String statuses = c.get("statuses").replace("'", "");
        if (statuses.isEmpty() || statuses.equals("-1")) {
            return null;
        }
        return new HashSet<>(Arrays.asList(statuses.split("[|,]")));
    }

    private JsonObject orderRow(JsonObject o, Call c) {
        JsonObject customer = customer(o);
        // count_prods counts lines while pr_qty sums quantities: lines of qty 2 and 3 give "2" and
        // "5". Both are sent as strings.
        return obj("id_order", s(o, "id"), "order_number", s(o, "number"), "firstname", s(customer, "firstname"),
                "lastname", s(customer, "lastname"), "customer", customerName(o), "customer_email", s(customer, "email"),
                "total_paid", money(c, orderTotal(o)), "ord_status", statusName(s(o, "status")), "status_code", s(o, "status"),
                "date_add", s(o, "date_add"), "count_prods", String.valueOf(o.getAsJsonArray("lines").size()),
                "pr_qty", String.valueOf(quantity(o.getAsJsonArray("lines"))), "shop_name", s(store, "shop_name"));
    }

    private JsonObject orderInfo(Call c) {
        JsonObject o = byId("orders", c.get("order_id"));
        if (o == null) {
            return failure("Order not found");
        }
        List<JsonObject> lines = lineRows(o.getAsJsonArray("lines"), c, s(o, "id"));
        // The count is of every line, while order_products holds only the requested page.
        JsonObject answer = obj("o_products_count", lines.size(), "order_products", array(page(lines, c)));
        // With only_items set to "1" the answer stops after the lines, leaving out customer,
        // history, tracking and actions.
        if (c.get("only_items").equals("1")) {
            return answer;
        }
        JsonObject customer = customer(o);
        JsonObject billing = address(customer, "billing");
        JsonObject shipping = address(customer, "shipping");
        // The lines' sum recovered from the total. Lines worth 40 with shipping 5 and discount 3
        // give a total of 42, so the subtotal is 42 - 5 + 3 = 40.
        double subtotal = orderTotal(o) - n(o, "shipping") + n(o, "discount");
        JsonObject info = obj("id_order", s(o, "id"), "order_number", s(o, "number"), "id_customer", s(customer, "id"),
                "customer", customerName(o), "email", s(customer, "email"), "telephone", s(customer, "phone"),
                "status", statusName(s(o, "status")), "status_code", s(o, "status"), "date_add", s(o, "date_add"),
                "total_paid", money(c, orderTotal(o)), "order_subtotal", money(c, subtotal),
                "order_shipment", money(c, n(o, "shipping")),
                "p_method", s(o, "payment"), "s_method", s(o, "carrier"), "customer_note", s(o, "comment"));
        // A discount is sent only when positive, as "-" followed by the formatted amount.
        if (n(o, "discount") > 0) {
            info.addProperty("discount", "-" + money(c, n(o, "discount")));
        }
        // Billing fields get the prefix "b_" and shipping fields "s_". A missing address adds
        // nothing, and empty fields are skipped, while the name is always added when the address
        // exists.
        for (String side : new String[]{"b", "s"}) {
            JsonObject a = side.equals("b") ? billing : shipping;
            if (a != null) {
                info.addProperty(side + "_name", s(a, "first_name") + " " + s(a, "last_name"));
                for (String[] field : new String[][]{{"company", "company"}, {"address_1", "address1"}, {"address_2", "address2"},
                        {"city", "city"}, {"postcode", "postcode"}, {"state", "state"}, {"country", "country"}, {"phone", "phone"}}) {
                    if (!s(a, field[1]).isEmpty()) {
                        info.addProperty(side + "_" + field[0], s(a, field[1]));
                    }
                }
            }
        }
        JsonArray history = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("history")) {
            JsonObject h = e.getAsJsonObject();
            history.add(obj("status", statusName(s(h, "status")), "order_status_id", s(h, "status"),
                    "date_added", s(h, "date"), "notify", h.get("notify").getAsInt(), "comment", s(h, "comment")));
        }
        info.add("admin_comments", history);
        answer.add("order_info", info);
        JsonArray tracking = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("tracking")) {
            JsonObject t = e.getAsJsonObject();
            // a carrier without a tracking page gets an empty track_url: the app then lets the user pick the carrier
            boolean page = !data.getAsJsonArray("carriers_without_tracking_page").contains(t.get("carrier"));
            tracking.add(obj("tracking_number", s(t, "number"), "carrier_name", s(t, "carrier"), "date_add", s(t, "date"),
                    "track_url", page ? c.base + "/track/" + s(t, "number") : ""));
        }
        answer.add("order_tracking", tracking);
        JsonArray actions = new JsonArray();
        actions.add("change_status");
        actions.add("update_track_number");
        actions.add("del_track");
        answer.add("actions", actions);
        // The three actions and the invoice flag are the same for every order.
        answer.addProperty("pdf_invoice", "1");
        return answer;
    }

    private JsonObject pickupList(Call c) {
        JsonObject o = byId("orders", c.get("order_id"));
        if (o == null) {
            return failure("Order not found");
        }
        List<JsonObject> lines = lineRows(o.getAsJsonArray("lines"), c, s(o, "id"));
        // Unlike orderInfo, every line is returned with no paging.
        return obj("o_products_count", lines.size(), "order_products", array(lines));
    }

    private JsonObject orderAction(Call c) {
        JsonObject o = byId("orders", c.get("order_id"));
        if (o == null) {
            return failure("Order not found");
        }
        // The new history or tracking stamp uses the server's local time in the data's stamp
        // format.
        String now = LocalDateTime.now().format(STAMP);
        JsonArray tracking = o.getAsJsonArray("tracking");
        // The trimmed number serves both update_track_number and del_track.
        String number = c.get("tracking_number").trim();
        switch (c.get("action")) {
            case "change_status":
                String status = c.get("new_status");
                // statusName gives "" for a code not in the statuses list, so only listed codes
                // are accepted.
                if (statusName(status).isEmpty()) {
                    return failure("Unknown order status: " + status);
                }
                o.addProperty("status", status);
                // the app URL-encodes the comment itself before sending it
                o.getAsJsonArray("history").add(obj("status", status, "date", now,
                        "notify", c.get("notify_customer").equals("1") ? 1 : 0, "comment", decode(c.get("change_order_status_comment"))));
                return success();
            case "update_track_number":
                if (number.isEmpty()) {
                    return failure("Empty tracking number");
                }
                // the order has one tracking number: the new one replaces it
                String carrier = tracking.size() > 0 ? s(tracking.get(0).getAsJsonObject(), "carrier") : s(o, "carrier");
                while (tracking.size() > 0) {
                    tracking.remove(0);
                }
                tracking.add(obj("number", number, "carrier", carrier, "date", now));
                return success();
            case "del_track":
                // Only the first entry with an equal number is removed.
                for (int i = 0; i < tracking.size(); i++) {
                    if (s(tracking.get(i).getAsJsonObject(), "number").equals(number)) {
                        tracking.remove(i);
                        return success();
                    }
                }
                return failure("Tracking number not found");
            default:
                return failure("Unknown action: " + c.get("action"));
        }
    }

    /** The carrier's tracking page that track_url points at: the parcel's order and its status. */
    private String trackingPage(String number) {
        // Searches every order's tracking list and shows the first parcel whose number equals the
        // path's last segment.
        for (JsonObject o : list("orders")) {
            for (JsonElement e : o.getAsJsonArray("tracking")) {
                if (s(e.getAsJsonObject(), "number").equals(number)) {
                    return "<html><body><h3>" + s(e.getAsJsonObject(), "carrier") + " " + number + "</h3><p>Order #" + s(o, "id")
                            + ": " + statusName(s(o, "status")) + " (sent " + s(e.getAsJsonObject(), "date") + ")</p></body></html>";
                }
            }
        }
        return "<html><body><p>Unknown tracking number " + number + "</p></body></html>";
    }

    /** The order as a one-page PDF written by hand: Helvetica text, one line per row. */
    private Object orderPdf(Call c) {
        // A missing order returns the JSON failure object, which handle sends as JSON; a found
        // order returns PDF bytes.
        JsonObject o = byId("orders", c.get("order_id"));
        if (o == null) {
            return failure("Order not found");
        }
        JsonObject customer = customer(o);
        JsonObject billing = address(customer, "billing");
        List<String> text = new ArrayList<>();
        text.add(s(store, "title"));
        text.add("Order #" + s(o, "id") + " (" + s(o, "number") + ")   " + s(o, "date_add"));
        text.add("Status: " + statusName(s(o, "status")) + "   Payment: " + s(o, "payment") + "   Carrier: " + s(o, "carrier"));
        text.add("Customer: " + customerName(o) + "  <" + s(customer, "email") + ">");
        // The address line is left out when the customer has neither a billing address nor one for
        // both.
        if (billing != null) {
            text.add("Address: " + s(billing, "address1") + ", " + s(billing, "postcode") + " " + s(billing, "city") + ", " + s(billing, "country"));
        }
        text.add("");
        text.add("Qty   Product   Unit price   Total");
        for (JsonElement e : o.getAsJsonArray("lines")) {
            JsonObject line = e.getAsJsonObject();
            text.add(s(line, "qty") + " x  " + lineName(line) + "   " + money(c, n(line, "price")) + "   "
                    + money(c, n(line, "price") * n(line, "qty")));
        }
        text.add("");
        text.add("Shipping: " + money(c, n(o, "shipping")));
        if (n(o, "discount") > 0) {
            text.add("Discount: -" + money(c, n(o, "discount")));
        }
        text.add("Total: " + money(c, orderTotal(o)));
        for (JsonElement e : o.getAsJsonArray("tracking")) {
            text.add("Tracking: " + s(e.getAsJsonObject(), "carrier") + " " + s(e.getAsJsonObject(), "number"));
        }
        return pdf(text);
    }

    private static byte[] pdf(List<String> lines) {
        // Text starts at x 50, y 800 on the 595 by 842 point page, Helvetica 11 with a leading of
        // 15; each line is shown with Tj and T* moves down 15.
        StringBuilder content = new StringBuilder("BT /F1 11 Tf 50 800 Td 15 TL\n");
        // At most 50 lines are written: with a leading of 15 the 50th baseline lands at 800 - 49 *
        // 15 = 65, still on the page.
        for (String line : lines.subList(0, Math.min(lines.size(), 50))) {
            // The backslash is escaped first, so the backslashes added for the parentheses are not
            // doubled.
            content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        content.append("ET\n");
        // /Length must count the encoded bytes, so the stream is encoded before its header is
        // built.
        byte[] stream = winAnsi(content.toString());
        // Array index i is written as object i + 1, so the fixed references 2 0 R, 3 0 R, 4 0 R
        // and 5 0 R depend on this order; the last entry is the content stream's header.
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + stream.length + " >>\nstream\n"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            // The byte offset where each object starts, needed for the cross-reference table.
            offsets[i] = out.size();
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i]).getBytes(StandardCharsets.ISO_8859_1));
            // Only the last object, the content stream, gets the stream bytes and endstream before
            // endobj.
            if (i == objects.length - 1) {
                out.writeBytes(stream);
                out.writeBytes("endstream".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.writeBytes("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = out.size();
        // The table lists objects 0 to 5: the free entry for object 0 and one in-use entry per
        // object.
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each entry has to be exactly 20 bytes: ten digits, a space, five digits, a space,
            // 'n', a space and a newline.
            tail.append(String.format("%010d 00000 n \n", offset));
        }
        // /Size counts object 0 too (6 here), /Root names the catalog, and startxref gives the
        // byte offset of the table.
        tail.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    private static byte[] winAnsi(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // One byte per char keeps the output the same length as the text. WinAnsiEncoding puts
            // the euro sign at 0x80, chars below 256 are written as they are, and any other char
            // becomes '?': "€5" gives 0x80, '5'.
            bytes[i] = (byte) (ch == '\u20ac' ? 0x80 : ch < 256 ? ch : '?');
        }
        return bytes;
    }

    // ---------------------------------------------------------------- dashboard and widget

    private JsonObject stats(Call c) {
        List<JsonObject> found = filterOrders(c, "stats_from", "stats_to");
        double sales = 0;
        int sold = 0;
        Set<String> buyers = new HashSet<>();
        Map<String, Integer> ordersPerBuyer = new HashMap<>();
        for (JsonObject o : found) {
            sales += orderTotal(o);
            sold += quantity(o.getAsJsonArray("lines"));
            // buyers holds the distinct customer ids of the matching orders, and ordersPerBuyer
            // how many of those orders each one placed.
            buyers.add(s(o, "customer"));
            ordersPerBuyer.merge(s(o, "customer"), 1, Integer::sum);
        }
        int newCustomers = 0;
        // New customers are counted by their own creation date in the range, whether or not they
        // ordered.
        for (JsonObject cu : list("customers")) {
            if (inRange(s(cu, "date_add"), c.get("stats_from"), c.get("stats_to"))) {
                newCustomers++;
            }
        }
        JsonObject answer = obj("total_sales", money(c, sales), "count_orders", String.valueOf(found.size()),
                "count_customers", String.valueOf(c.get("cust_with_orders").equals("1") ? buyers.size() : newCustomers),
                "count_products", String.valueOf(sold), "module_version", store.get("module_version"));
        // per status figures over the same range, whatever statuses are filtered
        JsonArray perStatus = new JsonArray();
        // Each listed status is counted over all orders in the date range; statuses with no orders
        // there are left out.
        for (JsonObject st : list("statuses")) {
            int count = 0;
            double total = 0;
            for (JsonObject o : list("orders")) {
                if (s(o, "status").equals(s(st, "code")) && inRange(s(o, "date_add"), c.get("stats_from"), c.get("stats_to"))) {
                    count++;
                    total += orderTotal(o);
                }
            }
            if (count > 0) {
                perStatus.add(obj("code", s(st, "code"), "name", s(st, "name"), "count", String.valueOf(count), "total", money(c, total)));
            }
        }
        answer.add("order_status_stats", perStatus);
        // The widget needs no graphs, so it gets the totals and the per-status figures only.
        if (c.get("data_for_widget").equals("1")) {
            return answer;
        }
        // one point a day over the range; an open bound is set by the first or last order in it
        LocalDate first = day(c.get("stats_from"));
        LocalDate last = day(c.get("stats_to"));
        for (JsonObject o : found) {
            LocalDate d = LocalDateTime.parse(s(o, "date_add"), STAMP).toLocalDate();
            // A bound that was given stays; an open bound takes the earliest or latest order date
            // among the matching orders.
            if (day(c.get("stats_from")) == null && (first == null || d.isBefore(first))) {
                first = d;
            }
            if (day(c.get("stats_to")) == null && (last == null || d.isAfter(last))) {
                last = d;
            }
        }
        // With no orders to set an open bound, or with the bounds reversed, the graph covers only
        // today.
        if (first == null || last == null || last.isBefore(first)) {
            first = last = LocalDate.now();
        }
        // A longer range is cut to the 366 days ending at last.
        if (ChronoUnit.DAYS.between(first, last) > 365) {
            first = last.minusDays(365);
        }
        JsonArray salesGraph = new JsonArray();
        JsonArray customerGraph = new JsonArray();
        // One point a day. The sales use only the filtered orders, while the customer points count
        // every customer created that day.
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
            double daySales = 0;
            for (JsonObject o : found) {
                if (LocalDateTime.parse(s(o, "date_add"), STAMP).toLocalDate().equals(d)) {
                    daySales += orderTotal(o);
                }
            }
            int dayCustomers = 0;
            for (JsonObject cu : list("customers")) {
                if (LocalDateTime.parse(s(cu, "date_add"), STAMP).toLocalDate().equals(d)) {
                    dayCustomers++;
                }
            }
            // Each point's time is local midnight of that day in epoch milliseconds.
            long millis = d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            JsonArray point = new JsonArray();
            point.add(millis);
            // The graph gets the converted number with two decimals and no symbol; the symbol is
            // sent apart as currency_symbol.
            point.add(String.format(Locale.US, "%.2f", daySales * n(c.cur, "rate")));
            salesGraph.add(point);
            JsonArray customerPoint = new JsonArray();
            customerPoint.add(millis);
            customerPoint.add(String.valueOf(dayCustomers));
            customerGraph.add(customerPoint);
        }
        // Both ends count, so a range of one day gives 1.
        long days = ChronoUnit.DAYS.between(first, last) + 1;
        String groupBy = days > 90 ? "month" : days > 14 ? "week" : "day";
        // A 30-day range is grouped by week, and its averages divide by 30 / 7 ≈ 4.29 periods; a
        // shorter range never divides by less than 1.
        double periods = Math.max(1.0, days / (groupBy.equals("month") ? 30.0 : groupBy.equals("week") ? 7.0 : 1.0));
        // A returning customer has more than one order within the filtered set.
        long returning = ordersPerBuyer.values().stream().filter(count -> count > 1).count();
        JsonObject average = obj("group_by", groupBy, "avg_sum_orders", money(c, sales / periods),
                "avg_orders", String.format(Locale.US, "%.1f", found.size() / periods),
                "avg_customers", String.format(Locale.US, "%.1f", newCustomers / periods),
                "avg_cust_order", money(c, buyers.isEmpty() ? 0 : sales / buyers.size()),
                "return_customers", String.valueOf(returning));
        answer.add("data_graphs", obj("orders", salesGraph, "customers", customerGraph,
                "currency_symbol", s(c.cur, "symbol"), "average", average));
        return answer;
    }

    // ---------------------------------------------------------------- customers

    private JsonObject customers(Call c) {
        // The status filter does not select customers; it limits which orders are counted for them
        // and, with cust_with_orders set to "1", requires at least one such order.
        Set<String> statuses = statusFilter(c);
        String search = c.get("search_val").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject cu : list("customers")) {
            // An empty search matches all; otherwise an exact id, or a name or email containing
            // the search in lower case.
            boolean match = search.isEmpty() || s(cu, "id").equals(search) || fullName(cu).toLowerCase(Locale.ROOT).contains(search)
                    || s(cu, "email").toLowerCase(Locale.ROOT).contains(search);
            if (match && inRange(s(cu, "date_add"), c.get("customers_from"), c.get("customers_to"))
                    && (!c.get("cust_with_orders").equals("1") || !ordersOf(cu, statuses).isEmpty())) {
                found.add(cu);
            }
        }
        Map<String, Comparator<JsonObject>> keys = new HashMap<>();
        keys.put("name", Comparator.comparing(StoreServer::fullName));
        keys.put("qty", Comparator.comparingInt(cu -> ordersOf(cu, statuses).size()));
        keys.put("date", Comparator.comparing(cu -> s(cu, "date_add")));
        sort(found, c, keys);
        JsonArray rows = new JsonArray();
        for (JsonObject cu : page(found, c)) {
            rows.add(obj("id_customer", s(cu, "id"), "firstname", s(cu, "firstname"), "lastname", s(cu, "lastname"),
                    "full_name", fullName(cu), "email", s(cu, "email"), "date_add", s(cu, "date_add"),
                    "total_orders", String.valueOf(ordersOf(cu, statuses).size())));
        }
        return obj("customers_count", found.size(), "customers", rows);
    }

    private JsonObject customerInfo(Call c) {
        // Looks up by user_id first, then by email regardless of case. The email loop does not
        // stop, so of several customers sharing an email the last in the list is taken.
        JsonObject cu = byId("customers", c.get("user_id"));
        if (cu == null && !c.get("email").isEmpty()) {
            for (JsonObject candidate : list("customers")) {
                if (s(candidate, "email").equalsIgnoreCase(c.get("email"))) {
                    cu = candidate;
                }
            }
        }
        if (cu == null) {
            return failure("Customer not found");
        }
        List<JsonObject> orders = ordersOf(cu, null);
        // Newest first by numeric id; an order id that is not a number makes getAsLong throw.
        orders.sort(Comparator.comparingLong((JsonObject o) -> o.get("id").getAsLong()).reversed());
        double sum = 0;
        JsonArray rows = new JsonArray();
        // The sum is over all the customer's orders, with no status filter, while the rows are
        // paged.
        for (JsonObject o : orders) {
            sum += orderTotal(o);
        }
        for (JsonObject o : page(orders, c)) {
            rows.add(orderRow(o, c));
        }
        JsonObject user = obj("id_customer", s(cu, "id"), "firstname", s(cu, "firstname"), "lastname", s(cu, "lastname"),
                "full_name", fullName(cu), "email", s(cu, "email"), "date_add", s(cu, "date_add"), "phone", s(cu, "phone"),
                "role", groupName(s(cu, "group")));
        JsonObject addresses = new JsonObject();
        for (String side : new String[]{"billing", "shipping"}) {
            JsonObject a = address(cu, side);
            JsonObject info = new JsonObject();
            String prefix = side.substring(0, 1) + "_";
            // A missing address leaves its info object empty, but it is still added under
            // billing_info or shipping_info.
            if (a != null) {
                for (String[] field : new String[][]{{"firstname", "first_name"}, {"lastname", "last_name"}, {"company", "company"},
                        {"address_1", "address1"}, {"address_2", "address2"}, {"city", "city"}, {"postcode", "postcode"},
                        {"state", "state"}, {"country", "country"}, {"phone", "phone"}}) {
                    info.addProperty(prefix + field[0], s(a, field[1]));
                }
                info.addProperty(prefix + "email", s(cu, "email"));
            }
            user.add(side + "_info", info);
            JsonArray list = new JsonArray();
            for (JsonElement e : cu.getAsJsonArray("addresses")) {
                String type = s(e.getAsJsonObject(), "type");
                // An address of type "both" is listed under billing and under shipping.
                if (type.equals("both") || type.equals(side)) {
                    list.add(e);
                }
            }
            addresses.add(side + "_address", list);
        }
        JsonObject answer = obj("user_info", user, "customer_orders", rows, "c_orders_count", orders.size(), "sum_ords", money(c, sum));
        // Addresses are left out when only_items is "1".
        if (!c.get("only_items").equals("1")) {
            answer.add("addresses", addresses);
        }
        return answer;
    }

    private JsonObject findCustomer(Call c) {
        String search = c.get("search_value").trim().toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (JsonObject cu : list("customers")) {
            // An empty search is contained in every text, so every customer is returned.
            if ((fullName(cu) + " " + s(cu, "email")).toLowerCase(Locale.ROOT).contains(search)) {
                found.add(obj("id_customer", s(cu, "id"), "value", fullName(cu) + " (" + s(cu, "email") + ")"));
            }
        }
        return obj("customer_list", found);
    }

    private List<JsonObject> ordersOf(JsonObject customer, Set<String> statuses) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : list("orders")) {
            // Orders are tied to customers by comparing the ids as strings.
            if (s(o, "customer").equals(s(customer, "id")) && (statuses == null || statuses.contains(s(o, "status")))) {
                found.add(o);
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- products

    private JsonObject searchProducts(Call c) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : list("products")) {
            if (matches(p, c)) {
                found.add(p);
            }
        }
        Map<String, Comparator<JsonObject>> keys = new HashMap<>();
        keys.put("name", Comparator.comparing(p -> s(p, "name")));
        keys.put("qty", Comparator.comparingDouble(p -> n(p, "quantity")));
        keys.put("price", Comparator.comparingDouble(p -> n(p, "price")));
        keys.put("status", Comparator.comparingDouble(p -> n(p, "status")));
        sort(found, c, keys);
        JsonArray rows = new JsonArray();
        for (JsonObject p : page(found, c)) {
            rows.add(productRow(p, c));
        }
        return obj("products_count", found.size(), "products", rows);
    }

    /** Matches val against the fields that params lists: pr_id, pr_sku, pr_name, ean13, upc, isbn. */
    private boolean matches(JsonObject p, Call c) {
        String val = c.get("val").trim().toLowerCase(Locale.ROOT);
        if (val.isEmpty()) {
            return true;
        }
        // The fields to search come as a '|' list, pr_id, pr_sku and pr_name by default.
        String fields = c.get("params").isEmpty() ? "pr_id|pr_sku|pr_name" : c.get("params");
        for (String field : fields.split("\\|")) {
            switch (field) {
                case "pr_id":
                    // val was lowercased at the start, so the exact comparisons match only stored
                    // values without capital letters.
                    if (s(p, "id").equals(val)) {
                        return true;
                    }
                    break;
                case "pr_sku":
                    if (s(p, "reference").toLowerCase(Locale.ROOT).contains(val) || s(p, "model").toLowerCase(Locale.ROOT).contains(val)) {
                        return true;
                    }
                    break;
                case "pr_name":
                    if (s(p, "name").toLowerCase(Locale.ROOT).contains(val)) {
                        return true;
                    }
                    break;
                // Any other field name is compared exactly with the product's field of that name
                // and then with the same field of each combination, so a barcode of a single
                // combination finds its product.
                default:
                    if (s(p, field).equals(val)) {
                        return true;
                    }
                    for (JsonElement e : p.getAsJsonArray("combinations")) {
                        if (s(e.getAsJsonObject(), field).equals(val)) {
                            return true;
                        }
                    }
            }
        }
        return false;
    }

    private JsonObject orderedProducts(Call c) {
        // With grouping, one row per product gathers all its matching lines; without it each order
        // line is its own row.
        boolean group = c.get("group_by_product_id").equals("1");
        Map<String, JsonObject> grouped = new LinkedHashMap<>();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : filterOrders(c, "products_from", "products_to")) {
            for (JsonElement e : o.getAsJsonArray("lines")) {
                JsonObject line = e.getAsJsonObject();
                JsonObject p = byId("products", s(line, "product"));
                if (p == null || !matches(p, c)) {
                    continue;
                }
                // A grouped row is built from the first matching line, so it keeps that order's id
                // and status.
                JsonObject row = group ? grouped.get(s(p, "id")) : null;
                if (row == null) {
                    row = productRow(p, c);
                    row.addProperty("order_id", s(o, "id"));
                    row.addProperty("name", group ? s(p, "name") : lineName(line));
                    row.addProperty("status_code", s(o, "status"));
                    row.addProperty("status_title", statusName(s(o, "status")));
                    row.addProperty("quantity", "0");
                    // The total stays a number while lines are added and the rows are sorted, and
                    // becomes a money string only after the sort.
                    row.addProperty("total", 0.0);
                    rows.add(row);
                    if (group) {
                        grouped.put(s(p, "id"), row);
                    }
                }
                // The quantity is kept as a string and read back with n: lines of qty 2 and 3 for
                // one product give "5".
                row.addProperty("quantity", String.valueOf((int) n(row, "quantity") + (int) n(line, "qty")));
                row.addProperty("total", n(row, "total") + n(line, "qty") * n(line, "price"));
                // A grouped row shows the product's current price; a single line shows the price
                // it was sold at.
                row.addProperty("price", money(c, group ? n(p, "price") : n(line, "price")));
            }
        }
        Map<String, Comparator<JsonObject>> keys = new HashMap<>();
        keys.put("name", Comparator.comparing(r -> s(r, "name")));
        keys.put("qty", Comparator.comparingDouble(r -> n(r, "quantity")));
        keys.put("total", Comparator.comparingDouble(r -> n(r, "total")));
        keys.put("status", Comparator.comparing(r -> s(r, "status_code")));
        // Rows have no "id" field, so sort's tie-breaker sees 0 for each; List.sort is stable, so
        // ties keep their order, reversed together with the rest when descending.
        keys.put("id", Comparator.comparingDouble(r -> n(r, "product_id")));
        sort(rows, c, keys);
        for (JsonObject row : rows) {
            row.addProperty("total", money(c, n(row, "total")));
        }
        return obj("products_count", rows.size(), "products", array(page(rows, c)));
    }

    private JsonObject productRow(JsonObject p, Call c) {
        JsonObject row = obj("product_id", s(p, "id"), "name", s(p, "name"), "sku", s(p, "reference"), "model", s(p, "model"),
                "price", money(c, n(p, "price")), "quantity", s(p, "quantity"), "ean13", s(p, "ean13"), "upc", s(p, "upc"),
                "isbn", s(p, "isbn"), "stock_title", stockTitle(p), "manufacturer_name", listName("manufacturers", s(p, "manufacturer")),
                "status_code", s(p, "status"));
        // The thumbnail is the cover image's URL, "" when the product has no cover.
        if (!c.get("without_thumbnails").equals("1")) {
            row.addProperty("thumbnail", coverUrl(p, c));
        }
        return row;
    }

    private JsonObject productInfo(Call c) {
        JsonObject p = byId("products", c.get("product_id"));
        if (p == null) {
            return failure("Product not found");
        }
        JsonObject answer = productRow(p, c);
        answer.addProperty("wholesale_price", money(c, n(p, "cost_price")));
        answer.addProperty("status_code", s(p, "status"));
        int ordered = 0;
        // total_ordered sums the product's quantity over every order, whatever its status or date.
        for (JsonObject o : list("orders")) {
            for (JsonElement e : o.getAsJsonArray("lines")) {
                if (s(e.getAsJsonObject(), "product").equals(s(p, "id"))) {
                    ordered += (int) n(e.getAsJsonObject(), "qty");
                }
            }
        }
        answer.addProperty("total_ordered", String.valueOf(ordered));
        JsonArray images = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("images")) {
            String url = imageUrl(c, s(e.getAsJsonObject(), "id"));
            // Small and large point at the same generated URL.
            images.add(obj("small", url, "large", url));
        }
        answer.add("images", images);
        return answer;
    }

    private JsonObject productDescription(Call c) {
        JsonObject p = byId("products", c.get("product_id"));
        if (p == null) {
            return failure("Product not found");
        }
        return obj("short_descr", s(p, "description_short"), "descr", s(p, "description"));
    }

    /** get_product_to_edit (with a product) and get_data_for_new_product (without), in the form of the configured cart type. */
    private JsonObject productToEdit(Call c, JsonObject p) {
        // The first key of the languages object is used; every language-keyed value sent or read
        // uses only it.
        String lang = data.getAsJsonObject("languages").keySet().iterator().next();
        // 8388608 is 8 × 1024 × 1024 bytes. The placeholder is image 0, which handle answers with
        // the grey generated PNG.
        JsonObject answer = obj("languages", data.get("languages"), "max_file_upload_in_bytes", 8388608,
                "multistore_enabled", 0, "image_placeholder", c.base + "/img/0.png", "currency_symbol", s(c.cur, "symbol"));
        JsonArray images = new JsonArray();
        if (p != null) {
            int position = 0;
            for (JsonElement e : p.getAsJsonArray("images")) {
                JsonObject image = e.getAsJsonObject();
                // For these two cart types the cover is left out of the gallery, and positions
                // count only the images listed, starting at 1.
                if ((cartType.equals("opencart") || cartType.equals("woocommerce")) && s(image, "cover").equals("1")) {
                    continue; // the OpenCart and WooCommerce forms show the cover as the main image, apart from the gallery
                }
                images.add(obj("id_image", s(image, "id"), "id_product", s(p, "id"), "position", String.valueOf(++position),
                        "cover", s(image, "cover"), "id_lang", lang, "legend", s(p, "name"), "image_url", imageUrl(c, s(image, "id"))));
            }
        }
        answer.add("images", images);
        JsonObject product;
        // Each cart type gets its own lookup lists and product shape; the last branch serves any
        // cart type other than the two named.
        if (cartType.equals("woocommerce")) {
            answer.add("product_types", obj("simple", "Simple product", "grouped", "Grouped product", "external", "External/Affiliate product", "variable", "Variable product"));
            answer.add("product_statuses", obj("publish", "Published", "pending", "Pending review", "draft", "Draft", "private", "Private"));
            answer.add("product_stock_statuses", obj("instock", "In stock", "outofstock", "Out of stock", "onbackorder", "On backorder"));
            answer.add("backorder_options", obj("no", "Do not allow", "notify", "Allow, but notify customer", "yes", "Allow"));
            // For a new product the lookup lists are the whole answer.
            if (p == null) {
                return answer;
            }
            JsonObject files = new JsonObject();
            JsonArray stored = p.has("downloadable_files") ? p.getAsJsonArray("downloadable_files") : new JsonArray();
            for (JsonElement e : stored) {
                // The form wants the downloadable files as an object keyed by each file's id.
                files.add(s(e.getAsJsonObject(), "id"), e);
            }
            product = obj("product_id", s(p, "id"), "name", s(p, "name"), "description", s(p, "description"),
                    "description_short", s(p, "description_short"),
                    "product_type", opt(p, "product_type", p.getAsJsonArray("combinations").size() > 0 ? "variable" : "simple"),
                    "status", opt(p, "wc_status", n(p, "status") == 1 ? "publish" : "draft"),
                    "stock_status", n(p, "quantity") > 0 ? "instock" : "outofstock", "backorders", opt(p, "backorders", "no"),
                    "manage_stock", opt(p, "manage_stock", "yes"), "virtual", opt(p, "virtual", "no"),
                    "downloadable", opt(p, "downloadable", "no"), "sold_individually", opt(p, "sold_individually", "no"),
                    "sale_price_dates_from", opt(p, "sale_price_dates_from", "0"), "sale_price_dates_to", opt(p, "sale_price_dates_to", "0"),
                    "regular_price", String.format(Locale.US, "%.2f", n(p, "price")), "sale_price", opt(p, "sale_price", ""),
                    "product_url", opt(p, "product_url", ""), "button_text", opt(p, "button_text", ""), "sku", s(p, "reference"),
                    "stock", (int) n(p, "quantity"), "purchase_note", opt(p, "purchase_note", ""), "menu_order", opt(p, "menu_order", "0"),
                    "comment_status", opt(p, "comment_status", "open"), "download_limit", opt(p, "download_limit", "-1"),
                    "download_expiry", opt(p, "download_expiry", "-1"), "downloadable_files", files);
            // main_image is added only when an image is marked as cover.
            String cover = coverId(p);
            if (cover != null) {
                product.add("main_image", obj("id_image", cover, "image_url", imageUrl(c, cover)));
            }
        } else if (cartType.equals("opencart")) {
            answer.add("manufacturers", names("manufacturers"));
            answer.add("tax_classes", names("tax_classes"));
            // These two lists are wrapped in an object keyed by the language id.
            answer.add("stock_statuses", obj(lang, names("stock_statuses")));
            answer.add("customer_group", obj(lang, names("customer_groups")));
            if (p == null) {
                return answer;
            }
            product = obj("product_id", s(p, "id"), "name", obj(lang, s(p, "name")), "description", obj(lang, s(p, "description")),
                    "status", (int) n(p, "status"), "price_tax_excluded", n(p, "price"), "isbn", s(p, "isbn"), "model", s(p, "model"),
                    "upc", s(p, "upc"), "ean", s(p, "ean13"), "sku", s(p, "reference"), "jan", opt(p, "jan", ""),
                    "mpn", opt(p, "mpn", ""), "location", opt(p, "location", ""), "quantity", s(p, "quantity"),
                    "minimum", opt(p, "minimum_quantity", "1"), "date_available", opt(p, "date_available", s(p, "date_add").substring(0, 10)),
                    "shipping", opt(p, "shipping", "1"), "subtract", opt(p, "subtract", "1"), "manufacturer_id", s(p, "manufacturer"),
                    "tax_class_id", s(p, "tax"), "stock_status_id", s(p, "stock_status"), "main_image", coverUrl(p, c),
                    "product_special", p.has("product_special") ? p.get("product_special") : new JsonArray());
        } else {
            JsonArray taxes = new JsonArray();
            for (JsonObject t : list("tax_classes")) {
                taxes.add(obj("id_tax_rules_group", s(t, "id"), "name", s(t, "name")));
            }
            answer.add("tax_rules_groups", taxes);
            JsonArray countries = new JsonArray();
            for (JsonObject t : list("countries")) {
                countries.add(obj("id_country", s(t, "id"), "name", s(t, "name")));
            }
            answer.add("countries", countries);
            JsonArray currencies = new JsonArray();
            for (JsonObject t : list("currencies")) {
                currencies.add(obj("id_currency", s(t, "id"), "name", s(t, "name")));
            }
            answer.add("currencies", currencies);
            JsonArray groups = new JsonArray();
            for (JsonObject t : list("customer_groups")) {
                groups.add(obj("id_group", s(t, "id"), "name", s(t, "name")));
            }
            JsonArray groupsByLanguage = new JsonArray();
            groupsByLanguage.add(obj("id_lang", lang, "value", groups));
            answer.add("customer_groups", groupsByLanguage);
            JsonArray makers = new JsonArray();
            for (JsonObject t : list("manufacturers")) {
                makers.add(obj("id_manufacturer", s(t, "id"), "value", s(t, "name")));
            }
            answer.add("manufacturers", makers);
            if (p == null) {
                return answer;
            }
            JsonArray priorities = new JsonArray();
            // The data keeps priorities as one ';'-joined string, which the form gets as an array;
            // applyField joins it again on save.
            for (String priority : opt(p, "priority_management", "id_shop;id_currency;id_country;id_group").split(";")) {
                priorities.add(priority);
            }
            product = obj("id_product", s(p, "id"), "name", obj(lang, s(p, "name")), "description", obj(lang, s(p, "description")),
                    "description_short", obj(lang, s(p, "description_short")), "status", s(p, "status"), "reference", s(p, "reference"),
                    "ean", s(p, "ean13"), "upc", s(p, "upc"), "isbn", s(p, "isbn"), "model", s(p, "model"),
                    "jan", opt(p, "jan", ""), "mpn", opt(p, "mpn", ""), "location", opt(p, "location", ""),
                    "price_tax_excluded", String.format(Locale.US, "%.6f", n(p, "price")), "id_tax_rules_group", s(p, "tax"),
                    "quantity", s(p, "quantity"), "cost_price", String.format(Locale.US, "%.6f", n(p, "cost_price")),
                    "id_manufacturer", s(p, "manufacturer"), "minimum_quantity", opt(p, "minimum_quantity", "1"),
                    "has_combinations", p.getAsJsonArray("combinations").size() > 0 ? "1" : "0", "main_image", coverUrl(p, c),
                    "priority_management", priorities,
                    "specific_price", p.has("specific_price") ? p.get("specific_price") : new JsonArray(),
                    "seo", obj("meta_title", langValue(lang, opt(p, "meta_title", s(p, "name"))),
                            "meta_description", langValue(lang, opt(p, "meta_description", "")),
                            "friendly_url", langValue(lang, opt(p, "friendly_url", s(p, "name").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")))),
                    "availability_preferences", obj("in_stock", langValue(lang, opt(p, "in_stock", "In stock")),
                            "out_of_stock", langValue(lang, opt(p, "out_of_stock", "Out of stock")),
                            "availability_date", Long.parseLong(opt(p, "availability_date", "0")),
                            "available_for_order", opt(p, "available_for_order", "1")));
        }
        answer.add("product", product);
        return answer;
    }

    /** update_product and add_product: the fields of any of the three edit forms, plus an uploaded image or downloadable file. */
    private JsonObject saveProduct(Call c, boolean add) {
        JsonObject in;
        try {
            in = c.get("product").isEmpty() ? new JsonObject() : new JsonParser().parse(c.get("product")).getAsJsonObject();
        } catch (RuntimeException e) {
            return failure("Bad product data");
        }
        JsonObject p;
        if (add) {
            // The new id is one above the largest product id. Defaults are set first and the sent
            // fields are applied over them.
            p = obj("id", nextId("products", null), "name", "", "description", "", "description_short", "", "reference", "",
                    "model", "", "ean13", "", "upc", "", "isbn", "", "price", 0, "cost_price", 0, "quantity", 0, "status", 0,
                    "manufacturer", 0, "tax", 0, "stock_status", 5, "date_add", LocalDateTime.now().format(STAMP),
                    "images", new JsonArray(), "combinations", new JsonArray());
            data.getAsJsonArray("products").add(p);
        } else {
            // The id inside the product JSON wins over the product_id parameter.
            p = byId("products", in.has("product_id") ? in.get("product_id").getAsString() : c.get("product_id"));
            if (p == null) {
                return failure("Product not found");
            }
        }
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            applyField(p, e.getKey(), e.getValue());
        }
        Upload image = c.files.get("image");
        if (image != null) {
            // Images and downloadable files take ids from one counter, so the two never share an
            // id and /img and /file both find them in uploads.
            long id = nextImageId();
            uploads.put(id, image);
            JsonArray images = p.getAsJsonArray("images");
            // The new image is the cover when it is the product's first, or when main_image is 1;
            // then every earlier image loses its cover mark.
            boolean cover = images.size() == 0 || in.has("main_image") && in.get("main_image").getAsInt() == 1;
            if (cover) {
                for (JsonElement i : images) {
                    i.getAsJsonObject().addProperty("cover", 0);
                }
            }
            images.add(obj("id", id, "cover", cover ? 1 : 0));
        }
        Upload file = c.files.get("file");
        if (file != null) {
            long id = nextImageId();
            uploads.put(id, file);
            if (!p.has("downloadable_files")) {
                p.add("downloadable_files", new JsonArray());
            }
            // The file is named by file_name from the JSON, else by the uploaded file's own name,
            // and its URL points at this server's /file path.
            p.getAsJsonArray("downloadable_files").add(obj("id", String.valueOf(id), "name",
                    in.has("file_name") ? in.get("file_name").getAsString() : file.fileName, "file", c.base + "/file/" + id, "previous_hash", ""));
        }
        // The id is returned as a string, also for an update.
        return obj("success", "true", "product_id", s(p, "id"));
    }

    private void applyField(JsonObject p, String name, JsonElement value) {
        // A JSON string or number is used as text; null, an object or an array gives "" here, and
        // branches that need structure read value itself.
        String text = value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : "";
        switch (name) {
            // These are read by saveProduct itself or need no storing, so they are skipped here.
            case "product_id":
            case "main_image":
            case "file_name":
            case "downloadable_file":
            case "apply_to_all":
                break;
            case "name":
            case "description":
            case "description_short":
                // one text per language: the stored data keeps a single language
                if (value.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                        text = e.getValue().getAsString();
                        break;
                    }
                }
                p.addProperty(name, text);
                break;
            case "status":
                // A numeric status becomes 1 only for 1: "2" gives 0. A word status is kept as
                // wc_status, and only "publish" counts as active.
                if (text.matches("\\d+")) {
                    p.addProperty("status", Integer.parseInt(text) == 1 ? 1 : 0);
                } else {
                    p.addProperty("wc_status", text);
                    p.addProperty("status", text.equals("publish") ? 1 : 0);
                }
                break;
            case "reference":
            case "sku":
                p.addProperty("reference", text);
                break;
            case "ean":
                p.addProperty("ean13", text);
                break;
            case "price_tax_excluded":
            case "regular_price":
            case "cost_price":
            case "quantity":
            case "stock":
                try {
                    // A comma decimal is accepted, "12,5" giving 12.5. Both price names write the
                    // price, and quantity and stock write the quantity cut to a whole number:
                    // "3.9" gives 3.
                    double number = Double.parseDouble(text.replace(',', '.'));
                    String target = name.equals("cost_price") ? "cost_price" : name.equals("quantity") || name.equals("stock") ? "quantity" : "price";
                    if (target.equals("quantity")) {
                        p.addProperty(target, (int) number);
                    } else {
                        p.addProperty(target, number);
                    }
                } catch (NumberFormatException e) {
                    // a field left empty keeps the stored value
                }
                break;
            case "minimum":
                p.addProperty("minimum_quantity", text);
                break;
            case "id_manufacturer":
            case "manufacturer_id":
                p.addProperty("manufacturer", text);
                break;
            case "id_tax_rules_group":
            case "tax_class_id":
                p.addProperty("tax", text);
                break;
            case "stock_status_id":
                p.addProperty("stock_status", text);
                break;
            case "specific_price":
            case "product_special":
                // Rows sent without an id get one through withIds, so the form can find them
                // again.
                p.add(name, withIds(value.getAsJsonArray(), name.equals("specific_price") ? "id_specific_price" : "product_special_id"));
                break;
            case "priority_management":
                List<String> priorities = new ArrayList<>();
                for (JsonElement e : value.getAsJsonArray()) {
                    priorities.add(e.getAsString());
                }
                p.addProperty(name, String.join(";", priorities));
                break;
            case "seo":
            case "availability_preferences":
                // The nested fields are applied one by one as if sent at the top level.
                for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                    applyField(p, e.getKey(), e.getValue());
                }
                break;
            case "meta_title":
            case "meta_description":
            case "friendly_url":
            case "in_stock":
            case "out_of_stock":
                // Language arrays keep the value of their first entry; an empty array changes
                // nothing.
                if (value.isJsonArray() && value.getAsJsonArray().size() > 0) {
                    p.addProperty(name, s(value.getAsJsonArray().get(0).getAsJsonObject(), "value"));
                }
                break;
            case "deleted_images":
                // A comma list with any spaces around the commas: "4, 7" removes images 4 and 7.
                Set<String> gone = new HashSet<>(Arrays.asList(text.split("\\s*,\\s*")));
                removeImages(p, image -> gone.contains(s(image, "id")));
                break;
            case "delete_main_image":
            case "deleted_main_image":
                if (text.equals("1")) {
                    removeImages(p, image -> s(image, "cover").equals("1"));
                }
                break;
            case "downloadable_files":
                // Accepts the list as a JSON array or as JSON text, an empty text meaning an empty
                // list.
                p.add(name, value.isJsonArray() ? value : new JsonParser().parse(text.isEmpty() ? "[]" : text));
                break;
            default:
                // Any other single value is stored under its own name, which is how optional
                // fields read later through opt, such as jan or mpn, get saved; objects and arrays
                // under other names are dropped.
                if (value.isJsonPrimitive()) {
                    p.add(name, value);
                }
        }
    }

    private static JsonArray withIds(JsonArray rows, String idName) {
        // Ids go on from one above the largest id present, 1 for none. Ids "3", "" and "0" in that
        // order give next 4, so the second row gets "4" and the third "5".
        long next = 1;
        for (JsonElement e : rows) {
            next = Math.max(next, (long) n(e.getAsJsonObject(), idName) + 1);
        }
        for (JsonElement e : rows) {
            if (n(e.getAsJsonObject(), idName) <= 0) {
                e.getAsJsonObject().addProperty(idName, String.valueOf(next++));
            }
        }
        return rows;
    }

    private static void removeImages(JsonObject p, java.util.function.Predicate<JsonObject> test) {
        JsonArray images = p.getAsJsonArray("images");
        // Goes backwards so a removal does not shift the rows still to be tested.
        for (int i = images.size() - 1; i >= 0; i--) {
            if (test.test(images.get(i).getAsJsonObject())) {
                images.remove(i);
            }
        }
        // When the cover was among those removed, the first remaining image becomes the cover.
        if (images.size() > 0 && coverId(p) == null) {
            images.get(0).getAsJsonObject().addProperty("cover", 1);
        }
    }

    // ---------------------------------------------------------------- combinations

    private JsonObject attributes(Call c) {
        JsonObject p = byId("products", c.get("product_id"));
        Set<String> used = new HashSet<>();
        // Without the product no value is marked as used; the groups are still listed.
        if (p != null) {
            for (JsonElement e : p.getAsJsonArray("combinations")) {
                for (JsonElement a : e.getAsJsonObject().getAsJsonArray("attributes")) {
                    used.add(a.getAsString());
                }
            }
        }
        JsonArray groups = new JsonArray();
        for (JsonObject g : list("attribute_groups")) {
            JsonArray values = new JsonArray();
            for (JsonElement e : g.getAsJsonArray("values")) {
                JsonObject v = e.getAsJsonObject();
                values.add(obj("id_attribute", v.get("id"), "name", s(v, "name"), "id_attribute_group", g.get("id"),
                        "is_color_group", s(g, "is_color"), "color", s(v, "color"), "texture", "",
                        "used_by_combination", used.contains(s(v, "id")) ? 1 : 0));
            }
            groups.add(obj("id_attribute_group", g.get("id"), "name", s(g, "name"), "attributes", values));
        }
        return obj("attribute_groups", groups);
    }

    private JsonObject combinations(Call c, String function) {
        JsonObject p = byId("products", c.get("product_id"));
        if (p == null) {
            return failure("Product not found");
        }
        JsonArray combinations = p.getAsJsonArray("combinations");
        JsonObject sent;
        try {
            sent = c.get("data").isEmpty() ? new JsonObject() : new JsonParser().parse(c.get("data")).getAsJsonObject();
        } catch (RuntimeException e) {
            return failure("Bad combination data");
        }
        switch (function) {
            case "generate_product_combinations":
                List<List<String>> picked = new ArrayList<>();
                // Each selected group gives its list of attribute ids, and groups with none are
                // dropped.
                for (JsonElement g : sent.has("selected_attributes") ? sent.getAsJsonArray("selected_attributes") : new JsonArray()) {
                    List<String> ids = new ArrayList<>();
                    for (JsonElement v : g.getAsJsonObject().getAsJsonArray("attributes")) {
                        ids.add(s(v.getAsJsonObject(), "id_attribute"));
                    }
                    if (!ids.isEmpty()) {
                        picked.add(ids);
                    }
                }
                if (picked.isEmpty()) {
                    return failure("No attributes selected");
                }
                // Builds every pick of one id from each group, starting from one empty set: groups
                // [1, 2] and [5, 6, 7] give the six sets [1, 5], [1, 6], [1, 7], [2, 5], [2, 6],
                // [2, 7].
                List<List<String>> sets = new ArrayList<>();
                sets.add(new ArrayList<>());
                for (List<String> ids : picked) {
                    List<List<String>> grown = new ArrayList<>();
                    for (List<String> set : sets) {
                        for (String id : ids) {
                            List<String> next = new ArrayList<>(set);
                            next.add(id);
                            grown.add(next);
                        }
                    }
                    sets = grown;
                }
                for (List<String> set : sets) {
                    boolean exists = false;
                    for (JsonElement e : combinations) {
                        // Sets are compared regardless of order, so a set already present as a
                        // combination is not added twice.
                        exists |= new HashSet<>(set).equals(new HashSet<>(strings(e.getAsJsonObject().getAsJsonArray("attributes"))));
                    }
                    if (!exists) {
                        JsonArray attributes = new JsonArray();
                        set.forEach(id -> attributes.add(Long.parseLong(id)));
                        // nextCombinationId scans every product, so ids stay unique across the
                        // store, and each new row raises the next id. Only the first row added to
                        // a product without combinations becomes the default.
                        combinations.add(obj("id", nextCombinationId(), "attributes", attributes, "reference", "", "ean13", "", "upc", "",
                                "isbn", "", "quantity", 0, "price_impact", "0.000000", "weight_impact", "0.000000",
                                "wholesale_price", "0.000000", "default", combinations.size() == 0 ? 1 : 0, "images", new JsonArray()));
                    }
                }
                break;
            case "save_product_combinations":
                for (JsonElement e : sent.has("combinations") ? sent.getAsJsonArray("combinations") : new JsonArray()) {
                    JsonObject in = e.getAsJsonObject();
                    JsonObject comb = combination(p, s(in, "combination_id"));
                    if (comb == null) {
                        // Entries before the unknown one stay saved, since they were changed in
                        // place.
                        return failure("Combination not found: " + s(in, "combination_id"));
                    }
                    // Each pair maps the app's field name to the stored name; absent or null
                    // fields keep their stored value.
                    for (String[] field : new String[][]{{"reference", "reference"}, {"ean13", "ean13"}, {"isbn", "isbn"}, {"upc", "upc"},
                            {"impact_on_weight", "weight_impact"}, {"wholesale_price", "wholesale_price"}, {"impact_on_price", "price_impact"},
                            {"quantity", "quantity"}, {"minimal_quantity", "minimal_quantity"}, {"available_date", "available_date"}}) {
                        if (in.has(field[0]) && !in.get(field[0]).isJsonNull()) {
                            comb.add(field[1], in.get(field[0]));
                        }
                    }
                    if (in.has("images_assigned") && in.get("images_assigned").isJsonArray()) {
                        JsonArray images = new JsonArray();
                        for (JsonElement i : in.getAsJsonArray("images_assigned")) {
                            images.add(Long.parseLong(s(i.getAsJsonObject(), "id_image")));
                        }
                        comb.add("images", images);
                    }
                    // setDefault clears the mark on every other combination of the product.
                    if (in.has("default_on") && in.get("default_on").getAsInt() == 1) {
                        setDefault(p, s(comb, "id"));
                    }
                }
                break;
            case "delete_product_combinations":
                Set<String> gone = new HashSet<>();
                // all set to "1" removes every combination; otherwise the ids come from the
                // combinations list in data.
                if (c.get("all").equals("1")) {
                    for (JsonElement e : combinations) {
                        gone.add(s(e.getAsJsonObject(), "id"));
                    }
                } else if (sent.has("combinations")) {
                    gone.addAll(strings(sent.getAsJsonArray("combinations")));
                }
                for (int i = combinations.size() - 1; i >= 0; i--) {
                    if (gone.contains(s(combinations.get(i).getAsJsonObject(), "id"))) {
                        combinations.remove(i);
                    }
                }
                // When the default was removed, the first remaining combination takes its place;
                // with none left the default id sent back is "".
                String kept = defaultCombination(p);
                if (kept.isEmpty() && combinations.size() > 0) {
                    kept = s(combinations.get(0).getAsJsonObject(), "id");
                    setDefault(p, kept);
                }
                // With no combinations left the product's quantity keeps its last value, since
                // updateQuantity changes it only when there are some.
                updateQuantity(p);
                return obj("success", "true", "combinations_count", combinations.size(), "default_combination_id", kept);
            case "change_default_combination":
                if (combination(p, c.get("combination_id")) == null) {
                    return failure("Combination not found");
                }
                setDefault(p, c.get("combination_id"));
                return success();
            default:
                break;
        }
        // get, generate and save end here: the stock is summed again and the combinations listed,
        // paged.
        updateQuantity(p);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : combinations) {
            rows.add(combinationRow(p, e.getAsJsonObject()));
        }
        JsonObject answer = obj("combinations_count", rows.size(), "combinations", array(page(rows, c)));
        if (!function.equals("get_product_combinations")) {
            answer.addProperty("success", "true");
        }
        return answer;
    }

    private JsonObject combinationRow(JsonObject p, JsonObject comb) {
        JsonArray images = new JsonArray();
        for (JsonElement i : comb.getAsJsonArray("images")) {
            images.add(obj("id_image", i.getAsString()));
        }
        // available_date is read with n, so a missing one is 0, and minimal_quantity defaults to
        // "1".
        return obj("combination_id", comb.get("id"), "id_product", p.get("id"), "combination_name", combinationName(comb),
                "reference", s(comb, "reference"), "id_shop", 1, "ean13", s(comb, "ean13"), "isbn", s(comb, "isbn"), "upc", s(comb, "upc"),
                "impact_on_weight", s(comb, "weight_impact"), "wholesale_price", s(comb, "wholesale_price"),
                "impact_on_price", s(comb, "price_impact"), "quantity", (int) n(comb, "quantity"), "default_on", (int) n(comb, "default"),
                "available_date", (long) n(comb, "available_date"), "impact_on_unit_price", "0.000000",
                "minimal_quantity", opt(comb, "minimal_quantity", "1"), "images_assigned", images);
    }

    private String combinationName(JsonObject comb) {
        List<String> parts = new ArrayList<>();
        for (JsonElement a : comb.getAsJsonArray("attributes")) {
            for (JsonObject g : list("attribute_groups")) {
                for (JsonElement v : g.getAsJsonArray("values")) {
                    // Each attribute id is looked up in every group; ids that no group has are
                    // skipped. Names come out as "Color - Red, Size - M".
                    if (s(v.getAsJsonObject(), "id").equals(a.getAsString())) {
                        parts.add(s(g, "name") + " - " + s(v.getAsJsonObject(), "name"));
                    }
                }
            }
        }
        return String.join(", ", parts);
    }

    private static JsonObject combination(JsonObject p, String id) {
        for (JsonElement e : p.getAsJsonArray("combinations")) {
            if (s(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static void setDefault(JsonObject p, String id) {
        for (JsonElement e : p.getAsJsonArray("combinations")) {
            // Exactly one combination is marked when the id exists; an unknown id clears them all.
            e.getAsJsonObject().addProperty("default", s(e.getAsJsonObject(), "id").equals(id) ? 1 : 0);
        }
    }

    private static String defaultCombination(JsonObject p) {
        for (JsonElement e : p.getAsJsonArray("combinations")) {
            // The first combination marked 1 wins; "" means none is marked.
            if (n(e.getAsJsonObject(), "default") == 1) {
                return s(e.getAsJsonObject(), "id");
            }
        }
        return "";
    }

    /** A product with combinations has the stock of its combinations together. */
    private static void updateQuantity(JsonObject p) {
        JsonArray combinations = p.getAsJsonArray("combinations");
        // The product's stock becomes the sum of its combinations: 2, 0 and 5 give 7. Without
        // combinations the product's own quantity stays.
        if (combinations.size() > 0) {
            int total = 0;
            for (JsonElement e : combinations) {
                total += (int) n(e.getAsJsonObject(), "quantity");
            }
            p.addProperty("quantity", total);
        }
    }

    private long nextCombinationId() {
        long next = 1;
        for (JsonObject p : list("products")) {
            next = Math.max(next, nextId(null, p.getAsJsonArray("combinations")));
        }
        return next;
    }

    // ---------------------------------------------------------------- abandoned carts

    private JsonObject carts(Call c) {
        String search = c.get("search_carts").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject cart : list("carts")) {
            // Rows are built before filtering so that guests are searched as "Guest" with the
            // cart's own email.
            JsonObject row = cartRow(cart, c);
            boolean match = search.isEmpty() || s(cart, "id").equals(search) || s(row, "customer").toLowerCase(Locale.ROOT).contains(search)
                    || s(row, "email").toLowerCase(Locale.ROOT).contains(search);
            if (match && inRange(s(cart, "date_add"), c.get("carts_from"), c.get("carts_to"))) {
                found.add(cart);
            }
        }
        Map<String, Comparator<JsonObject>> keys = new HashMap<>();
        // Each comparison builds the row again to get the name.
        keys.put("name", Comparator.comparing(cart -> s(cartRow(cart, c), "customer")));
        keys.put("total", Comparator.comparingDouble(this::cartTotal));
        keys.put("qty", Comparator.comparingInt(cart -> quantity(cart.getAsJsonArray("lines"))));
        keys.put("date", Comparator.comparing(cart -> s(cart, "date_add")));
        sort(found, c, keys);
        double total = 0;
        // The total covers every matching cart, not only the page.
        for (JsonObject cart : found) {
            total += cartTotal(cart);
        }
        JsonArray rows = new JsonArray();
        for (JsonObject cart : page(found, c)) {
            rows.add(cartRow(cart, c));
        }
        return obj("abandoned_carts_count", found.size(), "abandoned_carts_total", money(c, total), "abandoned_carts", rows);
    }

    private JsonObject cartDetails(Call c) {
        JsonObject cart = byId("carts", c.get("cart_id"));
        if (cart == null) {
            return failure("Cart not found");
        }
        // Cart lines belong to no order, so their order_id is "".
        List<JsonObject> lines = lineRows(cart.getAsJsonArray("lines"), c, "");
        return obj("cart_info", cartRow(cart, c), "cart_products", array(page(lines, c)), "cart_products_count", lines.size());
    }

    private JsonObject cartRow(JsonObject cart, Call c) {
        JsonObject cu = byId("customers", s(cart, "customer"));
        // A cart is registered when its customer id matches a customer; otherwise the cart's own
        // email is used and the name is "Guest".
        boolean registered = cu != null;
        return obj("id_cart", s(cart, "id"), "id_customer", registered ? s(cu, "id") : "0", "date_add", s(cart, "date_add"),
                "email", registered ? s(cu, "email") : s(cart, "email"), "firstname", registered ? s(cu, "firstname") : "",
                "lastname", registered ? s(cu, "lastname") : "", "customer", registered ? fullName(cu) : "Guest",
                "shop_name", s(store, "shop_name"), "carrier_name", s(cart, "carrier"), "cart_total", money(c, cartTotal(cart)),
                "cart_count_products", String.valueOf(quantity(cart.getAsJsonArray("lines"))),
                "account_registered", registered ? "Yes" : "No", "phone", registered ? s(cu, "phone") : "");
    }

    private double cartTotal(JsonObject cart) {
        double total = 0;
        for (JsonElement e : cart.getAsJsonArray("lines")) {
            // Cart lines have no stored price, so linePrice works out each one from the product
            // and combination.
            total += linePrice(e.getAsJsonObject()) * n(e.getAsJsonObject(), "qty");
        }
        return total;
    }

    // ---------------------------------------------------------------- shared pieces

    /** Order or cart lines in the shape of the app's ProductModel. */
    private List<JsonObject> lineRows(JsonArray lines, Call c, String orderId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            JsonObject p = byId("products", s(line, "product"));
            // The line's combination is looked up only when its product still exists.
            JsonObject comb = p == null ? null : combination(p, s(line, "combination"));
            JsonObject row = obj("order_id", orderId, "product_id", s(line, "product"), "product_name", lineName(line),
                    "product_quantity", s(line, "qty"), "quantity", s(line, "qty"), "product_price", money(c, linePrice(line)),
                    "price", money(c, linePrice(line) * n(line, "qty")), "sku", comb != null && !s(comb, "reference").isEmpty() ? s(comb, "reference") : s(p, "reference"),
                    "model", s(p, "model"), "status_code", s(p, "status"));
            for (String code : new String[]{"ean13", "upc", "isbn"}) {
                // A combination's own codes win when non-empty; otherwise the product's codes are
                // used, or "" when the product is gone.
                row.addProperty(code, comb != null && !s(comb, code).isEmpty() ? s(comb, code) : s(p, code));
            }
            if (!c.get("without_thumbnails").equals("1") && p != null) {
                row.addProperty("thumbnail", coverUrl(p, c));
            }
            if (comb != null) {
                JsonObject options = new JsonObject();
                // The combination's name is split back into options: "Color - Red, Size - M" gives
                // {"Color": "Red", "Size": "M"}, and a name with no known attributes gives {"":
                // ""}.
                for (String part : combinationName(comb).split(", ")) {
                    String[] pair = part.split(" - ", 2);
                    options.addProperty(pair[0], pair.length > 1 ? pair[1] : "");
                }
                row.add("prod_options", options);
            }
            rows.add(row);
        }
        return rows;
    }

    private String lineName(JsonObject line) {
        JsonObject p = byId("products", s(line, "product"));
        JsonObject comb = p == null ? null : combination(p, s(line, "combination"));
        // A line whose product is gone is named "Product #" with the product id.
        return (p == null ? "Product #" + s(line, "product") : s(p, "name")) + (comb == null ? "" : " (" + combinationName(comb) + ")");
    }

    /** The line's own price, or for a cart line the product's price with the combination's impact. */
    private double linePrice(JsonObject line) {
        // Order lines keep the price they were sold at. A cart line uses today's product price
        // plus the combination's impact: 20 and 2.5 give 22.5.
        if (line.has("price")) {
            return n(line, "price");
        }
        JsonObject p = byId("products", s(line, "product"));
        JsonObject comb = p == null ? null : combination(p, s(line, "combination"));
        return (p == null ? 0 : n(p, "price")) + (comb == null ? 0 : n(comb, "price_impact"));
    }

    private double orderTotal(JsonObject o) {
        // Shipping minus discount plus each line's price times quantity: 2 × 10 + 1 × 15 + 5 - 3
        // gives 37.
        double total = n(o, "shipping") - n(o, "discount");
        for (JsonElement e : o.getAsJsonArray("lines")) {
            total += n(e.getAsJsonObject(), "price") * n(e.getAsJsonObject(), "qty");
        }
        return total;
    }

    private static int quantity(JsonArray lines) {
        int count = 0;
        for (JsonElement e : lines) {
            // Each quantity is cut to a whole number before adding.
            count += (int) n(e.getAsJsonObject(), "qty");
        }
        return count;
    }

    private JsonObject customer(JsonObject o) {
        JsonObject cu = byId("customers", s(o, "customer"));
        // A missing customer gives an empty object, so s reads "" from it.
        return cu != null ? cu : new JsonObject();
    }

    private String customerName(JsonObject o) {
        return fullName(customer(o));
    }

    private static String fullName(JsonObject cu) {
        // Trimmed, so a customer with only a first name gives "Ann" with no trailing space.
        return (s(cu, "firstname") + " " + s(cu, "lastname")).trim();
    }

    /** The customer's address for billing or shipping: one of that type, else one for both. */
    private static JsonObject address(JsonObject cu, String type) {
        JsonObject both = null;
        for (JsonElement e : cu.has("addresses") ? cu.getAsJsonArray("addresses") : new JsonArray()) {
            String t = s(e.getAsJsonObject(), "type");
            // A matching type wins even after a "both" address; otherwise the first "both" is
            // used, and null means neither exists.
            if (t.equals(type)) {
                return e.getAsJsonObject();
            }
            if (t.equals("both") && both == null) {
                both = e.getAsJsonObject();
            }
        }
        return both;
    }

    private String statusName(String code) {
        // Statuses are keyed by their "code" field; the other lists used with listName are keyed
        // by "id".
        return listName("statuses", code, "code");
    }

    private String groupName(String id) {
        return listName("customer_groups", id);
    }

    private String stockTitle(JsonObject p) {
        // A product with stock takes its own stock status's name; one with none takes the name of
        // the stock status with id "7".
        return n(p, "quantity") > 0 ? listName("stock_statuses", s(p, "stock_status")) : listName("stock_statuses", "7");
    }

    private String listName(String list, String id) {
        return listName(list, id, "id");
    }

    private String listName(String list, String id, String idName) {
        for (JsonObject row : list(list)) {
            if (s(row, idName).equals(id)) {
                return s(row, "name");
            }
        }
        return "";
    }

    /** A list of the data as an id-to-name object. */
    private JsonObject names(String list) {
        JsonObject answer = new JsonObject();
        for (JsonObject row : list(list)) {
            // A repeated id keeps the last name.
            answer.addProperty(s(row, "id"), s(row, "name"));
        }
        return answer;
    }

    private static JsonArray langValue(String lang, String value) {
        JsonArray answer = new JsonArray();
        answer.add(obj("id_lang", lang, "value", value));
        return answer;
    }

    private JsonObject currency(String code) {
        JsonObject fallback = null;
        for (JsonObject cur : list("currencies")) {
            // The requested code is matched regardless of case, the store's default code exactly.
            // An empty or unknown code falls back to the default, and null comes only when the
            // default is not listed either.
            if (s(cur, "code").equalsIgnoreCase(code)) {
                return cur;
            }
            if (s(cur, "code").equals(s(store, "default_currency"))) {
                fallback = cur;
            }
        }
        return fallback;
    }

    /** An amount of the store's currency in the requested one, with its symbol. */
    private static String money(Call c, double amount) {
        // The amount is in the store's currency and is multiplied by the rate: 12.5 at rate 0.9
        // with symbol "€" gives "€11.25". Locale.US keeps the decimal point a dot.
        return s(c.cur, "symbol") + String.format(Locale.US, "%.2f", amount * n(c.cur, "rate"));
    }

    private static String coverId(JsonObject p) {
        for (JsonElement e : p.getAsJsonArray("images")) {
            // The first image marked "1" is the cover; null when none is.
            if (s(e.getAsJsonObject(), "cover").equals("1")) {
                return s(e.getAsJsonObject(), "id");
            }
        }
        return null;
    }

    private static String coverUrl(JsonObject p, Call c) {
        String cover = coverId(p);
        return cover == null ? "" : imageUrl(c, cover);
    }

    private static String imageUrl(Call c, String id) {
        // The ".png" suffix is optional in handle's image pattern, so these URLs route there.
        return c.base + "/img/" + id + ".png";
    }

    private long nextImageId() {
        // Ids start at 1000 and go one above every product image id and every upload id: images up
        // to 1003 and an upload 1005 give 1006.
        long next = 1000;
        for (JsonObject p : list("products")) {
            next = Math.max(next, nextId(null, p.getAsJsonArray("images")));
        }
        for (long id : uploads.keySet()) {
            next = Math.max(next, id + 1);
        }
        return next;
    }

    private long nextId(String list, JsonArray rows) {
        long next = 1;
        // rows, when given, wins over the named list. The next id is one above the largest, 1 for
        // an empty list; every id must be numeric, or getAsLong throws.
        for (JsonElement e : rows != null ? rows : data.getAsJsonArray(list)) {
            next = Math.max(next, e.getAsJsonObject().get("id").getAsLong() + 1);
        }
        return next;
    }

    /** A generated 48x48 PNG of one colour, picked from the image id. */
    private static byte[] png(long id) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        // Image 0, the placeholder, is light grey; any other id takes the hue (id × 0.17) mod 1,
        // so id 1003 gives about 0.51, and neighbouring ids get well separated colours.
        int rgb = id == 0 ? 0xDDDDDD : Color.HSBtoRGB((id * 0.17f) % 1f, 0.55f, 0.85f);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private List<JsonObject> list(String name) {
        // A new list holding the data's own objects: changing a row changes the data, but adding
        // to or removing from this list does not.
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(name)) {
            rows.add(e.getAsJsonObject());
        }
        return rows;
    }

    private JsonObject byId(String list, String id) {
        for (JsonObject row : list(list)) {
            // The id is trimmed and compared as a string, so "7" finds id 7 but "07" does not; a
            // null id is treated as "".
            if (s(row, "id").equals(id == null ? "" : id.trim())) {
                return row;
            }
        }
        return null;
    }

    /** Sorts by sort_by (id when it names no other key), ascending only when order_by is asc. */
    private static void sort(List<JsonObject> rows, Call c, Map<String, Comparator<JsonObject>> keys) {
        Comparator<JsonObject> byId = Comparator.comparingDouble(row -> n(row, "id"));
        // An unknown sort_by falls back to the caller's "id" key, else to the numeric id; ties are
        // always broken by id.
        Comparator<JsonObject> comparator = keys.getOrDefault(c.get("sort_by"), keys.getOrDefault("id", byId)).thenComparing(byId);
        // Any order_by but "asc" sorts descending, and ties are reversed with it.
        rows.sort(c.get("order_by").equalsIgnoreCase("asc") ? comparator : comparator.reversed());
    }

    /** The page asked for by page (from 1; 0 counts as 1) and show (25 when absent). */
    private static <T> List<T> page(List<T> rows, Call c) {
        // show is at least 1, and page below 1 counts as 1. With 60 rows and show 25, page 3 gives
        // rows 50 to 59 and page 5 an empty list.
        int show = Math.max(1, c.num("show", 25));
        int from = (Math.max(1, c.num("page", 1)) - 1) * show;
        // subList returns a view, so the page reads the rows as they stand.
        return rows.subList(Math.min(from, rows.size()), Math.min(from + show, rows.size()));
    }

    /** Whether the "yyyy-MM-dd HH:mm:ss" stamp falls within the app's MM/dd/yyyy bounds; an empty bound is open. */
    private static boolean inRange(String stamp, String from, String to) {
        LocalDate date = LocalDateTime.parse(stamp, STAMP).toLocalDate();
        LocalDate first = day(from);
        LocalDate last = day(to);
        // Both bounds count as inside and only the date part of the stamp is compared; a null
        // bound is open.
        return (first == null || !date.isBefore(first)) && (last == null || !date.isAfter(last));
    }

    private static LocalDate day(String text) {
        for (String pattern : new String[]{"MM/dd/yyyy", "yyyy-MM-dd"}) {
            try {
                // MM/dd/yyyy is tried first, then yyyy-MM-dd; an empty or other text gives null,
                // which callers treat as an open bound.
                return LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern(pattern));
            } catch (RuntimeException e) {
                // try the next form
            }
        }
        return null;
    }

    private static List<String> strings(JsonArray values) {
        List<String> answer = new ArrayList<>();
        for (JsonElement e : values) {
            answer.add(e.getAsString());
        }
        return answer;
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray answer = new JsonArray();
        rows.forEach(answer::add);
        return answer;
    }

    /** A JSON object from name, value pairs. */
    private static JsonObject obj(Object... pairs) {
        JsonObject answer = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            // Pairs come as name, value. A JSON element is added as is, a Number as a JSON number,
            // and anything else through String.valueOf, so null becomes "null" and true the string
            // "true". The count of arguments must be even.
            answer.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value
                    : value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(String.valueOf(value)));
        }
        return answer;
    }

    private static String s(JsonObject o, String name) {
        JsonElement value = o == null ? null : o.get(name);
        // A null object, a missing member or a JSON null gives ""; an object or array gives its
        // JSON text.
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static String opt(JsonObject o, String name, String fallback) {
        // The fallback is used only when the member is absent; a member holding null gives "".
        return o.has(name) ? s(o, name) : fallback;
    }

    private static double n(JsonObject o, String name) {
        try {
            // Parsed from s's text: "12.50" gives 12.5, while "", true or any other unparsable
            // text gives 0.
            return Double.parseDouble(s(o, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String md5(String text) {
        try {
            // The digest of the UTF-8 bytes as lowercase hex, the form the hash check builds and
            // compares.
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // The mask keeps negative bytes from being sign-extended, so each byte is exactly two
            // hex digits.
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
