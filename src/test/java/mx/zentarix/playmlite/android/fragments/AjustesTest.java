/*
 * Opens the settings tab with Host.inicio(3) after logging in and seeding prefs, then checks each
 * control against the pref it writes. The first test taps every radio button, picks a host from
 * the list dialog, and applies the tutorials reset. It also reads the version and storage lines,
 * using a 3000-byte file in the app's downloads folder so that the app's usage has a known size.
 * The second test seeds stored values, reopens the tab, and checks which buttons are checked and
 * what each pref holds afterwards, including the fallbacks.
 */
package mx.zentarix.playmlite.android.fragments;

import android.content.Context;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import mx.zentarix.playmlite.android.Host;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 25: the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    /**
     * The tutorial pref keys. setTutorials sets them all, and the tutorial button clears them all.
     */
    private static final String[] TOURS = {"tour_catalogo", "tour_home", "tour_enlaces", "tour_ficha", "tour_ficha_n"};
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String pref(String key) {
        return Widget.getDataPref(ctx, key);
    }

    @Test
    public void radioGroupsHostDialogTutorialsVersionAndStorage() throws Exception {
        Host.login("marcos", "marea77");
        Widget.putDataPref(ctx, "defserver", "streamcloud");
        // Marks every tour first, so the reset later has something to clear.
        Widget.setTutorials(ctx, true, TOURS);
        File downloads = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The test expects "used by the app" to be exactly this file's 3000 bytes, so the
        // downloads folder must hold nothing else.
        File film = new File(downloads, "1003@0 _ Marea-alta");
        try (FileOutputStream out = new FileOutputStream(film)) {
            out.write(new byte[3000]);
        }
        View ajustes = Host.inicio(3);
        // Opening the tab writes these defaults into prefs before any tap.
        assertEquals("Castellano", pref("lang"));
        assertEquals("PML2", pref("http"));
        assertEquals("C", pref("player"));
        assertEquals("R", pref("dworden"));

        // Each row holds a button id, a pref key and the value expected after tapping. The order
        // matters: lang visits every option and ends back on Castellano, and http goes to PML1 and
        // then back to PML2.
        Object[][] taps = {{R.id.radioButton3, "lang", "Español latino"}, {R.id.radioButton2, "lang", "Inglés"},
                {R.id.radioButton, "lang", "Castellano"}, {R.id.radioButtonYES, "http", "PML1"}, {R.id.radioButtonNo, "http", "PML2"},
                {R.id.radioButtonLigero, "player", "L"}, {R.id.radioButtonA, "dworden", "A"}};
        for (Object[] t : taps) {
            Host.tap(ajustes.findViewById((Integer) t[0]));
            assertEquals(t[2], pref((String) t[1]));
        }

        assertEquals("Servidores soportados (streamcloud)", text(ajustes, R.id.textView32));
        Host.tap(ajustes.findViewById(R.id.textView32));
        AlertDialog hosts = (AlertDialog) Host.dialog();
        // The list position is fixed at 6, so reordering the host list breaks this check.
        assertEquals("vidoza", hosts.getListView().getItemAtPosition(6));
        // Picking the item stores the host and updates the title text in place, without reopening
        // the tab.
        hosts.getListView().performItemClick(null, 6, 6);
        assertEquals("vidoza", pref("defserver"));
        assertEquals("Servidores soportados (vidoza)", text(ajustes, R.id.textView32));

        Host.tap(ajustes.findViewById(R.id.tutorialcheck));
        // After the tap every tour pref reads as an empty string.
        for (String tour : TOURS) assertEquals(tour, "", pref(tour));
        assertEquals("APLICADO", text(ajustes, R.id.tutorialcheck));
        // Once applied, the button shows APLICADO and is disabled, so the reset cannot be repeated
        // from the same view.
        assertFalse(ajustes.findViewById(R.id.tutorialcheck).isEnabled());

        assertEquals("Versión: v1.0.92", text(ajustes, R.id.version));
        File storage = Environment.getExternalStorageDirectory();
        // Total is the external storage's total space, formatted the same way the app formats it.
        assertEquals("Total: " + Formatter.formatShortFileSize(ctx, storage.getTotalSpace()), text(ajustes, R.id.capacidad));
        assertTrue(text(ajustes, R.id.disponible).startsWith("Libre: "));
        assertEquals("Usado por la app: " + Formatter.formatShortFileSize(ctx, 3000), text(ajustes, R.id.app));
        assertTrue(film.delete());
    }

    /** Stored values check their buttons; unknown or unset ones fall back to Castellano, https, classic, recent first. */
    @Test
    public void storedValuesAreShownAndUnknownOnesFallBack() throws Exception {
        // The second row stores an unknown language, an empty http value, an unknown player code
        // and an empty order.
        String[][] cases = {{"Inglés", "PML1", "L", "A"}, {"Francés", "", "X", ""}};
        int[][] checked = {{R.id.radioButton2, R.id.radioButtonYES, R.id.radioButtonLigero, R.id.radioButtonA},
                {R.id.radioButton, R.id.radioButtonYES, R.id.radioButtonClasico, R.id.radioButtonR}};
        // The fallbacks are written back, not only shown: Francés becomes Castellano, empty
        // becomes PML1, X becomes C, and empty becomes R.
        String[][] stored = {{"Inglés", "PML1", "L", "A"}, {"Castellano", "PML1", "C", "R"}};
        String[] keys = {"lang", "http", "player", "dworden"};
        Host.login("marcos", "marea77");
        for (int c = 0; c < cases.length; c++) {
            for (int k = 0; k < keys.length; k++) Widget.putDataPref(ctx, keys[k], cases[c][k]);
            View ajustes = Host.inicio(3);
            for (int k = 0; k < keys.length; k++) {
                assertTrue(keys[k], ((RadioButton) ajustes.findViewById(checked[c][k])).isChecked());
                assertEquals(stored[c][k], pref(keys[k]));
            }
        }
    }
}
