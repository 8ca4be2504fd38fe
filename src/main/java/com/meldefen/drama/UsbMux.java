/*
 * Carries many local TCP connections over one USB byte stream as frames, each made of three
 * big-endian ints (type, channel id, payload length) and then the payload. Type 0 is the
 * handshake, 1 opens a channel, 2 carries data and 3 closes it. After construction, start opens a
 * loopback listening socket whose accepted connections become outgoing channels, and starts the
 * reader that turns incoming opens into connections to targetPort. Each open channel has a pump
 * thread copying socket bytes into data frames. Any stream error or protocol violation closes the
 * whole mux.
 */
package com.meldefen.drama;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Multiplexes local TCP connections over a single USB stream. */
final class UsbMux implements AutoCloseable {
    private final InputStream input; private final DataOutputStream output; private final int targetPort;
    private final AtomicInteger next; private final Runnable onReady; private ServerSocket proxy;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Map<Integer, Socket> sockets = new ConcurrentHashMap<>(); volatile boolean ready, closed;

    UsbMux(InputStream input, OutputStream output, int targetPort, boolean initiatorOddIds, Runnable onReady) {
        this.input = new BufferedInputStream(input, 65536); this.output = new DataOutputStream(output);
        // Ids advance by 2, so the initiator uses 1, 3, 5… and the other side 2, 4, 6…, letting
        // both open channels without collisions.
        this.targetPort = targetPort; this.next = new AtomicInteger(initiatorOddIds ? 1 : 2); this.onReady = onReady; }

    void start(int port) throws Exception {
        proxy = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        // With 8 channels open, a new local connection is closed at once rather than queued.
        workers.execute(() -> { try { while (!closed) { Socket local = proxy.accept(); if (sockets.size() >= 8) { local.close(); continue; }
            int id = next.getAndAdd(2); sockets.put(id, local); send(1, id, new byte[0]); pump(id, local); } } catch (Exception ignored) { close(); } });
        // The reader starts after our handshake is sent; the peer only accepts opens and data once
        // it has read that handshake.
        send(0, 0, "meldefen-usb-v1".getBytes(StandardCharsets.UTF_8)); workers.execute(this::read); }

    /**
     * Synchronized so frames from several pump threads never interleave on the stream.
     */
    private synchronized void send(int type, int id, byte[] data) throws IOException {
        if (closed) throw new IOException("USB disconnected");
        try { output.writeInt(type); output.writeInt(id); output.writeInt(data.length); output.write(data); output.flush(); } catch (IOException e) { close(); throw e; } }

    private void pump(int id, Socket local) { workers.execute(() -> { try { byte[] b = new byte[16384]; int n;
        // Each chunk is copied to its exact length n, so a 10-byte read sends a 10-byte frame; EOF
        // or error closes the channel and notifies the peer.
        while ((n = local.getInputStream().read(b)) != -1) send(2, id, Arrays.copyOf(b, n)); } catch (Exception ignored) { }
        finally { end(id, true); } }); }

    private void read() { try { DataInputStream in = new DataInputStream(input);
        while (!closed) { int type = in.readInt(), id = in.readInt(), len = in.readInt(); if (len < 0 || len > 16384) throw new IOException("Invalid USB frame");
            byte[] payload = new byte[len]; in.readFully(payload);
            if (type == 0) { if (id != 0 || !new String(payload, StandardCharsets.UTF_8).equals("meldefen-usb-v1")) throw new IOException("Wrong USB application");
                ready = true; onReady.run(); continue; }
            // Anything before a valid handshake, or a non-positive id, ends the whole mux.
            if (!ready || id <= 0) throw new IOException("USB handshake required");
            // An open with a payload, an id already in use, more than 8 channels, or a local service
            // that can't be reached gets a close back instead.
            if (type == 1) { if (len == 0 && !sockets.containsKey(id) && sockets.size() < 8) {
                    // The 3000 ms connect runs on the reader thread, so frames for other channels
                    // wait until it finishes.
                    Socket s = new Socket(); try { s.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), targetPort), 3000); }
                    catch (IOException refused) { s.close(); send(3, id, new byte[0]); continue; }
                    s.setTcpNoDelay(true); sockets.put(id, s); pump(id, s);
                } else send(3, id, new byte[0]); }
            else if (type == 2) { Socket s = sockets.get(id); if (s != null) try { s.getOutputStream().write(payload); } catch (IOException gone) { end(id, true); } }
            else if (type == 3) end(id, false); else throw new IOException("Invalid USB operation"); } }
        catch (Exception ignored) { close(); } }

    int port() { return proxy.getLocalPort(); }
    /**
     * Removing before closing makes repeat calls harmless; notify is false when the peer sent the
     * close, so no close frame is echoed back.
     */
    private void end(int id, boolean notify) { Socket s = sockets.remove(id); if (s != null) { if (notify) try { send(3, id, new byte[0]); } catch (Exception ignored) {} try { s.close(); } catch (Exception ignored) {} } }
    /**
     * Synchronized with send, so closing waits for any frame being written.
     */
    @Override public synchronized void close() { if (closed) return; closed = true; ready = false; for (int id : sockets.keySet()) end(id, false);
        try { if (proxy != null) proxy.close(); } catch (Exception ignored) {} try { input.close(); } catch (Exception ignored) {} try { output.close(); } catch (Exception ignored) {} workers.shutdownNow(); }
}
