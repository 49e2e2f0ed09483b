/*
 * Starts the Noticia activity with a full set of news extras, then checks the four text views it
 * fills and what each of its three taps launches. The floating button, the image and button3 are
 * tapped one after another. After each tap, the launched intent is taken from the application
 * shadow's queue of started activities, so every tap needs its own getNextStartedActivity call
 * before the next tap. The title and link extras must reach both the share sheet and the WebView
 * intent.
 */
package mx.zentarix.playmlite.android.activities;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: a news item's screen shows its extras, shares its link and opens it in the WebView. */
@RunWith(RobolectricTestRunner.class)
public class NoticiaTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheNewsSharesAndReadsMore() {
        // Every extra gets a distinct value so each later check can tell which extra it came from;
        // the link is expected in both the share text and the WebView intent.
        Intent news = new Intent(app, Noticia.class).putExtra("titulo", "Estrenos de marzo").putExtra("resumen", "Lo nuevo del mes")
                .putExtra("fecha", "01/03/2024").putExtra("imagen", "http://img.example/marzo.png").putExtra("autor", "Redacción")
                .putExtra("link", "https://forum.example/noticias/marzo");
        Noticia screen = Robolectric.buildActivity(Noticia.class, news).setup().get();
        assertEquals("Estrenos de marzo", text(screen, R.id.mTitulo));
        // The expected description begins with a space, so the screen shows the summary extra
        // after a leading space; dropping that space fails this check.
        assertEquals(" Lo nuevo del mes", text(screen, R.id.mDesc));
        assertEquals("01/03/2024", text(screen, R.id.mFecha));
        assertEquals("Redacción", text(screen, R.id.mAutor));

        Host.tap(screen.findViewById(R.id.fab));
        // getNextStartedActivity also removes the intent from the queue, so the next tap's check
        // sees only the intent from that tap.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT, so the send action and the
        // text are read from that inner intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://forum.example/noticias/marzo", share.getStringExtra(Intent.EXTRA_TEXT));

        Host.tap(screen.findViewById(R.id.mImagen));
        Intent image = shadowOf(app).getNextStartedActivity();
        assertEquals("http://img.example/marzo.png", image.getDataString());
        assertEquals("image/*", image.getType());

        Host.tap(screen.findViewById(R.id.button3));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebView.class.getName(), web.getComponent().getClassName());
        assertEquals("Estrenos de marzo", web.getStringExtra("titulo"));
        assertEquals("https://forum.example/noticias/marzo", web.getStringExtra("link"));
    }

    private static String text(Noticia screen, int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
