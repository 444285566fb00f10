/*
 * Stand-in for the servers that the app calls at fixed HTTPS addresses: the station's status page
 * and stream, the token page, the music search and its images. stubs/hosts sends those names to
 * 127.0.0.1, where this serves them on port 443 with the certificate in stubs/standin.p12.
 * Run from the project's root: java stubs/StandIn.java [--hls] [data folder, default stubs]
 * The data folder holds status.txt (station title, then the song on air) and catalogue.txt
 * ("Artist - Title" a line); both are read on every request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    static final Path TONE = Path.of("stubs/tone.mp3");
    static final int SEGMENT_SECONDS = 2;
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static boolean hls;
    static Path data = Path.of("stubs");

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            if (arg.equals("--hls")) hls = true; else data = Path.of(arg);
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/standin.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandIn::handle);
        server.start();
        System.out.println("stand-in servers on 127.0.0.1:443" + (hls ? ", stream as HLS" : ""));
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            switch (host + path) {
                case "stream.example/stream" -> statusPage(exchange);
                case "radio.example/stream" -> {
                    if (hls || query.containsKey("hls")) playlist(exchange); else liveStream(exchange);
                }
                case "radio.example/segment.mp3" -> send(exchange, 200, "audio/mpeg", Files.readAllBytes(TONE));
                case "tokens.example/varios/conseguirToken.php" -> {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.add(token);
                    send(exchange, 200, "text/html", token.getBytes(StandardCharsets.UTF_8));
                }
                case "api.spotify.com/v1/search" -> search(exchange, query);
                default -> {
                    if (host.equals("i.scdn.co") && path.startsWith("/image/")) image(exchange, path.substring(7));
                    else send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // The client went away, as a player does when it stops.
        } finally {
            exchange.close();
        }
    }

    static void statusPage(HttpExchange exchange) throws IOException {
        List<String> status = Files.readAllLines(data.resolve("status.txt"), StandardCharsets.UTF_8);
        String html = "<html><head><title>Estado del servidor</title></head><body>"
                + "<a href=\"https://www.shoutcast.com/Search?query=" + URLEncoder.encode(status.get(0), StandardCharsets.UTF_8) + "\">" + escape(status.get(0)) + "</a><br>"
                + "<a href=\"currentsong?sid=1\">" + escape(status.get(1)) + "</a></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the tone again and again at about the pace it plays, as a live station does. */
    static void liveStream(HttpExchange exchange) throws IOException {
        byte[] tone = Files.readAllBytes(TONE);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            while (true) {
                out.write(tone);
                out.flush();
                Thread.sleep(SEGMENT_SECONDS * 1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A live HLS playlist of the last three tone segments. */
    static void playlist(HttpExchange exchange) throws IOException {
        long sequence = System.currentTimeMillis() / (SEGMENT_SECONDS * 1000);
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
        for (long n = sequence; n < sequence + 3; n++) {
            m3u8.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nsegment.mp3?n=").append(n).append('\n');
        }
        send(exchange, 200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the entries whose words hold every word of q, each with its image address. */
    static void search(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!tokens.contains(query.getOrDefault("access_token", ""))) {
            send(exchange, 401, "application/json", "{\"error\":{\"status\":401,\"message\":\"Invalid access token\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> wanted = words(query.getOrDefault("q", ""));
        List<String> catalogue = Files.readAllLines(data.resolve("catalogue.txt"), StandardCharsets.UTF_8);
        List<String> items = new ArrayList<>();
        for (int id = 0; id < catalogue.size(); id++) {
            if (!wanted.isEmpty() && words(catalogue.get(id)).containsAll(wanted)) {
                // Each item carries only a name and one album image address. Spotify's real track
                // objects also hold artists, ids and more, and their album images usually come in
                // several sizes, each with a width and height.
                items.add("{\"name\":\"" + catalogue.get(id).replace("\"", "\\\"") + "\",\"album\":{\"images\":[{\"url\":\"https://i.scdn.co/image/" + id + "\"}]}}");
            }
        }
        String json = "{\"tracks\":{\"items\":[" + String.join(",", items) + "]}}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A plain square in a colour of its own for each catalogue entry. */
    static void image(HttpExchange exchange, String id) throws IOException {
        int entries = Files.readAllLines(data.resolve("catalogue.txt"), StandardCharsets.UTF_8).size();
        if (!id.matches("\\d{1,6}") || Integer.parseInt(id) >= entries) {
            send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Where Spotify's image host serves album artwork as JPEG, this answers with a generated
        // 64-pixel PNG of one colour.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Integer.parseInt(id) * 0.618f % 1, 0.7f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        words.removeIf(String::isEmpty);
        return words;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
