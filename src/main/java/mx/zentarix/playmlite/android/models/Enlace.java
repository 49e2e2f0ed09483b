/*
 * Holds one link's data for the link lists: text for the host, language, subtitles, address,
 * author, quality and audio, plus the counts valoracion, likes and dislikes. The constructor sets
 * every field and nothing changes them afterwards.
 */
package mx.zentarix.playmlite.android.models;

/** A link to a title or an episode on a video host. */
public class Enlace {

    private String host, idioma, subtitulos, url, autor, calidad, audio;
    private int valoracion, likes, dislikes;

    /**
     * The three ints come between url and autor, which is not the field order, so callers must
     * follow this parameter order.
     */
    public Enlace(String host, String idioma, String subtitulos, String url, int valoracion,
                  int likes, int dislikes, String autor, String calidad, String audio) {
        this.host = host;
        this.idioma = idioma;
        this.subtitulos = subtitulos;
        this.url = url;
        this.valoracion = valoracion;
        this.likes = likes;
        this.dislikes = dislikes;
        this.autor = autor;
        this.calidad = calidad;
        this.audio = audio;
    }

    public String getHost() { return host; }

    public String getIdioma() { return idioma; }

    public String getSubtitulos() { return subtitulos; }

    public String getUrl() { return url; }

    public int getValoracion() { return valoracion; }

    public int getLikes() { return likes; }

    public int getDislikes() { return dislikes; }

    public String getAutor() { return autor; }

    public String getCalidad() { return calidad; }

    public String getAudio() { return audio; }
}
