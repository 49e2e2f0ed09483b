/*
 * Runs the app's launch and login screen as a chain of asynchronous steps, each started only from
 * the previous step's callback: onCreate seeds default preferences, internetTest checks
 * connectivity, cccValidator fetches and stores a "c" value, testCode applies any stored promo
 * code from the Firebase "promo" node, and checkForUpdateApp reads the "version" node and may show
 * update or notice dialogs. Only then does continueRun inflate the login layout, after
 * sesionChecker has possibly moved on to another screen. The steps share the progress dialog mpd,
 * the olvidar flag, dixurl and the preference store reached through Widget. Login posts the
 * credentials, converts the XML reply to JSON and saves the returned sid.
 */
package mx.zentarix.playmlite.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.util.ArrayList;

import mx.zentarix.playmlite.android.activities.Descargas;
import mx.zentarix.playmlite.android.activities.Inicio;
import mx.zentarix.playmlite.android.activities.Notificaciones;
import mx.zentarix.playmlite.android.activities.WebView;
import mx.zentarix.playmlite.android.data.ObtRecursos;
import mx.zentarix.playmlite.android.models.User;
import mx.zentarix.playmlite.android.services.Servicio;
import mx.zentarix.playmlite.android.utils.Conexiones;
import mx.zentarix.playmlite.android.utils.Consts;
import mx.zentarix.playmlite.android.utils.Fuentes;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;
import mx.zentarix.playmlite.android.utils.Utils;
import mx.zentarix.playmlite.android.utils.Widget;

import org.json.JSONObject;

/**
 * Activity that acts as its own click listener for the login controls, which setListenners
 * registers once the layout exists.
 */
public class Main extends AppCompatActivity implements View.OnClickListener {

    private EditText mUser, mPass;
    /**
     * Static, so the value from the last successful login stays set across instances until
     * startActivityInicio writes it to preferences.
     */
    private static String sid;
    private TextView txt_tool, txt_reg, txt_recover, txt_sesion;
    private CardView mSesion;
    private ImageView mTwitter;
    /**
     * One progress dialog reused by every network step; each step shows it before its request and
     * dismisses it in every callback path.
     */
    private MyProgressDialog mpd;
    /**
     * Store page opened by the "download" button; sesionChecker replaces it with the "dixurl"
     * preference when that is non-empty.
     */
    private String dixurl = "https://play.google.com/store/apps/details?id=com.example.newapp";
    /**
     * When true, the new-app prompt in showExtended is skipped; it starts true when the "newapp"
     * preference is non-empty and the prompt's checkbox changes it.
     */
    private Boolean olvidar = false;

    /**
     * Only prepares preferences and the progress dialog; the layout is not inflated here but later
     * in continueRun, once the startup chain finishes.
     */
    protected void onCreate(Bundle mbundle) {
        super.onCreate(mbundle);
        mpd = new MyProgressDialog(this, R.mipmap.ic_launcher);
        // Not cancelable, so the user cannot dismiss it while a request is still running and
        // trigger the next step a second time.
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);

