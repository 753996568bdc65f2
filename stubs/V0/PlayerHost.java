// Stand-in for the separate video-player plugin's host, which no registry serves: it holds the
// plugin's players by id.
package V0;

import android.util.LongSparseArray;

import n1.PlayerEntry;

public class PlayerHost {
    public final LongSparseArray<PlayerEntry> players = new LongSparseArray<>();
}
