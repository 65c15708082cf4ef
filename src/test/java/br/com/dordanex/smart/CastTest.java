/*
 * Tests the Cast path of MainActivity with Mockito replacing Play services.
 * CastContext.getSharedInstance is mocked statically to return a task holding a mock context, and
 * that context's SessionManager is the sessions mock. A test captures the SessionManagerListener
 * that MainActivity registers, starts a session through it, and checks the MediaLoadRequestData
 * sent to the mocked RemoteMediaClient. The tests cover media info for plain, ICY and video
 * stations, an ended session being dropped, and the toasts for malformed station URLs.
 */
package br.com.dordanex.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.res.Resources;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.tasks.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Executor;

/** Mockito stands in for Google Play services and the receiver device. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    @Rule
    public final RadioHost host = new RadioHost();
    /**
     * A static mock is bound to its thread and must be closed in tearDown; a second mockStatic on
     * CastContext while this one is open would fail.
     */
    private MockedStatic<CastContext> playServices;
    private final SessionManager sessions = mock(SessionManager.class);
    private final CastSession session = mock(CastSession.class);
    private final RemoteMediaClient receiver = mock(RemoteMediaClient.class);

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        CastContext castContext = mock(CastContext.class);
        Task<CastContext> task = mock(Task.class);
        // Only getResult is stubbed on the task; every other Task call returns Mockito's defaults.
        when(task.getResult()).thenReturn(castContext);
        when(castContext.getSessionManager()).thenReturn(sessions);
        when(session.getRemoteMediaClient()).thenReturn(receiver);
        playServices = mockStatic(CastContext.class);
        // The any() matchers accept any Context and Executor for the two-argument
        // getSharedInstance.
        playServices.when(() -> CastContext.getSharedInstance(any(Context.class), any(Executor.class))).thenReturn(task);
    }

    @After
    public void tearDown() {
        playServices.close();
    }

    @SuppressWarnings("unchecked")
    private MediaInfo castStation(MainActivity activity, int station, int loads) {
        AdapterView.OnItemClickListener field =
                ((AutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextView)).getOnItemClickListener();
        field.onItemClick(null, null, station, station);
        host.run(Duration.ofSeconds(3));
        ArgumentCaptor<SessionManagerListener<CastSession>> listener = ArgumentCaptor.forClass(SessionManagerListener.class);
        // Plain verify means exactly one registration, so repeated calls capture the same listener
        // and start the session on it again.
        verify(sessions).addSessionManagerListener(listener.capture(), eq(CastSession.class));
        listener.getValue().onSessionStarted(session, "sessao");
        ArgumentCaptor<MediaLoadRequestData> load = ArgumentCaptor.forClass(MediaLoadRequestData.class);
        // After a capture across several loads, getValue() returns the most recent one.
        verify(receiver, times(loads)).load(load.capture());
        assertTrue(load.getValue().getAutoplay());
        return load.getValue().getMediaInfo();
    }

    @Test
    public void aStartedSessionLoadsTheCurrentStation() {
        MainActivity activity = host.start();
        Menu toolbar = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(toolbar.findItem(R.id.media_route_menu_item).getActionView() instanceof MediaRouteButton);
        MediaInfo shout = castStation(activity, 1, 1);
        assertEquals("http://localhost/stream/hits;", shout.getContentUrl());
        assertEquals("audio/mp3", shout.getContentType());
        MediaMetadata metadata = shout.getMetadata();
        assertEquals("Smart Rádio", metadata.getString(MediaMetadata.KEY_TITLE));
        assertEquals("Luz do Dia", metadata.getString(MediaMetadata.KEY_ARTIST));
        // The station's metadata carries two images.
        assertEquals(2, metadata.getImages().size());

        // Station 0 is the second load, so 2 is passed.
        assertEquals("http://localhost/stream", castStation(activity, 0, 2).getContentUrl());

        // Station 2 is a video, so its metadata is typed as a movie and carries the "Ao vivo"
        // subtitle.
        MediaInfo video = castStation(activity, 2, 3);
        assertEquals(MediaMetadata.MEDIA_TYPE_MOVIE, video.getMetadata().getMediaType());
        assertEquals("Ao vivo", video.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anEndedSessionIsDropped() {
        host.start();
        ArgumentCaptor<SessionManagerListener<CastSession>> listener = ArgumentCaptor.forClass(SessionManagerListener.class);
        verify(sessions).addSessionManagerListener(listener.capture(), eq(CastSession.class));
        listener.getValue().onSessionStarted(session, "sessao");
        // The query counts are cumulative: one after the first pause and resume, and a second
        // after the session has ended and the activity resumes again.
        host.activity.pause().resume();
        verify(sessions, times(1)).getCurrentCastSession();
        listener.getValue().onSessionEnded(session, 0);
        host.activity.pause().resume();
        verify(sessions, times(2)).getCurrentCastSession();
    }

    /** A radio whose first station URL lacks its kind and whose second names an unknown one. */
    public static class WrongUrls extends MainActivity {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = spy(super.getResources());
                // The three entries are a URL with no "@" kind, the unknown kind "OGG", and an
                // empty entry.
                doReturn(new String[]{"http://localhost/stream", "http://localhost/stream@OGG", ""})
                        .when(resources).getStringArray(R.array.radiosUrls_array);
            }
            return resources;
        }
    }

    @Test
    public void aWrongUrlGivesItsToast() {
        MainActivity activity = host.start(WrongUrls.class, null);
        // The toast appears, yet the load count still goes to 1, so a load is still sent to the
        // receiver.
        castStation(activity, 0, 1);
        assertEquals("A URL dessa rádio não está correta", ShadowToast.getTextOfLatestToast());
        castStation(activity, 1, 2);
        assertEquals("Algo errado na url, valor separado: OGG", ShadowToast.getTextOfLatestToast());
    }
}
