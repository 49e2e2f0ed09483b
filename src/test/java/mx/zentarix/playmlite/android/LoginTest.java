/*
 * Drives the login form of the launcher activity under Robolectric, where each test types a user
 * and password, taps the submit card, and then checks toasts, dialogs, stored preferences and the
 * next started activity. The @Before step marks the new-app prompt as forgotten before launching,
 * so every test starts on the bare form. Results of a login are read back through Widget
 * preferences. The first test then reuses the stored key and session in a catalogue request, to
 * show that the server accepts them together.
 */
package mx.zentarix.playmlite.android;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mx.zentarix.playmlite.android.activities.Inicio;
import mx.zentarix.playmlite.android.activities.WebView;
import mx.zentarix.playmlite.android.utils.Utils;
import mx.zentarix.playmlite.android.utils.Widget;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2, logging in on the login form, and job 3, its register, recover-password and Twitter entries. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Robolectric's shadow of this context records every started activity, and tests take them off
     * in order with getNextStartedActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity main;

    @Before
    public void loginForm() throws Exception {
        // Must come before Host.launch, because with newapp set to forget the start skips the
        // new-app prompt and no dialog covers the form.
        Widget.putDataPref(app, "newapp", "forget");
        main = Host.launch(null);
    }

    /**
     * Validation failures come back at once as toasts, but server answers come later, so callers
     * wait on them with Host.until.
     */
    private void logIn(String user, String password) {
        ((TextView) main.findViewById(R.id.editText)).setText(user);
        ((TextView) main.findViewById(R.id.editText2)).setText(password);
        Host.tap(main.findViewById(R.id.cardView));
    }

    /** The password goes over TLS whatever the "http" setting says, and is not kept. */
    @Test
    public void goodLoginStoresTheSessionAndOpensInicio() throws Exception {
        // The whole login runs inside Host.overTlsOnly, so the assertions below hold only for a
        // login sent that way.
        Host.overTlsOnly(() -> {
            logIn("lucia", "faro2018");
            // A good login finishes the form, and the 20000 ms bound leaves the network call time
            // before the test fails.
            assertTrue(Host.until(main::isFinishing, 20000));
            assertEquals(Inicio.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertEquals("lucia", Widget.getDataPref(app, "usr"));
            // usrhashed must equal Utils.hashCode applied to the same user name that was typed.
            assertEquals(Utils.hashCode("lucia"), Widget.getDataPref(app, "usrhashed"));
            // Scans every value in the default shared preferences, and the plain password must
            // appear in none of them.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getAll().containsValue("faro2018"));
            String sid = Widget.getDataPref(app, "sid");
            // The request is built from the stored ccc key and sid, so a Following element in the
            // reply shows the stored session is accepted.
            String marks = Host.http("https://playmax.mx/tusfichas.php?fichas_in_new_structure=1&folder=1&apikey="
                    + Widget.getDataPref(app, "ccc") + "&sid=" + sid + "&ordenar=5", null);
            assertTrue("the catalogue takes the stored session: " + marks, marks.contains("<Following>"));
        });
    }

    /** What the form refuses before asking (an empty field, an e-mail as user), and a wrong password. */
    @Test
    public void refusedLogins() throws Exception {
        // An empty password is refused locally with the empty_field toast, before anything is
        // sent.
        logIn("lucia", "");
        assertEquals(main.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        // A user with an at-sign is refused as unvalid_user even with spaces around it.
        logIn(" lucia@correo.example ", "faro2018");
        assertEquals(main.getString(R.string.unvalid_user), ShadowToast.getTextOfLatestToast());
        // Utils.isEmail is false for a plain name, for a trailing at-sign with nothing after it,
        // and for null.
        assertTrue(Utils.isEmail("a.b@c.example") && !Utils.isEmail("lucia") && !Utils.isEmail("lucia@") && !Utils.isEmail(null));

        // A wrong password does reach the server: the form stays open, user_pw_err is shown, and
        // sid stays empty.
        logIn("lucia", "faro2019");
        assertTrue(Host.until(() -> main.getString(R.string.user_pw_err).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(main.isFinishing());
        assertEquals("", Widget.getDataPref(app, "sid"));
    }

    /** When the login server fails, the user picks the other server (PML1 is https) and the login is sent again. */
    @Test
    public void serverFailureOffersTheServerChoice() throws Exception {
        // With the server stopped the login fails and the server-choice dialog appears; the
        // finally block restarts the server even if the wait times out, and before the resent
        // login needs it.
        StandInServer.stop();
        try {
            logIn("marcos", "marea77");
            assertTrue(Host.until(() -> Host.dialog() != null, 30000));
        } finally {
            StandInServer.start();
        }
        assertTrue(Host.screen(main).contains(main.getString(R.string.server_dw)));
        AlertDialog choice = (AlertDialog) Host.dialog();
        // The positive button names PML2, the default http setting, while the negative button
        // picks PML1 and resends the login.
        assertEquals("PML2", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        Host.tap(choice.getButton(DialogInterface.BUTTON_NEGATIVE));
        // PML1 is stored by the tap itself, before the resent login finishes the form.
        assertEquals("PML1", Widget.getDataPref(app, "http"));
        assertTrue(Host.until(main::isFinishing, 20000));
        assertEquals("marcos", Widget.getDataPref(app, "usr"));
    }

    /**
     * The register and recovery links each open WebView with a title and link, the account icon
     * opens WebView with the account link, and the form itself never finishes.
     */
    @Test
    public void registerRecoverAndTwitterOpenTheirPages() throws Exception {
        Host.tap(main.findViewById(R.id.textView2));
        assertPage(main.getString(R.string.reg), "https://forum.example/ucp.php?mode=register", "Registro");  // over TLS whatever the setting
        // Switching to PML1 between the two taps shows the recovery link stays https under either
        // setting.
        Widget.putDataPref(app, "http", "PML1");
        Host.tap(main.findViewById(R.id.pwrecovery));
        assertPage(main.getString(R.string.pw_recovery), "https://forum.example/ucp.php?mode=sendpassword", "contraseña");
        Host.tap(main.findViewById(R.id.imageView4));
        Intent twitter = shadowOf(app).getNextStartedActivity();
        assertEquals(WebView.class.getName(), twitter.getComponent().getClassName());
        assertEquals("https://twitter.com/exampleaccount", twitter.getStringExtra("link"));
        assertFalse(main.isFinishing());
        // Exactly one activity was started per tap, so nothing is left in the queue.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Takes the next started intent and checks its target, titulo and link extras, and that the
     * page at the link contains the text; then builds that WebView and checks its action bar title
     * and the URL its web view last loaded.
     */
    private void assertPage(String titulo, String link, String text) throws Exception {
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebView.class.getName(), web.getComponent().getClassName());
        assertEquals(titulo, web.getStringExtra("titulo"));
        assertEquals(link, web.getStringExtra("link"));
        assertTrue(Host.http(link, null).contains(text));
        WebView page = Robolectric.buildActivity(WebView.class, web).setup().get();
        assertEquals(titulo, page.getSupportActionBar().getTitle());
        assertEquals(link, shadowOf((android.webkit.WebView) page.findViewById(R.id.web)).getLastLoadedUrl());
    }
}
