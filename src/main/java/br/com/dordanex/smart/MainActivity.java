/*
 * Runs the app's main player screen. It reads three parallel station arrays from resources: names,
 * stream addresses tagged as address@TYPE, and album-art lookup addresses. Playback is driven by
 * action intents sent to Servico, and the activity also binds to that service so that `service`
 * becomes non-null. A Handler chain, updateRunnable, polls Servico's static state about every 100
 * ms to sync the play/stop icon, status and title, and starts AsyncTasks that fetch track JSON,
 * bitmaps or fallback text. Call order matters: onCreate binds and builds views, onResume
 * registers Cast listeners, restores the equalizer and restarts polling and the service, onPause
 * drops the listeners, onStop saves the equalizer, and onDestroy stops polling and unbinds.
 */
package br.com.dordanex.smart;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bullhead.equalizer.DialogEqualizerFragment;
import com.bullhead.equalizer.EqualizerModel;
import com.bullhead.equalizer.Settings;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.gson.Gson;

/**
 * Acts as the drawer's item listener through onNavigationItemSelected. The Cast session listener
 * is an inner class because it reads and writes this activity's castSession.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener  {

    /**
     * Static, with -1 meaning not yet generated. One id is made per process and handed to
     * Servico.setAudioSessionId. The equalizer dialog is opened with this same id.
     */
    private static int audioSessionId = -1;
    private final boolean enabled = false;
    private ImageView playPauseView;
    private ImageView webTvButton;
    private ImageView albumArtView;
    /**
     * Built from the same resource array as radioNames, so a dropdown position equals an index
     * into radioNames, radioUrls and albumArtUrls. It is rebuilt in both onCreate and onResume.
     */
    ArrayAdapter<CharSequence> dropdownAdapter;
    private AudioManager audioManager;
    private String[] radioNames;
    private String[] radioUrls;
    /**
     * Either empty or holding an entry for every station index, because updateRunnable reads
     * albumArtUrls[selectedIndex] whenever the array is non-empty. An empty entry sends the art
     * lookup to the track.getInfo query instead.
     */
    private String[] albumArtUrls;
    /**
     * The last artist/track text written to titleText. updateRunnable clears it when the screen is
     * off or playback stops, so the next poll treats any current track as new and shows it again.
     */
    private String currentTrack = "";
    private TextView titleText;
    private TextView statusText;
    private CastContext castContext;



    /**
     * Opens BrowserActivity with a search query built from the title only when titleText holds
     * more than 1000 characters. Any shorter title makes a tap do nothing.
     */
    private void searchTitleOnWeb(View t){
        if ( titleText.length() > 1000 ){
            Intent tx = new Intent(MainActivity.this, BrowserActivity.class);
            tx.putExtra("BROWSER_URL", "https://www.google.com/search?q=\'" + titleText.getText() + "\'");
            startActivity(tx);
        }
    }

    /**
     * Steps the music stream down by a tenth of its maximum, using integer division. For example,
     * with max 15 the step is 1 and volume 7 becomes 6. With a max below 10 the step is 0, so the
     * volume stays the same. At volume 0 a Snackbar is shown instead, with the current value
     * appended to its text.
     */
    private void volumeDown(View v){
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if ( current > 0 ) {
            current -= (max / 10);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, AudioManager.FLAG_SHOW_UI);
        } else {
            Snackbar.make(v, "O volume está no mínimo" + current, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

        }
    }

    /**
     * Mirror of volumeDown. With max 15 and volume 14, the step is 15 / 10 = 1 and the new value
     * is 15. A later press then finds current == max and shows the Snackbar. FLAG_SHOW_UI makes
     * the system volume panel appear for each change.
     */
    private void volumeUp(View v){
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if ( current < max ) {
            current += (max / 10);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, AudioManager.FLAG_SHOW_UI);
        } else {
            Snackbar.make(v, "O volume está no máximo" + current, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

        }
    }

    /**
     * Tries two routes in order. If R.string.whatsAppNumero is non-empty, a send link carrying
     * that number is opened with ACTION_VIEW. If that is skipped or throws, a plain-text
     * ACTION_SEND aimed at the com.whatsapp package is used. A toast is shown when nothing
     * resolves it.
     */
    private void openWhatsApp(View v){
        String num = getString(R.string.whatsAppNumero);
        if ( num.length() > 0 ){
            try{
                Uri uri = Uri.parse("https://api.whatsapp.com/send/?phone=" + num + "&text&type=phone_number&app_absent=0");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                // Returns here so the package-targeted fallback below runs only when the number is
                // empty or starting the link threw.
                return;
            }catch (Exception e){
            }
        }

        try{
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");
            String text = "Olá";
            waIntent.putExtra(Intent.EXTRA_TEXT,text);
            waIntent.setPackage("com.whatsapp");

            // resolveActivity returns null when no installed activity in the target package
            // accepts the intent. Checking it first turns the missing-app case into a toast
            // instead of an exception.
            if ( waIntent.resolveActivity(getPackageManager()) != null ) {
                startActivity(waIntent);
            } else {
                showToast("Rede social não configurada");
            }
        }catch(ActivityNotFoundException e){
        }
    }

    /**
     * Created lazily by bindPlayerService and set back to null by unbindPlayerService. Its
     * non-null value is what stops bindPlayerService from binding a second time.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set only by the binder callback and cleared on disconnect. Several paths test it before
     * acting: onPlayPauseClick, onRadioSelected and updateRunnable.
     */
    private Servico service;
    /**
     * One Intent reused for every command to Servico. Each sender overwrites its action just
     * before starting the service. startPlaybackService creates it, so stopPlayback and
     * stopForegroundPlayback do nothing until audio has been started once.
     */
    private Intent serviceIntent = null;
    private boolean serviceBound = false;
    /**
     * Written by buildMediaInfo and read by loadCastMedia. When buildMediaInfo rejects an address,
     * the value from an earlier build, or null, is still used.
     */
    private MediaInfo mediaInfo;
    private CastSession castSession;
    private final SessionManagerListener<CastSession> castSessionListener = new CastSessionListener();
    private CastStateListener castStateListener;
    /**
     * A single background thread handed to CastContext.getSharedInstance. Both onCreate and
     * onResume share it.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private int selectedIndex = 0;
    /**
     * The drawable id currently shown on playPauseView, with 0 meaning none yet. Because 0 matches
     * neither drawable, the first poll always sets an icon. Keeping it in step with the view lets
     * updateRunnable skip redundant setImageResource calls.
     */
    private int playIconRes = 0;
    /**
     * The remote image address most recently found by CentovaTrackTask or LastFmTrackTask, or ""
     * after a failed lookup. buildMediaInfo adds it as the Cast image when non-empty.
     */
    private String albumArtUrl = "";

    /**
     * Posted 5 s after a station change, so the play button cannot be tapped while the service is
     * still switching.
     */
    private void enablePlayButton(){
        playPauseView.setEnabled(true);
    }

    private void onRadioSelected(AdapterView parent, View view, int position, long id) {
        // Handle item selection
        if ( selectedIndex != position ) {
            selectedIndex = position;
            saveRadioType(position);
            if ( service != null ){
                playPauseView.setEnabled(false);
                stopPlayback();
            }
            if ( radioUrls[selectedIndex].contains("@VIDEO") ) {
                Intent i = new Intent(MainActivity.this, PlayerActivity.class);
                // PlayerActivity receives the station index, not an address, as a string under
                // "BROWSER_URL". For index 3 the extra is "3".
                i.putExtra("BROWSER_URL", String.valueOf(selectedIndex) );
                startActivity(i);
            } else {
                showToast("Sintonizando a rádio " + radioNames[position] + ", aguarde...");
                startRadio();
            }
            // new Handler() binds to the main thread's looper, because this runs from a UI
            // listener. enablePlayButton therefore touches the view on the UI thread.
            new Handler().postDelayed(() -> enablePlayButton(), 5000);
        } else {
            showToast("Essa rádio já está selecionada");
        }
    }

    private void onWebTvClick(View v){
        webTvButton.setEnabled(false);
        stopPlayback();
        Intent i = new Intent(MainActivity.this, PlayerActivity.class);
        i.putExtra("BROWSER_URL", String.valueOf(1) );
        startActivity(i);
        webTvButton.setEnabled(true);
    }

    /**
     * Needs the bound service. Before onServiceConnected runs, a tap only shows the error toast.
     * Video entries reopen PlayerActivity instead of toggling audio.
     */
    private void onPlayPauseClick(View v){
            if ( service != null ) {
                if ( radioUrls[selectedIndex].contains("@VIDEO") ) {
                    Intent i = new Intent(MainActivity.this, PlayerActivity.class);
                    i.putExtra("BROWSER_URL", String.valueOf(selectedIndex) );
                    startActivity(i);
                } else {
                    int playResourceId;

                    // The toggle follows Servico.isPlaying(). The icon and playIconRes are updated
                    // together so that updateRunnable does not redraw the icon.
                    if (Servico.isPlaying()) {
                        stopPlayback();
                        playResourceId = R.drawable.btn_play;
                    } else {
                        startRadio();
                        playResourceId = R.drawable.btn_stop;
                    }
                    playPauseView.setImageResource(playResourceId);
                    playIconRes = playResourceId;
                }
            } else {
                showToast("Ocorreu um erro ao carregar essa radio, toque em reiniciar o aplicativo");
            }
    }

    /**
     * Reads the JSON saved by saveEqualizer under "equalizer". The "{}" default yields an
     * EqualizerSettings whose fields keep whatever values that class gives them. Every call
     * enables the equalizer and sets the reload flag in the static Settings, which the equalizer
     * dialog then reads.
     */
    private void restoreEqualizer(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        EqualizerSettings bandLevelStorage = (new Gson()).fromJson(preferences.getString("equalizer", "{}"), EqualizerSettings.class);
        EqualizerModel equalizerModel = new EqualizerModel();
        equalizerModel.setBassStrength(bandLevelStorage.bassStrength);
        equalizerModel.setPresetPos(bandLevelStorage.presetPos);
        equalizerModel.setReverbPreset(bandLevelStorage.reverbPreset);
        equalizerModel.setSeekbarpos(bandLevelStorage.seekbarpos);

        Settings.isEqualizerEnabled = true;
        Settings.isEqualizerReloaded = true;
        Settings.bassStrength = bandLevelStorage.bassStrength;
        Settings.presetPos = bandLevelStorage.presetPos;
        Settings.reverbPreset = bandLevelStorage.reverbPreset;
        Settings.seekbarpos = bandLevelStorage.seekbarpos;
        Settings.equalizerModel = equalizerModel;
    }

    /**
     * Returns without any effect when there is no Cast session or the session has no
     * RemoteMediaClient. It is reached from CastSessionListener.onSessionStarted, so the station
     * selected at that moment is what plays on the receiver.
     */
    private void loadCastMedia() {
        if (castSession == null) {
            return;
        }

        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }

        // This listener removes itself in onStatusUpdated(), so each load registers exactly one callback that
        // fires once.
        remoteMediaClient.registerCallback(new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                remoteMediaClient.unregisterCallback(this);
            }
        });

        try{
            // buildMediaInfo only reassigns mediaInfo for a recognised type tag. For a bad
            // address, the earlier mediaInfo is loaded. Any exception from building or loading
            // only refreshes the options menu.
            buildMediaInfo();
            remoteMediaClient
                    .load(new MediaLoadRequestData.Builder()
                            .setMediaInfo(mediaInfo)
                            .setAutoplay(true)
                            .build());
        }catch (Exception e){
            invalidateOptionsMenu();
        }
    }

    /**
     * Splits the selected entry at "@". For stream-address@ICE_AAC, urls[0] is the stream address
     * and urls[1] is "ICE_AAC". An entry with no "@" gives a one-element array, which is rejected
     * with a log line and a toast before any metadata is built.
     */
    private void buildMediaInfo(){

        String[] urls = radioUrls[selectedIndex].split("@");
        if ( urls.length < 2 ) {
            Log.d("branco:MainActivity", "A url informada nao esta correta");
            showToast("A URL dessa rádio não está correta");
            return;
        }

        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        // The audio metadata uses the app name as title, Servico.getArtist() as album title and
        // Servico.getTrack() as artist. The large Cast image is added first, then the found album
        // art or, when albumArtUrl is empty, the small Cast image.
        metadata.putString(MediaMetadata.KEY_TITLE, getString(R.string.app_name));
        metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, Servico.getArtist());
        metadata.putString(MediaMetadata.KEY_ARTIST, Servico.getTrack());
        metadata.putInt(MediaMetadata.KEY_TRACK_NUMBER, 1);
        metadata.addImage(new WebImage(Uri.parse(getString(R.string.imagemCastGrande))));
        if ( albumArtUrl.length() > 0 ){
            metadata.addImage(new WebImage( Uri.parse(albumArtUrl)));
        } else {
            metadata.addImage(new WebImage(Uri.parse(getString(R.string.imagemCastPequena))));
        }

        MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder();
        // Every audio case marks the stream live with unknown duration. The cases differ in MIME
        // type, HLS segment format, and whether ";" is appended to the address. VIDEO replaces the
        // metadata with movie metadata. An unknown tag leaves mediaInfo unchanged and shows the
        // tag in a toast.
        switch (urls[1]){
            case "SHOUT_MP3":
                mediaInfoBuilder
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("audio/mp3")
                        .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                        .setMetadata(metadata);
                // Only the SHOUT_* types append ";" to the stream address. The ICE_* and HLS_*
                // types pass urls[0] as it is.
                mediaInfo = mediaInfoBuilder.setContentUrl( urls[0] + ";" ).build();
            break;
            case "SHOUT_AAC":
                mediaInfoBuilder
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("audio/mp4")
                        .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                        .setMetadata(metadata);
                mediaInfo = mediaInfoBuilder.setContentUrl( urls[0] + ";" ).build();
            break;
            case "ICE_MP3":
                mediaInfoBuilder
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("audio/mp3")
                        .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                        .setMetadata(metadata);
                mediaInfo = mediaInfoBuilder.setContentUrl( urls[0] ).build();
            break;
            case "ICE_AAC":
                mediaInfoBuilder
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("audio/mp4")
                        .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                        .setMetadata(metadata);
                mediaInfo = mediaInfoBuilder.setContentUrl( urls[0] ).build();
                break;
            case "HLS_AAC":
                mediaInfoBuilder
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("application/x-mpegurl")
                        .setHlsSegmentFormat("aac")
                        .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                        .setMetadata(metadata);
                mediaInfo = mediaInfoBuilder.setContentUrl( urls[0] ).build();
            break;
            case "HLS_MP3":
                mediaInfoBuilder
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("application/x-mpegurl")
                        .setHlsSegmentFormat("mp3")
                        .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                        .setMetadata(metadata);
                mediaInfo = mediaInfoBuilder.setContentUrl( urls[0] ).build();
            break;
            case "VIDEO":
                metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                metadata.putString(MediaMetadata.KEY_TITLE, getResources().getString(R.string.descricao1));
                metadata.putString(MediaMetadata.KEY_SUBTITLE, getResources().getString(R.string.descricao2));
                metadata.addImage(new WebImage(Uri.parse(getString(R.string.imagemCastGrande))));
                metadata.addImage(new WebImage(Uri.parse(getString(R.string.imagemCastPequena))));
                mediaInfoBuilder
                        .setStreamType( MediaInfo.STREAM_TYPE_LIVE )
                        .setContentType("application/x-mpegURL")
                        .setMetadata(metadata);
                mediaInfo = mediaInfoBuilder.setContentUrl(urls[0]).build();
            break;
            default:
                Log.d("branco:MainActivity", "Algo errado na url, valor separado: " + urls[1]);
                showToast("Algo errado na url, valor separado: " + urls[1]);
                break;
        }
    }

    private void showToast(String text){
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the stop action through the shared intent. On API 26 and above it uses
     * startForegroundService, so Servico is started, or reached if already running, in foreground
     * mode. When the service was never started, serviceIntent is null and nothing happens.
     */
    private void stopPlayback(){
            if ( serviceIntent != null ) {
                serviceIntent.setAction("br.com.dordanex.smart.action.pararradio");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
            }
    }

    /**
     * Same dispatch as stopPlayback with the stopforeground action. It is used on back press when
     * Servico.isPlaying() is false, and on the exit menu item.
     */
    private void stopForegroundPlayback(){
        if ( serviceIntent != null ) {
            serviceIntent.setAction("br.com.dordanex.smart.action.stopforeground");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    /**
     * Nothing is saved until Settings.equalizerModel has been set, which restoreEqualizer does on every resume.
     * The values are written as JSON under "equalizer" for restoreEqualizer to read.
     */
    private void saveEqualizer(){
        if ( Settings.equalizerModel != null ) {
            EqualizerSettings bandLevelStorage = new EqualizerSettings();
            bandLevelStorage.bassStrength = Settings.equalizerModel.getBassStrength();
            bandLevelStorage.presetPos = Settings.equalizerModel.getPresetPos();
            bandLevelStorage.reverbPreset = Settings.equalizerModel.getReverbPreset();
            bandLevelStorage.seekbarpos = Settings.equalizerModel.getSeekbarpos();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            Gson gson = new Gson();
            String eqText = gson.toJson(bandLevelStorage);
            preferences.edit().putString("equalizer", eqText).apply();
        }
    }

    /**
     * Sends the change-station action. The first time, when serviceIntent is still null,
     * startPlaybackService creates the intent and sends startforeground. The service then receives
     * two commands in order: startforeground, then trocarradio.
     */
    private void startRadio(){
            if ( serviceIntent != null ) {
                serviceIntent.setAction("br.com.dordanex.smart.action.trocarradio");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
            } else {
                startPlaybackService();
                // After startPlaybackService this check always passes, because that method assigns
                // serviceIntent whenever it is null.
                if ( serviceIntent != null ) {
                    serviceIntent.setAction("br.com.dordanex.smart.action.trocarradio");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                }
            }
    }

    /**
     * Creates serviceIntent once and reuses it, sending the startforeground action each call.
     * onResume calls this before startRadio, so every audio resume sends startforeground and then
     * trocarradio.
     */
    private void startPlaybackService(){
        if (serviceIntent == null){
            serviceIntent = new Intent(MainActivity.this, Servico.class);
        }
        serviceIntent.setAction("br.com.dordanex.smart.action.startforeground");
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * Builds the callbacks used by bindPlayerService. service is the only state they touch.
     */
    private void createServiceConnection(){
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to Servico.LocalBinder, so binding only works with the local
                // Servico binder. service stays null until this callback runs, which is why
                // onPlayPauseClick and updateRunnable check it.
                Servico.LocalBinder localBinder = (Servico.LocalBinder) binder;
                service = localBinder.getService();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
    }

    /**
     * Stored in "tiporadio" in private mode. The success toast appears on every call, including
     * the one in onCreate.
     */
    private void saveRadioType(int value) {
        SharedPreferences mypreference = getApplicationContext().getSharedPreferences("tiporadio", MODE_PRIVATE);
        SharedPreferences.Editor editor = mypreference.edit();
        editor.putInt("tipoSelecionado" , value );
        editor.apply();
        showToast("Opção gravada com sucesso");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {    // Keys press
        if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_UP ) {
            if (selectedIndex >= 0 && Servico.isPlaying()) {
                stopPlayback();
                playPauseView.setImageResource(R.drawable.btn_play);
                playIconRes = R.drawable.btn_play;
            }else if(selectedIndex >= 0 && !Servico.isPlaying()){
                startRadio();
                playPauseView.setImageResource(R.drawable.btn_stop);
                playIconRes = R.drawable.btn_stop;
            }
            return true;
        } else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_UP ) {
            if (selectedIndex >= 0 && Servico.isPlaying()) {
                stopPlayback();
                playPauseView.setImageResource(R.drawable.btn_play);
                playIconRes = R.drawable.btn_play;
            }else if(selectedIndex >= 0 && !Servico.isPlaying()){
                startRadio();
                playPauseView.setImageResource(R.drawable.btn_stop);
                playIconRes = R.drawable.btn_stop;
            }
            return true;
        } else {
            super.dispatchKeyEvent(event);
        }
        return false;
    }

    /**
     * Each drawer item opens an activity. The BrowserActivity items pass a string-resource URL
     * under "BROWSER_URL". The share item builds a chooser with a store link made from the package
     * name. The drawer is closed and true is returned for every id, including ids not listed here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent it;

        if (id == R.id.nav_alarme) {
            it = new Intent(MainActivity.this, AlarmActivity.class);
            startActivity(it);
        } else if (id == R.id.nav_camera) {
            // Handle the camera action
            it = new Intent(MainActivity.this, BrowserActivity.class);
            it.putExtra("BROWSER_URL", getResources().getString(R.string.link_web1) );
            startActivity(it);
        } else if (id == R.id.nav_gallery) {
            it = new Intent(MainActivity.this, BrowserActivity.class);
            it.putExtra("BROWSER_URL", getResources().getString(R.string.link_web2) );
            startActivity(it);
        } else if (id == R.id.nav_slideshow) {
            it = new Intent(MainActivity.this, BrowserActivity.class);
            it.putExtra("BROWSER_URL", getResources().getString(R.string.link_web3) );
            startActivity(it);
        } else if (id == R.id.nav_novo) {
            it = new Intent(MainActivity.this, BrowserActivity.class);
            it.putExtra("BROWSER_URL", getResources().getString(R.string.link_web5) );
            startActivity(it);
        } else if (id == R.id.nav_share) {
            String appPackageName = getApplicationContext().getPackageName();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\nRecomendado - https://play.google.com/store/apps/details?id=" + appPackageName + "\n\n");
            it = Intent.createChooser(sendIntent, "Compartilhar app via...");
            startActivity(it);
        } else if (id == R.id.nav_favorito) {
            String appPackageName = getApplicationContext().getPackageName();
            String link = "https://play.google.com/store/apps/details?id=" + appPackageName;
            // The market: scheme is tried first. ActivityNotFoundException, raised when nothing
            // handles it, switches to the https store link on the same intent.
            String directPlay = "market://details?id=" + appPackageName;
            Intent allowRate = new Intent(Intent.ACTION_VIEW);
            try {
                allowRate.setData(Uri.parse(directPlay));
                startActivity(allowRate);
            }catch (ActivityNotFoundException exc){
                allowRate.setData(Uri.parse(link));
                startActivity(allowRate);
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The first back press closes an open drawer. When Servico.isPlaying() is false, the service
     * is told to leave the foreground before the activity is left. Otherwise playback continues
     * after back.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if ( drawer.isDrawerOpen(GravityCompat.START) ) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (!Servico.isPlaying()) {
                stopForegroundPlayback();
            }
            super.onBackPressed();
        }
    }

    /**
     * Only logs when a Cast device becomes available. No state changes, so the state listener has
     * no effect on playback.
     */
    private static void onCastStateChanged(int newState) {
        if (newState != CastState.NO_DEVICES_AVAILABLE) {
            Log.d("branco:PlayerActivity","Dispositivo cast encontrado");
        }
    }

    /**
     * Only started, resumed and ended change state; the other callbacks are empty. Only
     * onSessionStarted loads media, so a resumed session keeps whatever the receiver was already
     * playing. Every handled event refreshes the options menu, which re-runs onCreateOptionsMenu.
     */
    private class CastSessionListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Clears castSession only when the ended session is the one stored here, so an end
            // event for another session does not drop the current one.
            if (session == castSession) {
                castSession = null;
            }
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            castSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            castSession = session;
            onSessionChanged(session);
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {}

        @Override
        public void onSessionStarting(CastSession session) {}

        @Override
        public void onSessionEnding(CastSession session) {}

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {}

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {}

        @Override
        public void onSessionSuspended(CastSession session, int reason) {}

        /**
         * Re-assigns castSession, then loads the selected station on it. Because it is called from
         * onSessionStarted with a non-null session, the else branch runs only if a null session is
         * passed.
         */
        private void onSessionChanged(CastSession newSession) {

            castSession = newSession;
            if (castSession != null) {
                loadCastMedia();
            } else {
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Views are wired only after the Cast context attempt, the station arrays and the service
     * bind. playPauseView is assigned last, before onResume first runs updateRunnable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        castStateListener = newState -> onCastStateChanged(newState);

        try {
            // getResult throws when the Task has not finished or failed. Both catches only log,
            // leaving castContext null until onResume tries again.
            castContext = CastContext.getSharedInstance(this, executor).getResult();
        } catch (IllegalStateException ise){
            Log.d("branco:MainActivity", "Erro iniciando o contexto no onResume, erro0: "  + ise.getMessage() );
        } catch (RuntimeException re){
            Log.d("branco:MainActivity", "Erro iniciando o contexto no onResume, erro1: "  + re.getMessage() );
        }

        setContentView(R.layout.activity_main);
        radioNames = getResources().getStringArray(R.array.radiosNome_array);
        radioUrls = getResources().getStringArray(R.array.radiosUrls_array);
        albumArtUrls = getResources().getStringArray(R.array.urlsAlbumArt);

        // Every create starts on station 0 and writes 0 through saveRadioType, which also shows
        // its success toast at startup.
        selectedIndex = 0;
        saveRadioType(selectedIndex);

        bindPlayerService();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // With the boolean extra "lock" set, the window may show over the lock screen and turn the
        // screen on.
        if (getIntent().getBooleanExtra("lock", false) ) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        titleText = findViewById(R.id.textViewCantor);
        statusText = findViewById(R.id.textViewEstado);
        titleText.setOnClickListener( this::searchTitleOnWeb );

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // audioSessionId is static, so it is generated once per process and handed to Servico.
        // Later creates in the same process reuse it, and the equalizer dialog opens on that same
        // id.
        if ( audioSessionId == -1 ) {
            audioSessionId = audioManager.generateAudioSessionId();
            Servico.setAudioSessionId(audioSessionId);
        }

        albumArtView = findViewById(R.id.imgAlbumArt);
        ImageView volumeMenos = findViewById(R.id.imgVolumeMenos);
        ImageView volumeMais = findViewById(R.id.imgVolumeMais);
        ImageView whatsApp = findViewById(R.id.imgWhatsapp);

        volumeMenos.setOnClickListener( this::volumeDown );
        volumeMais.setOnClickListener( this::volumeUp );
        whatsApp.setOnClickListener( this::openWhatsApp );

        final String url = getString(R.string.httpDaRadio);
        ImageView www = findViewById(R.id.imgWww);
        www.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        final String urlPromo = getString(R.string.promoURL);
        ImageView promocoes = findViewById(R.id.promocoes);
        promocoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urlPromo));
                startActivity(intent);
            }
        });

        // Redes Sociais ========================================
        final String facebookUrl = getString(R.string.url_facebook);    // Facebook
        ImageView facebook = findViewById(R.id.imgFacebook);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // getPackageInfo throws NameNotFoundException when the app package is not
                    // installed. In that case the page opens in whatever handles the plain URL.
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + facebookUrl));
                    startActivity(intent);
                } catch (final PackageManager.NameNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                    startActivity(intent);
                }
            }
        });

        final String youtubeUrl = getString(R.string.url_youtube);    // Youtube
        ImageView youtube = findViewById(R.id.imgYoutube);
        youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getPackageManager().getPackageInfo("com.google.android.youtube", 0 );
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeUrl));
                    startActivity(intent);
                } catch (final PackageManager.NameNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl));
                    startActivity(intent);
                }
            }
        });

        final String instaUrl = getString(R.string.url_instagram);    // Instagram
        ImageView instagram = findViewById(R.id.imgInstagram);
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the text after the last "/" as the user name. For …/name it is "name".
                // When the string has no "/", lastIndexOf gives -1, +1 makes 0, and the whole
                // string is used. If the app-specific intent does not resolve, the plain URL with
                // no package is opened.
                String instagramProfile = "instagram://user?username=" + instaUrl.substring( instaUrl.lastIndexOf("/") + 1 );
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(instagramProfile));
                intent.setPackage("com.instagram.android");
                if (getPackageManager().resolveActivity(intent, 0) == null) {
                    intent.setData(Uri.parse(instaUrl));
                    intent.setPackage(null);
                }
                startActivity(intent);
            }
        });
        // Fim Redes Sociais ========================================

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        dropdownAdapter = ArrayAdapter.createFromResource(this, R.array.radiosNome_array,
                R.layout.dropdown_item);

        AutoCompleteTextView radioName = findViewById(R.id.autoCompleteTextView);
        radioName.setAdapter(dropdownAdapter);
        radioName.setOnItemClickListener((parent, view, position, id) -> onRadioSelected(parent, view, position, id));
        // Passing false sets the text without filtering, so the dropdown still lists every station
        // instead of only those matching the shown name.
        radioName.setText(radioNames[selectedIndex], false);

        TextInputLayout layoutText = findViewById(R.id.txtImputLayout);
        // With fewer than two stations, the selector is hidden and the single name is kept as its
        // hint.
        if ( radioNames.length < 2 ){
            layoutText.setHint(radioNames[selectedIndex]);
            layoutText.setVisibility(View.INVISIBLE);
        }
        webTvButton = findViewById(R.id.btnWebTv);
        // The web TV button is shown only for exactly two entries whose second is @VIDEO, which is
        // the index onWebTvClick hard-codes. In that layout the station selector is hidden.
        if ( radioUrls.length == 2 && radioUrls[1].contains("@VIDEO") ) {
            layoutText.setVisibility(View.INVISIBLE);
            webTvButton.setOnClickListener( this::onWebTvClick );
        } else {
            webTvButton.setEnabled(false);
            webTvButton.setVisibility(View.INVISIBLE);
        }

        playPauseView = findViewById(R.id.imgPlayPause);
        playPauseView.setOnClickListener( this::onPlayPauseClick );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

            MenuItem equalizerItem = menu.findItem(R.id.action_buffer);
            equalizerItem.setIcon( ContextCompat.getDrawable(this, R.drawable.ic_menu_equalizador) );
            equalizerItem.setTitle(R.string.eq);

            if ( radioUrls[selectedIndex].contains("@VIDEO")) {
                equalizerItem.setVisible(false);
            }
        return true;
    }

    /**
     * Removing pending callbacks and setting handler to null stops the polling chain. The Cast
     * listeners are removed again, as in onPause, before the service is unbound.
     */
    @Override
    protected void onDestroy() {
        if ( handler!=null) {
            handler.removeCallbacks(updateRunnable);
            handler = null;
        }
        if ( castContext != null ) {
            castContext.removeCastStateListener(castStateListener);
            castContext.getSessionManager().removeSessionManagerListener(castSessionListener, CastSession.class);
        }
        castContext = null;
        unbindPlayerService();
        super.onDestroy();
    }

    /**
     * Only the equalizer and exit items are handled. Any other id throws IllegalStateException.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        String info = null;

        switch (id) {
            case R.id.action_buffer:
                if ( radioUrls[selectedIndex].contains("@VIDEO") ) {
                    info = "Equalizador disponivel somente para rádios";
                } else {
                    // The equalizer dialog opens only when Servico.getPlayerAudioSessionId() is
                    // greater than -1, and it uses the static audioSessionId.
                    if (Servico.getPlayerAudioSessionId() > -1) {
                        DialogFragment equalizer = DialogEqualizerFragment.newBuilder()
                                .setAudioSessionId(audioSessionId)
                                .themeColor( ContextCompat.getColor(this, R.color.EQprimaryColor) )
                                .textColor( ContextCompat.getColor(this, R.color.EQtextColor) )
                                .accentAlpha( ContextCompat.getColor(this,R.color.EQplayingCardColor) )
                                .darkColor( ContextCompat.getColor(this, R.color.EQprimaryDarkColor ) )
                                .setAccentColor( ContextCompat.getColor(this, R.color.EQsecondaryColor ) )
                                .build();
                        equalizer.setCancelable(false);
                        // show the equalizer
                        equalizer.show(getSupportFragmentManager(), "eq");
                        return true;
                    }
                    info = "Uma música deverá estar tocando para ativar o equalizador";
                }
                showToast(info);
                break;
            // Leaves the foreground, detaches the Cast listeners, then finishes. onDestroy later
            // repeats the listener removal with castContext already null, so that removal is
            // skipped.
            case R.id.action_sair:
                stopForegroundPlayback();
                if ( castContext != null ) {
                    castContext.removeCastStateListener(castStateListener);
                    castContext.getSessionManager().removeSessionManagerListener(castSessionListener, CastSession.class);
                }
                castContext = null;
                finish();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + id);
        }
        return true;
    }

    /**
     * Listeners are removed here and added again in onResume, so each visible period registers
     * them once.
     */
    @Override
    protected void onPause() {
        if ( castContext != null ) {
            castContext.removeCastStateListener(castStateListener);
            castContext.getSessionManager().removeSessionManagerListener(castSessionListener, CastSession.class);
        }
        super.onPause();
    }

    /**
     * Steps run in order. The adapter is rebuilt, the Cast context and listeners are attached, the
     * current session is picked up if none is stored, equalizer values are restored, and polling
     * restarts. For an audio station the service is also sent startforeground and then
     * trocarradio.
     */
    @Override
    protected void onResume() {
        if ( handler != null ) {
            handler.postDelayed(updateRunnable, 150);
        }

        dropdownAdapter = ArrayAdapter.createFromResource(this, R.array.radiosNome_array,
                R.layout.dropdown_item);
        AutoCompleteTextView radioName = findViewById(R.id.autoCompleteTextView);
        radioName.setAdapter(dropdownAdapter);

        try {
            castContext = CastContext.getSharedInstance(this, executor).getResult();
        } catch (IllegalStateException ise){
            Log.d("branco:PlayerActivity", "Erro iniciando o contexto no onResume, erro2: "  + ise.getMessage() );
        } catch (RuntimeException re){
            Log.d("branco:PlayerActivity", "Erro iniciando o contexto no onResume, erro3: "  + re.getMessage() );
        }
        if ( castContext != null ) {
            castContext.addCastStateListener(castStateListener);
            castContext.getSessionManager().addSessionManagerListener(castSessionListener, CastSession.class);
            if (castSession == null) {
                // Adopts a session that was already active, for example one started while another
                // screen was showing. Without this, castSession would stay null until a new
                // session event arrived.
                castSession = CastContext.getSharedInstance(this, executor).getResult().getSessionManager().getCurrentCastSession();
            }
        }

        restoreEqualizer();

        Log.d("branco:Eq", "valor da sessao no onResume: " + audioSessionId);
        if ( selectedIndex >=0 ) {
            // One polling chain at a time: the post above and the chains of earlier resumes go.
            handler.removeCallbacks(updateRunnable);
            if ( radioUrls[selectedIndex].contains("@VIDEO") ){
                // Video stations delay the first poll by 2 s and do not start the audio service.
                // Audio stations poll after 150 ms.
                handler.postDelayed(updateRunnable, 2000);
                Log.d("branco:MainActivity", "onResume: Iniciando o video: " + selectedIndex );
            } else {
                startPlaybackService();
                handler.postDelayed(updateRunnable, 150);
                startRadio();
                Log.d("branco:MainActivity", "onResume: Iniciando a radio: " + selectedIndex );
            }
            Log.d("branco:MainActivity", "onResume: TIPORADIO: " + selectedIndex);
        }

        super.onResume();
    }

    /**
     * Saving in onStop persists the equalizer after each visible period, and restoreEqualizer
     * reads it back on the next resume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        saveEqualizer();
    }

    /**
     * Created when the activity is constructed, on the main thread, so every updateRunnable run
     * and every view update happens on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Re-posts itself every 100 ms, except when a display is off, which stops the chain until
     * onResume posts it again. ticks counts polls and times both the track refresh and the
     * fallback text. The album art and title updates it starts finish later in
     * AsyncTask.onPostExecute.
     */
    Runnable updateRunnable = new Runnable() {
        // ticks since the last track refresh
        private int ticks = 0;

        @Override
        public void run() {
            if ( selectedIndex >=0 && service != null ) {
                DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                // If any display reports STATE_OFF, ticks and currentTrack are reset and the
                // method returns before the re-post at the end. Polling then pauses until the next
                // onResume.
                for (Display display : displayManager.getDisplays()) {    // Verifica se a tela foi desligada
                    if (display.getState() == Display.STATE_OFF) {
                        ticks = 0;
                        currentTrack = "";
                        return;
                    }
                }
                if (Servico.isPlaying()) {
                    if (playIconRes != R.drawable.btn_stop) {
                        playPauseView.setImageResource(R.drawable.btn_stop);
                        playIconRes = R.drawable.btn_stop;
                    }
                    String artist = Servico.getArtist();
                    String track;
                    // When Servico.getArtist() is empty or equals descricao1, every 30 ticks this
                    // branch fetches link_web4 text into the title and puts back the default album
                    // art. It then returns early, so the track comparison below is skipped for
                    // that tick.
                    if (artist.equals(getResources().getString(R.string.descricao1)) || artist.length() == 0) {
                        if (ticks >= 30) {
                            ticks = 0;
                            String url = getString(R.string.link_web4);
                            albumArtView = findViewById(R.id.imgAlbumArt);
                            albumArtView.setImageResource(R.drawable.albumart);
                            new AdminInfoTask().execute(url);
                            // Servico.setAlbumArt(null) and the album action are sent only when
                            // Servico.isAlbumArtCleared() is false.
                            if (!Servico.isAlbumArtCleared()) {
                                Servico.setAlbumArt(null);
                                if (serviceIntent != null) {
                                    serviceIntent.setAction("br.com.dordanex.smart.action.album");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(serviceIntent);
                                    } else {
                                        startService(serviceIntent);
                                    }
                                }
                            }
                            currentTrack = "";
                            statusText.setText(Servico.getState());
                            handler.postDelayed(updateRunnable, 100);
                            return;
                        }
                    }
                    // Artist and track are read again here, so both the fallback path and the
                    // normal path use the latest service values.
                    artist = Servico.getArtist();
                    track = Servico.getTrack();
                    // Joins with " - " only when both parts are non-empty. Artist "A" with track
                    // "B" gives "A - B"; artist "" with track "B" gives "B".
                    String newTrack = artist + ((artist.length() > 0 && track.length() > 0) ? " - " : "") + track;

                    // A new track is accepted only after at least 20 ticks (about 2 s at 100 ms
                    // each) and only if the text differs from currentTrack. Past 40, ticks wraps to
                    // 0, so the fallback at 30 ticks can recur.
                    if (ticks < 20 || newTrack.equals(currentTrack)) {
                        ticks++;
                        if (ticks > 40) {
                            ticks = 0;
                        }
                    } else {
                        ticks = 0;
                        currentTrack = newTrack;
                        titleText.setText(currentTrack);

                        // newTrack is reused as a marker. It holds "feito..." once a lookup has
                        // started, and stays null or "" otherwise, so the track.getInfo fallback
                        // below runs only when this station has no album-art address.
                        newTrack = null;
                        if ( albumArtUrls.length > 0 ) {
                            newTrack = albumArtUrls[selectedIndex];
                            if (newTrack.length() > 0 ) {
                                new CentovaTrackTask().execute(newTrack);
                                newTrack = "feito...";
                            }
                        }

                        if ( newTrack == null || newTrack.length() == 0 ) {
                            newTrack = "";
                            try {
                                // The query carries artist and track URL-encoded as UTF-8 and asks
                                // for JSON. LastFmTrackTask parses the reply.
                                String urlApiString = "http://ws.audioscrobbler.com/2.0/?method=track.getInfo";
                                urlApiString += "&api_key=" + "YOUR_LASTFM_API_KEY";
                                urlApiString += "&artist=" + URLEncoder.encode(artist, "utf-8");
                                urlApiString += "&track=" + URLEncoder.encode(track, "utf-8");
                                urlApiString += "&format=" + "json";
                                newTrack = urlApiString;
                            } catch (Exception ignored) {
                                albumArtView = findViewById(R.id.imgAlbumArt);
                                albumArtView.setImageResource( R.drawable.albumart );
                            }
                            if (newTrack.length() > 0) {
                                new LastFmTrackTask().execute(newTrack);
                                newTrack = "feito...";
                            }
                        }
                    }
                    statusText.setText(Servico.getState());
                } else {                                      // Troca o icone de play/stop de acordo com o estado atual do servico
                    // While not playing, the icon shows play and ticks stays at 0. The 20-tick
                    // wait before accepting a new title restarts once playback resumes.
                    if ( playIconRes != R.drawable.btn_play ) {
                        playPauseView.setImageResource(R.drawable.btn_play);
                        playIconRes = R.drawable.btn_play;
                    }
                    statusText.setText(Servico.getState());
                    ticks = 0;
                    currentTrack = "";
                }
            } else {
                // Without the bound service nothing is read, but the chain keeps re-posting so
                // polling continues once onServiceConnected sets service.
                ticks = 0;
            }
            handler.postDelayed(updateRunnable, 100);
        }
    };

    /**
     * Fetches the station's album-art JSON address with a GET and reads the whole body, one "\n"
     * per line, into a JSONObject. IO or parse errors return null, and onPostExecute then leaves
     * the view as it was.
     */
    class CentovaTrackTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected JSONObject doInBackground(String... jsonurl) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(jsonurl[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
                return new JSONObject(buffer.toString());
            } catch (JSONException | IOException e) {
                Log.d("branco", "Erro baixando JSON lastfm, erro: " + e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException error) {
                    Log.d("branco", "Erro baixando JSON lastfm, erro: " + error.getMessage() );
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(JSONObject result)  {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            try {
                // Expects data[0].track.imageurl. A non-empty value becomes albumArtUrl and is
                // downloaded by AlbumArtTask. An empty value or a missing key clears albumArtUrl
                // and restores the default drawable.
                JSONArray data = result.getJSONArray("data");
                JSONObject track = data.getJSONObject(0).getJSONObject("track");
                String urlAlbum = track.getString("imageurl");
                if (urlAlbum.length() > 0 ) {
                    albumArtUrl = urlAlbum;
                    new AlbumArtTask().execute(albumArtUrl, "albumArt");
                } else {
                    albumArtUrl = "";
                    albumArtView = findViewById(R.id.imgAlbumArt);
                    albumArtView.setImageResource( R.drawable.albumart );
                }
            } catch (JSONException e) {
                albumArtUrl = "";
                albumArtView = findViewById(R.id.imgAlbumArt);
                albumArtView.setImageResource( R.drawable.albumart );
                Log.d("branco", "Erro CentovaAlbum: " + e.getMessage() );
            }
        }
    }

    /**
     * Uses the same download-and-parse steps as CentovaTrackTask, but for the track.getInfo query
     * built in updateRunnable.
     */
    class LastFmTrackTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected JSONObject doInBackground(String... jsonurl) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(jsonurl[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
                return new JSONObject(buffer.toString());
            } catch (JSONException | IOException e) {
                Log.d("branco", "Erro baixando JSON lastfm, erro: " + e.getMessage() );
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException error) {
                    Log.d("branco", "Erro baixando JSON lastfm, erro: " + error.getMessage() );
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(JSONObject json)  {
            JSONArray jarray;
            JSONObject jimage;
            String imageURL;
            super.onPostExecute(json);
            if (json == null) {
                return;
            }
            try {
                // Walks track.album.image and takes the first entry whose "#text" contains
                // "300x300". When none matches, the loop ends without touching albumArtUrl or the
                // view. Only a missing key resets the art.
                json = json.getJSONObject("track");
                json = json.getJSONObject("album");
                jarray = json.getJSONArray("image");
                for (int i = 0; i < jarray.length(); i++) {
                    jimage = jarray.getJSONObject(i);
                    imageURL = jimage.getString("#text");
                    if (imageURL.contains("300x300")) {
                        albumArtUrl = imageURL;
                        new AlbumArtTask().execute(albumArtUrl, "albumArt");
                        return;
                    }
                }
            } catch (JSONException e) {
                albumArtUrl = "";
                albumArtView = findViewById(R.id.imgAlbumArt);
                albumArtView.setImageResource( R.drawable.albumart );
            }
        }
    }

    /**
     * Downloads plain text decoded as UTF-8 from link_web4 for the title while no artist is known.
     * On IOException, doInBackground returns the descricao1 string instead of null, so
     * onPostExecute always gets a value.
     */
    class AdminInfoTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL link = new URL(url[0]);
                urlConnection = (HttpURLConnection) link.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
                return buffer.toString();
            } catch (IOException e) {
                Log.d("branco", "Erro baixando informacoes do site administrativo [" + url[0] + "], erro: " + e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException error) {
                    Log.d("branco", "Erro baixando informacoes site administrativo, erro: " + error.getMessage());
                }
            }
            return getString(R.string.descricao1);
        }

        @Override
        protected void onPostExecute(String value) {
            String text = getString(R.string.descricao1);
            try {
                if ( value.length() > 0 ) {
                    text = value;
                    // Splits on "<br>" and, when there are at least two parts, trims each and ends
                    // it with the line separator. "Show <br> Host" becomes "Show", newline,
                    // "Host", newline. A single part is shown unchanged, and an empty reply leaves
                    // descricao1.
                    String[] trackArtist = text.split("<br>");
                    if ( trackArtist.length >= 2 ) {
                        text = "";
                        for ( int i = 0; i < trackArtist.length; i++ ) {
                            trackArtist[i] = trackArtist[i].trim();
                            text += trackArtist[i] + System.getProperty("line.separator");
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("branco:MainActivity", "Erro ao receber o valor do site administravel, erro: " + e.getMessage() );
            }
            titleText.setText(text);
        }
    }

    /**
     * Downloads and decodes an image from url[0] off the UI thread, then shows it and hands it to
     * Servico. Both callers pass the same albumArtUrl they just stored.
     */
    class AlbumArtTask extends AsyncTask<String, String, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            Bitmap bitmap;
            try (InputStream imageStream = new URL(url[0]).openStream()) {
                bitmap = BitmapFactory.decodeStream(imageStream);
            } catch (Exception e) {
                bitmap = null;
                Log.d("branco", "Erro baixando a imagem do AlbumArt, erro: " + e.getMessage());
            }
            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                // A failed download or an undecodable image gives a null bitmap.
                // createScaledBitmap then throws, the catch logs it, and both the view and Servico
                // keep their previous picture. Otherwise the image is scaled to 300 by 300 without
                // filtering.
                bitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, false);
                albumArtView.setImageBitmap(bitmap);
                albumArtView.setVisibility(View.VISIBLE);
                // The bitmap goes to Servico first and the album action follows, so the service
                // has the picture when it handles that action.
                Servico.setAlbumArt(bitmap);
                if ( serviceIntent != null ) {
                    serviceIntent.setAction("br.com.dordanex.smart.action.album");
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                }
                Log.d("branco", "carregando a imagem: AlbumArt");
            } catch (Exception e) {
                Log.d("branco", "Erro carregando a imagem do AlbumArt, erro: " + e.getMessage());
            }
        }
    }

    /**
     * Binds only when no connection exists, so repeated calls do not stack bindings.
     * BIND_AUTO_CREATE creates Servico if it is not running. serviceBound is set right after the
     * bindService call, before onServiceConnected runs.
     */
    void bindPlayerService() {
        if (serviceConnection == null) {
            createServiceConnection();
            Intent it = new Intent(this, Servico.class);
            bindService( it, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Unbinds only after a bind from this activity, then clears the connection so a later
     * bindPlayerService call builds a fresh one. service is not cleared here.
     */
    void unbindPlayerService() {
        if (serviceBound && serviceConnection != null) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceConnection = null;
        }
    }

}
