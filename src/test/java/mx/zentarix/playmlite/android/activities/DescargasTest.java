/*
 * Checks the offline downloads list. Three empty files with set modification times go into the
 * app's external downloads folder. The main screen's offline menu item hands over to Descargas,
 * and the list is read back through its ListView adapter. The first pass uses the sort value the
 * app stores itself, asserted to be "R"; the second rebuilds Descargas after the test writes "A".
 * Tapping the first row must start OfflinePlayer with the file's path and display title, and that
 * player must start playing.
 */
package mx.zentarix.playmlite.android.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: the downloads, offline, in the order of the "dworden" setting, and playing one. */
@RunWith(RobolectricTestRunner.class)
public class DescargasTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Resolved once per test instance; download creates files here and removeFiles deletes them,
     * so these are the files Descargas is expected to list.
     */
    private final File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

    @After
    public void removeFiles() {
        // Runs after each test so the three files do not carry into later tests.
        for (File f : dir.listFiles()) f.delete();
    }

    /**
     * Creates an empty file and fails the test if it already existed or its modification time
     * could not be set, since the list order depends on that time.
     */
    private File download(String name, long modified) throws Exception {
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        assertTrue(f.setLastModified(modified));
        return f;
    }

    /**
     * Collects the adapter's items in position order; they are compared with Strings, so each item
     * is expected to be the title as displayed.
     */
    private static List<Object> shown(Activity list) {
        ListView view = list.findViewById(R.id.lista);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) items.add(view.getAdapter().getItem(i));
        return items;
    }

    @Test
    public void downloadsAreListedInTheChosenOrderAndPlayOffline() throws Exception {
        // Names follow id@episode _ title with hyphens for spaces: "1003@ _ Marea-alta" shows as
        // "Marea alta", and the episode file shows as "Faro del norte (Niebla) 1x02".
        File film = download("1003@ _ Marea-alta", 1700000000000L);
        download("2001@1x02 _ Faro-del-norte-(Niebla)", 1700000100000L);
        // Has no id@ part and is missing from both expected lists, so the list must leave it out.
        download("descarga.tmp", 1700000200000L);
        Widget.putDataPref(app, "newapp", "forget");
        Activity main = Host.launch(null);
        shadowOf(main).clickMenuItem(R.id.t_offline);
        assertTrue(main.isFinishing());
        Activity list = Host.follow();
        assertEquals(Descargas.class, list.getClass());
        // Under "R" the episode file comes first; it was modified 100000 ms after the film file.
        assertEquals("R", Widget.getDataPref(app, "dworden"));
        assertEquals(Arrays.asList("Faro del norte (Niebla) 1x02", "Marea alta"), shown(list));

        // Under "A" the order flips and the older film file comes first, even though "Faro" sorts
        // before "Marea" by letter.
        Widget.putDataPref(app, "dworden", "A");
        // Built again from a fresh intent so the new setting is in effect from setup.
        list = Robolectric.buildActivity(Descargas.class, new Intent(app, Descargas.class)).setup().get();
        assertEquals(Arrays.asList("Marea alta", "Faro del norte (Niebla) 1x02"), shown(list));

        shadowOf((ListView) list.findViewById(R.id.lista)).performItemClick(0);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(OfflinePlayer.class.getName(), play.getComponent().getClassName());
        // The player gets a two-element array: the file's absolute path, then the title.
        assertArrayEquals(new String[]{film.getAbsolutePath(), "Marea alta"}, play.getStringArrayExtra(OfflinePlayer.EXTRA_CODE));
        OfflinePlayer player = Robolectric.buildActivity(OfflinePlayer.class, play).setup().get();
        VideoView video = player.findViewById(R.id.video_play_activity_video_view);
        assertTrue(Host.until(video::isPlaying, 5000));
        assertTrue(Host.screen(player).contains("Marea alta"));
    }
}
