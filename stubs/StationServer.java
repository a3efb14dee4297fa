/*
 * Station stand-in server: the station's own web server can't be had, so this small working one
 * takes its place on this machine. It plays stubs/playlist.txt in a loop by the clock and answers
 * what the app reads: /NowPlaying, /History, the /stream the player opens, and plain generated
 * images for the logo and each track's artwork.
 * Run from the project's root: java stubs/StationServer.java [port]   (default 8090)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StationServer {

    static final int HISTORY_SIZE = 10;
    static final int SAMPLE_RATE = 8000;

    final List<String> titles = new ArrayList<>();
    final List<Integer> seconds = new ArrayList<>();

    StationServer(List<String> playlist) {
        for (String line : playlist) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                int space = line.indexOf(' ');
                seconds.add(Integer.parseInt(line.substring(0, space)));
                titles.add(line.substring(space + 1).trim());
            }
        }
    }

    /** The index of the track that plays now: the playlist loops from the epoch. */
    int current() {
        long total = 0;
        for (int s : seconds) total += s;
        long at = (System.currentTimeMillis() / 1000) % total;
        int i = 0;
        while (at >= seconds.get(i)) at -= seconds.get(i++);
        return i;
    }

    String track(int i, String artworkKey, String host) {
        return "{\"title\": \"" + titles.get(i).replace("\\", "\\\\").replace("\"", "\\\"")
                + "\", \"" + artworkKey + "\": \"http://" + host + "/artwork/" + i + ".png\"}";
    }

    void nowPlaying(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        send(exchange, "application/json", ("{\"current_track\": " + track(current(), "artwork_url_large", host) + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    void history(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        int now = current();
        StringBuilder tracks = new StringBuilder();
        for (int back = 1; back <= Math.min(HISTORY_SIZE, titles.size() - 1); back++) {
            tracks.append(back > 1 ? ", " : "").append(track((now - back + titles.size()) % titles.size(), "artwork_url", host));
        }
        send(exchange, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** A solid image: grey for the logo, a colour of its own for each track's artwork. */
    void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        Color color = Color.GRAY;
        if (name.startsWith("/artwork/")) {
            int i = Integer.parseInt(name.substring(9, name.length() - 4));
            if (i >= titles.size()) {
                send(exchange, "text/plain", null);
                return;
            }
            color = Color.getHSBColor((float) i / titles.size(), 0.7f, 0.9f);
        }
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, "image/png", png.toByteArray());
    }

    /** A live WAV stream, in real time until the listener leaves: each track is a tone of its own. */
    void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] header = new byte[44];
            String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
            int[] at = {0, 8, 12, 36};
            for (int t = 0; t < 4; t++) System.arraycopy(tags[t].getBytes(StandardCharsets.US_ASCII), 0, header, at[t], 4);
            // {offset, value}: sizes left open, PCM, one channel, 8-bit samples at SAMPLE_RATE.
            int[][] fields = {{4, -1}, {16, 16}, {20, 1 | 1 << 16}, {24, SAMPLE_RATE}, {28, SAMPLE_RATE}, {32, 1 | 8 << 16}, {40, -1}};
            for (int[] f : fields) {
                for (int b = 0; b < 4; b++) header[f[0] + b] = (byte) (f[1] >> (8 * b));
            }
            out.write(header);
            for (long sample = 0; ; ) {
                double pitch = 220 * Math.pow(2, current() / 12.0);
                byte[] chunk = new byte[SAMPLE_RATE / 2];
                for (int i = 0; i < chunk.length; i++, sample++) {
                    chunk[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * pitch * sample / SAMPLE_RATE));
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        }
    }

    public static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    public static HttpServer start(int port) throws IOException {
        StationServer station = new StationServer(Files.readAllLines(Paths.get("stubs/playlist.txt")));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/NowPlaying", station::nowPlaying);
        server.createContext("/History", station::history);
        server.createContext("/stream", station::stream);
        server.createContext("/logo.png", station::image);
        server.createContext("/artwork/", station::image);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("Station stand-in server on http://localhost:" + port + "/");
    }
}
