/*
 * Opens the user's lists tab with Host.inicio(2), once for a user with marks and once for a user
 * with none. It waits until a list or header has been filled, then checks each header's count and
 * each list's card ids.
 */
package mx.zentarix.playmlite.android.fragments;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: the user's lists, series, films and documentaries marked, with their counts. */
@RunWith(RobolectricTestRunner.class)
public class TusFichasTest {

    private static String text(View a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void markedSeriesFilmsAndDocumentariesWithCounts() throws Exception {
        Host.login("lucia", "faro2018");
        View inicio = Host.inicio(2);
        // Waits on the documentaries list, the third, before reading the headers and all three
        // lists.
        assertTrue(Host.until(() -> Host.cards(inicio, R.id.recycler_home_2).size() > 0, 10000));
        assertEquals("Series (1)", text(inicio, R.id.textView));
        assertEquals("Películas (2)", text(inicio, R.id.textView10));
        assertEquals("Documentales (1)", text(inicio, R.id.textView11));
        assertEquals(Arrays.asList("2001"), Host.cards(inicio, R.id.recycler_home));
        // Within films, the pending title comes before the favourite.
        assertEquals("pending, then favourites", Arrays.asList("1003", "1001"), Host.cards(inicio, R.id.recycler_home_1));
        assertEquals(Arrays.asList("3001"), Host.cards(inicio, R.id.recycler_home_2));
    }

    @Test
    public void noMarksShowsNoRecord() throws Exception {
        Host.login("marcos", "marea77");
        View inicio = Host.inicio(2);
        // A user with no marks has no cards to wait on, so the test waits for the first header to
        // become visible.
        assertTrue(Host.until(() -> inicio.findViewById(R.id.textView).getVisibility() == View.VISIBLE, 10000));
        assertEquals(inicio.getContext().getString(R.string.no_record), text(inicio, R.id.textView));
        // Only the first header is used, to show no_record. The other two headers are hidden but
        // keep their space.
        assertEquals(View.INVISIBLE, inicio.findViewById(R.id.textView10).getVisibility());
        assertEquals(View.INVISIBLE, inicio.findViewById(R.id.textView11).getVisibility());
        assertTrue(Host.cards(inicio, R.id.recycler_home).isEmpty());
    }
}
