/*
 * Plays one video in an ExoMedia VideoView, from a local path or, in stream mode, from a URL, with
 * its title shown on the controls. Stream mode is switched on when the intent carries a "titulo"
 * extra; it records the item's details so the playback position can be stored through
 * FirebaseTime, restored from the user's saved entry once the video is prepared, and paired with
 * an interstitial ad. The isAd flag and time field tie the ad to playback: the position is
 * captured before the ad shows and restored after it closes, and onPause leaves the video running
 * while an ad is pending. The lifecycle callbacks save the position in stream mode, then pause or
 * release the player.
 */
package mx.zentarix.playmlite.android.activities;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.VideoControlsButtonListener;
import com.devbrackets.android.exomedia.listener.VideoControlsSeekListener;
import com.devbrackets.android.exomedia.ui.widget.VideoControls;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.services.FirebaseTime;
import mx.zentarix.playmlite.android.utils.Widget;

public class OfflinePlayer extends AppCompatActivity implements VideoControlsSeekListener {
    /**
     * Intent key of a string array whose first element is the video location and whose second is
     * the title shown on the controls.
     */
    public static final String EXTRA_CODE = "EXTRA_CODE";
    protected VideoView videoView;

    protected String url;
    protected String title;
    protected String titulo;
    protected String ficha;
    protected String poster;
    protected String fondo;
    /**
     * "0" when the extras carry "id", "1" when they use the "serie..." keys instead; it stays null
     * outside stream mode, which also keeps saveSeek from writing.
     */
    protected String type;
    protected String puntuacion;

