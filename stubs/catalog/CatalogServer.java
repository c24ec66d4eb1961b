/*
 * Stand-in for two servers that can't be had here: the GIF and sticker catalogue at
 * media.gifcatalog.example (/Apis/...) and the avatar server at avatar.example (/u/<id>).
 * It serves the small data set below over HTTPS, answers in the JSON the library reads, and draws
 * every image from the item's own data. The host names reach it through a hosts file that maps
 * them to 127.0.0.1 (see README).
 *
 * Start: java stubs/catalog/CatalogServer.java <server.p12> [password] [port]
 */
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CatalogServer {

    /** kind, category, number of items, the words the items are titled with */
    private static final String[][] DATA = {
            {"gif", "3d", "24", "cube ring spin"},
            {"gif", "nature", "12", "tree river leaf"},
            {"gif", "party", "6", "cake balloon"},
            {"sticker", "fly", "45", "bird kite plane"},
            {"sticker", "love", "8", "heart rose"},
            {"sticker", "nature", "5", "sun leaf"},
    };

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private CatalogServer(String keystore, String password, int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static CatalogServer start(String keystore, String password, int port) throws Exception {
        CatalogServer catalog = new CatalogServer(keystore, password, port);
        catalog.server.start();
        return catalog;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start(args[0], args.length > 1 ? args[1] : "changeit", args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("catalogue stand-in listening");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String host = exchange.getRequestHeaders().getFirst("Host");
        try {
            switch (path) {
                case "/Apis/getGifCategories":
                    send(exchange, 200, "application/json", categories("gif").getBytes(StandardCharsets.UTF_8));
                    return;
                case "/Apis/getStickersCategories":
                    send(exchange, 200, "application/json", categories("sticker").getBytes(StandardCharsets.UTF_8));
                    return;
                case "/Apis/getGifs":
                    send(exchange, 200, "application/json", search("gif", query, host).getBytes(StandardCharsets.UTF_8));
                    return;
                case "/Apis/getStickers":
                    send(exchange, 200, "application/json", search("sticker", query, host).getBytes(StandardCharsets.UTF_8));
                    return;
                default:
                    if (path.startsWith("/media/") && findItem(path.substring(7)) != null) {
                        boolean sticker = path.endsWith(".png");
                        send(exchange, 200, sticker ? "image/png" : "image/gif",
                                mediaImage(path.substring(7, path.lastIndexOf('.')), sticker));
                    } else if (path.startsWith("/u/") && path.length() > 3) {
                        int size = Math.min(512, Math.max(1, Integer.parseInt(query.getOrDefault("s", "64"))));
                        send(exchange, 200, "image/png", avatar(path.substring(3), size));
                    } else {
                        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    }
            }
        } catch (NumberFormatException e) {
            send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String categories(String kind) {
        StringBuilder json = new StringBuilder("{\"data\":[");
        for (String[] row : DATA) {
            if (row[0].equals(kind)) {
                if (json.charAt(json.length() - 1) == '}') json.append(',');
                json.append("{\"name\":\"").append(row[1]).append("\"}");
            }
        }
        return json.append("]}").toString();
    }

    /** The items of this kind whose title holds every word searched, paged by offset and limit. */
    private static String search(String kind, Map<String, String> query, String host) {
        List<String> words = Arrays.asList(query.getOrDefault("categoryType", "").toLowerCase().trim().split("\\s+"));
        int offset = Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0")));
        int limit = Math.max(0, Integer.parseInt(query.getOrDefault("limit", "20")));
        List<String> matches = new ArrayList<>();
        for (String[] row : DATA) {
            if (!row[0].equals(kind)) continue;
            String[] titleWords = row[3].split(" ");
            for (int n = 0; n < Integer.parseInt(row[2]); n++) {
                String title = row[1] + " " + titleWords[n % titleWords.length];
                if (words.get(0).isEmpty() || Arrays.asList(title.split(" ")).containsAll(words)) {
                    matches.add(kind + "-" + row[1] + "-" + n);
                }
            }
        }
        String extension = kind.equals("sticker") ? ".png" : ".gif";
        StringBuilder json = new StringBuilder("{\"data\":[");
        int end = Math.min(matches.size(), offset + limit);
        for (int i = offset; i < end; i++) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"id\":\"").append(matches.get(i))
                    .append("\",\"images\":{\"original\":{\"url\":\"https://").append(host).append("/media/")
                    .append(matches.get(i)).append(extension).append("\"}}}");
        }
        json.append("],\"pagination\":{\"total_count\":").append(matches.size()).append("}}");
        return json.toString();
    }

    /** The data row of a media file name such as sticker-fly-7.png, when it names an item. */
    private static String[] findItem(String fileName) {
        String[] parts = fileName.split("[-.]");
        if (parts.length != 4 || !parts[3].equals(parts[0].equals("sticker") ? "png" : "gif")) return null;
        for (String[] row : DATA) {
            if (row[0].equals(parts[0]) && row[1].equals(parts[1]) && parts[2].matches("\\d{1,4}")
                    && Integer.parseInt(parts[2]) < Integer.parseInt(row[2])) {
                return row;
            }
        }
        return null;
    }

    private static Color colorOf(String id) {
        return Color.getHSBColor((id.hashCode() & 0xFFFF) / 65536f, 0.7f, 0.9f);
    }

    /** A sticker is a square of its colour on a transparent ground; a GIF is its colour all over. */
    private static byte[] mediaImage(String id, boolean sticker) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, sticker ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(colorOf(id));
        if (sticker) graphics.fillRect(4, 4, 8, 8);
        else graphics.fillRect(0, 0, 16, 16);
        graphics.dispose();
        return encode(image, sticker ? "png" : "gif");
    }

    private static byte[] avatar(String id, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(colorOf(id));
        graphics.fillRect(0, 0, size, size);
        graphics.dispose();
        return encode(image, "png");
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
