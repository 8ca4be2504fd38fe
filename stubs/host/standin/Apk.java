package standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a device's package parser reads from an APK, for the stand-ins: the package, version code
 * and version name from its manifest (through Debian's `aapt dump badging`), and the certificates
 * of its v1 (JAR) signature.
 */
public final class Apk {
    public record Badging(String packageName, int versionCode, String versionName) { }

    public static Badging badging(Path apk) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.toString()).redirectErrorStream(true).start();
        String out = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)' versionName='([^']*)'").matcher(out);
        if (aapt.waitFor() != 0 || !m.find()) throw new IllegalArgumentException("Not an APK: " + apk);
        return new Badging(m.group(1), Integer.parseInt(m.group(2)), m.group(3));
    }

    /** Signers every entry carries; none when any entry is unsigned or fails its digest. */
    public static List<Certificate> signers(Path apk) throws Exception {
        Set<Certificate> common = null;
        try (JarFile jar = new JarFile(apk.toFile(), true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) { input.readAllBytes(); }
                Certificate[] found = entry.getCertificates();
                if (found == null) return List.of();
                if (common == null) common = new LinkedHashSet<>(List.of(found));
                else common.retainAll(List.of(found));
            }
        } catch (SecurityException tampered) {
            return List.of();
        }
        return common == null ? List.of() : new ArrayList<>(common);
    }

    private Apk() { }
}
