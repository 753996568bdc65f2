/*
 * Extends the default renderer factory so that text renderers deliver cues to a DvbCueOutput bound
 * to the player view, not to the output the player supplies. Each text renderer added by the
 * superclass also gets legacy decoding enabled.
 */
package subtitle;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;

import com.rendavia.digitaltv.RendaviaPlayerView;

import java.util.ArrayList;

/** Custom RenderersFactory that routes text renderer output through a DvbCueOutput for the player view. */
public final class DvbRenderersFactory extends DefaultRenderersFactory {
  public final RendaviaPlayerView view;

  public DvbRenderersFactory(RendaviaPlayerView view, Context context) {
    super(context);
    this.view = view;
  }

  @Override
  public final void buildTextRenderers(
      Context context,
      TextOutput output,
      Looper outputLooper,
      int extensionRendererMode,
      ArrayList<Renderer> out) {
    Log.i("ACME-LOG", "🔧 buildTextRenderers: intercepting TextOutput for DVB bitmap cues");
    // A new DvbCueOutput is made on each call, and the output parameter is not forwarded.
    DvbCueOutput cueOutput = new DvbCueOutput(view);
    // The loop below then visits only renderers the super call appended, leaving earlier entries
    // alone. With size 3 before and 4 after, only index 3 is checked.
    int originalSize = out.size();
    super.buildTextRenderers(context, cueOutput, outputLooper, extensionRendererMode, out);
    // Enable legacy cue decoding on all TextRenderers created by super
    for (int i = originalSize; i < out.size(); i++) {
      Renderer renderer = out.get(i);
      if (renderer instanceof TextRenderer) {
        ((TextRenderer) renderer)
            .experimentalSetLegacyDecodingEnabled(true);
      }
    }
  }
}
