/*
 * Receives the text renderer's cue groups and decides which cues the player view is given. Bitmap
 * cues the view holds for the group's presentation time come first, then the group's own cues. The
 * same object is an event-channel stream handler: on listen it attaches the sink to the view, and
 * on cancel it clears it.
 */
package subtitle;

import android.util.Log;

import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.text.TextOutput;

import com.rendavia.digitaltv.RendaviaPlayerView;

import com.google.common.collect.ImmutableList;

import java.util.List;

import io.flutter.plugin.common.EventChannel;

import kotlin.collections.CollectionsKt;

/**
 * Passes subtitle cues, or the bitmap cues the view intercepted, to the player view,
 * and attaches or detaches the view's event sink.
 */
public final class DvbCueOutput implements EventChannel.StreamHandler, TextOutput {
  public final RendaviaPlayerView view;

  public DvbCueOutput(RendaviaPlayerView view) {
    this.view = view;
  }

  @Override
  public void onCues(CueGroup cueGroup) {
    ImmutableList<Cue> cues = cueGroup.cues;
    // Inline bitmap cues are counted only to log them and to pick a branch below.
    int bitmapCount = 0;
    for (Cue cue : cues) {
      if (cue.bitmap != null) {
        bitmapCount++;
      }
    }

    // Bitmap cues the view intercepted for this presentation time
    List<Cue> interceptedCues = view.drainPendingBitmaps(cueGroup.presentationTimeUs);

    Log.i("ACME-LOG", "📣 onCues: " + cueGroup.cues.size() + " cues, " + bitmapCount + " inline bitmaps, "
        + interceptedCues.size() + " intercepted, t=" + cueGroup.presentationTimeUs + "\u00b5s");

    // Held cues win even when the group carries inline bitmaps of its own, and the group's cues
    // are then not passed on.
    if (!interceptedCues.isEmpty()) {
      view.handleSubtitleCues(interceptedCues);
      return;
    }

    if (bitmapCount > 0) {
      view.handleSubtitleCues(cueGroup.cues);
      return;
    }

    // The view is called even for an empty group, with an empty list. The bitmap branch and the
    // final else both pass the same cueGroup.cues.
    if (cueGroup.cues.isEmpty()) {
      view.handleSubtitleCues(CollectionsKt.emptyList());
    } else {
      view.handleSubtitleCues(cueGroup.cues);
    }
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink eventSink) {
    view.eventSink = eventSink;
  }

  @Override
  public void onCancel(Object arguments) {
    view.eventSink = null;
  }
}