    /**
     * Set in retrieveExtras; chooses URI or path playback and turns on saving, restoring and the
     * ad.
     */
    protected boolean stream = false;
    protected boolean isAd = false;
    /**
     * Last known position in milliseconds, written by onPause and onAdLoaded and read when the ad
     * closes to seek back.
     */
    protected long time = 0;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_player);
        isAd = false;
        retrieveExtras();
        init();
    }

    /**
     * The ad unit id comes from the "id_int" preference. isAd is raised before loading so an
     * onPause during loading or display leaves playback alone.
     */
    private void mostrar(){
        isAd = true;
        String mId = Widget.getDataPref(OfflinePlayer.this,"id_int");
        mInterstitialAd = new InterstitialAd(OfflinePlayer.this);
        mInterstitialAd.setAdUnitId(mId);
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                // If the video stopped while the ad covered it, playback restarts and jumps back
                // to the position captured in onAdLoaded, e.g. 125000 ms when the ad appeared two
                // minutes and five seconds in.
                mInterstitialAd = null;
                if(videoView != null) {
                    if(!videoView.isPlaying()){
                        videoView.start();
                        videoView.seekTo(time);
                    }
                }
                isAd = false;
            }

            @Override
            public void onAdLoaded() {
                // The position is taken just before show so the close handler can seek back to it;
                // the reference is cleared afterwards whether or not the ad was shown.
                if(mInterstitialAd != null){
                    isAd = true;
                    if(videoView != null){
                        time = videoView.getCurrentPosition();
                    }
                    mInterstitialAd.show();
                }
                mInterstitialAd = null;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                mInterstitialAd = null;
                isAd = false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (videoView != null) {
            saveSeek();
            videoView.release();
            videoView = null;  // saved and released: stop and destroy leave it
        }
    }

    /**
     * Writes only in stream mode with a known type, sending the "usr" preference value, the item
     * details, and the current position and duration as strings.
     */
    private void saveSeek(){
        if(type != null) {
            if (stream) {
                FirebaseTime.createUserToSeekPeli(Widget.getDataPref(getApplicationContext(), "usr"), ficha, String.valueOf(videoView.getCurrentPosition()), titulo, poster, fondo, type, "0", puntuacion, String.valueOf(videoView.getDuration()));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (videoView != null) {
            saveSeek();
            videoView.pause();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // The position is always captured, but pausing is skipped while an ad is pending or
            // showing, since opening the interstitial pauses this activity too.
            time = videoView.getCurrentPosition();
            if (!isAd) {
                videoView.pause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            saveSeek();
            videoView.release();
        }
    }

    /**
     * The controls report seeks here; onSeekEnded applies the final position to the player itself.
     */
    @Override
    public boolean onSeekStarted() {
        return true;
    }

    @Override
    public boolean onSeekEnded(long newPosition) {
        videoView.seekTo(newPosition);
        return true;
    }

    protected void retrieveExtras() {
        Bundle extras = getIntent().getExtras();
        // The EXTRA_CODE array must be present with at least two entries, or these reads throw.
        url = extras.getStringArray(EXTRA_CODE)[0];
        title = extras.getStringArray(EXTRA_CODE)[1];

        if(extras.getString("titulo") != null){
            stream = true;

            // With "titulo" present, the presence of "id" picks the key set: "id", "titulo" and
            // "fondo" give type "0", otherwise "serieid", "serietit" and "serieFondo" give type
            // "1"; "poster" and "puntuacion" are read in both cases.
            if(extras.getString("id") == null){
                ficha = extras.getString("serieid");
                titulo = extras.getString("serietit");
                poster = extras.getString("poster");
                fondo = extras.getString("serieFondo");
                puntuacion = extras.getString("puntuacion");
                type = "1";
            } else {
                ficha = extras.getString("id");
                titulo = extras.getString("titulo");
                poster = extras.getString("poster");
                fondo = extras.getString("fondo");
                puntuacion = extras.getString("puntuacion");
                type = "0";
            }
        } else {
            stream = false;
        }
    }

    protected void init() {
        videoView = (VideoView) findViewById(R.id.video_play_activity_video_view);
        videoView.setHandleAudioFocus(true);

        final VideoControls controls  = videoView.getVideoControls();
        controls.setSeekListener(OfflinePlayer.this);
        controls.setTitle(title);
        controls.setPlayPauseDrawables(getResources().getDrawable(R.drawable.ic_play_arrow_white_48dp),
                getResources().getDrawable(R.drawable.ic_pause_white_48dp));

        // Next and previous are repurposed as an orientation toggle sharing one icon; the handlers
        // below show only one of them at a time.
        controls.setNextDrawable(getResources().getDrawable(R.drawable.ic_screen_rotation_white_24dp));
        controls.setPreviousDrawable(getResources().getDrawable(R.drawable.ic_screen_rotation_white_24dp));

        controls.setNextButtonEnabled(true);
        controls.setNextButtonRemoved(false);
        // Each handler returns false, leaving the controls' own handling of that button in place
        // after the orientation change.
        controls.setButtonListener(new VideoControlsButtonListener() {
            @Override
            public boolean onPlayPauseClicked() {
                return false;
            }

            @Override
            public boolean onPreviousClicked() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                controls.setNextButtonEnabled(true);
                controls.setNextButtonRemoved(false);
                controls.setPreviousButtonEnabled(false);
                controls.setPreviousButtonRemoved(true);
                return false;
            }

            @Override
            public boolean onNextClicked() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                controls.setNextButtonEnabled(false);
                controls.setNextButtonRemoved(true);
                controls.setPreviousButtonEnabled(true);
                controls.setPreviousButtonRemoved(false);
                return false;
            }

            @Override
            public boolean onRewindClicked() {
                return false;
            }

            @Override
            public boolean onFastForwardClicked() {
                return false;
            }
        });
        videoView.setKeepScreenOn(true);

        // Stream URLs are parsed into a Uri, while other locations go in as a file path.
        if(stream){
            videoView.setVideoURI(Uri.parse(url));
        } else {
            videoView.setVideoPath(url);
        }
        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                // Playback starts at once; in stream mode the saved position is then requested and
                // the ad loaded, so the seek can land a moment after the start.
                videoView.start();
                if(stream) {
                    seeker();
                    mostrar();
                }
            }
        });
    }

    private void seeker(){
        try {
            DatabaseReference user = FirebaseTime.getReference();
            // Reads the stored entry under the "usr" value, then "pelis" and the item id. Only
            // type "0" is restored: a stored time of "90500" seeks to 90500 ms, while a missing
            // entry or a non-numeric value ends in the catch and playback stays where it is.
            user.child(Widget.getDataPref(OfflinePlayer.this, "usr")).child("pelis").child(ficha).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot data) {
                    try {
                        if (type.equals("0")) {
                            String time = data.child("time").getValue().toString();
                            videoView.seekTo(Integer.parseInt(time));
                        }
                    } catch (Exception e){
                        // Não está registrado
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        } catch (Exception e) {
            // If the read cannot even be set up, a fresh entry with position "0" is written
            // instead.
            FirebaseTime.createUserToSeekPeli(Widget.getDataPref(getApplicationContext(), "usr"), ficha, "0", titulo, poster, fondo, type, "0", puntuacion, String.valueOf(videoView.getDuration()));
        }
    }
}