        // Each default is written only when the preference is null, empty or, for some keys, equal
        // to the urlDefault string, so values the user already chose survive later launches.
        if(Widget.getDataPref(this, "defserver")==null || Widget.getDataPref(this, "defserver").equals(""))
            Widget.putDataPref(this, "defserver", "streamcloud");
        if(Widget.getDataPref(this, "player")==null || Widget.getDataPref(this, "player").equals(getString(R.string.urlDefault)) || Widget.getDataPref(this, "player").equals(""))
            Widget.putDataPref(this, "player", "C");
        // Cleared on every launch, whatever value the previous run left.
        Widget.putDataPref(this, "isrunnec", "");
        if(Widget.getDataPref(this, "dworden").equals(getString(R.string.urlDefault)) || Widget.getDataPref(this, "dworden").equals(""))
            Widget.putDataPref(this, "dworden", "R");
        // No promo code stored: the ad id goes back to the default (unless premium) and the code
        // is set to the urlDefault string, which testCode then looks up.
        if(Widget.getDataPref(this, "promocode") == null || Widget.getDataPref(this, "promocode").equals(getString(R.string.urlDefault)) || Widget.getDataPref(this, "promocode").equals("")){
            setDefaultAd();
            Widget.putDataPref(this, "promocode", getString(R.string.urlDefault));
        }
        // Any non-empty "newapp" value, such as the "forget" written by showExtended, turns the
        // new-app prompt off.
        String newapp = Widget.getDataPref(this, "newapp");
        if(newapp!=null && !newapp.isEmpty()){
            olvidar = true;
        }
        else{
            olvidar = false;
        }
        // Starts the chain internetTest, cccValidator, testCode, checkForUpdateApp, continueRun.
        internetTest();
    }

    /**
     * Last step of the startup chain, reached from checkForUpdateApp or showNotice.
     */
    private void continueRun(){
        // Runs before the layout is built; it may start another activity and call finish, yet the
        // rest of this method still inflates the login views.
        sesionChecker();
        // Orientation and fullscreen flags are set before setContentView so the first layout
        // already uses them.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        Toolbar toolbar_main = (Toolbar) findViewById(R.id.toolbar);
        toolbar_main.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar_main);
        txt_tool = (TextView) findViewById(R.id.txt_titulo);
        txt_reg = (TextView) findViewById(R.id.textView2);
        txt_recover = (TextView) findViewById(R.id.pwrecovery);
        txt_sesion = (TextView) findViewById(R.id.textView);
        mUser = (EditText) findViewById(R.id.editText);
        mPass = (EditText) findViewById(R.id.editText2);
        mSesion = (CardView) findViewById(R.id.cardView);
        mTwitter = (ImageView) findViewById(R.id.imageView4);
        // set fonts
        setFonts();
        setListenners();
    }

    /**
     * Opens the URL with a VIEW intent in a new task and finishes this activity, so the startup
     * chain does not resume afterwards.
     */
    private void updateApp(String url){
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    /**
     * Non-cancelable notice: "OMITIR" continues to the login flow; "MAS INFO" stores "notice"="1",
     * so later launches skip the notice, and opens its link.
     */
    private void showNotice(String notice, final String noticeurl){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(notice);
        builder.setCancelable(false);
        builder.setNegativeButton("OMITIR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                continueRun();
            }
        });
        builder.setPositiveButton("MAS INFO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Widget.putDataPref(Main.this, "notice", "1");
                updateApp(noticeurl);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the "version" node once; every path ends in continueRun, updateApp or showNotice, so
     * the chain always moves on or leaves.
     */
    private void checkForUpdateApp(){
        try {
            mpd.show();
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
            Query queryRef = ref.child("version");
            queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mpd.dismiss();
                    String code, important, dixmaxUrl;
                    final String url, notice, noticeurl, noticestate;
                    try {
                        // getValue() returns null for a missing child, so toString throws and the
                        // catch below handles it.
                        code = snapshot.child("code").getValue().toString();
                        url = snapshot.child("url").getValue().toString();
                        important = snapshot.child("important").getValue().toString();
                        notice = snapshot.child("notice").getValue().toString();
                        noticeurl = snapshot.child("noticiaurl").getValue().toString();
                        noticestate = snapshot.child("noticiastate").getValue().toString();
                        dixmaxUrl = snapshot.child("dixmax").getValue().toString();
                    } catch (Exception e) {
                        // A version node without one of these children goes on as when it cannot be read
                        continueRun();
                        return;
                    }
                    // Saved so that sesionChecker can later override the default dixurl.
                    Widget.putDataPref(Main.this, "dixurl", dixmaxUrl);
                    // The remote code is compared with the fixed value 92: a code of 93 shows the
                    // update dialog, while 92 or lower goes straight to the notice check.
                    if(Integer.parseInt(code) > 92){
                        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                        builder.setMessage(getString(R.string.update_text));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.update_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                updateApp(url);
                            }
                        });
                        // When "important" is "1" no negative button is added and the dialog is
                        // not cancelable, so updating is the only way out.
                        if(!important.equals("1")){
                            builder.setNegativeButton(getString(R.string.update_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // After declining an update the same notice rule applies: show
                                    // the notice only while noticestate is "1" and the "notice"
                                    // preference is still empty.
                                    if(noticestate.equals("1")){
                                        String hasSeen = Widget.getDataPref(Main.this, "notice");
                                        if(hasSeen != null && !hasSeen.equals("")){
                                            continueRun();
                                        }
                                        else{
                                            showNotice(notice, noticeurl);
                                        }
                                    }
                                    else{
                                        continueRun();
                                    }
                                }
                            });
                        }
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else{
                        // No update needed; the notice shows at most until the user taps "MAS
                        // INFO", which writes the "notice" preference.
                        if(noticestate.equals("1")){
                            String hasSeen = Widget.getDataPref(Main.this, "notice");
                            if(hasSeen != null && !hasSeen.equals("")){
                                continueRun();
                            }
                            else{
                                showNotice(notice, noticeurl);
                            }
                        }
                        else{
                            continueRun();
                        }
                    }
                }
                // A failed or denied read does not block startup; the login flow continues without
                // update checks.
                @Override
                public void onCancelled(DatabaseError error) {
                    mpd.dismiss();
                    continueRun();
                }
            });
        }catch (Exception ignored){
            mpd.dismiss();
            continueRun();
        }
    }

    /**
     * Overwrites the ad id preference with the value used while a promo code is active.
     */
    private void setNoAds(){
        Widget.putDataPref(this, "id_int", "111");
    }

    /**
     * Writes the default ad id only for non-premium users; for premium users the stored "id_int"
     * is left unchanged.
     */
    private void setDefaultAd(){
        Servicio sSrvc = new Servicio(this);
        boolean hasPremium = sSrvc.isPremium();
        if(!hasPremium) {
            Widget.putDataPref(this, "id_int", getString(R.string.int_id));
        }
    }

    /**
     * Checks the stored "promocode" against the "promo" node, then always continues with
     * checkForUpdateApp, whatever the result.
     */
    private void testCode(){
        mpd.show();
        try{
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
            Query queryRef = ref.child("promo");
            queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mpd.dismiss();
                    try{
                        // First checks that a child keyed by the stored code exists, then scans
                        // all children for one whose "codigo" field matches.
                        boolean hasChild = snapshot.hasChild(Widget.getDataPref(getApplicationContext(), "promocode"));
                        if(hasChild){
                            for (DataSnapshot item: snapshot.getChildren()) {
                                String codigo = item.child("codigo").getValue().toString();
                                if(codigo.equals(Widget.getDataPref(getApplicationContext(), "promocode"))){
                                    String nombre = item.child("nombre").getValue().toString();
                                    String inicio = item.child("inicio").getValue().toString();
                                    String fin = item.child("fin").getValue().toString();
                                    String estado = item.child("estado").getValue().toString();
                                    // Only "activo" enables the promo: for example nombre "A",
                                    // inicio "1", fin "2" is stored as "A@1@2" and ads are turned
                                    // off.
                                    if(estado.equals("activo")){
                                        Widget.putDataPref(getApplicationContext(), "promocode", codigo);
                                        Widget.putDataPref(getApplicationContext(), "promodata", nombre+"@"+inicio+"@"+fin);
                                        setNoAds();
                                    }
                                    else{
                                        // A known but inactive code is dropped: ads go back to the
                                        // default and the code is reset.
                                        setDefaultAd();
                                        Widget.putDataPref(getApplicationContext(), "promocode", getString(R.string.urlDefault));
                                    }
                                    // Stops at the first child whose "codigo" matches, so a later
                                    // duplicate is never read.
                                    break;
                                }
                            }
                        }
                        else{
                            setDefaultAd();
                            Widget.putDataPref(getApplicationContext(), "promocode", getString(R.string.urlDefault));
                        }

                        checkForUpdateApp();
                    }catch (Exception ignored){
                        setDefaultAd();
                        checkForUpdateApp();
                    }
                }
                @Override
                public void onCancelled(DatabaseError error) {
                    mpd.dismiss();
                    setDefaultAd();
                    Widget.putDataPref(getApplicationContext(), "promocode", getString(R.string.urlDefault));
                    checkForUpdateApp();
                }
            });
        }catch (Exception ignored){
            mpd.dismiss();
            setDefaultAd();
            Widget.putDataPref(getApplicationContext(), "promocode", getString(R.string.urlDefault));
            checkForUpdateApp();
        }
    }

    /**
     * Fetches a JSON object with field "c" using 70-second connect and response timeouts; a usable
     * value leads to testCode, anything else to cccError.
     */
    private void cccValidator(){
        mpd.show();
        AsyncHttpClient cliente = new AsyncHttpClient();
        cliente.setConnectTimeout(70000);
        cliente.setResponseTimeout(70000);
        cliente.get(Consts._NATIVE_NEXT_KEYS[4], new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                mpd.dismiss();
                if (statusCode == 200) {
                    String respuesta = new String(body);
                    // Quick substring check before parsing; a body without "c" never reaches the
                    // JSON parser.
                    if(respuesta.contains("c")) {
                        try {
                            JSONObject obj = new JSONObject(respuesta);
                            String ccc = obj.getString("c");
                            Widget.putDataPref(Main.this, "ccc", ccc);

                            // Reads the value back from preferences, so an empty "c" still counts
                            // as a failure.
                            String ccc_final = Widget.getDataPref(Main.this, "ccc");
                            if(ccc_final != null && !ccc_final.isEmpty()) {
                                testCode();
                            }
                            else{
                                cccError();
                            }
                        } catch (Exception e) {
                            cccError();
                        }
                    }
                    else{
                        cccError();
                    }
                }
                else{
                    cccError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body,
                                  Throwable error) {
                mpd.dismiss();
                cccError();
            }
        });
    }

    /**
     * Blocking dialog: retry restarts from the connectivity check, and "SALIR" ends the process.
     */
    private void cccError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Tenemos problemas con el certificado ccc. Qué desea hacer?");
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                internetTest();
            }
        });

        builder.setNegativeButton("SALIR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                closeApp();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends the task to the background, then kills this process.
     */
    private void closeApp(){
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * compruebaConexion returning 0 means no connection; then the user can retry, which calls this
     * method again, or open the offline Descargas screen.
     */
    private void internetTest() {
        Conexiones cc = new Conexiones();
        if(cc.compruebaConexion(this)==0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.no_conn));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    internetTest();
                }
            });
            builder.setNegativeButton(getString(R.string.m_offline).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                    startActivity(new Intent(getApplicationContext(), Descargas.class));
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else{
            // Connected: continue the chain with the "c" request.
            cccValidator();
        }
    }
    // set sesion checker
    private void sesionChecker(){
        // A stored sid that is neither empty nor the urlDefault string counts as an active
        // session.
        if(!Widget.getDataPref(this, "sid").equals(getString(R.string.urlDefault)) && !Widget.getDataPref(this, "sid").equals("")){
            // Launched from a notification, shown by a "titulo" extra: all five extras are passed
            // on to Notificaciones and this screen closes.
            if (getIntent().getStringExtra("titulo")!=null){
                Intent intent = new Intent(this, Notificaciones.class);
                intent.putExtra("titulo", getIntent().getStringExtra("titulo"));
                intent.putExtra("imagen", getIntent().getStringExtra("imagen"));
                intent.putExtra("link", getIntent().getStringExtra("link"));
                intent.putExtra("autor", getIntent().getStringExtra("autor"));
                intent.putExtra("fecha", getIntent().getStringExtra("fecha"));
                startActivity(intent);
                finish();
            }
            else{
                String dix = Widget.getDataPref(this, "dixurl");
                if(dix!=null && !dix.isEmpty()){
                    dixurl = dix;
                }
                // With a session, either the new-app prompt decides where to go next or, when it
                // is turned off, Inicio opens at once.
                if(!olvidar) {
                    showExtended(true);
                }
                else {
                    startActivity(new Intent(this, Inicio.class));
                    finish();
                }
            }
        }
        else{
            // Without a session the login screen stays; the prompt may still show, but closing it
            // leaves the user here.
            String dix = Widget.getDataPref(this, "dixurl");
            if(dix!=null && !dix.isEmpty()){
                dixurl = dix;
            }
            if(!olvidar) {
                showExtended(false);
            }
        }
    }
    // set fonts
    private void setFonts() {
        // Fonts are applied to both input fields and all four text views found in continueRun.
        Fuentes f = new Fuentes(this);
        f.setFonts_ed(mUser, mPass);
        f.setFonts_tv(txt_tool, txt_reg, txt_sesion, txt_recover);
    }
    // set listenners & default server
    private void setListenners(){
        // "http" defaults to "PML2"; goRecoverPass picks its scheme from this value, and
        // serverProb changes it.
        if(Widget.getDataPref(this, "http").equals(getString(R.string.urlDefault)) || Widget.getDataPref(this, "http").equals(""))
            Widget.putDataPref(this, "http", "PML2");
        txt_reg.setOnClickListener(this);
        txt_recover.setOnClickListener(this);
        mSesion.setOnClickListener(this);
        mTwitter.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.pwrecovery:
                goRecoverPass();
                break;
            case R.id.textView2:
                goRegistro();
                break;
            case R.id.imageView4:
                goTwitter();
                break;
            case R.id.cardView:
                emptyChecker();
                break;
        }
    }
    // check if edittext user & pw are not empty
    private void emptyChecker(){
        // Both fields must be non-empty before any request is made.
        if(mPass.getText().toString().isEmpty() || mUser.getText().toString().isEmpty()){
            Toast.makeText(this, getString(R.string.empty_field), Toast.LENGTH_SHORT).show();
        }
        else{
            // An email address in the user field is rejected with a toast, so login goes on only
            // with a value Utils.isEmail does not accept.
            if(Utils.isEmail(mUser.getText().toString())){
                Toast.makeText(this, getString(R.string.unvalid_user), Toast.LENGTH_LONG).show();
            }
            else{
                goSesion();
            }
        }
    }

    /**
     * Opens the social page inside the app's WebView activity through starWebActivity.
     */
    private void goTwitter() {
        starWebActivity("https://twitter.com/exampleaccount");
    }

    /**
     * Opens the registration page in the in-app WebView with the "reg" title.
     */
    private void goRegistro() {
        // the new password is typed on this page
        startActivity(new Intent(this, WebView.class).putExtra("titulo", getString(R.string.reg)).putExtra("link", "https://forum.example/ucp.php?mode=register"));
    }

    /**
     * "PML1" selects https and any other value http; for example the default "PML2" opens the page
     * over http.
     */
    private void goRecoverPass() {
        String scheme;
        if(Widget.getDataPref(this, "http").equals("PML1")){
            scheme = "https";
        }
        else{
            scheme = "http";
        }
        startActivity(new Intent(this, WebView.class).putExtra("titulo", getString(R.string.pw_recovery)).putExtra("link", scheme+"://forum.example/ucp.php?mode=sendpassword"));
    }

    /**
     * Cancelable dialog shown after a failed login; either button stores the chosen value in
     * "http" and retries goSesion.
     */
    private void serverProb(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.server_dw));
        builder.setCancelable(true);
        final Context ctx = this;
        builder.setPositiveButton("PML2", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Widget.putDataPref(ctx, "http", "PML2");
                goSesion();
            }
        });
        builder.setNegativeButton("PML1", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Widget.putDataPref(ctx, "http", "PML1");
                goSesion();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * startInicio is true when a session exists; then leaving the prompt without downloading opens
     * Inicio, otherwise the login screen stays.
     */
    private void showExtended(final Boolean startInicio){
        final Dialog ventana = new Dialog(this);
        ventana.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ventana.setCancelable(true);
        ventana.setCanceledOnTouchOutside(true);
        ventana.setContentView(R.layout.server_prompt);
        TextView text = (TextView) ventana.findViewById(R.id.subtitulo);
        text.setText("Ya esta disponible nuestra nueva aplicacion (DixMax) en la PlayStore, tiene mas enlaces que PlayM Lite, puedes descargartela ya o seguir usando PlayM Lite.");
        Button btn_ok = (Button) ventana.findViewById(R.id.custom_dialog_btn_done);
        final CheckBox btn_cb = (CheckBox) ventana.findViewById(R.id.custom_dialog_btn_forget);
        Button btn_cancel = (Button) ventana.findViewById(R.id.custom_dialog_btn_cancel);
        btn_ok.setText("DESCARGAR DIXMAX");
        btn_cancel.setText("SEGUIR EN PLAYM LITE");

        // The checkbox only changes the in-memory flag; it is written to preferences when the
        // dialog is left.
        btn_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                olvidar = isChecked;
            }
        });
        final Context ctx = this;
        btn_ok.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                ventana.dismiss();
                // With the box checked, "newapp"="forget" is saved, so onCreate sets olvidar on
                // later launches and the prompt no longer shows.
                if(olvidar){
                    Widget.putDataPref(ctx, "newapp", "forget");
                }
                // Leaves this app for the other app's store page and finishes this activity.
                updateApp(dixurl);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                ventana.dismiss();
                if(olvidar){
                    Widget.putDataPref(ctx, "newapp", "forget");
                }
                if(startInicio) {
                    startActivity(new Intent(Main.this, Inicio.class));
                    finish();
                }
            }
        });

        // Covers back-press and outside taps; dismiss() from the buttons does not fire this
        // listener, so Inicio is not started twice.
        ventana.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(olvidar){
                    Widget.putDataPref(ctx, "newapp", "forget");
                }
                if(startInicio) {
                    startActivity(new Intent(Main.this, Inicio.class));
                    finish();
                }
            }
        });

        ventana.show();
    }

    /**
     * Posts the two fields as form parameters with 70-second timeouts; the reply decides between
     * Inicio, a credentials toast and serverProb.
     */
    private void goSesion() {
        mpd.show();
        AsyncHttpClient cliente = new AsyncHttpClient();
        final ObtRecursos recursos = new ObtRecursos();
        RequestParams params = new RequestParams();
        String url = "https://forum.example/ucp.php?mode=login&apikey=YOUR_API_KEY";
        params.put("username", mUser.getText().toString());
        params.put("password", mPass.getText().toString());
        cliente.setConnectTimeout(70000);
        cliente.setResponseTimeout(70000);
        cliente.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                if (statusCode == 200) {
                    mpd.dismiss();
                    String respuesta = new String(body);
                    // The reply is XML; it is turned into JSON so obtDatosJSON, called with mode
                    // 1, can return the list of users.
                    XmlToJson xmlToJson = new XmlToJson.Builder(respuesta).build();
                    JSONObject jsonObject = xmlToJson.toJson();
                    ArrayList<User> lista = recursos.obtDatosJSON(jsonObject, 1);
                    // A null list means the reply could not be read, which is treated as a server
                    // problem rather than bad credentials.
                    if (lista == null) {
                        Toast.makeText(Main.this, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                        serverProb();
                    }
                    else if(lista.get(0).getSid()!=null){
                        sid = lista.get(0).getSid();
                        startActivityInicio();
                    }
                    else{
                        Toast.makeText(Main.this, getString(R.string.user_pw_err), Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Network failures and error status codes offer the server choice instead of a
            // credentials message.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body,
                                  Throwable error) {
                mpd.dismiss();
                serverProb();
            }
        });
    }
    // start Inicio screen
    private void startActivityInicio(){
        String user = mUser.getText().toString().trim();
        Widget.putDataPref(this, "sid", sid);
        Widget.putDataPref(this, "usrhashed", Utils.hashCode(user));
        Widget.putDataPref(this, "usr", user);
        startActivity(new Intent(getApplicationContext(), Inicio.class));
        finish();
    }
    //start Webview activity
    private void starWebActivity(String url){
        startActivity(new Intent(this, WebView.class).putExtra("titulo", "PlayMax Lite - Twitter").putExtra("link", url));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The offline entry closes this screen and opens Descargas; other items go to the default
     * handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.t_offline) {
            finish();
            startActivity(new Intent(getApplicationContext(), Descargas.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
