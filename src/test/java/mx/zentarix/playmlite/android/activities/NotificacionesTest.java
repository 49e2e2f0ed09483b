/*
 * Tests the Notificaciones screen two ways: fed from the database's notif node, and fed from
 * intent extras as a notification would carry them. A test that changes the node first saves the
 * node's value in the notif field, and the @After method writes that value back, so the shared
 * database keeps its state across tests. open() builds the activity and waits for the title view
 * to fill, because the data arrives asynchronously. web() takes the next started activity and
 * checks that it targets WebView.
 */
package mx.zentarix.playmlite.android.activities;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.Main;
import mx.zentarix.playmlite.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: the notification screen, from the database's notif node or from a notification's extras. */
@RunWith(RobolectricTestRunner.class)
public class NotificacionesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the notif node's value as read before a test changes it; it stays null in a test that
     * never reads the node, and then nothing is written back.
     */
    private Object notif;

    @After
    public void restoreNotif() {
        if (notif != null) FirebaseDatabase.getInstance().getReference().child("notif").setValue(notif);
    }

    private Notificaciones open(Intent intent) {
        Notificaciones screen = Robolectric.buildActivity(Notificaciones.class, intent).setup().get();
        // The title stays empty until the notification's data is bound, so this wait keeps checks
        // from reading an unfilled layout; the wait's result is not asserted, so a timeout shows
        // up as the failed checks that follow.
        Host.until(() -> !text(screen, R.id.titulo).isEmpty(), 5000);
        return screen;
    }

    private static String text(Notificaciones screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Intent web() {
        // Taking the intent also removes it from the queue, so a second call sees only what was
        // started after it.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebView.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void showsTheActiveNotificationAndOpensItsLink() {
        notif = Host.read("notif");
        setNotif("activo", "https://forum.example/anuncios");
        Notificaciones screen = open(new Intent(app, Notificaciones.class));
        // The expected title is titulo1 and titulo2 from setNotif joined by one space.
        assertEquals("Nueva temporada", text(screen, R.id.titulo));
        assertEquals("Redacción", text(screen, R.id.textViewDes));
        assertEquals("02/03/2024", text(screen, R.id.textViewFech));

        Host.tap(screen.findViewById(R.id.item));
        Intent link = web();
        assertEquals("Nueva temporada", link.getStringExtra("titulo"));
        assertEquals("https://forum.example/anuncios", link.getStringExtra("link"));

        // The t_twit menu item also opens WebView, with a fixed profile link in place of the
        // notification's link.
        shadowOf(screen).clickMenuItem(R.id.t_twit);
        assertEquals("https://twitter.com/example_app", web().getStringExtra("link"));
    }

    /** Not active, or no notification at all: the empty message; from a notification's extras: those, a "-" link opens nothing, and Up goes to Main. */
    @Test
    public void inactiveNotificationOrExtras() {
        notif = Host.read("notif");
        setNotif("inactivo", "https://forum.example/anuncios");
        Notificaciones screen = open(new Intent(app, Notificaciones.class));
        // With estado set to anything but active, the title shows m_notif_no, and the author view
        // is INVISIBLE, so it still keeps its space in the layout.
        assertEquals(screen.getString(R.string.m_notif_no), text(screen, R.id.titulo));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.textViewDes).getVisibility());
        // Removing the node covers the case with no notification at all, which must show the same
        // empty message.
        FirebaseDatabase.getInstance().getReference().child("notif").removeValue();
        assertEquals(screen.getString(R.string.m_notif_no), text(open(new Intent(app, Notificaciones.class)), R.id.titulo));

        Intent push = new Intent(app, Notificaciones.class).putExtra("titulo", "Aviso del equipo").putExtra("imagen", "-")
                .putExtra("link", "-").putExtra("autor", "Equipo").putExtra("fecha", "05/05/2024");
        screen = open(push);
        // With imagen "-", the image view is absent from the layout altogether, so findViewById
        // returns null instead of a hidden view.
        assertNull(screen.findViewById(R.id.imagen));
        assertEquals("Aviso del equipo", text(screen, R.id.titulo));
        assertEquals("Equipo", text(screen, R.id.textViewDes));
        assertEquals("05/05/2024", text(screen, R.id.textViewFech));
        Host.tap(screen.findViewById(R.id.item));
        // With link "-", tapping the item starts nothing, so the queue is empty and returns null.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up must both start Main and finish this screen.
        assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Writes a whole notification under notif, replacing any value already there; all seven
     * children are set in a single setValue call.
     */
    private static void setNotif(String estado, String link) {
        Map<String, Object> n = new HashMap<>();
        n.put("estado", estado);
        n.put("titulo1", "Nueva");
        n.put("titulo2", "temporada");
        n.put("autor", "Redacción");
        n.put("fecha", "02/03/2024");
        n.put("imagen", "http://img.example/aviso.png");
        n.put("link", link);
        FirebaseDatabase.getInstance().getReference().child("notif").setValue(n);
    }
}
