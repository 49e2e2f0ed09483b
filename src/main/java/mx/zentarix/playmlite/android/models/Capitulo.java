/*
 * Holds one episode and is Serializable, so it can be put into an Intent or Bundle. Each
 * constructor sets only the fields its source provides; the rest stay null or false. For example,
 * idCap and estreno are null with the first constructor, and estreno is null and visto false with
 * the third.
 */
package mx.zentarix.playmlite.android.models;

import java.io.Serializable;

/** An episode of a series, as the catalogue lists it. */
public class Capitulo implements Serializable {

    private String idCap, titCap, estreno;
    private boolean visto;
    private int tempCap;

    /** The information of one episode (its id is not part of that reply). */
    public Capitulo(String titCap, boolean visto, int tempCap, int capitulo) {
        this.titCap = titCap;
        this.visto = visto;
        this.tempCap = tempCap;
    }

    /** An episode of a season list. */
    public Capitulo(String idCap, String titCap, int capitulo, boolean visto, int tempCap, String estreno) {
        this.idCap = idCap;
        this.titCap = titCap;
        this.visto = visto;
        this.tempCap = tempCap;
        this.estreno = estreno;
    }

    /** An episode of a list that carries its links. */
    public Capitulo(String idCap, String titCap, String streamLink, String downloadLink, int tempCap) {
        this.idCap = idCap;
        this.titCap = titCap;
        this.tempCap = tempCap;
    }

    public String getIdCap() { return idCap; }

    public String getTitCap() { return titCap; }

    public boolean getVisto() { return visto; }

    public int getTempCap() { return tempCap; }

    public String getEstreno() { return estreno; }
}
