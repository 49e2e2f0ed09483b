/*
 * Builds the filtered and ordered lists the screens show from lists of Ficha and Enlace. Every
 * method fills a new ArrayList, so callers keep their own lists and order. The type filters share
 * porTipo, the rating filter and its sort share rating, and getCurrTime formats times so that
 * string order matches time order.
 */
package mx.zentarix.playmlite.android.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import mx.zentarix.playmlite.android.models.Enlace;
import mx.zentarix.playmlite.android.models.Ficha;

/**
 * Filters and orderings of the lists the screens show. Each returns a new list and leaves the one
 * it is given as it was. The kind of a title is the catalogue's Type text.
 */
public class Format {

    /**
     * These are matched exactly, accents and case included, against getTipo, so "Pelicula" or
     * "película" fall into no type list.
     */
    private static final String PELICULA = "Película", SERIE = "Serie", DOCUMENTAL = "Documental";

    /** The titles the user has seen or follows. */
    public static ArrayList<Ficha> filtrarVistos(ArrayList<Ficha> fichas) {
        ArrayList<Ficha> list = new ArrayList<>();
        for (Ficha f : fichas) {
            if (f.getVisto()) {
                list.add(f);
            }
        }
        return list;
    }

    /** The rated titles, best rated first ("-" means not rated). */
    public static ArrayList<Ficha> filtrarPuntuacion(ArrayList<Ficha> fichas) {
        ArrayList<Ficha> list = new ArrayList<>();
        for (Ficha f : fichas) {
            // Ratings that fail to parse become -1 and are dropped, while a rating of 0 is kept.
            if (rating(f) >= 0) {
                list.add(f);
            }
        }
        Collections.sort(list, new Comparator<Ficha>() {
            @Override
            public int compare(Ficha a, Ficha b) {
                // Comparing b before a gives descending order: 8.5 comes before 7.0.
                return Double.compare(rating(b), rating(a));
            }
        });
        return list;
    }

    /**
     * Any failure, including a null value or "-", maps to -1. Negative numbers also fall below the
     * >= 0 cut.
     */
    private static double rating(Ficha f) {
        try {
            return Double.parseDouble(f.getPuntuacion());
        } catch (Exception e) {
            return -1;
        }
    }

    /** The same titles in a random order. */
    public static ArrayList<Ficha> filtroAleatorio(ArrayList<Ficha> fichas) {
        ArrayList<Ficha> list = new ArrayList<>(fichas);
        // Only the copy is shuffled, so the caller's list keeps its order.
        Collections.shuffle(list);
        return list;
    }

    public static ArrayList<Ficha> filtrarPeliculas(ArrayList<Ficha> fichas) {
        return porTipo(fichas, PELICULA);
    }

    public static ArrayList<Ficha> filtrarSeries(ArrayList<Ficha> fichas) {
        return porTipo(fichas, SERIE);
    }

    public static ArrayList<Ficha> filtrarTusSeries(ArrayList<Ficha> fichas) {
        return porTipo(fichas, SERIE);
    }

    public static ArrayList<Ficha> filtrarTusPeliculas(ArrayList<Ficha> fichas) {
        return porTipo(fichas, PELICULA);
    }

    public static ArrayList<Ficha> filtrarTusDocumentales(ArrayList<Ficha> fichas) {
        return porTipo(fichas, DOCUMENTAL);
    }

    private static ArrayList<Ficha> porTipo(ArrayList<Ficha> fichas, String tipo) {
        ArrayList<Ficha> list = new ArrayList<>();
        for (Ficha f : fichas) {
            if (tipo.equals(f.getTipo())) {
                list.add(f);
            }
        }
        return list;
    }

    /** The "continue watching" entries, the one watched last first. */
    public static ArrayList<Ficha> filtrarFecha(ArrayList<Ficha> fichas) {
        ArrayList<Ficha> list = new ArrayList<>(fichas);
        Collections.sort(list, new Comparator<Ficha>() {
            @Override
            public int compare(Ficha a, Ficha b) {
                // String order equals time order only for fixed-width, year-first text such as
                // getCurrTime produces. String.valueOf turns a null fecha into "null", so the
                // comparison still runs.
                return String.valueOf(b.getFecha()).compareTo(String.valueOf(a.getFecha()));
            }
        });
        return list;
    }

    /** All titles but the one with this id. */
    public static ArrayList<Ficha> filtrarById(ArrayList<Ficha> fichas, String id) {
        ArrayList<Ficha> list = new ArrayList<>();
        for (Ficha f : fichas) {
            // Every entry with that id is removed, not just the first one.
            if (!f.getId().equals(id)) {
                list.add(f);
            }
        }
        return list;
    }

    /** The links on one of the given hosts. */
    public static ArrayList<Enlace> filtrarHost(ArrayList<Enlace> enlaces, String[] hosts) {
        ArrayList<Enlace> list = new ArrayList<>();
        for (Enlace e : enlaces) {
            for (String host : hosts) {
                // Host names match regardless of case, and break keeps a link from being added
                // twice when hosts repeats a name.
                if (host.equalsIgnoreCase(e.getHost())) {
                    list.add(e);
                    break;
                }
            }
        }
        return list;
    }

    /** The links in the language of the "lang" setting first, each group in its given order. */
    public static ArrayList<Enlace> orderLinksByLang(Context ctx, ArrayList<Enlace> enlaces) {
        String lang = Widget.getDataPref(ctx, "lang");
        ArrayList<Enlace> list = new ArrayList<>(), others = new ArrayList<>();
        // Links in the chosen language go to list and the rest to others, both in input order.
        // With lang "es", input en1, es1, es2 comes out as es1, es2, en1.
        for (Enlace e : enlaces) {
            (lang.equals(e.getIdioma()) ? list : others).add(e);
        }
        list.addAll(others);
        return list;
    }

    /** The current time as text that sorts in time order. */
    public static String getCurrTime() {
        // Locale.US keeps the digits ASCII whatever the device language, so the text always has
        // the same width and sorts in time order.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
