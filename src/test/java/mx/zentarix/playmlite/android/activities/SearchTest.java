/*
 * Opens the search screen the way a title's link list does: it builds ListaEnlaces with series
 * extras, clicks f_search and follows the intent that starts. query() submits text in the
 * SearchView and waits for the results RecyclerView to get an adapter, which marks that the reply
 * has been handled. The tests then compare the card ids shown in the grid, in their order, with
 * the expected titles, and check the page a result opens.
 */
package mx.zentarix.playmlite.android.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: the title search, from the f_search menu of a title's screens. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The search screen as the link list of a film opens it from its menu. */
    private Activity search() throws Exception {
        Host.login("marcos", "marea77");
        // Only the series id, series title and rating carry data here; the other extras are empty
        // or zero, enough for the list screen to build.
        Intent film = new Intent(app, ListaEnlaces.class).putExtra("titulo", "").putExtra("index", "").putExtra("temporada", "")
                .putStringArrayListExtra("capitulos", new ArrayList<>()).putExtra("puntuacion", "7.9").putExtra("poster", "")
                .putExtra("fondo", "").putExtra("serieid", "1003").putExtra("serietit", "Marea alta")
                .putExtra("episodios", "0").putExtra("capitulo", "0");
        Activity links = Robolectric.buildActivity(ListaEnlaces.class, film).setup().get();
        shadowOf(links).clickMenuItem(R.id.f_search);
        return Host.follow();
    }

    private static void query(Activity search, String text) {
        SearchView view = search.findViewById(R.id.search_view);
        // Passing true submits the query as if the user had pressed search, not just typed it.
        view.setQuery(text, true);
        // The adapter is set only once the reply is handled, and nothingFound relies on that also
        // being true for an empty reply; the limit is 20000 ms.
        assertTrue(Host.until(() -> ((RecyclerView) search.findViewById(R.id.recycler_search)).getAdapter() != null, 20000));
    }

    @Test
    public void findsTitlesAndOpensOne() throws Exception {
        Activity search = search();
        query(search, "último");
        View screen = search.getWindow().getDecorView();
        // The order is checked too: 1002 comes before 1001.
        assertEquals(Arrays.asList("1002", "1001"), Host.cards(screen, R.id.recycler_search));

        SearchView view = search.findViewById(R.id.search_view);
        // The field gets focus first, so the later check can show that opening a result clears it.
        view.requestFocus();
        assertTrue(view.hasFocus());
        Host.tap(Host.card(screen, R.id.recycler_search, "1002").findViewById(R.id.imgFicha));
        // The screen must finish before the focus and the started intent are read.
        assertTrue(Host.until(search::isFinishing, 10000));
        assertFalse("the search field is cleared", view.hasFocus());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(FichaNoSerie.class.getName(), page.getComponent().getClassName());
        assertEquals("1002", page.getStringExtra("id"));
        // The film page is opened with the result's id and title as extras.
        assertEquals("El último verano", page.getStringExtra("titulo"));
    }

    /** One title found: the reply holds one card, and the grid shows it. */
    @Test
    public void oneTitleFound() throws Exception {
        Activity search = search();
        query(search, "marea");
        assertEquals(Arrays.asList("1003"), Host.cards(search.getWindow().getDecorView(), R.id.recycler_search));
    }

    /** Nothing found: the search_no_res toast and an empty grid. */
    @Test
    public void nothingFound() throws Exception {
        Activity search = search();
        query(search, "zzz");
        // An empty reply must raise the search_no_res toast as well as leave the grid empty.
        assertEquals(search.getString(R.string.search_no_res), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.cards(search.getWindow().getDecorView(), R.id.recycler_search).isEmpty());
    }
}
