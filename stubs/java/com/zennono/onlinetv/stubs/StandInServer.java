// Stand-in, not the real service: part of the replacement server in stubs/ for the app's server,
// YouTube's Data API and the payment gateways, which can't be had here (see README.md).
package com.zennono.onlinetv.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app's server, YouTube's Data API and the two payment gateways, for running and
 * testing the app here. It listens on 127.0.0.1 and answers every request from what was sent and
 * from what it holds: accounts and orders in memory, the rest from the JSON files in the directory
 * named by the system property {@code stubs.data} (default {@code stubs/data}).
 * <p>
 * Endpoints are matched on the ending of the request path, so "/android/login.php" and
 * "/login.php" both reach login. The app reaches it through ApiClient's {@code onlinetv.server}
 * setting, which keeps paths and queries and replaces scheme, host and port.
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 8765;

    static final DateTimeFormatter TIME_12 = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.ENGLISH);

    private static final int[] PALETTE = {0x1565C0, 0x2E7D32, 0xC62828, 0x6A1B9A, 0xEF6C00, 0x00838F};

    private final int port;
    private final Path dataDir;
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private final JsonObject content;
    final Accounts accounts;
    final Payments payments;
    private final YouTube youTube;
    private HttpServer http;

    /**
     * Reads the data files; 0 as port takes any free one, which url() then names.
     */
    public StandInServer(int port) throws IOException {
        this.port = port;
        dataDir = Paths.get(System.getProperty("stubs.data", "stubs/data"));
        content = read("content.json");
        accounts = new Accounts(this, read("users.json"));
        payments = new Payments(this, read("prices.json"));
        youTube = new YouTube(this, read("youtube.json"));

        final JsonObject countries = read("country_state.json");
        endpoints.put("country_state.json", r -> Reply.json(countries));
        endpoints.put("all_notifications.php", r -> Reply.json(obj("notification", content.get("notifications"))));
        endpoints.put("menu_contents.php", this::menuContents);
        endpoints.put("dashboard_slider/slider.php", r -> Reply.json(slides("dashboard_slides")));
        endpoints.put("billing_slider/slider_billing_page.json", r -> Reply.json(slides("billing_slides")));
        endpoints.put(".png", r -> new Reply(200, "image/png", png(r.path)));

        endpoints.put("otp.php", accounts::otp);
        endpoints.put("register_app.php", accounts::register);
        endpoints.put("login.php", accounts::login);
        endpoints.put("resetpassword.php", accounts::resetPassword);
        endpoints.put("profilepasswordchange.php", accounts::changePassword);
        endpoints.put("profileupdate.php", accounts::updateProfile);
        endpoints.put("loginaudit.php", accounts::loginAudit);
        endpoints.put("contactus_app.php", accounts::contactUs);

        endpoints.put("price.php", payments::price);
        endpoints.put("payment.php", payments::order);
        endpoints.put("GetRSA.php", payments::rsaKey);
        endpoints.put("/transaction/initTrans", payments::initTrans);
        endpoints.put("ccavResponseHandler.php", payments::responsePage);
        endpoints.put("paymentstatus.php", payments::paymentStatus);
        endpoints.put("billing_dtls.php", payments::billing);
        endpoints.put("invoice.php", payments::invoice);
        endpoints.put("/client_api/v1/configuration", payments::braintreeConfiguration);
        endpoints.put("paypal_transaction.php", payments::payPal);

        endpoints.put("/youtube/v3/playlists", youTube::playlists);
        endpoints.put("/youtube/v3/playlistItems", youTube::playlistItems);
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // No executor: one thread answers every request in turn, so the stores need no locks.
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * "http://127.0.0.1:PORT", the value for the app's onlinetv.server setting.
     */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Whether the CCAvenue stand-in takes this order as paid. Nothing is ever paid here, so it
     * answers no; only a test's subclass may say otherwise.
     */
    protected boolean paymentMade(String orderId, double amount, String currency) {
        return false;
    }

    /**
     * Whether the Braintree stand-in settles this PayPal nonce. It declines; only a test's subclass
     * may settle.
     */
    protected boolean payPalSettled(String orderId, String nonce, double amount) {
        return false;
    }

    /**
     * Runs until killed. The port comes from the first argument, else the stubs.port property,
     * else 8765.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.port", DEFAULT_PORT);
        StandInServer server = new StandInServer(port);
        server.start();
        System.out.println("Stand-in server at " + server.url() + ", data from " + server.dataDir.toAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            Endpoint endpoint = null;
            for (Map.Entry<String, Endpoint> e : endpoints.entrySet()) {
                if (request.path.endsWith(e.getKey())) {
                    endpoint = e.getValue();
                    break;
                }
            }
            reply = endpoint == null ? Reply.text(404, "No such endpoint: " + request.path) : endpoint.answer(request);
        } catch (Exception e) {
            reply = Reply.text(500, e.toString());
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private JsonObject read(String name) throws IOException {
        String text = new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /**
     * A path from a data file ("images/slide-1.png") as an address on this server.
     */
    String absolute(String path) {
        return path.startsWith("http") ? path : url() + "/" + path;
    }

    private JsonArray slides(String key) {
        JsonArray slides = new JsonArray();
        for (JsonElement e : content.getAsJsonArray(key)) {
            JsonObject slide = e.getAsJsonObject();
            slides.add(obj("title", str(slide, "title"), "image_url", absolute(str(slide, "image_url"))));
        }
        return slides;
    }

    String contentString(String key) {
        return str(content, key);
    }

    private Reply menuContents(Request r) {
        switch (r.get("action")) {
            case "about":
                JsonArray about = new JsonArray();
                about.add(obj("content", str(content, "about")));
                return Reply.json(obj("about", about));
            case "live":
                return Reply.json(obj("live", content.get("live")));
            case "schedule":
                return Reply.json(schedule(LocalDateTime.now()));
            default:
                return Reply.json(error("Unknown action " + r.get("action")));
        }
    }

    /**
     * Today's programmes placed around now: the first half already over, the rest still to come,
     * at 15 minutes, then 1, 2, 3... hours either side, e.g. at 14:20 with six programmes 12:20,
     * 13:20, 14:05, 14:35, 15:20, 16:20. Times stay within today (00:00 to 23:59), so near midnight
     * several share the first or last minute; only in the minute 23:59 is nothing still to come.
     * No programmes give {}, the app's empty schedule.
     */
    JsonObject schedule(LocalDateTime now) {
        JsonArray programmes = content.getAsJsonArray("programmes");
        JsonObject reply = new JsonObject();
        if (programmes.size() == 0) {
            return reply;
        }
        int minute = now.getHour() * 60 + now.getMinute();
        int past = programmes.size() / 2;
        JsonArray list = new JsonArray();
        for (int i = 0; i < programmes.size(); i++) {
            int step = i < past ? past - 1 - i : i - past;
            int offset = step == 0 ? 15 : 60 * step;
            int at = Math.max(0, Math.min(23 * 60 + 59, minute + (i < past ? -offset : offset)));
            JsonObject programme = programmes.get(i).getAsJsonObject();
            list.add(obj("program_name", str(programme, "program_name"),
                    "time", now.toLocalDate().atTime(at / 60, at % 60).format(TIME_12),
                    "img", absolute(str(programme, "img")),
                    "date", now.format(DATE)));
        }
        reply.add("schedule", list);
        return reply;
    }

    /**
     * A plain 480x270 PNG in a colour chosen by the path, so each picture the data names exists.
     */
    static byte[] png(String name) throws IOException {
        int width = 480, height = 270, colour = PALETTE[Math.floorMod(name.hashCode(), PALETTE.length)];
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            pixels.write(0);
            int c = y < height * 3 / 4 ? colour : (colour >> 1) & 0x7F7F7F;
            for (int x = 0; x < width; x++) {
                pixels.write(c >> 16);
                pixels.write(c >> 8 & 0xFF);
                pixels.write(c & 0xFF);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            pixels.writeTo(deflater);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /**
     * {"key": value, ...} from pairs; strings, numbers, booleans and JSON values.
     */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof JsonElement) {
                o.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                o.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                o.addProperty(key, (Boolean) value);
            } else if (value == null) {
                o.add(key, JsonNull.INSTANCE);
            } else {
                o.addProperty(key, value.toString());
            }
        }
        return o;
    }

    /**
     * The app's error shape: {"error":true,"error_msg":...}.
     */
    static JsonObject error(String message) {
        return obj("error", true, "error_msg", message);
    }

    /**
     * A member as text, "" when absent or null.
     */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    interface Endpoint {
        Reply answer(Request request) throws Exception;
    }

    /**
     * The path and the parameters of a request, from its query and its form-encoded body.
     */
    static final class Request {
        final String path;
        private final Map<String, String> params = new HashMap<>();

        Request(HttpExchange exchange) throws IOException {
            URI uri = exchange.getRequestURI();
            path = uri.getRawPath();
            parse(uri.getRawQuery());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parse(body.toString("UTF-8"));
            }
        }

        private void parse(String query) throws UnsupportedEncodingException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        /**
         * The parameter as sent, "" when absent.
         */
        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JsonElement json) {
            return json(200, json);
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * 303 See Other: the browser follows with a GET of the location.
         */
        static Reply seeOther(String location) {
            Reply reply = new Reply(303, "text/plain; charset=utf-8", new byte[0]);
            reply.location = location;
            return reply;
        }
    }
}
