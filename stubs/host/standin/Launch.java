package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host's start of the app: under Robolectric, with the web stand-in running, the Android
 * Keystore stand-in registered and the installed app's signer set, it starts MainActivity and
 * prints the page's state JSON once it is up. README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePackages.class)
public class Launch {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        try (WebHosts web = new WebHosts(Path.of("stubs/web/media"), Path.of("target/standin"), 0)) {
            web.update = Path.of("target/update/TammarsDramas-1.4.0.apk");
            web.settings().forEach(System::setProperty);
            AndroidKeyStore.install();
            Application app = RuntimeEnvironment.getApplication();
            DevicePackages.signInstalledApp(app.getPackageManager(), app.getPackageName(), DevicePackages.releaseCertificate());
            Class<? extends Activity> main = Class.forName("com.meldefen.drama.MainActivity").asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main).setup().get();
            ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            Object page = shadowOf((WebView) root.getChildAt(0)).getJavascriptInterface("app");
            Method state = page.getClass().getMethod("state");
            state.setAccessible(true);
            System.out.println(state.invoke(page));
        }
    }
}
