package standin;

import com.meldefen.drama.MegaCrypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the web servers the app calls, which can't be had here: MEGA's API and storage,
 * ok.ru and its video host, Yandex Disk's public API and downloader, direct hosts, the update host
 * and the account server. It listens on 127.0.0.1 as an HTTPS proxy: it answers `CONNECT host:443`,
 * then speaks TLS as that host with one certificate naming all of them, and serves real bytes from
 * a folder of media described by its hosts.json. The app reaches it through JVM settings only:
 * https.proxyHost, https.proxyPort and javax.net.ssl.trustStore (see {@link #settings()}).
 */
public final class WebHosts implements AutoCloseable {
    static final List<String> HOSTS = List.of("g.api.mega.co.nz", "gfs.userstorage.mega.co.nz", "ok.ru",
        "vd.okcdn.ru", "cloud-api.yandex.net", "downloader.disk.yandex.ru", "cdn.example", "updates.example",
        "accounts.example");
    private static final String PASSWORD = "standin";
    private final Path media, state;
    private final JSONObject hosts;
    private final SSLContext tls;
    private final ServerSocket server;
    private final ExecutorService connections = Executors.newCachedThreadPool();
    /** Bytes MEGA still lets download; past it, downloads answer 509. */
    public final AtomicLong megaQuota = new AtomicLong(Long.MAX_VALUE);
    /** Hosts that answer 503, as a host that is down. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();
    /** "host path range" of each request served, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The APK the update host offers; null offers none. */
    public volatile Path update;
    private final Map<String, Map<String, JSONObject>> accounts = new ConcurrentHashMap<>();

    private record Response(int status, String type, byte[] body, String range) {
        Response(int status, String type, String body) { this(status, type, body.getBytes(StandardCharsets.UTF_8), null); }
    }

    public WebHosts(Path media, Path state, int port) throws Exception {
        this.media = media;
        this.state = state;
        hosts = new JSONObject(Files.readString(media.resolve("hosts.json")));
        KeyStore keys = identity(state);
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        connections.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    connections.execute(() -> tunnel(socket));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    /**
     * The key and certificate stay in the state folder, so every run and every test sandbox of one
     * JVM trusts the same certificate; trust.p12 holds it for javax.net.ssl.trustStore.
     */
    private static KeyStore identity(Path state) throws Exception {
        Path file = state.resolve("hosts.p12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) { keys.load(in, PASSWORD.toCharArray()); }
            return keys;
        }
        Files.createDirectories(state);
        KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
        Certificate certificate = Certificates.selfSigned(pair, "Web stand-in", HOSTS.toArray(new String[0]));
        keys.load(null, null);
        keys.setKeyEntry("hosts", pair.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{certificate});
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("hosts", certificate);
        try (OutputStream out = Files.newOutputStream(state.resolve("trust.p12"))) { trust.store(out, PASSWORD.toCharArray()); }
        try (OutputStream out = Files.newOutputStream(file)) { keys.store(out, PASSWORD.toCharArray()); }
        return keys;
    }

    public int port() { return server.getLocalPort(); }

    /** The JVM settings that send the app's HTTPS through this stand-in. */
    public Map<String, String> settings() {
        return Map.of("https.proxyHost", "127.0.0.1", "https.proxyPort", String.valueOf(port()),
            "javax.net.ssl.trustStore", state.resolve("trust.p12").toAbsolutePath().toString(),
            "javax.net.ssl.trustStorePassword", PASSWORD, "javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Override public void close() throws IOException {
        server.close();
        connections.shutdownNow();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("Connection ended");
            if (b != '\r') out.write(b);
        }
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    private void tunnel(Socket socket) {
        try (socket) {
            socket.setSoTimeout(60_000);
            String[] connect = line(socket.getInputStream()).split(" ");
            while (!line(socket.getInputStream()).isEmpty()) { }
            String host = connect.length == 3 ? connect[1].replaceFirst(":443$", "") : "";
            if (!connect[0].equals("CONNECT") || !HOSTS.contains(host)) {
                socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, 443, true)) {
                secure.setUseClientMode(false);
                InputStream in = secure.getInputStream();
                String[] request = line(in).split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String header; !(header = line(in)).isEmpty(); ) {
                    int colon = header.indexOf(':');
                    headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                }
                // Request bodies are read by Content-Length alone, so a chunked body, which
                // HTTP/1.1 servers must accept, is read here as empty.
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                Response response;
                try {
                    response = down.contains(host) ? new Response(503, "text/plain", "unavailable")
                        : handle(host, URI.create(request[1]), headers.get("range"), body);
                } catch (Exception error) {
                    response = new Response(500, "text/plain", String.valueOf(error));
                }
                requests.add(host + " " + request[1] + " " + headers.getOrDefault("range", ""));
                // One request is served per tunnel, and the answer closes it with Connection:
                // close, whereas an HTTP/1.1 host keeps the connection open for further requests
                // unless told otherwise.
                StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status() + " Stand-in\r\n")
                    .append("Content-Type: ").append(response.type()).append("\r\nContent-Length: ")
                    .append(response.body().length).append("\r\nConnection: close\r\n");
                if (response.range() != null) head.append("Content-Range: ").append(response.range()).append("\r\n");
                OutputStream out = secure.getOutputStream();
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                out.write(response.body());
                out.flush();
            }
        } catch (Exception ignored) {
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> out = new HashMap<>();
        if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            out.put(parts[0], parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private Response handle(String host, URI uri, String range, byte[] body) throws Exception {
        String path = uri.getPath(), name = path.substring(path.lastIndexOf('/') + 1);
        switch (host) {
            case "g.api.mega.co.nz":
                JSONObject call = new JSONArray(new String(body, StandardCharsets.UTF_8)).getJSONObject(0);
                return new Response(200, "application/json", new JSONArray().put(mega(call, query(uri).get("n"))).toString());
            case "gfs.userstorage.mega.co.nz":
                return megaDownload(path);
            case "ok.ru":
                return okEmbed(name);
            case "vd.okcdn.ru":
                return ranged(hosts.getJSONObject("ok").optString(name), range);
            case "cloud-api.yandex.net":
                String file = hosts.getJSONObject("yandex").optString(String.valueOf(query(uri).get("public_key")));
                return file.isEmpty() ? new Response(404, "application/json", "{\"error\":\"DiskNotFoundError\"}")
                    : new Response(200, "application/json", new JSONObject()
                        .put("href", "https://downloader.disk.yandex.ru/disk/" + file).put("method", "GET").toString());
            case "downloader.disk.yandex.ru":
                return ranged(name, range);
            case "cdn.example":
                return path.equals("/media/" + name) ? ranged(name, range) : new Response(404, "text/plain", "not found");
            case "updates.example":
                return update(name);
            case "accounts.example":
                return new Response(200, "application/json", sync(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    new JSONObject(new String(body, StandardCharsets.UTF_8))).toString());
            default:
                return new Response(404, "text/plain", "not found");
        }
    }

    /** A file of the media folder, whole or by a Range header, as a direct host sends it. */
    private Response ranged(String name, String range) throws Exception {
        Path file = media.resolve(name);
        if (name.isEmpty() || name.startsWith(".") || !Files.isRegularFile(file))
            return new Response(404, "text/plain", "not found");
        long size = Files.size(file);
        // Every file goes out as audio/wav, whatever it holds, where a host would send the file's
        // own type.
        if (range == null) return new Response(200, "audio/wav", Files.readAllBytes(file), null);
        // Only the form bytes=start-[end] is understood. A suffix range such as bytes=-500, which
        // HTTP servers answer with the last 500 bytes, gets 416 here, and so does a list of
        // ranges. An HTTP server may also ignore a Range it can't parse and send the whole file,
        // which this one never does.
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (!m.matches() || Long.parseLong(m.group(1)) >= size) return new Response(416, "text/plain", "bad range");
        long start = Long.parseLong(m.group(1)), end = m.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(m.group(2)));
        return new Response(206, "audio/wav", read(file, start, end), "bytes " + start + "-" + end + "/" + size);
    }

    private static byte[] read(Path file, long start, long end) throws IOException {
        byte[] out = new byte[(int) (end - start + 1)];
        try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r")) {
            input.seek(start);
            input.readFully(out);
        }
        return out;
    }

    private Response okEmbed(String id) throws Exception {
        if (!hosts.getJSONObject("ok").has(id)) return new Response(404, "text/html", "<html>no video</html>");
        JSONObject metadata = new JSONObject().put("videos", new JSONArray()
            .put(new JSONObject().put("name", "mobile").put("url", "https://vd.okcdn.ru/video/" + id))
            .put(new JSONObject().put("name", "sd").put("url", "https://vd.okcdn.ru/video/" + id)));
        String options = new JSONObject().put("flashvars", new JSONObject().put("metadata", metadata.toString())).toString()
            .replace("&", "&amp;").replace("\"", "&quot;");
        return new Response(200, "text/html", "<html><body><div data-module=\"OKVideo\" data-options=\"" + options + "\"></div></body></html>");
    }

    private static byte[] aes(String transform, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transform);
        if (transform.contains("CBC")) cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        else cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static String base64(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }

    /** A node's attributes, encrypted as an uploading client encrypts them. */
    private static String attributes(String name, byte[] fileKey) throws Exception {
        byte[] plain = ("MEGA" + new JSONObject().put("n", name)).getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(plain.length + 15) / 16 * 16];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        return base64(aes("AES/CBC/NoPadding", MegaCrypto.aesKey(fileKey), padded));
    }

    /** A file link's node, or a folder member's, with its file and key; null when unknown. */
    private JSONObject node(String folder, String handle) throws Exception {
        if (folder == null) return hosts.getJSONObject("megaFiles").optJSONObject(handle);
        JSONObject shared = hosts.getJSONObject("megaFolders").optJSONObject(folder);
        return shared == null ? null : shared.getJSONObject("nodes").optJSONObject(handle);
    }

    private Object mega(JSONObject call, String folder) throws Exception {
        // Only the "f" and "g" commands are answered; any other command gets -9 here, while MEGA's
        // API accepts many more.
        if (call.optString("a").equals("f")) {
            JSONObject shared = folder == null ? null : hosts.getJSONObject("megaFolders").optJSONObject(folder);
            if (shared == null) return -9;
            byte[] folderKey = MegaCrypto.decode(shared.getString("key"));
            JSONArray nodes = new JSONArray();
            for (Iterator<String> handles = shared.getJSONObject("nodes").keys(); handles.hasNext(); ) {
                String handle = handles.next();
                JSONObject node = shared.getJSONObject("nodes").getJSONObject(handle);
                byte[] key = MegaCrypto.decode(node.getString("key"));
                nodes.put(new JSONObject().put("h", handle).put("p", folder).put("t", 0)
                    .put("s", Files.size(media.resolve(node.getString("file"))))
                    .put("a", attributes(node.getString("file"), key))
                    .put("k", folder + ":" + base64(aes("AES/ECB/NoPadding", folderKey, key))));
            }
            return new JSONObject().put("f", nodes);
        }
        JSONObject node = call.optString("a").equals("g") ? node(folder, call.optString(folder == null ? "p" : "n")) : null;
        if (node == null) return -9;
        String handle = call.optString(folder == null ? "p" : "n");
        return new JSONObject().put("s", Files.size(media.resolve(node.getString("file"))))
            .put("at", attributes(node.getString("file"), MegaCrypto.decode(node.getString("key"))))
            .put("g", "https://gfs.userstorage.mega.co.nz/dl/" + (folder == null ? "" : folder + ".") + handle);
    }

    /** "/dl/[folder.]handle/start-end": that range of the file, AES-CTR-encrypted under its key. */
    private Response megaDownload(String path) throws Exception {
        Matcher m = Pattern.compile("/dl/(?:([^./]+)\\.)?([^/]+)/(\\d+)-(\\d+)").matcher(path);
        JSONObject node = m.matches() ? node(m.group(1), m.group(2)) : null;
        if (node == null) return new Response(404, "text/plain", "not found");
        Path file = media.resolve(node.getString("file"));
        long start = Long.parseLong(m.group(3)), end = Math.min(Files.size(file) - 1, Long.parseLong(m.group(4)));
        if (start % 16 != 0 || start > end) return new Response(416, "text/plain", "bad range");
        long length = end - start + 1;
        if (megaQuota.getAndUpdate(left -> left >= length ? left - length : left) < length)
            return new Response(509, "text/plain", "Bandwidth Limit Exceeded");
        // Counter mode: decrypting and encrypting are the same operation.
        byte[] encrypted = MegaCrypto.decrypt(read(file, start, end), MegaCrypto.decode(node.getString("key")), start);
        return new Response(200, "application/octet-stream", encrypted, null);
    }

    private Response update(String name) throws Exception {
        Path apk = update;
        if (apk == null) return new Response(404, "text/plain", "no release");
        Apk.Badging badging = Apk.badging(apk);
        String file = "TammarsDramas-" + badging.versionName() + ".apk";
        if (name.equals(file)) return new Response(200, "application/vnd.android.package-archive", Files.readAllBytes(apk), null);
        if (!name.equals("release.json")) return new Response(404, "text/plain", "not found");
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk))) sha.append(String.format(Locale.ROOT, "%02x", b & 255));
        return new Response(200, "application/json", new JSONObject().put("package", badging.packageName())
            .put("version", badging.versionName()).put("versionCode", badging.versionCode()).put("file", file)
            .put("bytes", Files.size(apk)).put("sha256", sha.toString()).toString());
    }

    /** Keeps each account's items, the newest "updated" winning, and answers with all of them. */
    private JSONObject sync(String account, JSONObject batch) throws Exception {
        Map<String, JSONObject> items = accounts.computeIfAbsent(account, key -> new ConcurrentHashMap<>());
        JSONObject reply = new JSONObject().put("history", new JSONArray()).put("saved", new JSONArray());
        synchronized (items) {
            for (String group : new String[]{"history", "saved"}) {
                JSONArray sent = batch.getJSONArray(group);
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject item = sent.getJSONObject(i);
                    String key = group + "/" + item.getString("dramaSlug") + (group.equals("history") ? ":" + item.getInt("episodeId") : "");
                    JSONObject known = items.get(key);
                    if (known == null || item.getLong("updated") > known.getLong("updated")) items.put(key, item);
                }
            }
            for (Map.Entry<String, JSONObject> item : items.entrySet())
                reply.getJSONArray(item.getKey().substring(0, item.getKey().indexOf('/'))).put(item.getValue());
        }
        return reply;
    }
}
