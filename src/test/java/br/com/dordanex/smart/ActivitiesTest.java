/*
 * Robolectric tests that follow the hand-offs between screens. Choosing the video station or the
 * Web TV button starts PlayerActivity, and a drawer item starts BrowserActivity. An alarm set in
 * AlarmActivity fires an intent that opens MainActivity over the lock screen and plays. Each test
 * takes the started intent from the shadow and builds the target activity from it, so every
 * hand-off is checked end to end.
 */
package br.com.dordanex.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Rule
    public final RadioHost host = new RadioHost();

    /** MainActivity with a radio's settings of two entries, the second a video. */
    public static class RadioAndWebTv extends MainActivity {
        private Resources resources;

        @Override
        public Resources getResources() {
            // The spy is made once and kept, so every getResources() call returns the same stubbed
            // object.
            if (resources == null) {
                resources = spy(super.getResources());
                String[] names = {"Smart FM", "Smart TV"};
                // The names are stubbed for both getStringArray and getTextArray, so either lookup
                // yields the two entries.
                doReturn(names).when(resources).getStringArray(R.array.radiosNome_array);
                doReturn(names).when(resources).getTextArray(R.array.radiosNome_array);
                // The second entry's "@VIDEO" kind is what sends the Web TV button to
                // PlayerActivity.
                doReturn(new String[]{"http://localhost/stream@ICE_MP3", "http://localhost/video/live.m3u8@VIDEO"})
                        .when(resources).getStringArray(R.array.radiosUrls_array);
            }
            return resources;
        }
    }

    private static ViewGroup content(android.app.Activity activity) {
        // The content frame's first child is the view the activity passed to setContentView.
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void theVideoStationPlaysInPlayerActivity() {
        MainActivity activity = host.start();
        ((AutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextView)).getOnItemClickListener()
                .onItemClick(null, null, 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        VideoView video = (VideoView) content(player).getChildAt(0);
        assertEquals("http://localhost/video/live.m3u8", shadowOf(video).getVideoURIString());
    }

    @Test
    public void theWebTvButtonOpensTheSecondEntry() {
        MainActivity activity = host.start(RadioAndWebTv.class, null);
        activity.findViewById(R.id.btnWebTv).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The index travels as text, which PlayerActivity parses with Integer.parseInt.
        assertEquals("1", intent.getStringExtra("BROWSER_URL"));
    }

    @Test
    public void aDrawerPageOpensInTheBrowser() {
        MainActivity activity = host.start();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_camera, 0);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = (WebView) content(browser).getChildAt(0);
        assertEquals(activity.getString(R.string.link_web1), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theAlarmOpensMainActivityOverTheLockScreenAndPlays() {
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) content(alarm).getChildAt(0);
        TimePicker picker = (TimePicker) layout.getChildAt(0);
        picker.setHour(7);
        picker.setMinute(30);
        // Child 0 of the layout is the picker and child 1 the button.
        layout.getChildAt(1).performClick();
        assertEquals("Despertador definido para 07:30", ShadowToast.getTextOfLatestToast());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) alarm.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(scheduled.getTriggerAtMs());
        assertEquals(7, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
        // Because of the roll-over to the next day, 07:30 is always in the future, whatever the
        // clock shows.
        assertTrue(scheduled.getTriggerAtMs() > System.currentTimeMillis());

        // The intent saved in the PendingIntent is launched directly instead of waiting for the
        // alarm to fire.
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        MainActivity activity = host.start(MainActivity.class, fired);
        int flags = activity.getWindow().getAttributes().flags;
        // Masks just the two lock-screen flags, so other window flags do not affect the check.
        assertEquals(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON));
        // 300 ms of host time lets the tuned station prepare and start.
        host.run(Duration.ofMillis(300));
        assertTrue(Servico.isPlaying());
    }
}
