/*
 * Holds one news item as a fixed value. The constructor takes all seven values in order, and each
 * getter returns one of them unchanged, with no checks, so nulls pass through as given.
 */
package mx.zentarix.playmlite.android.models;

/** A news item. */
public class Noticia {

    private String titulo, resumen, imagen, fecha, autor, link;
    /**
     * An int tag that is stored and returned as given; nothing in this class reads it.
     */
    private int type;

    public Noticia(String titulo, String resumen, String imagen, String fecha, String autor, String link, int type) {
        this.titulo = titulo;
        this.resumen = resumen;
        this.imagen = imagen;
        this.fecha = fecha;
        this.autor = autor;
        this.link = link;
        this.type = type;
    }

    public String getTitulo() { return titulo; }

    public String getResumen() { return resumen; }

    public String getImagen() { return imagen; }

    public String getFecha() { return fecha; }

    public String getAutor() { return autor; }

    public String getLink() { return link; }

    public int getType() { return type; }
}
