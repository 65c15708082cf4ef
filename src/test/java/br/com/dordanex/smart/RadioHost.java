/*
 * Provides a JUnit rule that sets up the whole app for a Robolectric test: Servico is created and
 * registered for binding, the radio server stub runs with one-hour tracks, and every media source
 * reports a day of audio. start() opens MainActivity. run(), runUntil() and deliver() make up the
 * test clock: each 100 ms tick hands started intents to Servico, idles the main looper, draws a
 * frame and gives real time to background threads. after() tears these down, the activity first
 * and the server last.
 */
package br.com.dordanex.smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import radioserver.RadioServer;

/**
 * Does for MainActivity what Android does and Robolectric's host only records: hands Servico's
 * binder to bindService and each started intent to Servico. The radio server stand-in serves the
 * stations on port 80 (the hosts file of the surefire run points localhost and Last.fm at it), and
 * Robolectric's ShadowMediaPlayer stands in for the audio device.
 */
class RadioHost extends ExternalResource {

    RadioServer server;
    Application app;
    ServiceController<Servico> service;
    ActivityController<MainActivity> activity;
    /**
     * Counts onStartCommand calls, so each delivered intent gets a new start id, starting from 1.
     */
    private int startId;
    /**
     * A 480x800 off-screen canvas reused for every frame; nothing in the rule reads its pixels.
     */
    private final Canvas frame = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

    @Override
    protected void before() throws IOException {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(Servico.class).create();
        // 3600 s a track is far longer than a test runs, so tests move the playlist with
        // server.next() instead of waiting for the timer.
        server = new RadioServer(Path.of("stubs/radio-server/data"), 80, 3600);
        // Every data source reports 86,400,000 ms (one day) of audio and a 10 ms preparation
        // delay, so playback never reaches its end during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, 10));
        // This is registered before start(), so a bind for Servico gets this instance's binder,
        // and the rule and the activity share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Servico.class), service.get().onBind(null));
    }

    /** Opens MainActivity as the launcher does: create, start, resume, visible. */
    MainActivity start() {
        return start(MainActivity.class, null);
    }

    /** Opens this MainActivity (or a subclass) with the intent, as the system does. */
    MainActivity start(Class<? extends MainActivity> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible; the unchecked cast lets a
        // subclass's controller be kept in the MainActivity-typed field.
        activity = (ActivityController<MainActivity>) Robolectric.buildActivity(type, intent).setup();
        // 200 ms of ticks lets the intents started during setup reach Servico and lets its first
        // looper work run before the test looks.
        run(Duration.ofMillis(200));
        return activity.get();
    }

    /** Lets the given time pass on the main looper, in 100 ms ticks, with background work in between. */
    void run(Duration time) {
        // Only whole ticks run. For 150 ms the loop runs at 0 and 100, both below 150, so 200 ms
        // pass. A zero duration runs no tick and only the final deliver.
        for (long passed = 0; passed < time.toMillis(); passed += 100) {
            // Intents started during the previous tick are handed over before the clock moves on.
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (activity != null) {
                // a frame, which moves animations such as the drawer's on
                activity.get().getWindow().getDecorView().draw(frame);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps ticking.
                Thread.currentThread().interrupt();
            }
        }
        // Hands over what the last tick started, so the caller sees its effect at once.
        deliver();
    }

    /** Runs until the condition holds, for at most a minute of the main looper's time. */
    void runUntil(BooleanSupplier condition) {
        // 600 ticks of 100 ms make the minute. The condition is checked before each tick, so a
        // condition already true runs no tick, and one that never holds simply returns.
        for (int tick = 0; tick < 600 && !condition.getAsBoolean(); tick++) {
            run(Duration.ofMillis(100));
        }
    }

    /**
     * Hands the intents started since the last call to Servico. Robolectric records the intent
     * object, which MainActivity reuses with another action, so each object goes once, as it is now.
     */
    void deliver() {
        // Idling first runs queued looper work that may start services, before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; last = intent) {
            // Only back-to-back repeats of one object are skipped. With A, A, B, A queued, A is
            // delivered, the second A is skipped, then B and A are delivered.
            if (intent != last) {
                service.get().onStartCommand(intent, 0, ++startId);
                // Servico's posted work for this intent runs before the next intent is delivered.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Override
    protected void after() {
        // activity is null when the test never called start().
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        // The service is destroyed only after the activity bound to it, and the server is stopped
        // last.
        service.destroy();
        server.stop();
    }
}
