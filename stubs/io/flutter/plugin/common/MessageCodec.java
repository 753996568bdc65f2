// Stand-in for Flutter's MessageCodec: in this stand-in messages pass as Java objects, so a codec
// only names how a view factory's creation args are read.
package io.flutter.plugin.common;

/**
 * Empty here; Flutter's declares encodeMessage and decodeMessage.
 */
public interface MessageCodec<T> {
}
