/*
 * Hosts one media3 ExoPlayer inside a Flutter platform view, drawing video into a SurfaceView and
 * talking to Dart over a per-view MethodChannel for commands and an EventChannel for events. Dart
 * commands arrive in handleMethodCall and drive playback, data source setup and track selection
 * through the shared DefaultTrackSelector, whose mapped track info also feeds the track list and
 * stream info sent back. The public handle* methods turn player changes into events, and every
 * outgoing event goes through sendEvent, which posts to the main-thread handler and drops the
 * event when no sink is attached. Bitmap subtitle cues can be parked in pendingBitmapCues and are
 * taken out by timestamp with drainPendingBitmaps. After dispose the player reference is null, so
 * later commands become no-ops.
 */
package com.rendavia.digitaltv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import subtitle.ByteMapper;
import subtitle.Counter;
import subtitle.DvbCueOutput;
import subtitle.DvbRenderersFactory;
import subtitle.DvbSubtitleParserFactory;
import subtitle.PlayerEventListener;
import subtitle.ProgressTicker;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * Implements PlatformView so Flutter embeds the view returned by getView; one instance owns one
 * player and one pair of channels.
 */
public final class RendaviaPlayerView implements PlatformView {
    private final Context context;
    /**
     * Fixed for the life of the view: it only picks the extension renderer mode in setupPlayer and
     * is echoed in logs and by setDeinterlace.
     */
    private final boolean deinterlace;
    /**
     * The only view handed to Flutter; the player renders into it and is detached from it in
     * dispose.
     */
    private final SurfaceView surfaceView;
    private final EventChannel eventChannel;
    private final MethodChannel methodChannel;
    /**
     * Shared by the player and by the selection and reporting code; its current mapped track info
     * is the single source of the renderer, group and track indices used both for the lists sent
     * to Dart and for selecting by index.
     */
    private final DefaultTrackSelector trackSelector;
    /**
     * Bound to the main looper, so event delivery, the progress ticker and the delayed track log
     * all run on the main thread, in the order they were posted.
     */
    public final Handler handler;

    /**
     * Pending bitmap subtitle cues keyed by their timestamp.
     * Entries are removed by drainPendingBitmaps().
     */
    public final ConcurrentHashMap<Long, List<Cue>> pendingBitmapCues = new ConcurrentHashMap<>();

    /**
     * Read on the main thread when each posted event runs; while it is null, events are discarded
     * rather than queued, and dispose sets it back to null.
     */
    public EventChannel.EventSink eventSink;
    /**
     * Null only after dispose; every use checks for null first, so late commands and callbacks do
     * nothing.
     */
    public ExoPlayer exoPlayer;
    /**
     * Set by the first dispose call so that any later call returns at once.
     */
    public boolean isDisposed;
    /**
     * The ticker currently posted on the handler, or null when progress updates are stopped; kept
     * so it can be removed again.
     */
    private Runnable progressRunnable;

    // ─────────────────────────────────────────────────────────────────────────
    // Constructor
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * @param deinterlace  Video decoder mode:
     *   false → hardware decoder (extension renderers on)
     *   true  → FFmpeg decoder (extension renderers preferred)
     */
    public RendaviaPlayerView(Context context, int viewId, BinaryMessenger binaryMessenger, boolean deinterlace) {
        this.context = context;
        this.deinterlace = deinterlace;

        this.surfaceView = new SurfaceView(context);

        // Channel names carry the view id, so several player views can live side by side without
        // sharing channels.
        this.eventChannel  = new EventChannel(binaryMessenger, "rendavia_player/events/" + viewId);
        this.methodChannel = new MethodChannel(binaryMessenger, "rendavia_player/" + viewId);
        this.trackSelector = new DefaultTrackSelector(context);
        this.handler       = new Handler(Looper.getMainLooper());

        // Order matters: setupPlayer assigns exoPlayer first, and only then do setupEventChannel
        // and setupMethodChannel register their handlers, so no handler is registered before the
        // player exists.
        setupPlayer();
        setupEventChannel();
        setupMethodChannel();
    }

    /**
     * Wraps {@link DefaultSubtitleParserFactory} so that DVB subtitles can be intercepted.
     */
    private SubtitleParser.Factory buildDvbInterceptSubtitleParserFactory() {
        // The wrapper receives the default factory and this view; the result is installed on the
        // DefaultMediaSourceFactory in setupPlayer, so it applies only to sources built by that
        // factory.
        DefaultSubtitleParserFactory delegate = new DefaultSubtitleParserFactory();
        return new DvbSubtitleParserFactory(delegate, this);
    }

    /** Two lowercase hex digits for one byte, as the initData preview prints it. */
    public static String formatHexByte(byte value) {
        // %02x on a Byte prints the value as unsigned, so (byte) 10 gives "0a" and (byte) -1 gives
        // "ff".
        return String.format("%02x", value);
    }

