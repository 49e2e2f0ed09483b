package mx.zentarix.playmlite.android.activities;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import mx.zentarix.playmlite.android.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A film played in the light player starts again where it was stopped (job 14). */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlayerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The extras the film page puts when the light player is chosen. */
    private Intent film() {
        String media = "http://gamovideo.com/media/gv1006a/v.mp4";
        return new Intent(ctx, OfflinePlayer.class).putExtra(OfflinePlayer.EXTRA_CODE, new String[]{media, "Noche de lobos"})
                .putExtra("titulo", "Noche de lobos").putExtra("puntuacion", "6.5").putExtra("poster", "http://img.example/poster/1006.png")
                .putExtra("id", "1006").putExtra("fondo", "http://img.example/cover/1006.png").putExtra("link", media);
    }

    @Test
    public void theFilmResumesWhereItWasStopped() throws Exception {
        Host.login("marcos", "marea77");
        FirebaseDatabase.getInstance().getReference().child("users/marcos/pelis/1006").removeValue();
        try {
            ActivityController<OfflinePlayer> first = Robolectric.buildActivity(OfflinePlayer.class, film()).setup();
            assertTrue(Host.until(() -> first.get().videoView.isPlaying(), 5000));
            assertEquals(0, first.get().videoView.getCurrentPosition());
            first.get().onSeekEnded(754000);  // the user drags the seek bar
            first.pause().stop();
            Map<?, ?> record = (Map<?, ?>) Host.read("users/marcos/pelis/1006");
            assertEquals("754000", record.get("time"));
            assertEquals("0", record.get("serie"));
            assertEquals("Noche de lobos", record.get("titulo"));
            first.destroy();

            OfflinePlayer second = Robolectric.buildActivity(OfflinePlayer.class, film()).setup().get();
            assertTrue(Host.until(() -> second.videoView.getCurrentPosition() == 754000, 5000));
            assertTrue(second.videoView.isPlaying());
        } finally {
            FirebaseDatabase.getInstance().getReference().child("users/marcos/pelis/1006").removeValue();
        }
    }
}
