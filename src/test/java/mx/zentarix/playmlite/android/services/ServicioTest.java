/*
 * Robolectric tests of Servicio, the web server on port 8080 that a browser on another device
 * polls. The Wi-Fi address is first pointed at loopback so page() can reach the server over real
 * HTTP. The service is then started either through Inicio's menu or directly, and each test reads
 * what it serves as links are sent from ListaEnlaces cards or as shared preferences change. The
 * web field holds the running service so the @After step can destroy it and idle the main looper
 * past the close delay, which frees the port before the next test runs.
 */
package mx.zentarix.playmlite.android.services;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.activities.Inicio;
import mx.zentarix.playmlite.android.activities.ListaEnlaces;
import mx.zentarix.playmlite.android.activities.MoviePlayer;
import mx.zentarix.playmlite.android.utils.HTML;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the local web player on port 8080 (Servicio) shows the video sent from a link card, and the home page after "TERMINAR". */
@RunWith(RobolectricTestRunner.class)
public class ServicioTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Servicio> web;

    /** Points the device's Wi-Fi address at this machine, as a setting of the device. */
    public static void wifiOnThisMachine() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** What a browser on another device gets from the local web player. */
    public static String page() throws Exception {
        // A new Servicio is built only to ask for the device address, and the port is fixed at
        // 8080. wifiOnThisMachine must therefore run first, so that the URL points at this
        // machine.
        return Host.http("http://" + new Servicio(RuntimeEnvironment.getApplication()).getDeviceIp() + ":8080", null);
    }

    @After
    public void webPlayerOff() {
        if (web != null) {
            web.destroy();
            // The 6-second idle lets the server pass its close delay. The last test shows that
            // right after destroy the close page is still served, and that the port is free only
            // after this idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
    }

    /** Inicio's menu toggle, then the service that the system starts for it. */
    private void webPlayerOn() {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        shadowOf(inicio).clickMenuItem(R.id.i_web);
        // The menu click only asks the system to start the service. Robolectric records that
        // intent, and the service is created here from it so that it runs with what Inicio sent.
        web = Robolectric.buildService(Servicio.class, shadowOf(app).getNextStartedService()).create();
        assertEquals(inicio.getString(R.string.web_on, "http://127.0.0.1:8080"), ShadowToast.getTextOfLatestToast());
    }

    /** The link list of film 1003 as its page opens it, and the card of the given host as the list binds it. */
    private View filmLinkCard(String host) {
        // These are the extras ListaEnlaces reads for a film. serieid 1003 selects the film's
        // links, and serietit is the title that the video page must show later (asserted as Marea
        // alta).
        Intent intent = new Intent(app, ListaEnlaces.class).putExtra("titulo", "").putExtra("index", "").putExtra("temporada", "")
                .putStringArrayListExtra("capitulos", new ArrayList<>()).putExtra("puntuacion", "6.8")
                .putExtra("poster", "http://img.example/poster/1003.png").putExtra("fondo", "http://img.example/cover/1003.png")
                .putExtra("serieid", "1003").putExtra("serietit", "Marea alta").putExtra("episodios", "0").putExtra("capitulo", "0");
        Activity list = Robolectric.buildActivity(ListaEnlaces.class, intent).setup().get();
        RecyclerView cards = list.findViewById(R.id.recycler_enlaces);
        // The adapter appears only once the links have been loaded, so the test polls for it for
        // up to 30 s.
        assertTrue(Host.until(() -> cards.getAdapter() != null, 30000));
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            // Cards are created and bound one by one through the adapter, with view type 1, rather
            // than laid out. textView5 of card i is compared with the host, and the first match
            // wins.
            RecyclerView.ViewHolder holder = cards.getAdapter().createViewHolder(cards, 1);
            cards.getAdapter().bindViewHolder(holder, i);
            if (((TextView) holder.itemView.findViewById(R.id.textView5)).getText().toString().equals(host)) return holder.itemView;
        }
        throw new AssertionError("no " + host + " link");
    }

    @Test
    public void linkSentFromTheListPlaysOnTheWebPlayerUntilTerminar() throws Exception {
        Host.login("marcos", "marea77");
        wifiOnThisMachine();
        webPlayerOn();
        // Before any link is sent, the server serves the home page.
        assertHome(page());

        filmLinkCard("Vidoza").performClick();
        // Clicking the card opens the send prompt, and its done button sends the link to the web
        // player.
        assertTrue(Host.until(() -> Host.dialog() != null && Host.dialog().findViewById(R.id.custom_dialog_btn_done) != null, 30000));
        Host.tap(Host.dialog().findViewById(R.id.custom_dialog_btn_done));
        String video = page();
        // The video page must carry the Vidoza file URL resolved for film 1003, the title, and a
        // check for the home page's title. That check lets a browser already showing the video
        // reload when the player is ended.
        assertTrue(video.startsWith(HTML.getHeaderVideo()));
        assertTrue(video.contains("<source src=\"http://vidoza.net/media/vz1003a/video.mp4\""));
        assertTrue(video.contains(">Marea alta</span>"));
        assertTrue("a browser showing the video page reloads into the home page", video.contains("=== \"" + title(HTML.getHeaderHome()) + "\""));

        // The dialog still up is the player's, and its negative button returns the server to the
        // home page.
        Host.tap(((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertHome(page());
    }

    /** "Play here" in the prompt starts the film player; with "don't ask again" ticked, the next link plays here without asking. */
    @Test
    public void promptPlaysHereAndCanBeForgotten() throws Exception {
        Host.login("marcos", "marea77");
        wifiOnThisMachine();
        // Here the service is created directly, without Inicio's toggle.
        web = Robolectric.buildService(Servicio.class).create();
        filmLinkCard("Vidoza").performClick();
        assertTrue(Host.until(() -> Host.dialog() != null && Host.dialog().findViewById(R.id.custom_dialog_btn_cancel) != null, 30000));
        // Ticking forget stores serverforget as "forget" (checked below), and the second link then
        // plays without the prompt.
        Host.dialog().findViewById(R.id.custom_dialog_btn_forget).performClick();
        // Cancel is the play-here choice. It starts MoviePlayer with the resolved file URL as the
        // link extra.
        Host.tap(Host.dialog().findViewById(R.id.custom_dialog_btn_cancel));
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(MoviePlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("http://vidoza.net/media/vz1003a/video.mp4", player.getStringExtra("link"));
        assertEquals("forget", Widget.getDataPref(app, "serverforget"));

        filmLinkCard("Streamcloud").performClick();
        // No prompt appears this time, so the test only waits for the next started activity.
        assertTrue(Host.until(() -> shadowOf(app).peekNextStartedActivity() != null, 30000));
        assertEquals("http://streamcloud.eu/media/sc1003a/video.mp4", shadowOf(app).getNextStartedActivity().getStringExtra("link"));
        // Nothing was sent to the web player, so it still serves home.
        assertTrue(page().startsWith(HTML.getHeaderHome()));
    }

    /** Only "update" in "webserver" serves "serverhtml", each time (the flag is cleared); stopping serves the close page, then frees the port. */
    @Test
    public void servesTheStoredPageOnEachUpdateAndClosesWhenStopped() throws Exception {
        wifiOnThisMachine();
        web = Robolectric.buildService(Servicio.class).create();
        assertTrue(Servicio.isEncendido());
        Widget.putDataPref(app, "serverhtml", "<p>uno</p>");
        // A stored page alone is not served. Without the update flag in webserver, the home page
        // stays.
        assertTrue(page().startsWith(HTML.getHeaderHome()));
        Widget.putDataPref(app, "webserver", "update");
        // The flag makes the next request return serverhtml verbatim. The server then resets the
        // flag to an empty string, so the second page needs the flag set again.
        assertEquals("<p>uno</p>", page());
        assertEquals("", Widget.getDataPref(app, "webserver"));
        Widget.putDataPref(app, "serverhtml", "<p>dos</p>");
        Widget.putDataPref(app, "webserver", "update");
        assertEquals("<p>dos</p>", page());

        web.destroy();
        // Cleared so that the @After step doesn't destroy the service a second time.
        web = null;
        assertFalse(Servicio.isEncendido());
        // Right after destroy the port still answers with the close page, and a new update flag is
        // ignored.
        assertEquals(HTML.getCloseSource(), page());
        Widget.putDataPref(app, "webserver", "update");
        assertEquals(HTML.getCloseSource(), page());
        // Past the close delay the server is gone, so the connection must fail with an
        // IOException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        try {
            page();
            throw new AssertionError("port 8080 still open");
        } catch (IOException expected) {
        }
    }

    /** The home page, which a browser reloads when a video is sent or the player closes (the titles it polls for). */
    private static void assertHome(String page) {
        // The home page polls the loopback address with XMLHttpRequest and compares the reply's
        // title with the video and close pages' titles, so it must embed both titles and that
        // address.
        assertTrue(page.startsWith(HTML.getHeaderHome()));
        assertTrue(page.contains("=== \"" + title(HTML.getHeaderVideo()) + "\""));
        assertTrue(page.contains("=== \"" + title(HTML.getCloseSource()) + "\""));
        assertTrue(page.contains("xmlhttp.open(\"GET\", \"http://127.0.0.1:8080\""));
    }

    private static String title(String html) {
        // Takes the text of the first <title> element. The assertion fails if the HTML has no
        // title.
        Matcher m = Pattern.compile("<title>([^<]*)</title>").matcher(html);
        assertTrue(m.find());
        return m.group(1);
    }
}
