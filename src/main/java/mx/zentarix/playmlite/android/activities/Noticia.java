/*
 * Shows one news item whose title, summary, date, author, image URL and link all arrive as string
 * extras on the launching intent, locked to portrait. The extras are copied into fields first,
 * then the views are looked up, styled and filled. Three click handlers reuse those fields: the
 * floating button shares the link through a chooser, tapping the image hands its URL to an image
 * viewer, and the read-more button opens the in-app WebView activity with the link and title.
 */
package mx.zentarix.playmlite.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.Fuentes;
import mx.zentarix.playmlite.android.utils.Widget;

public class Noticia extends AppCompatActivity {

    private TextView mTitulo;
    private TextView mResumen;
    private TextView mFecha;
    private TextView mAutor;
    private ImageView mImagen;
    private Button mReadMore;
    private FloatingActionButton mFab;

    private String titulo;
    private String resumen;
    private String fecha;
    private String autor;
    private String imagen;
    private String link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras must be read before prepare and the click handlers run, since those use the
        // fields rather than the intent; a missing extra stays null.
        setArgs();
        // The action bar title is cleared so only the up arrow shows on the bar.
        setActionBar();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_noticia);

        mTitulo = (TextView) findViewById(R.id.mTitulo);
        mResumen = (TextView) findViewById(R.id.mDesc);
        mFecha = (TextView) findViewById(R.id.mFecha);
        mAutor = (TextView) findViewById(R.id.mAutor);
        mImagen = (ImageView) findViewById(R.id.mImagen);
        mReadMore = (Button) findViewById(R.id.button3);
        mFab = (FloatingActionButton) findViewById(R.id.fab);

        // Fonts and content can only be applied after all the findViewById calls above, since both
        // act on the found views.
        setFonts();

        prepare();

        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent returned by Widget.shareText is wrapped in a chooser so the user
                // picks the target app each time, with the play_news string as its title.
                startActivity(Intent.createChooser(Widget.shareText(link,Noticia.this),getString(R.string.play_news)));
            }
        });

        mImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(imagen), "image/*");
                startActivity(intent);
            }
        });

        mReadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The WebView activity receives the same "link" and "titulo" extra keys that
                // Notificaciones uses, so both screens open articles the same way.
                Intent web = new Intent(getApplicationContext(), WebView.class);
                web.putExtra("link", link);
                web.putExtra("titulo", titulo);
                startActivity(web);
            }
        });
    }

    private void setActionBar(){
        ActionBar actionb = getSupportActionBar();
        actionb.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#10000000")));
        actionb.setDisplayHomeAsUpEnabled(true);
        actionb.setTitle("");
    }

    private void setFonts(){
        Fuentes fuente = new Fuentes(Noticia.this);
        fuente.setFonts_tv(mTitulo,mResumen);
    }

    private void setArgs(){
        titulo = getIntent().getStringExtra("titulo");
        resumen = getIntent().getStringExtra("resumen");
        fecha = getIntent().getStringExtra("fecha");
        imagen = getIntent().getStringExtra("imagen");
        autor = getIntent().getStringExtra("autor");
        link = getIntent().getStringExtra("link");
    }

    private void prepare(){
        // Picasso loads the image asynchronously; the launcher icon is shown while loading and
        // stays if the load fails.
        Picasso.with(Noticia.this)
                .load(imagen)
                .error(R.mipmap.ic_launcher)
                .placeholder(R.mipmap.ic_launcher)
                .into(mImagen);

        mTitulo.setText(titulo);
        mResumen.setText(" "+resumen);
        mFecha.setText(fecha);
        mAutor.setText(autor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow enabled in setActionBar arrives as android.R.id.home and closes this
            // screen, returning to whatever launched it.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
