/*
 * Checks that each host resolver turns a host link into a media URL, and that a removed file gives
 * none. Page resolvers are called with a host URL after Host.standIn and return the URL directly.
 * A NanoHTTPD server on a free port serves one gamovideo page built for the test. WebView
 * resolvers load into a shadow WebView, where render() plays the browser's part: it raises a
 * request per media element and then reports the page finished. The URL those resolvers find is
 * read back from the respurl pref.
 */
package mx.zentarix.playmlite.android.servers;

import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.iki.elonen.NanoHTTPD;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.httptools.CustomJavascriptInterface;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each host's resolver turns the host's page into the media URL (job 12). */
@RunWith(RobolectricTestRunner.class)
public class ResolversTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void pageResolversReadTheMediaUrlFromEachHostsPage() throws Exception {
        Host.standIn();
        // The wait dialog needs a set-up activity. It is handed to the resolver, which dismisses
        // it once the answer is known.
        MyProgressDialog wait = new MyProgressDialog(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), R.mipmap.ic_launcher);
        assertEquals("http://streamcloud.eu/media/sc1003a/video.mp4", StreamCloud.getFasterStreamCloudUrl("http://streamcloud.eu/sc1003a/marea_alta.html", wait, false));
        assertFalse("the wait dialog goes with the answer", wait.isShowing());
        assertEquals("http://streamcloud.eu/media/sc1003a/video.mp4", StreamCloudV2.newStreamcloudGetter("http://streamcloud.eu/embed-sc1003a.html", null));
        assertEquals("http://vidoza.net/media/vz1003a/video.mp4", Vidoza.getFasterLink(null, "https://vidoza.net/vz1003a.html"));
        // an embed link with its size, or without, is brought back to the file's page
        assertEquals("http://gamovideo.com/media/gv1003a/v.mp4", GamoVideo.getFasterLink(null, "http://gamovideo.com/embed-gv1003a-640x360.html"));
        // An embed link without the size part gives the same media URL.
        assertEquals("http://gamovideo.com/media/gv1003a/v.mp4", GamoVideo.getFasterLink(null, "http://gamovideo.com/embed-gv1003a.html"));
        assertEquals("http://www.nowvideo.sx/media/nv1006a/video.mp4", NowVideo.getFasterLink(null, "http://www.nowvideo.sx/video/nv1006a"));
    }

    /** A gamovideo page whose player script, with a file not named v.mp4, is followed by other scripts: that file is the media. */
    @Test
    public void gamovideoKeepsTheFileOfAPlayerScriptFollowedByOthers() throws Exception {
        String media = "http://gamovideo.com/media/gv1003a/480.mp4";
        // Port 0 lets the system choose a free port, which getListeningPort reports back.
        NanoHTTPD host = new NanoHTTPD("localhost", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // The file value sits inside the first script, and a second, unrelated script
                // follows it.
                return newFixedLengthResponse("<html><body><script type=\"text/javascript\">jwplayer(\"vplayer\").setup({width: 640, height: 360, file: \""
                        + media + "\", image: \"http://img.example/cover/1003.png\"});</script><script type=\"text/javascript\">var visits = 1;</script></body></html>");
            }
        };
        // Passing true runs the server on a daemon thread, so it cannot keep the JVM alive.
        host.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        try {
            assertEquals(media, GamoVideo.getFasterLink(null, "http://localhost:" + host.getListeningPort() + "/gv1003a"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aRemovedFileGivesNoMediaUrl() throws Exception {
        Host.standIn();
        String sc = StreamCloud.getFasterStreamCloudUrl("http://streamcloud.eu/gone01/x.html", null, false);
        // StreamCloud may return null or an empty string for a removed file. The other resolvers
        // return null.
        assertTrue(sc == null || sc.isEmpty());
        assertNull(StreamCloudV2.newStreamcloudGetter("http://streamcloud.eu/gone01/x.html", null));
        assertNull(Vidoza.getFasterLink(null, "https://vidoza.net/gone01.html"));
        assertNull(GamoVideo.getFasterLink(null, "http://gamovideo.com/gone01"));
        assertNull(NowVideo.getFasterLink(null, "http://www.nowvideo.sx/video/gone01"));
    }

    /** Does what the WebView would: loads the page, asks the client about each media request the page makes, then says it finished. */
    private static void render(WebView view, String tag) throws Exception {
        ShadowWebView shadow = shadowOf(view);
        // The URL the resolver loaded last is the page to render.
        String url = shadow.getLastLoadedUrl();
        // The page is fetched with Host.http and parsed with its own URL as the base, so abs:src
        // turns relative sources into absolute URLs.
        Document page = Jsoup.parse(Host.http(url, null), url);
        WebViewClient client = shadow.getWebViewClient();
        for (String src : page.select(tag).eachAttr("abs:src")) {
            // Each matching element's absolute src is offered to the client once, in document
            // order. The client's return value is not used.
            client.shouldInterceptRequest(view, request(src));
        }
        // onPageFinished comes after all the requests, as a real WebView would report it.
        client.onPageFinished(view, url);
    }

    private static WebResourceRequest request(String url) {
        // Only the URL carries data. The request is a GET that is not for the main frame, not a
        // redirect, has no gesture and has no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void webViewResolversHandTheStreamBackInRespurl() throws Exception {
        Host.login("marcos", "marea77");
        StreamAngo streamango = new StreamAngo("https://streamango.com/embed/sg1006a/noche_de_lobos.mp4", ctx);
        // The resolver rewrites the embed link to the /f/ form before loading it.
        assertEquals("https://streamango.com/f/sg1006a/noche_de_lobos.mp4", shadowOf(streamango.webView).getLastLoadedUrl());
        render(streamango.webView, "video");
        // The request for the video element's source is where the stream URL is caught and stored
        // in respurl.
        assertTrue(Widget.getDataPref(ctx, "respurl").startsWith("https://streamango.com/v/d/sg1006a~"));

        RapidVideo rapidvideo = new RapidVideo("https://www.rapidvideo.com/v/rv1006a", ctx);
        render(rapidvideo.webView, "source");
        assertEquals("http://www.rapidvideo.com/media/rv1006a/video.mp4", Widget.getDataPref(ctx, "respurl"));

        OpenLoad openload = new OpenLoad("https://openload.co/f/ol1006a/night_of_wolves.mp4", ctx, null, false);
        // mWebview is private, so the test reaches it by reflection.
        Field field = OpenLoad.class.getDeclaredField("mWebview");
        field.setAccessible(true);
        WebView view = (WebView) field.get(openload);
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals("https://openload.co/embed/ol1006a/night_of_wolves.mp4", url);
        // Finishing the page makes the client load a javascript: URL that calls the "android"
        // interface.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:window.android.findUrlFromOpenload("));
        CustomJavascriptInterface page = (CustomJavascriptInterface) shadowOf(view).getJavascriptInterface("android");
        // The test makes that interface call itself, passing the embed page's HTML as the script
        // would.
        page.findUrlFromOpenload(Jsoup.parse(Host.http(url, null)).outerHtml());
        assertTrue(Widget.getDataPref(ctx, "respurl").startsWith("https://www.openload.co/stream/ol1006a~"));
        // A page without a stream sets respurl to an empty string.
        page.findUrlFromOpenload("<html><body><p>File not found</p></body></html>");
        assertEquals("", Widget.getDataPref(ctx, "respurl"));
    }
}
