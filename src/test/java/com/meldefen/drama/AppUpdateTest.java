/*
 * Robolectric tests for the in-app update flow. DevicePackages shadows the package manager so that
 * the installed app carries the release certificate. Each test points the local web host at an APK
 * file, drives the page's update actions (check, download, install) and polls the JSON update
 * state until it leaves its working states. The cases cover a successful path ending in the system
 * installer intent, a corrupted download, an APK signed with another key, and a release that is
 * not newer.
 */
package com.meldefen.drama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.Certificates;
import standin.DevicePackages;
import standin.WebHosts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePackages.class)
public class AppUpdateTest {
    /**
     * The release build offered by the host; tests serve a copy so they can alter it without
     * touching this file.
     */
    private static final Path RELEASE = Path.of("target/update/TammarsDramas-1.4.0.apk");
    private WebHosts web;
    private MainActivity activity;
    private MainActivity.Page app;

    @Before public void start() throws Exception {
        Fixtures.fresh();
        web = Fixtures.web();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the installed app the release certificate, so an update signed by the same key
        // matches and one signed by any other key does not.
        DevicePackages.signInstalledApp(activity.getPackageManager(), activity.getPackageName(), DevicePackages.releaseCertificate());
        app = Fixtures.page(activity);
    }

    private JSONObject update() throws Exception { return new JSONObject(app.state()).getJSONObject("update"); }

    /** Runs the action until the update leaves its working states. */
    private JSONObject run(String action) throws Exception {
        app.update(action);
        // Any state outside the three working states ends the wait, error included.
        Fixtures.until(() -> !List.of("checking", "downloading", "verifying").contains(update().getString("state")));
        return update();
    }

    /** A copy of the release for the stand-in to offer. */
    private Path offered() throws Exception {
        // A temporary copy keeps byte changes made by one test away from the release file used by
        // the others.
        Path copy = Files.createTempFile("release", ".apk");
        Files.copy(RELEASE, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Setting web.update makes the host offer this file; Fixtures.web resets it to null before
        // each test.
        web.update = copy;
        return copy;
    }

    @Test public void checkDownloadAndInstallOpenTheInstaller() throws Exception {
        offered();
        JSONObject checked = run("check");
        assertEquals("available", checked.getString("state"));
        assertEquals("1.4.0", checked.getString("version"));
        JSONObject ready = run("download");
        assertEquals("ready", ready.getString("state"));
        // The downloaded count equals the full APK size, so the whole file arrived before the
        // state became ready.
        assertEquals(Files.size(RELEASE), ready.getLong("downloaded"));

        ShadowActivity shadow = shadowOf(activity);
        // Without install permission, install first opens the unknown-sources settings screen for
        // a result.
        app.update("install");
        Fixtures.until(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The activity is expected to use request code 31 for this settings screen.
        assertEquals(31, settings.requestCode);
        // The same intent also sits in the plain started-activity queue; taking it out here keeps
        // it from being mistaken for the installer intent awaited below.
        assertEquals(settings.intent, shadow.getNextStartedActivity());
        // The permission is granted before the OK result is delivered, so the flow can go on to
        // the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        Fixtures.until(() -> shadow.peekNextStartedActivity() != null);
        Intent installer = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is handed over as a content URI under the app's file provider authority with
        // read access granted, not as a file path.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.meldefen.drama.files", installer.getData().getAuthority());
        assertTrue(installer.getData().getPath().startsWith("/updates/"));
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void aReleaseWhoseHashDoesNotMatchEndsInError() throws Exception {
        Path copy = offered();
        assertEquals("available", run("check").getString("state"));
        // The check ran on the unmodified file. Flipping bit 0 of the byte at offset 100 (for
        // example 0x41 becomes 0x40) then makes the downloaded bytes differ from what the check
        // announced.
        try (RandomAccessFile file = new RandomAccessFile(copy.toFile(), "rw")) {
            file.seek(100);
            int b = file.read();
            file.seek(100);
            file.write(b ^ 1);
        }
        JSONObject failed = run("download");
        assertEquals("error", failed.getString("state"));
        // Expects the localized integrity failure message.
        assertEquals("בדיקת שלמות העדכון נכשלה. נסו שוב.", failed.getString("message"));
    }

    @Test public void anApkSignedByAnotherKeyIsRefused() throws Exception {
        // A fresh EC key pair that has nothing to do with the release certificate the installed
        // app carries.
        KeyPair other = KeyPairGenerator.getInstance("EC").generateKeyPair();
        JarSigner signer = new JarSigner.Builder(other.getPrivate(), CertificateFactory.getInstance("X.509")
            .generateCertPath(List.of(Certificates.selfSigned(other, "Someone else")))).build();
        Path copy = offered();
        // Signs the unsigned build into the offered copy, so the file is a valid APK whose only
        // difference is its signer.
        try (ZipFile unsigned = new ZipFile("target/update/unsigned.apk"); OutputStream out = Files.newOutputStream(copy)) {
            signer.sign(unsigned, out);
        }
        // The foreign signature does not affect check; refusal comes only during download.
        assertEquals("available", run("check").getString("state"));
        JSONObject refused = run("download");
        assertEquals("error", refused.getString("state"));
        assertEquals("חתימת העדכון אינה תואמת לאפליקציה", refused.getString("message"));
    }

    @Test public void aReleaseThatIsNotNewerLeavesTheAppCurrent() throws Exception {
        // Serves the app's packaged resources instead of a release; check reads version 1.3.0 from
        // them and reports current rather than available.
        web.update = Path.of("target/resources.ap_");
        JSONObject checked = run("check");
        assertEquals("current", checked.getString("state"));
        assertEquals("1.3.0", checked.getString("version"));
        // Asking to download anyway must not reach ready.
        assertNotEquals("ready", run("download").getString("state"));
    }
}
