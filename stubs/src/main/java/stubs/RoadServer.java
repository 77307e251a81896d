// Stand-in for the road-report and map-tile servers that the MIDlet calls (api-host.example,
// roadreports.example, traffic-map.example, tile.openstreetmap.org). One small HTTP server on
// 127.0.0.1; the emulator reaches it as its HTTP proxy, so the MIDlet's URLs stay as they are.
//   /a/w.php?d=         the server's message: the lines given at start (none by default)
//   /a/r.php?d=         a new token for session p (p, the session's password, in the POST body)
//   /a/s.php?i=&lo=&la=&c=&s=&t=   stores a report when token i was issued for session p (POST body)
//   /a/i.php?x=&y=&z=   "P <column> <row> <code>" for each report in tile x,y at zoom z
//   /<z>/<x>/<y>.png    a plain 256x256 map tile
// Usage: RoadServer [--port N] [--seed reports.txt] [--message message.txt]
// A seed file holds "longitude latitude code" lines.
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves every request from one handler that dispatches on the path. r.php issues a random base-36
 * token tied to the password p posted with it. s.php stores a report only when token i maps to
 * that same password. i.php returns each stored report whose Web-Mercator pixel at zoom z lies in
 * tile x,y. Seeded and submitted reports share one synchronized list, which reports() returns;
 * tileRequests() returns the tile paths asked for.
 */
public class RoadServer {
    /** One stored report: where, and what the s.php query said. */
    public static final class Report {
        public final double lon, lat;
        public final String code, course, speed;

        Report(double lon, double lat, String code, String course, String speed) {
            this.lon = lon;
            this.lat = lat;
            this.code = code;
            this.course = course;
            this.speed = speed;
        }

        public String toString() {
            return code + " at " + lon + " " + lat + " (course " + course + ", speed " + speed + ")";
        }
    }

    private final HttpServer server;
    private final List<String> message;
    private final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());
    private final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<String> tiles = Collections.synchronizedList(new ArrayList<String>());
    private final Random random = new Random();
    private final byte[] tilePng;

    public RoadServer(int port, String seedFile, List<String> message) throws IOException {
        this.message = message;
        if (seedFile != null) {
            for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 3 && !f[0].startsWith("#")) {
                    reports.add(new Report(Double.parseDouble(f[0]), Double.parseDouble(f[1]), f[2], "", ""));
                }
            }
        }
        tilePng = plainTile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Report> reports() {
        return reports;
    }

    /** The tiles asked for, as "z/x/y". */
    public List<String> tileRequests() {
        return tiles;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String password = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("p");
        System.out.println("RoadServer: " + exchange.getRequestURI());
        StringBuilder body = new StringBuilder();
        if (path.equals("/a/w.php")) {
            for (String line : message) {
                body.append(line).append('\n');
            }
        } else if (path.equals("/a/r.php")) {
            String token = Long.toString(Math.abs(random.nextLong()), 36);
            tokens.put(token, password);
            body.append(token).append('\n');
        } else if (path.equals("/a/s.php")) {
            String session = tokens.get(q.get("i"));
            if (session != null && session.equals(password)) {
                Report r = new Report(Double.parseDouble(q.get("lo")), Double.parseDouble(q.get("la")), q.get("t"), q.get("c"), q.get("s"));
                reports.add(r);
                System.out.println("RoadServer: report stored: " + r);
                body.append("OK\n");
            } else {
                body.append("ERR\n");
            }
        } else if (path.equals("/a/i.php")) {
            int x = Integer.parseInt(q.get("x")), y = Integer.parseInt(q.get("y")), z = Integer.parseInt(q.get("z"));
            synchronized (reports) {
                for (Report r : reports) {
                    long column = (long) Math.floor(worldX(r.lon) * 256 * (1L << z));
                    long row = (long) Math.floor(worldY(r.lat) * 256 * (1L << z));
                    if (column / 256 == x && row / 256 == y) {
                        body.append("P ").append(column).append(' ').append(row).append(' ').append(r.code).append('\n');
                    }
                }
            }
        } else if (path.matches("/\\d+/\\d+/\\d+\\.png")) {
            tiles.add(path.substring(1, path.length() - 4));
            // Every tile request gets the same blank image, unlike tile.openstreetmap.org, which
            // returns a rendered map for each z/x/y.
            send(exchange, 200, "image/png", tilePng);
            return;
        } else {
            send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "text/plain; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Web-Mercator position as a fraction of the world's width, 0 at 180 W. */
    static double worldX(double lon) {
        return (180 + lon) / 360;
    }

    /** Web-Mercator position as a fraction of the world's height, 0 at the top. */
    static double worldY(double lat) {
        double phi = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream os = exchange.getResponseBody();
        os.write(data);
        os.close();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static byte[] plainTile() throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xe8eee0));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0xc0c8b8));
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String seed = null;
        List<String> message = new ArrayList<String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--seed")) {
                seed = args[i + 1];
            } else if (args[i].equals("--message")) {
                message = Files.readAllLines(Paths.get(args[i + 1]), StandardCharsets.UTF_8);
            }
        }
        RoadServer server = new RoadServer(port, seed, message);
        System.out.println("RoadServer on 127.0.0.1:" + server.port());
    }
}
