package subtitle;

import B1.ValueMapper;

import com.rendavia.digitaltv.RendaviaPlayerView;

public final class ByteMapper implements ValueMapper {
    @Override
    public final Object invoke(Object value) {
        // The value must be a Byte, or the cast throws.
        return RendaviaPlayerView.formatHexByte((Byte) value);
    }
}
