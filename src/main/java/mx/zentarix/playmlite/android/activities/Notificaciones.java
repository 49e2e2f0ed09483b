/*
 * Shows a single announcement in a card, taken either from the launching intent or, when the
 * intent has no "titulo" extra, from the "notif" node of the Firebase Realtime Database. In the
 * intent case the notif flag is set, a layout with or without an image is picked, and setElements
 * fills the card directly. In the database case a progress dialog covers one single read: an
 * "activo" estado fills the fields and goes through setter, while any other estado, a cancelled
 * read or an exception replaces the card with a no-notifications message through noNots. The
 * string "-" marks an absent image or link throughout.
 */
package mx.zentarix.playmlite.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import mx.zentarix.playmlite.android.Main;
import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;

public class Notificaciones extends AppCompatActivity {

    /**
     * True only when the content came from intent extras; decides whether leaving this screen
     * starts Main first.
     */
    private Boolean notif = false;

    private CardView mItem;
    private ImageView mImagen;
    private ImageView autAvatar;
    private TextView mAutor;
    private TextView mFecha;
    private TextView mTitulo;
    private String autor;
    private String fecha;
    private String imagen;
    private String link;
    private String titulo;

    private MyProgressDialog mpd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mpd = new MyProgressDialog(Notificaciones.this,R.mipmap.ic_launcher);
        // The back key can cancel the dialog, but touches outside it cannot.
        mpd.setCancelable(true);
        mpd.setCanceledOnTouchOutside(false);

        if(getIntent().getStringExtra("titulo") != null){
            notif = true;
            titulo = getIntent().getStringExtra("titulo");
            link = getIntent().getStringExtra("link");
            autor = getIntent().getStringExtra("autor");
            fecha = getIntent().getStringExtra("fecha");
            imagen = getIntent().getStringExtra("imagen");

            // This path needs an "imagen" extra whenever "titulo" is present; "-" selects the
            // layout without an image, and setElements skips loading an image for the same value.
            if(imagen.equals("-")){
                setContentView(R.layout.activity_notificaciones_no_image);
            } else {
                setContentView(R.layout.activity_notificaciones);
            }

            setActionBar();
            setElements();
        } else {
            setContentView(R.layout.activity_notificaciones);
            setActionBar();

            // The layout with an image view is used here because both setter and noNots look up
            // R.id.imagen.
            cargarNotificacion();
        }
    }

    /**
     * Used only for database content: loads imagen into the card's image view, then setElements
     * fills the texts and the click target.
     */
    private void setter(){
        mImagen = (ImageView) findViewById(R.id.imagen);
        Picasso.with(Notificaciones.this)
                .load(imagen)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(mImagen);

        setElements();
    }

    private void cargarNotificacion(){
        mpd.show();
        try {
            DatabaseReference database = FirebaseDatabase.getInstance().getReference();
            database.child("notif").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot data) {
                    // Dismissing first closes the dialog whichever branch follows.
                    mpd.dismiss();
                    // Comparing from the constant side keeps a missing estado, whose value is
                    // null, on the noNots branch instead of throwing.
                    if("activo".equals(data.child("estado").getValue())) {
                        // The two title parts are joined with one space, e.g. "Nuevo" and
                        // "estreno" become "Nuevo estreno"; each child here has toString called on
                        // its value, so all of them have to exist once estado is "activo".
                        titulo = data.child("titulo1").getValue().toString()
                                +" "+data.child("titulo2").getValue().toString();
                        autor = data.child("autor").getValue().toString();
                        link = data.child("link").getValue().toString();
                        imagen = data.child("imagen").getValue().toString();
                        fecha = data.child("fecha").getValue().toString();

                        setter();
                    } else {
                        noNots();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    mpd.dismiss();
                    noNots();
                }
            });
        } catch (Exception e){
            mpd.dismiss();
            noNots();
        }
    }

    /**
     * Looks up the same views as setElements plus the author avatar, puts the no-notification
     * string in the title and hides the rest with INVISIBLE, which keeps their space so the card
     * keeps its size.
     */
    private void noNots(){
        mImagen = (ImageView) findViewById(R.id.imagen);
        autAvatar = (ImageView) findViewById(R.id.imageView);
        mAutor = (TextView) findViewById(R.id.textViewDes);
        mTitulo = (TextView) findViewById(R.id.titulo);
        mFecha = (TextView) findViewById(R.id.textViewFech);
        mItem = (CardView) findViewById(R.id.item);

        mTitulo.setText(getString(R.string.m_notif_no));
        mAutor.setVisibility(View.INVISIBLE);
        mFecha.setVisibility(View.INVISIBLE);
        mImagen.setVisibility(View.INVISIBLE);
        autAvatar.setVisibility(View.INVISIBLE);
    }

    /**
     * Views are looked up on each call rather than in onCreate because which layout is set depends
     * on the path taken.
     */
    private void setElements(){
        mAutor = (TextView) findViewById(R.id.textViewDes);
        mTitulo = (TextView) findViewById(R.id.titulo);
        mFecha = (TextView) findViewById(R.id.textViewFech);
        mItem = (CardView) findViewById(R.id.item);

        mTitulo.setText(titulo);
        mFecha.setText(fecha);
        mAutor.setText(autor);

        if(!imagen.equals("-")){
            mImagen = (ImageView) findViewById(R.id.imagen);
            Picasso.with(Notificaciones.this)
                    .load(imagen)
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .into(mImagen);
        }

        // A "-" link leaves the card with no click listener; otherwise a tap opens the WebView
        // activity with the title and link.
        if(!link.equals("-")){
            mItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Notificaciones.this, WebView.class)
                            .putExtra("titulo", titulo)
                            .putExtra("link", link));
                }
            });
        }
    }

    private void setActionBar(){
        ActionBar actionb = getSupportActionBar();
        actionb.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
        actionb.setDisplayHomeAsUpEnabled(true);
        actionb.setTitle(getString(R.string.notif));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notif, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // This menu item opens a fixed page in the in-app WebView activity, independent of the
            // shown announcement.
            case R.id.t_twit:
                startActivity(new Intent(Notificaciones.this, WebView.class)
                        .putExtra("titulo","PlayMax Lite - Twitter")
                        .putExtra("link","https://twitter.com/example_app"));
                return true;
            case android.R.id.home:
                // When the content came from the intent, Main is started before finishing so the
                // user lands on Main rather than on whatever was behind this screen.
                if(notif){
                    startActivity(new Intent(Notificaciones.this,Main.class));
                    finish();
                } else {
                    finish();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The default back handling already finishes the activity; the branch only adds starting
        // Main when notif is set.
        super.onBackPressed();
        if(notif){
            startActivity(new Intent(Notificaciones.this,Main.class));
            finish();
        } else {
            finish();
        }
    }
}
