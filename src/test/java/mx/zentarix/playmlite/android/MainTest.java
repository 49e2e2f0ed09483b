/*
 * Covers the launcher's start sequence under Robolectric: each test sets preferences, the network
 * state or Firebase data, launches with Host.launch, and reads the dialog shown, the screen text
 * and the next started activity. Along the way the start fetches a key, writes default
 * preferences, checks the Firebase version node for update and notice dialogs, applies any promo
 * code and offers the new-app prompt. It ends on the login form, or with a stored session it
 * starts Inicio or Notificaciones. The version field keeps the node read before a test changes it,
 * and the @After step writes it back for later tests.
 */
package mx.zentarix.playmlite.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import mx.zentarix.playmlite.android.activities.Descargas;
import mx.zentarix.playmlite.android.activities.Inicio;
import mx.zentarix.playmlite.android.activities.Notificaciones;
import mx.zentarix.playmlite.android.utils.Consts;
import mx.zentarix.playmlite.android.utils.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, the start: connection and key checks, promo code, update and notice dialogs, new-app prompt, then login or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by updateAndNoticeDialogs; it stays null in every other test, so restoreVersion
     * writes nothing for them.
     */
    private Object version;

    @After
    public void restoreVersion() {
        // Restores the node only when a test has changed it, so the next launch sees the same
        // version data.
        if (version != null) FirebaseDatabase.getInstance().getReference().child("version").setValue(version);
    }

    @Test
    public void launcherFetchesTheKeyAndShowsTheLoginForm() throws Exception {
        // With no stored newapp choice the start shows the prompt, and cancelling it leaves the
        // login form.
        Activity main = Host.launch(null);
        Dialog prompt = Host.dialog();
        assertNotNull("the new-app prompt", prompt);
        Host.tap(prompt.findViewById(R.id.custom_dialog_btn_cancel));

        // With no session the form is where the start ends: the user field and the submit card are
        // both visible, and no activity was started.
        assertEquals(View.VISIBLE, main.findViewById(R.id.editText).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardView).getVisibility());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Fetches the same source the app uses, the address at index 4 of
        // Consts._NATIVE_NEXT_KEYS, and reads its c field; the stored ccc must equal it.
        String key = new JSONObject(Host.http(Consts._NATIVE_NEXT_KEYS[4], null)).getString("c");
        assertEquals(key, Widget.getDataPref(main, "ccc"));
        // These are the defaults a first start writes: streamcloud as server, C as player, R as
        // download order and PML2 as the http setting.
        assertEquals("streamcloud", Widget.getDataPref(main, "defserver"));
        assertEquals("C", Widget.getDataPref(main, "player"));
        assertEquals("R", Widget.getDataPref(main, "dworden"));
        assertEquals("PML2", Widget.getDataPref(main, "http"));
    }

    @Test
    public void storedSessionOpensInicioOrTheNotification() throws Exception {
        // Host.login stores a session, so the start skips the form and finishes after starting
        // Inicio.
        Host.login("marcos", "marea77");
        Widget.putDataPref(app, "newapp", "forget");
        assertTrue(Host.launch(null).isFinishing());
        assertEquals(Inicio.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A launch bundle carrying the five notice keys sends the start to Notificaciones instead
        // of Inicio, and each value arrives unchanged as an extra.
        Bundle push = new Bundle();
        for (String k : new String[]{"titulo", "imagen", "link", "autor", "fecha"}) push.putString(k, k + " del aviso");
        assertTrue(Host.launch(push).isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Notificaciones.class.getName(), next.getComponent().getClassName());
        for (String k : push.keySet()) assertEquals(k + " del aviso", next.getStringExtra(k));
    }

    @Test
    public void offlineDialogOpensTheDownloads() throws Exception {
        // With no active network the start shows the no_conn dialog, which cannot be cancelled;
        // its negative button finishes the start and opens Descargas.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity main = Host.launch(null);
        AlertDialog offline = (AlertDialog) Host.dialog();
        assertTrue(Host.screen(main).contains(main.getString(R.string.no_conn)));
        assertFalse(shadowOf(offline).isCancelable());
        Host.tap(offline.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(main.isFinishing());
        assertEquals(Descargas.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keyFailureShowsTheKeyErrorDialogAndRetries() throws Exception {
        String keys = Consts._NATIVE_NEXT_KEYS[4];
        // Pointing index 4 at a path that does not exist makes the key fetch fail. The finally
        // block restores the real address right after launch, so the retry can succeed.
        Consts._NATIVE_NEXT_KEYS[4] = keys + "-ninguna";
        Activity main;
        try {
            main = Host.launch(null);
        } finally {
            Consts._NATIVE_NEXT_KEYS[4] = keys;
        }
        AlertDialog error = (AlertDialog) Host.dialog();
        assertTrue(Host.screen(main).contains("Tenemos problemas con el certificado ccc"));
        // Nothing is stored when the fetch fails, and tapping retry fetches the key again so the
        // form appears with ccc set.
        assertEquals("", Widget.getDataPref(main, "ccc"));
        Host.tap(error.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Host.until(() -> main.findViewById(R.id.cardView) != null, 20000));
        assertFalse(Widget.getDataPref(main, "ccc").isEmpty());
    }

    /** The update dialog when version.code is above 92 (no "later" when important is "1"), then the notice once; a node missing a child is passed over. */
    @Test
    public void updateAndNoticeDialogs() throws Exception {
        // Saves the live node so that setVersion can copy it and the @After step can restore it.
        version = Host.read("version");
        Widget.putDataPref(app, "newapp", "forget");

        // Code 93 is above 92, so the update dialog shows. Important set to 1 hides the later
        // button, and the positive button opens the url child.
        setVersion(93, "1", "0");
        Activity main = Host.launch(null);
        AlertDialog update = (AlertDialog) Host.dialog();
        assertTrue(Host.screen(main).contains(main.getString(R.string.update_text)));
        assertFalse(shadowOf(update).isCancelable());
        assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        Host.tap(update.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());
        assertEquals("https://store.example/update", shadowOf(app).getNextStartedActivity().getDataString());

        // Important set to 0 keeps the later button. After it, noticiastate 1 shows the notice
        // text, and closing that leaves the form with no dialog left.
        setVersion(93, "0", "1");
        main = Host.launch(null);
        Host.tap(((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(Host.screen(main).contains("Aviso importante"));
        Host.tap(((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNotNull(main.findViewById(R.id.cardView));
        assertNull(Host.dialog());

        // Code 92 is not above 92, so the notice comes first; its positive button stores notice as
        // 1 and opens noticiaurl.
        setVersion(92, "0", "1");
        main = Host.launch(null);
        Host.tap(((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("1", Widget.getDataPref(app, "notice"));
        assertEquals("https://store.example/notice", shadowOf(app).getNextStartedActivity().getDataString());

        // With notice stored as 1 the same notice is not shown again.
        main = Host.launch(null);
        assertNull("the notice shows once", Host.dialog());
        assertNotNull(main.findViewById(R.id.cardView));

        // a version node without one of its children: the start goes on as when the node cannot be read
        FirebaseDatabase.getInstance().getReference().child("version/dixmax").removeValue();
        main = Host.launch(null);
        assertNotNull(main.findViewById(R.id.cardView));
    }

    /** A code not in the promo node, or one not active, keeps the ad unit and is forgotten. */
    @Test
    public void inactiveOrUnknownPromoCodeKeepsTheAds() throws Exception {
        // Both codes must end the same way: id_int is set back to the int_id resource, and
        // promocode and promodata are cleared.
        Widget.putDataPref(app, "newapp", "forget");
        for (String code : new String[]{"PRUEBA", "NOEXISTE"}) {
            Widget.putDataPref(app, "promocode", code);
            // id_int is emptied first, so the assertion below proves the start wrote int_id back.
            Widget.putDataPref(app, "id_int", "");
            Activity main = Host.launch(null);
            assertNotNull(main.findViewById(R.id.cardView));
            assertEquals(main.getString(R.string.int_id), Widget.getDataPref(app, "id_int"));
            assertEquals("", Widget.getDataPref(app, "promocode"));
            assertEquals("", Widget.getDataPref(app, "promodata"));
        }
    }

    /** The new-app prompt: "don't ask again" is kept, its download button opens the store page; a sid of "" is no session. */
    @Test
    public void newAppPrompt() throws Exception {
        Host.login("marcos", "marea77");
        Activity main = Host.launch(null);
        Dialog prompt = Host.dialog();
        // Tapping forget and then cancel stores forget, and with a session the start goes on to
        // Inicio.
        Host.tap(prompt.findViewById(R.id.custom_dialog_btn_forget));
        Host.tap(prompt.findViewById(R.id.custom_dialog_btn_cancel));
        assertEquals("forget", Widget.getDataPref(app, "newapp"));
        assertEquals(Inicio.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With newapp cleared the prompt shows again; its done button finishes the start, opens
        // the dixurl preference as a page, and leaves newapp empty.
        Widget.putDataPref(app, "newapp", "");
        main = Host.launch(null);
        Host.tap(Host.dialog().findViewById(R.id.custom_dialog_btn_done));
        assertTrue(main.isFinishing());
        assertEquals(Widget.getDataPref(app, "dixurl"), shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("", Widget.getDataPref(app, "newapp"));

        // A sid equal to the urlDefault string counts as no session, so with the prompt forgotten
        // the start stays on the form and starts nothing.
        Widget.putDataPref(app, "sid", main.getString(R.string.urlDefault));
        Widget.putDataPref(app, "newapp", "forget");
        main = Host.launch(null);
        assertNull(Host.dialog());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private void setVersion(int code, String important, String noticeState) {
        // Starts from a copy of the saved node, so version must already have been read; children
        // not set here keep their values, and the whole node is written back.
        Map<String, Object> v = new HashMap<>((Map<String, Object>) version);
        v.put("code", code);
        v.put("url", "https://store.example/update");
        v.put("important", important);
        v.put("notice", "Aviso importante");
        v.put("noticiaurl", "https://store.example/notice");
        v.put("noticiastate", noticeState);
        FirebaseDatabase.getInstance().getReference().child("version").setValue(v);
    }
}
