/*
 * Carries a catalogue title in one of several shapes: each constructor fills only what its screen
 * needs and leaves the rest null, false or 0. writeToParcel writes the 18 strings, then the three
 * booleans as one array, then the five ints as one array. The private Ficha(Parcel) constructor
 * reads them back in exactly that order, and CREATOR is how Android rebuilds instances from saved
 * state.
 */
package mx.zentarix.playmlite.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One title of the catalogue, as a poster card (type 0), an episode row (type 1) or the title
 * page's data. The fragments keep lists of it in their saved state, hence Parcelable.
 */
public class Ficha implements Parcelable {

    /**
     * Every field appears in both writeToParcel and Ficha(Parcel), so a new field must be added to
     * both at the same position.
     */
    private String id, titulo, poster, fondo, puntuacion, tipo, marcado;
    private boolean serie, visto, emision;
    private String posicion, theDuracion, fecha, temporadas, pais, descripcion, creador, actores;
    private String idCap, titCap, estreno;
    /**
     * In an episode row, temporada and tempCap hold the same season; in the other shapes, tempCap
     * stays 0.
     */
    private int duracion, temporada, capitulo, tempCap, type;

    /** A card of the catalogue, the search or the user's lists. */
    public Ficha(String id, String titulo, String poster, String puntuacion, boolean serie,
                 boolean visto, String tipo, String marcado) {
        // type stays 0 here, the poster-card value from the class comment, and fondo, the time
        // fields and the page fields stay null.
        this.id = id;
        this.titulo = titulo;
        this.titCap = titulo;
        this.poster = poster;
        this.puntuacion = puntuacion;
        this.serie = serie;
        this.visto = visto;
        this.tipo = tipo;
        this.marcado = marcado;
    }

    /** A "continue watching" card: posicion and theDuracion are milliseconds as text. */
    public Ficha(String id, String titulo, String poster, String fondo, String puntuacion,
                 boolean serie, boolean visto, String posicion, String theDuracion, String fecha) {
        // marcado, tipo and the episode fields stay null here; type stays 0.
        this.id = id;
        this.titulo = titulo;
        this.titCap = titulo;
        this.poster = poster;
        this.fondo = fondo;
        this.puntuacion = puntuacion;
        this.serie = serie;
        this.visto = visto;
        this.posicion = posicion;
        this.theDuracion = theDuracion;
        this.fecha = fecha;
    }

    /** The information of a title page. */
    public Ficha(String titulo, String fondo, String tipo, boolean emision, String temporadas,
                 String fecha, int duracion, String pais, String descripcion, boolean serie,
                 String creador, String actores) {
        // id and poster stay null in this shape, so code that reads them must handle a title
        // page's Ficha.
        this.titulo = titulo;
        this.titCap = titulo;
        this.fondo = fondo;
        this.tipo = tipo;
        this.emision = emision;
        this.temporadas = temporadas;
        this.fecha = fecha;
        this.duracion = duracion;
        this.pais = pais;
        this.descripcion = descripcion;
        this.serie = serie;
        this.creador = creador;
        this.actores = actores;
    }

    /** The title a page shows, built from the extras it was opened with. */
    public Ficha(String id, String titulo, String poster, String descripcion, String fecha,
                 String creador, String actores, String puntuacion, String temporadas,
                 boolean emision, int calidad, int type, int temporada, String fondo) {
        this.id = id;
        this.titulo = titulo;
        this.titCap = titulo;
        this.poster = poster;
        this.descripcion = descripcion;
        this.fecha = fecha;
        this.creador = creador;
        this.actores = actores;
        this.puntuacion = puntuacion;
        this.temporadas = temporadas;
        this.emision = emision;
        this.type = type;
        this.temporada = temporada;
        this.fondo = fondo;
    }

