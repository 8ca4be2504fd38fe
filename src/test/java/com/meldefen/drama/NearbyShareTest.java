/*
 * Tests NearbyShareService against a NearbyPeer running on the same machine. Each test polls the
 * service's snapshot() JSON with Fixtures.until, reading "state", "endpoints", "entries",
 * "remembered", "copy" and "message". One test follows a peer through discovery, connection, a
 * shown code and approval, then streams an episode from it and copies the episode. The other
 * checks that a new key under an already remembered id gets no connection.
 */
package com.meldefen.drama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class NearbyShareTest {
    private ServiceController<NearbyShareService> controller;
    private NearbyShareService nearby;
    private SharedLibrary peerLibrary;

    @Before public void start() throws Exception {
        AndroidKeyStore.install();
        // The peer offers "moon-letters" episode 2 backed by moon-2.wav, the file the copy at the
        // end is compared against.
        peerLibrary = Fixtures.library("peer", "moon-letters", 2, "moon-2.wav");
        controller = Robolectric.buildService(NearbyShareService.class, new Intent()).create().startCommand(0, 1);
        nearby = controller.get();
        // No test body runs until the service reports "discovering".
        Fixtures.until(() -> state().getString("state").equals("discovering"));
    }

    @After public void stop() { controller.destroy(); }

    private JSONObject state() throws Exception { return nearby.snapshot(); }

    /** The one endpoint the service has found. */
    private String found() throws Exception {
        // Requires exactly one endpoint, so index 0 is the peer the test started.
        Fixtures.until(() -> state().getJSONArray("endpoints").length() == 1);
        return state().getJSONArray("endpoints").getJSONObject(0).getString("endpoint");
    }

    @Test public void connectsAfterApprovalListsStreamsAndCopies() throws Exception {
        try (NearbyPeer peer = new NearbyPeer(peerLibrary, null)) {
            String endpoint = found();
            nearby.connect(endpoint);
            // Connecting alone gives a code that must match the peer's, while no entries are
            // listed yet.
            Fixtures.until(() -> !state().getJSONArray("endpoints").getJSONObject(0).getString("code").isEmpty());
            assertEquals(peer.code, state().getJSONArray("endpoints").getJSONObject(0).getString("code"));
            assertTrue(NearbyShareService.current() == nearby && state().getJSONArray("entries").length() == 0);
            // Only approval moves the state to "connected"; after it the peer's id is in
            // "remembered" and its library in "entries".
            nearby.approve(endpoint);
            Fixtures.until(() -> state().getString("state").equals("connected"));
            assertEquals(peer.identity.id, state().getJSONArray("remembered").getJSONObject(0).getString("id"));
            JSONObject entry = state().getJSONArray("entries").getJSONObject(0);
            assertEquals("moon-letters", entry.getString("slug"));

            // Plays the peer's episode over the nearby link, and waits until the history for
            // "moon-letters:2" is marked completed.
            Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("slug", "moon-letters").putExtra("episode", 2).putExtra("nearby", true)).setup();
            Fixtures.until(() -> Fixtures.store().watch("moon-letters:2").optBoolean("completed"));

            // The copy takes the entry id from the listing; the stored file must then match
            // moon-2.wav byte for byte and the store entry read "complete".
            nearby.copy(entry.getString("id"));
            Fixtures.until(() -> state().getJSONObject("copy").optString("state").equals("complete"));
            assertArrayEquals(Files.readAllBytes(Fixtures.MEDIA.resolve("moon-2.wav")),
                Files.readAllBytes(Fixtures.store().file("moon-letters", 2, false).toPath()));
            assertEquals("complete", Fixtures.store().get("moon-letters:2").getString("state"));
        }
    }

    @Test public void anotherKeyForARememberedIdIsRefused() throws Exception {
        String known;
        // The first peer's id and public key are remembered under "Peer phone" before that peer
        // closes.
        try (NearbyPeer original = new NearbyPeer(peerLibrary, null)) {
            known = original.identity.id;
            new PeerIdentity(RuntimeEnvironment.getApplication()).remember(known,
                PeerIdentity.encode(original.identity.keys.getPublic().getEncoded()), "Peer phone");
        }
        // The second peer is built with the remembered id, and must get the not-verified message
        // for an identity mismatch, an unconnected endpoint and an empty listing.
        try (NearbyPeer impostor = new NearbyPeer(peerLibrary, known)) {
            String endpoint = found();
            nearby.connect(endpoint);
            Fixtures.until(() -> state().getString("message").startsWith("המכשיר לא אומת"));
            assertEquals("המכשיר לא אומת: זהות המכשיר אינה תואמת", state().getString("message"));
            assertFalse(state().getJSONArray("endpoints").getJSONObject(0).getBoolean("connected"));
            assertEquals(0, state().getJSONArray("entries").length());
        }
    }
}
