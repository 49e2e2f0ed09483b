package mx.zentarix.playmlite.android;

import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 4: the home tab, four sections from the newest titles and the "continue watching" row from the database. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private DatabaseReference pelis;
    private Object before;

    @After
    public void restore() {
        if (pelis == null) return;
        if (before == null) pelis.removeValue();
        else pelis.setValue(before);
    }

    /** Puts the user's records (restored after the test): id, series "1"/"0", seen "1"/"0", position and length in ms, date[, poster]. */
    private void records(String user, String[]... rows) {
        before = Host.read("users/" + user + "/pelis");
        pelis = FirebaseDatabase.getInstance().getReference().child("users/" + user + "/pelis");
        Map<String, Object> all = new HashMap<>();
        for (String[] r : rows) {
            Map<String, Object> p = new HashMap<>();
            p.put("id", r[0]);
            p.put("titulo", "Título " + r[0]);
            p.put("poster", r.length > 6 ? r[6] : "http://img.example/poster/" + r[0] + ".png");
            p.put("fondo", "http://img.example/cover/" + r[0] + ".png");
            p.put("puntuacion", "7.5");
            p.put("serie", r[1]);
            p.put("visto", r[2]);
            p.put("time", r[3]);
            p.put("duracion", r[4]);
            p.put("fecha", r[5]);
            all.put(r[0], p);
        }
        if (all.isEmpty()) pelis.removeValue();
        else pelis.setValue(all);
    }

    @Test
    public void sectionsFromTheNewestTitlesAndTheRowToContinue() throws Exception {
        Host.login("lucia", "faro2018");
        records("lucia", new String[]{"1003", "0", "0", "600000", "6000000", "2024-06-01 10:00:00"},
                new String[]{"2002", "1", "0", "0", "0", "2024-06-02 21:30:00"});
        View inicio = Host.inicio(0);
        assertTrue(Host.until(() -> Host.cards(inicio, R.id.recycler_home_4).size() > 0 && Host.cards(inicio, R.id.recycler_home).size() > 0, 10000));

        assertEquals("seen or followed", Arrays.asList("2001"), Host.cards(inicio, R.id.recycler_home_1));
        assertEquals("best rated first", Arrays.asList("3001", "2001", "1005", "1003", "1001", "3002", "2002", "1002", "1006", "1004"),
                Host.cards(inicio, R.id.recycler_home_2));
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
        assertEquals(6000000, progress.getMax());
        assertEquals(600000, progress.getProgress());

        assertEquals("only the row to continue offers to remove", View.INVISIBLE,
                Host.card(inicio, R.id.recycler_home_4, "2002").findViewById(R.id.textView36).getVisibility());
        Host.tap(Host.card(inicio, R.id.recycler_home, "2002").findViewById(R.id.textView36));
        assertNull(Host.read("users/lucia/pelis/2002"));
        assertEquals(Arrays.asList("1003"), Host.cards(inicio, R.id.recycler_home));
    }

    /** Finished records (a seen episode, a film within 10 minutes of its end) show once and leave the database; one without a poster is not shown. */
    @Test
    public void finishedRecordsShowOnceAndLeave() throws Exception {
        Host.login("lucia", "faro2018");
        records("lucia", new String[]{"2001", "1", "1", "0", "0", "2024-06-03 08:00:00"},
                new String[]{"1005", "0", "0", "5700000", "6000000", "2024-06-02 08:00:00"},
                new String[]{"1003", "0", "0", "60000", "6000000", "2024-06-01 08:00:00"},
                new String[]{"1004", "0", "0", "60000", "6000000", "2024-06-04 08:00:00", ""});
        View inicio = Host.inicio(0);
        assertTrue(Host.until(() -> Host.cards(inicio, R.id.recycler_home).size() > 0, 10000));
        assertEquals(Arrays.asList("2001", "1005", "1003"), Host.cards(inicio, R.id.recycler_home));
        assertNull(Host.read("users/lucia/pelis/2001"));
        assertNull(Host.read("users/lucia/pelis/1005"));
        assertNotNull(Host.read("users/lucia/pelis/1003"));
        assertNotNull(Host.read("users/lucia/pelis/1004"));
        View series = Host.card(inicio, R.id.recycler_home, "2001");
        assertEquals(View.INVISIBLE, series.findViewById(R.id.progressBar3).getVisibility());
        assertEquals(View.INVISIBLE, series.findViewById(R.id.img_play_con).getVisibility());
        assertEquals(View.VISIBLE, Host.card(inicio, R.id.recycler_home, "1003").findViewById(R.id.img_play_con).getVisibility());
    }

    /** A user with no records and no seen or followed title: neither that row nor that section shows. */
    @Test
    public void noRecordsAndNothingSeen() throws Exception {
        Host.login("marcos", "marea77");
        records("marcos");
        View inicio = Host.inicio(0);
        assertTrue(Host.until(() -> Host.cards(inicio, R.id.recycler_home_4).size() > 0
                && inicio.findViewById(R.id.progressBar4).getVisibility() == View.INVISIBLE, 10000));
        assertEquals(View.INVISIBLE, inicio.findViewById(R.id.textView).getVisibility());
        assertEquals(View.INVISIBLE, inicio.findViewById(R.id.textView10).getVisibility());
        assertTrue(Host.cards(inicio, R.id.recycler_home_1).isEmpty());
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.textView11).getVisibility());
    }
}
