package subtitle;

import kotlin.jvm.functions.Function1;

import com.rendavia.digitaltv.RendaviaPlayerView;

public final class ByteMapper implements Function1 {
    @Override
    public final Object invoke(Object value) {
        // The value must be a Byte, or the cast throws.
        return RendaviaPlayerView.formatHexByte((Byte) value);
    }
}