    /** An episode row; capitulo is 1-based, id and titulo are the series'. */
    public Ficha(String idCap, String titCap, int capitulo, int type, int progreso, boolean visto,
                 int maximo, int tempCap, String id, String titulo, String fondo, boolean serie,
                 String poster, String puntuacion, String estreno) {
        this.idCap = idCap;
        this.titCap = titCap;
        this.capitulo = capitulo;
        this.type = type;
        this.visto = visto;
        this.tempCap = tempCap;
        // Copying tempCap into temporada lets code that calls getTemporada get the season from an
        // episode row too.
        this.temporada = tempCap;
        this.id = id;
        this.titulo = titulo;
        this.fondo = fondo;
        this.serie = serie;
        this.poster = poster;
        this.puntuacion = puntuacion;
        this.estreno = estreno;
    }

    public String getId() { return id; }

    public String getTitulo() { return titulo; }

    public String getPoster() { return poster; }

    public String getFondo() { return fondo; }

    public String getPuntuacion() { return puntuacion; }

    public boolean getSerie() { return serie; }

    public boolean getVisto() { return visto; }

    public boolean getEmision() { return emision; }

    public String getTipo() { return tipo; }

    public String getMarcado() { return marcado; }

    /**
     * marcado is the only field that can change after construction.
     */
    public void setMarcado(String marcado) { this.marcado = marcado; }

    public String getPosicion() { return posicion; }

    public String getTheDuracion() { return theDuracion; }

    public String getFecha() { return fecha; }

    public String getTemporadas() { return temporadas; }

    public int getDuracion() { return duracion; }

    public String getPais() { return pais; }

    public String getDescripcion() { return descripcion; }

    public String getCreador() { return creador; }

    public String getActores() { return actores; }

    public int getTemporada() { return temporada; }

    public int getCapitulo() { return capitulo; }

    public int getTempCap() { return tempCap; }

    public String getIdCap() { return idCap; }

    /** The episode title; for any other title, the title itself. */
    public String getTitCap() { return titCap; }

    public String getEstreno() { return estreno; }

    public int getType() { return type; }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Null strings are allowed: writeString writes null and readString returns it, so the
        // unset fields of every shape survive the round trip.
        for (String s : new String[]{id, titulo, poster, fondo, puntuacion, tipo, marcado, posicion,
                theDuracion, fecha, temporadas, pais, descripcion, creador, actores, idCap, titCap, estreno}) {
            out.writeString(s);
        }
        // The booleans go as one array; createBooleanArray reads it back with length 3 in the
        // order serie, visto, emision.
        out.writeBooleanArray(new boolean[]{serie, visto, emision});
        out.writeIntArray(new int[]{duracion, temporada, capitulo, tempCap, type});
    }

    /**
     * Reads must follow writeToParcel's order exactly; one read out of place shifts every later
     * field into the wrong member.
     */
    private Ficha(Parcel in) {
        id = in.readString();
        titulo = in.readString();
        poster = in.readString();
        fondo = in.readString();
        puntuacion = in.readString();
        tipo = in.readString();
        marcado = in.readString();
        posicion = in.readString();
        theDuracion = in.readString();
        fecha = in.readString();
        temporadas = in.readString();
        pais = in.readString();
        descripcion = in.readString();
        creador = in.readString();
        actores = in.readString();
        idCap = in.readString();
        titCap = in.readString();
        estreno = in.readString();
        boolean[] b = in.createBooleanArray();
        serie = b[0];
        visto = b[1];
        emision = b[2];
        // The same index order as the int array written above: duracion, temporada, capitulo,
        // tempCap, type.
        int[] n = in.createIntArray();
        duracion = n[0];
        temporada = n[1];
        capitulo = n[2];
        tempCap = n[3];
        type = n[4];
    }

    /**
     * Parcel looks for a public static field named CREATOR to rebuild the object, so this name and
     * these modifiers are required.
     */
    public static final Creator<Ficha> CREATOR = new Creator<Ficha>() {
        @Override
        public Ficha createFromParcel(Parcel in) {
            return new Ficha(in);
        }

        @Override
        public Ficha[] newArray(int size) {
            // Used when a Parcel rebuilds a typed array of Ficha.
            return new Ficha[size];
        }
    };
}
