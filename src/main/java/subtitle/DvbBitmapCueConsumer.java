/*
 * Wraps an output consumer. For each parsed result it collects the cues that carry a bitmap and,
 * if there are any, stores them in the view's pendingBitmapCues under the result's start time in
 * microseconds, before passing the result on unchanged.
 */
package subtitle;

import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;

import com.rendavia.digitaltv.RendaviaPlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The DVB parser wrapper's consumer: keeps the bitmap cues of each parsed result in the view's
 * pending map, under the result's start time, and passes every result on to the original output.
 */
public final class DvbBitmapCueConsumer implements Consumer<CuesWithTiming> {
    public final RendaviaPlayerView view;
    public final Consumer<CuesWithTiming> output;

    public DvbBitmapCueConsumer(RendaviaPlayerView view, Consumer<CuesWithTiming> output) {
        this.view = view;
        this.output = output;
    }

    @Override
    public void accept(CuesWithTiming cuesWithTiming) {
        List<Cue> bitmapCues = new ArrayList<>();
        for (Cue cue : cuesWithTiming.cues) {
            if (cue.bitmap != null) bitmapCues.add(cue);
        }
        // A result with no bitmap cues leaves pendingBitmapCues untouched.
        if (!bitmapCues.isEmpty()) view.pendingBitmapCues.put(cuesWithTiming.startTimeUs, bitmapCues);
        // Every result is forwarded, including those from which nothing was stored, so the output
        // sees each result in the order it arrives.
        output.accept(cuesWithTiming);
    }
}
