/*
 * Runs once per second on the view's handler. Each run sends a progress event with position,
 * duration and buffered position, and every tenth run logs the selected text tracks. The ticker
 * reposts itself at the end of each run. The early return for a disposed view or a missing player
 * skips that repost and so stops the loop. The shared Counter carries the run count between runs.
 */
package subtitle;

import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import com.rendavia.digitaltv.RendaviaPlayerView;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.ListIterator;

public final class ProgressTicker implements Runnable {
    public final Counter counter;
    public final RendaviaPlayerView view;
    
    public ProgressTicker(RendaviaPlayerView view, Counter counter) {
        this.view = view;
        this.counter = counter;
    }
        
    @Override
    public void run() {
        // Returning here skips the repost at the end, which is the only way the ticking stops.
        if (view.isDisposed || view.exoPlayer == null) {
            return;
        }

        // ── Position + duration ─────────────────────────────
        long position = 0, duration = 0, buffered = 0;
        Player player = view.exoPlayer;
        if (player != null) {
            position = player.getCurrentPosition();
            // When the duration is not yet known this is C.TIME_UNSET, and it is sent as is.
            duration = player.getDuration();
            buffered = player.getBufferedPosition();
        }
        view.sendEvent(MapsKt.mapOf(
            new Pair("event", "progress"),
            new Pair("position", position),
            new Pair("duration", duration),
            new Pair("buffered", buffered)
        ));

        // ── Subtitle track logging ──────────────────────────
        counter.count++;                                  
        // Log subtitle state every 10 seconds
        if (counter.count % 10 == 0) {
            // Count 10, 20, 30 and so on trigger this; with the one-second repost, the count
            // stands in for elapsed seconds in the log.
            Tracks tracks = view.exoPlayer != null ? view.exoPlayer.getCurrentTracks() : null;
            if (tracks != null) {
                ListIterator<Tracks.Group> itr = tracks.getGroups().listIterator(0);
                while(itr.hasNext()) {
                    Tracks.Group group = itr.next();
                    if (group.getType() == C.TRACK_TYPE_TEXT) {
                        int length = group.length;
                        for(int i = 0; i < length; i++) {
                            Format format = group.getTrackFormat(i);
                            // Only the selected tracks of each text group are logged.
                            boolean selected = group.isTrackSelected(i);
                            if (selected) {
                                Log.i("ACME-LOG", "\u23f1\ufe0f [" + counter.count + "s] active subtitle: mime=" + format.sampleMimeType + ", lang=" + format.language + ", pos=" + position + "ms");
                            }                            
                        }
                    }
                }
            }
        }

        // The delay is counted from the end of this run, so the period is one second plus the
        // run's own time.
        view.handler.postDelayed(this, 1000);
    }
}
