/*
 * Provides TLS setup and message framing for device-to-device requests on the local network, on a
 * fixed port. context builds an SSLContext in which each side presents its own single certificate
 * and accepts any non-empty peer chain. Peer identity is instead checked in request by comparing
 * peer, a hash of the peer's public key, with an expected fingerprint. Messages are frames written
 * by write and parsed by read: a 4-byte header length, a JSON header carrying the body's length
 * and hash, then the body. code derives a short pairing code that both devices compute the same
 * way.
 */
package com.meldefen.drama;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

final class LanWire {
    static final int PORT = 46971;

    static SSLContext context(KeyPair keys, X509Certificate certificate) throws Exception {
        // Serves one key and one certificate under the alias "local"; as a server it offers them
        // only when the requested key type equals the key's algorithm name, and returns null for
        // other types.
        X509KeyManager keyManager = new X509KeyManager() {
            @Override public String[] getClientAliases(String keyType, Principal[] issuers) { return new String[]{"local"}; }
            @Override public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) { return "local"; }
            @Override public String[] getServerAliases(String keyType, Principal[] issuers) {
                return keyType.equals(keys.getPrivate().getAlgorithm()) ? new String[]{"local"} : null;
            }
            @Override public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return keyType.equals(keys.getPrivate().getAlgorithm()) ? "local" : null;
            }
            @Override public X509Certificate[] getCertificateChain(String alias) { return new X509Certificate[]{certificate}; }
            @Override public PrivateKey getPrivateKey(String alias) { return keys.getPrivate(); }
        };
        // Peers are identified by their key fingerprint after the handshake
        X509TrustManager trustManager = new X509TrustManager() {
            // No certificate authority is involved, so no issuers are advertised.
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { check(chain); }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { check(chain); }
            // Accepts any chain holding at least one certificate; the chain is not validated
            // further here.
            private void check(X509Certificate[] chain) throws CertificateException {
                if (chain == null || chain.length == 0) throw new CertificateException("Certificate required");
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[]{keyManager}, new TrustManager[]{trustManager}, new SecureRandom());
        return context;
    }

    /**
     * The fingerprint is the hash of the encoded public key in the first peer certificate, so the
     * handshake must already be complete.
     */
    static String peer(SSLSocket socket) throws Exception {
        return PeerProtocol.hash(socket.getSession().getPeerCertificates()[0].getPublicKey().getEncoded());
    }

    /**
     * Sorting the two inputs makes the result independent of argument order, so two devices
     * passing (own, peer) and (peer, own) get the same code; the first 12 hash characters are
     * uppercased and grouped, e.g. "0123456789ab" becomes "0123-4567-89AB".
     */
    static String code(String first, String second) throws Exception {
        String sorted = first.compareTo(second) < 0 ? first + second : second + first;
        String value = PeerProtocol.hash(sorted.getBytes(StandardCharsets.UTF_8)).substring(0, 12)
                .toUpperCase(Locale.ROOT);
        return value.substring(0, 4) + "-" + value.substring(4, 8) + "-" + value.substring(8);
    }

    /**
     * A null body is sent as zero bytes; bodies over 1 MiB are rejected before anything is
     * written, and the header is a fresh JSON copy, so the caller's object is not modified.
     */
    static void write(OutputStream output, PeerProtocol.Reply reply) throws Exception {
        byte[] body = reply.bytes() == null ? new byte[0] : reply.bytes();
        if (body.length > 1048576) throw new IOException("Frame too large");
        byte[] header = PeerProtocol.encode(new JSONObject(reply.json().toString())
                .put("frameLength", body.length).put("frameSha256", PeerProtocol.hash(body)));
        // writeInt emits 4 big-endian bytes; the stream is flushed but not closed, because closing
        // it would also close the socket.
        DataOutputStream data = new DataOutputStream(output);
        data.writeInt(header.length);
        data.write(header);
        data.write(body);
        data.flush();
    }

    /**
     * Mirrors write; both lengths are bounded before allocating, and readFully blocks until all
     * bytes arrive or throws if the stream ends early.
     */
    static PeerProtocol.Reply read(InputStream input) throws Exception {
        DataInputStream data = new DataInputStream(input);
        int headerLength = data.readInt();
        if (headerLength < 2 || headerLength > 32768) throw new IOException("Invalid header");
        byte[] headerBytes = new byte[headerLength];
        data.readFully(headerBytes);
        JSONObject json = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8));
        int bodyLength = json.getInt("frameLength");
        if (bodyLength < 0 || bodyLength > 1048576) throw new IOException("Invalid frame length");
        byte[] body = new byte[bodyLength];
        data.readFully(body);
        // A body whose hash differs from the header's value is rejected.
        if (!PeerProtocol.hash(body).equals(json.getString("frameSha256")))
            throw new IOException("Incomplete range");
        // A zero-length body maps back to null, matching how write sends a null body.
        return new PeerProtocol.Reply(json, bodyLength == 0 ? null : body);
    }

    static PeerProtocol.Reply request(SSLContext context, String host, int port, String fingerprint,
                                      JSONObject request) throws Exception {
        // Each request opens a fresh socket, which try-with-resources closes after the reply is
        // read.
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            // Requests whose method is "info" may wait up to 180 s for reply data, others 15 s;
            // the connect itself is limited to 5 s.
            socket.setSoTimeout("info".equals(request.optString("method")) ? 180000 : 15000);
            socket.setTcpNoDelay(true);
            // Handshaking explicitly means the peer key is checked before any request bytes are
            // sent.
            socket.startHandshake();
            // An empty fingerprint skips the check, so any peer is accepted; otherwise a different
            // key aborts the request.
            if (!fingerprint.isEmpty() && !peer(socket).equals(fingerprint))
                throw new SSLPeerUnverifiedException("Device identity changed");
            write(socket.getOutputStream(), new PeerProtocol.Reply(request));
            PeerProtocol.Reply reply = read(socket.getInputStream());
            // peerId is added to the reply, so the caller can learn the peer's fingerprint even
            // when none was expected.
            return new PeerProtocol.Reply(new JSONObject(reply.json().toString()).put("peerId", peer(socket)),
                    reply.bytes());
        }
    }
}
