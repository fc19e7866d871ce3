/*
 * Connects Unity to Google Play Games leaderboards. Unity calls the static entry points, each of
 * which posts its work to the activity's UI thread, and results go back as JSON strings sent with
 * UnitySendMessage to the TCStarBoardData object. load opens a request number in the active set,
 * and nearby, photo and every callback check that set, so results for a request ended by close are
 * dropped. Top scores arrive page by page through TopPages, which chains loadMoreScores calls
 * until 100 distinct rows are sent or a page adds nothing. Score submissions report through
 * ReceiveScoreReceipt and do not depend on the active set.
 */
package com.zenvano.game.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PageDirection;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps Google Play leaderboard data in Java and returns only JSON text and small
 * PNG buffers to Unity. Unity never receives a Java object, exception or callback.
 */
public final class StarLeaderboardBridge {
    /**
     * Cap on rows accepted across all pages of one top-score load; with PAGE at 25 this is at most
     * four full pages.
     */
    private static final int TOP = 100;
    /**
     * Rows asked for per request, for both top-score pages and the player-centered window.
     */
    private static final int PAGE = 25;
    /**
     * Request numbers that are open; it is changed only inside runOnUiThread blocks and read in
     * task listeners added without an executor, which run on the main thread.
     */
    private static final Set<Integer> active = new HashSet<>();
    /**
     * Keeps each pending image listener reachable until its own callback runs and removes it.
     */
    private static final Set<ImageManager.OnImageLoadedListener> listeners = new HashSet<>();

    /**
     * Base object for every payload sent to Receive; Unity routes on the request number and the
     * kind field.
     */
    private static JSONObject message(int request, String kind) throws JSONException {
        return new JSONObject().put("request", request).put("kind", kind);
    }

    /**
     * Silently drops the payload once the request has been closed, so late callbacks never reach
     * Unity.
     */
    private static void send(int request, JSONObject payload) {
        if (active.contains(request)) UnityPlayer.UnitySendMessage("TCStarBoardData", "Receive", payload.toString());
    }

