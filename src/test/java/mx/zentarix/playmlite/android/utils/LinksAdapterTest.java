/*
 * Runs ListaEnlaces against the Firebase Realtime Database. Each test writes two links by
 * different authors under a film or episode node, logs in as marcos, opens the link list, and then
 * long-presses cards to report or delete through the popup menu. It reads the database back to
 * check the effect. The @After step removes the nodes written, and the report the first test
 * found, so this data does not carry into other tests.
 */
package mx.zentarix.playmlite.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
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
import java.util.HashMap;
import java.util.Map;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.activities.ListaEnlaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: report a link from its card's long-press menu, and delete one's own link (refused for another user's). */
@RunWith(RobolectricTestRunner.class)
public class LinksAdapterTest {

    /**
     * A film's links sit under peliculas/<id>/enlaces. An episode's sit under
     * series/<id>/temp<season>/ep<index>/enlaces, which matches serieid 2001, temporada 2 and
     * index 3 in the second test.
     */
    private static final String FILM = "peliculas/1005/enlaces", EPISODE = "series/2001/temp2/ep3/enlaces";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Generated key of the report found by the first test, kept so cleanUp can delete it.
     */
    private String reported;

    @After
    public void cleanUp() {
        FirebaseDatabase.getInstance().getReference().child("peliculas/1005").removeValue();
        FirebaseDatabase.getInstance().getReference().child("series/2001/temp2/ep3").removeValue();
        if (reported != null) FirebaseDatabase.getInstance().getReference().child("reportes/enviados").child(reported).removeValue();
    }

    /** Writes a link as the link lists read it: the seven fields. */
    private static void link(String path, String key, String url, String autor) {
        Map<String, Object> l = new HashMap<>();
        l.put("audio", "Castellano");
        l.put("autor", autor);
        l.put("calidad", "HD");
        // The stored host is what getStreamHost gives for the URL, so it matches what the app
        // derives from the link.
        l.put("host", Utils.getStreamHost(url));
        l.put("link", url);
        l.put("sonido", "-");
        l.put("sub", "");
        FirebaseDatabase.getInstance().getReference().child(path).child(key).setValue(l);
    }

    /** Long-presses the card of this author and picks the item of the popup menu. */
    private static void menu(RecyclerView cards, String autor, int item) {
        // Only the children laid out in the RecyclerView are searched, and textView33 of each card
        // is compared with the author.
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (((TextView) card.findViewById(R.id.textView33)).getText().toString().equals(autor)) {
                assertTrue(card.performLongClick());
                // The popup menu is taken as the latest PopupWindow that Robolectric recorded.
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                assertTrue(popup.isShowing());
                Host.tap(popup.getContentView().findViewById(item));
                return;
            }
        }
        throw new AssertionError("no card by " + autor);
    }

    @Test
    public void reportAnotherUsersLinkAndDeleteOnesOwn() throws Exception {
        link(FILM, "a", "http://gamovideo.com/gv1005x", "lucia");
        link(FILM, "b", "https://vidoza.net/vz1005x.html", "marcos");
        Host.login("marcos", "marea77");
        Intent film = new Intent(app, ListaEnlaces.class).putExtra("titulo", "").putExtra("index", "").putExtra("temporada", "")
                .putStringArrayListExtra("capitulos", new ArrayList<>()).putExtra("puntuacion", "7.0").putExtra("poster", "")
                .putExtra("fondo", "").putExtra("serieid", "1005").putExtra("serietit", "Los relojeros")
                .putExtra("episodios", "0").putExtra("capitulo", "0");
        RecyclerView cards = Host.linkCards(Robolectric.buildActivity(ListaEnlaces.class, film).setup().get(), 2);

        menu(cards, "lucia", R.id.den);
        // Reporting (den) asks for confirmation, and the positive button sends the report.
        Host.tap(((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Host.screen((Activity) cards.getContext()).contains("Enlace reportado"));
        Map<?, ?> reports = (Map<?, ?>) Host.read("reportes/enviados");
        // Report keys are generated, so the report is found by its enlace field.
        for (Map.Entry<?, ?> r : reports.entrySet()) {
            if ("http://gamovideo.com/gv1005x".equals(((Map<?, ?>) r.getValue()).get("enlace"))) reported = (String) r.getKey();
        }
        assertNotNull("a report of the link", reported);
        Map<?, ?> report = (Map<?, ?>) reports.get(reported);
        // culpable is the link's author, and autor ends with the reporter's name after a dash.
        assertEquals("lucia", report.get("culpable"));
        assertTrue(((String) report.get("autor")).endsWith("-marcos"));

        // Deleting one's own link (pen) is confirmed by no dialog here. The test only waits for
        // the node to go.
        menu(cards, "marcos", R.id.pen);
        assertTrue(Host.until(() -> Host.read(FILM + "/b") == null, 5000));
        // The list drops the card too, while lucia's link stays in the database.
        assertEquals(1, cards.getAdapter().getItemCount());
        assertNotNull(Host.read(FILM + "/a"));
    }

    /** On an episode: the link of another user stays (a toast says why); one's own goes from the episode's node. */
    @Test
    public void episodeLinkIsDeletedOnlyByItsAuthor() throws Exception {
        link(EPISODE, "a", "http://gamovideo.com/gv50023x", "lucia");
        link(EPISODE, "b", "https://openload.co/f/ol50023x/faro_2x03.mp4", "marcos");
        Host.login("marcos", "marea77");
        // With temporada 2 and index 3 this row's links are read from series/2001/temp2/ep3, which
        // is the EPISODE path.
        Intent row = new Intent(app, ListaEnlaces.class).putExtra("titulo", "Amanecer")
                .putStringArrayListExtra("capitulos", new ArrayList<>(Arrays.asList("50021", "50022", "50023")))
                .putExtra("puntuacion", "8.1").putExtra("fondo", "").putExtra("poster", "").putExtra("index", "3").putExtra("temporada", "2")
                .putExtra("serieid", "2001").putExtra("serietit", "Faro del norte").putExtra("episodios", "3").putExtra("capitulo", "50023");
        RecyclerView cards = Host.linkCards(Robolectric.buildActivity(ListaEnlaces.class, row).setup().get(), 2);

        // pen on another user's link only shows the toast, so the link stays in both the database
        // and the list.
        menu(cards, "lucia", R.id.pen);
        assertTrue(Host.until(() -> "No puedes eliminar el enlace de otro usuario.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNotNull(Host.read(EPISODE + "/a"));
        assertEquals(2, cards.getAdapter().getItemCount());

        menu(cards, "marcos", R.id.pen);
        assertTrue(Host.until(() -> Host.read(EPISODE + "/b") == null, 5000));
        // The episode's own link goes from the database and from the list.
        assertEquals(1, cards.getAdapter().getItemCount());
    }
}
