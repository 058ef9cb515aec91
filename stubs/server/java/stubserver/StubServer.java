/*
 * Stand-in server for the tests and the start command (not the real services): one local HTTP
 * proxy that answers for the app's outside hosts (API, geocoding, image search, static pages,
 * images) and refuses every other host with 502.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: StubServer --port P --dir D --data S. Makes a key pair for the https hosts with keytool,
 * writes D/truststore.jks (password "stubserver"), then listens on 127.0.0.1:P. CONNECT tunnels of
 * the https hosts and plain absolute-form http requests are relayed to internal servers.
 */
public final class StubServer {
    static final String PASS = "stubserver";
    static final List<String> API = Arrays.asList("api-sandbox.cartsaver.example", "api.cartsaver.example");
    static final String SEARCH = "api.datamarket.azure.com", GEO = "maps.googleapis.com";
    static final Map<String, String> TEXTS = new HashMap<>();
    static {
        TEXTS.put("static.app-host.example", "/txt/ios/informazioni.txt");
        TEXTS.put("static.shopapp.example", "/txt/ios/terms.txt");
        TEXTS.put("static.shop-app.example", "/txt/ios/privacy.txt");
    }
    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final File dataDir;
    private final Data data;
    private final Api api;
    private final Geo geo;
    private final String imgHost;

