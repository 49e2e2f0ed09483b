/*
 * Robolectric tests of how ads behave. The first checks that a launch without premium stores the
 * interstitial unit id in the preferences and that the film link screen keeps its bottom banner.
 * It also checks that the offline player keeps playing when no interstitial fills. The second
 * seeds a promo code in the database and types codes through the main screen's menu with enter().
 * It then checks the stored unit id, the promo data and whether the banner exists. The seeded node
 * is removed in finally, so no other test sees it.
 */
package mx.zentarix.playmlite.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mx.zentarix.playmlite.android.activities.Inicio;
import mx.zentarix.playmlite.android.activities.ListaEnlaces;
import mx.zentarix.playmlite.android.activities.OfflinePlayer;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 26: without premium the ad unit is stored and the screens go on when no ad fills; a promo code typed in the menu removes ads while active. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The same application context the activities use, so the preferences written and read here
     * are the ones the app sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The link list of a film, as the film page opens it. */
    private Activity filmLinks() {
        // Mostly empty extras with a fixed serieid and title; setup() takes the activity through
        // create, start and resume so its views can be searched.
        Intent intent = new Intent(app, ListaEnlaces.class).putExtra("titulo", "").putExtra("index", "").putExtra("temporada", "")
                .putStringArrayListExtra("capitulos", new ArrayList<>()).putExtra("puntuacion", "7.2").putExtra("poster", "")
                .putExtra("fondo", "").putExtra("serieid", "1003").putExtra("serietit", "Marea alta")
                .putExtra("episodios", "0").putExtra("capitulo", "0");
        return Robolectric.buildActivity(ListaEnlaces.class, intent).setup().get();
    }

    @Test
    public void notPremiumStoresTheAdUnitAndTheScreensGoOn() throws Exception {
        Activity main = Host.launch(null);
        // Host.launch has idled until the launcher finished, showed a dialog or showed its login
        // form, so the non-premium path has run by now.
        assertEquals(main.getString(R.string.int_id), Widget.getDataPref(app, "id_int"));
        assertNotNull(filmLinks().findViewById(R.id.av_bottom_banner));

        Widget.putDataPref(app, "usr", "marcos");
        Intent stream = new Intent(app, OfflinePlayer.class)
                .putExtra(OfflinePlayer.EXTRA_CODE, new String[]{"http://vidoza.net/media/marea.mp4", "Marea alta"})
                .putExtra("titulo", "Marea alta").putExtra("id", "1003").putExtra("poster", "").putExtra("fondo", "")
                .putExtra("puntuacion", "7.2");
        ActivityController<OfflinePlayer> player = Robolectric.buildActivity(OfflinePlayer.class, stream).setup();
        VideoView video = player.get().findViewById(R.id.video_play_activity_video_view);
        // Host.until keeps idling the main looper while playback starts on other threads, for at
        // most 5 seconds.
        assertTrue(Host.until(video::isPlaying, 5000));
        // One more idle lets any ad callback posted after playback began run before the playing
        // state is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("playback goes on when no interstitial fills", video.isPlaying());
        // pause() drives the activity's onPause.
        player.pause();
        assertFalse("no ad is pending any more, so leaving the screen pauses the video", video.isPlaying());
    }

    /** Types the code in the main screen's menu entry and lets Main, started again, check it and go on to the main screen. */
    private void enter(String code) {
        // A fresh Inicio for each code, because a valid code finishes the one it was typed in.
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        shadowOf(inicio).clickMenuItem(R.id.i_promo);
        AlertDialog dialog = (AlertDialog) Host.dialog();
        ((EditText) Host.find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(code);
        // Host.tap idles the looper, which runs the button action that AlertDialog posts.
        Host.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // An empty code only shows a toast and starts nothing, so there is no next screen to
        // follow.
        if (code.isEmpty()) {
            assertEquals(app.getString(R.string.promo_vacio), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
            return;
        }
        assertTrue(inicio.isFinishing());
        // Starts the activity Inicio asked for and waits up to 30 s for it to check the code and
        // finish, after which it must have asked for Inicio again.
        Activity main = Host.follow();
        assertTrue(Host.until(main::isFinishing, 30000));
        assertEquals(Inicio.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void promoCodeFromTheMenuRemovesAdsWhileActive() throws Exception {
        DatabaseReference promo = FirebaseDatabase.getInstance().getReference().child("promo").child("SINANUNCIOS");
        Map<String, Object> code = new HashMap<>();
        code.put("codigo", "SINANUNCIOS");
        code.put("nombre", "Un mes sin anuncios");
        code.put("inicio", "01/01/2024");
        code.put("fin", "31/12/2030");
        code.put("estado", "activo");
        // Written with estado "activo", the state under which the code must take effect.
        promo.setValue(code);
        try {
            Host.login("marcos", "marea77");
            Widget.putDataPref(app, "newapp", "forget");
            // The empty code is tried first to check that it is rejected without any restart.
            enter("");
            enter("SINANUNCIOS");
            assertEquals("111", Widget.getDataPref(app, "id_int"));
            // The stored promo data joins nombre, inicio and fin with "@".
            assertEquals("Un mes sin anuncios@01/01/2024@31/12/2030", Widget.getDataPref(app, "promodata"));
            Activity links = filmLinks();
            // While the promo holds, the banner view is absent from the layout, not merely hidden,
            // and the links still show.
            assertNull(links.findViewById(R.id.av_bottom_banner));
            assertNotNull(links.findViewById(R.id.recycler_enlaces));

            enter("PRUEBA");  // inactive in the seed
            // Entering a code that is not active puts the default unit id back, and the banner
            // returns.
            assertEquals(app.getString(R.string.int_id), Widget.getDataPref(app, "id_int"));
            assertNotNull(filmLinks().findViewById(R.id.av_bottom_banner));
        } finally {
            // Removed even when an assertion fails, so the seeded code never outlives this test.
            promo.removeValue();
        }
    }
}
