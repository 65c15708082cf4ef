/*
 * Checks how MainActivity shows what is playing: the title text, the album-art ImageView and the
 * notification's large icon. Each test starts the activity through the RadioHost rule and steps
 * the host's clock until a condition holds, then asserts it. Calls to server.next() move the radio
 * server stub's playlist on, so the test can reach a track without an image and then the site
 * text.
 */
package br.com.dordanex.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    @Rule
    public final RadioHost host = new RadioHost();
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = host.start();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.textViewCantor)).getText().toString();
    }

    private boolean defaultAlbumArt() {
        ImageView art = activity.findViewById(R.id.imgAlbumArt);
        // getCreatedFromResId is the resource id the shadow drawable was made from, so this is
        // true only while the placeholder R.drawable.albumart is shown.
        return shadowOf(art.getDrawable()).getCreatedFromResId() == R.drawable.albumart;
    }

    private void waitForTrack(String track) {
        // runUntil gives up without failing after its tick limit, so the assertEquals below is
        // what fails the test when the title never arrives, and its message shows both strings.
        host.runUntil(() -> title().equals(track));
        assertEquals(track, title());
    }

    @Test
    public void theStationsPanelGivesTitleAndAlbumArtThenTheSiteText() {
        // a track is taken after 20 polls of 100 ms
        host.run(Duration.ofMillis(1500));
        // 20 polls of 100 ms make 2000 ms, more than this 1500 ms run plus the 200 ms of
        // host.start(), so the title must still be missing here.
        assertNotEquals("Banda Azul - Luz do Dia", title());
        waitForTrack("Banda Azul - Luz do Dia");
        host.runUntil(() -> !defaultAlbumArt());
        assertFalse(defaultAlbumArt());
        // Servico's own static flag must agree with the view, not only the ImageView.
        assertFalse(Servico.isAlbumArtCleared());
        // Notification id 1 is the one both test classes read for the player; once art is shown, a
        // large icon must be set on it.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertNotNull(notification.getLargeIcon());

        // Two playlist steps reach a track the test expects to have no image file, so the art must
        // fall back to the placeholder.
        host.server.next();
        host.server.next();
        waitForTrack("Grupo Cinza - Sem Capa");
        host.runUntil(this::defaultAlbumArt);
        assertEquals(R.drawable.albumart, shadowOf(((ImageView) activity.findViewById(R.id.imgAlbumArt)).getDrawable()).getCreatedFromResId());

        host.server.next();
        // The expected site text puts the platform line separator after every line, the last one
        // included, so the title must match it exactly.
        String site = String.join(System.lineSeparator(), "Smart Rádio", "A rádio que toca você",
                "Peça sua música pelo WhatsApp") + System.lineSeparator();
        waitForTrack(site);
    }

    /**
     * Station 1 is picked by calling the picker's listener directly, and its art is expected to
     * change without a panel, so the image has to come from the stub's /2.0 track.getInfo answer.
     */
    @Test
    public void lastFmGivesTheAlbumArtOfAStationWithoutAPanel() {
        ((AutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextView)).getOnItemClickListener()
                .onItemClick(null, null, 1, 1);
        waitForTrack("Banda Azul - Luz do Dia");
        host.runUntil(() -> !defaultAlbumArt());
        assertFalse(defaultAlbumArt());

        host.server.next();
        host.server.next();
        waitForTrack("Grupo Cinza - Sem Capa");
        host.runUntil(this::defaultAlbumArt);
        assertEquals(R.drawable.albumart, shadowOf(((ImageView) activity.findViewById(R.id.imgAlbumArt)).getDrawable()).getCreatedFromResId());
    }
}
