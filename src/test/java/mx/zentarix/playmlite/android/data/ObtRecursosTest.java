/*
 * Feeds ObtRecursos's parsers JSON built from XML with XmlToJson. The XML is either a catalogue
 * reply fetched through Host.http with the logged-in user's apikey and sid, or a small document
 * built in the test. seasons() and season() compose season blocks so the season-count rules can be
 * tried with chosen counts, and idsAndSeasons flattens a parsed list to "season:id" strings. Each
 * test first checks a well-formed reply field by field, then malformed input. Some parsers return
 * null for malformed input and others return an empty list, and the tests pin down which.
 */
package mx.zentarix.playmlite.android.data;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;
import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.models.Capitulo;
import mx.zentarix.playmlite.android.models.Enlace;
import mx.zentarix.playmlite.android.models.Ficha;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The catalogue's replies, turned to JSON as the screens do, read by the parsers the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ObtRecursosTest {

    /**
     * The application context whose shared prefs hold the session keys read by reply().
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * A single parser instance is used by every test. Every call passes 1 as its second argument.
     */
    private final ObtRecursos recursos = new ObtRecursos();

    /** The stand-in's reply to a catalogue call (any host the app does not name is the catalogue), as JSON. */
    private JSONObject reply(String query) throws Exception {
        // Reads the apikey and sid from prefs, so each test logs in before calling it. The query
        // must already contain a "?" because the keys are appended with "&".
        return json(Host.http("http://localhost/" + query + "&apikey=" + Widget.getDataPref(ctx, "ccc") + "&sid=" + Widget.getDataPref(ctx, "sid"), null));
    }

    private static JSONObject json(String xml) {
        // XmlToJson turns repeated sibling elements into a JSON array and a lone element into an
        // object, which is why one-item and many-item replies are tested separately.
        return new XmlToJson.Builder(xml).build().toJson();
    }

    private static String seasons(String count, String seasons) {
        // The season count sits in Info/Seasons, apart from the top-level Seasons blocks, so a
        // test can make the two disagree.
        return "<Data><Info><Seasons>" + count + "</Seasons></Info><Seasons>" + seasons + "</Seasons></Data>";
    }

    private static String season(String... ids) {
        // Each episode gets a Num equal to its 1-based position and a Name of "E" plus its id. For
        // ids "11","12" this gives Num 1 and 2.
        StringBuilder sb = new StringBuilder("<Season><Episodes>");
        for (int i = 0; i < ids.length; i++) {
            sb.append("<Episode><Id>").append(ids[i]).append("</Id><Name>E").append(ids[i]).append("</Name><Num>").append(i + 1)
                    .append("</Num><Date>2020-01-01</Date><Viewed>no</Viewed></Episode>");
        }
        return sb.append("</Episodes></Season>").toString();
    }

    private static List<String> idsAndSeasons(ArrayList<Capitulo> list) {
        List<String> out = new ArrayList<>();
        // Joining season and id into one string checks the order and the season numbering with a
        // single list comparison.
        for (Capitulo c : list) out.add(c.getTempCap() + ":" + c.getIdCap());
        return out;
    }

    @Test
    public void catalogueCardsCarryKindRatingAndTheUsersMarks() throws Exception {
        Host.login("lucia", "faro2018");
        // The limit asks for up to 100 cards, and the catalogue reply holds 10.
        ArrayList<Ficha> cards = recursos.obtFichaHomeJSON(reply("catalogo.php?limit=100"), 1);
        assertEquals(10, cards.size());
        assertEquals("2002", cards.get(0).getId());  // the newest first
        Ficha faro = null, tren = null;
        for (Ficha f : cards) {
            if (f.getId().equals("2001")) faro = f;
            if (f.getId().equals("1001")) tren = f;
        }
        assertTrue(faro.getSerie());
        assertTrue(faro.getVisto());  // following counts as seen
        assertEquals("following", faro.getMarcado());
        assertFalse(tren.getSerie());
        assertFalse(tren.getVisto());
        assertEquals("favorite", tren.getMarcado());
        assertEquals("7.4", tren.getPuntuacion());
        assertEquals("Película", tren.getTipo());
        // an Id "null" or a card without its rating give no list
        String card = "<Ficha><Id>%s</Id><Title>T</Title><Poster>p</Poster><IsSerie>0</IsSerie><Marked>none</Marked><Rating>5</Rating></Ficha>";
        // A single card whose Id is the text "null" makes the whole result null, not just that
        // card dropped.
        assertNull(recursos.obtFichaHomeJSON(json("<Data><Fichas>" + String.format(card, "1") + String.format(card, "null") + "</Fichas></Data>"), 1));
        // Removing the Rating from the second card also nulls the whole list, even though the
        // first card is complete.
        assertNull(recursos.obtFichaHomeJSON(json("<Data><Fichas>" + String.format(card, "1") + String.format(card, "2").replace("<Rating>5</Rating>", "") + "</Fichas></Data>"), 1));
        // without Type a card is a film
        assertEquals("Película", recursos.obtFichaHomeJSON(json("<Data><Fichas>" + String.format(card, "1") + String.format(card, "2") + "</Fichas></Data>"), 1).get(1).getTipo());
    }

    @Test
    public void titlePageInformationOfAFilmAndOfASeries() throws Exception {
        Host.login("marcos", "marea77");
        // obtFichaInfoJSON returns a list even for one title page, and the information is its
        // first element.
        Ficha film = recursos.obtFichaInfoJSON(reply("ficha.php?f=1001"), 1).get(0);
        assertFalse(film.getSerie());
        assertEquals("Inés Varela", film.getCreador());
        assertEquals("Tomás Gil, Clara Sanz, Luis Ortega, Ana Belmonte", film.getActores());  // four names at most
        assertEquals(112, film.getDuracion());
        assertEquals("http://img.example/cover/1001.png", film.getFondo());
        Ficha series = recursos.obtFichaInfoJSON(reply("ficha.php?f=2002"), 1).get(0);
        assertTrue(series.getSerie());
        assertTrue(series.getEmision());
        assertEquals("2", series.getTemporadas());
        assertEquals("Rocío Medina", series.getCreador());
        // a series whose directing group comes after the cast: that group's first person
        String crew = "<Data><Info><Title>T</Title><Cover>c</Cover><Type>Serie</Type><IsSerie>1</IsSerie><Status>ended</Status><Seasons>1</Seasons>"
                + "<Year>1</Year><Duration>40</Duration><Country>c</Country><Sinopsis>s</Sinopsis><Crew>"
                + "<Item><GroupName>Reparto</GroupName><Persons><Item><Name>Ana Gil</Name><As>Eva</As></Item><Item><Name>Leo Paz</Name><As>Juan</As></Item></Persons></Item>"
                + "<Item><GroupName>Dirección</GroupName><Persons><Item><Name>Rocío Medina</Name><As>Creador</As></Item>"
                + "<Item><Name>Iván Sáez</Name><As>Productor</As></Item></Persons></Item></Crew></Info></Data>";
        assertEquals("Rocío Medina", recursos.obtFichaInfoJSON(json(crew), 1).get(0).getCreador());
        // The original title is read by its own getter from the same kind of reply.
        assertEquals("Borderland", recursos.getOriginalTitle(reply("ficha.php?f=2002")));
        // a page without a whole-number duration gives no information
        assertTrue(recursos.obtFichaInfoJSON(json("<Data><Info><Title>T</Title><Cover>c</Cover><Type>Película</Type><IsSerie>0</IsSerie><Year>1</Year>"
                + "<Duration>?</Duration><Country>c</Country><Sinopsis>s</Sinopsis></Info></Data>"), 1).isEmpty());
        // An error reply gives null rather than an empty string.
        assertNull(recursos.getOriginalTitle(json("<Data><Error>x</Error></Data>")));
    }

    @Test
    public void seasonsFollowTheSeasonCountAndFallBackStepByStep() throws Exception {
        Host.login("lucia", "faro2018");
        // Series 2001 gives two seasons of three episodes each, numbered 1 and 2.
        ArrayList<Capitulo> faro = recursos.obtFichaSeasonsJSON(reply("ficha.php?f=2001"), 1);
        assertEquals(List.of("1:50011", "1:50012", "1:50013", "2:50021", "2:50022", "2:50023"), idsAndSeasons(faro));
        // Viewed is kept per episode: the first is seen and the second is not.
        assertTrue(faro.get(0).getVisto());
        assertFalse(faro.get(1).getVisto());
        // more seasons than counted: the first block (specials) is left out, a one-episode season is kept
        assertEquals(List.of("1:11", "1:12", "2:21"), idsAndSeasons(recursos.obtFichaSeasonsJSON(json(seasons("2", season("01", "02") + season("11", "12") + season("21"))), 1)));
        // as many as counted but the last has one episode: the last season is dropped
        assertEquals(List.of("1:11", "1:12"), idsAndSeasons(recursos.obtFichaSeasonsJSON(json(seasons("2", season("11", "12") + season("21"))), 1)));
        // one season: season 1
        assertEquals(List.of("1:11", "1:12"), idsAndSeasons(recursos.obtFichaSeasonsJSON(json(seasons("3", season("11", "12"))), 1)));
        // Info alone, with no Seasons blocks, gives null rather than an empty list.
        assertNull(recursos.obtFichaSeasonsJSON(json("<Data><Info><Seasons>1</Seasons></Info></Data>"), 1));
    }

    @Test
    public void linksAreReadFromOneOrManyItemsAndAFailureGivesNone() throws Exception {
        Host.login("marcos", "marea77");
        ArrayList<Enlace> film = recursos.obtEnlacesJSON(reply("c_enlaces_n.php?ficha=1001&cid=0"), 1);
        // The reply for film 1001 holds eight links, and the first one's fields are checked one by
        // one.
        assertEquals(8, film.size());
        Enlace first = film.get(0);
        assertEquals("streamcloud", first.getHost());
        assertEquals("Castellano", first.getIdioma());
        assertEquals(5, first.getValoracion());
        assertEquals(14, first.getLikes());
        assertEquals("lucia", first.getAutor());
        assertEquals("http://streamcloud.eu/sc1001a/el_ultimo_tren.html", first.getUrl());
        // A single Item becomes a JSON object rather than an array, yet it still yields a
        // one-element list.
        ArrayList<Enlace> one = recursos.obtEnlacesJSON(reply("c_enlaces_n.php?ficha=2002&cid=50202"), 1);
        assertEquals(1, one.size());
        assertEquals("Español", one.get(0).getSubtitulos());
        // A title with no links gives an empty list, not null.
        assertTrue(recursos.obtEnlacesJSON(reply("c_enlaces_n.php?ficha=1004&cid=0"), 1).isEmpty());
        String item = "<Item><Host>vidoza</Host><Lang>Castellano</Lang><Subtitles>No</Subtitles><Rating>%s</Rating><Likes>1</Likes><Dislikes>0</Dislikes>"
                + "<Url>u</Url><QualityA>HD</QualityA><added_name>a</added_name><Quality>HD</Quality></Item>";
        // A Rating that is not a whole number in the second item empties the whole list, even
        // though the first item is valid.
        assertTrue(recursos.obtEnlacesJSON(json("<Data><Online>" + String.format(item, "4") + String.format(item, "bueno") + "</Online></Data>"), 1).isEmpty());
        assertTrue(recursos.obtEnlacesJSON(json("<Data><Error>x</Error></Data>"), 1).isEmpty());
        // the next episode's title for the player
        assertEquals("Contrabando", recursos.obtCapInfoJSON(reply("c_info_c.php?c_id=50102"), 1).get(0).getTitCap());
        // A Season that is not a number makes the whole result null.
        assertNull(recursos.obtCapInfoJSON(json("<Data><Title>T</Title><Viewed>no</Viewed><Season>uno</Season><Episode>2</Episode></Data>"), 1));
    }
}
