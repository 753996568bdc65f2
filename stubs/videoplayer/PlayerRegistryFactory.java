// Stand-in for the video-player plugin's codec factory: in the Flutter stand-in creation args pass
// as Java objects, so the plugin's views read them with the standard codec.
package videoplayer;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

public final class PlayerRegistryFactory {
    public static MessageCodec<Object> create() {
        return StandardMessageCodec.INSTANCE;
    }
}
