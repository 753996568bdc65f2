/*
 * Selects subtitle parsers by MIME type. DVB subtitle formats get a DvbParser built from the
 * format's initialization data, wrapped so its cues pass through the player view. Every other
 * format goes to the default factory. supportsFormat accepts what the default factory accepts plus
 * DVB subtitles.
 */
package subtitle;

import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.dvb.DvbParser;

import com.rendavia.digitaltv.RendaviaPlayerView;

/** Factory that creates a DVB subtitle parser wrapper for DVB formats. */
public final class DvbSubtitleParserFactory implements SubtitleParser.Factory {
  public final DefaultSubtitleParserFactory defaultFactory;
  public final RendaviaPlayerView view;

  public DvbSubtitleParserFactory(DefaultSubtitleParserFactory defaultFactory, RendaviaPlayerView view) {
    this.defaultFactory = defaultFactory;
    this.view = view;
  }

  @Override
  public SubtitleParser create(Format format) {
    // A missing MIME type becomes an empty string so the equals check cannot fail on null.
    String mime = format.sampleMimeType != null ? format.sampleMimeType : "";
    Log.i("ACME-LOG", "🏭 create: mime=" + mime);
    if (mime.equals(MimeTypes.APPLICATION_DVBSUBS)) {
      Log.i("ACME-LOG", "🏭 Creating DvbParser from initData size=" + format.initializationData.size());
      DvbParser delegate = new DvbParser(format.initializationData);
      return new DvbSubtitleParserWrapper(delegate, view);
    }
    return defaultFactory.create(format);
  }

  @Override
  public int getCueReplacementBehavior(Format format) {
    // Formats the default factory does not support, including DVB if it rejects them, report 0.
    return defaultFactory.supportsFormat(format)
        ? defaultFactory.getCueReplacementBehavior(format)
        : 0;
  }

  @Override
  public boolean supportsFormat(Format format) {
    String mime = format.sampleMimeType != null ? format.sampleMimeType : "";
    boolean supported = defaultFactory.supportsFormat(format) || mime.equals(MimeTypes.APPLICATION_DVBSUBS);
    Log.i("ACME-LOG", "🏭 SubFactory.supportsFormat: mime=" + mime + " → " + supported);
    return supported;
  }
}
