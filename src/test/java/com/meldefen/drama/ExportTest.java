/*
 * Robolectric tests for exporting a show's downloaded episodes into a folder picked through the
 * document tree picker. FolderDocuments serves a temporary folder as a document provider. Each
 * test starts the export from the page, answers the picker with that tree, runs the ExportService
 * that was started and waits for an export status in settings. The checks cover the layout written
 * (show NFO, poster, a season folder with S01Exx media and NFO files), the skipping of unchanged
 * files on a second export, and the message for a folder that cannot be written.
 */
package com.meldefen.drama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.FolderDocuments;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private File folder;

    @Before public void start() throws Exception {
        Fixtures.fresh();
        folder = Files.createTempDirectory("picked").toFile();
        // The provider serves this temporary folder as its root, and writable decides whether
        // writes succeed.
        FolderDocuments.root = folder;
        FolderDocuments.writable = true;
        Robolectric.buildContentProvider(FolderDocuments.class).create(FolderDocuments.AUTHORITY);
        // Two episodes are marked complete the way a finished download leaves them; episode 3 is
        // not.
        Fixtures.downloaded("hidden-garden", 1, "garden-1.wav");
        Fixtures.downloaded("hidden-garden", 2, "garden-2.wav");
    }

    /** Picks the folder from the page and runs the export to its result. */
    private String export() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing the old status lets the wait below detect the new one; otherwise a second
        // export would return the first run's text at once.
        Fixtures.store().settings.edit().remove("exportStatus").commit();
        Fixtures.page(activity).export("hidden-garden");
        ShadowActivity shadow = shadowOf(activity);
        // Answers the folder picker with the provider's tree URI, as if the user had chosen the
        // folder.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(FolderDocuments.tree()));
        // The service intent the activity started after the pick, run here explicitly.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ExportService.class, service).create().startCommand(0, 1);
        Fixtures.until(() -> !Fixtures.store().settings.getString("exportStatus", "").isEmpty());
        return Fixtures.store().settings.getString("exportStatus", "");
    }

    @Test public void exportsTheDownloadedEpisodesAndSkipsThemTheNextTime() throws Exception {
        // The status begins with a localized count of two saved episodes.
        assertTrue(export().startsWith("נשמרו 2 פרקים"));
        File show = new File(folder, "TammarsDramas/hidden-garden"), season = new File(show, "Season 01");
        assertTrue(Files.readString(new File(show, "tvshow.nfo").toPath()).contains("<title>הגן הנסתר</title>"));
        assertTrue(new File(show, "poster.jpg").length() > 0);
        assertArrayEquals(Files.readAllBytes(Fixtures.MEDIA.resolve("garden-2.wav")),
            Files.readAllBytes(new File(season, "hidden-garden S01E02.mp4").toPath()));
        assertTrue(Files.readString(new File(season, "hidden-garden S01E01.nfo").toPath()).contains("<episode>1</episode>"));
        // Only downloaded episodes are exported; episode 3 was never marked complete.
        assertFalse(new File(season, "hidden-garden S01E03.mp4").exists());

        File first = new File(season, "hidden-garden S01E01.mp4");
        // A distinctive old timestamp on E01; rewriting the file on the second export would change
        // it.
        first.setLastModified(1_000_000_000_000L);
        assertTrue(export().startsWith("נשמרו 2 פרקים"));
        // The second export still counts two episodes, yet E01 keeps its timestamp, so existing
        // files are skipped rather than copied again.
        assertEquals(1_000_000_000_000L, first.lastModified());
    }

    @Test public void aFolderTheAppCannotWriteEndsUnfinished() throws Exception {
        // With the provider refusing writes, the export must end with the localized unfinished
        // message instead of a success count.
        FolderDocuments.writable = false;
        assertEquals("הייצוא לא הושלם: אין הרשאת כתיבה לתיקייה שנבחרה", export());
    }
}
