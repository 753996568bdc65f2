// Stand-in for the video-player plugin's player entry: one player that the host holds.
package videoplayer;

import androidx.media3.exoplayer.ExoPlayer;

public class PlayerEntry {
    public final ExoPlayer exoPlayer;

    public PlayerEntry(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }
}
