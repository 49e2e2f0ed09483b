/*
 * Runs the episode player's options menu under Robolectric. playing() logs in, registers media
 * info so the shadow MediaPlayer can open the link, launches VideoPlayerActivity with one
 * episode's extras, fires the surface callbacks, and waits until a playback record appears in
 * Firebase. The floating test reads the prefs the menu item writes, builds FloatingWindow from the
 * intent it started, and inspects the VideoView that the service adds to the window manager. The
 * web-player test first clicks with no Servicio running and then with one. cleanUp destroys
 * whichever service was built and deletes the record, so every test starts with no saved progress.
 */
package mx.zentarix.playmlite.android.activities;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.VideoView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.services.FloatingWindow;
import mx.zentarix.playmlite.android.services.Servicio;
import mx.zentarix.playmlite.android.services.ServicioTest;
import mx.zentarix.playmlite.android.utils.HTML;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The episode player's menu: the floating player (job 16) and sending the episode to the local web player (job 15). */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerMenuTest {

    private static final String LINK = "http://streamcloud.eu/media/sc50012a/video.mp4";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that build a service, so cleanUp can destroy it; it stays null when a
     * test ends before building one.
     */
    private ServiceController<?> service;

    @After
    public void cleanUp() {
        if (service != null) {
            service.destroy();
            // Runs the main-looper tasks due within six seconds of virtual time, so delayed work
            // from the destroyed service runs here and does not spill into the next test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        // Deletes the record that playback writes under the series id, so the wait in playing()
        // sees a new write and not one left by an earlier test.
        FirebaseDatabase.getInstance().getReference().child("users/marcos/pelis/2001").removeValue();
    }

    /** Episode 1x02 of series 2001 as a link card starts it, played for 2 s on the device. */
    private VideoPlayerActivity playing() throws Exception {
        Host.login("marcos", "marea77");
        // The arguments are a 600000 ms duration and a preparation delay of 0. The lookup key
        // holds both the link and the Referer header, so the player must open the link with this
        // same header map or the shadow has no info for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(LINK), Collections.singletonMap("Referer", "http://streamcloud.eu")),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The web-player page expects "1x02" from index 1 and temporada 0, so both extras count
        // from zero: season 0+1, episode 1+1 of the three ids in episodios.
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("titulo", "Niebla").putExtra("link", LINK)
                .putExtra("puntuacion", "8.1").putExtra("showAd", "ad").putExtra("poster", "http://img.example/poster/2001.png")
                .putExtra("index", 1).putExtra("temporada", 0).putExtra("serieid", "2001").putExtra("serietit", "Faro del norte")
                .putExtra("serieFondo", "http://img.example/cover/2001.png").putExtra("capitulos", 3)
                .putExtra("episodios", new ArrayList<>(Arrays.asList("50011", "50012", "50013")));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        SurfaceView surface = player.findViewById(R.id.videoSurface);
        // Robolectric's surface holder never creates a surface by itself, so each callback the
        // player registered is called by hand to let it carry on as it would on a device.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Waits up to 10 s for the record under the series to exist, which is the sign that
        // playback has begun.
        assertTrue("playback started", Host.until(() -> Host.read("users/marcos/pelis/2001") != null, 10000));
        // Two seconds of looper time move the shadow player forward, which is why the saved seek
        // is expected to be at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return player;
    }

    @Test
    public void floatingPlayerGoesOnWithTheVideoWhereThePlayerWas() throws Exception {
        VideoPlayerActivity player = playing();
        shadowOf(player).clickMenuItem(R.id.m_floating);
        assertEquals(LINK, Widget.getDataPref(app, "floatlink"));
        assertEquals("Faro del norte", Widget.getDataPref(app, "floatingtitulo"));
        int seek = Integer.parseInt(Widget.getDataPref(app, "seek"));
        // The seek is in milliseconds, so it covers at least the 2 s played in playing().
        assertTrue(seek >= 2000);

        // Robolectric records the started service without running it, so the intent is taken from
        // the shadow application and the service is built from it by hand.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindow.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(FloatingWindow.class, start).create();
        // The floating layout is taken as the last view added to the window manager.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        VideoView floating = windows.get(windows.size() - 1).findViewById(R.id.float_video);
        assertEquals(LINK, shadowOf(floating).getVideoURIString());
        // The floating VideoView resumes at exactly the saved position and is in the started
        // state.
        assertEquals(seek, floating.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(floating).getCurrentVideoState());

        // Three more seconds of looper time let the full-screen player's delayed finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue("the full-screen player closes", player.isFinishing());
    }

    /** m_dnla: the episode from where it is playing; "TERMINAR" brings back the home page and closes the player; without the web player a toast. */
    @Test
    public void playerSendsItsEpisodeToTheWebPlayer() throws Exception {
        // Sets up the Wi-Fi state before the player starts, because the web player depends on it.
        ServicioTest.wifiOnThisMachine();
        VideoPlayerActivity player = playing();
        shadowOf(player).clickMenuItem(R.id.m_dnla);
        // With no Servicio created, the menu item only shows a toast and opens no dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Debe activar"));
        assertNull(Host.dialog());

        // Creating Servicio makes the web player available, so the second click serves the episode
        // page and opens a dialog.
        service = Robolectric.buildService(Servicio.class).create();
        shadowOf(player).clickMenuItem(R.id.m_dnla);
        String video = ServicioTest.page();
        assertTrue(video.contains("<source src=\"" + LINK + "\""));
        assertTrue(video.contains(">Faro del norte 1x02 - Niebla</span>"));
        // The page seeks in whole seconds: integer division drops the milliseconds, so a saved
        // seek of 2040 ms gives currentTime(2).
        assertTrue(video.contains("player.currentTime(" + Integer.parseInt(Widget.getDataPref(app, "seek")) / 1000 + ")"));
        // The player stays open while the dialog is showing. Only the dialog's button finishes it.
        assertFalse(player.isFinishing());

        // The negative button is TERMINAR. It puts the home page back on the web player and
        // finishes the activity.
        Host.tap(((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(ServicioTest.page().startsWith(HTML.getHeaderHome()));
        assertTrue(player.isFinishing());
    }
}
