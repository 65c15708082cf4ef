/*
 * Tests MainActivity on its own. First launch shows every main view, selects station 0, saves its
 * index under "tipoSelecionado", starts the trocarradio command and binds Servico once. The volume
 * buttons step by a tenth of the maximum and warn in a snackbar at the top. Link buttons fall back
 * to web pages, and drawer items start their screens and close the drawer. Back closes an open
 * drawer first; the next back finishes the activity and takes the service out of the foreground.
 */
package br.com.dordanex.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final RadioHost host = new RadioHost();

    @Test
    public void startOpensTheScreenAndTunesStationZero() {
        // built here, as host.start() would hand the started intents to Servico before they are read
        host.activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = host.activity.get();
        for (int id : new int[]{R.id.toolbar, R.id.drawer_layout, R.id.autoCompleteTextView, R.id.imgPlayPause,
                R.id.imgVolumeMenos, R.id.imgVolumeMais, R.id.imgFacebook, R.id.imgAlbumArt, R.id.textViewCantor,
                R.id.textViewEstado, R.id.nav_view}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("Smart FM", ((TextView) activity.findViewById(R.id.autoCompleteTextView)).getText().toString());
        assertEquals(0, activity.getSharedPreferences("tiporadio", 0).getInt("tipoSelecionado", -1));
        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        // The last started service intent must be the tune command, whatever was started before
        // it.
        assertEquals("br.com.dordanex.smart.action.trocarradio", started.get(started.size() - 1).getAction());
        // Exactly one bound connection, so the activity binds Servico only once.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        // One second of host time is enough for the stream to prepare, and the status then reads
        // "Tocando".
        host.run(Duration.ofSeconds(1));
        assertTrue(Servico.isPlaying());
        assertEquals("Tocando", ((TextView) activity.findViewById(R.id.textViewEstado)).getText().toString());
    }

    @Test
    public void volumeButtonsStepAndWarnAtTheMaximum() {
        MainActivity activity = host.start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting at the maximum makes the next step up hit the limit.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        activity.findViewById(R.id.imgVolumeMais).performClick();
        host.run(Duration.ofMillis(100));
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // The maximum is appended with no space, so a maximum of 15 reads "O volume está no
        // máximo15".
        assertEquals("O volume está no máximo" + max, snackbar.getText().toString());
        activity.findViewById(R.id.imgVolumeMenos).performClick();
        // One step down lowers the volume by max / 10 with integer division: 15 becomes 15 - 1 =
        // 14.
        assertEquals(max - max / 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void linkButtonsOpenTheirPagesWhenTheAppsAreAbsent() {
        MainActivity activity = host.start();
        activity.findViewById(R.id.imgWww).performClick();
        assertEquals(Uri.parse(activity.getString(R.string.httpDaRadio)), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.imgFacebook).performClick();
        assertEquals(Uri.parse(activity.getString(R.string.url_facebook)), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.imgInstagram).performClick();
        Intent instagram = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(activity.getString(R.string.url_instagram)), instagram.getData());
        // With no package set, the Instagram link opens in whatever app handles the URL.
        assertNull(instagram.getPackage());
        activity.findViewById(R.id.imgWhatsapp).performClick();
        // The WhatsApp link carries the number as its phone= query parameter.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("phone=5511999999999"));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndCloseTheDrawer() {
        MainActivity activity = host.start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // The drawer opens without animation, so it is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);
        navigation.getMenu().performIdentifierAction(R.id.nav_alarme, 0);
        // 500 ms of host time lets the drawer finish closing before it is checked.
        host.run(Duration.ofMillis(500));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(AlarmActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.nav_slideshow, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.link_web3), page.getStringExtra("BROWSER_URL"));
        navigation.getMenu().performIdentifierAction(R.id.nav_share, 0);
        // Sharing goes through the system chooser rather than a fixed app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backClosesTheDrawerFirstThenLeaves() {
        MainActivity activity = host.start();
        // Stops the station first, so that when the service leaves the foreground nothing is
        // playing.
        activity.findViewById(R.id.imgPlayPause).performClick();
        host.run(Duration.ofMillis(200));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The first back only closes the drawer and leaves the activity running.
        activity.onBackPressed();
        host.run(Duration.ofMillis(500));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        host.deliver();
        // Once the started commands reach the service, the finishing back press has taken it out
        // of the foreground.
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }
}
