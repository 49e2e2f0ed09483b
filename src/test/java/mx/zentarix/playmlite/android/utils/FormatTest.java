/*
 * Builds one catalogue reply in XML, converts it to JSON with XmlToJson and parses it with
 * ObtRecursos.obtFichaHomeJSON. It then runs each of Format's home-section filters on the same
 * four titles, which differ in mark, type and rating, and finally checks that none of the filters
 * changed the list.
 */
package mx.zentarix.playmlite.android.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;
import mx.zentarix.playmlite.android.data.ObtRecursos;
import mx.zentarix.playmlite.android.models.Ficha;

import static org.junit.Assert.assertEquals;

/** The rules the home sections rest on: the marks and types of a catalogue reply, and Format's filters. */
@RunWith(RobolectricTestRunner.class)
public class FormatTest {

    /**
     * Builds one Ficha element. IsSerie is 1 only for type Serie, and a null type leaves Type out
     * (title 3), which the filters then count as a film.
     */
    private static String ficha(String id, String marked, String type, String rating) {
        return "<Ficha><Id>" + id + "</Id><Title>T" + id + "</Title><Poster>http://img.example/" + id + ".png</Poster><IsSerie>"
                + ("Serie".equals(type) ? 1 : 0) + "</IsSerie>" + (type == null ? "" : "<Type>" + type + "</Type>")
                + "<Marked>" + marked + "</Marked><Rating>" + rating + "</Rating></Ficha>";
    }

    private static List<String> ids(List<Ficha> fichas) {
        List<String> ids = new ArrayList<>();
        for (Ficha f : fichas) ids.add(f.getId());
        return ids;
    }

    /** Viewed and followed titles are seen; unrated ones ("-") leave the best rated, which sort as numbers; no Type is a film. */
    @Test
    public void homeSectionsFromACatalogueReply() {
        // Title 1 is a viewed film rated 9.5, 2 a followed series rated 10, 3 a favourite with no
        // type rated "-", and 4 an unmarked documentary rated 7.
        String xml = "<Data><Fichas>" + ficha("1", "view", "Película", "9.5") + ficha("2", "following", "Serie", "10")
                + ficha("3", "favorite", null, "-") + ficha("4", "none", "Documental", "7") + "</Fichas></Data>";
        ArrayList<Ficha> all = new ObtRecursos().obtFichaHomeJSON(new XmlToJson.Builder(xml).build().toJson(), 1);
        assertEquals(Arrays.asList("1", "2"), ids(Format.filtrarVistos(all)));
        // The ratings sort as numbers, 10 then 9.5 then 7, where text order would put "10" last.
        // Title 3 is dropped for its "-" rating.
        assertEquals(Arrays.asList("2", "1", "4"), ids(Format.filtrarPuntuacion(all)));
        assertEquals(Arrays.asList("1", "3"), ids(Format.filtrarPeliculas(all)));
        assertEquals(Arrays.asList("2"), ids(Format.filtrarSeries(all)));
        // The random order is compared only as a set, since the order can differ from run to run.
        assertEquals(new HashSet<>(Arrays.asList("1", "3")), new HashSet<>(ids(Format.filtroAleatorio(Format.filtrarPeliculas(all)))));
        assertEquals("the list given stays as it was", Arrays.asList("1", "2", "3", "4"), ids(all));
    }
}
