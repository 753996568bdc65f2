// The start: MainActivity under Robolectric with the device parts that Robolectric lacks (stand-in
// decoders, a surface), and the Dart side played from standard input.
package start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.rendavia.digitaltv.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewsController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import videoplayer.PlayerEntry;
import videoplayer.PlayerHost;
import videoplayer.PlayerRequest;

import popup.AnchorHost;
import popup.PopupBase;
import popup.PopupHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

import subtitle.ViewFactory;

/**
 * The app's start: launches MainActivity under Robolectric, Android's host here, and then plays the
 * Dart side. Each line read from standard input is one call, as in the README; each result, event
 * and log line is printed as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Each AAC input frame decodes to 1024 samples of 2 bytes, so 1024 * 2 = 2048 zero bytes are
     * written per frame, whatever the input buffer holds.
     */
    private static final int AAC_FRAME_PCM_BYTES = 1024 * 2;
    /**
     * The video-player plugin's factory is registered under this type, which differs from
     * MainActivity.VIEW_TYPE so both factories can live in the same registry.
     */
    private static final String VIDEO_PLAYER_TYPE = "video_player";

    /**
     * Runs the one test below through JUnitCore so that RobolectricTestRunner builds the Android
     * environment. It prints every failure's stack trace and exits with 0 on success or 1 on any
     * failure.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard output, so the app's log lines appear between
        // the printed results and events.
        ShadowLog.stream = System.out;
        // The decoders are registered, and media3's decoder cache is cleared, before the activity
        // and any player exist, so the first decoder lookup already finds them.
        addStandInDecoders();
        // setup() takes the activity through create, start and resume. That reaches
        // configureFlutterEngine, which registers the player view factory that the "create"
        // command needs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        DartExecutor dart = engine.getDartExecutor();
        PlatformViewsController views = engine.getPlatformViewsController();
        // The video-player plugin's part: its host holds a real player under id 1 and registers its views.
        PlayerHost host = new PlayerHost();
        // The entry is stored under key 1 in the map that is handed to the factory registered on
        // the next line.
        host.players.put(1, new PlayerEntry(new ExoPlayer.Builder(activity).build()));
        views.getRegistry().registerViewFactory(VIDEO_PLAYER_TYPE, new ViewFactory(host));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Stays -1 until the first "create", so channel calls made before then go to channel names
        // that end in -1.
        int viewId = -1;
        // Reads one command per line until standard input ends.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines beginning with # are skipped, so an input script can carry its
            // own comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits into at most two parts, the command name and the rest of the line. For
            // example, "seekTo {"position": 500}" gives "seekTo" and the JSON text, while a bare
            // "play" gives one part and null arguments.
            String[] parts = line.split("\\s+", 2);
            try {
                // nextValue reads a single JSON value. fromJson then turns objects and arrays into
                // Maps and Lists that the method-channel codec can carry.
                Object args = parts.length > 1 ? fromJson(new JSONTokener(parts[1]).nextValue()) : null;
                switch (parts[0]) {
                    case "create":
                        // The new id becomes the target of every later channel command, cancel and
                        // platformDispose until the next "create".
                        viewId = views.createView(MainActivity.VIEW_TYPE, args);
                        // A final copy is needed because the lambda below captures it, while
                        // viewId keeps changing.
                        int id = viewId;
                        // The player view must be given a surface before it has somewhere to draw
                        // video.
                        giveSurface(views.getView(id));
                        // Every event from this view's event channel is printed with the view id
                        // it came from.
                        dart.listen("rendavia_player/events/" + id, null, event -> System.out.println("event " + id + ": " + event));
                        System.out.println("view " + id + " created");
                        break;
                    case "cancel":
                        // Stops the event stream of the most recently created view only.
                        dart.cancel("rendavia_player/events/" + viewId, null);
                        break;
                    case "platformDispose":
                        // Disposes through the controller, the way the engine does when the Dart
                        // side drops the view, rather than through a "dispose" method call.
                        views.disposeView(viewId);
                        break;
                    case "wait":
                        // The argument is a number of seconds. For example, "wait 2.5" runs 250
                        // steps of 10 ms.
                        runFor(((Number) args).doubleValue());
                        break;
                    case "videoView":
                        // playerId is read only from a map argument. Any other argument, or a map
                        // without the key, leaves it null, and the factory is then given null
                        // instead of a PlayerRequest.
                        Object playerId = args instanceof Map ? ((Map<?, ?>) args).get("playerId") : null;
                        int videoViewId = views.createView(VIDEO_PLAYER_TYPE,
                                playerId == null ? null : new PlayerRequest(((Number) playerId).longValue()));
                        System.out.println("video view " + videoViewId + " shows player " + playerId + ": "
                                + views.getView(videoViewId).getView());
                        break;
                    case "popup":
                        // The argument must be a map with numeric x and y. A missing key throws,
                        // and the catch below reports it.
                        showPopup(activity, (Map<?, ?>) args);
                        break;
                    default:
                        // Every other command name becomes a method call on the current view's
                        // channel, with the parsed JSON as its arguments.
                        dart.invokeMethod("rendavia_player/" + viewId, parts[0], args, new PrintResult(parts[0]));
                }
            } catch (RuntimeException e) {
                System.out.println("failed " + parts[0] + ": " + e);
            }
            // Runs the main looper's queued tasks after each command, so replies and events posted
            // to the main thread are printed before the next line is read.
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * The device's part, which Robolectric lacks: decoders for H.264 video and AAC audio. They stand
     * in for a device's codecs: video passes each input buffer on, audio gives 1024 silent 16-bit
     * samples for each AAC frame.
     */
    public static void addStandInDecoders() {
        // Registers one decoder for H.264 video and one for AAC audio.
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities =
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
            // Only the video decoder advertises a profile and level (High at level 5.1) and the
            // flexible YUV 420 color format. The audio decoder advertises only its MIME type.
            if (mime.startsWith("video")) {
                MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
                level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
                capabilities.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            }
            // The name given in the codec list must match the name passed to addDecoder, because
            // that name is what links the listed codec to its decoding behaviour.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName("stand-in." + mime).setCapabilities(capabilities.build()).build());
            // Input and output buffers are 64 KiB each. Video copies each input buffer straight to
            // the output, and audio writes AAC_FRAME_PCM_BYTES of zeros for each input buffer.
            ShadowMediaCodec.addDecoder("stand-in." + mime,
                    new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, mime.startsWith("video")
                            ? (in, out) -> out.put(in)
                            : (in, out) -> out.put(new byte[AAC_FRAME_PCM_BYTES])));
        }
        // media3 caches decoder queries, so the cache is cleared for the new decoders to be seen
        // on the next lookup.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** A device's window gives a player view's SurfaceView a surface once it is laid out. */
    public static void giveSurface(PlatformView view) {
        // The surface is backed by a SurfaceTexture made with singleBufferMode set to false.
        Surface surface = new Surface(new SurfaceTexture(false));
        // A holder whose getSurface returns the surface above. It is passed to the callbacks in
        // place of a real window's holder.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // The view's fake holder keeps the callbacks that the view added to it. Calling
        // surfaceCreated on each one hands them the surface. view.getView() must be a SurfaceView,
        // or the cast throws ClassCastException.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view.getView()).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** PopupHelper, a library piece that the app doesn't call yet: shows a popup on an anchor, then dismisses it. */
    private static void showPopup(MainActivity activity, Map<?, ?> at) {
        // The anchor becomes the whole content of the activity, sized 200 by 80.
        View anchor = new View(activity);
        activity.setContentView(anchor, new ViewGroup.LayoutParams(200, 80));
        // Runs the main looper so the anchor is laid out and has its size before the popup is
        // placed against it.
        shadowOf(getMainLooper()).idle();
        PopupHelper helper = new PopupHelper(activity, new AnchorHost() {}, anchor, false, 0, 0);
        // Prints once the helper hears of the dismissal that happens at the end of this method.
        helper.dismissListener = () -> System.out.println("popup dismissed; showing=" + helper.isShowing());
        helper.showAt(((Number) at.get("x")).intValue(), ((Number) at.get("y")).intValue(), true, true);
        PopupBase popup = helper.getPopup();
        // The popup's window position is read from the layout params of its content view's root
        // view.
        WindowManager.LayoutParams placed =
                (WindowManager.LayoutParams) popup.window.getContentView().getRootView().getLayoutParams();
        System.out.println(popup.getClass().getSimpleName() + " showing=" + helper.isShowing() + " on anchor "
                + anchor.getWidth() + "x" + anchor.getHeight() + " at " + placed.x + "," + placed.y
                + " touch area " + popup.touchableArea);
        // Dismissing the window makes the helper's dismissListener print its line.
        popup.window.dismiss();
    }

    /** Lets the player's threads and the main looper run for the given seconds. */
    public static void runFor(double seconds) throws InterruptedException {
        // Runs seconds * 100 steps of 10 ms each. For example, 1.5 gives 150 steps and 2.3 gives
        // 230, while zero or a negative value runs no steps.
        for (long step = 0; step < seconds * 100; step++) {
            // The real sleep gives the player's background threads time to run. idleFor then moves
            // the main looper's clock forward by the same 10 ms, so delayed main-thread tasks come
            // due.
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Recursively turns a JSON value into plain Java values. Objects become LinkedHashMaps in key
     * order, arrays become Lists, JSONObject.NULL becomes null, and anything else is returned as
     * it is. For example, {"a":[1,null]} gives {a=[1, null]}.
     */
    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJson(((JSONArray) value).opt(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Prints each reply to a channel call, labelled with the method name. On error only the code
     * and message are printed, never the details.
     */
    private static final class PrintResult implements MethodChannel.Result {
        private final String method;

        PrintResult(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            System.out.println("result " + method + ": " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println("error " + method + ": " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println("notImplemented " + method);
        }
    }
}
