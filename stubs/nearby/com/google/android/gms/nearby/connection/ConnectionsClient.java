/*
 * Devices match only inside one process, through the static ADVERTISING and DISCOVERING maps and
 * with no radio, and every callback is posted to the main looper; unlike the library, the
 * advertising and discovery options, and so the strategy, have no effect.
 */
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Nearby Connections' client: one device. Devices in this process find each other by
 * service id (advertise, discover, lost), request and accept connections that carry one random
 * authentication token for both ends, and carry BYTES and STREAM payloads to the other end's
 * payload callback with transfer updates. Callbacks run on the main thread, in order.
 */
public final class ConnectionsClient {
    private static final Map<String, ConnectionsClient> ADVERTISING = new ConcurrentHashMap<>();
    private static final Map<String, ConnectionsClient> DISCOVERING = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String id = String.format("%04X", new SecureRandom().nextInt(0x10000));
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private String name, service;
    private ConnectionLifecycleCallback advertised;
    private EndpointDiscoveryCallback discovery;

    /** This device's side of a connection to another. */
    private static final class Link {
        final ConnectionsClient remote;
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads;
        boolean connected;

        Link(ConnectionsClient remote, ConnectionLifecycleCallback lifecycle) {
            this.remote = remote;
            this.lifecycle = lifecycle;
        }
    }

    private static Task<Void> failed(int code) { return Tasks.forException(new ApiException(new Status(code))); }

    /**
     * The options argument is never read here, while the library applies its strategy.
     */
    public Task<Void> startAdvertising(String name, String service, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        this.name = name;
        this.service = service;
        advertised = callback;
        ADVERTISING.put(id, this);
        for (ConnectionsClient seeker : DISCOVERING.values()) seeker.found(this);
        return Tasks.forResult(null);
    }

    /**
     * The options argument is ignored here as well.
     */
    public Task<Void> startDiscovery(String service, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        discovery = callback;
        DISCOVERING.put(id, this);
        this.service = service;
        for (ConnectionsClient other : ADVERTISING.values()) found(other);
        return Tasks.forResult(null);
    }

    private void found(ConnectionsClient other) {
        EndpointDiscoveryCallback callback = discovery;
        if (other != this && callback != null && other.service.equals(service))
            MAIN.post(() -> callback.onEndpointFound(other.id, new DiscoveredEndpointInfo(other.name)));
    }

    public Task<Void> requestConnection(String name, String endpoint, ConnectionLifecycleCallback callback) {
        ConnectionsClient other = ADVERTISING.get(endpoint);
        if (other == null || other == this) return failed(8011);
        byte[] token = new byte[16];
        new SecureRandom().nextBytes(token);
        links.put(endpoint, new Link(other, callback));
        other.links.put(id, new Link(this, other.advertised));
        MAIN.post(() -> {
            callback.onConnectionInitiated(endpoint, new ConnectionInfo(other.name, token, false));
            other.advertised.onConnectionInitiated(id, new ConnectionInfo(name, token, true));
        });
        return Tasks.forResult(null);
    }

    public Task<Void> acceptConnection(String endpoint, PayloadCallback payloads) {
        Link link = links.get(endpoint);
        if (link == null) return failed(8011);
        link.payloads = payloads;
        Link back = link.remote.links.get(id);
        if (back != null && back.payloads != null) {
            link.connected = back.connected = true;
            MAIN.post(() -> {
                link.lifecycle.onConnectionResult(endpoint, new ConnectionResolution(new Status(0)));
                back.lifecycle.onConnectionResult(id, new ConnectionResolution(new Status(0)));
            });
        }
        return Tasks.forResult(null);
    }

    public Task<Void> rejectConnection(String endpoint) {
        Link link = links.remove(endpoint);
        if (link == null) return failed(8011);
        Link back = link.remote.links.remove(id);
        MAIN.post(() -> {
            link.lifecycle.onConnectionResult(endpoint, new ConnectionResolution(new Status(8004)));
            if (back != null) back.lifecycle.onConnectionResult(id, new ConnectionResolution(new Status(8004)));
        });
        return Tasks.forResult(null);
    }

    /**
     * Bytes arrive whole; a stream arrives as a pipe fed while the sender's stream is read, and
     * both ends then get SUCCESS, or FAILURE when the sender's stream fails.
     */
    public Task<Void> sendPayload(String endpoint, Payload payload) {
        // Each end hears only one closing SUCCESS or FAILURE update per payload; the library also
        // sends IN_PROGRESS updates while bytes move.
        Link link = links.get(endpoint);
        Link back = link == null ? null : link.remote.links.get(id);
        if (link == null || !link.connected || back == null) return failed(8011);
        if (payload.getType() == Payload.Type.BYTES) {
            Payload copy = new Payload(payload.getId(), payload.asBytes().clone(), null);
            MAIN.post(() -> back.payloads.onPayloadReceived(id, copy));
            finish(link, endpoint, back, payload.getId(), PayloadTransferUpdate.Status.SUCCESS);
            return Tasks.forResult(null);
        }
        try {
            PipedInputStream received = new PipedInputStream(65536);
            PipedOutputStream feed = new PipedOutputStream(received);
            MAIN.post(() -> back.payloads.onPayloadReceived(id, new Payload(payload.getId(), null, received)));
            new Thread(() -> {
                int status = PayloadTransferUpdate.Status.SUCCESS;
                try (InputStream input = payload.asStream().asInputStream(); feed) {
                    input.transferTo(feed);
                } catch (IOException broken) {
                    status = PayloadTransferUpdate.Status.FAILURE;
                }
                finish(link, endpoint, back, payload.getId(), status);
            }).start();
            return Tasks.forResult(null);
        } catch (IOException error) {
            return Tasks.forException(error);
        }
    }

    private void finish(Link link, String endpoint, Link back, long payload, int status) {
        MAIN.post(() -> {
            if (link.payloads != null) link.payloads.onPayloadTransferUpdate(endpoint, new PayloadTransferUpdate(payload, status));
            back.payloads.onPayloadTransferUpdate(id, new PayloadTransferUpdate(payload, status));
        });
    }

    /** The other end hears onDisconnected; this end does not. */
    public void disconnectFromEndpoint(String endpoint) {
        Link link = links.remove(endpoint);
        Link back = link == null ? null : link.remote.links.remove(id);
        if (back != null && back.connected) MAIN.post(() -> back.lifecycle.onDisconnected(id));
    }

    /** Stops advertising and discovery and disconnects every endpoint. */
    public void stopAllEndpoints() {
        if (ADVERTISING.remove(id) != null)
            for (ConnectionsClient seeker : DISCOVERING.values()) {
                EndpointDiscoveryCallback callback = seeker.discovery;
                if (seeker != this && callback != null) MAIN.post(() -> callback.onEndpointLost(id));
            }
        DISCOVERING.remove(id);
        for (String endpoint : links.keySet()) disconnectFromEndpoint(endpoint);
    }
}