    /**
     * Sends a bare error message with no rows; a JSONException here can only come from building
     * that message and is rethrown unchecked.
     */
    private static void fail(int request, Exception error) {
        Log.w("TCStarBoard", "Leaderboard request failed", error);
        try {
            send(request, message(request, "error"));
        } catch (JSONException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * A missing score holder or icon becomes an empty string, so id and photo are always present;
     * collect relies on an empty id to pick its fallback key.
     */
    private static JSONObject entry(LeaderboardScore score) throws JSONException {
        Player player = score.getScoreHolder();
        Uri photo = score.getScoreHolderIconImageUri();
        return new JSONObject()
                .put("rank", score.getRank())
                .put("score", score.getRawScore())
                .put("name", score.getScoreHolderDisplayName())
                .put("id", player == null ? "" : player.getPlayerId())
                .put("photo", photo == null ? "" : photo.toString());
    }

    /**
     * Removal is posted to the UI thread so it is ordered with the callbacks that check active;
     * tasks still running will finish and release their buffers but send nothing.
     */
    public static void close(int request) {
        UnityPlayer.currentActivity.runOnUiThread(() -> active.remove(request));
    }

    /**
     * span selects which time-span result is read from the submission data; period and session are
     * not used for the submission and are only echoed back in the receipt.
     */
    public static void submitScore(String id, int span, long score, long period, int session) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            String detail = "id=" + id + " span=" + span + " submitted=" + score;
            Log.i("TCStarBoard", "Submitting " + detail);
            try {
                Task<ScoreSubmissionData> task = PlayGames.getLeaderboardsClient(UnityPlayer.currentActivity)
                        .submitScoreImmediate(id, score);
                task.addOnCompleteListener(done -> {
                    ScoreSubmissionData data = done.isSuccessful() ? done.getResult() : null;
                    // The result is null when the task failed, when the returned leaderboard id
                    // differs from the one submitted, or when there is no result for span; the
                    // receipt then reports success false and score -1.
                    ScoreSubmissionData.Result result = data == null || !id.equals(data.getLeaderboardId()) ? null
                            : data.getScoreResult(span);
                    if (result == null) submissionFailed(detail, done.getException());
                    else Log.i("TCStarBoard", "Google receipt " + detail + " rawScore=" + result.rawScore + " newBest=" + result.newBest);
                    try {
                        UnityPlayer.UnitySendMessage("TCStarBoardData", "ReceiveScoreReceipt",
                                new JSONObject().put("id", id).put("span", span).put("period", period)
                                        .put("session", session).put("submitted", score)
                                        .put("success", result != null).put("score", result == null ? -1 : result.rawScore)
                                        .toString());
                    } catch (JSONException failure) {
                        Log.e("TCStarBoard", "Cannot deliver submission receipt " + id, failure);
                    }
                });
            } catch (RuntimeException error) {
                // If getting the client or starting the submission throws, a failure receipt still
                // goes out, so Unity gets one receipt on either path.
                submissionFailed(detail, error);
                try {
                    UnityPlayer.UnitySendMessage("TCStarBoardData", "ReceiveScoreReceipt",
                            new JSONObject().put("id", id).put("span", span).put("period", period)
                                    .put("session", session).put("submitted", score)
                                    .put("success", false).put("score", -1L).toString());
                } catch (JSONException failure) {
                    Log.e("TCStarBoard", "Cannot deliver submission receipt " + id, failure);
                }
            }
        });
    }

    /**
     * error may be null, for example when the task succeeded but the leaderboard id did not match;
     * then status stays empty because null is not an ApiException.
     */
    private static void submissionFailed(String detail, Exception error) {
        String status = error instanceof ApiException ? " status=" + ((ApiException) error).getStatusCode() : "";
        Log.w("TCStarBoard", "Submission failed " + detail + status, error);
    }

    /**
     * Starts two independent reads whose answers may arrive in either order: the current player's
     * score as kind self and the first top-score page as kind page. verify passes true as the
     * extra loadTopScores argument and adds log lines.
     */
    public static void load(int request, String id, int span, boolean verify) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            active.add(request);
            try {
                LeaderboardsClient client = PlayGames.getLeaderboardsClient(UnityPlayer.currentActivity);
                client.loadCurrentPlayerLeaderboardScore(id, span, LeaderboardVariant.COLLECTION_PUBLIC)
                        .addOnCompleteListener(done -> {
                            if (!active.contains(request)) return;
                            try {
                                if (!done.isSuccessful()) {
                                    Log.w("TCStarBoard", "Personal read failed id=" + id + " span=" + span, done.getException());
                                    // A failed personal read still sends a self message, but
                                    // without a self field, so Unity treats it as no personal
                                    // score instead of an error.
                                    send(request, message(request, "self"));
                                    return;
                                }
                                // self is null when the player has no score for this span; the
                                // payload then has no self field.
                                LeaderboardScore self = done.getResult().get();
                                if (verify) Log.i("TCStarBoard", "Personal read id=" + id + " span=" + span
                                        + " stale=" + done.getResult().isStale()
                                        + (self == null ? " empty" : " score=" + self.getRawScore() + " rank=" + self.getRank()));
                                JSONObject payload = message(request, "self");
                                if (self != null) payload.put("self", entry(self));
                                send(request, payload);
                            } catch (Exception error) {
                                fail(request, error);
                            }
                        });

                Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> first = verify
                        ? client.loadTopScores(id, span, LeaderboardVariant.COLLECTION_PUBLIC, PAGE, true)
                        : client.loadTopScores(id, span, LeaderboardVariant.COLLECTION_PUBLIC, PAGE);
                // Passing null as verifyId turns off the first-page log inside TopPages.
                new TopPages(request, client, verify ? id : null).receive(first, null);
            } catch (Exception error) {
                fail(request, error);
            }
        });
    }

    /**
     * Works only for a request already opened by load; it fetches up to PAGE rows around the
     * current player.
     */
    public static void nearby(int request, String id, int span) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (!active.contains(request)) return;
            try {
                LeaderboardsClient client = PlayGames.getLeaderboardsClient(UnityPlayer.currentActivity);
                client.loadPlayerCenteredScores(id, span, LeaderboardVariant.COLLECTION_PUBLIC, PAGE, true)
                        .addOnCompleteListener(done -> {
                            LeaderboardsClient.LeaderboardScores result = null;
                            try {
                                if (!done.isSuccessful()) {
                                    // Errors here use kind nearbyError, so Unity can tell them
                                    // apart from an error on the main load.
                                    pageFailed(request, "nearbyError", done.getException());
                                    return;
                                }
                                result = done.getResult().get();
                                if (!active.contains(request)) return;
                                LeaderboardScoreBuffer buffer = result == null ? null : result.getScores();
                                JSONArray rows = new JSONArray();
                                if (buffer != null) for (int i = 0; i < buffer.getCount(); i++) rows.put(entry(buffer.get(i)));
                                send(request, message(request, "nearby").put("rows", rows));
                            } catch (Exception error) {
                                pageFailed(request, "nearbyError", error);
                            } finally {
                                // Runs on every path, including the early return after close, so
                                // the buffer is always released once obtained.
                                if (result != null) result.release();
                            }
                        });
            } catch (Exception error) {
                pageFailed(request, "nearbyError", error);
            }
        });
    }

    /**
     * Same as fail but with a kind chosen by the caller.
     */
    private static void pageFailed(int request, String kind, Exception error) {
        Log.w("TCStarBoard", kind, error);
        try {
            send(request, message(request, kind));
        } catch (JSONException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * url is a photo value from entry; the reply carries it as key so Unity can match the image to
     * its rows.
     */
    public static void photo(int request, String url) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (!active.contains(request)) return;
            ImageManager.OnImageLoadedListener listener = new ImageManager.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(Uri uri, Drawable image, boolean loaded) {
                    listeners.remove(this);
                    if (!active.contains(request)) return;
                    // An empty data string tells Unity the image could not be loaded.
                    String data = "";
                    if (loaded && image != null) {
                        // The drawable is scaled into a 96 by 96 ARGB bitmap, compressed to PNG
                        // and Base64-encoded without line breaks so it fits in one JSON string.
                        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                        try {
                            image.setBounds(0, 0, 96, 96);
                            image.draw(new Canvas(bitmap));
                            ByteArrayOutputStream png = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                            data = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
                        } finally {
                            // The bitmap is recycled even if drawing or compression throws.
                            bitmap.recycle();
                        }
                    }
                    try {
                        UnityPlayer.UnitySendMessage("TCStarBoardData", "Receive",
                                message(request, "photo").put("key", url).put("data", data).toString());
                    } catch (JSONException error) {
                        fail(request, error);
                    }
                }
            };
            listeners.add(listener);
            ImageManager.create(UnityPlayer.currentActivity).loadImage(listener, Uri.parse(url));
        });
    }

    /**
     * Holds the state of one top-score load across its pages; rows holds the keys of accepted rows
     * and lastRank the rank of the last row accepted.
     */
    private static final class TopPages {
        final int request;
        final LeaderboardsClient client;
        final String verifyId;
        final Set<String> rows = new HashSet<>();
        long lastRank;

        TopPages(int request, LeaderboardsClient client, String verifyId) {
            this.request = request;
            this.client = client;
            this.verifyId = verifyId;
        }

        JSONArray collect(LeaderboardScoreBuffer buffer) throws JSONException {
            JSONArray out = new JSONArray();
            // The loop stops as soon as TOP keys are held, so the final page may be cut short.
            for (int i = 0; buffer != null && i < buffer.getCount() && rows.size() < TOP; i++) {
                LeaderboardScore score = buffer.get(i);
                long rank = score.getRank();
                // Accept only ranked rows at or after the last accepted rank.
                if (rank <= 0 || rank < lastRank) continue;
                JSONObject row = entry(score);
                String player = row.optString("id");
                // Rows without a player id are keyed by rank, raw score and name; rank 7, score
                // 1200 and an empty name give "row:7:1200:".
                String key = player.isEmpty()
                        ? "row:" + rank + ":" + score.getRawScore() + ":" + row.optString("name")
                        : "id:" + player;
                // A row seen on an earlier page, such as a player repeated in overlapping pages,
                // is skipped and does not move lastRank.
                if (rows.add(key)) {
                    lastRank = rank;
                    out.put(row);
                }
            }
            return out;
        }

        void receive(Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task,
                LeaderboardsClient.LeaderboardScores previous) {
            task.addOnCompleteListener(done -> {
                LeaderboardsClient.LeaderboardScores page = null;
                try {
                    if (!done.isSuccessful()) {
                        // A failure on any page sends error and stops further paging.
                        fail(request, done.getException());
                        return;
                    }
                    page = done.getResult().get();
                    // For a closed request nothing more is sent or loaded, but the finally block
                    // still releases page and previous.
                    if (!active.contains(request)) return;
                    LeaderboardScoreBuffer buffer = page == null ? null : page.getScores();
                    if (verifyId != null && previous == null) Log.i("TCStarBoard",
                            "Public read id=" + verifyId + " stale=" + done.getResult().isStale()
                            + " firstPageRows=" + (buffer == null ? 0 : buffer.getCount()));
                    JSONArray block = collect(buffer);
                    // When buffer is null, collect returns an empty array, so the second test ends
                    // the check before buffer.getCount() is reached. Example: four pages of 25 new
                    // rows reach 100 keys and the fourth is last.
                    boolean last = rows.size() == TOP || block.length() == 0 || buffer.getCount() < PAGE;
                    send(request, message(request, "page").put("rows", block).put("last", last));
                    if (!last) {
                        // loadMoreScores continues from this page's buffer, so the page is handed
                        // to the next callback as previous.
                        receive(client.loadMoreScores(buffer, PAGE, PageDirection.NEXT), page);
                        // The next load still reads from this page and releases it when done.
                        page = null;
                    }
                } catch (Exception error) {
                    fail(request, error);
                } finally {
                    // The page before this one is released only after its follow-up load has
                    // finished, whatever the outcome.
                    if (previous != null) previous.release();
                    if (page != null) page.release();
                }
            });
        }
    }
}
