/*
 * Player listener that forwards play state, playback state, errors and track changes to the view's
 * handler methods, and logs the first rendered frame. It handles two events itself. Video size
 * changes with positive dimensions are posted as VideoSizeEvent runnables on the view's handler
 * when a sink is attached. Seek discontinuities clear the view's pending bitmap cues.
 */
package subtitle;

import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import com.rendavia.digitaltv.RendaviaPlayerView;

import io.flutter.plugin.common.EventChannel;

/**
 * ExoPlayer Player.Listener — bridges player state changes to the RendaviaPlayerView's event handlers.
 */
public final class PlayerEventListener implements Player.Listener {
    public final RendaviaPlayerView view;

    public PlayerEventListener(RendaviaPlayerView view) {
        this.view = view;
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        view.handleIsPlayingChanged(isPlaying);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        view.handlePlaybackStateChanged(state);
    }

    @Override
    public void onRenderedFirstFrame() {
        Log.i("ACME-LOG", "🎥 onRenderedFirstFrame");
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        view.handlePlayerError(error);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        view.handleTracksChanged(tracks);
    }

    @Override
    public void onVideoSizeChanged(@androidx.annotation.NonNull VideoSize videoSize) {
        // Sizes with zero width or height, as the player reports while the video size is unknown,
        // are ignored.
        if (videoSize.width <= 0 || videoSize.height <= 0) return;
        float sarRatio = videoSize.pixelWidthHeightRatio;
        Log.i("ACME-LOG", "📺 onVideoSizeChanged: " + videoSize.width + "\u00d7" + videoSize.height
                + " sar=" + sarRatio);

        // Forward the new size to the event sink on the view's handler
        EventChannel.EventSink sink = view.eventSink;
        // The sink is read once, so the posted event uses the one checked here. With no sink
        // attached the size is dropped, not queued.
        if (sink != null) {
            view.handler.post(new VideoSizeEvent(view, sink, videoSize, sarRatio));
        }
    }

    @Override
    public void onPositionDiscontinuity(@androidx.annotation.NonNull Player.PositionInfo oldPosition,
                                        @androidx.annotation.NonNull Player.PositionInfo newPosition,
                                        int reason) {
        // On a seek, drop the pending bitmap cues
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            // Only seeks clear the cues; other discontinuity reasons leave them in place.
            view.pendingBitmapCues.clear();
        }
    }
}
