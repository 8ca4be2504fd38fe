/*
 * Turns a source entry (provider plus URL) into a Media record holding a download URL, total byte
 * size, optional file key and file name, then fetches that media in byte ranges. Direct, OK.ru and
 * Yandex Disk sources end in a one-byte ranged probe that confirms partial-content support and
 * reads the total size. MEGA links go through the MEGA JSON API, with folder listings cached in
 * this instance for five minutes. chunk then fetches each range, either with a Range header or,
 * when a key is present, by appending the range to the MEGA URL and decrypting through MegaCrypto.
 */
package com.meldefen.drama;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaResolver {
  /**
   * 4 MiB (4,194,304 bytes), a multiple of 16, so offsets stepped by it from zero stay on the
   * 16-byte boundary that MegaCrypto.decrypt requires.
   */
  public static final int CHUNK = 4 * 1024 * 1024;
  /**
   * key is null for unencrypted sources, and chunk uses that null to choose the plain Range path
   * over the MEGA path.
   */
  public record Media(String url, long size, byte[] key, String filename) {}
  /**
   * Insertion order makes the first key the oldest entry, which is the one evicted; re-putting an
   * existing key keeps its original position.
   */
  private final Map<String, Folder> folders = new LinkedHashMap<>();
  private record Folder(JSONArray nodes, long time) {}

  /**
   * Only builds the connection without connecting, so callers can still set the method and headers
   * before getResponseCode. Identity encoding keeps the body uncompressed, so its length matches
   * the requested range.
   */
  static HttpURLConnection connection(String url) throws Exception {
    var uri = URI.create(url);
    if (!"https".equalsIgnoreCase(uri.getScheme())) throw new IOException("Secure HTTPS source required");
    var connection = (HttpURLConnection) uri.toURL().openConnection();
    connection.setConnectTimeout(20_000);
    connection.setReadTimeout(30_000);
    connection.setRequestProperty("User-Agent", "TammarsDramas/1.0 Android");
    connection.setRequestProperty("Accept-Encoding", "identity");
    return connection;
  }

  /**
   * Reads to end of stream and throws as soon as the total would pass max: with max 10, reads of 8
   * then 4 fail at 12. A shorter stream returns fewer bytes, so callers needing an exact length
   * must check it, as chunk does.
   */
  static byte[] bounded(InputStream stream, int max) throws IOException {
    var output = new ByteArrayOutputStream();
    var buffer = new byte[65_536];
    for (int read; (read = stream.read(buffer)) != -1; ) {
      if (output.size() + read > max) throw new IOException("Response exceeded expected size");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  /**
   * Sends the request as a one-element JSON array and returns the first element of the reply
   * array. A folder handle is added as n and URL-encoded. A numeric reply element is a MEGA error
   * code, -16 getting its own message, and replies are capped at 20 MiB.
   */
  static JSONObject api(JSONObject request, String folder) throws Exception {
    var url = "https://g.api.mega.co.nz/cs?id=" + System.nanoTime()
        + (folder == null ? "" : "&n=" + URLEncoder.encode(folder, "UTF-8"));
    var connection = connection(url);
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (var out = connection.getOutputStream()) {
        out.write(new JSONArray().put(request).toString().getBytes(StandardCharsets.UTF_8));
      }
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("MEGA API HTTP " + connection.getResponseCode());
      var response = new JSONArray(new String(bounded(connection.getInputStream(), 20_971_520), StandardCharsets.UTF_8)).get(0);
      if (response instanceof Number status) throw new IOException("MEGA " + status + ": " +
          (status.intValue() == -16 ? "הקובץ הוסר או נחסם במקור" : "המקור אינו זמין כרגע"));
      return (JSONObject) response;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The order matters: mega and ok are matched by provider, then any provider whose URL host is a
   * Yandex Disk host is sent to the public download API, whose JSON href is probed like a direct
   * link. Only "direct" is accepted after that.
   */
  public Media resolve(JSONObject source) throws Exception {
    var url = source.getString("url");
    var provider = source.getString("provider");
    if (provider.equals("mega")) return mega(url);
    if (provider.equals("ok")) return direct(okVideo(readText("https://ok.ru/videoembed/" + okId(url))), "episode.mp4");
    if (Set.of("disk.yandex.com", "disk.yandex.ru", "yadi.sk").contains(URI.create(url).getHost())) {
      var yandex = "https://cloud-api.yandex.net/v1/disk/public/resources/download?public_key=" +
          URLEncoder.encode(url, "UTF-8");
      return direct(new JSONObject(readText(yandex)).getString("href"), "episode.mp4");
    }
    if (!provider.equals("direct")) throw new IOException("המקור מציע צפייה באתר בלבד");
    return direct(url, source.optString("filename", "episode.mp4"));
  }

  /**
   * A plain GET that fails on any status other than 200 and decodes at most 4 MiB as UTF-8.
   */
  static String readText(String url) throws Exception {
    var connection = connection(url);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("המקור אינו זמין (HTTP " + connection.getResponseCode() + ")");
      try (var input = connection.getInputStream()) {
        return new String(bounded(input, 4 * 1024 * 1024), StandardCharsets.UTF_8);
      }
    } finally {
      connection.disconnect();
    }
  }

  static String okId(String link) throws IOException {
    var uri = URI.create(link);
    if (!"ok.ru".equals(uri.getHost()) || !uri.getPath().matches("/video(?:embed)?/\\d+")) throw new IOException("Invalid OK video link");
    return uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
  }

  /**
   * Tries each data-options attribute in page order, unescaping entities and parsing its JSON, and
   * returns the best https URL from the first one that yields one.
   */
  static String okVideo(String page) throws Exception {
    var matcher = Pattern.compile("data-options=\"([^\"]+)\"").matcher(page);
    while (matcher.find()) {
      // &amp; is replaced last so that text like &amp;quot; becomes &quot; and not a quote.
      var raw = matcher.group(1).replace("&quot;", "\"").replace("&#34;", "\"")
          .replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
      var metadata = new JSONObject(raw).optJSONObject("flashvars");
      if (metadata == null || !metadata.has("metadata")) continue;
      var data = metadata.get("metadata");
      // The metadata may arrive as a nested object or as a JSON string, so a string is parsed
      // again.
      if (!(data instanceof JSONObject)) data = new JSONObject(data.toString());
      var videos = ((JSONObject) data).optJSONArray("videos");
      if (videos == null) continue;
      // Rank is the index in this list, and unknown names rank -1. The first https URL is taken
      // even at -1, and later ones replace it only with a strictly higher rank: mobile(0), hd(4),
      // unknown(-1) picks hd.
      var order = List.of("mobile", "lowest", "low", "sd", "hd", "full", "quad", "ultra");
      var best = "";
      int bestRank = -1;
      for (int i = 0; i < videos.length(); i++) {
        var item = videos.getJSONObject(i);
        var url = item.optString("url");
        var rank = order.indexOf(item.optString("name"));
        if (url.startsWith("https://") && (best.isEmpty() || rank > bestRank)) {
          best = url;
          bestRank = rank;
        }
      }
      if (!best.isEmpty()) return best;
    }
    throw new IOException("הווידאו ב-OK אינו זמין לצפייה ישירה כרגע");
  }

  /**
   * Requests only byte 0 and needs 206 with "bytes 0-0/total" to prove resumable ranges. Text or
   * JSON content types are rejected. getURL reports the URL after any redirects the connection
   * followed.
   */
  private Media direct(String url, String filename) throws Exception {
    var connection = connection(url);
    try {
      connection.setRequestProperty("Range", "bytes=0-0");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) throw new IOException("המקור אינו מאפשר הורדה עם המשך לאחר ניתוק");
      var total = rangeTotal(connection.getHeaderField("Content-Range"), 0, 0);
      var type = connection.getContentType();
      if (type != null && (type.contains("text/") || type.contains("json"))) throw new IOException("המקור אינו קובץ וידאו");
      return new Media(connection.getURL().toString(), total, null, filename);
    } finally {
      connection.disconnect();
    }
  }

  private Media mega(String link) throws Exception {
    var uri = URI.create(link);
    if (!Set.of("mega.nz", "mega.co.nz").contains(uri.getHost())) throw new IOException("Invalid MEGA host");
    var fragment = uri.getFragment();
    if (fragment == null) throw new IOException("Missing public-link key");
    String handle;
    String folder = null;
    byte[] folderKey = null;
    byte[] decodedKey;
    if (uri.getPath().startsWith("/folder/")) {
      folder = uri.getPath().substring(8);
      var parts = fragment.split("/file/");
      if (parts.length != 2) throw new IOException("Choose an episode, not an entire folder");
      handle = parts[1];
      folderKey = MegaCrypto.decode(parts[0]);
      var listing = folders.get(folder);
      // The cached listing is reused for up to 300,000 ms (five minutes) and is otherwise fetched
      // again.
      if (listing == null || System.currentTimeMillis() - listing.time() > 300_000) {
        var payload = new JSONObject().put("a", "f").put("c", 1).put("ca", 1).put("r", 1);
        var response = api(payload, folder);
        listing = new Folder(response.getJSONArray("f"), System.currentTimeMillis());
        // Before storing, drops the first-inserted entry once twelve are held.
        if (folders.size() >= 12) folders.remove(folders.keySet().iterator().next());
        folders.put(folder, listing);
      }
      var nodes = listing.nodes();
      decodedKey = null;
      for (int i = 0; i < nodes.length(); i++) {
        var node = nodes.getJSONObject(i);
        if (!handle.equals(node.optString("h"))) continue;
        // A node's k may hold several "id:key" parts split by "/". Each key is unwrapped with the
        // folder key and kept only if it decrypts the node's attributes, since a wrong key yields
        // garbage rather than an error. Failures fall through to the next part.
        for (var part : node.getString("k").split("/")) {
          try {
            var candidate = MegaCrypto.folderKey(MegaCrypto.decode(part.substring(part.indexOf(':') + 1)), folderKey);
            MegaCrypto.attributes(node.getString("a"), candidate); // proves the episode key
            decodedKey = candidate;
            break;
          } catch (Exception ignored) {}
        }
        // Only the first node with the matching handle is examined.
        break;
      }
      if (decodedKey == null) throw new IOException("הפרק אינו זמין בתיקייה המקורית");
    } else if (uri.getPath().startsWith("/file/")) {
      handle = uri.getPath().substring(6);
      decodedKey = MegaCrypto.decode(fragment);
    } else {
      // "!h!k" splits into ["", h, k], hence the empty first part.
      var parts = fragment.split("!");
      if (parts.length != 3 || !parts[0].isEmpty()) throw new IOException("Unsupported MEGA link");
      handle = parts[1];
      decodedKey = MegaCrypto.decode(parts[2]);
    }
    // Checked once after every branch, limiting handles to URL-safe base64 characters.
    if (!handle.matches("[A-Za-z0-9_-]+")) throw new IOException("Invalid MEGA handle");
    // The public file handle goes in p, a folder node handle in n. The reply gives encrypted
    // attributes (at), download URL (g) and size (s).
    var payload = new JSONObject().put("a", "g").put("g", 1).put("ssl", 2)
        .put(folder == null ? "p" : "n", handle);
    var info = api(payload, folder);
    var name = new JSONObject(MegaCrypto.attributes(info.getString("at"), decodedKey)).getString("n");
    var direct = info.optString("g");
    var size = info.getLong("s");
    if (!direct.startsWith("https://") || size <= 0) throw new IOException("המקור אינו מאפשר הורדה כרגע");
    return new Media(direct, size, decodedKey, name);
  }

  public static long rangeTotal(String header, long start, long end) throws IOException {
    if (header == null) throw new IOException("Missing Content-Range");
    var matcher = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(header);
    if (!matcher.matches() || Long.parseLong(matcher.group(1)) != start ||
        Long.parseLong(matcher.group(2)) != end) throw new IOException("Wrong range returned by source");
    var total = Long.parseLong(matcher.group(3));
    if (total <= end) throw new IOException("Invalid total file size");
    return total;
  }

  public byte[] chunk(Media media, long offset) throws Exception {
    return chunk(media, offset, CHUNK);
  }

  /**
   * end is clamped to the last byte. With size 10,000,000, offset 8,388,608 and chunkSize
   * 4,194,304, end is 9,999,999 and expected is 1,611,392. An offset at or past size gives
   * expected ≤ 0 and throws.
   */
  public byte[] chunk(Media media, long offset, int chunkSize) throws Exception {
    long end = Math.min(media.size() - 1, offset + chunkSize - 1L);
    int expected = (int) (end - offset + 1);
    if (expected <= 0) throw new IOException("Download already complete");
    boolean encrypted = media.key() != null;
    // MEGA takes the range as a "/offset-end" URL suffix and answers 200. Plain sources get a
    // Range header and must answer 206, and their Content-Range total must still equal media.size.
    var requestUrl = encrypted ? media.url() + "/" + offset + "-" + end : media.url();
    var connection = connection(requestUrl);
    try {
      if (!encrypted) connection.setRequestProperty("Range", "bytes=" + offset + "-" + end);
      int status = connection.getResponseCode();
      // Thrown as the IOException subtype QuotaException so callers can tell exhausted quota apart
      // from other failures.
      if (status == 509) throw new QuotaException("מכסת ההורדה של MEGA נוצלה. אפשר להמשיך לאחר חידוש המכסה.");
      if (status != (encrypted ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_PARTIAL)) throw new IOException("HTTP " + status + ": ההורדה נעצרה במקור");
      if (!encrypted && rangeTotal(connection.getHeaderField("Content-Range"), offset, end) != media.size()) {
        throw new IOException("Source file size changed");
      }
      var downloaded = bounded(connection.getInputStream(), expected);
      // bounded caps the body at expected, so only a short body reaches this check.
      if (downloaded.length != expected) throw new EOFException("החיבור נותק לפני השלמת מקטע ההורדה");
      return encrypted ? MegaCrypto.decrypt(downloaded, media.key(), offset) : downloaded;
    } finally {
      connection.disconnect();
    }
  }

  public static class QuotaException extends IOException {
    public QuotaException(String message) { super(message); }
  }
}
