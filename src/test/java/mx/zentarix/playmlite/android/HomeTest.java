/*
 * Robolectric tests of the main screen's home tab and its other lists, run against the database
 * and StandInServer. Each test logs in through Host, may replace the user's records node with rows
 * built by records(), and starts Inicio through Host.inicio. It then waits for the lists to fill
 * before checking card ids, headers and progress bars. restore() puts back whatever records node
 * existed before, so a test's rows never reach the next test. The later tests cover plain-http
 * being closed, views made again, leaving the screen mid-request and a user with nothing saved.
 */
package mx.zentarix.playmlite.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import mx.zentarix.playmlite.android.activities.Inicio;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 4: the home tab, four sections from the newest titles and the "continue watching" row from the database; the main screen's lists as a whole. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Null until records() runs; restore() uses it to know which node to put back.
     */
    private DatabaseReference pelis;
    /**
     * The node's value before the test, or null when the node was absent.
     */
    private Object before;

    @After
    public void restore() {
        if (pelis == null) return;
        // An absent node is deleted rather than set, so the database ends as it began.
        if (before == null) pelis.removeValue();
        else pelis.setValue(before);
    }

    /** Puts the user's records (restored after the test): id, series "1"/"0", seen "1"/"0", position and length in ms, date[, poster]. */
    private void records(String user, String[]... rows) {
        // Read before any write, so restore() gets the state from before this test.
        before = Host.read("users/" + user + "/pelis");
        pelis = FirebaseDatabase.getInstance().getReference().child("users/" + user + "/pelis");
        Map<String, Object> all = new HashMap<>();
        for (String[] r : rows) {
            Map<String, Object> p = new HashMap<>();
            p.put("id", r[0]);
            p.put("titulo", "Título " + r[0]);
            // A seventh element overrides the poster; an empty one gives a record without a
            // poster, as finishedRecordsShowOnceAndLeave needs.
            p.put("poster", r.length > 6 ? r[6] : "http://img.example/poster/" + r[0] + ".png");
            p.put("fondo", "http://img.example/cover/" + r[0] + ".png");
            p.put("puntuacion", "7.5");
            p.put("serie", r[1]);
            p.put("visto", r[2]);
            p.put("time", r[3]);
            p.put("duracion", r[4]);
            p.put("fecha", r[5]);
            // Keyed by id, so two rows with the same id keep only the last.
            all.put(r[0], p);
        }
        // With no rows the user ends up with no records node at all.
        if (all.isEmpty()) pelis.removeValue();
        else pelis.setValue(all);
    }

    @Test
    public void sectionsFromTheNewestTitlesAndTheRowToContinue() throws Exception {
        Host.login("lucia", "faro2018");
        // Film 1003 stopped at 600,000 of 6,000,000 ms, and series 2002 with no position and a
        // later date.
        records("lucia", new String[]{"1003", "0", "0", "600000", "6000000", "2024-06-01 10:00:00"},
                new String[]{"2002", "1", "0", "0", "0", "2024-06-02 21:30:00"});
        View inicio = Host.inicio(0);
        // Waits for both the series section and the continue row, which fill separately.
        assertTrue(Host.until(() -> Host.cards(inicio, R.id.recycler_home_4).size() > 0 && Host.cards(inicio, R.id.recycler_home).size() > 0, 10000));

        assertEquals("seen or followed", Arrays.asList("2001"), Host.cards(inicio, R.id.recycler_home_1));
        assertEquals("best rated first", Arrays.asList("3001", "2001", "1005", "1003", "1001", "3002", "2002", "1002", "1006", "1004"),
                Host.cards(inicio, R.id.recycler_home_2));
        // Only the films section is compared as a set, because its order is not part of the check.
        assertEquals("the films", new HashSet<>(Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006")),
                new HashSet<>(Host.cards(inicio, R.id.recycler_home_3)));
        assertEquals("the series, newest first", Arrays.asList("2002", "2001"), Host.cards(inicio, R.id.recycler_home_4));
        for (int header : new int[]{R.id.textView, R.id.textView10, R.id.textView11, R.id.textView12, R.id.textView13}) {
            assertEquals(View.VISIBLE, inicio.findViewById(header).getVisibility());
        }

        assertEquals("last watched first", Arrays.asList("2002", "1003"), Host.cards(inicio, R.id.recycler_home));
        View film = Host.card(inicio, R.id.recycler_home, "1003");
        ProgressBar progress = film.findViewById(R.id.progressBar3);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The card's bar counts milliseconds directly: its max is the record's duracion and its
        // progress its time.
        assertEquals(6000000, progress.getMax());
        assertEquals(600000, progress.getProgress());

        // The remove label exists on every card but is visible only in the continue row.
        assertEquals("only the row to continue offers to remove", View.INVISIBLE,
                Host.card(inicio, R.id.recycler_home_4, "2002").findViewById(R.id.textView36).getVisibility());
        Host.tap(Host.card(inicio, R.id.recycler_home, "2002").findViewById(R.id.textView36));
        // One tap deletes the record from the database and from the row without reloading the
        // screen.
        assertNull(Host.read("users/lucia/pelis/2002"));
        assertEquals(Arrays.asList("1003"), Host.cards(inicio, R.id.recycler_home));
    }

    /** Finished records (a seen episode, a film within 10 minutes of its end) show once and leave the database; one without a poster leaves unshown. */
    @Test
    public void finishedRecordsShowOnceAndLeave() throws Exception {
        Host.login("lucia", "faro2018");
        // A seen episode; a film at 5,700,000 of 6,000,000 ms, 300,000 ms or 5 minutes from its
        // end; a film one minute in; and a film like it but with no poster and the newest date.
        records("lucia", new String[]{"2001", "1", "1", "0", "0", "2024-06-03 08:00:00"},
                new String[]{"1005", "0", "0", "5700000", "6000000", "2024-06-02 08:00:00"},
                new String[]{"1003", "0", "0", "60000", "6000000", "2024-06-01 08:00:00"},
                new String[]{"1004", "0", "0", "60000", "6000000", "2024-06-04 08:00:00", ""});
        View inicio = Host.inicio(0);
        assertTrue(Host.until(() -> Host.cards(inicio, R.id.recycler_home).size() > 0, 10000));
        // Newest date first; 1004, the newest, has no poster and is left out.
        assertEquals(Arrays.asList("2001", "1005", "1003"), Host.cards(inicio, R.id.recycler_home));
        // The finished records are gone from the database yet still listed this once; the
        // posterless one is gone as well.
        assertNull(Host.read("users/lucia/pelis/2001"));
        assertNull(Host.read("users/lucia/pelis/1005"));
        assertNotNull(Host.read("users/lucia/pelis/1003"));
        assertNull(Host.read("users/lucia/pelis/1004"));
        View series = Host.card(inicio, R.id.recycler_home, "2001");
        // A series card shows neither the progress bar nor the play icon.
        assertEquals(View.INVISIBLE, series.findViewById(R.id.progressBar3).getVisibility());
        assertEquals(View.INVISIBLE, series.findViewById(R.id.img_play_con).getVisibility());
        assertEquals(View.VISIBLE, Host.card(inicio, R.id.recycler_home, "1003").findViewById(R.id.img_play_con).getVisibility());
    }

    /** The main screen's lists carry the key and the session, so they are asked over TLS whatever the "http" setting says. */
    @Test
    public void theListsAreAskedOverTlsOnly() throws Exception {
        Host.login("lucia", "faro2018");
        // Only the TLS port answers inside this step, so the lists can fill only if every tab asks
        // over TLS.
        Host.overTlsOnly(() -> {
            View home = Host.inicio(0);
            FragmentManager tabs = ((FragmentActivity) home.getContext()).getSupportFragmentManager();
            // The other tabs' fragments are found by tag so their lists can be watched from the
            // start.
            View catalogue = tabs.findFragmentByTag("tab1").getView(), mine = tabs.findFragmentByTag("tab2").getView();
            assertTrue(Host.until(() -> !Host.cards(home, R.id.recycler_home_4).isEmpty() && !Host.cards(catalogue, R.id.recycler_catalogo).isEmpty()
                    && !Host.cards(mine, R.id.recycler_home_1).isEmpty(), 10000));
        });
    }

    /** A tab's view made again on the same fragment (taken off and put back) shows its lists again. */
    @Test
    public void aViewMadeAgainShowsItsListsAgain() throws Exception {
        Host.login("lucia", "faro2018");
        View home = Host.inicio(0);
        FragmentManager tabs = ((FragmentActivity) home.getContext()).getSupportFragmentManager();
        assertTrue(Host.until(() -> !Host.cards(home, R.id.recycler_home_4).isEmpty()
                && !Host.cards(tabs.findFragmentByTag("tab2").getView(), R.id.recycler_home_1).isEmpty(), 10000));
        for (String tab : new String[]{"tab0", "tab2"}) {
            Fragment f = tabs.findFragmentByTag(tab);
            // commitNow runs the detach and the attach at once, so each view is destroyed and made
            // again before the checks.
            tabs.beginTransaction().detach(f).commitNow();
            tabs.beginTransaction().attach(f).commitNow();
        }
        // Checked without waiting: the remade views must show their lists at once.
        assertEquals(Arrays.asList("2002", "2001"), Host.cards(tabs.findFragmentByTag("tab0").getView(), R.id.recycler_home_4));
        assertEquals(Arrays.asList("1003", "1001"), Host.cards(tabs.findFragmentByTag("tab2").getView(), R.id.recycler_home_1));
    }

    /** Leaving the main screen while its lists are asked: the failures that come after find no screen, and nothing breaks. */
    @Test
    public void leavingWhileTheListsAreAskedBreaksNothing() throws Exception {
        Host.login("lucia", "faro2018");
        // Clears the kept lists, so Inicio must ask the server again.
        Host.forgetLists();
        StandInServer.stop();
        try {
            // Binding 443 locally makes connections be accepted but never answered; leaving the
            // block closes the socket, and the open requests fail.
            try (ServerSocket late = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {  // the catalogue answers late,
                // The activity goes through its whole life and is destroyed while its requests are
                // still open.
                Robolectric.buildActivity(Inicio.class).setup().pause().stop().destroy();
            }  // then not at all
            // The two failures each give one toast even though no screen is left.
            assertTrue(Host.until(() -> ShadowToast.shownToastCount() == 2, 20000));
            // Idles one more second and ignores the result, so a late extra toast would be caught.
            Host.until(() -> false, 1000);
            assertEquals(2, ShadowToast.shownToastCount());
            assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.ser_conn_err)));
        } finally {
            // Restarted whatever happens, so later tests find the server.
            StandInServer.start();
        }
    }

    /** A user with no records and no seen or followed title: neither that row nor that section shows. */
    @Test
    public void noRecordsAndNothingSeen() throws Exception {
        Host.login("marcos", "marea77");
        // With no rows, the user's records node is removed.
        records("marcos");
        View inicio = Host.inicio(0);
        // Waits for progressBar4 to be invisible as well as the series section to fill, so the
        // missing rows below are checked after loading has ended.
        assertTrue(Host.until(() -> Host.cards(inicio, R.id.recycler_home_4).size() > 0
                && inicio.findViewById(R.id.progressBar4).getVisibility() == View.INVISIBLE, 10000));
        assertEquals(View.INVISIBLE, inicio.findViewById(R.id.textView).getVisibility());
        assertEquals(View.INVISIBLE, inicio.findViewById(R.id.textView10).getVisibility());
        assertTrue(Host.cards(inicio, R.id.recycler_home_1).isEmpty());
        // The headers of the other sections still show.
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.textView11).getVisibility());
    }
}
