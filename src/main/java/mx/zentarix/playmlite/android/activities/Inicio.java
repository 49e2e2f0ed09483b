package mx.zentarix.playmlite.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import mx.zentarix.playmlite.android.HomeFragment;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.fragments.AjustesFragment;
import mx.zentarix.playmlite.android.fragments.CatalogoFragment;
import mx.zentarix.playmlite.android.fragments.TusFichasFragment;
import mx.zentarix.playmlite.android.services.Servicio;

/**
 * The main screen after login: the home sections, the catalogue, the user's lists and the settings,
 * one tab each. Each fragment is made the first time its tab is chosen and kept, hidden, afterwards.
 */
public class Inicio extends AppCompatActivity implements HomeFragment.OnFragmentInteractionListener,
        CatalogoFragment.OnFragmentInteractionListener, TusFichasFragment.OnFragmentInteractionListener,
        AjustesFragment.OnFragmentInteractionListener {

    private static final int[] TABS = {R.string.tab_inicio, R.string.tab_catalogo, R.string.tab_tusfichas, R.string.tab_ajustes};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        for (int titulo : TABS) {
            tabs.addTab(tabs.newTab().setText(titulo));
        }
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
        mostrar(tabs.getSelectedTabPosition());
    }

    private void mostrar(int tab) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TABS.length; i++) {
            Fragment f = fm.findFragmentByTag("tab" + i);
            if (f != null && i != tab) {
                ft.hide(f);
            }
        }
        Fragment f = fm.findFragmentByTag("tab" + tab);
        if (f == null) {
            ft.add(R.id.contenedor, crear(tab), "tab" + tab);
        } else {
            ft.show(f);
        }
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
        }
        return super.onOptionsItemSelected(item);
    }
}
