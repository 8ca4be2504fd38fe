package com.meldefen.drama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.AndroidKeyStore;
import standin.UsbCable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCable.class)
public class LanShareTest {
    private ServiceController<LanShareService> controller;
    private LanShareService lan;

    @Before public void start() throws Exception {
        Fixtures.fresh();
        AndroidKeyStore.install();
        controller = Robolectric.buildService(LanShareService.class, new Intent()).create().startCommand(0, 1);
        lan = controller.get();
        Fixtures.until(() -> state().optString("state").equals("discovering"));
    }

    @After public void stop() { controller.destroy(); }

    private JSONObject state() throws Exception { return lan.snapshot(); }

    /** Both devices approve the same code. */
    private void pair(LanPeer peer, String address) throws Exception {
        lan.manual(address);
        Fixtures.until(() -> state().optString("pending").equals(peer.id));
        assertEquals(LanWire.code(peer.id, PeerProtocol.hash(new PeerIdentity(RuntimeEnvironment.getApplication()).keys.getPublic().getEncoded())),
            state().getString("code"));
        peer.approved = true;
        lan.approve(peer.id);
        Fixtures.until(() -> state().optString("state").equals("connected")
            && state().getJSONArray("entries").toString().contains(peer.entry.getString("id")));
    }

    @Test public void pairsListsCopiesWithAPauseAndStreams() throws Exception {
        byte[] big = new byte[1_500_000];
        new Random(7).nextBytes(big);
        try (LanPeer peer = new LanPeer("hidden-garden", 2, big)) {
            pair(peer, "127.0.0.1:" + peer.port());
            assertEquals(peer.entry.getString("id"), state().getJSONArray("entries").getJSONObject(0).getString("id"));
            peer.holdAt = 1_048_576;
            lan.copy(peer.entry.getString("id"));
            Fixtures.until(() -> peer.requests.stream().anyMatch(r -> r.optLong("offset") == 1_048_576));
            lan.pauseCopy();
            peer.release.countDown();
            Fixtures.until(() -> state().optJSONObject("copy").optString("state").equals("paused"));
            File partial = Fixtures.store().file("hidden-garden", 2, false).getParentFile().listFiles((dir, name) -> name.contains(".nearby-"))[0];
            assertEquals(1_048_576, partial.length());
            lan.retryCopy();
            Fixtures.until(() -> state().optJSONObject("copy").optString("state").equals("complete"));
            assertArrayEquals(big, Files.readAllBytes(Fixtures.store().file("hidden-garden", 2, false).toPath()));
            assertEquals("complete", Fixtures.store().get("hidden-garden:2").getString("state"));
        }
        byte[] wav = Files.readAllBytes(Fixtures.MEDIA.resolve("moon-2.wav"));
        try (LanPeer peer = new LanPeer("moon-letters", 2, wav)) {
            pair(peer, "127.0.0.1:" + peer.port());
            Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("slug", "moon-letters").putExtra("episode", 2).putExtra("lan", true)).setup();
            Fixtures.until(() -> Fixtures.store().watch("moon-letters:2").optBoolean("completed"));
        }
    }

    @Test public void aPeerThatSendsOtherBytesFailsTheHashCheck() throws Exception {
        try (LanPeer peer = new LanPeer("salt-harbor", 1, Files.readAllBytes(Fixtures.MEDIA.resolve("garden-3.wav")))) {
            pair(peer, "127.0.0.1:" + peer.port());
            peer.corrupt = true;
            lan.copy(peer.entry.getString("id"));
            Fixtures.until(() -> state().optJSONObject("copy").optString("state").equals("error"));
            assertEquals("בדיקת שלמות הקובץ נכשלה. נסה שוב יוריד עותק חדש", state().getJSONObject("copy").getString("message"));
            assertTrue(!Fixtures.store().file("salt-harbor", 1, false).exists());
        }
    }

    @Test public void aWrongAddressGetsTheCodesMessage() throws Exception {
        lan.manual("printer.local:631");
        Fixtures.until(() -> state().optString("message").startsWith("החיבור לא זמין כרגע"));
        assertEquals("החיבור לא זמין כרגע: הזינו כתובת IPv4 ופורט כפי שמופיעים במכשיר השני", state().optString("message"));
    }

    /** The phone at the cable's other end, serving its target port, and this app told to use the cable. */
    private UsbMux otherPhone(ParcelFileDescriptor cable, int target) throws Exception {
        UsbMux otherPhone = new UsbMux(new FileInputStream(cable.getFileDescriptor()),
            new FileOutputStream(cable.getFileDescriptor()), target, true, () -> { });
        otherPhone.start(0);
        lan.usb();
        return otherPhone;
    }

    @Test public void theUsbCableCarriesAPairingRequest() throws Exception {
        try (LanPeer peer = new LanPeer("salt-harbor", 1, new byte[]{1});
             ParcelFileDescriptor cable = UsbCable.attach(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))) {
            UsbMux otherPhone = otherPhone(cable, peer.port());
            Fixtures.until(() -> state().optString("pending").equals(peer.id));
            assertEquals("מחובר בכבל USB", state().getString("usb"));
            assertEquals(46972, peer.requests.get(0).getInt("port"));
            otherPhone.close();
        }
    }

    @Test public void aChannelTheOtherPhoneCannotServeIsClosedAndTheCableStays() throws Exception {
        int down;
        try (ServerSocket free = new ServerSocket(0)) { down = free.getLocalPort(); }
        try (ParcelFileDescriptor cable = UsbCable.attach(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))) {
            UsbMux otherPhone = otherPhone(cable, down);
            Fixtures.until(() -> otherPhone.ready && state().optString("usb").equals("מחובר בכבל USB"));
            try (Socket local = new Socket("127.0.0.1", UsbLink.PORT)) {
                assertEquals(-1, local.getInputStream().read());
            }
            assertFalse(otherPhone.closed);
            otherPhone.close();
        }
    }
}
