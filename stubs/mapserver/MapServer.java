/*
 * Stand-in for the map server that the app talks to (network.HttpApi), serving the maps of a folder:
 * one sub-folder per type, one file per map named "<mapid>.<name>.<filetype>". Users come from a
 * file of "name:password" lines. A session cookie from user/login is needed for map/type and map/list.
 */
package mapserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class MapServer {

    /**
     * Milliseconds to wait after each 4 KiB of a download, as a slow network would; 0 for none.
     */
    public static volatile int throttle;

    private final File maps;
    private final Map<String, String> users = new HashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public MapServer(File maps, File users) throws IOException {
        this.maps = maps;
        for (String line : Files.readAllLines(users.toPath(), StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                this.users.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The base address, for the app's "leadingfigure.server" setting.
     */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/user/login")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String name = query.get("user.name");
            Map<String, Object> answer = new LinkedHashMap<>();
            if (name != null && users.containsKey(name) && users.get(name).equals(query.get("user.password"))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
                answer.put("info", Collections.singletonMap("code", 200));
                Map<String, String> data = new LinkedHashMap<>();
                data.put("userid", name);
                data.put("name", name);
                answer.put("data", data);
            } else {
                answer.put("info", Collections.singletonMap("code", 401));
            }
            json(exchange, answer);
        } else if (path.equals("/map/type") || path.equals("/map/list")) {
            if (!signedIn(exchange)) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            List<Object> data = new ArrayList<>();
            for (String type : list(maps)) {
                if (path.equals("/map/type")) {
                    data.add(type);
                    continue;
                }
                for (String file : list(new File(maps, type))) {
                    Map<String, String> map = new LinkedHashMap<>();
                    map.put("mapid", file.substring(0, file.indexOf('.')));
                    map.put("name", file.substring(file.indexOf('.') + 1, Math.max(file.indexOf('.') + 1, file.lastIndexOf('.'))));
                    map.put("type", type);
                    map.put("filetype", file.substring(file.lastIndexOf('.') + 1));
                    map.put("zippath", "maps/" + type + "/" + file);
                    data.add(map);
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("info", Collections.singletonMap("code", 200));
            answer.put("data", data);
            json(exchange, answer);
        } else if (exchange.getRequestMethod().equals("POST") && path.startsWith("/maps/")
                && new File(maps, path.substring("/maps/".length())).isFile()) {
            download(exchange, new File(maps, path.substring("/maps/".length())));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private void download(HttpExchange exchange, File file) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        long start = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.replaceAll("\\D", "")) : 0;
        String name = file.getName();
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\""
                + name.substring(0, name.indexOf('.')) + name.substring(name.lastIndexOf('.')) + "\"");
        if (start > 0) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, file.length() - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[4096];
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
                out.flush();
                if (throttle > 0) {
                    Thread.sleep(throttle);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean signedIn(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String cookie : header.split(";")) {
                if (cookie.trim().startsWith("SESSION=") && sessions.contains(cookie.trim().substring(8))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> list(File dir) {
        String[] names = dir.list();
        List<String> list = new ArrayList<>(names == null ? Collections.<String>emptyList() : Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void json(HttpExchange exchange, Object answer) throws IOException {
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