    /**
     * Drains pending bitmap cues for [pts] (or the first key within 1000 of it),
     * removes them from the map and returns them.
     */
    public final List<Cue> drainPendingBitmaps(long pts) {
        // C.TIME_UNSET is treated as having no cues, so it returns an empty list at once without
        // touching the map.
        if (pts == C.TIME_UNSET) return CollectionsKt.emptyList();
        // An exact match is removed and returned in one step, so the same cues are handed out only
        // once.
        List<Cue> cues = pendingBitmapCues.remove(pts);
        if (cues != null) return cues;
        Long nearestKey = null;
        // Fallback scan: takes the first key within 1000 of pts in the map's iteration order,
        // which is unsorted, so with several keys in range it need not be the closest; for pts
        // 5000 with keys 5400 and 4900, either may be returned.
        for (Long key : pendingBitmapCues.keySet()) {
            if (Math.abs(key - pts) <= 1000L) { nearestKey = key; break; }
        }
        if (nearestKey != null) {
            // The entry can have gone between the scan and this removal; that case yields an empty
            // list instead of null.
            cues = pendingBitmapCues.remove(nearestKey);
            return (cues != null) ? cues : CollectionsKt.emptyList();
        }
        return CollectionsKt.emptyList();
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Player.Listener callbacks → EventChannel
    // ─────────────────────────────────────────────────────────────────────────

    public final void handleIsPlayingChanged(boolean isPlaying) {
        // Sends the flag first, then starts or stops the progress loop, so progress updates run
        // only while the player is actually playing.
        sendEvent(MapsKt.mapOf(new Pair[]{
            new Pair<>("event", "isPlayingChanged"),
            new Pair<>("isPlaying", Boolean.valueOf(isPlaying))
        }));
        if (isPlaying) startProgressUpdates(); else stopProgressUpdates();
    }

    public final void handlePlaybackStateChanged(int state) {
        String stateString;
        if (state == Player.STATE_IDLE) stateString = "idle";
        else if (state == Player.STATE_BUFFERING) stateString = "buffering";
        else if (state == Player.STATE_READY) {
            // Runs on READY before the state event is queued; since both go through the same
            // handler, Dart receives tracksChanged and streamInfo before the ready state.
            sendEmbeddedTracks();
            stateString = "ready";
        } else {
            // STATE_ENDED maps to "ended"; any other unmatched value gives "unknown".
            stateString = state == Player.STATE_ENDED ? "ended" : "unknown";
        }
        sendEvent(MapsKt.mapOf(new Pair[]{
            new Pair<>("event", "playbackStateChanged"),
            new Pair<>("state", stateString)
        }));
    }

    public final void handlePlayerError(PlaybackException error) {
        Pair<String, Object> event = new Pair<>("event", "error");
        // The numeric media3 error code is sent as its decimal string, not as a name.
        String errorType = String.valueOf(error.errorCode);
        Pair<String, Object> errorTypeEntry = new Pair<>("errorType", errorType);

        String errorMessage = error.getMessage();
        Pair<String, Object> errorMessageEntry = new Pair<>("errorMessage", errorMessage != null ? errorMessage : "Unknown error");

        // The full stack trace, including causes, is rendered into one string so Dart can show or
        // log it alongside the code and message.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        error.printStackTrace(printWriter);
        printWriter.flush();
        String stackTraceText = stringWriter.toString();
        Pair<String, Object> stackTrace = new Pair<>("stackTrace", stackTraceText);

        sendEvent(MapsKt.mapOf(event, errorTypeEntry, errorMessageEntry, stackTrace));
    }

    public final void handleSubtitleCues(List<Cue> cuesList) {
        if (cuesList.isEmpty()) {
            // Empty cue list: tell Flutter to clear the subtitle.
            Log.d("NEXORA-LOG", "🧹 onCues: empty — sending clear event to Flutter");
            sendEvent(MapsKt.mapOf(new Pair[]{
                new Pair<>("event", "subtitle"),
                new Pair<>("type", "clear"),
                new Pair<>("data", "")
            }));
            return;
        }

        Log.d("NEXORA-LOG", "🎬 onCues: " + cuesList.size() + " cue(s)");

        // Each cue becomes its own event; a list with two text cues produces two separate subtitle
        // events, not one joined string.
        for (Cue cue : cuesList) {
            if (cue.text != null) {
                // Timing is not taken from the cue: startTime is the player position when the cues
                // arrive and endTime is 3000 ms later, so position 12000 gives 12000 to 15000;
                // without a player it is 0 to 3000.
                sendEvent(MapsKt.mapOf(new Pair[]{
                    new Pair<>("event", "subtitle"),
                    new Pair<>("type", "text"),
                    new Pair<>("text", String.valueOf(cue.text)),
                    new Pair<>("startTime", Long.valueOf(exoPlayer != null ? exoPlayer.getCurrentPosition() : 0L)),
                    new Pair<>("endTime", Long.valueOf(exoPlayer != null ? (exoPlayer.getCurrentPosition() + 3000) : 3000L))
                }));
            } else if (cue.bitmap != null) {
                // A failure while encoding one bitmap is logged and skipped, so the remaining cues
                // in the list are still sent.
                try {
                    Bitmap bitmap = cue.bitmap;

                    // Log raw bitmap stats for debugging
                    Log.i("NEXORA-LOG", "📺 DVB bitmap cue: " + bitmap.getWidth() + "x" +
                        bitmap.getHeight() + ", recycled=" + bitmap.isRecycled());

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless and keeps the alpha channel, so transparent areas of the
                    // subtitle stay transparent; the quality argument has no effect on PNG.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    // NO_WRAP keeps the Base64 text on one line with no newline characters inside
                    // it.
                    String base64Bitmap = Base64.encodeToString(byteArray, Base64.NO_WRAP);

                    // Log the PNG size and the position
                    Log.i("NEXORA-LOG", "✅ Sending bitmap subtitle: " + byteArray.length + " bytes, pos=" +
                        "(" + (cue.position != Cue.DIMEN_UNSET ? (int)(cue.position*100) : 0) + "," +
                        (cue.line != Cue.DIMEN_UNSET ? (int)(cue.line*100) : 0) + ")");

                    // position and line are multiplied by 100 and truncated to whole numbers, so
                    // 0.255 becomes 25 and 0.999 becomes 99; DIMEN_UNSET becomes 0.
                    int x = cue.position != Cue.DIMEN_UNSET ? (int)(cue.position*100) : 0;
                    int y = cue.line != Cue.DIMEN_UNSET ? (int)(cue.line*100) : 0;
                    sendEvent(MapsKt.mapOf(new Pair[]{
                        new Pair<>("event", "subtitle"),
                        new Pair<>("type", "bitmap"),
                        new Pair<>("data", base64Bitmap),
                        new Pair<>("width", Integer.valueOf(bitmap.getWidth())),
                        new Pair<>("height", Integer.valueOf(bitmap.getHeight())),
                        new Pair<>("x", Integer.valueOf(x)),
                        new Pair<>("y", Integer.valueOf(y)),
                        new Pair<>("startTime", Long.valueOf(exoPlayer != null ? exoPlayer.getCurrentPosition() : 0L)),
                        new Pair<>("endTime", Long.valueOf(exoPlayer != null ? (exoPlayer.getCurrentPosition() + 3000) : 3000L))
                    }));
                } catch (Exception e) {
                    Log.e("NEXORA-LOG", "❌ Error processing bitmap subtitle: " + e.getMessage(), e);
                }
            } else {
                // Cues with neither text nor bitmap send nothing, so they neither show nor clear a
                // subtitle.
                Log.w("NEXORA-LOG", "\u26a0\ufe0f Cue has neither text nor bitmap — skipping");
            }
        }
    }

    public final void handleTracksChanged(Tracks tracks) {
        // The Tracks argument is not read; the list is rebuilt from the track selector's mapped
        // info instead.
        sendEmbeddedTracks();
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Track Selection
    // ─────────────────────────────────────────────────────────────────────────

    private void selectAudioTrack(int trackIndex, MethodChannel.Result result) {
        // Audio has no off value here; every index, including -1, goes to the flat lookup in
        // selectTrack.
        selectTrack(C.TRACK_TYPE_AUDIO, trackIndex, result);
    }

    private void selectSubtitleTrack(int trackIndex, MethodChannel.Result result) {
        // Index -1 means subtitles off. Text overrides are cleared and every text renderer is
        // disabled.
        if (trackIndex == -1) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters().clearOverridesOfType(C.TRACK_TYPE_TEXT);
            // Without mapped info yet, only the text overrides are cleared and no renderer is
            // disabled.
            if (mappedTrackInfo != null) {
                int rendererCount = mappedTrackInfo.getRendererCount();
                for (int i = 0; i < rendererCount; i++) {
                    if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                        parametersBuilder.setRendererDisabled(i, true);
                    }
                }
            }
            // The disabled text renderers stay disabled until selectTrack re-enables the chosen
            // one.
            trackSelector.setParameters(parametersBuilder.build());
            result.success(null);
            return;
        }
        selectTrack(C.TRACK_TYPE_TEXT, trackIndex, result);
    }

