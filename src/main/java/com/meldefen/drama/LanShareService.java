/*
 * Runs a foreground service that shares a local media library with other devices over TLS, on the
 * LAN or on a USB cable route, and copies episodes from one chosen peer. onStartCommand sets
 * everything up once: it restores peers, the selection and any stored copy job from preferences,
 * then builds the identity, TLS context and server socket on the network pool, and posts
 * discovery, locks, the USB link and the first tick to the main thread. Incoming connections go to
 * serve, which pairs peers or passes trusted requests to SharedLibrary. tick repeats every 4 s to
 * pair with the selected peer, fetch its list and resume a stored job. Copies run on copyWorker,
 * pulling 1 MiB ranges into a resumable part file and checking its hash before Store takes it, and
 * snapshot exposes the shared volatile state to the UI.
 */
package com.meldefen.drama;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanShareService extends Service {
    /**
     * tick, locks and discovery setup run on the main looper, and onDestroy clears this handler's
     * queue.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Eight threads and a queue of 24, so execute throws once 8 tasks run and 24 wait; the accept
     * loop closes the socket when that happens.
     */
    private final ExecutorService network = new ThreadPoolExecutor(8, 8, 0, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(24));
    /**
     * One thread, so copies run strictly one after another; runCopy's copying flag also rejects a
     * second job before it is queued.
     */
    private final ExecutorService copyWorker = Executors.newSingleThreadExecutor();
    private NsdManager nsd; private NsdManager.RegistrationListener registration; private NsdManager.DiscoveryListener discovery;
    private PowerManager.WakeLock wake; private WifiManager.MulticastLock multicast; private WifiManager.WifiLock wifi;
    /**
     * server is volatile because the pool thread sets it while onDestroy closes it from the main
     * thread.
     */
    private volatile SSLServerSocket server; private PeerIdentity identity; private SSLContext tls; private SharedLibrary library; private UsbLink usb;
    /**
     * Set in onCreate, and cleared in onDestroy only if it still points to this instance.
     */
    static volatile LanShareService current;
    /**
     * Keyed by peer id; each value holds id, name, host and port, and savePeers writes the map as
     * JSON under "peers".
     */
    private final Map<String, JSONObject> peers = new ConcurrentHashMap<>();
    /**
     * ticking lets only one tick body run at a time; copying lets only one copy run.
     */
    private final AtomicBoolean ticking = new AtomicBoolean(), copying = new AtomicBoolean();
    private volatile boolean enabled, paused;
    /**
     * An empty selected means no peer is chosen; pending holds the id that waits for local
     * approval.
     */
    private volatile String selected = "", state = "idle", message = "", pending = "";
    private volatile JSONArray entries = new JSONArray();
    private volatile JSONObject progress = new JSONObject();
    /**
     * A single Runnable instance, so removeCallbacks can cancel the poll that is already queued.
     */
    private final Runnable poll = this::tick;

    /**
     * All persisted state uses this one private file: enabled, usb, copyPaused, selected, peers,
     * job and the trust.<id> keys.
     */
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("lan-share", MODE_PRIVATE); }

    @Override public void onCreate() {
        super.onCreate(); current = this;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
            "lan-library", "ספרייה בין מכשירים", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The "stop" action comes from the notification's stop button built below.
        if (intent != null && "stop".equals(intent.getAction())) { stopSharing(); return START_NOT_STICKY; }
        // A null intent is a restart after START_STICKY, and sharing resumes only if the enabled
        // preference is still true.
        if (intent == null && !prefs(this).getBoolean("enabled", false)) { stopSelf(); return START_NOT_STICKY; }
        PendingIntent open = PendingIntent.getActivity(this, 50, new Intent(this, MainActivity.class)
            .putExtra("tab", "nearby"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 51,
            new Intent(this, LanShareService.class).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notice = new Notification.Builder(this, "lan-library")
            .setSmallIcon(R.drawable.ic_download).setContentTitle("הספרייה זמינה למכשירים שאישרתם")
            .setContentText("Wi-Fi / כבל · צפייה והעתקה מקומיות").setContentIntent(open).setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "הפסק שיתוף", stop).build()).build();
        // From Q on, startForeground takes a service type, which here is connected device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(5, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else startForeground(5, notice);
        // A repeated start while already enabled only reconnects USB when the usb preference is
        // set, and skips all setup.
        if (enabled) {
            if (usb != null && prefs(this).getBoolean("usb", false)) usb.connect();
            return START_STICKY;
        }
        enabled = true; paused = prefs(this).getBoolean("copyPaused", false);
        prefs(this).edit().putBoolean("enabled", true).apply();
        selected = prefs(this).getString("selected", ""); try {
            // Unreadable stored peers are ignored, so the map starts empty.
            JSONObject stored = new JSONObject(prefs(this).getString("peers", "{}"));
            for (Iterator<String> it = stored.keys(); it.hasNext();) {
                String id = it.next(); peers.put(id, stored.getJSONObject(id));
            }
        } catch (Exception ignored) {}
        try {
            // A stored job shows as paused or waiting with 0 bytes; tick or retryCopy restarts it
            // later.
            String raw = prefs(this).getString("job", "");
            if (!raw.isEmpty()) { JSONObject job = new JSONObject(raw); copyState(job, paused ? "paused" : "waiting",
                0, job.optLong("size"), paused ? "ההעתקה הושהתה" : "מחכה למכשיר · ההעתקה תמשיך אוטומטית"); }
        } catch (Exception ignored) {}
        state = "starting"; message = "מכין ספרייה מקומית מאובטחת…";
        // Building keys, TLS and the listening socket blocks, so this runs on the pool and not on
        // the main thread.
        network.execute(() -> {
            try {
                identity = new PeerIdentity(this); tls = LanWire.context(identity.keys, identity.certificate());
                library = new SharedLibrary(this);
                // Client authentication is required, so every connection presents a certificate,
                // and serve gets the peer id from LanWire.peer.
                server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(LanWire.PORT);
                // If sharing stopped before this runs, enabled is false and nothing is started.
                // The USB callback pairs through manual with loopback on UsbLink.PORT.
                server.setNeedClientAuth(true); main.post(() -> { if (enabled) { discover(); locks();
                    // UsbLink.PORT marks the cable route throughout this class. Peers reached on it
                    // are preferred while the cable is connected.
                    usb = new UsbLink(this, LanWire.PORT, () -> manual("127.0.0.1:" + UsbLink.PORT));
                    tick(); }});
                // The loop ends when onDestroy closes the server and accept throws. enabled is
                // false by then, so no error state is recorded. If sharing stopped before the server
                // was set, the loop does not run and the server is closed here.
                while (enabled) {
                    SSLSocket socket = (SSLSocket) server.accept();
                    // When the pool rejects the task, the socket is closed at once and the peer
                    // sees a dropped connection.
                    try { network.execute(() -> serve(socket)); } catch (Exception busy) { socket.close(); }
                }
                server.close();
            } catch (Exception e) { if (enabled) { state = "error"; message = "לא ניתן לפתוח שיתוף מקומי: " + e.getMessage(); }}
        });
        return START_STICKY;
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Trust is per peer id; only approve sets it and forget clears it.
     */
    private boolean trusted(String id) { return prefs(this).getBoolean("trust." + id, false); }
    /**
     * The map is copied entry by entry; ConcurrentHashMap allows this while other threads add
     * peers.
     */
    private void savePeers() {
        JSONObject saved = new JSONObject();
        try { for (Map.Entry<String, JSONObject> peer : peers.entrySet()) saved.put(peer.getKey(), peer.getValue());
            prefs(this).edit().putString("peers", saved.toString()).apply(); } catch (Exception ignored) {}
    }

    private void serve(SSLSocket socket) {
        try (socket) {
            // The 20 s timeout covers the handshake and the reads; any failure just closes the
            // socket through try-with-resources.
            socket.setSoTimeout(20000); socket.setTcpNoDelay(true); socket.startHandshake();
            String peer = LanWire.peer(socket); JSONObject request = LanWire.read(socket.getInputStream()).json();
            PeerProtocol.Reply reply;
            // Pair requests are answered even for untrusted peers; every other method needs local
            // trust.
            if (request.optString("method").equals("pair")) {
                // The name is cut to 64 characters and defaults when absent. The port keeps only
                // UsbLink.PORT, so a request naming any other port is stored with LanWire.PORT.
                JSONObject found = new JSONObject().put("id", peer).put("name",
                    request.optString("name", "מכשיר").substring(0, Math.min(64, request.optString("name", "מכשיר").length())))
                    .put("host", socket.getInetAddress().getHostAddress())
                    .put("port", request.optInt("port") == UsbLink.PORT ? UsbLink.PORT : LanWire.PORT);
                JSONObject existing = peers.get(peer);
                // Replaces the entry unless a cable entry exists while the cable is connected and
                // this pairing came over Wi‑Fi, so the cable route stays preferred.
                if (existing == null || existing.optInt("port") != UsbLink.PORT || usb == null
                    || !usb.connected() || found.optInt("port") == UsbLink.PORT) peers.put(peer, found);
                // An untrusted peer becomes pending and replaces any earlier pending id; the UI
                // then shows the matching code.
                savePeers(); if (!trusted(peer)) { pending = peer; message = "אשרו את אותו קוד בשני המכשירים"; }
                // The first peer that pairs is selected automatically.
                if (selected.isEmpty()) { selected = peer; prefs(this).edit().putString("selected", peer).apply(); }
                // paired tells the caller whether we trust it, and the caller's tick waits on this
                // flag.
                reply = new PeerProtocol.Reply(new JSONObject().put("id", identity.id).put("name", Build.MODEL)
                    .put("paired", trusted(peer)));
            } else {
                if (!trusted(peer)) reply = new PeerProtocol.Reply(new JSONObject().put("error", "pairing_required"));
                else try {
                    // Reload the shared library when a listing starts from the beginning.
                    if (request.optString("method").equals("list") && request.optInt("from") == 0)
                        library = new SharedLibrary(this);
                    reply = library.handle(request);
                }
                catch (Exception e) { reply = new PeerProtocol.Reply(new JSONObject().put("error", e.getMessage())
                    .put("fatal", true)); }
            }
            LanWire.write(socket.getOutputStream(), reply);
        } catch (Exception ignored) {}
    }

    void choose(String id) {
        // Switching is allowed only when there is no job, the job is paused, or the peer is the
        // same, so an active copy keeps its peer. Entries are cleared and a tick runs at once.
        if (peers.containsKey(id) && (prefs(this).getString("job", "").isEmpty() || paused || selected.equals(id))) {
            selected = id; prefs(this).edit().putString("selected", id).apply(); entries = new JSONArray();
            if (!trusted(id)) pending = id;
            tickSoon();
        }
    }
    /**
     * Trust is granted only to the id that is pending, and choose then selects it.
     */
    void approve(String id) { if (peers.containsKey(id) && id.equals(pending)) {
        prefs(this).edit().putBoolean("trust." + id, true).apply(); pending = ""; choose(id); }}
    /**
     * Clears every preference, trust and stored peers included, then stops sharing.
     */
    void forget() { prefs(this).edit().clear().apply(); stopSharing(); }

    /**
     * Throws IOException while the peer is unknown or TLS is not ready. A reply error becomes
     * RemoteFailure when fatal, otherwise IOException, which range retries and tick treats as
     * waiting.
     */
    PeerProtocol.Reply call(String id, JSONObject request) throws Exception {
        JSONObject peer = peers.get(id); if (peer == null || tls == null) throw new IOException("ממתין לזיהוי המכשיר");
        // The request is rebuilt from its text so adding our name and route port leaves the
        // caller's object untouched.
        JSONObject payload = new JSONObject(request.toString()).put("name", Build.MODEL)
            .put("port", peer.optInt("port") == UsbLink.PORT ? UsbLink.PORT : LanWire.PORT);
        PeerProtocol.Reply reply =
            LanWire.request(tls, peer.getString("host"), peer.getInt("port"), id, payload);
        if (reply.json().has("error")) { if (reply.json().optBoolean("fatal"))
            throw new PeerProtocol.RemoteFailure(reply.json().optString("error"));
            throw new IOException(reply.json().optString("error")); }
        return reply;
    }
    void manual(String address) {
        network.execute(() -> { try {
            // Expects exactly "host:port"; the regex allows only digits and dots, so host names
            // are refused.
            String[] parts = address.trim().split(":");
            if (parts.length != 2 || !parts[0].matches("[0-9.]+")) throw new IOException("הזינו כתובת IPv4 ופורט כפי שמופיעים במכשיר השני");
            InetAddress host = InetAddress.getByName(parts[0]); int port = Integer.parseInt(parts[1]);
            if (!host.isSiteLocalAddress() && !host.isLinkLocalAddress() && !host.isLoopbackAddress() || port < 1024 || port > 65535)
                throw new IOException("נדרשת כתובת רשת מקומית");
            // The expected peer id is empty because the peer is not known yet; the reply's peerId
            // supplies it.
            PeerProtocol.Reply reply = LanWire.request(tls, parts[0], port, "", new JSONObject().put("method", "pair")
                .put("name", Build.MODEL).put("port", port == UsbLink.PORT ? UsbLink.PORT : LanWire.PORT));
            // Stored with the typed host and port, then choose applies its usual rules for
            // switching.
            String id = reply.json().getString("peerId"); peers.put(id, new JSONObject().put("id", id)
                .put("name", reply.json().getString("name")).put("host", parts[0]).put("port", port)); savePeers(); choose(id);
        } catch (Exception e) { message = "החיבור לא זמין כרגע: " + e.getMessage(); }});
    }

    /**
     * Runs a tick now and drops the pending delayed poll, so the 4 s cycle restarts from here.
     */
    private void tickSoon() { main.removeCallbacks(poll); main.post(poll); }
    private void tick() {
        // The next poll is queued before the ticking guard, so polling continues even while an
        // earlier body still runs.
        if (!enabled) return; main.removeCallbacks(poll); main.postDelayed(poll, 4000);
        if (!ticking.compareAndSet(false, true)) return;
        network.execute(() -> {
            try {
                if (selected.isEmpty()) { state = "discovering"; message = "בחרו מכשיר ברשימה או הזינו כתובת מקומית"; return; }
                // Each tick sends pair again, which refreshes the peer's record of us and returns
                // its paired flag.
                String id = selected; JSONObject status = call(id, new JSONObject().put("method", "pair")).json();
                // Both sides must trust: local approval first, then the peer's paired flag.
                if (!trusted(id)) { pending = id; state = "pairing"; return; } if (!status.optBoolean("paired")) {
                    state = "pairing"; message = "ממתין לאישור במכשיר השני"; return; }
                // PeerProtocol.list sends its requests through call on the same peer.
                JSONArray found = PeerProtocol.list(request -> call(id, request));
                // The result is dropped if the selection changed while the list was loading.
                if (!id.equals(selected)) return; entries = found; state = "connected"; message = "מחובר · " + found.length() + " פרקים במכשיר השני";
                // A stored job resumes here only when no copy is running and the user has not
                // paused it.
                String raw = prefs(this).getString("job", ""); if (!raw.isEmpty() && !copying.get() && !paused) runCopy(new JSONObject(raw));
            } catch (Exception waiting) { state = "waiting"; message = "ממתין למכשיר · החיבור וההעתקה יתחדשו אוטומטית"; }
            finally { ticking.set(false); }
        });
    }

    JSONObject entry(String slug, int episode) { return PeerProtocol.entry(entries, slug, episode); }
    JSONObject entry(String id) throws Exception { return PeerProtocol.entry(entries, id); }
    /**
     * The resolver keeps the peer selected when it is made; its reads stop only on disable or
     * interrupt, because its stop supplier always returns false.
     */
    MediaResolver resolver(String fileId) throws Exception {
        JSONObject found = entry(fileId); String id = selected;
        return new MediaResolver() { @Override public byte[] chunk(Media media, long offset, int length) throws Exception {
            return range(id, found, offset, length, () -> false); }};
    }
    /**
     * Retries recoverable IOExceptions every 1.5 s until one succeeds or the loop condition fails;
     * RemoteFailure is passed straight out.
     */
    private byte[] range(String id, JSONObject found, long offset, int requested, BooleanSupplier stop) throws Exception {
        while (enabled && !stop.getAsBoolean() && !Thread.currentThread().isInterrupted()) {
            try {
                // Clipped to what remains: with size 2,500,000, offset 2,097,152 and 1,048,576
                // requested, 402,848 bytes are asked for.
                long length = Math.min(requested, found.getLong("size") - offset);
                PeerProtocol.Reply reply = call(id, new JSONObject().put("method", "read").put("file", found.getString("id"))
                    .put("offset", offset).put("length", (int) length));
                // A reply with the wrong length or offset counts as recoverable and is asked for
                // again.
                if (reply.bytes() == null || reply.bytes().length != length || reply.json().optLong("offset", -1) != offset)
                    throw new IOException("Incomplete video range");
                return reply.bytes();
            } catch (PeerProtocol.RemoteFailure fatal) { throw fatal; }
            catch (IOException recoverable) { Thread.sleep(1500); }
        }
        // Reached only when stopped, disabled or interrupted, never after a success.
        throw new InterruptedIOException("השיתוף או ההעתקה הופסקו");
    }

    void copy(String fileId) {
        if (copying.get()) return; try {
            // Unknown ids throw and land in message; the job is stored before it starts, so a
            // restart can resume it.
            JSONObject job = new JSONObject(entry(fileId).toString()).put("peer", selected);
            paused = false; prefs(this).edit().putBoolean("copyPaused", false)
                .putString("job", job.toString()).apply(); runCopy(job);
        } catch (Exception e) { message = e.getMessage(); }
    }
    /**
     * Clears the pause and reruns the stored job, if there is one.
     */
    void retryCopy() {
        paused = false; prefs(this).edit().putBoolean("copyPaused", false).apply();
        try { String raw = prefs(this).getString("job", ""); if (!raw.isEmpty()) runCopy(new JSONObject(raw)); }
        catch (Exception ignored) {}
    }
    private void runCopy(JSONObject request) {
        if (!copying.compareAndSet(false, true)) return;
        // The shown byte count is kept when the same file id is resumed, otherwise it starts at 0.
        copyState(request, "preparing", request.optString("id").equals(progress.optString("id")) ? progress.optLong("bytes") : 0,
            request.optLong("size"), "מתחבר לפרק · ההעתקה תמשיך מאותה נקודה");
        copyWorker.execute(() -> {
            File temporary = null; String owner = null;
            try {
                JSONObject found = request; String slug = request.getString("slug"), peer = request.getString("peer");
                int episode = request.getInt("episode");
                // Uses fresher listing data when the job's peer is still selected, otherwise the
                // stored job data.
                if (peer.equals(selected)) { JSONObject latest = entry(slug, episode); if (latest != null) found = latest; }
                // owner is set only after the reservation succeeds, so finally releases only a
                // held reservation.
                Store store = Store.get(this); store.reservePeerCopy(slug, episode); owner = Store.key(slug, episode);
                JSONObject info = call(peer, new JSONObject().put("method", "info").put("file", found.getString("id"))).json();
                long size = found.getLong("size"); String expected = info.getString("sha256");
                // A bad hash format or changed size, slug or episode is a LocalCopyFailure, so the
                // job pauses with an error.
                if (!expected.matches("[a-f0-9]{64}") || info.getLong("size") != size || !info.getString("slug").equals(slug)
                    || info.getInt("episode") != episode) throw new LocalCopyFailure("פרטי הפרק השתנו");
                File destination = store.file(slug, episode, false);
                // The expected hash is part of the part file's name, so changed content starts a
                // separate file rather than continuing old bytes.
                temporary = new File(destination.getParentFile(), destination.getName() + ".nearby-" + expected + ".part");
                // Needs the remaining bytes plus 100 MiB free: size 700 MB with 300 MB done needs
                // 400 MB plus 104,857,600 bytes. A part file larger than size is rejected.
                long downloaded = temporary.length(); if (downloaded > size || store.root.getUsableSpace()
                    < size - downloaded + 104857600L) throw new LocalCopyFailure("אין מספיק מקום פנוי או שהעותק החלקי אינו תקין");
                try (RandomAccessFile output = new RandomAccessFile(temporary, "rw")) {
                    output.seek(downloaded); while (downloaded < size) {
                        // Checked before each chunk, so a pause takes effect within one 1 MiB
                        // read.
                        if (paused || !enabled) throw new InterruptedIOException();
                        copyState(request, "receiving", downloaded, size, "מעתיק · בניתוק ההעתקה תחכה ותמשיך לבד");
                        // The stop supplier is paused, so a pause also ends range's retry loop.
                        byte[] part = range(peer, found, downloaded, (int) Math.min(1048576L, size - downloaded), () -> paused);
                        // Syncing each chunk keeps the file length equal to the bytes written,
                        // which is where the next attempt resumes.
                        output.write(part); output.getFD().sync(); downloaded += part.length;
                    }
                }
                copyState(request, "verifying", downloaded, size, "בודק את הקובץ המלא…");
                // A bad file is moved aside under a timestamped name, so the next attempt starts
                // from zero.
                if (!PeerProtocol.hash(temporary).equals(expected)) {
                    temporary.renameTo(new File(temporary.getPath() + ".rejected-" + System.currentTimeMillis()));
                    throw new LocalCopyFailure("בדיקת שלמות הקובץ נכשלה. נסה שוב יוריד עותק חדש");
                }
                // Checked again so a pause during hashing keeps the file out of the store.
                if (paused || !enabled) throw new InterruptedIOException();
                store.finishPeerCopy(slug, episode, temporary, size);
                // The job is removed only after the store has taken the file.
                prefs(this).edit().remove("job").apply();
                copyState(request, "complete", size, size, "נשמר בספרייה שלי");
            } catch (Exception failed) {
                // Paused stays paused; LocalCopyFailure becomes error and sets the pause so tick
                // stops retrying; other failures become waiting and tick resumes later. Bytes keep
                // the last shown values.
                copyState(request, paused ? "paused" : failed instanceof LocalCopyFailure ? "error" : "waiting",
                    progress.optLong("bytes"), progress.optLong("total"),
                    paused ? "ההעתקה הושהתה" : failed instanceof LocalCopyFailure ? failed.getMessage()
                        : "ניסיון חוזר אוטומטי · אין צורך לבחור שוב את הפרק");
                if (failed instanceof LocalCopyFailure) { paused = true; prefs(this).edit().putBoolean("copyPaused", true).apply(); }
            } finally { if (owner != null) Store.get(this).releasePeerCopy(owner); copying.set(false); }
        });
    }
    /**
     * Marks failures that retrying would not fix.
     */
    private static final class LocalCopyFailure extends IOException { LocalCopyFailure(String message) { super(message); }}
    /**
     * progress is replaced, never changed in place, so snapshot readers always see a whole object.
     */
    private void copyState(JSONObject request, String stateName, long bytes, long total, String text) {
        try { progress = new JSONObject(request.toString()).put("state", stateName)
            .put("bytes", bytes).put("total", total).put("message", text); } catch (Exception ignored) {}
    }
    /**
     * A running copy sees paused at its next chunk or retry and records it itself; otherwise
     * progress is marked paused here unless it is complete.
     */
    void pauseCopy() { paused = true; prefs(this).edit().putBoolean("copyPaused", true).apply(); if (!copying.get()
        && !progress.optString("state").equals("complete")) copyState(progress, "paused", progress.optLong("bytes"),
        progress.optLong("total"), "ההעתקה הושהתה"); }
    void usb() { prefs(this).edit().putBoolean("usb", true).apply(); if (usb != null) usb.connect(); }

    /**
     * Peer entries are copied with their trust flag; the code is empty until identity exists and a
     * peer is pending.
     */
    JSONObject snapshot() throws Exception {
        JSONArray known = new JSONArray();
        for (JSONObject peer : peers.values()) known.put(new JSONObject(peer.toString()).put("trusted", trusted(peer.getString("id"))));
        return new JSONObject().put("state", state).put("message", message).put("peers", known).put("selected", selected)
            .put("entries", entries).put("pending", pending)
            .put("code", identity == null || pending.isEmpty() ? "" : LanWire.code(identity.id, pending))
            .put("copy", progress).put("copying", copying.get()).put("addresses", addresses())
            .put("usb", usb == null ? "" : usb.message);
    }
    /**
     * Lists non-loopback IPv4 site-local or link-local addresses with LanWire.PORT, in the form
     * manual accepts on the other device.
     */
    private JSONArray addresses() { JSONArray out = new JSONArray(); try {
        for (Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces(); ifs.hasMoreElements();)
            for (Enumeration<InetAddress> addrs = ifs.nextElement().getInetAddresses(); addrs.hasMoreElements();) {
                InetAddress address = addrs.nextElement(); if (address instanceof Inet4Address && !address.isLoopbackAddress()
                    && (address.isSiteLocalAddress() || address.isLinkLocalAddress()))
                    out.put(address.getHostAddress() + ":" + LanWire.PORT); }
    } catch (Exception ignored) {} return out; }

    private void discover() {
        nsd = getSystemService(NsdManager.class);
        // The service name carries the first 12 characters of the id; the full id travels as a TXT
        // attribute.
        NsdServiceInfo info = new NsdServiceInfo(); info.setServiceName("Meldefen-" + identity.id.substring(0, 12));
        info.setServiceType("_meldefen._tcp."); info.setPort(LanWire.PORT); info.setAttribute("id", identity.id);
        info.setAttribute("name", Build.MODEL);
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo service) {}
            @Override public void onRegistrationFailed(NsdServiceInfo service, int error) {}
            @Override public void onServiceUnregistered(NsdServiceInfo service) {}
            @Override public void onUnregistrationFailed(NsdServiceInfo service, int error) {}
        });
        nsd.discoverServices("_meldefen._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String type, int error) { message = "הגילוי האוטומטי אינו זמין; אפשר להזין כתובת"; }
            @Override public void onDiscoveryStarted(String type) {}
            @Override public void onDiscoveryStopped(String type) {}
            @Override public void onStopDiscoveryFailed(String type, int error) {}
            @Override public void onServiceLost(NsdServiceInfo service) {}
            @Override public void onServiceFound(NsdServiceInfo service) {
                if (!enabled) return; nsd.resolveService(service, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo resolved, int error) {}
                    @Override public void onServiceResolved(NsdServiceInfo resolved) { try {
                        String id = new String((byte[]) resolved.getAttributes().get("id"), StandardCharsets.UTF_8);
                        // Skips our own service and ids that are not 64 lowercase hex characters.
                        if (id.equals(identity.id) || !id.matches("[a-f0-9]{64}")) return;
                        JSONObject existing = peers.get(id);
                        // A cable entry is not replaced by a discovered Wi‑Fi address while the
                        // cable is connected.
                        if (existing != null && existing.optInt("port") == UsbLink.PORT && usb != null
                            && usb.connected()) return;
                        String name = new String((byte[]) resolved.getAttributes().get("name"), StandardCharsets.UTF_8);
                        peers.put(id, new JSONObject().put("id", id).put("name", name)
                            .put("host", resolved.getHost().getHostAddress()).put("port", resolved.getPort()));
                        savePeers(); } catch (Exception ignored) {} }
                });
            }
        });
    }
    /**
     * Re-runs every 60 s while enabled. The wake lock is not reference counted and has a 10 minute
     * timeout, so each run extends it; the multicast and Wi‑Fi locks are taken only once.
     */
    private void locks() { if (!enabled) return; try {
        if (wake == null) { wake = getSystemService(PowerManager.class)
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Meldefen:LAN"); wake.setReferenceCounted(false); }
        wake.acquire(10 * 60 * 1000L);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (multicast == null) { multicast = wifiManager.createMulticastLock("Meldefen:Discovery"); multicast.acquire();
            wifi = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Meldefen:LAN"); wifi.acquire(); }
    } catch (Exception ignored) {} main.postDelayed(this::locks, 60 * 1000L); }
    /**
     * Only marks the state and stops the service; onDestroy does the cleanup.
     */
    void stopSharing() { enabled = false; paused = true; prefs(this).edit().putBoolean("enabled", false)
        .remove("job").apply(); stopSelf(); }
    @Override public void onDestroy() {
        // Clearing the handler ends both the poll loop and the locks loop.
        enabled = false; paused = true; main.removeCallbacksAndMessages(null); if (usb != null) usb.close();
        // Closing the server makes accept throw, which ends the accept loop.
        try { if (server != null) server.close(); } catch (Exception ignored) {}
        try { if (nsd != null && discovery != null) nsd.stopServiceDiscovery(discovery); } catch (Exception ignored) {}
        try { if (nsd != null && registration != null) nsd.unregisterService(registration); } catch (Exception ignored) {}
        if (wake != null && wake.isHeld()) wake.release(); if (multicast != null && multicast.isHeld()) multicast.release();
        // shutdownNow interrupts the workers, and range checks for that interrupt.
        if (wifi != null && wifi.isHeld()) wifi.release(); network.shutdownNow(); copyWorker.shutdownNow();
        if (current == this) current = null; super.onDestroy();
    }
}
