// Stand-in for Play Games (not served): one row of a board.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
    private final Player holder;
    private final String displayName;
    private final long rawScore;
    private final long rank;

    public LeaderboardScore(Player holder, String displayName, long rawScore, long rank) {
        this.holder = holder;
        this.displayName = displayName;
        this.rawScore = rawScore;
        this.rank = rank;
    }

    public Player getScoreHolder() {
        return holder;
    }

    /**
     * Always null here; the real score gives the holder's icon, if any.
     */
    public Uri getScoreHolderIconImageUri() {
        return null;
    }

    public String getScoreHolderDisplayName() {
        return displayName;
    }

    public long getRawScore() {
        return rawScore;
    }

    public long getRank() {
        return rank;
    }
}
