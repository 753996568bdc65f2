// Stand-in for Flutter's StandardMessageCodec: creation args arrive as the maps, lists, strings,
// numbers and booleans that the Dart side sent.
package io.flutter.plugin.common;

/**
 * Encodes nothing, unlike Flutter's binary codec.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
