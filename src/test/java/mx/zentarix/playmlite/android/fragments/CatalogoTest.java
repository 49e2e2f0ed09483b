/*
 * Opens the catalogue tab with Host.inicio(1), waits for the first cards, and compares card ids in
 * recycler order. Filtering goes through the FAB's popup. pick() opens a MultiSpinner's dialog,
 * ticks positions and confirms with OK, and filter() does this for both spinners and then waits in
 * replied() for the progress dialog to close. scroll() flings the grid and idles the looper until
 * it comes to rest; the FAB's icon follows the scroll position, switching between filter and next
 * page.
 */
package mx.zentarix.playmlite.android.fragments;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.MultiSpinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the catalogue tab, its first page, the next page and the filter by type and genre. */
@RunWith(RobolectricTestRunner.class)
public class CatalogoTest {

    /**
     * The first page in newest-first order. The tests also use it to show that the list is
     * unchanged after a failed request.
     */
    private static final List<String> NEWEST = Arrays.asList("2002", "1002", "3002", "1006", "1001", "2001", "1004", "1003", "3001", "1005");

    private View catalogue() throws Exception {
        Host.login("marcos", "marea77");
        View inicio = Host.inicio(1);
        // Waits up to 10 s for the first page's cards before any test step.
        assertTrue(Host.until(() -> Host.cards(inicio, R.id.recycler_catalogo).size() > 0, 10000));
        return inicio;
    }

    /** Ticks these items (by position) in the spinner's dialog and closes it with OK. */
    private static void pick(MultiSpinner spinner, int... items) {
        spinner.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An empty positions array ticks nothing, leaving that spinner with no selection.
        for (int i : items) dialog.getListView().performItemClick(null, i, i);
        Host.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Filters through the FAB's popup: types by position (Películas, Series, Documentales), genres by position. */
    private static void filter(View inicio, int[] tipos, int... generos) {
        Host.tap(inicio.findViewById(R.id.filtrar));
        View popup = Host.popup();
        // Types are picked before genres, each in its own dialog, and both are picked before the
        // filter button is tapped.
        pick(popup.findViewById(R.id.tipo), tipos);
        pick(popup.findViewById(R.id.genero), generos);
        Host.tap(popup.findViewById(R.id.btn_filtrar));
        replied();
    }

    private static void replied() {
        // Waits up to 20 s for the latest dialog to be hidden, which is taken as the reply having
        // arrived. It assumes the request showed a dialog.
        assertTrue(Host.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000));
    }

    @Test
    public void firstPageThenFilterByTypeAndGenre() throws Exception {
        View inicio = catalogue();
        assertEquals(NEWEST, Host.cards(inicio, R.id.recycler_catalogo));

        Host.tap(inicio.findViewById(R.id.filtrar));
        View popup = Host.popup();
        MultiSpinner tipo = popup.findViewById(R.id.tipo), genero = popup.findViewById(R.id.genero);
        // Position 0 of the types is Películas and position 1 of the genres is Animación.
        pick(tipo, 0);
        pick(genero, 1);
        assertEquals("Películas", tipo.getSelectedItem());
        assertEquals("Animación", genero.getSelectedItem());
        Host.tap(popup.findViewById(R.id.btn_filtrar));
        replied();
        // Only films in that genre remain, still in newest-first order.
        assertEquals(Arrays.asList("1002", "1001", "1005"), Host.cards(inicio, R.id.recycler_catalogo));
    }

    /**
     * At the bottom the FAB turns into "next" and asks for start=100; the stand-in has fewer titles, so the reply is an
     * empty list, which the app reports as a server error and keeps the page. Scrolling up gives the filter back.
     */
    @Test
    public void nextPageAtTheBottom() throws Exception {
        View inicio = catalogue();
        RecyclerView grid = inicio.findViewById(R.id.recycler_catalogo);
        ImageView fab = inicio.findViewById(R.id.filtrar);
        scroll(grid, 5000);
        // At the bottom of the grid the FAB shows the right-arrow drawable, meaning its tap now
        // asks for the next page.
        assertEquals(R.drawable.ic_keyboard_arrow_right_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());

        Host.tap(fab);
        replied();
        // The empty reply is reported with the ser_conn_err toast, and the first page stays as it
        // was.
        assertEquals(inicio.getContext().getString(R.string.ser_conn_err), ShadowToast.getTextOfLatestToast());
        assertEquals(NEWEST, Host.cards(inicio, R.id.recycler_catalogo));

        scroll(grid, -5000);
        // Scrolling back up restores the filter icon and with it the filter popup.
        assertEquals(R.drawable.ic_tune_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    /** Several types, several genres, and a filter nothing matches (topic_no_res, the list stays). */
    @Test
    public void selectionsBecomeTypeAndGenreCodes() throws Exception {
        View inicio = catalogue();
        // Positions 1 and 2 are Series and Documentales, so every film drops out.
        filter(inicio, new int[]{1, 2});
        assertEquals("series and documentaries", Arrays.asList("2002", "3002", "2001", "3001"), Host.cards(inicio, R.id.recycler_catalogo));

        // No type and genre positions 4 and 2 leave only the two documentaries.
        filter(inicio, new int[0], 4, 2);
        assertEquals("war or anime", Arrays.asList("3002", "3001"), Host.cards(inicio, R.id.recycler_catalogo));

        // Documentales with genre position 16 matches nothing, so a toast appears and the previous
        // list is kept.
        filter(inicio, new int[]{2}, 16);
        assertEquals(inicio.getContext().getString(R.string.topic_no_res), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("3002", "3001"), Host.cards(inicio, R.id.recycler_catalogo));
    }

    /** A user's fling: the list scrolls by dy and comes to rest. */
    private static void scroll(RecyclerView grid, int dy) {
        grid.smoothScrollBy(0, dy);
        // Stops after 40 steps of 100 ms, which is at most 4 s of looper time, even if the grid is
        // still moving.
        for (int i = 0; i < 40 && grid.getScrollState() != RecyclerView.SCROLL_STATE_IDLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
