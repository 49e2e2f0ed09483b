/*
 * Logs in, waits for Inicio's catalogue, and long-presses posters to open the mark popup. It then
 * checks each popup item's text colour (colorButton when marked, colorText when not) and the
 * user's lists as tusfichas.php on localhost returns them. The first test marks three titles and
 * clears them in the same session, so its second loop relies on the marks the first loop left. The
 * second test logs in as a user whose catalogue already carries marks.
 */
package mx.zentarix.playmlite.android.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 7: following / pending / favourite from the long-press popup on a poster, and cleared again. */
@RunWith(RobolectricTestRunner.class)
public class MarcarTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The two text colours by which the tests tell a marked popup item from an unmarked one.
     */
    private final int marked = ContextCompat.getColor(ctx, R.color.colorButton), plain = ContextCompat.getColor(ctx, R.color.colorText);

    private View catalogue(String user, String password) throws Exception {
        Host.login(user, password);
        View inicio = Host.inicio(1);
        // Polls for up to 10 s until the catalogue has at least one card.
        assertTrue(Host.until(() -> Host.cards(inicio, R.id.recycler_catalogo).size() > 0, 10000));
        return inicio;
    }

    /** The popup a long press on the title's poster opens. */
    private static View popup(View inicio, String id) {
        Host.card(inicio, R.id.recycler_catalogo, id).findViewById(R.id.imgFicha).performLongClick();
        return Host.popup();
    }

    private static int color(View popup, int item) {
        return ((TextView) popup.findViewById(item)).getCurrentTextColor();
    }

    /** The user's list (Series, Films, Documentary) and mark (Following, Slope, Favorite) holding the title, as the stand-in's tusfichas.php answers. */
    private String list(String id) throws Exception {
        // Asks for the user's lists with the app's API key and the sid saved at login.
        String xml = Host.http("http://localhost/tusfichas.php?fichas_in_new_structure=1&folder=1&apikey=" + Consts.getCCC(ctx)
                + "&sid=" + Widget.getDataPref(ctx, "sid") + "&ordenar=5", "");
        for (String group : new String[]{"Series", "Films", "Documentary"}) {
            // Cuts the reply down to one group, then to one mark, and looks for the Id inside. A
            // missing element makes indexOf return -1 and substring throw, so the reply must hold
            // every group and every mark.
            String g = xml.substring(xml.indexOf("<" + group + ">"), xml.indexOf("</" + group + ">"));
            for (String mark : new String[]{"Following", "Slope", "Favorite"}) {
                if (g.substring(g.indexOf("<" + mark + ">"), g.indexOf("</" + mark + ">")).contains("<Id>" + id + "</Id>")) {
                    return group + "/" + mark;
                }
            }
        }
        // Null means the title is in none of the lists, which is what the clearing loop expects.
        return null;
    }

    @Test
    public void markFromThePopupAndClearIt() throws Exception {
        View inicio = catalogue("marcos", "marea77");
        // Each case holds a title id, the popup item to tap, and the group and mark it must land
        // in.
        Object[][] cases = {{"2002", R.id.seg, "Series/Following"}, {"1002", R.id.pen, "Films/Slope"}, {"1006", R.id.fav, "Films/Favorite"}};
        for (Object[] c : cases) {
            String id = (String) c[0];
            int item = (Integer) c[1];
            View popup = popup(inicio, id);
            assertEquals(plain, color(popup, item));
            Host.tap(popup.findViewById(item));
            // The colour changes only after the mark is saved, so it is polled for up to 10 s on
            // the same popup view.
            assertTrue(id, Host.until(() -> color(popup, item) == marked, 10000));
            assertEquals(c[2], list(id));
        }
        // Second pass: reopening each popup must show the mark, and tapping the item again clears
        // it.
        for (Object[] c : cases) {
            String id = (String) c[0];
            int item = (Integer) c[1];
            View popup = popup(inicio, id);
            assertEquals("the mark shows when the popup opens again", marked, color(popup, item));
            Host.tap(popup.findViewById(item));
            assertTrue(id, Host.until(() -> color(popup, item) == plain, 10000));
            assertNull(list(id));
        }
    }

    /** The catalogue's marks reach the popups: a series' has seg, a film's has not; the marked item is coloured, an unmarked title has none. */
    @Test
    public void catalogueMarksColourThePopup() throws Exception {
        View inicio = catalogue("lucia", "faro2018");
        // Each case holds a title and the item expected to show as marked. An empty name means no
        // item is marked.
        String[][] cases = {{"2001", "seg"}, {"1003", "pen"}, {"1001", "fav"}, {"1002", ""}};
        for (String[] c : cases) {
            View popup = popup(inicio, c[0]);
            // Ids starting with 2 are series, and only their popups have seg.
            assertEquals(c[0], c[0].startsWith("2"), popup.findViewById(R.id.seg) != null);
            for (int item : new int[]{R.id.seg, R.id.pen, R.id.fav}) {
                // A film's popup has no seg item, so that item is skipped.
                if (popup.findViewById(item) == null) continue;
                String name = ctx.getResources().getResourceEntryName(item);
                assertEquals(c[0] + " " + name, name.equals(c[1]) ? marked : plain, color(popup, item));
            }
        }
    }
}
