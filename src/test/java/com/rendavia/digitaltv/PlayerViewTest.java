/*
 * Drives the player view through DartSide: creation arguments, playback of bundled media with its
 * events, controls and their argument errors, source errors, track selection, HLS over a local
 * HTTP server, disposal, and a cancelled listener. The player works on its own threads, so each
 * test lets time pass with Start.runFor before checking events. Tests that need decoded frames
 * first register decoders and give the view a surface.
 */
package com.rendavia.digitaltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh activity and an
     * empty event list.
     */
    private final DartSide dart = new DartSide();

    @Test
    public void creationArgsSetDeinterlaceOnlyWhenTrue() {
        // Only the first argument, a map whose deinterlace value is Boolean.TRUE, should pick the
        // FFmpeg decoder. The string "yes", a null argument and the number 5 should not.
        for (Object args : new Object[] {Map.of("deinterlace", true), null, 5, Map.of("deinterlace", "yes")}) {
            // Logs are cleared on each pass, so get(0) is the first line written by this creation.
            ShadowLog.clear();
            dart.create(args);
            boolean ffmpeg = ShadowLog.getLogsForTag("NEXORA-LOG").get(0).msg.contains("deinterlace=FFmpeg decoder");
            assertEquals("args " + args, args instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) args).get("deinterlace")), ffmpeg);
        }
    }

    @Test
    public void localFilePlaysWithEventsTracksAndStreamInfo() throws Exception {
        // Decoders and a surface are set up first, so that video size and track events come from
        // actually decoding the file.
        Start.addStandInDecoders();
        Start.giveSurface(dart.create(null));
        assertNull(dart.call("setDataSource", Map.of("url", DartSide.media("tracks.mkv"))));
        assertNull(dart.call("play", null));
        Start.runFor(3);

        // distinct keeps the first occurrence of each state in order, so repeated states collapse
        // into buffering, ready, ended.
        List<Object> states = dart.events("playbackStateChanged").stream().map(e -> e.get("state")).distinct()
                .collect(Collectors.toList());
        assertEquals(List.of("buffering", "ready", "ended"), states);
        assertEquals(true, dart.events("isPlayingChanged").get(0).get("isPlaying"));
        assertFalse(dart.events("progress").isEmpty());
        Map<?, ?> size = dart.last("videoSize");
        // The pixel ratio is expected as the Double 1.0, while width and height are Integers.
        assertEquals(List.of(160, 120, 1.0), List.of(size.get("width"), size.get("height"), size.get("pixelWidthHeightRatio")));

        Map<?, ?> tracks = dart.last("tracksChanged");
        List<?> audio = (List<?>) tracks.get("audioTracks");
        assertEquals(2, audio.size());
        Map<?, ?> dub = (Map<?, ?>) audio.get(1);
        // The second audio track is expected to be named DUB, in Portuguese, not the default, and
        // in group 1.
        assertEquals(List.of("DUB", "pt", false, 1), List.of(dub.get("name"), dub.get("language"), dub.get("isDefault"), dub.get("groupIndex")));
        assertEquals(true, ((Map<?, ?>) audio.get(0)).get("isDefault"));
        Map<?, ?> subtitle = (Map<?, ?>) ((List<?>) tracks.get("subtitleTracks")).get(0);
        assertEquals(List.of("EN", "en", false), List.of(subtitle.get("name"), subtitle.get("language"), subtitle.get("isDvb")));

        Map<?, ?> info = dart.last("streamInfo");
        // durationMs must be the Long 3046. For this file the streamInfo event carries no
        // totalBitrate key at all.
        assertEquals(List.of("MKV", false, 3046L, false), List.of(info.get("container"), info.get("isLive"), info.get("durationMs"), info.get("isInterlaced")));
        assertEquals(160, ((Map<?, ?>) info.get("video")).get("width"));
        assertEquals(List.of(22050, 1, "en"), List.of(((Map<?, ?>) info.get("audio")).get("sampleRate"),
                ((Map<?, ?>) info.get("audio")).get("channels"), ((Map<?, ?>) info.get("audio")).get("language")));
        assertFalse(info.containsKey("totalBitrate"));
    }

    @Test
    public void controlsAnswerAndCheckTheirArguments() throws Exception {
        RendaviaPlayerView view = dart.create(null);
        dart.call("setDataSource", Map.of("url", DartSide.media("dvb.ts")));
        dart.call("play", null);
        Start.runFor(2.3);
        int ticks = dart.events("progress").size();
        assertTrue("progress events: " + ticks, ticks >= 3);

        assertNull(dart.call("pause", null));
        Start.runFor(1.5);
        assertEquals(dart.events.toString(), ticks, dart.events("progress").size());
        assertNull(dart.call("seekTo", Map.of("position", 500)));
        // Seeking while paused must report exactly 500 ms as the current position.
        assertEquals(500L, dart.call("getCurrentPosition", null));
        assertTrue((Long) dart.call("getDuration", null) > 2900);
        assertTrue((Long) dart.call("getBufferedPosition", null) >= 500);
        assertNull(dart.call("setVolume", Map.of("volume", 0.25)));
        assertEquals(0.25f, view.exoPlayer.getVolume(), 0f);
        assertNull(dart.call("setDeinterlace", null));

        // A seekTo without a position and a setVolume without arguments are both rejected as
        // INVALID_ARGUMENT, while an unknown method gets notImplemented.
        assertEquals("error INVALID_ARGUMENT", dart.call("seekTo", Collections.emptyMap()));
        assertEquals("error INVALID_ARGUMENT", dart.call("setVolume", null));
        assertEquals("notImplemented", dart.call("rewind", null));
    }

    @Test
    public void sourceErrorsReachDart() throws Exception {
        dart.create(null);
        assertEquals("error INVALID_URL", dart.call("setDataSource", Map.of("url", "")));
        assertNull(dart.call("setDataSource", Map.of("url", "file:///no/such/file.ts")));
        Start.runFor(8);
        Map<?, ?> error = dart.last("error");
        assertEquals("2005", error.get("errorType"));
        assertEquals("Source error", error.get("errorMessage"));
        // The stack trace text is also used as the assertion message, so a failure shows it.
        assertTrue((String) error.get("stackTrace"), ((String) error.get("stackTrace")).contains("FileNotFoundException"));
    }

    @Test
    public void selectionTakesEffectInTheTracksThatFollow() throws Exception {
        Start.addStandInDecoders();
        dart.create(null);
        assertEquals("error TRACK_SELECTION_ERROR", dart.call("selectAudioTrack", Map.of("trackIndex", 0)));
        dart.call("setDataSource", Map.of("url", DartSide.media("tracks.mkv")));
        Start.runFor(0.5);
        assertEquals("en", ((Map<?, ?>) dart.last("streamInfo").get("audio")).get("language"));

        assertNull(dart.call("selectAudioTrack", Map.of("trackIndex", 1)));
        assertNull(dart.call("selectSubtitleTrack", Map.of("trackIndex", 0)));
        dart.call("play", null);
        Start.runFor(3);
        assertEquals("pt", ((Map<?, ?>) dart.last("streamInfo").get("audio")).get("language"));
        assertTrue(dart.events("subtitle").stream().anyMatch(e -> "Hello".equals(e.get("text"))));

        // Index -1 turns subtitles off.
        assertNull(dart.call("selectSubtitleTrack", Map.of("trackIndex", -1)));
        // Events are cleared here, so only what follows the switch-off counts toward the check
        // that no text subtitles appear.
        dart.events.clear();
        dart.call("seekTo", Map.of("position", 0));
        dart.call("play", null);
        Start.runFor(3);
        assertTrue(dart.events("subtitle").stream().noneMatch(e -> "text".equals(e.get("type"))));

        // Indexes past the available tracks fail with TRACK_SELECTION_ERROR, while a missing
        // trackIndex fails with INVALID_ARGUMENT.
        assertEquals("error TRACK_SELECTION_ERROR", dart.call("selectAudioTrack", Map.of("trackIndex", 2)));
        assertEquals("error TRACK_SELECTION_ERROR", dart.call("selectSubtitleTrack", Map.of("trackIndex", 1)));
        assertEquals("error INVALID_ARGUMENT", dart.call("selectAudioTrack", null));
        assertEquals("error INVALID_ARGUMENT", dart.call("selectSubtitleTrack", Map.of()));
    }

    @Test
    public void hlsSendsTheHeadersAndItsTextSubtitles() throws Exception {
        List<String> tokens = new CopyOnWriteArrayList<>();
        File dir = new File(DartSide.class.getResource("/media/hls").getPath());
        // Port 0 makes the server take a free port. Every request records its X-Token header, or
        // "null" when the header is absent, and is answered with the file at the same path under
        // the hls resources.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            tokens.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
            byte[] body = Files.readAllBytes(new File(dir, exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            dart.create(null);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/master.m3u8";
            assertNull(dart.call("setDataSource", Map.of("url", url, "headers", Map.of("X-Token", "abc"))));
            dart.call("play", null);
            Start.runFor(3);
        } finally {
            // The server is stopped in finally, so its port is released even when a call fails.
            server.stop(0);
        }
        // At least four requests, all carrying the header, show that the header reaches the
        // playlists and segments and not just the first request.
        assertTrue(tokens.toString(), tokens.size() >= 4 && tokens.stream().allMatch("abc"::equals));
        assertEquals(List.of("HLS", 100000), List.of(dart.last("streamInfo").get("container"), dart.last("streamInfo").get("totalBitrate")));
        List<Object> subtitles = dart.events("subtitle").stream().map(e -> e.get("type") + ":" + e.get("text"))
                .collect(Collectors.toList());
        // A "clear" event with null text must come after the text "Hello from HLS".
        assertTrue(subtitles.toString(), subtitles.indexOf("text:Hello from HLS") >= 0
                && subtitles.lastIndexOf("clear:null") > subtitles.indexOf("text:Hello from HLS"));
    }

    @Test
    public void disposeByCallOrPlatformReleasesOnce() throws Exception {
        // Both paths are checked: a "dispose" method call and a platform disposeView.
        for (boolean byCall : new boolean[] {true, false}) {
            RendaviaPlayerView view = dart.create(null);
            ExoPlayer player = view.exoPlayer;
            dart.call("setDataSource", Map.of("url", DartSide.media("dvb.ts")));
            dart.call("play", null);
            Start.runFor(1.2);
            if (byCall) assertNull(dart.call("dispose", null)); else dart.views.disposeView(dart.viewId);
            // Events are cleared right after disposal, so any event sent later fails the emptiness
            // check.
            dart.events.clear();
            Start.runFor(1.5);

            assertTrue(player.isReleased());
            assertTrue(view.isDisposed);
            assertNull(view.exoPlayer);
            assertTrue(dart.events.toString(), dart.events.isEmpty());
            // Once disposed, the view answers no more methods, and disposing it again by either
            // path must not throw.
            assertEquals("notImplemented", dart.call("getCurrentPosition", null));
            view.dispose();
            dart.views.disposeView(dart.viewId);
        }
    }

    @Test
    public void nothingIsSentOnceTheListenerCancels() throws Exception {
        // The listener cancels before playback starts, so eventSink must already be null.
        Start.addStandInDecoders();
        RendaviaPlayerView view = dart.create(null);
        Start.giveSurface(view);
        dart.dart.cancel("rendavia_player/events/" + dart.viewId, null);
        assertNull(view.eventSink);
        dart.call("setDataSource", Map.of("url", DartSide.media("tracks.mkv")));
        dart.call("play", null);
        Start.runFor(2);
        // The view still logs its video size change, which shows playback went on, yet no event
        // reaches the Dart side.
        assertTrue(ShadowLog.getLogsForTag("ACME-LOG").stream().anyMatch(l -> l.msg.contains("onVideoSizeChanged")));
        assertTrue(dart.events.toString(), dart.events.isEmpty());
    }
}
