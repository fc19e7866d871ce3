// Stand-in for Play Games (not served): one page of rows, where it starts on its board, and its
// release, after which it is empty.
package com.google.android.gms.games.leaderboard;

import java.util.Collections;
import java.util.List;

public class LeaderboardScoreBuffer {
    public final String leaderboardId;
    public final int start;
    private List<LeaderboardScore> rows;

    public LeaderboardScoreBuffer(String leaderboardId, int start, List<LeaderboardScore> rows) {
        this.leaderboardId = leaderboardId;
        this.start = start;
        this.rows = rows;
    }

    public int getCount() {
        return rows.size();
    }

    public LeaderboardScore get(int position) {
        return rows.get(position);
    }

    public void release() {
        rows = Collections.emptyList();
    }
}
