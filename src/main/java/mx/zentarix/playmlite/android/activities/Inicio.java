/*
 * Hosts four tab fragments in one container and keeps all of them alive. mostrar adds any fragment
 * the FragmentManager lacks under the tag "tab<i>", then shows the chosen one and hides the rest
 * in a single transaction. The options menu opens notifications and downloads, starts or stops
 * Servicio with a checkmark that follows Servicio.isEncendido, and takes a promo code.
 */
package mx.zentarix.playmlite.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import mx.zentarix.playmlite.android.HomeFragment;
import mx.zentarix.playmlite.android.Main;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.fragments.AjustesFragment;
import mx.zentarix.playmlite.android.fragments.CatalogoFragment;
import mx.zentarix.playmlite.android.fragments.TusFichasFragment;
import mx.zentarix.playmlite.android.services.Servicio;
import mx.zentarix.playmlite.android.utils.Widget;

/**
 * The main screen after login: the home sections, the catalogue, the user's lists and the settings,
 * one tab each. All four fragments are made when the screen opens, so that each has done its start
 * (the settings store their defaults) before another screen reads it; the chosen one is shown, the
 * others hidden.
 */
public class Inicio extends AppCompatActivity implements HomeFragment.OnFragmentInteractionListener,
        CatalogoFragment.OnFragmentInteractionListener, TusFichasFragment.OnFragmentInteractionListener,
        AjustesFragment.OnFragmentInteractionListener {

    /**
     * Each tab's index here is also its case in crear and its "tab<i>" tag; a new tab needs a case
     * in crear, or the default branch makes another HomeFragment.
     */
    private static final int[] TABS = {R.string.tab_inicio, R.string.tab_catalogo, R.string.tab_tusfichas, R.string.tab_ajustes};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        for (int titulo : TABS) {
            tabs.addTab(tabs.newTab().setText(titulo));
        }
        // The listener is registered after the tabs are added, so selecting the first added tab
        // does not call mostrar; the explicit call below does it once.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mostrar(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // On a first start, this adds all four fragments. After a recreation, super.onCreate has
        // already restored them under their tags, so none is added twice.
        mostrar(tabs.getSelectedTabPosition());
    }

    private void mostrar(int tab) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TABS.length; i++) {
            // The tag lookup is what keeps switching tabs from creating new fragments; a fragment
            // is only created when its tag is missing.
            Fragment f = fm.findFragmentByTag("tab" + i);
            if (f == null) {
                f = crear(i);
                ft.add(R.id.contenedor, f, "tab" + i);
            }
            if (i == tab) {
                ft.show(f);
            } else {
                ft.hide(f);
            }
        }
        // commitNow applies the transaction before returning, so the fragments exist by the time
        // the next mostrar looks them up by tag.
        ft.commitNow();
    }

    private Fragment crear(int tab) {
        switch (tab) {
            case 1:
                return CatalogoFragment.newInstance("", "");
            case 2:
                return TusFichasFragment.newInstance("", "");
            case 3:
                return AjustesFragment.newInstance("", "");
            default:
                return HomeFragment.newInstance("", "");
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inicio, menu);
        // Read each time the menu is built, so the checkmark reflects whether the service is
        // currently running.
        menu.findItem(R.id.i_web).setChecked(Servicio.isEncendido());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.i_notif:
                startActivity(new Intent(this, Notificaciones.class));
                return true;
            case R.id.i_descargas:
                startActivity(new Intent(this, Descargas.class));
                return true;
            case R.id.i_web:
                Intent servicio = new Intent(this, Servicio.class);
                // The checkmark is set to the opposite of the state read here rather than read
                // back, because startService and stopService do not take effect before they
                // return.
                boolean encendido = Servicio.isEncendido();
                if (encendido) {
                    stopService(servicio);
                } else {
                    startService(servicio);
                    Toast.makeText(this, getString(R.string.web_on,
                            "http://" + new Servicio(this).getDeviceIp() + ":8080"), Toast.LENGTH_LONG).show();
                }
                item.setChecked(!encendido);
                return true;
            case R.id.i_promo:
                pedirCodigo();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Stores the typed code as "promocode" and starts Main again, whose check in the database decides. */
    private void pedirCodigo() {
        final EditText codigo = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.promo)
                .setView(codigo)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty code is rejected without storing anything and leaves this
                        // screen open.
                        if (codigo.getText().length() == 0) {
                            Toast.makeText(Inicio.this, R.string.promo_vacio, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Widget.putDataPref(Inicio.this, "promocode", codigo.getText().toString());
                        startActivity(new Intent(Inicio.this, Main.class));
                        finish();
                    }
                })
                .show();
    }
}
