/*
 * Runs one MediaPlayer, for the station whose index MainActivity saved, as a foreground service
 * with an ongoing notification. Commands arrive as intent actions in onStartCommand: trocarradio
 * tunes, pararradio stops, stopforeground leaves the foreground and ends the service when nothing
 * plays, and album redraws the notification. Playback state lives in static fields, so
 * MainActivity reads it through static getters without going through the binder. For SHOUT_ or
 * ICE_ stations, a background executor reads the stream's ICY metadata every five seconds and
 * posts notification updates back to the main thread.
 */
package br.com.dordanex.smart;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The radio service. MainActivity binds it, sends it commands as intent actions and polls its
 * state through the static members below.
 */
public class Servico extends Service {

    /**
     * Every command action is this prefix plus a name, e.g.
     * "br.com.dordanex.smart.action.trocarradio".
     */
    private static final String ACTION = "br.com.dordanex.smart.action.";
    private static final String CHANNEL = "radio";
    private static final int NOTIFICATION_ID = 1;
    /** Seconds between two reads of the stream's ICY metadata. */
    private static final int METADATA_PERIOD = 5;

    // The audio session MainActivity generated; the player plays on it.
    private static int audioSessionId;
    // The player of the station being tuned or played; null when stopped.
    private static MediaPlayer player;
    // Artist and track from the stream's metadata.
    private static volatile String artist = "";
    private static volatile String track = "";
    // The state shown under the title.
    private static String state = "";
    // The album art for the notification.
    private static Bitmap albumArt;

    /**
     * readMetadata runs on the executor thread, so it posts notification updates through this
     * handler to the main thread. artist and track are volatile for the same cross-thread reads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created only when a SHOUT_ or ICE_ station has prepared, and shut down and nulled by
     * stopRadio().
     */
    private ScheduledExecutorService metadataReader;
    /**
     * The notification title; while it is empty, the app name is shown instead.
     */
    private String stationName = "";

    /** The binder that onBind returns. */
    public class LocalBinder extends Binder {
        Servico getService() {
            return Servico.this;
        }
    }

    /** Sets the audio session that the player plays on. */
    static void setAudioSessionId(int sessionId) {
        audioSessionId = sessionId;
    }

    /** True while a station plays. */
    static boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** The artist playing now. */
    static String getArtist() {
        return artist;
    }

    /** The track playing now. */
    static String getTrack() {
        return track;
    }

    /** The state shown under the title. */
    static String getState() {
        return state;
    }

    /** The player's audio session while a station plays, -1 otherwise. */
    static int getPlayerAudioSessionId() {
        // isPlaying() is checked first, so a null player is never asked for its session.
        return isPlaying() ? player.getAudioSessionId() : -1;
    }

    /** Sets the album art for the notification; null clears it. */
    static void setAlbumArt(Bitmap bitmap) {
        albumArt = bitmap;
    }

    /** True when no album art is held. */
    static boolean isAlbumArtCleared() {
        return albumArt == null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created before any command arrives, so the first startForeground in
        // onStartCommand already has it. IMPORTANCE_LOW posts the notification without sound.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(getString(R.string.app_name)).build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but getService() always hands back this one service
        // instance.
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command comes through startForegroundService, so each one enters the foreground.
        startForeground(NOTIFICATION_ID, buildNotification());
        // String.valueOf turns a null action into "null", which matches no case and falls through
        // to default.
        switch (String.valueOf(intent.getAction())) {
            case ACTION + "trocarradio":
                tune();
                break;
            case ACTION + "pararradio":
                stopRadio("Parado");
                break;
            case ACTION + "stopforeground":
                // Leaving the foreground removes the notification. The service only stops itself
                // when nothing plays, so a playing station keeps running.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
                if (!isPlaying()) {
                    stopSelf();
                }
                break;
            case ACTION + "album":
                updateNotification();
                break;
            default:
                break;
        }
        // If the process is killed, the service is not recreated until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and the metadata executor so neither outlives the service.
        stopRadio();
        super.onDestroy();
    }

