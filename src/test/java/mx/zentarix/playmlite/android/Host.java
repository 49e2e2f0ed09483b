/*
 * Harness that plays the parts of Android and the user in the Robolectric tests. Its entry points
 * make sure StandInServer runs, start activities with Robolectric and wait through until().
 * until() idles the main looper and sleeps 50 ms between checks so that replies from network
 * threads get delivered. State lives outside the class: the preferences written by login(), the
 * fragments' static lists cleared by forgetLists(), and Robolectric's queue of started activities,
 * read by follow() and started(). Screens are read back as text through screen() and as card ids
 * through cards().
 */
package mx.zentarix.playmlite.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.zentarix.playmlite.android.activities.Inicio;
import mx.zentarix.playmlite.android.fragments.CatalogoFragment;
import mx.zentarix.playmlite.android.fragments.TusFichasFragment;
import mx.zentarix.playmlite.android.models.Ficha;
import mx.zentarix.playmlite.android.utils.Consts;
import mx.zentarix.playmlite.android.utils.MultiViewTypeAdapter;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;
import mx.zentarix.playmlite.android.utils.Utils;
import mx.zentarix.playmlite.android.utils.Widget;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** What Android does for the app here, under Robolectric: brings the stand-ins up, runs the main looper, starts the activities the app asks for. */
public class Host {

    public static void standIn() {
        // Every helper that reaches the network calls this first.
        StandInServer.start();
    }

    /** Leaves the app logged in as Main does: the catalogue key and the session of this user in the preferences. */
    public static void login(String user, String password) throws Exception {
        standIn();
        Context ctx = RuntimeEnvironment.getApplication();
        // The catalogue key comes as JSON from a fixed entry of Consts._NATIVE_NEXT_KEYS; only its
        // field "c" is kept.
        String key = new JSONObject(http(Consts._NATIVE_NEXT_KEYS[4], null)).getString("c");
        // The login reply carries the session between Sid tags; the first match is used.
        Matcher sid = Pattern.compile("<Sid>([^<]+)</Sid>").matcher(http("http://forum.example/ucp.php?mode=login&apikey=YOUR_API_KEY",
                "username=" + user + "&password=" + password));
        // A reply without a session fails here, before any preference is written.
        if (!sid.find()) throw new IllegalStateException("login refused for " + user);
        Widget.putDataPref(ctx, "ccc", key);
        Widget.putDataPref(ctx, "sid", sid.group(1));
        Widget.putDataPref(ctx, "usr", user);
        // Stores the value Utils.hashCode gives for the user name alongside the name itself.
        Widget.putDataPref(ctx, "usrhashed", Utils.hashCode(user));
        Widget.putDataPref(ctx, "http", "PML2");
    }

    /**
     * Starts the launcher activity as the launcher does (with extras, such as a notification's, when given) and idles
     * until it leaves, shows a dialog of its own, or shows its login form.
     */
    public static Activity launch(Bundle extras) throws ClassNotFoundException {
        standIn();
        Context ctx = RuntimeEnvironment.getApplication();
        // The launcher activity is resolved from the package's manifest rather than named.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (extras != null) launch.putExtras(extras);
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(cls, launch).setup().get();
        // A timeout is ignored; callers check the returned activity's state themselves.
        until(() -> main.isFinishing() || dialog() != null || main.findViewById(R.id.cardView) != null, 30000);
        return main;
    }

    /**
     * Starts the main screen as a new process of the app would (no lists kept from an earlier start), shows the tab
     * as a user choosing it does, idles until the screen has been still for a second, and gives that tab's view.
     */
    public static View inicio(int tab) {
        standIn();
        // Cleared before the activity is built, so each start asks the server for its lists.
        forgetLists();
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        ((TabLayout) inicio.findViewById(R.id.tabs)).getTabAt(tab).select();
        // Waits until the visible text has been unchanged for a second, at most 30 seconds.
        settle(inicio, 1000, 30000);
        // Gives the view of the first fragment that is not hidden and fails when every fragment is
        // hidden.
        for (Fragment shown : inicio.getSupportFragmentManager().getFragments()) {
            if (!shown.isHidden()) return shown.getView();
        }
        throw new IllegalStateException("no tab shown");
    }

    /** Forgets the lists that the main screen's tabs keep from an earlier start, as a new process of the app would. */
    public static void forgetLists() {
        for (String list : new String[]{"catalogo1", "catalogo2", "catalogo3", "catalogo4"}) {
            // The fields are set by name, so a renamed field breaks this only when it runs.
            ReflectionHelpers.setStaticField(HomeFragment.class, list, null);
        }
        for (String list : new String[]{"catalogo1", "catalogo2", "catalogo3"}) {
            ReflectionHelpers.setStaticField(TusFichasFragment.class, list, null);
        }
        ReflectionHelpers.setStaticField(CatalogoFragment.class, "catalogo", null);
    }

    /** A step of a test that may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step with the stand-in's plain-http port (127.0.0.1:80) closed, as on a network that lets only TLS
     * through; the stand-in starts afresh after (new key, no sessions).
     */
    public static void overTlsOnly(Step step) throws Exception {
        standIn();
        // Stops only the plain-http server held in StandInServer's static field plain; the TLS
        // side stays up.
        ReflectionHelpers.<NanoHTTPD>getStaticField(StandInServer.class, "plain").stop();
        try {
            step.run();
        } finally {
            // A full restart in finally brings the plain port back even when the step fails.
            StandInServer.stop();
            StandInServer.start();
        }
    }

