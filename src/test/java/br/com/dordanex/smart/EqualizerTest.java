/*
 * Tests the equalizer menu item. With a station playing it opens the non-cancelable
 * DialogEqualizerFragment tagged "eq". Band levels moved there are written as JSON under
 * "equalizer" in the default preferences when the activity stops, and read back into Settings on
 * restart. With nothing playing the item shows a toast instead, and for a video station it is
 * hidden.
 */
package br.com.dordanex.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import com.bullhead.equalizer.DialogEqualizerFragment;
import com.bullhead.equalizer.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    @Rule
    public final RadioHost host = new RadioHost();

    /**
     * Depth-first search that returns the first SeekBar in child order, or null when the tree has
     * none.
     */
    private static SeekBar firstSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = firstSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aBandMovedInTheDialogIsSavedAndRestored() {
        MainActivity activity = host.start();
        shadowOf(activity).clickMenuItem(R.id.action_buffer);
        host.run(Duration.ofMillis(100));
        DialogEqualizerFragment dialog = (DialogEqualizerFragment) activity.getSupportFragmentManager().findFragmentByTag("eq");
        assertFalse(dialog.isCancelable());
        // A session id above -1 means Servico's player is playing, which the dialog needs.
        assertTrue(Servico.getPlayerAudioSessionId() > -1);

        SeekBar band = firstSeekBar(dialog.getView());
        band.setProgress(band.getMax());
        // The level is read back from Settings.seekbarpos, as stored by the dialog, rather than
        // from the raw progress.
        int level = Settings.seekbarpos[0];
        host.activity.pause().stop();
        String saved = PreferenceManager.getDefaultSharedPreferences(activity).getString("equalizer", "");
        // The saved array must begin with the moved band's level.
        assertTrue(saved, saved.contains("\"seekbarpos\":[" + level + ","));

        // Clearing the field forces the restored value to come from the saved preferences.
        Settings.seekbarpos = null;
        host.activity.restart().resume();
        assertEquals(level, Settings.seekbarpos[0]);
        assertTrue(Settings.isEqualizerReloaded);
    }

    @Test
    public void theItemAsksForMusicWhenNothingPlaysAndHidesForVideo() {
        MainActivity activity = host.start();
        // The station tuned at launch is playing, so this click stops it and nothing plays.
        activity.findViewById(R.id.imgPlayPause).performClick();
        host.run(Duration.ofMillis(200));
        shadowOf(activity).clickMenuItem(R.id.action_buffer);
        assertEquals("Uma música deverá estar tocando para ativar o equalizador", ShadowToast.getTextOfLatestToast());

        ((AutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextView)).getOnItemClickListener()
                .onItemClick(null, null, 2, 2);
        // The menu is rebuilt after switching to the video station, so the item's visibility is
        // computed again.
        activity.invalidateOptionsMenu();
        host.run(Duration.ofMillis(100));
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_buffer).isVisible());
    }
}
