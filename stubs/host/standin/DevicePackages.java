package standin;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's package parser, for Robolectric's package manager (a shadow, given
 * with @Config(shadows = DevicePackages.class)), which reads no APK on API 35: an archive's package,
 * version and v1 signers come from the file itself ({@link Apk}). {@link #signInstalledApp} gives
 * the installed app the signer that a device would report.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackages extends ShadowApplicationPackageManager {
    /** The certificate of the key in target/signing.p12, which build/resources.sh signs the update with. */
    public static Certificate releaseCertificate() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/signing.p12"))) { keys.load(in, "standin".toCharArray()); }
        return keys.getCertificate("release");
    }

    private static SigningInfo signing(List<Certificate> signers) throws Exception {
        List<Signature> signatures = new ArrayList<>();
        for (Certificate signer : signers) signatures.add(new Signature(signer.getEncoded()));
        if (signatures.isEmpty()) return null;
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signatures.toArray(new Signature[0]));
        return info;
    }

    public static void signInstalledApp(PackageManager packages, String name, Certificate signer) throws Exception {
        shadowOf(packages).getInternalMutablePackageInfo(name).signingInfo = signing(List.of(signer));
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            Apk.Badging badging = Apk.badging(Path.of(path));
            PackageInfo info = new PackageInfo();
            info.packageName = badging.packageName();
            info.setLongVersionCode(badging.versionCode());
            info.versionName = badging.versionName();
            if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) info.signingInfo = signing(Apk.signers(Path.of(path)));
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
