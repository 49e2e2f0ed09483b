/*
 * Checks the link rules apart from any screen. Utils.getStreamHost maps a URL to a resolver name,
 * and Format.filtrarHost and orderLinksByLang trim and reorder a list by the lang preference.
 * MultiViewTypeAdapter's private getMejorEnlace, reached by reflection, picks the quick-play link
 * by the defserver preference. Preferences written with Widget.putDataPref are read back by the
 * code under test, so each one is set just before the call it affects.
 */
package mx.zentarix.playmlite.android.utils;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mx.zentarix.playmlite.android.models.Enlace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** How a link is picked, listed and resolved: the rules under quick play, the link list and playing a link. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds an Enlace where only the host, language, URL and rating vary and every other field is
     * fixed.
     */
    private static Enlace link(String host, String lang, int rating, String url) {
        return new Enlace(host, lang, "No", url, rating, 0, 0, "a", "HD", "HD");
    }

    private static List<String> urls(List<Enlace> links) {
        List<String> out = new ArrayList<>();
        for (Enlace e : links) out.add(e.getUrl());
        return out;
    }

    @Test
    public void theResolverIsChosenByTheHostNameInTheLink() {
        // Matching ignores case (NowVideo) and knows aliases such as oload for openload.
        assertEquals("streamcloud", Utils.getStreamHost("http://streamcloud.eu/sc1/x.html"));
        assertEquals("nowvideo", Utils.getStreamHost("http://www.NowVideo.sx/video/nv1"));
        assertEquals("openload", Utils.getStreamHost("https://oload.tv/f/ol1"));
        assertEquals("gamovideo", Utils.getStreamHost("http://gamovideo.com/embed-gv1-640x360.html"));
        // An unknown host or a null URL gives an empty string, not null.
        assertEquals("", Utils.getStreamHost("http://unknown.example/v/1"));
        assertEquals("", Utils.getStreamHost(null));
    }

    @Test
    public void theListKeepsSupportedHostsAndPutsTheChosenLanguageFirst() {
        ArrayList<Enlace> links = new ArrayList<>(Arrays.asList(link("streamcloud", "Castellano", 1, "a"), link("Vidoza", "Inglés", 1, "b"),
                link("unknownhost", "Inglés", 1, "c"), link("gamovideo", "Inglés", 1, "d"), link("openload", "Castellano", 1, "e")));
        // unknownhost is dropped, and Vidoza passes despite its capital, so the host comparison
        // ignores case. Order is kept: a, b, d, e.
        ArrayList<Enlace> supported = Format.filtrarHost(links, new String[]{"streamcloud", "vidoza", "gamovideo", "openload"});
        assertEquals(Arrays.asList("a", "b", "d", "e"), urls(supported));
        Widget.putDataPref(ctx, "lang", "Inglés");
        // Links in the chosen language move to the front in their order and the rest follow in
        // theirs, giving b, d, then a, e.
        assertEquals(Arrays.asList("b", "d", "a", "e"), urls(Format.orderLinksByLang(ctx, supported)));
        Widget.putDataPref(ctx, "lang", "Español latino");
        // With a language that no link has, the list stays as it was.
        assertEquals(Arrays.asList("a", "b", "d", "e"), urls(Format.orderLinksByLang(ctx, supported)));
    }

    @Test
    public void theBestLinkIsTheFirstTopRatedOneInTheLanguageOnTheDefaultHost() throws Exception {
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MultiViewTypeAdapter adapter = new MultiViewTypeAdapter(new ArrayList<>(), screen, null, false, null, null, false, false);
        // The method is private, hence reflection. It returns the winning link's URL, or null.
        Method best = MultiViewTypeAdapter.class.getDeclaredMethod("getMejorEnlace", ArrayList.class, String.class);
        best.setAccessible(true);
        Widget.putDataPref(ctx, "defserver", "vidoza");
        ArrayList<Enlace> links = new ArrayList<>(Arrays.asList(link("vidoza", "Castellano", 3, "low"), link("vidoza", "Inglés", 5, "other language"),
                link("gamovideo", "Castellano", 5, "other host"), link("vidoza", "Castellano", 4, "top"), link("vidoza", "Castellano", 4, "top too")));
        // Only vidoza links in Castellano compete. "top" and "top too" tie at rating 4 and the
        // first in the list wins, while "low" loses at 3.
        assertEquals("top", best.invoke(adapter, links, "Castellano"));
        assertNull(best.invoke(adapter, links, "Español latino"));
        Widget.putDataPref(ctx, "defserver", "nowvideo");
        // No link on the default host gives null, even though the language matches.
        assertNull(best.invoke(adapter, links, "Castellano"));
    }
}