    /** Plays the station that MainActivity saved under "tipoSelecionado". */
    private void tune() {
        // Releases any earlier player and reader first, so only one station plays at a time.
        stopRadio();
        int index = getSharedPreferences("tiporadio", MODE_PRIVATE).getInt("tipoSelecionado", 0);
        String[] station = getResources().getStringArray(R.array.radiosUrls_array)[index].split("@");
        // The names array is read at the same index as the URLs array, so the two arrays must stay
        // parallel.
        stationName = getResources().getStringArray(R.array.radiosNome_array)[index];
        artist = getString(R.string.descricao1);
        track = "";
        state = "Conectando...";
        // track is empty here, so the notification text shows the state "Conectando...".
        updateNotification();
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The player is published before prepareAsync so stopRadio can release it while it is
        // still preparing. isPlaying() stays false until mp.start().
        player = mediaPlayer;
        try {
            // A session id of 0 or less leaves the player on a session of its own.
            if (audioSessionId > 0) {
                mediaPlayer.setAudioSessionId(audioSessionId);
            }
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mediaPlayer.setDataSource(station[0]);
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
                state = "Tocando";
                updateNotification();
                if (station.length > 1 && (station[1].startsWith("SHOUT_") || station[1].startsWith("ICE_"))) {
                    metadataReader = Executors.newSingleThreadScheduledExecutor();
                    // The first read starts at once. Each later read starts METADATA_PERIOD
                    // seconds after the previous one finishes, so a slow connection stretches the
                    // interval.
                    metadataReader.scheduleWithFixedDelay(() -> readMetadata(station[0]), 0, METADATA_PERIOD, TimeUnit.SECONDS);
                }
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                fail("erro " + what);
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            mediaPlayer.setOnCompletionListener(mp -> stopRadio("Parado"));
            // prepareAsync returns at once; the prepared or error listener later moves the state
            // on.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Catches setDataSource failures and the player's runtime exceptions, so a bad URL
            // ends as the error state instead of crashing the command.
            fail(e.getMessage());
        }
    }

    private void fail(String reason) {
        Log.d("branco:Servico", "Erro ao sintonizar a rádio: " + reason);
        // Stops the player and shows the error state; the reason goes only to the log.
        stopRadio("Erro ao sintonizar a rádio");
    }

    /** Stops the radio and shows the new state. */
    private void stopRadio(String newState) {
        stopRadio();
        state = newState;
        updateNotification();
    }

    /** Stops and releases the player and the metadata reading. */
    private void stopRadio() {
        // Both null checks make a call with nothing playing do no more than clear artist and
        // track.
        if (metadataReader != null) {
            metadataReader.shutdownNow();
            metadataReader = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // With track cleared, buildNotification falls back to showing the state.
        artist = "";
        track = "";
    }

    /**
     * Reads the StreamTitle of the ICY metadata block that follows the first icy-metaint bytes of
     * the stream, and splits it into artist and track at the first " - ".
     */
    private void readMetadata(String streamUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(streamUrl).openConnection();
            // Asks the server to interleave metadata blocks; the icy-metaint response header gives
            // the number of audio bytes before each block.
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // A missing header gives null, and the resulting NumberFormatException lands in the
            // catch below.
            int metaInt = Integer.parseInt(connection.getHeaderField("icy-metaint"));
            InputStream stream = connection.getInputStream();
            // Skips the first stretch of audio up to the first metadata block.
            stream.readNBytes(metaInt);
            // The first byte counts the block in 16-byte units, so a byte of 2 means 32 bytes. A 0
            // gives an empty block with no StreamTitle. End of stream gives -16, and readNBytes
            // then throws an exception that is caught below.
            int length = stream.read() * 16;
            String block = new String(stream.readNBytes(length), StandardCharsets.UTF_8);
            int start = block.indexOf("StreamTitle='");
            if (start < 0) {
                return;
            }
            // 13 is the length of "StreamTitle='". For "StreamTitle='A - B';" the title is "A -
            // B". The artist becomes "A" and the track "B"; a title without " - " becomes the
            // artist alone, with an empty track.
            String title = block.substring(start + 13, block.indexOf("';", start));
            int separator = title.indexOf(" - ");
            String newArtist = separator < 0 ? title : title.substring(0, separator);
            String newTrack = separator < 0 ? "" : title.substring(separator + 3);
            // The notification is posted only when artist or track changed, not on every read.
            if (!newArtist.equals(artist) || !newTrack.equals(track)) {
                artist = newArtist;
                track = newTrack;
                mainHandler.post(this::updateNotification);
            }
        } catch (IOException | RuntimeException e) {
            Log.d("branco:Servico", "Erro lendo os metadados: " + e.getMessage());
        } finally {
            // Each read opens its own connection and closes it here, whether the read worked or
            // failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Notification buildNotification() {
        // SINGLE_TOP reuses MainActivity when it is already on top instead of opening another.
        Intent main = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = PendingIntent.getActivity(this, 0, main,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // For example, artist "A" with track "B" shows "A - B"; with no track, the state such as
        // "Tocando" is shown.
        String text = track.length() > 0 ? artist + " - " + track : state;
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(stationName.length() > 0 ? stationName : getString(R.string.app_name))
                .setContentText(text)
                .setLargeIcon(albumArt)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    private void updateNotification() {
        // Reusing NOTIFICATION_ID replaces the foreground notification in place.
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification());
    }
}
