/*
 * Plays the Dart side in tests by building MainActivity under Robolectric and creating player
 * views through the engine's platform views controller. It calls methods on the channel
 * "rendavia_player/<viewId>" and collects maps from the channel "rendavia_player/events/<viewId>".
 * create must come before call, because both channel names use the latest viewId.
 */
package com.rendavia.digitaltv;

import static org.junit.Assert.assertFalse;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewsController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;

/** The Dart side in tests: MainActivity's engine, a player view made through it, replies and events. */
public final class DartSide {
    /**
     * Field initializers run before the constructor body, so the activity is already built when
     * the decoder cache is cleared.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    public final PlatformViewsController views = activity.getFlutterEngine().getPlatformViewsController();
    public final List<Map<?, ?>> events = new ArrayList<>();
    public int viewId;

    public DartSide() {
        // media3 caches the decoders it found; a test that adds stand-in decoders must not leak them.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Creates a player view with the given creation args and listens to its events. */
    public RendaviaPlayerView create(Object args) {
        viewId = views.createView(MainActivity.VIEW_TYPE, args);
        // Each event is cast to a Map and appended to the shared list. Events from every view
        // created by this DartSide build up together until the list is cleared.
        dart.listen("rendavia_player/events/" + viewId, null, event -> events.add((Map<?, ?>) event));
        return (RendaviaPlayerView) views.getView(viewId);
    }

    /** The reply to a call: its result, "error CODE", or "notImplemented". */
    public Object call(String method, Object args) {
        // A one-element array lets the anonymous Result write its reply back. If no reply has
        // arrived by the time invokeMethod returns, call returns "no reply".
        Object[] reply = {"no reply"};
        dart.invokeMethod("rendavia_player/" + viewId, method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply[0];
    }

    /**
     * Keeps, in arrival order, the events whose "event" key equals the given name.
     */
    public List<Map<?, ?>> events(String name) {
        return events.stream().filter(e -> name.equals(e.get("event"))).collect(Collectors.toList());
    }

    /**
     * Fails the test, showing every event, when no event of that name was received. Otherwise it
     * returns the most recent one.
     */
    public Map<?, ?> last(String name) {
        List<Map<?, ?>> found = events(name);
        assertFalse("no " + name + " event in " + events, found.isEmpty());
        return found.get(found.size() - 1);
    }

    /**
     * Turns a test resource under /media into a file URL. If the resource is not found,
     * getResource returns null and getPath throws.
     */
    public static String media(String name) {
        return "file://" + DartSide.class.getResource("/media/" + name).getPath();
    }
}
