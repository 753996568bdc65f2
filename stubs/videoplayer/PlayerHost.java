// Stand-in for the separate video-player plugin's host, which no registry serves: it holds the
// plugin's players by id.
package videoplayer;

import android.util.LongSparseArray;

public class PlayerHost {
    public final LongSparseArray<PlayerEntry> players = new LongSparseArray<>();
}
