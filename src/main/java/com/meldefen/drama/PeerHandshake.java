/*
 * Runs mutual proof of identity between this device and one expected peer within a single session
 * binding. Each side sends a hello carrying its id, public key, a fresh 32-byte nonce and the
 * binding. A hello that checks out stores the peer's key and nonce and triggers a signed proof
 * over both ids and both nonces. A proof that verifies against the stored key sets verified and
 * sends ready. The exchange is complete once this side has verified the peer and has also received
 * the peer's ready; tick resends every step reached so far, so lost messages are repeated.
 */
package com.meldefen.drama;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

final class PeerHandshake {
    final PeerIdentity local;
    /**
     * pinned holds the key saved for remoteId by an earlier trusted exchange, or an empty string
     * when none is saved; nonce is this side's challenge for the session.
     */
    final String remoteId, binding, pinned, nonce;
    private PublicKey remoteKey;
    /**
     * remoteEncoded keeps the key text exactly as received, so that later hellos and the caller
     * can compare against it.
     */
    private String remoteNonce, remoteEncoded;
    private boolean verified, ready;
    interface Send { void send(JSONObject message) throws Exception; }

    PeerHandshake(PeerIdentity local, String remoteId, String binding) {
        this.local = local;
        this.remoteId = remoteId;
        this.binding = binding;
        pinned = local.pinnedKey(remoteId);
        // Thirty-two random bytes encode to 44 Base64 characters, well under the 64-character
        // nonce limit enforced in receive.
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        nonce = PeerIdentity.encode(value);
    }

    private JSONObject message(String step) throws Exception {
        return new JSONObject().put("kind", "identity").put("v", 2).put("step", step);
    }

    JSONObject hello() throws Exception {
        return message("hello").put("id", local.id)
                .put("key", PeerIdentity.encode(local.keys.getPublic().getEncoded()))
                .put("nonce", nonce).put("binding", binding);
    }

    // Signed data ties both identities and both nonces to this session binding.
    private byte[] transcript(String senderId, String receiverId,
                              String senderNonce, String receiverNonce) {
        // Each party signs with itself as sender and verifies with the peer as sender, so both
        // sides build the same text for one signature: proof uses (local, remote, nonce,
        // remoteNonce) and the verifier uses (remote, local, remoteNonce, nonce).
        return ("Meldefen nearby v2\n" + binding + "\n" + senderId + "\n" + receiverId
                + "\n" + senderNonce + "\n" + receiverNonce).getBytes(StandardCharsets.UTF_8);
    }

    JSONObject proof() throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(local.keys.getPrivate());
        signature.update(transcript(local.id, remoteId, nonce, remoteNonce));
        return message("proof").put("signature", PeerIdentity.encode(signature.sign()));
    }

    void receive(JSONObject json, Send send) throws Exception {
        // Messages without v equal to 2 are rejected before their step is read.
        if (json.optInt("v") != 2) throw new IOException("יש לעדכן את האפליקציה בשני המכשירים");
        switch (json.getString("step")) {
            case "hello" -> {
                String key = json.getString("key"), nonce = json.getString("nonce");
                // Length caps are checked before any Base64 decoding, and the hello must name this
                // session's binding and the expected peer id.
                if (key.length() > 256 || nonce.length() > 64
                        || !binding.equals(json.getString("binding"))
                        || !remoteId.equals(json.getString("id"))) {
                    throw new IOException("זהות המכשיר אינה תואמת");
                }
                byte[] raw = PeerIdentity.decode(key);
                // The id is the SHA-256 hex of the encoded key, so the key must hash to remoteId;
                // it must also equal the pinned key when one exists, and the nonce must decode to
                // exactly 32 bytes.
                if (!PeerProtocol.hash(raw).equals(remoteId)
                        || (!pinned.isEmpty() && !pinned.equals(key))
                        || PeerIdentity.decode(nonce).length != 32) {
                    throw new IOException("זהות המכשיר אינה תואמת");
                }
                // tick makes the peer repeat its hello, so a repeat is accepted only if nonce and
                // key are unchanged from the first one.
                if (remoteNonce != null && (!remoteNonce.equals(nonce)
                        || !remoteEncoded.equals(key))) {
                    throw new IOException("זהות המכשיר השתנתה בזמן החיבור");
                }
                remoteKey = KeyFactory.getInstance("EC")
                        .generatePublic(new X509EncodedKeySpec(raw));
                remoteNonce = nonce;
                remoteEncoded = key;
                // Every accepted hello, repeats included, is answered with a proof, which covers a
                // proof that was lost.
                send.send(proof());
            }
            case "proof" -> {
                // A proof that arrives before any hello cannot be checked yet, so it is dropped;
                // the peer's tick sends it again later.
                if (remoteKey == null) break;
                String signed = json.getString("signature");
                if (signed.length() > 256) throw new IOException("Invalid identity proof");
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(remoteKey);
                verifier.update(transcript(remoteId, local.id, remoteNonce, nonce));
                if (!verifier.verify(PeerIdentity.decode(signed))) {
                    throw new IOException("אימות המכשיר נכשל");
                }
                verified = true;
                send.send(message("ready"));
            }
            // A ready that arrives before this side has verified the peer is ignored.
            case "ready" -> { if (verified) ready = true; }
            default -> throw new IOException("Invalid identity message");
        }
    }

    /**
     * Meant to be called repeatedly: hello is always resent, proof only once a peer hello is
     * stored, and ready only after verification.
     */
    void tick(Send send) throws Exception {
        send.send(hello());
        if (remoteKey != null) send.send(proof());
        if (verified) send.send(message("ready"));
    }

    boolean complete() { return verified && ready; }
    String remoteKey() { return remoteEncoded; }
}
