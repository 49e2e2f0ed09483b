/*
 * Covers two share paths. In the first, the episode player is built from extras, with the airlink
 * preference holding the page link the link card leaves behind. Its m_share item must create a
 * short link and open a chooser whose text is a title line plus that link, and the test then
 * fetches the link's page. Utils.getEmbedLink is checked directly, along with the toasts for links
 * it cannot share. In the second path, f_share on the link list shares the catalogue's page for
 * the title, for both values of the http preference.
 */
package mx.zentarix.playmlite.android.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.Utils;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the player's short link, created on the short-link site and shared; a title's share text with its link. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The player of episode 1x02 of series 2001 as its link card starts it (not yet playing). */
    private VideoPlayerActivity player() {
        // index 1 with temporada 0 gives the label 1x02 expected below: season 0 + 1, episode 1 +
        // 1, written with two digits.
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("titulo", "Niebla")
                .putExtra("link", "http://streamcloud.eu/media/sc50012a/video.mp4").putExtra("puntuacion", "8.1").putExtra("showAd", "ad")
                .putExtra("poster", "http://img.example/poster/2001.png").putExtra("index", 1).putExtra("temporada", 0)
                .putExtra("serieid", "2001").putExtra("serietit", "Faro del norte").putExtra("serieFondo", "http://img.example/cover/2001.png")
                .putExtra("capitulos", 3).putExtra("episodios", new ArrayList<>(Arrays.asList("50011", "50012", "50013")));
        // The surface callbacks are never run here, so the player is built but not yet playing.
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    /** The text of the share sheet the app opened. */
    private String shared(long maxMs) {
        // The wait peeks, which leaves the intent queued, and the next line then takes it off the
        // queue.
        assertTrue(Host.until(() -> shadowOf(app).peekNextStartedActivity() != null, maxMs));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text is held by the inner intent that the chooser carries in EXTRA_INTENT.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void playerSharesAShortLinkToTheEpisode() throws Exception {
        Host.login("marcos", "marea77");
        Widget.putDataPref(app, "airlink", "http://streamcloud.eu/sc50012a/faro_1x02.html");  // as the link card leaves it
        shadowOf(player()).clickMenuItem(R.id.m_share);
        String text = shared(15000);
        // The text must be exactly the series and episode line, a newline, and a short link whose
        // id is hex digits and dashes; group 1 captures that link for fetching.
        Matcher link = Pattern.compile("^Faro del norte - 1x02\n(https://links\\.example/link/\\?id=[-0-9a-f]+)$").matcher(text);
        assertTrue(text, link.matches());
        // Fetching the short link shows that it leads to a page titled for the episode and
        // embedding the host's embed page rather than the airlink page.
        String page = Host.http(link.group(1), null);
        assertTrue(page.contains("<title>Faro del norte - 1x02</title>"));
        assertTrue(page.contains("src=\"http://streamcloud.eu/embed-sc50012a.html\""));
    }

    /** The short link names the host's embed page; a host without one, or a link not kept for sharing, gets a toast. */
    @Test
    public void shortLinkNeedsAHostWithAnEmbedPage() throws Exception {
        // A /f/ID/name link becomes /embed/ID, and an /embed/ link is returned unchanged.
        assertEquals("https://openload.co/embed/ol50021a", Utils.getEmbedLink("https://openload.co/f/ol50021a/faro_2x01.mp4"));
        assertEquals("https://streamango.com/embed/sg50022a", Utils.getEmbedLink("https://streamango.com/embed/sg50022a"));
        // A page ID.html becomes embed-ID.html, and a size suffix such as -640x360 is dropped from
        // an embed page.
        assertEquals("https://vidoza.net/embed-vz50011a.html", Utils.getEmbedLink("https://vidoza.net/vz50011a.html"));
        assertEquals("http://gamovideo.com/embed-gv50012a.html", Utils.getEmbedLink("http://gamovideo.com/embed-gv50012a-640x360.html"));

        Host.login("marcos", "marea77");
        VideoPlayerActivity player = player();
        Widget.putDataPref(app, "airlink", "http://www.nowvideo.sx/video/nv50021a");
        shadowOf(player).clickMenuItem(R.id.m_share);
        // A link from a host with no embed form gives the p_err toast.
        assertEquals(app.getString(R.string.p_err), ShadowToast.getTextOfLatestToast());
        Widget.putDataPref(app, "airlink", "");
        shadowOf(player).clickMenuItem(R.id.m_share);
        // An empty airlink gives a toast beginning with the unsupported-server message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Servidor no soportado"));
    }

    /** f_share: the catalogue's page of the title, on the scheme the "http" setting chooses. */
    @Test
    public void titleShareCarriesItsLink() throws Exception {
        Host.login("marcos", "marea77");
        // Both settings run in one test: PML1 must give an https link and PML2 an http one.
        for (String setting : new String[]{"PML2", "PML1"}) {
            Widget.putDataPref(app, "http", setting);
            Intent intent = new Intent(app, ListaEnlaces.class).putExtra("titulo", "").putExtra("index", "").putExtra("temporada", "")
                    .putStringArrayListExtra("capitulos", new ArrayList<>()).putExtra("puntuacion", "6.8").putExtra("poster", "")
                    .putExtra("fondo", "").putExtra("serieid", "1003").putExtra("serietit", "Marea alta")
                    .putExtra("episodios", "0").putExtra("capitulo", "0");
            Activity list = Robolectric.buildActivity(ListaEnlaces.class, intent).setup().get();
            shadowOf(list).clickMenuItem(R.id.f_share);
            // The title share is expected within 1000 ms, against 15000 ms for the player's short
            // link.
            String text = shared(1000);
            // The pattern captures the scheme and host, and the path must be /f followed by the
            // series id.
            Matcher link = Pattern.compile("^(https?://[^/]+)/f1003$").matcher(text);
            assertTrue(text, link.matches());
            assertEquals(setting.equals("PML1"), text.startsWith("https:"));
            // The captured host is queried for the title's page with the stored key and session,
            // to show that the shared host really serves the catalogue.
            String ficha = Host.http(link.group(1) + "/ficha.php?f=1003&apikey=" + Widget.getDataPref(app, "ccc") + "&sid=" + Widget.getDataPref(app, "sid"), null);
            assertTrue("the catalogue's host", ficha.contains("Marea alta"));
        }
    }
}
