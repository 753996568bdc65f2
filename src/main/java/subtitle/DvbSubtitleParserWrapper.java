/*
 * Delegates each SubtitleParser call to the wrapped DvbParser. The one change is in parse, which
 * hands the delegate a DvbBitmapCueConsumer built from the view and the caller's output instead of
 * the output itself.
 */
package subtitle;

import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.dvb.DvbParser;

import com.rendavia.digitaltv.RendaviaPlayerView;

/** Wraps a DvbParser so that its parsed cues pass through the player view before reaching the output. */
public final class DvbSubtitleParserWrapper implements SubtitleParser {
  public final DvbParser delegate;
  public final RendaviaPlayerView view;

  public DvbSubtitleParserWrapper(DvbParser delegate, RendaviaPlayerView view) {
    this.delegate = delegate;
    this.view = view;
  }

  @Override
  public int getCueReplacementBehavior() {
    return delegate.getCueReplacementBehavior();
  }

  @Override
  public void parse(byte[] data, int offset, int length,
      SubtitleParser.OutputOptions outputOptions,
      Consumer<CuesWithTiming> output) {
    // A fresh consumer is built on every parse call, so the view sits between each parse and the
    // caller's output.
    delegate.parse(data, offset, length, outputOptions,
        new DvbBitmapCueConsumer(view, output));
  }

  @Override
  public void reset() {
    delegate.reset();
  }
}
