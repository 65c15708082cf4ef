/*
 * Reads the station index passed as text in "BROWSER_URL" and takes the part of that station's
 * entry before "@". It plays that URL in a full-screen VideoView with standard media controls and
 * starts once the stream is prepared.
 */
package br.com.dordanex.smart;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays a video station full screen. "BROWSER_URL" holds the station's index in
 * R.array.radiosUrls_array, whose entry is "url@VIDEO".
 */
public class PlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int index = Integer.parseInt(getIntent().getStringExtra("BROWSER_URL"));
        String url = getResources().getStringArray(R.array.radiosUrls_array)[index].split("@")[0];

        VideoView video = new VideoView(this);
        setContentView(video);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(video);
        video.setMediaController(controller);
        video.setVideoURI(Uri.parse(url));
        video.setOnPreparedListener(mp -> video.start());
    }
}
