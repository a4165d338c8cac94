// Stand-in for the update server (the real one can't be had here): serves the files of one folder
// on this machine as its catalogue.properties describes them, with sizes and MD5s computed from the
// files, and answers update.php, dllist.php, getdomain.php, statistics.php and file GETs with Range.
package com.galtenor.open;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UpdateServer {
    private final File dir;
    private final Properties catalogue = new Properties();
    private final HttpServer server;
    /** Each request's path and query, in order, for whoever watches the server. */
    public final List<String> requests = new ArrayList<String>();

    public UpdateServer(File dir, int port) throws IOException {
        this.dir = dir;
        try (InputStream in = new FileInputStream(new File(dir, "catalogue.properties"))) {
            catalogue.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + port();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            synchronized (requests) {
                requests.add(path + (q.isEmpty() ? "" : "?" + ex.getRequestURI().getRawQuery()));
            }
            System.out.println("UpdateServer: " + ex.getRequestMethod() + " " + ex.getRequestURI());
            if (path.endsWith("/update.php")) {
                send(ex, 200, "{\"list\":[" + updates(q) + "]}");
            } else if (path.endsWith("/dllist.php")) {
                send(ex, 200, "{\"list\":[" + games(q) + "]}");
            } else if (path.endsWith("/getdomain.php")) {
                send(ex, 200, "127.0.0.1:" + port() + "\n");
            } else if (path.endsWith("/statistics.php")) {
                send(ex, 200, "ok");
            } else if (path.startsWith("/files/") && new File(dir, path.substring(7)).isFile()) {
                sendFile(ex, new File(dir, path.substring(7)));
            } else {
                send(ex, 404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The app APK when newer than vercode, the shell zip when newer than shellver. */
    private String updates(Map<String, String> q) throws Exception {
        List<String> list = new ArrayList<String>();
        String[][] kinds = {{"apk", "app", "vercode"}, {"shell", "shell", "shellver"}};
        for (String[] kind : kinds) {
            String version = catalogue.getProperty(kind[1] + ".version");
            if (version != null && number(version) > number(q.getOrDefault(kind[2], "0"))) {
                File f = new File(dir, catalogue.getProperty(kind[1] + ".file"));
                list.add(json("type", kind[0], "force", Boolean.parseBoolean(catalogue.getProperty(kind[1] + ".force")),
                        "url", base() + "/files/" + f.getName(), "version", version, "size", String.valueOf(f.length()),
                        "md5", md5(f)));
            }
        }
        return String.join(",", list);
    }

    /**
     * full=1: the full package of every game. Else, for each sent game with a newer version here,
     * a patch when one applies to the sent MD5, or the full package.
     */
    private String games(Map<String, String> q) throws Exception {
        Map<String, String[]> sent = new HashMap<String, String[]>();
        for (String game : q.getOrDefault("games", "").split(",")) {
            String[] parts = game.split(":");
            if (parts.length == 4) {
                sent.put(parts[0], parts);
            }
        }
        List<String> list = new ArrayList<String>();
        for (String id : catalogue.getProperty("games", "").split(",")) {
            String key = "game." + id.trim() + ".";
            String version = catalogue.getProperty(key + "version");
            String[] local = sent.get(id.trim());
            if (!"1".equals(q.get("full")) && (local == null || number(local[1]) >= number(version))) {
                continue;
            }
            File full = new File(dir, catalogue.getProperty(key + "file"));
            File download = full;
            String omd5 = null;
            String from = local == null ? null : catalogue.getProperty(key + "patch." + number(local[1]) + ".from");
            if (!"1".equals(q.get("full")) && from != null && md5(new File(dir, from)).equals(local[3])) {
                download = new File(dir, catalogue.getProperty(key + "patch." + number(local[1]) + ".file"));
                omd5 = local[3];
            }
            list.add(json("gameId", id.trim(), "gameLib", catalogue.getProperty(key + "lib"),
                    "gameName", catalogue.getProperty(key + "name"), "url", base() + "/files/" + download.getName(),
                    "size", download.length(), "version", version, "level", catalogue.getProperty(key + "level"),
                    "metaVersion", catalogue.getProperty(key + "metaVersion"),
                    "forceUpdate", catalogue.getProperty(key + "forceUpdate"), "patch", omd5 != null, "omd5", omd5,
                    "nmd5", md5(full), "dmd5", md5(download),
                    "autodl", Boolean.parseBoolean(catalogue.getProperty(key + "autodl")),
                    "flag", number(catalogue.getProperty(key + "flag", "0"))));
        }
        return String.join(",", list);
    }

    private static String json(Object... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v == null) {
                continue;
            }
            sb.append(sb.length() > 1 ? "," : "").append('"').append(pairs[i]).append("\":");
            sb.append(v instanceof String ? "\"" + v + "\"" : v);
        }
        return sb.append('}').toString();
    }

    static String md5(File f) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                digest.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A "Range: bytes=N-" request inside the file is answered 206 from N; any other with 200. */
    private static void sendFile(HttpExchange ex, File f) throws IOException {
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
        }
        int status = start > 0 && start < f.length() ? 206 : 200;
        if (status == 200) {
            start = 0;
        } else {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (f.length() - 1) + "/" + f.length());
        }
        long length = f.length() - start;
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length == 0) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
    }
}
