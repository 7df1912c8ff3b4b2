package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside hosts that the sample content names (file and feed hosts): an HTTP
 * server on this machine that serves the files of one folder, and for a folder's feed.rss that is
 * not a file, a podcast feed of its audio files. A folder is also a Shoutcast-style station: its
 * {@code stream} loops its audio files at their bitrate, and its {@code 7.html} is the station's
 * status page (listeners now, by address, peak and max, bitrate, the song on air). Start it with
 * {@code java -cp target/classes standin.StandInServer [port] [folder]}; the sample arrays point
 * at http://localhost:8389/.
 */
public class StandInServer {
    public static final int DEFAULT_PORT = 8389;

    private final File root;
    private final HttpServer server;
    /** Bytes per second for file answers; 0 sends them at full speed. */
    private volatile int bytesPerSecond;
    private final Map<File, Station> stations = new ConcurrentHashMap<>();

    public StandInServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serveFile);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + getPort() + "/" + path;
    }

    public void setBytesPerSecond(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        File folder = file.getParentFile();
        boolean station = !file.exists() && file.getName().matches("stream|7\\.html") && folder.isDirectory();
        if (station && folder.getPath().startsWith(root.getCanonicalPath())) {
            Station state = stations.computeIfAbsent(folder, f -> new Station());
            if (file.getName().equals("stream")) {
                stream(exchange, state, audioFiles(folder));
            } else {
                send(exchange, 200, "text/html", state.status(audioFiles(folder)).getBytes("UTF-8"));
            }
            return;
        }
        boolean feed = !file.exists() && file.getName().equals("feed.rss") && file.getParentFile().isDirectory();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !(file.isFile() || feed)) {
            send(exchange, 404, "text/html", ("<html><body>Not found: " + exchange.getRequestURI().getPath() + "</body></html>").getBytes("UTF-8"));
            return;
        }
        byte[] rss = feed ? feed(exchange, file.getParentFile()) : null;
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, feed ? rss.length : file.length());
        try (InputStream in = feed ? new ByteArrayInputStream(rss) : new FileInputStream(file);
             OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[bytesPerSecond > 0 ? Math.max(1, Math.min(4096, bytesPerSecond / 10)) : 8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
                if (bytesPerSecond > 0) {
                    sleep(n * 1000L / bytesPerSecond);
                }
            }
        } catch (IOException closedByClient) {
            // The client hung up (a cancelled download); nothing more to send.
        }
    }

    /**
     * A podcast feed of a folder that holds no feed.rss of its own: one item per audio file, by
     * name, with the file as its enclosure.
     */
    private static byte[] feed(HttpExchange exchange, File folder) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI().getPath().replaceAll("feed\\.rss$", "");
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">"
                + "<channel><title>" + xml(folder.getName()) + "</title><link>" + base + "</link>\n");
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        for (File f : audioFiles(folder)) {
            String name = URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20");
            rss.append("<item><title>").append(xml(f.getName().replaceAll("\\.[^.]*$", ""))).append("</title><pubDate>")
                    .append(date.format(new Date(f.lastModified()))).append("</pubDate><enclosure url=\"")
                    .append(base).append(name).append("\" length=\"").append(f.length()).append("\" type=\"")
                    .append(contentType(f.getName())).append("\"/></item>\n");
        }
        return rss.append("</channel></rss>\n").toString().getBytes("UTF-8");
    }

    private static File[] audioFiles(File folder) {
        File[] files = folder.listFiles(f -> f.isFile() && f.getName().matches("(?i).*\\.(mp3|ogg|wav)"));
        Arrays.sort(files);
        return files;
    }

    /** A station's listener: the folder's songs in turn, at their bitrate, until the listener leaves. */
    private static void stream(HttpExchange exchange, Station station, File[] songs) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (songs.length == 0 || !station.join(address)) {
            send(exchange, songs.length == 0 ? 404 : 503, "text/html", "<html><body>Off air or full</body></html>".getBytes("UTF-8"));
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(songs[0].getName()));
            // A Shoutcast server answers a listener with icy- headers such as the station name and
            // bitrate, and interleaves song-title metadata when the client asks for it. This stub
            // sends a plain HTTP 200 with only a Content-Type followed by raw audio, and ignores
            // any Icy-MetaData request.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int i = 0; ; i = (i + 1) % songs.length) {
                station.onAir = songs[i];
                byte[] data = Files.readAllBytes(songs[i].toPath());
                int tenth = bitrate(songs[i]) * 1000 / 8 / 10;
                for (int off = 0; off < data.length; off += tenth) {
                    out.write(data, off, Math.min(tenth, data.length - off));
                    out.flush();
                    sleep(100);
                }
            }
        } catch (IOException listenerLeft) {
            exchange.close();
        } finally {
            station.leave(address);
        }
    }

    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** kbit/s from the MP3 (Layer III) frame header a file starts with; 128 for other files. */
    static int bitrate(File song) {
        byte[] head = new byte[3];
        try (InputStream in = new FileInputStream(song)) {
            if (in.read(head) == 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xe6) == 0xe2) {
                int index = (head[2] & 0xff) >> 4;
                if (index > 0 && index < 15) {
                    return ((head[1] & 0x08) != 0 ? MPEG1_KBPS : MPEG2_KBPS)[index];
                }
            }
        } catch (IOException e) {
            // Not readable: the default below.
        }
        return 128;
    }

    /** A folder's station: its listeners now (connections per address), the peak and the song on air. */
    private static final class Station {
        static final int MAX_LISTENERS = 32;
        private final Map<String, Integer> connections = new HashMap<>();
        private int listeners;
        private int peak;
        volatile File onAir;

        synchronized boolean join(String address) {
            if (listeners >= MAX_LISTENERS) {
                return false;
            }
            connections.merge(address, 1, Integer::sum);
            peak = Math.max(peak, ++listeners);
            return true;
        }

        synchronized void leave(String address) {
            listeners--;
            connections.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
        }

        /** 7.html: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
        synchronized String status(File[] songs) {
            File song = onAir != null ? onAir : songs.length > 0 ? songs[0] : null;
            return "<html><body>" + listeners + "," + (songs.length > 0 ? 1 : 0) + "," + peak + "," + MAX_LISTENERS
                    + "," + connections.size() + "," + (song != null ? bitrate(song) : 0) + ","
                    + (song != null ? xml(song.getName().replaceAll("\\.[^.]*$", "")) : "") + "</body></html>";
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".xml") || n.endsWith(".rss")) return "application/rss+xml";
        if (n.endsWith(".m3u")) return "audio/x-mpegurl";
        if (n.endsWith(".pls")) return "audio/x-scpls";
        if (n.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/www");
        StandInServer server = new StandInServer(folder, port).start();
        System.out.println("Serving " + folder.getAbsolutePath() + " at " + server.url(""));
    }
}
