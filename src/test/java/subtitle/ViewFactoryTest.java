/*
 * Checks that ViewFactory builds a platform view showing the player that PlayerHost holds under
 * the request's id, and that disposing the view detaches the player from its surface; a null
 * request or an id the host lacks fails with NullPointerException.
 */
package subtitle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.SurfaceView;

import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.plugin.platform.PlatformView;

import videoplayer.PlayerEntry;
import videoplayer.PlayerHost;
import videoplayer.PlayerRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PlayerHost host = new PlayerHost();
    private final ViewFactory factory = new ViewFactory(host);

    @Test
    public void playerViewShowsTheHostsPlayer() {
        host.players.put(3, new PlayerEntry(new ExoPlayer.Builder(context).build()));
        PlatformView view = factory.create(context, 0, new PlayerRequest(3));
        SurfaceView surfaceView = (SurfaceView) view.getView();
        // A registered surface holder callback shows the player has been attached to the
        // SurfaceView.
        assertFalse(shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks().isEmpty());
        view.dispose();
        assertTrue(shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks().isEmpty());
    }

    @Test
    public void missingRequestOrUnknownPlayerFails() {
        assertThrows(NullPointerException.class, () -> factory.create(context, 0, null));
        // Id 9 was never added, so the host has no entry for it.
        assertThrows(NullPointerException.class, () -> factory.create(context, 0, new PlayerRequest(9)));
    }
}
