/*
 * Checks the series page and its episode rows. open logs in a given user, sets the language, opens
 * a card, and waits until the episode list has laid-out rows; row and text read those rows by
 * position. The tests cover the header details and season switching through the spinner. They
 * check the seen mark each row shows, and quick play from the backdrop into VideoPlayerActivity
 * with the whole season's episode ids. They also play a season's first episode on another host,
 * and an episode found only on the search site and then pushed to Firebase.
 */
package mx.zentarix.playmlite.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The series page: information, seasons and episodes with their seen marks (job 8), and quick play of an episode (job 10). */
@RunWith(RobolectricTestRunner.class)
public class FichaTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private Activity open(String user, String password) throws Exception {
        // The default card is series 2001 with both flags true and state "following"; the
        // gamovideo test builds its own card for 2002.
        return open(user, password, new mx.zentarix.playmlite.android.models.Ficha("2001", "Faro del norte",
                "http://img.example/poster/2001.png", "8.1", true, true, "Serie", "following"));
    }

    private Activity open(String user, String password, mx.zentarix.playmlite.android.models.Ficha card) throws Exception {
        Host.login(user, password);
        Widget.putDataPref(ctx, "lang", "Castellano");
        Activity page = Host.openTitle(card);
        RecyclerView episodes = page.findViewById(R.id.recycler_ficha);
        // Waits for an adapter and at least one laid-out row, because row reads views from the
        // layout manager.
        assertTrue(Host.until(() -> episodes.getAdapter() != null && episodes.getChildCount() > 0, 30000));
        return page;
    }

    private static View row(Activity page, int i) {
        RecyclerView episodes = page.findViewById(R.id.recycler_ficha);
        // findViewByPosition gives null for a row not laid out, so callers wait for row 0 after a
        // season change before reading it.
        return episodes.getLayoutManager().findViewByPosition(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void seriesPageShowsItsSeasonsAndTheEpisodesWithTheirSeenMarks() throws Exception {
        Activity page = open("lucia", "faro2018");
        String screen = Host.screen(page);
        for (String shown : new String[]{"Faro del norte", "2018 - 2 temporadas", "45'", "Marta Ríos", "Alba Ferrer, Daniel Mora, Carmen Vela",
                "La nueva farera"}) {
            assertTrue(shown + " not in\n" + screen, screen.contains(shown));
        }
        Spinner seasons = page.findViewById(R.id.spinner);
        // Two seasons, matching "2 temporadas" in the header.
        assertEquals(2, seasons.getAdapter().getCount());
        assertEquals(Arrays.asList("Luz apagada", "Niebla", "El guardián"),
                Arrays.asList(text(row(page, 0), R.id.textView5), text(row(page, 1), R.id.textView5), text(row(page, 2), R.id.textView5)));
        assertEquals("2018-01-10", text(row(page, 0), R.id.mEstreno));
        // lucia has seen the first episode only
        assertEquals(View.VISIBLE, row(page, 0).findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.INVISIBLE, row(page, 1).findViewById(R.id.progressBar).getVisibility());

        seasons.setSelection(1);
        // The wait checks the first row's title, since old rows stay until the new season is
        // bound. textView3 then shows episode number 1.
        assertTrue(Host.until(() -> row(page, 0) != null && text(row(page, 0), R.id.textView5).equals("Mar de fondo"), 5000));
        assertEquals("1", text(row(page, 0), R.id.textView3));
        assertEquals(View.INVISIBLE, row(page, 0).findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void backdropPlaysTheFirstEpisodeOfTheSeasonInTheEpisodePlayer() throws Exception {
        Activity page = open("marcos", "marea77");
        // Written after the page opened, yet the backdrop tap uses it, so the host is read at tap
        // time.
        Widget.putDataPref(ctx, "defserver", "streamcloud");
        page.findViewById(R.id.imagen).performClick();
        Intent player = Host.started(60000);
        assertNotNull(player);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://streamcloud.eu/media/sc50011a/video.mp4", player.getStringExtra("link"));
        assertEquals("Luz apagada", player.getStringExtra("titulo"));
        // index and temporada are zero-based, so the first episode of the first season gives 0 and
        // 0.
        assertEquals(0, player.getIntExtra("index", -1));
        assertEquals(0, player.getIntExtra("temporada", -1));
        assertEquals("2001", player.getStringExtra("serieid"));
        assertEquals("http://img.example/cover/2001.png", player.getStringExtra("serieFondo"));
        // episodios lists the season's ids in order and capitulos their count, 3.
        assertEquals(Arrays.asList("50011", "50012", "50013"), player.getStringArrayListExtra("episodios"));
        assertEquals(3, player.getIntExtra("capitulos", -1));
    }

    @Test
    public void backdropPlaysAnEpisodeOnGamovideo() throws Exception {
        Activity page = open("marcos", "marea77", new mx.zentarix.playmlite.android.models.Ficha("2002", "Frontera",
                "http://img.example/poster/2002.png", "7", true, false, "Serie", ""));
        Widget.putDataPref(ctx, "defserver", "gamovideo");
        ((Spinner) page.findViewById(R.id.spinner)).setSelection(1);
        assertTrue(Host.until(() -> row(page, 0) != null && text(row(page, 0), R.id.textView5).equals("Aduana"), 5000));
        page.findViewById(R.id.imagen).performClick();
        Intent player = Host.started(60000);
        assertNotNull(player);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://gamovideo.com/media/gv50201a/v.mp4", player.getStringExtra("link"));
        assertEquals("Aduana", player.getStringExtra("titulo"));
    }

    @Test
    public void episodePlayIconFindsTheEpisodeOnTheSearchSiteWhenNothingElseHasIt() throws Exception {
        // Removes episode 3's database node so the search site is the only place holding a link.
        FirebaseDatabase.getInstance().getReference().child("series/2001/temp1/ep3").removeValue();
        try {
            Activity page = open("marcos", "marea77");
            Widget.putDataPref(ctx, "defserver", "vidoza");
            // imageView3 is the row's play icon; row 2 is the third episode, hence index 2 in the
            // intent.
            row(page, 2).findViewById(R.id.imageView3).performClick();
            Intent player = Host.started(60000);
            assertNotNull(player);
            assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
            assertEquals("http://vidoza.net/media/vz50013s/video.mp4", player.getStringExtra("link"));
            assertEquals(2, player.getIntExtra("index", -1));
            Map<?, ?> pushed = (Map<?, ?>) Host.read("series/2001/temp1/ep3/enlaces");
            // The host page link is pushed under enlaces, while the player got the media file
            // link.
            assertEquals("https://vidoza.net/vz50013s.html", ((Map<?, ?>) pushed.values().iterator().next()).get("link"));
        } finally {
            FirebaseDatabase.getInstance().getReference().child("series/2001/temp1/ep3").removeValue();
        }
    }
}
