package com.meldefen.drama;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Certificates;

/**
 * A second device on 127.0.0.1 that shares one episode through the project's own LanWire. Its
 * reads at {@link #holdAt} wait for {@link #release} and then fail once, as a dropped connection.
 */
final class LanPeer implements AutoCloseable {
    final KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
    final String id = PeerProtocol.hash(keys.getPublic().getEncoded());
    final SSLServerSocket server;
    final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    final JSONObject entry;
    final byte[] bytes;
    volatile boolean approved, corrupt;
    volatile long holdAt = -1;
    final CountDownLatch release = new CountDownLatch(1);

    LanPeer(String slug, int episode, byte[] bytes) throws Exception {
        this.bytes = bytes;
        entry = new JSONObject().put("id", PeerProtocol.hash(bytes)).put("slug", slug).put("episode", episode).put("size", bytes.length);
        server = (SSLServerSocket) LanWire.context(keys, Certificates.selfSigned(keys, "peer")).getServerSocketFactory()
            .createServerSocket(0, 8, InetAddress.getLoopbackAddress());
        server.setNeedClientAuth(true);
        new Thread(() -> {
            while (!server.isClosed()) {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    JSONObject request = LanWire.read(socket.getInputStream()).json();
                    requests.add(request);
                    LanWire.write(socket.getOutputStream(), reply(request));
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    private PeerProtocol.Reply reply(JSONObject request) throws Exception {
        switch (request.getString("method")) {
            case "pair": return new PeerProtocol.Reply(new JSONObject().put("id", id).put("name", "Peer phone").put("paired", approved));
            case "list": return new PeerProtocol.Reply(new JSONObject().put("entries", new JSONArray().put(entry)).put("total", 1));
            case "info": return new PeerProtocol.Reply(new JSONObject(entry.toString()).put("sha256", PeerProtocol.hash(bytes)));
            default:
                long offset = request.getLong("offset");
                if (offset == holdAt) {
                    holdAt = -1;
                    release.await();
                    return new PeerProtocol.Reply(new JSONObject().put("error", "החיבור נותק"));
                }
                byte[] part = Arrays.copyOfRange(bytes, (int) offset, (int) offset + request.getInt("length"));
                if (corrupt) part[0] ^= 1;
                return new PeerProtocol.Reply(new JSONObject().put("offset", offset), part);
        }
    }

    int port() { return server.getLocalPort(); }

    @Override public void close() throws Exception { server.close(); }
}
