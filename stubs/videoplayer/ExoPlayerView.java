// Stand-in for the video-player plugin's platform view: shows the given player in its own
// SurfaceView and lets go of it on dispose.
package videoplayer;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.plugin.platform.PlatformView;

public class ExoPlayerView implements PlatformView {
    private final SurfaceView surfaceView;
    private final ExoPlayer exoPlayer;

    public ExoPlayerView(Context context, ExoPlayer exoPlayer) {
        this.surfaceView = new SurfaceView(context);
        this.exoPlayer = exoPlayer;
        exoPlayer.setVideoSurfaceView(surfaceView);
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public void dispose() {
        exoPlayer.clearVideoSurfaceView(surfaceView);
    }
}