    /** The ids of the titles a list of cards shows, in its order (none while it has no adapter). */
    public static List<String> cards(View screen, int list) {
        List<String> ids = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(list)).getAdapter();
        // Every list is read as a MultiViewTypeAdapter; any other adapter type throws
        // ClassCastException.
        if (adapter != null) for (Ficha f : ((MultiViewTypeAdapter) adapter).dataSet) ids.add(f.getId());
        return ids;
    }

    /** The card of that title in the list, scrolled into view. */
    public static View card(View screen, int list, String id) {
        RecyclerView view = screen.findViewById(list);
        int position = cards(screen, list).indexOf(id);
        // Scrolling makes the RecyclerView lay out that position, and until() idles so the holder
        // exists. An id not in the list gives position -1, which has no holder.
        view.scrollToPosition(position);
        until(() -> view.findViewHolderForAdapterPosition(position) != null, 2000);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What the popup window shown last holds. */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The dialog on top when it is one the app built (not the wait dialog), else null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // MyProgressDialog is left out so a spinner over the screen does not count as a dialog the
        // app built.
        return d != null && d.isShowing() && !(d instanceof MyProgressDialog) ? d : null;
    }

    /** Clicks the view as a user does and runs what the click posted (dialog buttons post their action). */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A database node as the app's client reads it once the main looper is idle (so clicks have run): a Map for an inner node, a String or number for a leaf, null when missing. */
    public static Object read(String path) {
        // got[1] is null while waiting, true on data and false on cancel. A cancel or a 5 s
        // timeout both return null, the same as a missing node.
        Object[] got = {null, null};
        // Idles first so the writes of earlier clicks have run before the read.
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                got[0] = data.getValue();
                got[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                got[1] = false;
            }
        });
        until(() -> got[1] != null, 5000);
        return got[0];
    }

    /** The body of a GET, or of a POST of the given form. */
    public static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses from 400 up are read from the error stream, so the body comes back instead of
        // an IOException.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
             Scanner s = new Scanner(in, "UTF-8")) {
            // With \A as the delimiter, next() returns the whole stream; an empty body returns "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /** Idles the main looper until the condition holds (network replies arrive from other threads), at most maxMs. */
    public static boolean until(BooleanSupplier condition, long maxMs) {
        // The condition is checked at least once even when maxMs is 0, and an interrupt ends the
        // wait with false.
        long end = System.currentTimeMillis() + maxMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Idles until what is on screen has not changed for quietMs, at most maxMs. */
    public static void settle(Activity activity, long quietMs, long maxMs) {
        // One-element arrays let the lambda keep state between checks; last starts null, so the
        // first check always counts as a change.
        final String[] last = {null};
        final long[] since = {0};
        until(() -> {
            String now = screen(activity);
            if (!now.equals(last[0])) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            // With quietMs 1000, text that changes at 200 ms and then stays returns true at about
            // 1200 ms.
            return System.currentTimeMillis() - since[0] >= quietMs;
        }, maxMs);
    }

    /** Starts the activity that the app last asked for, or returns null. */
    public static Activity follow() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent is taken off the queue even when null is returned for having no component.
        if (next == null || next.getComponent() == null) return null;
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the next activity the app asks for and returns its intent (taken off the queue), or null. */
    public static Intent started(long maxMs) {
        // peekNextStartedActivity leaves the intent queued; the get below takes it off.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, maxMs);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the poster of this card as the app's grids show it (MultiViewTypeAdapter) and starts the title page the app opens. */
    public static Activity openTitle(Ficha card) {
        AppCompatActivity grid = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A bare AppCompatActivity hosts an adapter holding this one card, and a single holder is
        // built and bound at position 0 without laying out any RecyclerView.
        MultiViewTypeAdapter adapter = new MultiViewTypeAdapter(new ArrayList<>(Collections.singletonList(card)), grid,
                new MyProgressDialog(grid, R.mipmap.ic_launcher), false, null, null, false, false);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(grid), 0);
        adapter.onBindViewHolder(holder, 0);
        // The poster click makes the app ask for the title page; the wait below gives that request
        // up to 30 s.
        holder.itemView.findViewById(R.id.imgFicha).performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 30000);
        return follow();
    }

    /** The visible texts of the activity window and of the dialog on top, one per line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's texts follow a "[dialog]" line, so the same texts with and without a dialog
        // compare as different.
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Views that are gone or invisible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    /** The first view under root, itself included, that passes the test, or null. */
    public static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        // Searches depth first in child order, so a match inside an earlier child wins over a
        // later sibling.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** The link cards of a ListaEnlaces screen once it has loaded and laid out this many of them. */
    public static RecyclerView linkCards(Activity list, int count) {
        RecyclerView cards = list.findViewById(R.id.recycler_enlaces);
        // Needs exactly count laid-out children; on timeout the error carries the screen's text.
        if (!until(() -> cards.getAdapter() != null && cards.getChildCount() == count, 30000)) {
            throw new AssertionError("not " + count + " link cards: " + screen(list));
        }
        return cards;
    }
}
