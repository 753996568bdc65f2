package subtitle;

import V0.PlayerHost;

import android.content.Context;
import android.util.LongSparseArray;

import androidx.media3.exoplayer.ExoPlayer;

import com.rendavia.digitaltv.RendaviaPlayerView;

import g1.ChannelProvider;
import g1.ChannelProviders;
import g1.Messenger;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;
import java.util.Objects;

import n1.PlayerEntry;
import n1.PlayerRegistry;
import n1.PlayerRegistryFactory;
import n1.PlayerRequest;

import o1.ExoPlayerView;

/**
 * Creates platform views: a RendaviaPlayerView for a messenger, or an ExoPlayerView
 * for a player request from the player host.
 */
public final class ViewFactory {
    public int kind;
    public final ChannelProvider provider;
    public Object target;

    public ViewFactory(ChannelProvider provider) {
        super();
        this.provider = provider;
    }

    public ViewFactory(Messenger messenger) {
        this(ChannelProviders.DEFAULT);
        kind = 0;
        target = messenger;
    }

    public final PlatformView createView(Context context, int viewId, Object args) {
        switch (kind) {
            case 0: {
                // A missing key, non-map args or a non-Boolean value all mean false.
                Object deinterlaceValue = (args instanceof Map) ? ((Map<?, ?>) args).get("deinterlace") : null;
                return new RendaviaPlayerView(context, viewId, (Messenger) target,
                        deinterlaceValue instanceof Boolean ? (boolean) deinterlaceValue : false);
            }
            // Any kind other than 0 is treated as a player request.
            default: {
                PlayerRequest req = (PlayerRequest) args;
                // A null request throws here, before the lookup.
                Objects.requireNonNull(req);
                // An unknown playerId makes get() return null, so reading exoPlayer throws.
                ExoPlayer player = ((PlayerEntry) ((LongSparseArray) ((PlayerHost) target).players).get(req.playerId)).exoPlayer;
                return new ExoPlayerView(context, player);
            }
        }
    }

    public ViewFactory(PlayerHost playerHost) {
        this(PlayerRegistryFactory.create());
        kind = 1;
        PlayerRegistry.Companion.getClass();
        target = playerHost;
    }
}
