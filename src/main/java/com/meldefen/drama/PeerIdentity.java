/*
 * Holds this device's long-term identity and its list of trusted peers. The EC P-256 key pair
 * lives in the Android Keystore under a fixed alias, and the id is the 64-character SHA-256 hex of
 * the public key's encoding. Trust is stored in a private SharedPreferences file as "key.<id>" and
 * "name.<id>" entries. Advertisement strings take the form "TD2|id|name", and advertisedId and
 * displayName parse them back apart.
 */
package com.meldefen.drama;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PeerIdentity {
    private static final String ALIAS = "meldefen-nearby-identity-v2";
    private final SharedPreferences saved;
    final KeyPair keys;
    final String id;

    PeerIdentity(Context context) throws Exception {
        // The Context constructor opens the trust file and loads or creates the keystore pair; the
        // second constructor accepts both of these directly.
        this(context.getSharedPreferences("nearby-trust", Context.MODE_PRIVATE), loadKeys());
    }

    PeerIdentity(SharedPreferences saved, KeyPair keys) throws Exception {
        this.saved = saved;
        this.keys = keys;
        id = PeerProtocol.hash(keys.getPublic().getEncoded());
    }

    private static KeyPair loadKeys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The pair is generated only when the alias is missing, so the id stays the same across
        // launches until the keystore entry is removed.
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            // The generated pair is not used directly; both halves are read back from the store
            // below, giving the same result whether the pair is new or already existed.
            generator.generateKeyPair();
        }
        return new KeyPair(
                store.getCertificate(ALIAS).getPublicKey(),
                (PrivateKey) store.getKey(ALIAS, null));
    }

    X509Certificate certificate() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return (X509Certificate) store.getCertificate(ALIAS);
    }

    String advertisement(String name) {
        // Pipes become spaces so the name cannot add fields, and it is cut to 24 characters; since
        // replace keeps the length, for example "Living|Room" becomes "Living Room".
        return "TD2|" + id + "|" + name.replace('|', ' ').substring(0, Math.min(name.length(), 24));
    }

    static String advertisedId(String advertisement) {
        // The split limit of 3 leaves any pipes in the name part intact; only the "TD2" prefix
        // with a 64-digit lowercase hex id is accepted, and anything else yields an empty string.
        String[] parts = advertisement.split("\\|", 3);
        return parts.length == 3 && parts[0].equals("TD2") && parts[1].matches("[a-f0-9]{64}")
                ? parts[1] : "";
    }

    static String displayName(String advertisement) {
        String[] parts = advertisement.split("\\|", 3);
        // A string that does not parse as an advertisement is returned whole as the name.
        return parts.length == 3 && !advertisedId(advertisement).isEmpty() ? parts[2] : advertisement;
    }

    boolean trusted(String id) {
        // An empty id is never reported as trusted, whatever the store contains.
        return !id.isEmpty() && saved.contains("key." + id);
    }

    /**
     * An empty result means no key is pinned, which PeerHandshake treats as accepting any key that
     * hashes to the id.
     */
    String pinnedKey(String id) { return saved.getString("key." + id, ""); }

    void remember(String id, String key, String name) {
        // apply writes asynchronously; the in-memory preferences already show the new values when
        // it returns.
        saved.edit().putString("key." + id, key).putString("name." + id, name).apply();
    }

    String name(String id) { return saved.getString("name." + id, ""); }

    /**
     * Lists peers that have a stored key, deriving each id by removing the "key." prefix.
     */
    JSONArray remembered() throws JSONException {
        JSONArray out = new JSONArray();
        for (String key : saved.getAll().keySet()) {
            if (key.startsWith("key.")) {
                out.put(new JSONObject()
                        .put("id", key.substring(4))
                        .put("name", name(key.substring(4))));
            }
        }
        return out;
    }

    /**
     * Works without a key pair and lists from the "name." entries instead, removing five
     * characters of prefix.
     */
    static JSONArray remembered(Context context) throws JSONException {
        SharedPreferences saved = context.getSharedPreferences("nearby-trust", Context.MODE_PRIVATE);
        JSONArray out = new JSONArray();
        for (String key : saved.getAll().keySet()) {
            if (key.startsWith("name.")) {
                out.put(new JSONObject()
                        .put("id", key.substring(5))
                        .put("name", saved.getString(key, "")));
            }
        }
        return out;
    }

    /**
     * Removes every key and name entry in the trust file; the keystore pair is not touched.
     */
    void forget() { saved.edit().clear().apply(); }

    static String encode(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }
    static byte[] decode(String text) { return Base64.getDecoder().decode(text); }
}
