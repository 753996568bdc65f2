// Stand-in for the video-player plugin's creation args: the id of the player that a view shows.
package videoplayer;

public class PlayerRequest {
    public final long playerId;

    public PlayerRequest(long playerId) {
        this.playerId = playerId;
    }
}
