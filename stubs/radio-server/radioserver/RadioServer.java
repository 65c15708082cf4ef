/*
 * Stand-in for the radio's servers, which can't be had here: the Shoutcast/Icecast stream with
 * ICY metadata, the panel's album-art JSON, the radio's site text, the album images and Last.fm's
 * track.getInfo. Every answer is computed from the data folder: playlist.txt ("Artist - Track"
 * lines, advancing on a timer; an empty line is a break with no title), site.txt, stream.mp3
 * (sent in a loop) and images/ (a track's image is images/<artist-track>.png, lower case, other
 * characters as "-"; Last.fm knows the tracks that have one).
 *
 * Run: java stubs/radio-server/radioserver/RadioServer.java stubs/radio-server/data [port] [seconds a track]
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RadioServer {

    /** Bytes of audio between two ICY metadata blocks. */
    static final int META_INT = 8192;

    private final Path data;
    private final List<String> playlist;
    private final HttpServer server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private volatile int current;

    public RadioServer(Path data, int port, int secondsPerTrack) throws IOException {
        this.data = data;
        this.playlist = Files.readAllLines(data.resolve("playlist.txt"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream", this::stream);
        server.createContext("/albumart", exchange -> send(exchange, "application/json", albumArtJson(exchange)));
        server.createContext("/site", exchange -> send(exchange, "text/plain; charset=utf-8",
                Files.readAllBytes(data.resolve("site.txt"))));
        server.createContext("/images", this::image);
        // Any request under /2.0 is answered as track.getInfo in JSON, and the method, api_key and
        // format parameters are never read. Last.fm instead dispatches on method, refuses requests
        // without a valid api_key, and answers in XML unless format=json is given.
        server.createContext("/2.0", exchange -> send(exchange, "application/json", trackInfoJson(exchange)));
        server.start();
        timer.scheduleAtFixedRate(this::next, secondsPerTrack, secondsPerTrack, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        new RadioServer(Path.of(args[0]), port, args.length > 2 ? Integer.parseInt(args[2]) : 30);
        System.out.println("Radio server on port " + port);
    }

    /** The "Artist - Track" playing now. */
    public String title() {
        return playlist.get(current);
    }

    /** Moves on to the next track of the playlist. */
    public void next() {
        current = (current + 1) % playlist.size();
    }

    public void stop() {
        timer.shutdownNow();
        server.stop(0);
    }

    /** Sends stream.mp3 in a loop, with the StreamTitle block every META_INT bytes when asked. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(data.resolve("stream.mp3"));
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Smart FM");
        if (metadata) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (long sent = 0; ; sent++) {
                out.write(audio[(int) (sent % audio.length)]);
                if (metadata && (sent + 1) % META_INT == 0) {
                    byte[] text = ("StreamTitle='" + title() + "';").getBytes(StandardCharsets.UTF_8);
                    int blocks = (text.length + 15) / 16;
                    byte[] block = new byte[blocks * 16];
                    System.arraycopy(text, 0, block, 0, text.length);
                    out.write(blocks);
                    out.write(block);
                }
            }
        } catch (IOException closedByClient) {
            exchange.close();
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = data.resolve("images").resolve(path.substring(path.lastIndexOf('/') + 1));
        if (Files.isRegularFile(file)) {
            send(exchange, "image/png", Files.readAllBytes(file));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /** The panel's JSON for the track playing now; imageurl is empty when it has no image. */
    private byte[] albumArtJson(HttpExchange exchange) {
        String title = title();
        String url = imageUrl(exchange, "", title);
        return ("{\"data\":[{\"track\":{\"title\":\"" + title + "\",\"imageurl\":\"" + (url == null ? "" : url)
                + "\"}}]}").getBytes(StandardCharsets.UTF_8);
    }

    /** Last.fm's track.getInfo: the album images of a track that has one, else error 6. */
    private byte[] trackInfoJson(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String title = query.get("artist") + " - " + query.get("track");
        String small = imageUrl(exchange, "64x64/", title);
        // The image list holds only small and extralarge entries, while Last.fm's album images
        // also include medium and large.
        String json = small == null || !playlist.contains(title)
                ? "{\"error\":6,\"message\":\"Track not found\"}"
                : "{\"track\":{\"name\":\"" + query.get("track") + "\",\"artist\":{\"name\":\"" + query.get("artist")
                        + "\"},\"album\":{\"image\":[{\"#text\":\"" + small + "\",\"size\":\"small\"},{\"#text\":\""
                        + imageUrl(exchange, "300x300/", title) + "\",\"size\":\"extralarge\"}]}}}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /** The URL of a track's image on this server, or null when it has none. */
    private String imageUrl(HttpExchange exchange, String size, String title) {
        String name = title.toLowerCase().replaceAll("[^a-z0-9]+", "-") + ".png";
        if (!Files.isRegularFile(data.resolve("images").resolve(name))) {
            return null;
        }
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/" + size + name;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
