/*
 * Checks the download toggle for a film, through its options-menu item, and for an episode,
 * through its row icon. The first tap queues a DownloadManager request for the resolved media
 * link, with a destination in the external downloads folder, and the icon changes. The test then
 * creates the destination file to mark the download finished. A tap while that file exists deletes
 * it and takes the request away, and the icon goes back. Icons are compared through drawn, and
 * requests through the shadow's records.
 */
package mx.zentarix.playmlite.android.activities;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.models.Ficha;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: a film (its page's menu) or an episode (its row's icon) downloads through DownloadManager under the name the "already downloaded" check finds. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of the system DownloadManager, which records enqueued requests; queued
     * and the count assertions read it.
     */
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));

    @After
    public void removeFiles() {
        // listFiles returns null when the folder does not exist, and an empty array is used then.
        File[] files = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        for (File f : files == null ? new File[0] : files) f.delete();
    }

    /**
     * Gives the drawable resource id the icon was created from, so icons are compared by resource.
     */
    private static int drawn(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /** The only queued download. */
    private DownloadManager.Request queued(long maxMs) {
        // Waits up to maxMs for exactly one request. It then scans ids upward from 0 and returns
        // the first one recorded. The loop has no upper bound, so it relies on this assertion
        // having seen a request.
        assertTrue(Host.until(() -> downloads.getRequestCount() == 1, maxMs));
        for (long id = 0; ; id++) if (downloads.getRequest(id) != null) return downloads.getRequest(id);
    }

    @Test
    public void filmDownloadsUnderTheNameItsMenuChecks() throws Exception {
        Host.login("marcos", "marea77");
        Widget.putDataPref(app, "lang", "Castellano");
        Widget.putDataPref(app, "defserver", "vidoza");
        Activity film = Host.openTitle(new Ficha("1003", "Marea alta", "http://img.example/poster/1003.png", "6.8", false, false, "Película", "none"));
        Host.settle(film, 1000, 30000);
        MenuItem down = shadowOf(film).getOptionsMenu().findItem(R.id.f_down);
        assertEquals(R.drawable.ic_file_download_white_24dp, drawn(down.getIcon()));

        film.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, down);
        DownloadManager.Request request = queued(30000);
        // The request fetches the media file link, not the host page link.
        assertEquals("http://vidoza.net/media/vz1003a/video.mp4", shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        // For a film the episode part between @ and the separator is empty, and spaces in the
        // title become hyphens. This is the same pattern DescargasTest decodes.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "1003@ _ Marea-alta"), file);
        assertEquals(app.getString(R.string.down_prog), ShadowToast.getTextOfLatestToast());

        assertTrue(file.createNewFile());  // the download completes
        // Invalidating the menu and idling the main looper prepare the menu again, so the icon now
        // reflects the file on disk.
        film.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_check_circle_white_24dp, drawn(down.getIcon()));

        // Selecting the item while the file exists deletes the file, and the request count drops
        // to 0.
        film.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, down);
        assertFalse(file.exists());
        assertEquals(0, downloads.getRequestCount());
        assertEquals(R.drawable.ic_file_download_white_24dp, drawn(down.getIcon()));
    }

    @Test
    public void episodeDownloadsUnderTheNameItsRowChecks() throws Exception {
        Host.login("marcos", "marea77");
        Widget.putDataPref(app, "lang", "Castellano");
        Widget.putDataPref(app, "defserver", "streamcloud");
        Activity series = Host.openTitle(new Ficha("2001", "Faro del norte", "http://img.example/poster/2001.png", "8.1", true, false, "Serie", "none"));
        RecyclerView episodes = series.findViewById(R.id.recycler_ficha);
        assertTrue(Host.until(() -> episodes.getChildCount() > 0, 30000));
        View icon = episodes.getLayoutManager().findViewByPosition(0).findViewById(R.id.imageView2);
        assertEquals(R.drawable.ic_cloud_download_white_36dp, drawn(icon.getBackground()));

        Host.tap(icon);
        DownloadManager.Request request = queued(30000);
        assertEquals("http://streamcloud.eu/media/sc50011a/video.mp4", shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        // For an episode the part after @ is the code 1x01, and the title is series-(episode) with
        // hyphens for spaces.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "2001@1x01 _ Faro-del-norte-(Luz-apagada)"), file);
        // Unlike the film's menu, the row's icon shows the check mark as soon as the request is
        // queued, before the file exists.
        assertEquals(R.drawable.ic_check_circle_white_36dp, drawn(icon.getBackground()));

        assertTrue(file.createNewFile());
        // Rebinding row 0 and idling the looper makes the row check the file again.
        episodes.getAdapter().notifyItemChanged(0);
        shadowOf(Looper.getMainLooper()).idle();
        View row = episodes.getLayoutManager().findViewByPosition(0);
        assertEquals(R.drawable.ic_check_circle_white_36dp, drawn(row.findViewById(R.id.imageView2).getBackground()));

        // The row is fetched again after rebinding, because the earlier icon view may no longer be
        // the bound one.
        Host.tap(row.findViewById(R.id.imageView2));
        assertFalse(file.exists());
        assertEquals(0, downloads.getRequestCount());
        assertEquals(R.drawable.ic_cloud_download_white_36dp, drawn(row.findViewById(R.id.imageView2).getBackground()));

        // downloaded again, then the second episode downloading: deleting the first leaves the second's download
        Host.tap(row.findViewById(R.id.imageView2));
        // The file is created only after the request is seen; its path is the failure message.
        assertTrue(file.getPath(), Host.until(() -> downloads.getRequestCount() == 1, 30000) && file.createNewFile());
        // Row 1 is the second episode, and its request brings the count to 2.
        Host.tap(episodes.getLayoutManager().findViewByPosition(1).findViewById(R.id.imageView2));
        assertTrue(Host.until(() -> downloads.getRequestCount() == 2, 30000));
        Host.tap(episodes.getLayoutManager().findViewByPosition(0).findViewById(R.id.imageView2));
        assertFalse(file.exists());
        assertEquals(2, downloads.getRequestCount());
    }
}
