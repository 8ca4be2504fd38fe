/*
 * Checks a remote release manifest, downloads the matching APK into the cache, verifies it and
 * hands it to the system installer. Progress is a string state: idle, then checking to available
 * or current, then downloading and verifying to ready, with error on any failure. snapshot()
 * exposes that state. All network and verification work runs one task at a time on a single worker
 * thread, and the synchronized entry points refuse to start while busy(). Calls must go check,
 * then download, then install. A verified release is saved to preferences so a restart can restore
 * "ready" while its cached file still exists.
 */
package com.meldefen.drama;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdate {
    static final String BASE = "https://updates.example/downloads/";
    private static final String MANIFEST = "release.json";
    private static final String PACKAGE = BuildConfig.APPLICATION_ID;
    private static final String VERSION = BuildConfig.VERSION_NAME;
    private static final int CODE = BuildConfig.VERSION_CODE;
    /**
     * Upper bound passed to the bounded reader when the manifest is read, so an oversized manifest
     * cannot be loaded whole.
     */
    private static final int MAX_MANIFEST = 64 * 1024;
    /**
     * Largest size parse() accepts in the manifest's bytes field: 100 MiB.
     */
    private static final long MAX_APK = 100 * 1024L * 1024L;
    /**
     * Request code used when opening the unknown-sources settings screen, so the activity can
     * match the returned result.
     */
    static final int REQUEST_UNKNOWN = 31;

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * A single thread makes check, download and install tasks run strictly in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the in-flight connection so disconnect() can abort a blocking read from another
     * thread.
     */
    private volatile HttpURLConnection connection;
    private volatile Release release;
    private volatile String state = "idle";
    private volatile String message = "";
    /**
     * Bytes written so far for the current download; only the worker writes it, and snapshot()
     * reads it.
     */
    private volatile long downloaded;
    private volatile boolean closed;
    /**
     * Set only inside launchInstaller, which runs on the UI thread; it lets permissionReturned
     * ignore settings returns it did not cause.
     */
    private boolean waitingForPermission;

    AppUpdate(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("app-update", Activity.MODE_PRIVATE);
        try {
            // A missing entry defaults to "{}", and parse() then throws on the first absent key,
            // so nothing is restored.
            Release ready = Release.parse(new JSONObject(prefs.getString("ready", "{}")));
            // Restores only a release newer than the running build whose file is still cached;
            // once that update is installed, its code is no longer greater and the saved entry is
            // ignored.
            if (ready.code() > CODE && file(ready).isFile()) {
                release = ready;
                state = "ready";
            }
        } catch (Exception ignored) {
        }
    }

    private File file(Release release) {
        File directory = new File(activity.getCacheDir(), "updates");
        directory.mkdirs();
        // Naming the file by its digest keeps different releases from sharing one file; mkdirs()
        // runs on every call so the directory exists even after the cache is cleared.
        return new File(directory, release.sha256() + ".apk");
    }

    synchronized JSONObject snapshot() throws Exception {
        JSONObject out = new JSONObject()
            .put("state", state)
            .put("message", message)
            .put("currentVersion", VERSION)
            .put("downloaded", downloaded);
        // The release is read once into a local so that a worker swapping it cannot change it
        // between the null check and the reads.
        Release current = release;
        if (current != null) {
            out.put("version", current.version()).put("bytes", current.bytes());
        }
        return out;
    }

    private boolean busy() {
        // The states idle, available, current, ready and error count as not busy, so a new check
        // or download may start from any of them.
        return state.equals("checking") || state.equals("downloading") || state.equals("verifying");
    }

    private HttpURLConnection open(String url) throws Exception {
        HttpURLConnection current = MediaResolver.connection(url);
        // The connection is stored before getResponseCode() blocks, so disconnect() can interrupt
        // the request itself.
        connection = current;
        // With redirects off, a 3xx answer is not followed; it fails the HTTP_OK test below like
        // any other non-200 status.
        current.setInstanceFollowRedirects(false);
        current.setUseCaches(false);
        current.setRequestProperty("Cache-Control", "no-cache");
        if (current.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("לא ניתן להגיע לשרת העדכונים");
        }
        return current;
    }

    private void disconnect() {
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        connection = null;
    }

    synchronized void check() {
        if (busy() || closed) return;
        state = "checking";
        message = "";
        worker.execute(() -> {
            try {
                // The millisecond timestamp makes each manifest URL unique, so intermediate caches
                // cannot serve an old copy.
                try (InputStream input = open(BASE + MANIFEST + "?t=" + System.currentTimeMillis()).getInputStream()) {
                    byte[] bytes = MediaResolver.bounded(input, MAX_MANIFEST);
                    Release latest = Release.parse(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
                    release = latest;
                    // The release is stored even when it is not newer. For example, a manifest
                    // versionCode of 10 against the built code 9 gives "available", and 9 gives
                    // "current".
                    state = latest.code() > CODE ? "available" : "current";
                }
            } catch (Exception ignored) {
                // Every failure, whether network, size limit, JSON or validation, ends in the same
                // message.
                fail("לא ניתן לבדוק עדכונים. בדקו את החיבור לאינטרנט ונסו שוב.");
            } finally {
                disconnect();
            }
        });
    }

    synchronized void download() {
        // download() starts only after a check has found a newer release. target pins that release
        // so a later check cannot change what this task writes or verifies.
        if (busy() || closed || release == null || release.code() <= CODE) return;
        Release target = release;
        state = "downloading";
        message = "";
        downloaded = 0;
        worker.execute(() -> {
            try {
                // Keep a 20 MiB margin beyond the update size
                if (activity.getCacheDir().getUsableSpace() < target.bytes() + 20 * 1024L * 1024L) {
                    throw new IOException("אין מספיק מקום פנוי לעדכון");
                }
                try (InputStream input = open(BASE + target.file()).getInputStream();
                     OutputStream output = new FileOutputStream(file(target))) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // close() sets closed and shutdownNow() interrupts the worker, so the loop
                        // stops at the next chunk either way.
                        if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        // Stops before writing beyond the announced size. With bytes 1000, 900
                        // already written and a 200-byte chunk, 1100 exceeds 1000 and the download
                        // throws.
                        if (downloaded + count > target.bytes()) {
                            throw new IOException("גודל העדכון אינו תואם");
                        }
                        output.write(buffer, 0, count);
                        downloaded += count;
                    }
                }
                state = "verifying";
                verify(target);
                // The entry is saved only after verify() passes, so the constructor can restore
                // only a file that was checked.
                prefs.edit().putString("ready", target.json().toString()).apply();
                state = "ready";
            } catch (Exception error) {
                // The thrown IOException messages are user-facing texts; only an exception with no
                // message falls back to the generic one.
                fail(error.getMessage() == null ? "ההורדה נעצרה. נסו שוב." : error.getMessage());
            } finally {
                disconnect();
            }
        });
    }

    static void verifyDigest(File file, Release target) throws Exception {
        // The length is checked first so that a truncated file fails without being hashed.
        if (file.length() != target.bytes()) {
            throw new IOException("העדכון לא ירד במלואו. נסו שוב.");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder actual = new StringBuilder();
        // Produces two lowercase hex digits per byte, which is the form parse() requires for
        // sha256, so a plain string comparison is enough.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
        if (!actual.toString().equals(target.sha256())) {
            throw new IOException("בדיקת שלמות העדכון נכשלה. נסו שוב.");
        }
    }

    /**
     * Checks the digest, then that the archive parses as this package with exactly the manifest's
     * version code above the running one, then that its signers match the installed app.
     */
    private void verify(Release target) throws Exception {
        File apk = file(target);
        verifyDigest(apk, target);
        PackageManager packages = activity.getPackageManager();
        // From API 28, signing certificates replace the older signatures field; signers() and
        // code() branch on the same version.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo downloadedInfo = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installedInfo = packages.getPackageInfo(activity.getPackageName(), flags);
        if (downloadedInfo == null
            || !activity.getPackageName().equals(downloadedInfo.packageName)
            || code(downloadedInfo) != target.code()
            || code(downloadedInfo) <= CODE) {
            throw new IOException("קובץ העדכון אינו מתאים לאפליקציה");
        }
        if (!sameSigners(signers(installedInfo), signers(downloadedInfo))) {
            throw new IOException("חתימת העדכון אינה תואמת לאפליקציה");
        }
    }

    static boolean sameSigners(Signature[] installed, Signature[] downloaded) {
        // A null array, an empty installed list or a different signer count rejects the update
        // outright.
        if (installed == null || downloaded == null || installed.length == 0
            || installed.length != downloaded.length) return false;
        return Arrays.asList(installed).containsAll(Arrays.asList(downloaded));
    }

    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    /**
     * On API 28+, the long version code is read instead of the deprecated int field.
     */
    private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode()
            : info.versionCode;
    }

    synchronized void install() {
        if (closed || !state.equals("ready") || release == null) return;
        Release target = release;
        // Setting "verifying" makes busy() true, so no other task can start while the cached file
        // is re-checked.
        state = "verifying";
        message = "";
        worker.execute(() -> {
            try {
                // The cached file is verified again on each install, not only after download.
                verify(target);
                state = "ready";
                // Posted to the UI thread because launchInstaller starts activities.
                activity.runOnUiThread(() -> launchInstaller(target));
            } catch (Exception error) {
                fail(error.getMessage() == null ? "לא ניתן להתקין את העדכון" : error.getMessage());
            }
        });
    }

    private void launchInstaller(Release target) {
        if (closed || activity.isFinishing()) return;
        try {
            // Without permission to install packages, the user is sent to the settings screen for
            // this app, and the install resumes in permissionReturned.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                waitingForPermission = true;
                Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(settings, REQUEST_UNKNOWN);
                return;
            }
            // The authority must match a FileProvider registered for the app that covers the cache
            // updates directory; otherwise getUriForFile throws and the catch below reports
            // failure.
            Uri uri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".files",
                file(target));
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData carries the same URI, so the read grant also reaches the installer through
            // the clip.
            intent.setClipData(ClipData.newRawUri("App update", uri));
            activity.startActivity(intent);
        } catch (Exception ignored) {
            fail("לא ניתן לפתוח את ההתקנה. בדקו את הרשאת התקנת האפליקציות ונסו שוב.");
        }
    }

    /**
     * Runs only after a settings detour that launchInstaller started. If permission was granted,
     * install() re-verifies and relaunches; otherwise the release stays ready with an explanatory
     * message.
     */
    void permissionReturned() {
        if (!waitingForPermission) return;
        waitingForPermission = false;
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            install();
        } else {
            state = "ready";
            message = "כדי להתקין עדכון, יש לאפשר התקנה מהאפליקציה בהגדרות Android.";
        }
    }

    private void fail(String value) {
        // The message is written before the state, so a reader that sees "error" also sees its
        // text.
        message = value;
        state = "error";
    }

    void close() {
        // closed is set first so running loops and pending installer launches bail out, then the
        // open connection is dropped and the worker is interrupted.
        closed = true;
        disconnect();
        worker.shutdownNow();
    }

    /**
     * One release as described by the manifest or by the saved preferences entry.
     */
    record Release(String version, int code, String file, long bytes, String sha256) {
        static Release parse(JSONObject value) throws Exception {
            String version = value.getString("version");
            String file = value.getString("file");
            String sha = value.getString("sha256");
            int code = value.getInt("versionCode");
            long bytes = value.getLong("bytes");
            // The package must match this app, the version must be three dot-separated numbers,
            // and the file name must be a fixed prefix plus that version plus .apk. The digest
            // must be 64 lowercase hex characters, the code at least 1 and the size between 1 byte
            // and MAX_APK.
            if (!value.getString("package").equals(PACKAGE)
                || !version.matches("[0-9]+[.][0-9]+[.][0-9]+")
                || !file.equals("TammarsDramas-" + version + ".apk")
                || !sha.matches("[a-f0-9]{64}")
                || code < 1
                || bytes < 1
                || bytes > MAX_APK) {
                throw new IOException("פרטי העדכון אינם תקינים");
            }
            return new Release(version, code, file, bytes, sha);
        }

        JSONObject json() throws Exception {
            // Writes the same keys that parse() reads, including package, so the saved entry
            // passes parse() again on restart.
            return new JSONObject()
                .put("version", version)
                .put("versionCode", code)
                .put("file", file)
                .put("bytes", bytes)
                .put("sha256", sha256)
                .put("package", PACKAGE);
        }
    }
}
