/*
 * Robolectric tests for episode downloads. Each test queues a catalog episode in Store, runs
 * DownloadService and polls the Store row until it is complete, in error or paused. WebHosts can
 * mark hosts down, cap a MEGA quota and record each request. This lets the tests check fallback
 * between sources, resuming with a byte range, MEGA decryption and MAC checks, and pauses for
 * quota and Wi-Fi. One test builds a MEGA-style file key by hand to check MegaCrypto.verify on its
 * own.
 */
package com.meldefen.drama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.WebHosts;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private WebHosts web;
    private Store store;

    @Before public void start() throws Exception {
        Fixtures.fresh();
        web = Fixtures.web();
        store = Fixtures.store();
        // Wi-Fi only is switched off by default so the emulated network type does not pause
        // downloads; only the Wi-Fi test turns it back on.
        store.settings.edit().putBoolean("wifiOnly", false).commit();
    }

    /** Queues the episode as the page does and runs the worker until the row settles. */
    private JSONObject download(String slug, int episode) throws Exception {
        store.enqueue(slug, Catalog.get(RuntimeEnvironment.getApplication()).episode(slug, episode));
        // Starts the service with an empty intent, the way the page would.
        Robolectric.buildService(DownloadService.class, new Intent()).create().startCommand(0, 1);
        String key = Store.key(slug, episode);
        // A row still in progress keeps polling until the 20 s limit in Fixtures.until.
        Fixtures.until(() -> Set.of("complete", "error", "paused").contains(store.get(key).optString("state")));
        return store.get(key);
    }

    private static byte[] media(String name) throws Exception { return Files.readAllBytes(Fixtures.MEDIA.resolve(name)); }

    @Test public void aDirectEpisodeDownloadsAndThenPlaysOffline() throws Exception {
        JSONObject row = download("hidden-garden", 1);
        assertEquals("complete", row.getString("state"));
        assertArrayEquals(media("garden-1.wav"), Files.readAllBytes(store.file("hidden-garden", 1, false).toPath()));
        Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
            .putExtra("slug", "hidden-garden").putExtra("episode", 1)).setup();
        // Opening the player on the downloaded episode must play it from the local file to the
        // end; the wait ends when the watch entry is marked completed.
        Fixtures.until(() -> store.watch("hidden-garden:1").optBoolean("completed"));
    }

    @Test public void aPausedDownloadResumesFromItsPartialFile() throws Exception {
        store.enqueue("moon-letters", Catalog.get(RuntimeEnvironment.getApplication()).episode("moon-letters", 2));
        // The row is paused with a localized reason, then resumed once a 4096-byte partial file
        // exists.
        store.pauseAll("הושהה");
        File partial = store.partialFile("moon-letters", 2, 0);
        // The first 4096 bytes of the real media, so the resumed range must start at byte 4096.
        Files.write(partial.toPath(), Arrays.copyOf(media("moon-2.wav"), 4096));
        store.resumeAll();
        JSONObject row = download("moon-letters", 2);
        assertEquals("complete", row.getString("state"));
        // HTTP ranges include their last byte, so bytes=4096-16043 runs from the partial length to
        // the end of a 16044-byte file.
        assertTrue(web.requests.toString(), web.requests.contains("cdn.example /media/moon-2.wav bytes=4096-16043"));
        assertArrayEquals(media("moon-2.wav"), Files.readAllBytes(store.file("moon-letters", 2, false).toPath()));
    }

    @Test public void aMegaFileDownloadsDecryptsAndPassesItsMac() throws Exception {
        JSONObject row = download("moon-letters", 1);
        assertEquals("complete", row.getString("state"));
        // Source index 0 means the first source served the file with no fallback.
        assertEquals(0, row.getInt("source"));
        assertArrayEquals(media("moon-1.wav"), Files.readAllBytes(store.file("moon-letters", 1, false).toPath()));
    }

    /** A file that ends on a chunk boundary: one 128 KiB chunk, CBC-MAC'd, folded and condensed. */
    @Test public void aMegaMacCoversOnlyTheFilesChunks() throws Exception {
        // A 16-byte AES key, a 32-byte file key, exactly one 128 KiB chunk of data and a 16-byte
        // IV.
        byte[] key = new byte[16], fileKey = new byte[32], data = new byte[128 * 1024], iv = new byte[16];
        new Random(7).nextBytes(key);
        new Random(8).nextBytes(data);
        new Random(9).nextBytes(iv);
        // Copies the first 8 IV bytes over the last 8, so the IV is one 8-byte nonce repeated
        // twice.
        System.arraycopy(iv, 0, iv, 8, 8);
        // The nonce is stored in bytes 16 to 23 of the file key.
        System.arraycopy(iv, 0, fileKey, 16, 8);
        // CBC encryption with that IV; the last 16-byte block is the chunk's CBC-MAC.
        byte[] chunk = MegaCrypto.cipher("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
        // With one chunk, folding the chunk MACs reduces to one ECB encryption of that chunk's
        // MAC.
        byte[] state = MegaCrypto.cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null)
            .doFinal(Arrays.copyOfRange(chunk, chunk.length - 16, chunk.length));
        // Condenses 16 MAC bytes to 8: word 0 XOR word 1 fills bytes 24 to 27, and word 2 XOR word
        // 3 fills bytes 28 to 31. For example, 0x12 XOR 0x34 gives 0x26.
        for (int i = 0; i < 4; i++) {
            fileKey[24 + i] = (byte) (state[i] ^ state[i + 4]);
            fileKey[28 + i] = (byte) (state[i + 8] ^ state[i + 12]);
        }
        // The first half of the file key is the AES key XOR the second half, so XOR-ing the halves
        // recovers the AES key.
        for (int i = 0; i < 16; i++) fileKey[i] = (byte) (key[i] ^ fileKey[i + 16]);
        // The data ends exactly on the chunk boundary, so verify must not add an empty chunk to
        // the MAC.
        File file = Files.write(Files.createTempFile("episode", ".mp4"), data).toFile();
        assertTrue(MegaCrypto.verify(file, fileKey));
    }

    @Test public void aCorruptedMegaFileDoesNotComplete() throws Exception {
        store.enqueue("salt-harbor", Catalog.get(RuntimeEnvironment.getApplication()).episode("salt-harbor", 2));
        // A 32-byte partial file of zeros; a download resumed onto it cannot pass the MAC check.
        Files.write(store.partialFile("salt-harbor", 2, 0).toPath(), new byte[32]);
        JSONObject row = download("salt-harbor", 2);
        assertEquals("error", row.getString("state"));
        // After the error no file may exist under the final name.
        assertFalse(store.file("salt-harbor", 2, false).exists());
    }

    @Test public void aFailingSourceFallsToTheNext() throws Exception {
        // With the CDN host down the first source fails; source 1 in the row shows the second
        // source served the file.
        web.down.add("cdn.example");
        JSONObject row = download("hidden-garden", 1);
        assertEquals("complete", row.getString("state"));
        assertEquals(1, row.getInt("source"));
    }

    @Test public void megaQuotaPausesInsteadOfFailing() throws Exception {
        // A zero quota makes MEGA refuse; the row pauses with an error naming MEGA instead of
        // failing.
        web.megaQuota.set(0);
        JSONObject row = download("moon-letters", 1);
        assertEquals("paused", row.getString("state"));
        assertTrue(row.getString("error").contains("MEGA"));
    }

    @Test public void withoutWifiTheWifiOnlySettingPausesAll() throws Exception {
        store.settings.edit().putBoolean("wifiOnly", true).commit();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The active network now reports only cellular transport, so with Wi-Fi only on, the queue
        // pauses.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);
        assertEquals("paused", download("hidden-garden", 1).getString("state"));
        // No request reached any host.
        assertTrue(web.requests.isEmpty());
    }
}
