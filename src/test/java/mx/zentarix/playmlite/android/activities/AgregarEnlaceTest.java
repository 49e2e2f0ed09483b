/*
 * Adds links through AgregarEnlace and checks them in Firebase and on ListaEnlaces cards. One test
 * reaches the add form from the no-links dialog of a film list and then finds the new link listed.
 * The other opens the form for a series with no episode chosen, checks a refused link, picks the
 * episode in a spinner and checks an accepted one. The @After step removes the film and episode
 * nodes the tests write, so each run starts without those links.
 */
package mx.zentarix.playmlite.android.activities;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 18: a link added with AgregarEnlace is then listed by ListaEnlaces for that film or episode. */
@RunWith(RobolectricTestRunner.class)
public class AgregarEnlaceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void removeAddedLinks() {
        // Runs even when a test fails, since a leftover link under film 1004 would stop the
        // no-links dialog from appearing next time.
        FirebaseDatabase.getInstance().getReference().child("peliculas/1004").removeValue();
        FirebaseDatabase.getInstance().getReference().child("series/2001/temp1/ep3").removeValue();
    }

    /** Film 1004 (no links anywhere) as its page opens the list. */
    private static Activity filmList() {
        // The add form later shows serietit as its title. episodios and capitulo are 0 and
        // capitulos is empty, as the film's page sends them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListaEnlaces.class).putExtra("titulo", "").putExtra("index", "")
                .putExtra("temporada", "").putStringArrayListExtra("capitulos", new ArrayList<>()).putExtra("puntuacion", "5.9")
                .putExtra("poster", "http://img.example/poster/1004.png").putExtra("fondo", "http://img.example/cover/1004.png")
                .putExtra("serieid", "1004").putExtra("serietit", "Ciudad de ceniza").putExtra("episodios", "0").putExtra("capitulo", "0");
        return Robolectric.buildActivity(ListaEnlaces.class, intent).setup().get();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Fills the link and quality fields and taps add; the caller checks the toast that follows.
     */
    private static void fill(Activity add, String link, String quality) {
        ((TextView) add.findViewById(R.id.agr_link)).setText(link);
        ((TextView) add.findViewById(R.id.agr_calidad)).setText(quality);
        Host.tap(add.findViewById(R.id.agr_add));
    }

    @Test
    public void linkAddedFromTheNoLinksDialogIsListedForTheFilm() throws Exception {
        Host.login("marcos", "marea77");
        Widget.putDataPref(app, "lang", "Castellano");
        Activity list = filmList();
        // Film 1004 has no links, so a dialog appears. Its positive button finishes the list and
        // opens AgregarEnlace, and up to 60000 ms is allowed for the lookup.
        assertTrue(Host.until(() -> Host.dialog() instanceof AlertDialog, 60000));
        Host.tap(((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(list.isFinishing());
        Activity add = Host.follow();
        assertEquals(AgregarEnlace.class, add.getClass());
        assertEquals("Ciudad de ceniza", add.getTitle().toString());

        // A link on a known host with quality HD is accepted: the agr_ok toast shows and the form
        // finishes.
        fill(add, "https://vidoza.net/vz1004a.html", "HD");
        assertEquals(app.getString(R.string.agr_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());

        // A fresh list must show exactly one card, carrying the host's display name, the lang
        // preference, the logged-in user and the quality.
        View card = Host.linkCards(filmList(), 1).getChildAt(0);
        assertEquals("Vidoza", text(card, R.id.textView5));
        assertEquals("Castellano", text(card, R.id.textView15));
        assertEquals("marcos", text(card, R.id.textView33));
        assertEquals("HD", text(card, R.id.textView37));
    }

    /** From the series page (no episode given) the episode is picked in the list; a link on an unknown host is refused. */
    @Test
    public void episodeIsPickedAndUnknownHostsAreRefused() throws Exception {
        Host.login("marcos", "marea77");
        Widget.putDataPref(app, "lang", "Inglés");
        // episodio is a dash, meaning no episode was given, and episodios 3 sizes the episode
        // spinner that is checked next.
        Intent fromFicha = new Intent(app, AgregarEnlace.class).putExtra("serieid", "2001").putExtra("temporada", "1")
                .putExtra("episodios", 3).putExtra("episodio", "-").putExtra("directo", true).putExtra("titulo", "Faro del norte");
        Activity add = Robolectric.buildActivity(AgregarEnlace.class, fromFicha).setup().get();
        // A link on a host the form does not recognise is refused with agr_no_host, and nothing is
        // written under ep3.
        fill(add, "https://videos.example/faro_1x03.mp4", "");
        assertEquals(app.getString(R.string.agr_no_host), ShadowToast.getTextOfLatestToast());
        assertNull(Host.read("series/2001/temp1/ep3"));

        Spinner episode = add.findViewById(R.id.agr_episodio);
        assertEquals(View.VISIBLE, episode.getVisibility());
        assertEquals(3, episode.getCount());
        // Index 2 of the three entries is the third episode, which is the ep3 node read below.
        episode.setSelection(2);
        fill(add, "https://openload.co/f/ol50013a/faro_1x03.mp4", "");
        // The link's key under enlaces is generated on write, so the test takes the only child. An
        // empty quality field is stored as a dash.
        Map<?, ?> added = (Map<?, ?>) ((Map<?, ?>) Host.read("series/2001/temp1/ep3/enlaces")).values().iterator().next();
        assertEquals("openload", added.get("host"));
        assertEquals("-", added.get("calidad"));

        // the episode's row on the series page opens its list
        Intent row = new Intent(app, ListaEnlaces.class).putExtra("titulo", "El guardián")
                .putStringArrayListExtra("capitulos", new ArrayList<>(Arrays.asList("50011", "50012", "50013")))
                .putExtra("puntuacion", "8.1").putExtra("fondo", "").putExtra("poster", "").putExtra("index", "3").putExtra("temporada", "1")
                .putExtra("serieid", "2001").putExtra("serietit", "Faro del norte").putExtra("episodios", "3").putExtra("capitulo", "50013");
        View card = Host.linkCards(Robolectric.buildActivity(ListaEnlaces.class, row).setup().get(), 1).getChildAt(0);
        assertEquals("Openload", text(card, R.id.textView5));
        assertEquals("Inglés", text(card, R.id.textView15));
    }
}
