/*
 * Adapts RendaviaPlayerView.formatHexByte into a Kotlin one-argument function from a boxed Byte to
 * a String.
 */
package subtitle;

import kotlin.jvm.functions.Function1;

import com.rendavia.digitaltv.RendaviaPlayerView;

public final class ByteMapper implements Function1<Byte, String> {
    @Override
    public final String invoke(Byte value) {
        return RendaviaPlayerView.formatHexByte(value);
    }
}
