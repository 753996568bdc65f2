// Stand-in for the Flutter engine's BinaryMessenger: channels register their Java handlers by
// channel name, and messages pass as Java objects instead of encoded bytes.
package io.flutter.plugin.common;

/**
 * Lacks send(), which Flutter's messenger has.
 */
public interface BinaryMessenger {
    /** Registers a MethodChannel.MethodCallHandler or EventChannel.StreamHandler; null removes it. */
    void setMessageHandler(String channel, Object handler);
}
