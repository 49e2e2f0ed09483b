/*
 * Opens the links list in two ways and reads its cards: from a film's title tap, and from the
 * second episode's row. card creates and binds a fresh view holder for a position, so every
 * position can be read whatever is on screen. The tests check the card order for the chosen
 * language and one card's details, and which player a tapped link starts, with which extras. A
 * "player" value of "L" must send an episode link to OfflinePlayer.
 */
package mx.zentarix.playmlite.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.models.Ficha;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The list of all links of a film or an episode (job 11) and playing the one tapped (job 12). */
@RunWith(RobolectricTestRunner.class)
public class ListaEnlacesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        // Runs before each test, so both routes to the list start from the same logged-in user.
        Host.login("marcos", "marea77");
    }

    /** The film's title on its page opens the list. */
    private Activity filmLinks(String lang) throws Exception {
        Widget.putDataPref(ctx, "lang", lang);
        Activity page = Host.openTitle(new Ficha("1001", "El último tren", "http://img.example/poster/1001.png", "7.4", false, false, "Película", "none"));
        page.findViewById(R.id.titulo).performClick();
        // follow gives the activity the title tap started; links waits for its adapter before
        // returning it.
        return links(Host.follow());
    }

    /** The second episode's row on the series page opens the list. */
    private Activity episodeLinks() throws Exception {
        Widget.putDataPref(ctx, "lang", "Castellano");
        Activity page = Host.openTitle(new Ficha("2001", "Faro del norte", "http://img.example/poster/2001.png", "8.1", true, false, "Serie", "none"));
        RecyclerView episodes = page.findViewById(R.id.recycler_ficha);
        // At least two rows must be laid out, because position 1 is tapped.
        assertTrue(Host.until(() -> episodes.getChildCount() > 1, 30000));
        episodes.getLayoutManager().findViewByPosition(1).findViewById(R.id.click_me).performClick();
        return links(Host.follow());
    }

    private static Activity links(Activity list) {
        RecyclerView cards = list.findViewById(R.id.recycler_enlaces);
        // Waits up to 30000 ms, since card needs the adapter to create holders.
        assertTrue(Host.until(() -> cards.getAdapter() != null, 30000));
        return list;
    }

    /** The card at position i, as the list binds it when it scrolls there. */
    private static View card(Activity list, int i) {
        RecyclerView cards = list.findViewById(R.id.recycler_enlaces);
        // Created with the position's own view type so the right layout is bound. The view is
        // never attached to the list.
        RecyclerView.ViewHolder holder = cards.getAdapter().createViewHolder(cards, cards.getAdapter().getItemViewType(i));
        cards.getAdapter().bindViewHolder(holder, i);
        return holder.itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** The list's request carries the key and the session: it is asked over TLS whatever the "http" setting says. */
    @Test
    public void filmLinksAreListedWithThoseInTheChosenLanguageFirst() throws Exception {
        Host.overTlsOnly(() -> {
            Activity list = filmLinks("Inglés");
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < ((RecyclerView) list.findViewById(R.id.recycler_enlaces)).getAdapter().getItemCount(); i++) {
                // Each entry joins host name and language text; a new card is bound for each field
                // read.
                shown.add(text(card(list, i), R.id.textView5) + " " + text(card(list, i), R.id.textView15));
            }
            // With "Inglés" chosen, the two Inglés links lead, and the other six follow with
            // languages mixed.
            assertEquals(Arrays.asList("Streamango Inglés", "Nowvideo Inglés", "Rapidvideo Español latino", "Openload Castellano",
                    "Gamovideo Castellano", "Vidoza Español latino", "Streamcloud Castellano", "Streamcloud Castellano"), shown);
            // Card 1 is the second Inglés link; the four values below are read from its bound
            // views.
            View nowvideo = card(list, 1);
            assertEquals("lucia", text(nowvideo, R.id.textView33));
            assertEquals("Español", text(nowvideo, R.id.textView16));
            assertEquals("6", text(nowvideo, R.id.textView29));
            assertEquals("HD", text(nowvideo, R.id.textView37));
            assertTrue(Host.screen(list).contains("El último tren"));
        });
    }

    @Test
    public void tappedFilmLinkIsResolvedAndPlayedInTheFilmPlayer() throws Exception {
        Activity list = filmLinks("Castellano");
        card(list, 1).performClick();  // Castellano first: openload, gamovideo, ...
        Intent player = Host.started(30000);
        assertNotNull(player);
        assertEquals(MoviePlayer.class.getName(), player.getComponent().getClassName());
        // The player gets the resolved media file, while "airlink" keeps the host page link.
        assertEquals("http://gamovideo.com/media/gv1001a/v.mp4", player.getStringExtra("link"));
        assertEquals("El último tren", player.getStringExtra("titulo"));
        assertEquals("1001", player.getStringExtra("id"));
        assertEquals("http://img.example/cover/1001.png", player.getStringExtra("fondo"));
        assertEquals("http://gamovideo.com/gv1001a", Widget.getDataPref(ctx, "airlink"));
    }

    @Test
    public void tappedEpisodeLinkPlaysInThePlayerTheSettingsChoose() throws Exception {
        Activity list = episodeLinks();
        assertTrue(Host.screen(list).contains("1x02 - Niebla"));
        card(list, 0).performClick();  // the list comes reversed: streamcloud first
        Intent player = Host.started(30000);
        assertNotNull(player);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://streamcloud.eu/media/sc50012a/video.mp4", player.getStringExtra("link"));
        assertEquals("Niebla", player.getStringExtra("titulo"));
        // Index 1 and season 0, because the list was opened from the second episode's row of the
        // first season.
        assertEquals(1, player.getIntExtra("index", -1));
        assertEquals(0, player.getIntExtra("temporada", -1));
        assertEquals("2001", player.getStringExtra("serieid"));
        assertEquals(3, player.getIntExtra("capitulos", -1));
        assertEquals(Arrays.asList("50011", "50012", "50013"), player.getStringArrayListExtra("episodios"));

        // The setting is changed without reopening the list, so the player choice is read when a
        // link is tapped.
        Widget.putDataPref(ctx, "player", "L");
        card(list, 1).performClick();  // gamovideo
        player = Host.started(30000);
        assertEquals(OfflinePlayer.class.getName(), player.getComponent().getClassName());
        // The extras are read under the literal key "EXTRA_CODE": the media link, then series and
        // episode titles joined with " - ".
        assertArrayEquals(new String[]{"http://gamovideo.com/media/gv50012a/v.mp4", "Faro del norte - Niebla"}, player.getStringArrayExtra("EXTRA_CODE"));
    }
}
