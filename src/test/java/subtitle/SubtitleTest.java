/*
 * Robolectric tests for DVB subtitle delivery. They cover a parser factory that wraps only DVB
 * parsers and copies their bitmap cues into the view's pendingBitmapCues map, a cue output that
 * turns cue groups into subtitle events, and the view's draining of that map. The map is the state
 * these pieces share: the wrapper fills it, keyed by cue start time in microseconds, and the
 * output or drainPendingBitmaps empties it. The end-to-end tests drive the player through DartSide
 * calls, let Start.runFor advance it, then read the events and logs that came out.
 */
package subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;

import com.google.common.collect.ImmutableList;
import com.rendavia.digitaltv.DartSide;
import com.rendavia.digitaltv.RendaviaPlayerView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts with its own
     * DartSide, its own view and that view's pending map.
     */
    private final DartSide dart = new DartSide();
    private final RendaviaPlayerView view = dart.create(null);
    /**
     * A 4 by 2 bitmap at horizontal position 0.5 with its line at 0.875 of the height; the
     * cue-output test expects it as x 50 and y 87, so 0.875 comes out as 87, not 88.
     */
    private final Cue bitmapCue = new Cue.Builder().setBitmap(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888))
            .setPosition(0.5f).setLine(0.875f, Cue.LINE_TYPE_FRACTION).build();

    @Test
    public void dvbBitmapsComeOutThroughTheInterceptingParserFactory() throws Exception {
        dart.call("setDataSource", Map.of("url", DartSide.media("dvb.ts")));
        Start.runFor(0.5);
        Map<?, ?> track = (Map<?, ?>) ((List<?>) dart.last("tracksChanged").get("subtitleTracks")).get(0);
        assertEquals(List.of("UND (dvb)", true), List.of(track.get("name"), track.get("isDvb")));
        assertTrue(ShadowLog.getLogsForTag("NEXORA-LOG").stream().anyMatch(l -> l.msg.contains("initData=#0[4]=00010001")));
        assertTrue(ShadowLog.getLogsForTag("ACME-LOG").stream().anyMatch(l -> l.msg.contains("Creating DvbParser")));

        dart.call("selectSubtitleTrack", Map.of("trackIndex", 0));
        Start.runFor(0.5);
        dart.call("play", null);
        Start.runFor(1);
        Map<?, ?> bitmap = dart.events("subtitle").stream().filter(e -> "bitmap".equals(e.get("type"))).findFirst().get();
        // The stream's bitmap is 8 by 2, placed at x 13 and y 69.
        assertEquals(List.of(8, 2, 13, 69), List.of(bitmap.get("width"), bitmap.get("height"), bitmap.get("x"), bitmap.get("y")));
        byte[] png = Base64.decode((String) bitmap.get("data"), Base64.DEFAULT);
        // A PNG file starts with one byte and then the ASCII letters PNG, so bytes 1 to 3 show the
        // data is PNG-encoded.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
    }

    @Test
    public void parserFactoryWrapsOnlyDvb() throws Exception {
        DefaultSubtitleParserFactory defaults = new DefaultSubtitleParserFactory();
        DvbSubtitleParserFactory factory = new DvbSubtitleParserFactory(defaults, view);
        Format dvb = new Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_DVBSUBS)
                .setInitializationData(List.of(new byte[] {0, 1, 0, 1})).build();
        Format vtt = new Format.Builder().setSampleMimeType(MimeTypes.TEXT_VTT).build();
        Format unknown = new Format.Builder().setSampleMimeType("text/x-unknown").build();

        // The factory supports what the default factory supports: DVB and WebVTT pass, while an
        // unknown MIME type and a format with none do not.
        assertTrue(factory.supportsFormat(dvb));
        assertTrue(factory.supportsFormat(vtt));
        assertFalse(factory.supportsFormat(unknown));
        assertFalse(factory.supportsFormat(new Format.Builder().build()));
        assertEquals(defaults.getCueReplacementBehavior(vtt), factory.getCueReplacementBehavior(vtt));
        assertEquals(0, factory.getCueReplacementBehavior(unknown));
        // Only DVB formats get the wrapper; a WebVTT format gets some other parser.
        assertFalse(factory.create(vtt) instanceof DvbSubtitleParserWrapper);

        SubtitleParser wrapper = factory.create(dvb);
        // With REPLACE, each new cue set replaces the previous one instead of merging with it.
        assertEquals(Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE, wrapper.getCueReplacementBehavior());
        byte[] displaySet = Files.readAllBytes(Paths.get(getClass().getResource("/media/sub.dvb").toURI()));
        List<CuesWithTiming> passedOn = new ArrayList<>();
        // One display set yields one CuesWithTiming, handed to the callback and also kept in the
        // view's map under its start time.
        wrapper.parse(displaySet, 0, displaySet.length, SubtitleParser.OutputOptions.allCues(), passedOn::add);
        assertEquals(1, passedOn.size());
        Cue parsed = passedOn.get(0).cues.get(0);
        assertEquals(8, parsed.bitmap.getWidth());
        assertEquals(List.of(parsed), view.pendingBitmapCues.get(passedOn.get(0).startTimeUs));

        // After a reset the parser has no page: the empty result passes on and leaves nothing pending.
        view.pendingBitmapCues.clear();
        wrapper.reset();
        // A zero-length parse after reset still calls the callback once, bringing the count to 2,
        // but adds no map entry.
        wrapper.parse(displaySet, 0, 0, SubtitleParser.OutputOptions.allCues(), passedOn::add);
        assertEquals(2, passedOn.size());
        assertTrue(view.pendingBitmapCues.isEmpty());
    }

    @Test
    public void cueOutputPrefersInterceptedBitmapsThenInlineThenTextAndClearsOnEmpty() throws Exception {
        DvbCueOutput output = new DvbCueOutput(view);
        view.pendingBitmapCues.put(5_000L, List.of(bitmapCue));
        // The pending bitmaps keyed 5_000 are taken for this group at 6_000, which is 1000
        // microseconds later, and are sent in place of its text cue.
        output.onCues(new CueGroup(ImmutableList.of(new Cue.Builder().setText("ignored").build()), 6_000L));
        output.onCues(new CueGroup(ImmutableList.of(bitmapCue), 9_000L));
        // With nothing pending, the inline bitmap, the text cue and the empty group give bitmap,
        // text and clear, making four events in order.
        output.onCues(new CueGroup(ImmutableList.of(new Cue.Builder().setText("Hi").build()), 12_000L));
        output.onCues(new CueGroup(ImmutableList.of(), 15_000L));
        Start.runFor(0.1);

        List<Map<?, ?>> sent = dart.events("subtitle");
        assertEquals(List.of("bitmap", "bitmap", "text", "clear"), sent.stream().map(e -> e.get("type")).collect(java.util.stream.Collectors.toList()));
        // The first event is the pending bitmapCue: 4 by 2 at x 50 and y 87.
        assertEquals(List.of(4, 2, 50, 87), List.of(sent.get(0).get("width"), sent.get(0).get("height"), sent.get(0).get("x"), sent.get(0).get("y")));
        assertEquals("Hi", sent.get(2).get("text"));
        assertTrue(view.pendingBitmapCues.isEmpty());
    }

    @Test
    public void pendingBitmapsDrainWithinAMillisecondAndClearOnSeek() throws Exception {
        view.pendingBitmapCues.put(4_000L, List.of(bitmapCue));
        assertTrue(view.drainPendingBitmaps(C.TIME_UNSET).isEmpty());
        // The entry at 4_000 is 1001 microseconds before 5_001, outside the one-millisecond
        // window, so it stays.
        assertTrue(view.drainPendingBitmaps(5_001L).isEmpty());
        // At 5_000 the gap is exactly 1000 microseconds, so the entry is returned and removed.
        assertEquals(List.of(bitmapCue), view.drainPendingBitmaps(5_000L));
        assertTrue(view.pendingBitmapCues.isEmpty());

        dart.call("setDataSource", Map.of("url", DartSide.media("dvb.ts")));
        Start.runFor(0.5);
        view.pendingBitmapCues.put(4_000L, List.of(bitmapCue));
        dart.call("seekTo", Map.of("position", 1000));
        Start.runFor(0.2);
        assertTrue(view.pendingBitmapCues.isEmpty());
    }
}
