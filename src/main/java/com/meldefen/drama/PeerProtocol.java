/*
 * Carries request/reply calls between two peers over a Wire that offers small control messages and
 * byte streams. request tags each JSON call with a random UUID, stores a future under that id in
 * pending, sends it as control and polls until a reply, cancellation, interrupt or deadline.
 * Incoming control bytes either complete a pending future through deliver, or run the Serve
 * handler on a small pool and send the reply as control, or as a framed stream when it carries
 * bytes. Frames are a length-prefixed JSON header holding the body's length and SHA-256, followed
 * by the body. Static helpers hash data, validate library entries and page through a peer's
 * library.
 */
package com.meldefen.drama;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class PeerProtocol implements AutoCloseable {
    /**
     * CONTROL caps each control message at 32 KiB; BLOCK caps a frame body at 1 MiB.
     */
    static final int CONTROL = 32 * 1024, BLOCK = 1024 * 1024;
    interface Wire {
        /**
         * Wires that do not need the request id fall back to the plain stream method.
         */
        default void stream(String id, InputStream input) { stream(input); }
        void control(byte[] bytes);
        void stream(InputStream input);
    }
    interface Serve { Reply handle(JSONObject request) throws Exception; }
    /**
     * bytes is null for replies that fit in a control message.
     */
    record Reply(JSONObject json, byte[] bytes) {
        Reply(JSONObject json) { this(json, null); }
        public byte[] bytes() { return bytes; }
        public JSONObject json() { return json; }
    }
    /**
     * Marks an error the peer reported without a retry flag; retryable errors reach callers as
     * plain IOException.
     */
    static final class RemoteFailure extends IOException {
        RemoteFailure(String message) { super(message); }
    }

    private final Wire wire;
    private final Serve serve;
    private final Map<String, CompletableFuture<Reply>> pending = new ConcurrentHashMap<>();
    /**
     * Two worker threads plus eight queued jobs: with all ten taken, the next request is rejected
     * and the peer gets a retryable busy reply.
     */
    private final ThreadPoolExecutor jobs = new ThreadPoolExecutor(
            2, 2, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
    private volatile boolean closed;

    PeerProtocol(Wire wire, Serve serve) {
        this.wire = wire;
        this.serve = serve;
    }

    Reply request(JSONObject json) throws Exception {
        return request(json, () -> false);
    }

    Reply request(JSONObject json, BooleanSupplier cancelled) throws Exception {
        if (closed) throw new IOException("החיבור למכשיר נותק");
        // At most four calls from this side wait for replies at once.
        if (pending.size() >= 4) throw new IOException("המכשיר עסוק, נסו שוב");
        String id = UUID.randomUUID().toString();
        CompletableFuture<Reply> future = new CompletableFuture<>();
        pending.put(id, future);
        // "info" calls may take 180 seconds and all others 25.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(
                "info".equals(json.optString("method")) ? 180 : 25);
        try {
            // Checked again after registering the future, so a close that ran before the put, and
            // so could not fail this future, is still noticed.
            if (closed) throw new IOException("החיבור למכשיר נותק");
            // The caller's JSON object is changed in place by adding kind, id and v.
            wire.control(encode(json.put("kind", "request").put("id", id).put("v", 1)));
            // Waits in 500 ms slices so that cancellation and interrupts are seen promptly; the
            // deadline is checked only when a slice times out.
            while (!cancelled.getAsBoolean() && !Thread.currentThread().isInterrupted()) {
                try {
                    return future.get(500, TimeUnit.MILLISECONDS);
                } catch (TimeoutException wait) {
                    if (System.nanoTime() > deadline) throw new IOException("המכשיר לא הגיב, מנסה שוב…");
                }
            }
            // Reached only when the caller cancelled or the thread was interrupted.
            throw new InterruptedIOException("הפעולה הושהתה");
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            // IOException causes, RemoteFailure included, are rethrown unchanged; any other cause
            // is wrapped.
            if (cause instanceof IOException io) throw io;
            throw new IOException(error.getCause().getMessage(), error.getCause());
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("הפעולה הושהתה");
        } finally {
            // Always runs, so a finished, failed or abandoned call frees its slot among the four.
            pending.remove(id);
        }
    }

    void failRequest(String id, IOException error) {
        CompletableFuture<Reply> future = pending.get(id);
        if (future != null) future.completeExceptionally(error);
    }

    /**
     * Futures stay in the map; each waiting request removes its own entry in its finally block.
     */
    void failPending(IOException error) {
        pending.values().forEach(future -> future.completeExceptionally(error));
    }

    /**
     * Tells the peer that the transfer for id did not finish; the retry flag makes it arrive as a
     * plain IOException, and send errors are ignored.
     */
    void remoteTransferFailed(String id) {
        try {
            wire.control(encode(new JSONObject().put("kind", "reply").put("v", 1).put("id", id)
                    .put("error", "מקטע לא הושלם, מנסה שוב…").put("retry", true)));
        } catch (Exception ignored) {
        }
    }

    void control(byte[] payload) throws Exception {
        if (closed) return;
        if (payload == null || payload.length > CONTROL) throw new IOException("Invalid peer message");
        JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        String id = json.optString("id");
        // Ids must be 36 characters of lowercase hex and hyphens, the length of a UUID string, and
        // v must equal 1.
        if (!id.matches("[a-f0-9-]{36}") || json.optInt("v") != 1) {
            throw new IOException("Unsupported peer protocol");
        }
        if ("reply".equals(json.optString("kind"))) {
            // Replies whose id is not pending are dropped in deliver.
            deliver(new Reply(json));
            return;
        }
        if (!"request".equals(json.optString("kind"))) throw new IOException("Invalid request");
        try {
            jobs.execute(() -> {
                try {
                    Reply reply = serve.handle(json);
                    JSONObject replyJson = reply.json()
                            .put("kind", "reply").put("v", 1).put("id", id);
                    // Checked after the handler runs, since the connection may have closed while
                    // it was working.
                    if (closed) return;
                    if (reply.bytes() == null) wire.control(encode(replyJson));
                    else wire.stream(id, frame(replyJson, reply.bytes()));
                } catch (Exception error) {
                    try {
                        // A handler failure is sent back under the same id, with a fixed text when
                        // the exception carries no message.
                        if (!closed) wire.control(encode(new JSONObject()
                                .put("kind", "reply").put("v", 1).put("id", id)
                                .put("error", error.getMessage() == null
                                        ? "הבקשה לא הושלמה" : error.getMessage())));
                    } catch (Exception ignored) { }
                }
            });
        } catch (RejectedExecutionException error) {
            // Raised when both workers are busy and the queue is full; retry lets the requester
            // try again.
            wire.control(encode(new JSONObject().put("kind", "reply").put("v", 1).put("id", id)
                    .put("error", "המכשיר עסוק").put("retry", true)));
        }
    }

    void deliver(Reply reply) {
        CompletableFuture<Reply> future = pending.get(reply.json().optString("id"));
        if (future == null) return;
        if (reply.json().has("error")) {
            // Errors flagged retry become IOException, others RemoteFailure; request passes both
            // on unchanged.
            future.completeExceptionally(reply.json().optBoolean("retry")
                    ? new IOException(reply.json().optString("error"))
                    : new RemoteFailure(reply.json().optString("error")));
        } else future.complete(reply);
    }

    static byte[] encode(JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > CONTROL) throw new IOException("Peer message too large");
        return bytes;
    }

    // Length-prefixed JSON header followed by the raw body.
    static InputStream frame(JSONObject json, byte[] bytes) throws Exception {
        // The length and sha256 fields are added to the caller's JSON, and the header that results
        // must fit in 4096 bytes.
        if (bytes.length > BLOCK) throw new IOException("Frame too large");
        json.put("length", bytes.length).put("sha256", hash(bytes));
        byte[] header = encode(json);
        if (header.length > 4096) throw new IOException("Header too large");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // Big-endian four-byte header length, which readFrame reads back with readInt.
        data.writeInt(header.length);
        data.write(header);
        return new SequenceInputStream(
                new ByteArrayInputStream(out.toByteArray()), new ByteArrayInputStream(bytes));
    }

    static Reply readFrame(InputStream raw) throws Exception {
        return readFrame(raw, id -> { });
    }

    static Reply readFrame(InputStream raw, Consumer<String> claimId) throws Exception {
        DataInputStream input = new DataInputStream(raw);
        int headerLength = input.readInt();
        // Two bytes is the smallest JSON object, "{}".
        if (headerLength < 2 || headerLength > 4096) throw new IOException("Invalid frame header");
        byte[] headerBytes = new byte[headerLength];
        input.readFully(headerBytes);
        JSONObject json = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8));
        String id = json.optString("id");
        if (!id.matches("[a-f0-9-]{36}")) throw new IOException("Invalid frame identity");
        // The id is passed to claimId before the body is read, so the caller learns which request
        // the frame belongs to even if reading the body then fails.
        claimId.accept(id);
        int length = json.getInt("length");
        if (length < 0 || length > BLOCK) throw new IOException("Invalid frame length");
        byte[] body = new byte[length];
        input.readFully(body);
        // The stream must end right after the body, so each frame needs a stream of its own.
        if (input.read() != -1) throw new IOException("Unexpected frame bytes");
        // The body must match the header's SHA-256 hex.
        if (!hash(body).equals(json.optString("sha256"))) throw new IOException("המידע שהתקבל אינו שלם");
        return new Reply(json, body);
    }

    static String hash(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    /**
     * Reads in 64 KiB chunks and checks for interrupts between chunks, so hashing a large file can
     * be stopped.
     */
    static String hash(File value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(value)) {
            byte[] buffer = new byte[64 * 1024];
            int length;
            while ((length = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                digest.update(buffer, 0, length);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte, so a SHA-256 digest gives the 64-character form that
        // the id patterns expect.
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    static void validateEntry(JSONObject entry) throws Exception {
        // The id must be 64 lowercase hex digits, the slug 1 to 160 letters, digits or hyphens,
        // the episode at least 1, and the size between 1 byte and 50 GiB.
        if (!entry.getString("id").matches("[a-f0-9]{64}")
                || !entry.getString("slug").matches("[a-zA-Z0-9-]{1,160}")
                || entry.getInt("episode") < 1
                || entry.getLong("size") <= 0
                || entry.getLong("size") > 50L * 1024 * 1024 * 1024) {
            throw new IOException("Invalid shared episode");
        }
    }

    /**
     * Reads a peer's whole library, for the LAN and Nearby services alike. Pages are fetched until
     * offset reaches total. For example, a total of 95 in pages of 40 is read from offsets 0, 40
     * and 80.
     */
    static JSONArray list(Serve peer) throws Exception {
        JSONArray found = new JSONArray();
        int offset = 0, total;
        do {
            JSONObject page = peer.handle(new JSONObject().put("method", "list").put("from", offset)).json();
            JSONArray shelf = page.getJSONArray("entries");
            total = page.getInt("total");
            // total must be between 0 and 10000 and pages hold at most 40 entries; an empty page
            // before total is reached is rejected, which keeps the loop from repeating forever.
            if (total < 0 || total > 10000 || shelf.length() > 40
                    || shelf.length() == 0 && offset < total) throw new IOException("Invalid library");
            for (int index = 0; index < shelf.length(); index++) {
                JSONObject item = shelf.getJSONObject(index);
                validateEntry(item);
                found.put(item);
            }
            offset += shelf.length();
        } while (offset < total);
        return found;
    }

    /**
     * Returns null when no entry matches, while the id lookup below throws instead.
     */
    static JSONObject entry(JSONArray entries, String slug, int episode) {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.optJSONObject(i);
            if (item != null && slug.equals(item.optString("slug")) && episode == item.optInt("episode")) return item;
        }
        return null;
    }

    /**
     * Throws when the id is not in the listing.
     */
    static JSONObject entry(JSONArray entries, String id) throws Exception {
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("id").equals(id)) return entries.getJSONObject(i);
        }
        throw new IOException("ממתין לפרק במכשיר השני");
    }

    @Override
    public void close() {
        // closed is set first so request, control and running handlers stop sending; shutdownNow
        // then interrupts workers that are still running.
        closed = true;
        pending.values().forEach(future -> future.completeExceptionally(
                new IOException("החיבור למכשיר נותק")));
        pending.clear();
        jobs.shutdownNow();
    }
}
