/*
 * Platform view factory with two modes set by the constructor. The messenger constructor sets kind
 * 0 and the PlayerHost constructor sets kind 1. target holds the messenger or the host, and create
 * switches on kind to build a RendaviaPlayerView or an ExoPlayerView.
 */
package subtitle;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

import com.rendavia.digitaltv.RendaviaPlayerView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;
import java.util.Objects;

import videoplayer.ExoPlayerView;
import videoplayer.PlayerHost;
import videoplayer.PlayerRegistryFactory;
import videoplayer.PlayerRequest;

/**
 * Creates platform views: a RendaviaPlayerView for a messenger, or an ExoPlayerView
 * for a player request from the player host.
 */
public final class ViewFactory extends PlatformViewFactory {
    public int kind;
    public final MessageCodec<Object> codec;
    public Object target;

    /**
     * Leaves kind at 0 and target null; the other two constructors set both.
     */
    public ViewFactory(MessageCodec<Object> codec) {
        super(codec);
        this.codec = codec;
    }

    public ViewFactory(BinaryMessenger messenger) {
        this(StandardMessageCodec.INSTANCE);
        kind = 0;
        target = messenger;
    }

    public final PlatformView create(Context context, int viewId, Object args) {
        switch (kind) {
            case 0: {
                // The deinterlace flag is false when args is not a map, the key is absent, or the
                // value is not a Boolean.
                Object deinterlaceValue = (args instanceof Map) ? ((Map<?, ?>) args).get("deinterlace") : null;
                return new RendaviaPlayerView(context, viewId, (BinaryMessenger) target,
                        deinterlaceValue instanceof Boolean ? (boolean) deinterlaceValue : false);
            }
            default: {
                // Mode 1 requires args to be a PlayerRequest. Another type throws
                // ClassCastException here, and null throws NullPointerException on the next line.
                PlayerRequest req = (PlayerRequest) args;
                Objects.requireNonNull(req);
                // Takes the exoPlayer of the host's players entry for req.playerId.
                ExoPlayer player = ((PlayerHost) target).players.get(req.playerId).exoPlayer;
                return new ExoPlayerView(context, player);
            }
        }
    }

    public ViewFactory(PlayerHost playerHost) {
        // The codec comes from PlayerRegistryFactory.create() instead of StandardMessageCodec.
        this(PlayerRegistryFactory.create());
        kind = 1;
        target = playerHost;
    }
}
