/*
 * Drives the film page through Host helpers. open logs in, stores the language and default host,
 * and opens a title card; quickPlay taps the backdrop and returns the intent that starts. The
 * tests check what the page shows, and which link quick play resolves for given settings. They
 * also walk the first-visit tutorial and the fallbacks when the catalogue has no link: database
 * links, links found on the search site and pushed to Firebase, and a written link request. Tests
 * that write to Firebase remove their nodes afterwards.
 */
package mx.zentarix.playmlite.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.models.Ficha;
import mx.zentarix.playmlite.android.utils.MultiViewTypeAdapter;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The film page: its information, its suggestions and quick play from its backdrop (jobs 9 and 10). */
@RunWith(RobolectricTestRunner.class)
public class FichaNoSerieTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private Activity open(String id, String title, String lang, String defserver) throws Exception {
        Host.login("marcos", "marea77");
        Widget.putDataPref(ctx, "lang", lang);
        Widget.putDataPref(ctx, "defserver", defserver);
        // The poster path is built from the id; assertPlays expects a cover path for the same id.
        return Host.openTitle(new Ficha(id, title, "http://img.example/poster/" + id + ".png", "7.0", false, false, "Película", "none"));
    }

    /** Taps the backdrop and returns the player the app starts. */
    private Intent quickPlay(Activity page) {
        page.findViewById(R.id.imagen).performClick();
        // assertPlays reports a null intent as "no player started".
        return Host.started(60000);
    }

    /**
     * Requires MoviePlayer, the resolved media link under "link", the film id, and the cover image
     * path derived from that id.
     */
    private static void assertPlays(Intent player, String id, String media) {
        assertNotNull("no player started", player);
        assertEquals(MoviePlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(media, player.getStringExtra("link"));
        assertEquals(id, player.getStringExtra("id"));
        assertEquals("http://img.example/cover/" + id + ".png", player.getStringExtra("fondo"));
    }

    @Test
    public void filmPageShowsItsInformationAndOtherFilmsAsSuggestions() throws Exception {
        Activity page = open("1001", "El último tren", "Castellano", "streamcloud");
        RecyclerView grid = page.findViewById(R.id.recycler_ficha);
        Host.until(() -> grid.getAdapter() != null, 30000);
        String screen = Host.screen(page);
        for (String shown : new String[]{"El último tren", "2019 - 112", "España", "Inés Varela", "Tomás Gil, Clara Sanz", "7.0",
                "Un revisor y una pasajera"}) {
            assertTrue(shown + " not in\n" + screen, screen.contains(shown));
        }
        // "El últ" finds both films of that name; the page's own film is left out
        MultiViewTypeAdapter suggestions = (MultiViewTypeAdapter) grid.getAdapter();
        // Reads the adapter's dataSet directly; its one entry, 1002, is the other film that shares
        // the title prefix.
        assertEquals(1, suggestions.dataSet.size());
        assertEquals("1002", suggestions.dataSet.get(0).getId());
    }

    @Test
    public void backdropPlaysTheBestRatedLinkInTheLanguageOnTheDefaultHost() throws Exception {
        Intent player = quickPlay(open("1001", "El último tren", "Castellano", "streamcloud"));
        assertPlays(player, "1001", "http://streamcloud.eu/media/sc1001a/video.mp4");
        // "airlink" keeps the host page link, while the player gets the direct media file; both
        // carry the code sc1001a.
        assertEquals("http://streamcloud.eu/sc1001a/el_ultimo_tren.html", Widget.getDataPref(ctx, "airlink"));
        MoviePlayer movie = Robolectric.buildActivity(MoviePlayer.class, player).setup().get();
        // A MoviePlayer is built from the same intent, gets up to 5000 ms to report playing, and
        // its url field must equal the link extra.
        assertTrue(Host.until(() -> movie.videoView.isPlaying(), 5000));
        assertEquals("http://streamcloud.eu/media/sc1001a/video.mp4", movie.url);
    }

    /** From the card to quick play the requests carry the key and the session: they are asked over TLS whatever the "http" setting says. */
    @Test
    public void cardPageAndQuickPlayAreAskedOverTlsOnly() throws Exception {
        Host.login("marcos", "marea77");
        // With "Español latino" and the vidoza host, quick play must resolve the vz1001a file
        // instead of the streamcloud one the Castellano test gets.
        Widget.putDataPref(ctx, "lang", "Español latino");
        Widget.putDataPref(ctx, "defserver", "vidoza");
        // Everything from opening the card to the player's start runs inside this block.
        Host.overTlsOnly(() -> {
            Activity page = Host.openTitle(new Ficha("1001", "El último tren", "http://img.example/poster/1001.png", "7.0", false, false, "Película", "none"));
            RecyclerView suggestions = page.findViewById(R.id.recycler_ficha);
            assertTrue(Host.until(() -> suggestions.getAdapter() != null, 30000));
            assertPlays(quickPlay(page), "1001", "http://vidoza.net/media/vz1001a/video.mp4");
        });
    }

    /** A new user has not opened the settings tab: the main screen has stored their defaults all the same. */
    @Test
    public void aNewUsersFirstQuickPlayPlays() throws Exception {
        Host.login("marcos", "marea77");
        // Stored before launch so the main screen starts with this preference in place.
        Widget.putDataPref(ctx, "newapp", "forget");
        // The launched activity finishes and hands over to Inicio; lang and defserver are never
        // written in this test.
        assertTrue(Host.launch(null).isFinishing());
        assertEquals(Inicio.class, Host.follow().getClass());  // on its first tab
        Activity page = Host.openTitle(new Ficha("1001", "El último tren", "http://img.example/poster/1001.png", "7.0", false, false, "Película", "none"));
        // The link resolved is the same Castellano one on the streamcloud host that the backdrop
        // test gets with explicit settings.
        assertPlays(quickPlay(page), "1001", "http://streamcloud.eu/media/sc1001a/video.mp4");
    }

    /** The first visit's tutorial (quick play, links, add a link, synopsis), each step confirmed, is not shown again. */
    @Test
    public void firstVisitTutorialRunsToItsEnd() throws Exception {
        Activity page = open("1001", "El último tren", "Castellano", "streamcloud");
        // Four steps, one per showcase. Each waits up to 30000 ms for a showing ShowcaseView and
        // taps its button.
        for (int step = 0; step < 4; step++) {
            assertTrue("step " + step, Host.until(() -> showcase(page) != null, 30000));
            Host.tap(showcase(page).findViewById(R.id.showcase_button));
        }
        // "tour_ficha_n" holds "v" once the tour has run to its end.
        assertEquals("v", Widget.getDataPref(ctx, "tour_ficha_n"));
        assertNull(showcase(page));
    }

    private static View showcase(Activity page) {
        // Searches the window's view tree for a ShowcaseView that is showing; the final assertNull
        // expects this to return null once the tour is done.
        return Host.find(page.getWindow().getDecorView(), v -> v instanceof ShowcaseView && ((ShowcaseView) v).isShowing());
    }

    @Test
    public void withoutCatalogueLinksTheDatabaseLinksInTheLanguageArePlayed() throws Exception {
        DatabaseReference links = FirebaseDatabase.getInstance().getReference().child("peliculas/1004/enlaces");
        // Two database links for film 1004, English then Castellano. With "lang" set to Castellano
        // the second must be chosen, and its vz1001a page resolves to the vz1001a media file.
        link(links.push(), "Inglés", "vidoza", "https://vidoza.net/vz1003a.html");
        link(links.push(), "Castellano", "vidoza", "https://vidoza.net/vz1001a.html");
        try {
            assertPlays(quickPlay(open("1004", "Ciudad de ceniza", "Castellano", "vidoza")), "1004", "http://vidoza.net/media/vz1001a/video.mp4");
        } finally {
            // In finally so the pushed links are removed even when the assertion fails.
            links.removeValue();
        }
    }

    /**
     * Writes one link record field by field under a fresh push key. Its audio field is the
     * language matched against the "lang" setting.
     */
    private static void link(DatabaseReference ref, String audio, String host, String url) {
        ref.child("audio").setValue(audio);
        ref.child("autor").setValue("marcos");
        ref.child("calidad").setValue("HD");
        ref.child("host").setValue(host);
        ref.child("link").setValue(url);
        ref.child("sonido").setValue("-");
        ref.child("sub").setValue("");
    }

    @Test
    public void linksFoundOnTheSearchSiteArePushedToTheDatabaseAndPlayed() throws Exception {
        // Cleared first so no database link exists for 1005, and the search site is the only
        // source.
        FirebaseDatabase.getInstance().getReference().child("peliculas/1005").removeValue();
        try {
            assertPlays(quickPlay(open("1005", "Los relojeros", "Castellano", "streamcloud")), "1005",
                    "http://streamcloud.eu/media/sc1005s/video.mp4");
            Map<?, ?> pushed = (Map<?, ?>) Host.read("peliculas/1005/enlaces");
            // Two links are pushed. The first in the map must be the streamcloud host page in
            // Castellano, with the logged-in user as autor.
            assertEquals(2, pushed.size());
            Map<?, ?> first = (Map<?, ?>) pushed.values().iterator().next();
            assertEquals("http://streamcloud.eu/sc1005s/los_relojeros.html", first.get("link"));
            assertEquals("streamcloud", first.get("host"));
            assertEquals("Castellano", first.get("audio"));
            assertEquals("marcos", first.get("autor"));
        } finally {
            FirebaseDatabase.getInstance().getReference().child("peliculas/1005").removeValue();
        }
    }

    @Test
    public void theSearchSiteIsAskedAgainUnderTheOriginalTitle() throws Exception {
        // Cleared so the link must come from the search, which has to be asked again under the
        // original title to find vz1002s.
        FirebaseDatabase.getInstance().getReference().child("peliculas/1002").removeValue();
        try {
            assertPlays(quickPlay(open("1002", "El último verano", "Castellano", "vidoza")), "1002", "http://vidoza.net/media/vz1002s/video.mp4");
        } finally {
            FirebaseDatabase.getInstance().getReference().child("peliculas/1002").removeValue();
        }
    }

    @Test
    public void withNoLinkAnywhereTheRequestIsWrittenToTheDatabase() throws Exception {
        FirebaseDatabase.getInstance().getReference().child("peliculas/1004").removeValue();
        Activity page = open("1004", "Ciudad de ceniza. Parte 1", "Castellano", "streamcloud");  // a period cannot stand in a key
        page.findViewById(R.id.imagen).performClick();
        assertTrue(Host.until(() -> Host.screen(page).contains("Enlaces no disponibles"), 60000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();  // SOLICITAR ENLACE
        // The second dialog's negative button confirms the request.
        assertTrue(Host.until(() -> Host.screen(page).contains("Antes de solicitar"), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();  // SOLICITAR
        // The key is id-title with spaces and the period turned into underscores: "Ciudad de
        // ceniza. Parte 1" becomes Ciudad_de_ceniza__Parte_1, and the ". " gives the double
        // underscore.
        Map<?, ?> request = (Map<?, ?>) Host.read("nolinks/peliculas/1004-Ciudad_de_ceniza__Parte_1");
        assertNotNull(request);
        assertEquals("marcos", request.get("usuario"));
        assertEquals("Castellano", request.get("lang"));
        assertTrue(Host.screen(page).contains("Hemos recibido tu solicitud"));
        // Deletes the request node this test wrote.
        FirebaseDatabase.getInstance().getReference().child("nolinks/peliculas/1004-Ciudad_de_ceniza__Parte_1").removeValue();
    }
}
