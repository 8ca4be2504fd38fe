/*
 * Plays an episode stored on the device, with no "online" extra, and checks that PlayerActivity
 * uses Media3's PlayerView with its controller and a player. The file plays to its end, so the
 * history is marked completed and the end message is shown. A few app resources must also resolve.
 */
package com.meldefen.drama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Test public void playsADownloadedEpisodeWithMedia3Views() throws Exception {
        Fixtures.fresh();
        // Only episode 1 is stored, which is why the end message says the next episode is not
        // saved.
        Fixtures.downloaded("hidden-garden", 1, "garden-1.wav");
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
            .putExtra("slug", "hidden-garden").putExtra("episode", 1)).setup().get();
        PlayerView view = Fixtures.find(activity.getWindow().getDecorView(), PlayerView.class);
        assertNotNull(view.findViewById(androidx.media3.ui.R.id.exo_controller));
        assertNotNull(view.getPlayer());
        // The local file plays to its end; the next episode is not saved.
        assertTrue(Fixtures.texts(activity.getWindow().getDecorView()).contains("הפרק הסתיים · הפרק הבא אינו שמור במכשיר"));
        assertTrue(Fixtures.store().watch("hidden-garden:1").getBoolean("completed"));
        // Each named resource must resolve to its entry name, and getXml throws
        // Resources.NotFoundException for a missing XML resource.
        assertEquals("ic_download", activity.getResources().getResourceEntryName(R.drawable.ic_download));
        assertEquals("ic_launcher", activity.getResources().getResourceEntryName(R.drawable.ic_launcher));
        assertEquals("AppTheme", activity.getResources().getResourceEntryName(R.style.AppTheme));
        for (int xml : new int[]{R.xml.data_extraction_rules, R.xml.file_paths, R.xml.usb_accessory})
            assertNotNull(activity.getResources().getXml(xml));
    }
}
