package br.com.dordanex.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private RadioHost host;

    @Before
    public void setUp() throws Exception {
        host = new RadioHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startOpensTheScreenAndTunesStationZero() {
        host.activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = host.activity.get();
        for (int id : new int[]{R.id.toolbar, R.id.drawer_layout, R.id.autoCompleteTextView, R.id.imgPlayPause,
                R.id.imgVolumeMenos, R.id.imgVolumeMais, R.id.imgFacebook, R.id.imgAlbumArt}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("Smart FM", ((TextView) activity.findViewById(R.id.autoCompleteTextView)).getText().toString());
        assertEquals(0, activity.getSharedPreferences("tiporadio", 0).getInt("tipoSelecionado", -1));
        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        assertEquals("br.com.dordanex.smart.action.trocarradio", started.get(started.size() - 1).getAction());
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        host.run(java.time.Duration.ofSeconds(1));
        assertTrue(Servico.m());
        assertEquals("Tocando", ((TextView) activity.findViewById(R.id.textViewEstado)).getText().toString());
    }
}
