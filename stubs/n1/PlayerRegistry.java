// Stand-in for the video-player plugin's player API, whose companion holds the plugin's codec.
package n1;

public interface PlayerRegistry {
    Companion Companion = new Companion();

    final class Companion {
    }
}