    /**
     * Selects a track by its position among all tracks of [rendererType],
     * counted across all matching renderers and their groups.
     */
    private void selectTrack(int rendererType, int trackIndex, MethodChannel.Result result) {
        // trackIndex is the position within the audio or subtitle list sent by sendEmbeddedTracks,
        // because both walk renderers, groups and tracks in the same order and keep only one
        // renderer type.
        try {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (mappedTrackInfo == null) {
                Log.w("NEXORA-LOG", "mappedTrackInfo is null");
                result.error("TRACK_SELECTION_ERROR", "Track info not available", null);
                return;
            }

            // All three stay -1 when the index is past the last track or negative, which is then
            // reported as not found.
            int targetRenderer = -1;
            int targetGroupIndex = -1;
            int targetTrackInGroup = -1;
            int currentFlatIndex = 0;

            // Example: type-matching renderer 1 has groups of 2 and 1 tracks and renderer 3 has
            // one group of 3; index 4 counts 0-1 in renderer 1 group 0, 2 in renderer 1 group 1, 3
            // in renderer 3 group 0 track 0, and stops at renderer 3, group 0, track 1.
            outer:
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (mappedTrackInfo.getRendererType(i) != rendererType) continue;

                TrackGroupArray groups = mappedTrackInfo.getTrackGroups(i);

                for (int g = 0; g < groups.length; g++) {
                    TrackGroup group = groups.get(g);

                    for (int t = 0; t < group.length; t++) {
                        if (currentFlatIndex == trackIndex) {
                            targetRenderer = i;
                            targetGroupIndex = g;
                            targetTrackInGroup = t;
                            break outer;
                        } else {
                            currentFlatIndex++;
                        }
                    }
                }
            }

            if (targetRenderer == -1) {
                result.error("TRACK_SELECTION_ERROR", "Track not found: index " + trackIndex, null);
                return;
            }

            // ── Select the track ───────────────────────────────────────────────
            TrackGroup group = mappedTrackInfo
                    .getTrackGroups(targetRenderer)
                    .get(targetGroupIndex);

            // An override naming one track of one group; it replaces the selector's own choice for
            // that group.
            TrackSelectionOverride override =
                    new TrackSelectionOverride(group, CollectionsKt.listOf(targetTrackInGroup));

            // ── Clear previous overrides, enable the renderer, apply the override ─
            DefaultTrackSelector.Parameters newParameters = trackSelector.buildUponParameters()
                    .clearOverridesOfType(rendererType)
                    .setRendererDisabled(targetRenderer, false)
                    .addOverride(override)
                    .build();

            // Clearing overrides of this type first leaves a single override per type; re-enabling
            // the renderer undoes the disabling done when subtitles were switched off with -1.
            trackSelector.setParameters(newParameters);

            Log.i("NEXORA-LOG", "✅ Track selected: renderer=" + targetRenderer +
                ", group=" + targetGroupIndex + ", track=" + targetTrackInGroup);

            // After 2000 ms, log how ExoPlayer resolved the text tracks.
            handler.postDelayed(this::logTextTracksAfterSelection, 2000L);

            // Success is reported as soon as the parameters are set, not when the new track is
            // actually playing; the delayed log shows the outcome two seconds later.
            result.success(null);

        } catch (Exception e) {
            // Any exception from the lookup or the selector is returned to Dart as
            // TRACK_SELECTION_ERROR instead of escaping the channel handler.
            Log.e("NEXORA-LOG", "Track selection error: " + e.getMessage());
            result.error("TRACK_SELECTION_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Runs on the main handler two seconds after a selection; by then exoPlayer may be null after
     * dispose, in which case it only logs a warning.
     */
    private void logTextTracksAfterSelection() {
        Player player = this.exoPlayer;
        Tracks currentTracks = player != null ? player.getCurrentTracks() : null;
        if (currentTracks == null) {
            Log.w("NEXORA-LOG", "\u26a0\ufe0f currentTracks is null after selection");
            return;
        }
        // Reads the player's resolved Tracks, which show what was really selected, unlike the
        // mapped info used for choosing.
        ListIterator<Tracks.Group> groupIterator = currentTracks.getGroups().listIterator(0);
        while (groupIterator.hasNext()) {
            Tracks.Group group = groupIterator.next();
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                for (int i = 0; i < group.length; i++) {
                    Format trackFormat = group.getTrackFormat(i);
                    boolean trackSelected = group.isTrackSelected(i);
                    Log.i("NEXORA-LOG", "🔎 [2000ms after select] text track: mime=" + trackFormat.sampleMimeType +
                        ", lang=" + trackFormat.language + ", isSelected=" + trackSelected +
                        ", groupIsSelected=" + group.isSelected());
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Send track list to Flutter via EventChannel
    // ─────────────────────────────────────────────────────────────────────────

    private final void sendEmbeddedTracks() {
        // Without mapped info, as before the first track selection, nothing is sent: no lists and
        // no stream info.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Log.w("NEXORA-LOG", "\u26a0\ufe0f mappedTrackInfo is NULL in sendEmbeddedTracks()");
            return;
        }

        Log.i("NEXORA-LOG", "📊 Total renderers: " + mappedTrackInfo.getRendererCount());

        List<Map<String, Object>> audioTracks = new ArrayList<>();
        List<Map<String, Object>> subtitleTracks = new ArrayList<>();

        // Walks every renderer, group and track in index order; this order defines the flat
        // indices that selectTrack expects back.
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(rendererIndex);

            Log.i("NEXORA-LOG", "📍 Renderer " + rendererIndex + ": type=" + rendererType +
                ", groups=" + groups.length);

            for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
                TrackGroup group = groups.get(groupIndex);

                Log.i("NEXORA-LOG", "  └─ Group " + groupIndex + " has " + group.length + " tracks");

                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    Format format = group.getFormat(trackIndex);
                    // The default and forced flags come straight from the stream's selection flags
                    // and do not reflect what the player has chosen.
                    boolean isDefault = (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0;
                    boolean isForced  = (format.selectionFlags & C.SELECTION_FLAG_FORCED) != 0;

                    // Name fallback: label, then language, then id, then MIME type, then "Track
                    // n"; the result is uppercased, so a track with no label and language "por" is
                    // shown as "POR".
                    String name = format.label;
                    if (name == null) {
                        name = format.language;
                        if (name == null && (name = format.id) == null && (name = format.sampleMimeType) == null) {
                            name = "Track " + trackIndex;
                        }
                    }
                    name = name.toUpperCase(Locale.ROOT);

                    String sampleMimeType = format.sampleMimeType;
                    if (sampleMimeType == null) sampleMimeType = "";

                    // Mark DVB subtitle tracks with "(dvb)" in the label.
                    List<byte[]> initData = format.initializationData;
                    // A text track counts as DVB when its MIME type contains "dvb" in any case, or
                    // when it has the media3 cues type and carries initialization data; tracks of
                    // other renderer types never do.
                    boolean isDvbTrack = rendererType == C.TRACK_TYPE_TEXT && (
                        StringsKt.contains(sampleMimeType, "dvbsubs", true) ||
                        StringsKt.contains(sampleMimeType, "dvb", true)    ||
                        (sampleMimeType.equals(MimeTypes.APPLICATION_MEDIA3_CUES) && !initData.isEmpty())
                    );
                    if (isDvbTrack) {
                        // The suffix is added after uppercasing, so it stays lowercase, as in "POR
                        // (dvb)".
                        name = name + " (dvb)";
                        Log.i("NEXORA-LOG", "     \ud83d\uddbc\ufe0f DVB subtitle: '" + name + "' mime=" + sampleMimeType +
                            " initData=" + initData.size());
                    }

                    // Builds a log-only preview of the initialization data; none of it goes into
                    // the track map sent to Dart.
                    List<String> slices = new ArrayList<>(initData.size());
                    Iterator<byte[]> initDataIterator = initData.iterator();
                    int index = 0;
                    while (initDataIterator.hasNext()) {
                        byte[] initBytes = initDataIterator.next();
                        int nextIndex = index + 1;
                        // Guards the entry counter against wrapping past Integer.MAX_VALUE.
                        if (index < 0) throw new ArithmeticException("Index overflow has happened.");

                        // Take at most the first 16 bytes
                        List<Byte> rawSlice;
                        // Longer arrays are cut to their first 16 bytes; shorter ones are copied
                        // whole, with separate cases for zero and one byte.
                        if (16 < initBytes.length) {
                            rawSlice = new ArrayList<>(16);
                            int count = 0;
                            for(byte b : initBytes) {
                                rawSlice.add(b);
                                count++;
                                if(count == 16) break;
                            }
                        } else {
                            int size = initBytes.length;
                            if(size == 0) {
                                rawSlice = CollectionsKt.emptyList();
                            } else if(size != 1) {
                                rawSlice = new ArrayList<>(initBytes.length);
                                for(byte b : initBytes) rawSlice.add(b);
                            } else {
                                rawSlice = CollectionsKt.listOf(Byte.valueOf(initBytes[0]));
                            }
                        }

                        // Each entry prints as "#index[total length]=" followed by its bytes as
                        // rendered by ByteMapper with no separator, so a 20-byte entry shows
                        // length 20 but only 16 bytes.
                        slices.add("#" + index + "[" + initBytes.length + "]=" + CollectionsKt.joinToString(rawSlice, "", "", "", -1, "...",
                                new ByteMapper()));
                        index = nextIndex;
                    }
                    // Entries are joined with single spaces; a limit of -1 means no truncation, so
                    // the "..." marker never appears.
                    String initDataPreview = CollectionsKt.joinToString(slices, " ", "", "", -1, "...", null);

                    // Log the track with its format metadata
                    Log.i("NEXORA-LOG", "     └─ Track " + trackIndex +
                        ": '" + name + "'" +
                        " (label=" + format.label +
                        ", lang=" + format.language +
                        ", mime=" + sampleMimeType +
                        ", initData=" + (initData.isEmpty() ? "EMPTY" : initDataPreview) +
                        ")");

                    // trackIndex here is the position inside its group, while selectTrack expects
                    // the position in the audio or subtitle list; the two agree only when a single
                    // group holds all tracks of that type. A missing language is sent as "und".
                    Map<String, Object> track = MapsKt.mapOf(new Pair[]{
                            new Pair<>("name", name),
                            new Pair<>("groupIndex", groupIndex),
                            new Pair<>("trackIndex", trackIndex),
                            new Pair<>("renderer", rendererIndex),
                            new Pair<>("isDefault", isDefault),
                            new Pair<>("isForced", isForced),
                            new Pair<>("language", format.language != null ? format.language : "und"),
                            new Pair<>("mimeType", sampleMimeType),
                            new Pair<>("isDvb", isDvbTrack)
                    });

                    // Tracks of other renderer types, such as video, are logged but left out of
                    // both lists.
                    switch (rendererType) {
                        case C.TRACK_TYPE_AUDIO: audioTracks.add(track); break;
                        case C.TRACK_TYPE_TEXT:  subtitleTracks.add(track); break;
                    }
                }
            }
        }

        Log.i("NEXORA-LOG", "✅ Found " + audioTracks.size() + " audio tracks and " +
            subtitleTracks.size() + " subtitle tracks");

        // Both lists are sent even when empty.
        sendEvent(MapsKt.mapOf(new Pair[]{
                new Pair<>("event", "tracksChanged"),
                new Pair<>("audioTracks", audioTracks),
                new Pair<>("subtitleTracks", subtitleTracks)
        }));

        // After sending tracks, also send basic stream info
        sendStreamInfo();
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  EventChannel dispatch  (always on main thread)
    // ─────────────────────────────────────────────────────────────────────────

    public final void sendEvent(final Map<String, ? extends Object> eventData) {
        // Callable from any thread: the map is delivered on the main looper, and the sink is read
        // only when the runnable runs, so events posted just before dispose are dropped.
        handler.post(() -> {
            EventChannel.EventSink sink = this.eventSink;
            if (sink != null) {
                sink.success(eventData);
            }
        });
    }


    /**
     * Builds a one-off summary of the current stream from the media item URL, the player's
     * selected tracks and the mapped track info.
     */
    private final void sendStreamInfo() {
        MappingTrackSelector.MappedTrackInfo mti = trackSelector.getCurrentMappedTrackInfo();
        // Returns without sending when no mapped info exists, like sendEmbeddedTracks.
        if (mti == null) return;

        // An empty URL is used when there is no player, item or URI, and it ends up as the
        // "Unknown" container.
        String url = exoPlayer != null
                ? (exoPlayer.getCurrentMediaItem() != null && exoPlayer.getCurrentMediaItem().localConfiguration != null
                        && exoPlayer.getCurrentMediaItem().localConfiguration.uri != null
                ? exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString() : "")
                : "";
        String container;
        // The first case-insensitive substring match in this order wins and may sit anywhere in
        // the URL, so "index.m3u8?x=a.ts" is HLS.
        if (StringsKt.contains(url, ".m3u8", true)) container = "HLS";
        else if (StringsKt.contains(url, ".mpd", true)) container = "DASH";
        else if (StringsKt.contains(url, ".mp4", true)) container = "MP4";
        else if (StringsKt.contains(url, ".mkv", true)) container = "MKV";
        else if (StringsKt.contains(url, ".ts", true)) container = "MPEGTS";
        else if (StringsKt.contains(url, ".avi", true)) container = "AVI";
        else if (StringsKt.contains(url, ".flv", true)) container = "FLV";
        else container = "Unknown";

        // Without a player the duration is C.TIME_UNSET, so the stream counts as live.
        long duration = exoPlayer != null
                ? exoPlayer.getDuration()
                : C.TIME_UNSET;
        // A known finite duration still counts as live when the current item is dynamic.
        boolean isLive = duration == C.TIME_UNSET
                || (exoPlayer != null && exoPlayer.isCurrentMediaItemDynamic());

        // Filtra os formatos pela track que o player de fato selecionou
        Format videoFormat = null;
        Format audioFormat = null;

        Tracks tracks = exoPlayer != null ? exoPlayer.getCurrentTracks() : null;
        if (tracks != null) {
            ListIterator<Tracks.Group> grpIter = tracks.getGroups().listIterator(0);
            while (grpIter.hasNext()) {
                Tracks.Group grp = grpIter.next();
                for (int ti = 0; ti < grp.length; ti++) {
                    // Only tracks the player really selected are considered, and only the first
                    // selected video and first selected audio format are kept.
                    if (!grp.isTrackSelected(ti)) continue;
                    Format fmt = grp.getTrackFormat(ti);
                    switch (grp.getType()) {
                        case C.TRACK_TYPE_VIDEO: if (videoFormat == null) videoFormat = fmt; break;
                        case C.TRACK_TYPE_AUDIO: if (audioFormat == null) audioFormat = fmt; break;
                    }
                }
            }
        }

        // Fallback: primeiro formato de cada renderer quando falta vídeo ou áudio
        if (videoFormat == null || audioFormat == null) {
            for (int r = 0; r < mti.getRendererCount(); r++) {
                int type = mti.getRendererType(r);
                TrackGroupArray groups = mti.getTrackGroups(r);
                // Renderers with no groups or an empty first group are skipped; otherwise only the
                // first format of the first group is used, and only to fill a type still missing.
                if (groups.length == 0 || groups.get(0).length == 0) continue;
                Format fmt = groups.get(0).getFormat(0);
                switch (type) {
                    case C.TRACK_TYPE_VIDEO: if (videoFormat == null) videoFormat = fmt; break;
                    case C.TRACK_TYPE_AUDIO: if (audioFormat == null) audioFormat = fmt; break;
                }
            }
        }

        // FPS
        Float fpsFromRenderer = null;
        // The renderer's current video format is preferred for frame rate; the chosen track
        // format's rate is used only when the renderer reports none.
        Format rendererFormat = exoPlayer != null ? exoPlayer.getVideoFormat() : null;
        if (rendererFormat != null && rendererFormat.frameRate > 0) {
            fpsFromRenderer = rendererFormat.frameRate;
        }
        Float fpsFromFormat = videoFormat != null && videoFormat.frameRate > 0
                ? videoFormat.frameRate
                : null;
        Float fps = fpsFromRenderer == null ? fpsFromFormat : fpsFromRenderer;
        // Format.NO_VALUE and a missing video format both end up as 0 in width2 and height2.
        Object width = videoFormat != null
                ? (videoFormat.width == Format.NO_VALUE ? null : videoFormat.width)
                : null;
        Object width2 = width != null ? width : 0;

        Object height = videoFormat != null
                ? (videoFormat.height == Format.NO_VALUE ? null : videoFormat.height)
                : null;
        Object height2 = height != null ? height : 0;

        // An unknown frame rate becomes -1 so the interlace test below can tell it apart from a
        // real rate.
        float fpsFloat = fps != null ? fps.floatValue() : -1.0f;
        int heightInt = ((Integer) height2).intValue();
        // Heuristic: heights of 480 or 576 with an unknown rate or more than 45 fps count as
        // interlaced; 576 at 50 fps gives true, 576 at 25 fps false, and 1080 at any rate false.
        boolean isInterlaced = (heightInt == 480 || heightInt == 576) && (fpsFloat < 0.0f || fpsFloat > 45.0f);

        Log.i("NEXORA-LOG", "📐 Stream " + width2 + "x" + height2 + "@" + fpsFloat + "fps isInterlaced=" + isInterlaced + " deinterlace=" + deinterlace);

        // Copied into a LinkedHashMap so video, audio and totalBitrate can be added afterwards
        // while keeping insertion order.
        Map<String, Object> info = new LinkedHashMap<>(MapsKt.mapOf(new Pair[]{
                new Pair<>("event", "streamInfo"),
                new Pair<>("container", container),
                new Pair<>("isLive", Boolean.valueOf(isLive)),
                new Pair<>("durationMs", Long.valueOf(duration == C.TIME_UNSET ? -1L : duration)),
                new Pair<>("isInterlaced", Boolean.valueOf(isInterlaced))
        }));

        if (videoFormat != null) {
            // An unknown bitrate and non-positive dimensions are sent as 0, and the codec falls
            // back from codecs to sample MIME type to "unknown".
            int bps = videoFormat.bitrate != Format.NO_VALUE ? videoFormat.bitrate : 0;
            int w = videoFormat.width > 0 ? videoFormat.width : 0;
            int h = videoFormat.height > 0 ? videoFormat.height : 0;
            float fpsOut = fps != null ? fps : 0.0f;
            Map<String, Object> video = MapsKt.mapOf(new Pair[]{
                    new Pair<>("width", w),
                    new Pair<>("height", h),
                    new Pair<>("codec", videoFormat.codecs != null ? videoFormat.codecs : videoFormat.sampleMimeType != null ? videoFormat.sampleMimeType : "unknown"),
                    new Pair<>("fps", Float.valueOf(fpsOut)),
                    new Pair<>("bitrate", Integer.valueOf(bps))
            });
            info.put("video", video);
            Log.i("NEXORA-LOG", "📹 Video: " + videoFormat.width + "x" + videoFormat.height +
                " codec=" + (videoFormat.codecs != null ? videoFormat.codecs : videoFormat.sampleMimeType) +
                " fps=" + fps + " (renderer=" + fpsFromRenderer + " manifest=" + fpsFromFormat + ")" +
                " bps=" + bps + " interlaced=" + isInterlaced);
        }

        if (audioFormat != null) {
            // An unknown bitrate, sample rate or channel count becomes 0, and a missing language
            // becomes "und".
            int bps = audioFormat.bitrate != Format.NO_VALUE ? audioFormat.bitrate : 0;
            Map<String, Object> audio = MapsKt.mapOf(new Pair[]{
                    new Pair<>("codec", audioFormat.codecs != null ? audioFormat.codecs : audioFormat.sampleMimeType != null ? audioFormat.sampleMimeType : "unknown"),
                    new Pair<>("sampleRate", Integer.valueOf(audioFormat.sampleRate != Format.NO_VALUE ? audioFormat.sampleRate : 0)),
                    new Pair<>("channels", Integer.valueOf(audioFormat.channelCount != Format.NO_VALUE ? audioFormat.channelCount : 0)),
                    new Pair<>("language", audioFormat.language != null ? audioFormat.language : "und"),
                    new Pair<>("bitrate", Integer.valueOf(bps))
            });
            info.put("audio", audio);
            Log.i("NEXORA-LOG", "🔊 Audio: codec=" + (audioFormat.codecs != null ? audioFormat.codecs : audioFormat.sampleMimeType) +
                " " + audioFormat.sampleRate + "Hz " + audioFormat.channelCount + "ch" +
                " lang=" + audioFormat.language + " bps=" + bps);
        }

        // Bitrate total (vídeo + áudio) no info principal
        int totalBps = 0;
        { Object v = info.get("video"); if (v instanceof Map) { Object b = ((Map<?,?>)v).get("bitrate"); if (b instanceof Integer) totalBps += (int)b; } }
        { Object a = info.get("audio"); if (a instanceof Map) { Object b = ((Map<?,?>)a).get("bitrate"); if (b instanceof Integer) totalBps += (int)b; } }
        // Sums the bitrates written into the nested maps, so 3000000 video plus 128000 audio gives
        // 3128000; the key is left out when the sum is 0.
        if (totalBps > 0) info.put("totalBitrate", Integer.valueOf(totalBps));

        // Log resumo
        if (info.containsKey("video") || info.containsKey("audio")) {
            // Sent only when video or audio was found, so a stream with neither produces no
            // streamInfo event.
            Log.i("NEXORA-LOG", "📡 StreamInfo: container=" + container + " live=" + isLive + " total=" + totalBps + "bps");
            sendEvent(info);
        }
    }
    // ─────────────────────────────────────────────────────────────────────────
    //  Set media data source
    // ─────────────────────────────────────────────────────────────────────────

    private void setDataSource(String url, Map<String, String> headers, MethodChannel.Result result) {
        // A null or empty URL is rejected before any player call.
        if (url == null || url.length() == 0) {
            result.error("INVALID_URL", "URL cannot be empty", null);
            return;
        }
        try {
            MediaItem mediaItem = MediaItem.fromUri(url);

            // URLs containing ".m3u8" anywhere get an explicit HLS source so the request headers
            // can be applied; only this branch uses the headers.
            if (StringsKt.contains(url, ".m3u8", true)) {
                DefaultHttpDataSource.Factory httpFactory;
                if (headers != null && !headers.isEmpty()) {
                    httpFactory = new DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers);
                } else {
                    httpFactory = new DefaultHttpDataSource.Factory();
                }
                // DefaultDataSource serves non-HTTP schemes itself and hands HTTP and HTTPS
                // requests to the header-carrying factory.
                DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, httpFactory);
                // Built with an explicit M3U8 MIME type so the item is treated as HLS regardless
                // of the rest of the URL.
                MediaItem hlsMediaItem = new MediaItem.Builder()
                        .setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8).build();

                // Extractor HLS sem parse de legendas durante a extração.
                DefaultHlsExtractorFactory hlsExtractorFactory =
                        new DefaultHlsExtractorFactory(0, true)
                                .experimentalParseSubtitlesDuringExtraction(false);

                // Made by its own factory, so the subtitle parser factory set on the
                // DefaultMediaSourceFactory in setupPlayer does not reach it; subtitle parsing
                // during extraction is off both here and on the extractor factory.
                HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .setExtractorFactory(hlsExtractorFactory)
                        .setAllowChunklessPreparation(false)
                        .experimentalParseSubtitlesDuringExtraction(false)
                        .createMediaSource(hlsMediaItem);

                ExoPlayer player = exoPlayer;
                if (player != null) player.setMediaSource(hlsMediaSource);
            } else {
                // Other URLs go through the player's DefaultMediaSourceFactory, which carries the
                // wrapped subtitle parser factory; headers are not used here.
                ExoPlayer player = exoPlayer;
                if (player != null) player.setMediaItem(mediaItem);
            }

            ExoPlayer player2 = exoPlayer;
            // prepare starts loading, which later leads to the ready state and the track events;
            // playback waits for a play command because play-when-ready is never set here.
            if (player2 != null) player2.prepare();
            // The progress loop starts here even though the player is not yet playing; the next
            // isPlaying change restarts or stops it.
            startProgressUpdates();
            result.success(null);
        } catch (Exception e) {
            // Only errors raised while building and setting the source are reported here; failures
            // during loading are not.
            result.error("SET_DATA_SOURCE_ERROR", e.getMessage(), null);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Channel setup helpers
    // ─────────────────────────────────────────────────────────────────────────

    private final void setupEventChannel() {
        // The stream handler object is given this view.
        eventChannel.setStreamHandler(new DvbCueOutput(this));
    }

    private final void setupMethodChannel() {
        // Dart commands are routed through handleMethodCall on the platform main thread.
        methodChannel.setMethodCallHandler(this::handleMethodCall);
    }

    /**
     * Dispatches by method name; unknown names and a null name fall through to notImplemented.
     * Without a player, queries answer 0 and commands still succeed without doing anything.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "getCurrentPosition": {
                    Player player = this.exoPlayer;
                    result.success(player != null ? player.getCurrentPosition() : 0L);
                    return;
                }
                case "seekTo": {
                    // Small values arrive as Integer, larger ones as Long.
                    Number position = call.argument("position");
                    if (position != null) {
                        // Either Integer or Long is widened to a millisecond long here.
                        long positionMs = position.longValue();
                        Player player = this.exoPlayer;
                        if (player != null) {
                            player.seekTo(positionMs);
                        }
                        result.success(null);
                        return;
                    }
                    result.error("INVALID_ARGUMENT", "Position is required", null);
                    return;
                }
                case "getBufferedPosition": {
                    Player player = this.exoPlayer;
                    result.success(player != null ? player.getBufferedPosition() : 0L);
                    return;
                }
                case "play": {
                    Player player = this.exoPlayer;
                    if (player != null) {
                        player.play();
                    }
                    result.success(null);
                    return;
                }
                case "getDuration": {
                    Player player = this.exoPlayer;
                    // With a player, an unknown duration is returned as C.TIME_UNSET, not 0.
                    result.success(player != null ? player.getDuration() : 0L);
                    return;
                }
                case "pause": {
                    Player player = this.exoPlayer;
                    if (player != null) {
                        player.pause();
                    }
                    result.success(null);
                    return;
                }
                case "setDeinterlace": {
                    // Only logs: the decoder mode was fixed when the renderers factory was built,
                    // so the call succeeds without changing anything.
                    Log.i("NEXORA-LOG", "\u2139\ufe0f setDeinterlace: mode is fixed at init (current: " +
                        (deinterlace ? "FFmpeg" : "hardware") + ")");
                    result.success(null);
                    return;
                }
                case "setVolume": {
                    // Cast to Double, so the volume must arrive as a floating-point number; its
                    // float value goes to the player without clamping here.
                    Double volume = call.argument("volume");
                    if (volume != null) {
                        double volumeValue = volume.doubleValue();
                        Player player = this.exoPlayer;
                        if (player != null) {
                            player.setVolume((float) volumeValue);
                        }
                        result.success(null);
                        return;
                    }
                    result.error("INVALID_ARGUMENT", "Volume is required", null);
                    return;
                }
                case "dispose":
                    // Replies success even when the view was already disposed.
                    dispose();
                    result.success(null);
                    return;
                case "setDataSource":
                    // headers is read as a string map and may be null; setDataSource sends its own
                    // reply.
                    setDataSource(call.argument("url"), call.argument("headers"), result);
                    return;
                case "selectAudioTrack": {
                    // Track indices must arrive as Integer; a missing index is rejected, and -1
                    // has a meaning only for subtitles.
                    Integer trackIndex = call.argument("trackIndex");
                    if (trackIndex != null) {
                        selectAudioTrack(trackIndex.intValue(), result);
                        return;
                    }
                    result.error("INVALID_ARGUMENT", "Track index is required", null);
                    return;
                }
                case "selectSubtitleTrack": {
                    Integer trackIndex = call.argument("trackIndex");
                    if (trackIndex != null) {
                        selectSubtitleTrack(trackIndex.intValue(), result);
                        return;
                    }
                    result.error("INVALID_ARGUMENT", "Track index is required", null);
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    private final void setupPlayer() {
        // With deinterlace, extension renderers are preferred over the platform ones; otherwise
        // they are kept but the platform ones come first. Asynchronous MediaCodec buffer queueing
        // is forced on in both modes.
        DefaultRenderersFactory renderersFactory = new DvbRenderersFactory(this, context)
                .setExtensionRendererMode(deinterlace
                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .forceEnableMediaCodecAsynchronousQueueing();

        // Buffers at least 15 s and at most 50 s of media, starts playback once 1.5 s are buffered
        // and resumes after a rebuffer once 5 s are buffered.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 50000, 1500, 5000)
                .build();

        // Tunneling desativado
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setTunnelingEnabled(false)
                // allowAudioMixed* — permite adaptação entre formatos de áudio com
                // MIME type, sample rate e número de canais diferentes.
                .setAllowAudioMixedMimeTypeAdaptiveness(true)
                .setAllowAudioMixedSampleRateAdaptiveness(true)
                .setAllowAudioMixedChannelCountAdaptiveness(true)
                .build());

        // The player shares trackSelector with this class and builds sources for setMediaItem
        // through a DefaultMediaSourceFactory that uses the wrapped subtitle parser factory.
        this.exoPlayer = new ExoPlayer.Builder(this.context, renderersFactory,
                        new DefaultMediaSourceFactory(this.context).setSubtitleParserFactory(buildDvbInterceptSubtitleParserFactory()))
                .setTrackSelector(this.trackSelector)
                .setLoadControl(loadControl)
                .build();

        // Attach player to the SurfaceView
        exoPlayer.setVideoSurfaceView(surfaceView);

        Log.i("NEXORA-LOG", "🎬 Player ready — deinterlace=" + (deinterlace ? "FFmpeg decoder" : "hardware decoder") + " [SurfaceView/HC]");

        // Registered last, after the surface is attached; the listener is given this view.
        exoPlayer.addListener(new PlayerEventListener(this));
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Progress loop
    // ─────────────────────────────────────────────────────────────────────────

    private final void startProgressUpdates() {
        // Stopping first keeps at most one ticker posted, so repeated starts do not multiply
        // updates; each start uses a fresh Counter.
        stopProgressUpdates();
        this.progressRunnable = new ProgressTicker(this, new Counter());

        // Posted without delay, so the first update runs on the next pass of the main looper.
        handler.post(
            progressRunnable
        );
    }

    private final void stopProgressUpdates() {
        Runnable r = this.progressRunnable;
        // removeCallbacks drops only pending posts of this exact runnable; clearing the field lets
        // start and stop be called in any order.
        if (r != null) this.handler.removeCallbacks(r);
        this.progressRunnable = null;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  dispose
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void dispose() {
        // The guard makes dispose idempotent; both the Dart dispose command and Flutter's own
        // PlatformView dispose can reach it.
        if (this.isDisposed) return;
        this.isDisposed = true;

        // Progress is stopped before release so no ticker runs against a released player.
        stopProgressUpdates();
        // Clear video surface from player before releasing
        Player player = this.exoPlayer;
        // The surface is detached before release so the player no longer renders into the view.
        if (player != null) player.clearVideoSurfaceView(surfaceView);

        if (player != null) player.release();
        // Note: surfaceView is a plain SurfaceView created in constructor — no release needed.

        this.exoPlayer     = null;
        // With the sink and both handlers cleared, queued events are dropped and no further Dart
        // calls reach this view.
        this.eventSink     = null;
        this.eventChannel.setStreamHandler(null);
        this.methodChannel.setMethodCallHandler(null);
    }

    @Override
    public View getView() {
        // Always the SurfaceView created in the constructor, which stays attached to the player
        // until dispose.
        return surfaceView;
    }
}
