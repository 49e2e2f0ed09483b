/*
 * Lets the user post a video-host link for a film or an episode. onCreate reads the intent extras,
 * starts the audio spinner at the "lang" setting, and, for a season with episode "-", fills a
 * spinner with episodes 1..episodios. agregar checks that the link yields a host, builds the
 * database path from temporada and the chosen episode, and pushes one new child under its
 * "enlaces". Optional fields left blank are stored as "-".
 */
package mx.zentarix.playmlite.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.Utils;
import mx.zentarix.playmlite.android.utils.Widget;

/**
 * Adds a link to a film (peliculas/<id>/enlaces) or to an episode (series/<id>/temp<S>/ep<E>/enlaces),
 * where the title pages, the link lists and the players read them. "-" as temporada means a film;
 * "-" as episodio lets the user pick the episode among 1..episodios.
 */
public class AgregarEnlace extends AppCompatActivity {

    /**
     * Set once in onCreate and read again by agregar; temporada and episodio must always be
     * present, since equals is called on both without a null check.
     */
    private String serieid, temporada, episodio;
    private EditText mLink, mCalidad, mSub, mSonido;
    private Spinner mAudio, mEpisodio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agregar_enlace);

        serieid = getIntent().getStringExtra("serieid");
        temporada = getIntent().getStringExtra("temporada");
        episodio = getIntent().getStringExtra("episodio");
        // An int from Ficha, ListaEnlaces and the adapter; FichaNoSerie's "-" (a film) reads as 0.
        int episodios = getIntent().getIntExtra("episodios", 0);
        setTitle(getIntent().getStringExtra("titulo"));

        TextView mInfo = (TextView) findViewById(R.id.agr_info);
        mEpisodio = (Spinner) findViewById(R.id.agr_episodio);
        mLink = (EditText) findViewById(R.id.agr_link);
        mAudio = (Spinner) findViewById(R.id.agr_audio);
        mCalidad = (EditText) findViewById(R.id.agr_calidad);
        mSub = (EditText) findViewById(R.id.agr_sub);
        mSonido = (EditText) findViewById(R.id.agr_sonido);

        // The readers keep only links whose audio equals the "lang" setting: it comes first.
        String[] idiomas = getResources().getStringArray(R.array.agr_idiomas);
        // indexOf gives -1 when the stored language is not in R.array.agr_idiomas, and Math.max
        // turns that into the first entry.
        mAudio.setSelection(Math.max(0, Arrays.asList(idiomas).indexOf(Widget.getDataPref(this, "lang"))));

        // For a film, mInfo keeps its layout text and the episode spinner is left as laid out.
        if (!temporada.equals("-")) {
            String info = getString(R.string.sName) + " " + temporada;
            if (episodio.equals("-")) {
                ArrayList<String> eps = new ArrayList<>();
                // Example: episodios 3 gives the items for "1", "2" and "3"; episodios 0 leaves
                // the spinner empty, and agregar then refuses to save.
                for (int i = 1; i <= episodios; ++i) {
                    eps.add(getString(R.string.agr_episodio, "" + i));
                }
                mEpisodio.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, eps));
                mEpisodio.setVisibility(View.VISIBLE);
            } else {
                info += " - " + getString(R.string.agr_episodio, episodio);
            }
            mInfo.setText(info);
        }

        findViewById(R.id.agr_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                agregar();
            }
        });
    }

    private void agregar() {
        String link = mLink.getText().toString().trim();
        String host = Utils.getStreamHost(link);
        // An empty host from Utils.getStreamHost stops the save with a message, before any
        // database reference is made.
        if (host.equals("")) {
            Toast.makeText(this, getString(R.string.agr_no_host), Toast.LENGTH_LONG).show();
            return;
        }

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        if (temporada.equals("-")) {
            ref = ref.child("peliculas").child(serieid);
        } else {
            String ep = episodio;
            if (episodio.equals("-")) {
                // An empty spinner reports -1 as its selected position.
                if (mEpisodio.getSelectedItemPosition() < 0) {
                    Toast.makeText(this, getString(R.string.epis_empty), Toast.LENGTH_LONG).show();
                    return;
                }
                // Spinner positions are 0-based and episodes 1-based, so position 1 writes under
                // "ep2".
                ep = "" + (mEpisodio.getSelectedItemPosition() + 1);
            }
            // Example: serieid "55", temporada "2" and ep "7" give series/55/temp2/ep7.
            ref = ref.child("series").child(serieid).child("temp" + temporada).child("ep" + ep);
        }

        // push() creates a new unique key, so each save adds a link and never overwrites an
        // earlier one.
        DatabaseReference aux = ref.child("enlaces").push();
        aux.child("audio").setValue(mAudio.getSelectedItem().toString());
        aux.child("autor").setValue(Widget.getDataPref(this, "usr"));
        aux.child("calidad").setValue(texto(mCalidad));
        aux.child("host").setValue(host);
        aux.child("link").setValue(link);
        aux.child("sonido").setValue(texto(mSonido));
        aux.child("sub").setValue(texto(mSub));

        // The screen closes as soon as the writes are queued; the toast does not wait for the
        // database to confirm them.
        Toast.makeText(this, getString(R.string.agr_ok), Toast.LENGTH_SHORT).show();
        finish();
    }

    /** What the user wrote, or "-" as the app writes for a field it does not know. */
    private String texto(EditText campo) {
        // Trimmed first, so a field holding only spaces also becomes "-".
        String t = campo.getText().toString().trim();
        return t.equals("") ? "-" : t;
    }
}
