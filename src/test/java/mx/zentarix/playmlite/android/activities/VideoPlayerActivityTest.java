/*
 * Tests the series episode player. episode() logs in, sets the language, registers a 20-second
 * media file for the link with the shadow MediaPlayer and builds the extras the series page would
 * pass. surfaceMade() runs the surface callbacks, which lets playback begin, and moving the main
 * looper's clock drives the player's timed steps. Results are read from the catalogue over HTTP,
 * from the Firebase record, and from the static VideoPlayerActivity.link. The finally blocks undo
 * the shared state: the seen mark, through the catalogue's capitulo_visto call, and the user's
 * record.
 */
package mx.zentarix.playmlite.android.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The episode player: the next episode's title and link, the seen mark and the resume record (job 13). */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private String catalogue(String query) {
        try {
            // Builds a localhost catalogue URL with the stored ccc and sid preferences.
            return Host.http("http://localhost/" + query + "&apikey=" + Widget.getDataPref(ctx, "ccc") + "&sid=" + Widget.getDataPref(ctx, "sid"), null);
        } catch (Exception e) {
            // Any failure returns an empty string, so this can run inside Host.until conditions
            // without throwing; a failed fetch then counts as a non-match and the wait carries on.
            return "";
        }
    }

    /** The extras the series page puts for an episode of the first season (index from 0), whose media lasts 20 s, for marcos. */
    private Intent episode(String serieId, String serieTit, int index, String titulo, String link, String... ids) throws Exception {
        Host.login("marcos", "marea77");
        Widget.putDataPref(ctx, "lang", "Castellano");
        // The media info is keyed by the data source including the Referer header map, so the
        // shadow knows the media only if the player opens the link with that same header; duration
        // 20000 ms, no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(link), Collections.singletonMap("Referer", "http://streamcloud.eu")),
                new ShadowMediaPlayer.MediaInfo(20000, 0));
        return new Intent(ctx, VideoPlayerActivity.class).putExtra("titulo", titulo).putExtra("link", link)
                .putExtra("showAd", "ad").putExtra("index", index).putExtra("poster", "http://img.example/poster/" + serieId + ".png")
                .putExtra("puntuacion", "7").putExtra("temporada", 0).putExtra("serieid", serieId).putExtra("serietit", serieTit)
                .putExtra("serieFondo", "http://img.example/cover/" + serieId + ".png")
                .putExtra("episodios", new ArrayList<>(Arrays.asList(ids))).putExtra("capitulos", ids.length);
    }

    /** The first episode of Frontera, the next one on streamcloud. */
    private Intent firstEpisode() throws Exception {
        // Index 0 of two ids, so a following episode exists.
        Intent intent = episode("2002", "Frontera", 0, "Paso cerrado", "http://vidoza.net/media/vz50101a/video.mp4", "50101", "50102");
        // The default-server preference picks the host whose link is expected for the next
        // episode.
        Widget.putDataPref(ctx, "defserver", "streamcloud");
        Widget.putDataPref(ctx, "airlink", "https://vidoza.net/vz50101a.html");  // as the series page leaves it
        return intent;
    }

    /** The player's surface is made, as when the screen shows. */
    private static void surfaceMade(VideoPlayerActivity player) {
        SurfaceView surface = player.findViewById(R.id.videoSurface);
        // Every registered callback gets surfaceCreated with the view's holder, as the platform
        // does once the surface is ready.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    @Test
    public void playingAnEpisodeMarksItSeenRecordsItAndGoesOnToTheNextWithItsLink() throws Exception {
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, firstEpisode()).setup().get();
        try {
            surfaceMade(player);
            // The record is written once playback starts, so its appearance is the first sign the
            // surface callback took effect.
            assertTrue(Host.until(() -> Host.read("users/marcos/pelis/2002") != null, 10000));
            Map<?, ?> record = (Map<?, ?>) Host.read("users/marcos/pelis/2002");
            assertEquals("Frontera", record.get("titulo"));
            // serie is "1" for an episode, visto stays "0" until near the end, and duracion comes
            // from the registered 20000 ms media info.
            assertEquals("1", record.get("serie"));
            assertEquals("0", record.get("visto"));
            assertEquals("20000", record.get("duracion"));

            // 16 s before the end: the next episode's title and link are fetched, this one is marked seen
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // (?s) lets the dots cross the line breaks of the catalogue's XML reply.
            assertTrue(Host.until(() -> catalogue("ficha.php?f=2002").matches("(?s).*<Id>50101</Id>.*?<Viewed>yes</Viewed>.*"), 10000));
            assertTrue(Host.until(() -> "1".equals(((Map<?, ?>) Host.read("users/marcos/pelis/2002")).get("visto")), 10000));
            // link is a static field, so it keeps its value across player instances and tests;
            // this waits for it to hold the next episode's link.
            assertTrue(Host.until(() -> "http://streamcloud.eu/media/sc50102a/video.mp4".equals(VideoPlayerActivity.link), 30000));

            // at the end the next episode starts
            for (int s = 0; s < 17 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; s++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            Intent next = Host.started(1000);
            assertNotNull(next);
            assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("Contrabando", next.getStringExtra("titulo"));
            // The next player gets index 1 and the title the catalogue holds for the second id.
            assertEquals(1, next.getIntExtra("index", -1));
            assertEquals("http://streamcloud.eu/media/sc50102a/video.mp4", next.getStringExtra("link"));
            assertEquals("2002", next.getStringExtra("serieid"));

            // the next episode's player shares a short link to that episode
            shadowOf(Robolectric.buildActivity(VideoPlayerActivity.class, next).setup().get()).clickMenuItem(R.id.m_share);
            Intent chooser = Host.started(15000);
            String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.startsWith("Frontera - 1x02\n"));
            // The part after the newline is the short link; its page must embed the next episode's
            // host page.
            assertTrue(Host.http(text.substring(text.indexOf('\n') + 1), null).contains("src=\"http://streamcloud.eu/embed-sc50102a.html\""));
        } finally {
            // The cleanup runs even when a check has failed: it undoes the seen mark of 50101 and
            // removes the record.
            catalogue("data.php?mode=capitulo_visto&c_id=50101");
            FirebaseDatabase.getInstance().getReference().child("users/marcos/pelis/2002").removeValue();
        }
    }

    /** The next episode's links found, the video coming to its end keeps the player on, to offer the next episode. */
    @Test
    public void theEndOfAnEpisodeWhoseNextHasLinksKeepsThePlayer() throws Exception {
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, firstEpisode()).setup().get();
        try {
            surfaceMade(player);
            assertTrue(Host.until(() -> player.player.isPlaying(), 10000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(Host.until(() -> "http://streamcloud.eu/media/sc50102a/video.mp4".equals(VideoPlayerActivity.link), 30000));
            // Pausing, setting the position to the full 20000 ms and firing the completion
            // listener simulate the video reaching its end.
            player.player.pause();  // at its end
            shadowOf(player.player).setCurrentPosition(20000);
            shadowOf(player.player).invokeCompletionListener();
            // The condition never holds, so this only lets 1000 ms pass for queued work before
            // checking that the activity is still running.
            Host.until(() -> false, 1000);
            assertFalse(player.isFinishing());
        } finally {
            catalogue("data.php?mode=capitulo_visto&c_id=50101");
            FirebaseDatabase.getInstance().getReference().child("users/marcos/pelis/2002").removeValue();
        }
    }

    /** The next episode has a link on the search site alone: its link page is read, past a table that is no link, for the next link. */
    @Test
    public void theNextEpisodesLinkIsFoundOnTheSearchSite() throws Exception {
        // Index 1 of three ids, so the next episode is 50013.
        Intent intent = episode("2001", "Faro del norte", 1, "Niebla", "http://streamcloud.eu/media/sc50012a/video.mp4", "50011", "50012", "50013");
        Widget.putDataPref(ctx, "defserver", "vidoza");
        // Removing ep3 from the series node clears any link kept there, so the next link has to
        // come from the search site; it is removed again in finally.
        FirebaseDatabase.getInstance().getReference().child("series/2001/temp1/ep3").removeValue();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        try {
            surfaceMade(player);
            assertTrue(Host.until(() -> player.player.isPlaying(), 10000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The expected link is on the host the default-server preference named above.
            assertTrue(Host.until(() -> "http://vidoza.net/media/vz50013s/video.mp4".equals(VideoPlayerActivity.link), 30000));
        } finally {
            catalogue("data.php?mode=capitulo_visto&c_id=50012");
            FirebaseDatabase.getInstance().getReference().child("series/2001/temp1/ep3").removeValue();
            FirebaseDatabase.getInstance().getReference().child("users/marcos/pelis/2001").removeValue();
        }
    }

    /** A surface made again gets a new player and lets the one before go; leaving the screen lets its player go. */
    @Test
    public void eachPlayerIsLetGo() throws Exception {
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class, firstEpisode()).setup();
        surfaceMade(screen.get());
        MediaPlayer first = screen.get().player;
        // The player is checked only once it has moved past INITIALIZED, so it is known to be in
        // use before the surface is made again.
        assertTrue(Host.until(() -> shadowOf(first).getState() != ShadowMediaPlayer.State.INITIALIZED, 10000));
        surfaceMade(screen.get());
        MediaPlayer second = screen.get().player;
        assertTrue(Host.until(() -> shadowOf(second).getState() != ShadowMediaPlayer.State.INITIALIZED, 10000));
        // END is the shadow state after release(), so making the surface again released the first
        // player and kept the second.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertNotEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        // Going through pause, stop and destroy must release the second player too.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        // Removes the record that playback wrote.
        FirebaseDatabase.getInstance().getReference().child("users/marcos/pelis/2002").removeValue();
    }
}
