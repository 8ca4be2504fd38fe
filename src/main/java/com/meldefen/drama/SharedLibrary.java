/*
 * Builds, once at construction, a catalog of finished downloads whose files on disk still match
 * their recorded size, and answers peer requests against it. "list" returns entries in pages of
 * 40, "info" returns one entry plus a hash that is computed on first request and then cached, and
 * "read" returns a byte range of at most 1048576 bytes. Requests that name a file first recheck
 * its size and modification time against the values captured at construction, so a file changed
 * afterwards is refused. The items list and the index are written only in the constructor. The
 * hash cache is read and written under its own lock.
 */
package com.meldefen.drama;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SharedLibrary implements PeerProtocol.Serve {

    /**
     * Kept in construction order, so a "from" offset names the same entries across successive list
     * requests.
     */
    private final List<Item> items = new ArrayList<>();

    /**
     * Keyed by the id built in the constructor, which is what "info" and "read" requests pass as
     * "file".
     */
    private final Map<String, Item> index = new HashMap<>();

    /**
     * Cache of file id to hash, filled lazily by "info" requests.
     */
    private final Map<String, String> hashes = new HashMap<>();

    SharedLibrary(final Context context) throws Exception {
        final Store store = Store.get(context);
        final JSONArray downloads = store.all();

        for (int i = 0; i < downloads.length(); i++) {
            final JSONObject download = downloads.getJSONObject(i);

            if ("complete".equals(download.optString("state"))) {
                final String slug = download.getString("slug");
                final int episode =  download.getInt("episode");
                final File file = store.file(slug, episode, false);

                // A missing "total" reads as 0, so the non-zero check keeps empty files from
                // passing as a match. For example, total 5000 with a file length of 4000 is
                // skipped as incomplete.
                if (file.isFile() && file.length() == download.optLong("total") && file.length() != 0) {
                    Catalog.get(context).drama(slug);
                    Catalog.get(context).episode(slug, episode);
                    // The modification time is part of the id, so touching or rewriting the file
                    // after construction would give it a different id.
                    final String id = PeerProtocol.hash((slug + ':' + episode + ':' + file.length() + ':' + file.lastModified()).getBytes(StandardCharsets.UTF_8));
                    final JSONObject entry = new JSONObject().put("id", id).put("slug", slug).put("episode", episode).put("size", file.length());
                    final Item item = new Item(entry, file, file.lastModified());
                    items.add(item);
                    index.put(id, item);
                }
            }
        }

    }

    int size() {
        return items.size();
    }

    @Override
    public PeerProtocol.Reply handle(final JSONObject request) throws Exception {
        final String method = request.getString("method");

        if (method.equals("list")) {
            final int from = request.optInt("from");

            // A value of from equal to size is allowed and yields an empty page. With 100 items
            // and from 80, entries 80 to 99 are returned with total 100.
            if (from < 0 || from > items.size()) {
                throw new IOException("Invalid page");
            }

            final JSONArray entries = new JSONArray();

            for (int i = from; i < Math.min(from + 40, items.size()); i++) {
                entries.put(items.get(i).json());
            }

            return new PeerProtocol.Reply(new JSONObject().put("entries", entries).put("total", items.size()));
        } else {
            final Item item = index.get(request.optString("file"));

            if (item == null) {
                throw new IOException("הפרק אינו משותף");
            }

            // Guards against the file being replaced or edited since the library was built.
            if (item.file().length() != item.json().getLong("size") || item.file().lastModified() != item.modified()) {
                throw new IOException("הקובץ במכשיר המשתף השתנה");
            }

            if (method.equals("info")) {
                String hash;

                // The lock is held only for the map access, so hashing a large file does not block
                // other lookups. Two racing requests may each compute the hash.
                synchronized (hashes) {
                    hash = hashes.get(request.getString("file"));
                }

                if (hash == null) {
                    hash = PeerProtocol.hash(item.file());

                    synchronized (hashes) {
                        hashes.put(request.getString("file"), hash);
                    }
                }

                // The stored entry is copied through toString, so adding "file" and "sha256" does
                // not alter the shared item JSON.
                return new PeerProtocol.Reply(new JSONObject(item.json().toString()).put("file", request.getString("file")).put("sha256", hash));
            } else if (method.equals("read")) {
                final long offset = request.getLong("offset");
                final int length = request.getInt("length");

                // The bound is written as a subtraction to avoid overflowing offset plus length.
                // For a 1000-byte file and a length of 200, an offset of 800 is the largest
                // accepted.
                if (offset < 0 || length < 1 || length > 1048576 || offset > item.file().length() - length) {
                    throw new IOException("Invalid video range");
                }

                final byte[] chunk = new byte[length];

                // The file is opened per request and closed by try-with-resources. readFully
                // throws if fewer bytes remain than requested.
                try (RandomAccessFile video = new RandomAccessFile(item.file(), "r")) {
                    video.seek(offset);
                    video.readFully(chunk);
                }

                return new PeerProtocol.Reply(new JSONObject().put("offset", offset), chunk);
            } else {
                throw new IOException("Unsupported operation");
            }
        }
    }

    /**
     * The modified value is the timestamp taken at construction, used by the staleness check.
     */
    private record Item(JSONObject json, File file, long modified) {
    }

}