    private StubServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        data = Data.load(dataDir);
        api = new Api(data);
        geo = new Geo(data);
        imgHost = URI.create(data.ImageHost).getHost();
    }

    public static void main(String[] args) throws Exception {
        int port = 18443;
        File dir = new File("target/stub-server"), dataDir = new File("stubs/server");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--dir")) dir = new File(args[i + 1]);
            if (args[i].equals("--data")) dataDir = new File(args[i + 1]);
        }
        // Keep idle keep-alive connections open: the app's pooled sockets stay usable.
        System.setProperty("sun.net.httpserver.idleInterval", "3600");
        final StubServer s = new StubServer(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress(LOCAL, 0), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(LOCAL, 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(keys(dir)));
        for (HttpServer h : new HttpServer[] {http, https}) {
            h.createContext("/", s::serve);
            h.setExecutor(Executors.newCachedThreadPool());
            h.start();
        }
        final int httpPort = http.getAddress().getPort(), httpsPort = https.getAddress().getPort();
        ServerSocket front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(LOCAL, port), 50);
        System.out.println("Stand-in server on 127.0.0.1:" + port);
        while (true) {
            final Socket c = front.accept();
            new Thread(() -> front(c, httpPort, httpsPort)).start();
        }
    }

    /** Makes the key pair with keytool, writes the trust store of its certificate, and returns the TLS context. */
    private static SSLContext keys(File dir) throws Exception {
        dir.mkdirs();
        File ks = new File(dir, "server.p12"), tmp = new File(dir, "truststore.tmp"), ts = new File(dir, "truststore.jks");
        for (File f : new File[] {ks, tmp, ts, new File(dir, "keytool.log")}) f.delete();
        List<String> hosts = new ArrayList<>(API);
        hosts.add(SEARCH);
        keytool(dir, new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "stub",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + API.get(0),
                "-ext", "SAN=dns:" + String.join(",dns:", hosts), "-keystore", ks.getPath(), "-storetype", "PKCS12",
                "-storepass", PASS, "-keypass", PASS);
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            k.load(in, PASS.toCharArray());
        }
        KeyStore t = KeyStore.getInstance("JKS");
        t.load(null, null);
        t.setCertificateEntry("stub", k.getCertificate("stub"));
        try (OutputStream out = new FileOutputStream(tmp)) {
            t.store(out, PASS.toCharArray());
        }
        Files.move(tmp.toPath(), ts.toPath(), StandardCopyOption.ATOMIC_MOVE);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void keytool(File dir, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "keytool.log"))).start();
        if (p.waitFor() != 0) throw new IOException("keytool failed, see " + dir + "/keytool.log");
    }

    /** Reads the first request head of a connection and relays the connection to an internal server. */
    private static void front(Socket c, int httpPort, int httpsPort) {
        try {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b, n = 0; n < 4 && (b = in.read()) >= 0; n = b == '\r' || b == '\n' ? n + 1 : 0) head.write(b);
            String[] line = head.toString("ISO-8859-1").split("\r?\n")[0].split(" ");
            OutputStream out = c.getOutputStream();
            if (line.length < 2) {
                c.close();
            } else if (!line[0].equals("CONNECT")) {
                relay(c, httpPort, head.toByteArray());
            } else if (API.contains(line[1].replaceAll(":\\d+$", "")) || line[1].replaceAll(":\\d+$", "").equals(SEARCH)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                relay(c, httpsPort, new byte[0]);
            } else {
                out.write("HTTP/1.1 502 Bad Gateway\r\nCache-Control: no-store\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                c.close();
            }
        } catch (IOException e) {
            close(c);
        }
    }

    private static void relay(final Socket c, int port, byte[] first) throws IOException {
        final Socket s = new Socket(LOCAL, port);
        s.getOutputStream().write(first);
        new Thread(() -> {
            copy(s, c);
            close(s);
            close(c);
        }).start();
        copy(c, s);
        try {
            s.shutdownOutput();
        } catch (IOException e) {
            close(s);
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Serves one request of the internal servers, chosen by the host the client named. */
    private void serve(HttpExchange x) throws IOException {
        try {
            URI uri = x.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : String.valueOf(x.getRequestHeaders().getFirst("Host"));
            host = host.replaceAll(":\\d+$", "").toLowerCase();
            String path = uri.getPath();
            byte[] body = read(x.getRequestBody());
            if (API.contains(host) && path.startsWith("/api/")) {
                JsonObject b = new JsonObject();
                try {
                    JsonElement e = JsonParser.parseString(new String(body, "UTF-8"));
                    if (e.isJsonObject()) b = e.getAsJsonObject();
                } catch (RuntimeException e) {
                    // not JSON: no body fields
                }
                Object r = api.handle(x, host, path.substring(5), b);
                if (r instanceof Api.Err) send(x, ((Api.Err) r).code, ((Api.Err) r).text);
                else json(x, r);
            } else if (host.equals(SEARCH) && path.equals("/Data.ashx/Bing/Search/v1/Image")) {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                // Only the presence of a Basic Authorization header is checked, never the account
                // key inside it, whereas the public Bing Search API on Azure DataMarket rejects a
                // wrong key.
                if (auth == null || !auth.startsWith("Basic ")) send(x, 401, "Autenticazione richiesta");
                else json(x, search(Api.query(uri.getRawQuery())));
            } else if (host.equals(GEO) && path.equals("/maps/api/geocode/json")) {
                json(x, geo.answer(uri.getRawQuery()));
            } else if (TEXTS.containsKey(host) && path.equals(TEXTS.get(host))) {
                send(x, 200, "text/plain; charset=utf-8", Files.readAllBytes(new File(dataDir, "txt" + path.substring(8)).toPath()));
            } else if (host.equals(imgHost) && path.matches("/[a-z0-9-]+\\.png") && new File(dataDir, "img" + path).isFile()) {
                send(x, 200, "image/png", Files.readAllBytes(new File(dataDir, "img" + path).toPath()));
            } else if (host.equals(imgHost) && data.photos.containsKey(path.substring(1))) {
                send(x, 200, "image/png", data.photos.get(path.substring(1)));
            } else if (API.contains(host) || TEXTS.containsKey(host) || host.equals(SEARCH) || host.equals(GEO) || host.equals(imgHost)) {
                send(x, 404, "Non trovato");
            } else {
                send(x, 502, "Host non servito: " + host);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, String.valueOf(e));
        }
    }

    /** Image search: the served images whose names share a word with the query. */
    private Object search(Map<String, String> q) {
        String text = Data.norm(q.get("Query")).replaceAll("[^a-z0-9]+", " ").trim();
        List<Object> results = new ArrayList<>();
        String[] names = new File(dataDir, "img").list();
        Arrays.sort(names);
        int top = q.containsKey("$top") ? Api.i(q.get("$top")) : 50;
        for (String name : names) {
            boolean hit = false;
            for (String token : name.replace(".png", "").split("-"))
                for (String w : text.split(" ")) {
                    int n = Math.min(5, Math.min(w.length(), token.length()));
                    hit |= w.equals(token) || n >= 4 && w.regionMatches(0, token, 0, n);
                }
            if (!hit || results.size() >= top) continue;
            String url = data.ImageHost + name;
            Map<String, Object> thumb = Api.m("MediaUrl", url, "ContentType", "image/png", "Width", 64, "Height", 64);
            results.add(Api.m("ID", name, "Title", name.replace(".png", ""), "MediaUrl", url, "SourceUrl", url, "DisplayUrl", url,
                    "Width", 64, "Height", 64, "ContentType", "image/png", "Thumbnail", thumb));
        }
        return Api.m("d", Api.m("results", results));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        return o.toByteArray();
    }

    private static void json(HttpExchange x, Object o) throws IOException {
        send(x, 200, "application/json; charset=utf-8", GSON.toJson(o).getBytes("UTF-8"));
    }

    private static void send(HttpExchange x, int code, String text) throws IOException {
        send(x, code, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Cache-Control", "no-store");
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }
}
