/*
 * Runnable that sends one videoSize event to the sink captured when it was posted. The event
 * carries width, height and the pixel width-to-height ratio. If the view is disposed by the time
 * it runs, it does nothing.
 */
package subtitle;

import androidx.media3.common.VideoSize;

import com.rendavia.digitaltv.RendaviaPlayerView;

import java.util.Map;

import io.flutter.plugin.common.EventChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class VideoSizeEvent implements Runnable {
    public final VideoSize videoSize;
    public final EventChannel.EventSink sink;
    public final float pixelRatio;
    public final RendaviaPlayerView view;

    public VideoSizeEvent(RendaviaPlayerView view, EventChannel.EventSink sink, VideoSize videoSize, 
            float pixelRatio) {
        this.view = view;
        this.sink = sink;
        this.videoSize = videoSize;
        this.pixelRatio = pixelRatio;
    }
    
    @Override
    public void run() {
        if (view.isDisposed) {
            return;
        }

        // The float ratio is widened to double before it goes into the map.
        Map<String, Object> map = MapsKt.mapOf(
            new Pair("event", "videoSize"),
            new Pair("width", videoSize.width),
            new Pair("height", videoSize.height),
            new Pair("pixelWidthHeightRatio", (double)pixelRatio));
        // Uses the captured sink even if the view's eventSink has changed or been cleared since
        // posting.
        sink.success(map);
    }
}
