/*
 * Drives the started app for fifteen seconds of host time in 100 ms steps. It prints the main
 * screen's title and status whenever that pair changes, and calls host.server.next() once, at the
 * six-second mark.
 */
package br.com.dordanex.smart;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, with the radio server stand-in: MainActivity opens as
 * the launcher opens it and tunes station 0, and the main screen's title and status are printed as
 * they change. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Rule
    public final RadioHost host = new RadioHost();

    @Test
    public void run() throws Exception {
        MainActivity activity = host.start();
        TextView title = activity.findViewById(R.id.textViewCantor);
        TextView status = activity.findViewById(R.id.textViewEstado);
        String shown = "";
        // Each tick advances the host clock by 100 ms, so tick 150 is 15.0 s. The 80 ms real sleep
        // lets threads outside the host clock progress before the views are read.
        for (int tick = 1; tick <= 150; tick++) {
            host.run(Duration.ofMillis(100));
            Thread.sleep(80);
            String now = title.getText() + " | " + status.getText();
            if (!now.equals(shown)) {
                System.out.println("[" + tick / 10.0 + " s] " + now);
                shown = now;
            }
            // Tick 60 is 6.0 s of host time.
            if (tick == 60) {
                host.server.next();
            }
        }
    }
}
