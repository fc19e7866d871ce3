// Stand-in for Play Games (not served): the leaderboard calls, answered from the in-memory boards in
// PlayGames with real Tasks. Higher scores rank first and equal scores share a rank.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardsClient {
    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        public void release() {
            scores.release();
        }
    }

    LeaderboardsClient() {
    }

    private static ApiException notFound(String leaderboardId) {
        return new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "No leaderboard " + leaderboardId));
    }

    /** The board's rows in rank order, or null when there is no such board. */
    private static List<LeaderboardScore> ranked(String leaderboardId) {
        List<LeaderboardScore> board = PlayGames.boards.get(leaderboardId);
        if (board == null) return null;
        List<LeaderboardScore> rows = new ArrayList<>(board);
        rows.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
        List<LeaderboardScore> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            LeaderboardScore row = rows.get(i);
            long rank = i > 0 && row.getRawScore() == rows.get(i - 1).getRawScore() ? out.get(i - 1).getRank() : i + 1;
            out.add(new LeaderboardScore(row.getScoreHolder(), row.getScoreHolderDisplayName(), row.getRawScore(), rank));
        }
        return out;
    }

    private static int indexOfSignedIn(List<LeaderboardScore> rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getScoreHolder() == PlayGames.SIGNED_IN) return i;
        }
        return -1;
    }

    private static Task<AnnotatedData<LeaderboardScores>> page(String leaderboardId, int start, int maxResults) {
        List<LeaderboardScore> rows = ranked(leaderboardId);
        return rows == null ? Tasks.forException(notFound(leaderboardId)) : slice(leaderboardId, rows, start, maxResults);
    }

    private static Task<AnnotatedData<LeaderboardScores>> slice(String leaderboardId, List<LeaderboardScore> rows, int start,
                                                                int maxResults) {
        int from = Math.min(start, rows.size());
        List<LeaderboardScore> slice = new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + maxResults)));
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(leaderboardId, from, slice))));
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        List<LeaderboardScore> board = PlayGames.boards.get(leaderboardId);
        if (board == null) return Tasks.forException(notFound(leaderboardId));
        int index = indexOfSignedIn(board);
        boolean newBest = index < 0 || score > board.get(index).getRawScore();
        long kept = newBest ? score : board.get(index).getRawScore();
        if (newBest) {
            if (index >= 0) board.remove(index);
            board.add(new LeaderboardScore(PlayGames.SIGNED_IN, PlayGames.SIGNED_IN.displayName, score, 0));
        }
        return Tasks.forResult(new ScoreSubmissionData(leaderboardId, kept, newBest));
    }

    /**
     * span and collection are ignored in every load here, since the stub keeps one board per
     * leaderboard, where the real client loads the board for the given time span and collection.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int collection) {
        List<LeaderboardScore> rows = ranked(leaderboardId);
        if (rows == null) return Tasks.forException(notFound(leaderboardId));
        int index = indexOfSignedIn(rows);
        return Tasks.forResult(new AnnotatedData<>(index < 0 ? null : rows.get(index)));
    }

    /**
     * maxResults is not checked here, while the real client takes only 1 to 25.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int collection, int maxResults) {
        return page(leaderboardId, 0, maxResults);
    }

    /**
     * forceReload is ignored here, while the real client uses it to skip its cache and fetch from
     * the server.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int collection, int maxResults,
                                                                boolean forceReload) {
        return page(leaderboardId, 0, maxResults);
    }

    /** A page of maxResults rows with the signed-in player in the middle, or the top page without one. */
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int collection,
                                                                           int maxResults, boolean forceReload) {
        List<LeaderboardScore> rows = ranked(leaderboardId);
        if (rows == null) return Tasks.forException(notFound(leaderboardId));
        int index = indexOfSignedIn(rows);
        int start = index < 0 ? 0 : Math.max(0, Math.min(index - maxResults / 2, rows.size() - maxResults));
        return slice(leaderboardId, rows, start, maxResults);
    }

    /** The page that follows a buffer. */
    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        // pageDirection is ignored, so this stub always loads the following page, unlike the real
        // client, which can also page backwards.
        return page(buffer.leaderboardId, buffer.start + buffer.getCount(), maxResults);
    }
}
