/*
 * Lists the files in the app's external Downloads folder whose names contain " _ " and sorts them
 * by modification time according to "dworden". It turns each file name into a readable title and
 * opens OfflinePlayer with the path and title of the tapped row. archivos and titulos are filled
 * in the same order, so a row's position indexes both arrays.
 */
package mx.zentarix.playmlite.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.Widget;

/**
 * The downloaded videos, in the order of the "dworden" setting (R newest first, A oldest first);
 * a tap plays one offline. Downloads are named "<id>@<capep> _ <Title-with-hyphens>".
 */
public class Descargas extends AppCompatActivity {

    /**
     * Starts as an empty array, so the sort and the list still work when the folder is missing or
     * cannot be listed.
     */
    private File[] archivos = new File[0];
    private String[] titulos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_descargas);
        setTitle(R.string.m_offline);

        File carpeta = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable, and listFiles
        // returns null when the folder cannot be read; both cases leave archivos empty.
        File[] encontrados = carpeta == null ? null : carpeta.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isFile() && f.getName().contains(" _ ");
            }
        });
        if (encontrados != null) {
            archivos = encontrados;
        }
        // Any value other than "A", including an unset preference, sorts newest first.
        final boolean antiguas = Widget.getDataPref(this, "dworden").equals("A");
        Arrays.sort(archivos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int orden = Long.compare(a.lastModified(), b.lastModified());
                // Long.compare avoids the overflow that subtracting two timestamps could cause,
                // and negating it reverses the order.
                return antiguas ? orden : -orden;
            }
        });
        titulos = new String[archivos.length];
        for (int i = 0; i < archivos.length; i++) {
            titulos[i] = titulo(archivos[i].getName());
        }

        ListView lista = (ListView) findViewById(R.id.lista);
        lista.setEmptyView(findViewById(R.id.vacio));
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titulos));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // OfflinePlayer receives a two-element array: the absolute path first, the title
                // second.
                startActivity(new Intent(Descargas.this, OfflinePlayer.class).putExtra(OfflinePlayer.EXTRA_CODE,
                        new String[]{archivos[position].getAbsolutePath(), titulos[position]}));
            }
        });
    }

    /** "123@1x02 _ Serie-(Episodio)" gives "Serie (Episodio) 1x02"; "123@ _ El-Padrino" gives "El Padrino". */
    private static String titulo(String nombre) {
        int separador = nombre.indexOf(" _ ");
        // lastIndexOf('@', separador) takes the last '@' before the separator, so an '@' in the
        // title part is ignored. Trace: for "123@1x02 _ Serie", separador is 8 and '@' is at 3, so
        // capep is "1x02". With no '@', the result is -1 and capep starts at index 0.
        String capep = nombre.substring(nombre.lastIndexOf('@', separador) + 1, separador);
        String titulo = nombre.substring(separador + 3).replace('-', ' ');
        return capep.isEmpty() ? titulo : titulo + " " + capep;
    }
}
