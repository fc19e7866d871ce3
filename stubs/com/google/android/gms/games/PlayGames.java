// Stand-in for Play Games (its game server and sign-in are not served): the entry point, the
// signed-in player and the in-memory boards. Its seam, setScore, gives other players' scores; a
// board exists once the seam has given it a score, and any call on another board fails.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlayGames {
    /**
     * Every call here acts as this one player, always signed in, while the real SDK has no player
     * until sign-in succeeds.
     */
    static final Player SIGNED_IN = new Player("signed-in-player", "You");
    /** Each board keeps one best row a player, in the order the rows came. */
    static final Map<String, List<LeaderboardScore>> boards = new HashMap<>();

    private PlayGames() {
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    /**
     * The seam: sets a player's score on a board, which it creates. A null playerId adds a row
     * with no player.
     */
    public static void setScore(String leaderboardId, String playerId, String displayName, long rawScore) {
        List<LeaderboardScore> board = boards.computeIfAbsent(leaderboardId, id -> new ArrayList<>());
        Player player = playerId == null ? null : new Player(playerId, displayName);
        if (player != null) board.removeIf(row -> row.getScoreHolder() != null
                && playerId.equals(row.getScoreHolder().getPlayerId()));
        board.add(new LeaderboardScore(player, displayName, rawScore, 0));
    }
}
