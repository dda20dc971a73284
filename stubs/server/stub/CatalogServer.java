// Stand-in for the watch face catalogue server (wfcatalog.example and watchfaces.example), which
// can't be had here: the JDK's HTTP server on 127.0.0.1, serving the faces in stubs/server/faces.tsv.
// The app's URLs stay as written; the JVM's http.proxyHost/http.proxyPort send them here. The
// faces' previews (https://faceimages.example/<model>/<model>_<id>.gif) are served from
// stubs/server/preview.png: TLS is not stood in for, so https URLs to the app's .example hosts are
// reopened over http, which the proxy setting then sends here.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class CatalogServer {

    private static final int PAGE = 10;
    private static final Pattern PREVIEW = Pattern.compile("/([^/]+)/\\1_(\\d+)\\.gif");
    private static HttpServer server;
    private static byte[] previewImage;
    /** Every face, catalogue and users' alike; uploads are added at the end. */
    private static final List<Face> faces = Collections.synchronizedList(new ArrayList<>());

    static final class Face {
        int id, downloads, fav, views;
        boolean user;
        String model, name, lang, cats, author, desc;
        byte[] bin;

        JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                o.put("wf_id", "" + id).put("wf_downloads", "" + downloads).put("wf_name", name)
                        .put("wf_lang", lang).put("wf_desc", desc).put("wf_features", cats)
                        .put("wf_fav", "" + fav).put("wf_views", "" + views).put("wf_author", author);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return o;
        }
    }

    /** Starts the server once per JVM and points the HTTP proxy settings at it; returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            for (String line : Files.readAllLines(Paths.get("stubs/server/faces.tsv"), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.isEmpty()) continue;
                String[] c = line.split("\t");
                Face f = new Face();
                f.id = Integer.parseInt(c[0]);
                f.user = c[1].equals("1");
                f.model = c[2];
                f.name = c[3];
                f.lang = c[4];
                f.cats = c[5];
                f.author = c[6];
                f.downloads = Integer.parseInt(c[7]);
                f.fav = Integer.parseInt(c[8]);
                f.views = Integer.parseInt(c[9]);
                f.desc = c[10];
                // A face file: the HMDIAL header, then the face's own text, at least 64 bytes long.
                f.bin = String.format("HMDIAL%-58s", f.id + "|" + f.name + "|" + f.desc).getBytes(StandardCharsets.UTF_8);
                faces.add(f);
            }
            previewImage = Files.readAllBytes(Paths.get("stubs/server/preview.png"));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", CatalogServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "catalog-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            reopenHttpsOverHttp();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> q = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            q.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "text/html; charset=utf-8";
        int code = 200;
        synchronized (faces) {
            switch (path) {
                case "/getwfs.php":
                    body = page(faces.stream().filter(f -> !f.user && matches(f, q)), sorter(one(q, "filter")), one(q, "pageno"));
                    break;
                case "/getuserwf.php":
                    body = page(faces.stream().filter(f -> f.user), sorter(""), one(q, "pageno"));
                    break;
                case "/download.php":
                    Face face = faces.stream().filter(f -> ("" + f.id).equals(one(q, "id")) && f.model.equals(one(q, "model")))
                            .findFirst().orElse(null);
                    if (face == null) {
                        code = 404;
                        body = "Not found".getBytes(StandardCharsets.UTF_8);
                    } else {
                        face.downloads++;
                        body = face.bin;
                        type = "application/octet-stream";
                    }
                    break;
                case "/uploadwf.php":
                    body = upload(q).getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    Matcher preview = PREVIEW.matcher(path);
                    if (preview.matches() && faces.stream().anyMatch(f -> f.model.equals(preview.group(1))
                            && ("" + f.id).equals(preview.group(2)))) {
                        body = previewImage;
                        type = "image/png";
                    } else {
                        code = 404;
                        body = "Not found".getBytes(StandardCharsets.UTF_8);
                    }
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** https to the app's .example hosts goes over http (and so through the proxy); any other keeps the JDK's handler. */
    private static void reopenHttpsOverHttp() throws IOException {
        URL jdkHttps = new URL("https://localhost/");
        URLStreamHandler handler = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (u.getHost().endsWith(".example")) {
                    return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
                }
                return new URL(jdkHttps, u.toString()).openConnection();
            }
        };
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? handler : null);
        } catch (Error alreadySet) {
            // The factory is the JVM's, set once; an earlier copy of this class has set the same one.
        }
    }

    private static boolean matches(Face f, Map<String, List<String>> q) {
        String lang = one(q, "lang"), name = one(q, "name");
        List<String> cats = q.getOrDefault("cats[]", Collections.emptyList()).stream()
                .filter(c -> !c.isEmpty()).collect(Collectors.toList());
        List<String> faceCats = List.of(f.cats.split(","));
        return f.model.equals(one(q, "model"))
                && (lang.isEmpty() || f.lang.equals(lang))
                && (name.isEmpty() || f.name.toLowerCase().contains(name.toLowerCase()))
                && (cats.isEmpty() || cats.stream().anyMatch(faceCats::contains));
    }

    // recent or "" = newest first, top = most downloads, fav = most favourites, view = most views.
    private static Comparator<Face> sorter(String filter) {
        Comparator<Face> by;
        switch (filter) {
            case "top": by = Comparator.comparingInt(f -> f.downloads); break;
            case "fav": by = Comparator.comparingInt(f -> f.fav); break;
            case "view": by = Comparator.comparingInt(f -> f.views); break;
            default: by = Comparator.comparingInt(f -> f.id);
        }
        return by.reversed();
    }

    private static byte[] page(java.util.stream.Stream<Face> found, Comparator<Face> order, String pageno) {
        int page = pageno.isEmpty() ? 0 : Integer.parseInt(pageno);
        List<Face> list = found.sorted(order).skip((long) page * PAGE).limit(PAGE).collect(Collectors.toList());
        if (list.isEmpty()) return "No records found".getBytes(StandardCharsets.UTF_8);
        JSONArray array = new JSONArray();
        list.forEach(f -> array.put(f.json()));
        return array.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String upload(Map<String, List<String>> q) {
        if (one(q, "name").isEmpty() || one(q, "file").isEmpty()) return "Upload failed: name and file are needed";
        Face f = new Face();
        f.id = faces.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        f.user = true;
        f.model = one(q, "model").isEmpty() ? "mb4" : one(q, "model");
        f.name = one(q, "name");
        f.author = one(q, "author");
        f.desc = one(q, "desc");
        f.lang = one(q, "lang");
        f.cats = one(q, "cats");
        f.bin = Base64.getDecoder().decode(one(q, "file"));
        faces.add(f);
        return "Success: uploaded as " + f.id;
    }

    private static String one(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        return values == null ? "" : values.get(0);
    }

    private static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return map;
    }
}
