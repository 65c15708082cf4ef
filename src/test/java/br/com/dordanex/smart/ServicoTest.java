/*
 * Exercises Servico through MainActivity's controls: the play button, the station picker, media
 * keys, and a data source that fails to prepare. Each test drives the UI, then lets the RadioHost
 * rule step the looper so the started intents reach the service. It then checks Servico's static
 * state, the play/pause icon's resource id, the status text, the latest toast and notification 1.
 */
package br.com.dordanex.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServicoTest {

    @Rule
    public final RadioHost host = new RadioHost();

    private static int icon(MainActivity activity) {
        // Gives the id of the drawable resource the play/pause ImageView shows; tests compare it
        // with btn_play and btn_stop.
        return shadowOf(((ImageView) activity.findViewById(R.id.imgPlayPause)).getDrawable()).getCreatedFromResId();
    }

    private Notification notification() {
        // Reads notification 1 from the shadow NotificationManager. It is null if nothing was
        // posted, and then the callers' extras access throws.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void playButtonStopsAndPlaysAndTheNotificationFollows() {
        MainActivity activity = host.start();
        // host.start() has already run 200 ms, so playback must have begun without any click.
        assertTrue(Servico.isPlaying());
        assertEquals(R.drawable.btn_stop, icon(activity));
        Notification notification = notification();
        assertEquals("Smart FM", notification.extras.getString(Notification.EXTRA_TITLE));

        activity.findViewById(R.id.imgPlayPause).performClick();
        // 200 ms lets the stop intent reach Servico and its looper work run.
        host.run(Duration.ofMillis(200));
        assertFalse(Servico.isPlaying());
        // Stopping must also give up the player, so the session id reads -1.
        assertEquals(-1, Servico.getPlayerAudioSessionId());
        assertEquals(R.drawable.btn_play, icon(activity));
        assertEquals("Parado", ((TextView) activity.findViewById(R.id.textViewEstado)).getText().toString());

        activity.findViewById(R.id.imgPlayPause).performClick();
        host.run(Duration.ofMillis(300));
        assertTrue(Servico.isPlaying());
        assertEquals(R.drawable.btn_stop, icon(activity));

        // the service leaves the foreground on exit, and the play button without a service shows the error
        shadowOf(activity).clickMenuItem(R.id.action_sair);
        // The exit intent is handed over without moving the clock, so only its immediate effect is
        // checked.
        host.deliver();
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        // Tells the first bound connection that the service is gone, as the system does when a
        // binding drops, so the next click finds no Servico.
        shadowOf(host.app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(host.app, Servico.class));
        activity.findViewById(R.id.imgPlayPause).performClick();
        // With no service, the click answers with a toast at once, with no looper step in between.
        assertEquals("Ocorreu um erro ao carregar essa radio, toque em reiniciar o aplicativo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingAStationTunesIt() {
        MainActivity activity = host.start();
        AutoCompleteTextView field = activity.findViewById(R.id.autoCompleteTextView);
        // Only position 1 and id 1 are passed; parent and view are null.
        field.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals("Sintonizando a rádio Smart Hits, aguarde...", ShadowToast.getTextOfLatestToast());
        // The choice is saved at once, before any looper time passes. The default of -1 tells an
        // absent key apart from station 0.
        assertEquals(1, activity.getSharedPreferences("tiporadio", 0).getInt("tipoSelecionado", -1));
        // 3 s is past the 2 s of 20 polls of 100 ms that a track needs, so EXTRA_TEXT can already
        // hold the title.
        host.run(Duration.ofSeconds(3));
        assertTrue(Servico.isPlaying());
        Notification notification = notification();
        assertEquals("Smart Hits", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Banda Azul - Luz do Dia", notification.extras.getString(Notification.EXTRA_TEXT));

        // Picking the station already selected must give this toast instead of tuning again.
        field.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals("Essa rádio já está selecionada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headsetAndPlayPauseKeysToggle() {
        MainActivity activity = host.start();
        // deliver() alone hands over the headset intent, without moving the clock.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        host.deliver();
        assertFalse(Servico.isPlaying());
        // A key down on PLAY_PAUSE leaves playback stopped even after 300 ms; only the key up that
        // follows turns it back on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        host.run(Duration.ofMillis(300));
        assertFalse(Servico.isPlaying());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        host.run(Duration.ofMillis(300));
        assertTrue(Servico.isPlaying());
    }

    @Test
    public void aStationThatCannotBePreparedShowsTheError() {
        // Registered before start(), so the first prepare of this URL throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/stream"), new IOException("recusado"));
        MainActivity activity = host.start();
        // The 200 ms of start() are enough for the failure to reach the status text.
        assertFalse(Servico.isPlaying());
        assertEquals("Erro ao sintonizar a rádio", ((TextView) activity.findViewById(R.id.textViewEstado)).getText().toString());
    }
}
