package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the update and market server (Common.ADDRESS_UPDATE, ADDRESS_MARKET, API_MARKET),
 * which can't be had here. It answers from catalog.txt in its folder:
 * index.php?APPNAME=&lt;table&gt;&amp;VERSIONCODE=&lt;code&gt; gives the catalog's version of that table, with
 * a download URL only when the catalog's code is higher; apkinfo.php?TYPE=&lt;type&gt; lists the
 * catalog's apps of that type; files/&lt;name&gt; serves a catalog's APK or icon file.
 * Start: java stubs/store/StoreServer.java PORT stubs/store
 */
public class StoreServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("store: http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts on 127.0.0.1 at the port (0 for a free one); the caller stops it. */
    public static HttpServer start(int port, final File dir) throws IOException {
        // table|type|packageName|name|versionName|versionCode|apk|icon, '-' where it has none
        final List<String[]> catalog = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, "catalog.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                catalog.add(line.split("\\|"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, dir, catalog));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File dir, List<String[]> catalog) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        if (path.endsWith("/index.php")) {
            for (String[] app : catalog) {
                if (app[0].equals(query.get("APPNAME"))) {
                    boolean newer = Integer.parseInt(app[5]) > Integer.parseInt(query.get("VERSIONCODE"));
                    String json = "{\"info\":" + quote("VersionName:" + app[4] + ",VersionCode:" + app[5])
                            + ",\"http\":" + quote(newer ? files + app[6] : "") + "}";
                    send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        } else if (path.endsWith("/apkinfo.php")) {
            StringBuilder list = new StringBuilder();
            int count = 0;
            for (String[] app : catalog) {
                if (app[1].equals(query.get("TYPE"))) {
                    list.append(count++ > 0 ? "," : "").append("{\"packageName\":").append(quote(app[2]))
                            .append(",\"apkName\":").append(quote(app[3])).append(",\"versionName\":").append(quote(app[4]))
                            .append(",\"versionCode\":").append(quote(app[5])).append(",\"downPath\":").append(quote(files + app[6]))
                            .append(",\"logoUrl\":").append(quote(files + app[7])).append("}");
                }
            }
            String json = "{\"count\":" + count + ",\"appInfo\":[" + list + "]}";
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            for (String[] app : catalog) {
                if (name.equals(app[6]) || name.equals(app[7])) {
                    send(exchange, 200, Files.readAllBytes(new File(dir, name).toPath()));
                    return;
                }
            }
        }
        send(exchange, 404, new byte[0]);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
