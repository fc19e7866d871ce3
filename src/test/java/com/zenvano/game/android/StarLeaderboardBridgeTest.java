/*
 * Drives StarLeaderboardBridge under Robolectric and checks the JSON it sends to Unity's
 * TCStarBoardData object: score receipts, the self row, ranked pages, nearby rows, player photos
 * and error answers. Each test seeds boards with PlayGames.setScore and calls the bridge's static
 * methods. It then runs the main looper with Host.idle so posted results arrive, and parses the
 * logged Unity messages with received. setUp empties the static state of both classes and starts a
 * fresh activity, which also clears the log, so no test sees another's boards or messages. Calls
 * are tied together by the integer request id given to load, nearby, photo and close.
 */
package com.zenvano.game.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.PlayGames;
import com.zenvano.testing.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StarLeaderboardBridgeTest {
    @Before
    public void setUp() throws Exception {
        // Passing the classes themselves resets their static fields; start comes last and also
        // clears the Unity log.
        Host.reset(StarLeaderboardBridge.class);
        Host.reset(PlayGames.class);
        Host.start();
    }

    /** What TCStarBoardData received, as JSON, in order. */
    private static List<JSONObject> received(String method) throws Exception {
        // Matching uses the whole prefix up to ": ", so asking for "Receive" does not pick up
        // "TCStarBoardData.ReceiveScoreReceipt: ..." lines.
        List<JSONObject> out = new ArrayList<>();
        String prefix = "TCStarBoardData." + method + ": ";
        for (String message : Host.unity()) {
            if (message.startsWith(prefix)) out.add(new JSONObject(message.substring(prefix.length())));
        }
        return out;
    }

    private static void players(String board, int count) {
        // Seeds ids p1..pN named "Player N" with scores 1000 - i, so for count 3 the scores are
        // 999, 998 and 997 and p1 ranks first.
        for (int i = 1; i <= count; i++) PlayGames.setScore(board, "p" + i, "Player " + i, 1000 - i);
    }

    @Test
    public void submitScoreSendsOneReceipt() throws Exception {
        players("board", 3);
        // Arguments are board, span, score, period and session, as the receipt echoes span 2,
        // period 7 and session 3.
        StarLeaderboardBridge.submitScore("board", 2, 995, 7, 3);
        Host.idle();
        List<JSONObject> receipts = received("ReceiveScoreReceipt");
        assertEquals(1, receipts.size());
        // Comparing whole strings also pins the key order, which Android's JSONObject keeps as
        // inserted.
        assertEquals("{\"id\":\"board\",\"span\":2,\"period\":7,\"session\":3,\"submitted\":995,\"success\":true,\"score\":995}",
                receipts.get(0).toString());
    }

    @Test
    public void receiptsCarryTheKeptScoreAndMinusOneOnFailure() throws Exception {
        players("board", 1);
        StarLeaderboardBridge.submitScore("board", 0, 500, 1, 1);
        StarLeaderboardBridge.submitScore("board", 0, 400, 1, 2);
        StarLeaderboardBridge.submitScore("board", 5, 600, 1, 3);
        StarLeaderboardBridge.submitScore("missing", 0, 700, 1, 4);
        Host.idle();
        List<JSONObject> receipts = received("ReceiveScoreReceipt");
        // Receipts come back in submission order, so index 1 is the 400 submit: the board kept the
        // earlier 500, which score reports, while submitted holds 400 and success stays true.
        assertEquals(500, receipts.get(1).getLong("score"));
        assertEquals(400, receipts.get(1).getLong("submitted"));
        assertTrue(receipts.get(1).getBoolean("success"));
        assertFalse("no result for that span", receipts.get(2).getBoolean("success"));
        // An unknown board fails outright and reports -1 as the kept score.
        assertEquals(-1, receipts.get(3).getLong("score"));
        assertFalse(receipts.get(3).getBoolean("success"));
    }

    @Test
    public void loadSendsSelfAndARankedPage() throws Exception {
        players("board", 3);
        // The signed-in player ties p2 at 998, so both take rank 2 and p3 at 997 takes rank 4: the
        // four rows rank 1, 2, 2, 4.
        StarLeaderboardBridge.submitScore("board", 2, 998, 1, 1);
        StarLeaderboardBridge.load(4, "board", 2, true);
        Host.idle();
        List<JSONObject> messages = received("Receive");
        // The self message comes before the first page and carries an empty photo.
        assertEquals("{\"request\":4,\"kind\":\"self\",\"self\":{\"rank\":2,\"score\":998,\"name\":\"You\","
                + "\"id\":\"signed-in-player\",\"photo\":\"\"}}", messages.get(0).toString());
        JSONObject page = messages.get(1);
        assertEquals("page", page.getString("kind"));
        assertTrue(page.getBoolean("last"));
        assertEquals(4, page.getJSONArray("rows").length());
        assertEquals("p1", page.getJSONArray("rows").getJSONObject(0).getString("id"));
        assertEquals("a shared rank skips the next", 4, page.getJSONArray("rows").getJSONObject(3).getLong("rank"));
    }

    @Test
    public void nearbySendsTheRowsAroundThePlayer() throws Exception {
        players("board", 60);
        // Scores run 999 down to 940; 960 ties p40 and sits below the 39 players p1..p39.
        StarLeaderboardBridge.submitScore("board", 2, 960, 1, 1);
        StarLeaderboardBridge.load(5, "board", 2, false);
        Host.idle();
        // nearby reuses request 5, which load opened.
        StarLeaderboardBridge.nearby(5, "board", 2);
        Host.idle();
        List<JSONObject> messages = received("Receive");
        JSONObject nearby = messages.get(messages.size() - 1);
        assertEquals("nearby", nearby.getString("kind"));
        assertEquals(25, nearby.getJSONArray("rows").length());
        // 25 rows with the player at index 12 leaves 12 rows on each side of it.
        assertEquals("signed-in-player", nearby.getJSONArray("rows").getJSONObject(12).getString("id"));
    }

    /** Asks for a photo and answers it as Google Play services would; returns the data sent. */
    private static String photo(boolean loaded) throws Exception {
        // ImageManager.create is mocked only inside this block, so the bridge gets the mock
        // manager; the listener it hands to loadImage is captured and called by hand with a red
        // drawable.
        try (MockedStatic<ImageManager> images = mockStatic(ImageManager.class)) {
            ImageManager manager = mock(ImageManager.class);
            images.when(() -> ImageManager.create(any())).thenReturn(manager);
            // Request 6 is opened by load before the photo is asked for under the same id.
            StarLeaderboardBridge.load(6, "board", 2, false);
            StarLeaderboardBridge.photo(6, "content://photo/1");
            ArgumentCaptor<ImageManager.OnImageLoadedListener> listener =
                    ArgumentCaptor.forClass(ImageManager.OnImageLoadedListener.class);
            verify(manager).loadImage(listener.capture(), any(Uri.class));
            // No Host.idle follows: the photo message is expected in the log as soon as the
            // listener returns.
            listener.getValue().onImageLoaded(Uri.parse("content://photo/1"), new ColorDrawable(Color.RED), loaded);
        }
        List<JSONObject> messages = received("Receive");
        JSONObject photo = messages.get(messages.size() - 1);
        assertEquals("photo", photo.getString("kind"));
        assertEquals("content://photo/1", photo.getString("key"));
        return photo.getString("data");
    }

    @Test
    public void photoSendsA96PixelPngInBase64() throws Exception {
        byte[] png = Base64.decode(photo(true), Base64.NO_WRAP);
        // The bytes start 0x89 'P' 'N' 'G', the start of the PNG signature, and decode to a 96 by
        // 96 bitmap whose centre pixel (48, 48) keeps the drawable's red.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(96, bitmap.getWidth());
        assertEquals(96, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(48, 48));
    }

    @Test
    public void aPhotoThatDidNotLoadIsAnEmptyString() throws Exception {
        // An image reported as not loaded still gets a data field, holding an empty string.
        assertEquals("", photo(false));
    }

    @Test
    public void closeDropsLaterResults() throws Exception {
        players("board", 3);
        StarLeaderboardBridge.load(7, "board", 2, false);
        // close runs before the looper idles, so the results of load are dropped, and the later
        // nearby on the closed request sends nothing either, not even the self message.
        StarLeaderboardBridge.close(7);
        Host.idle();
        StarLeaderboardBridge.nearby(7, "board", 2);
        Host.idle();
        assertEquals(0, received("Receive").size());
    }

    /** The page messages of one load of board. */
    private static List<JSONObject> pages(String board) throws Exception {
        StarLeaderboardBridge.load(8, board, 2, false);
        Host.idle();
        List<JSONObject> pages = new ArrayList<>();
        for (JSONObject message : received("Receive")) if (message.getString("kind").equals("page")) pages.add(message);
        return pages;
    }

    @Test
    public void pagingStopsAtOneHundredRowsAtAShortPageOrAtAPageWithNothingNew() throws Exception {
        // With 130 rows at 25 per page, paging stops after four full pages, 100 rows, and the
        // fourth is marked last.
        players("big", 130);
        List<JSONObject> big = pages("big");
        assertEquals(4, big.size());
        assertTrue(big.get(3).getBoolean("last"));
        assertFalse(big.get(2).getBoolean("last"));
        assertEquals(25, big.get(3).getJSONArray("rows").length());

        // Restarting clears the Unity log, so the next pages call only sees its own messages
        // though request 8 is reused.
        Host.start();
        // 30 rows give pages of 25 and 5; the short second page ends the load.
        players("short", 30);
        List<JSONObject> shortBoard = pages("short");
        assertEquals(2, shortBoard.size());
        assertEquals(5, shortBoard.get(1).getJSONArray("rows").length());
        assertTrue(shortBoard.get(1).getBoolean("last"));

        Host.start();
        // 50 identical rows without an id: the first page reads 25 but keeps 1 and is not last, so
        // a short page is judged on rows read; the second page adds nothing new and ends the load.
        for (int i = 0; i < 50; i++) PlayGames.setScore("anonymous", null, "Guest", 10);
        List<JSONObject> anonymous = pages("anonymous");
        assertEquals("rows without a player id count once by rank, score and name",
                1, anonymous.get(0).getJSONArray("rows").length());
        assertFalse(anonymous.get(0).getBoolean("last"));
        assertEquals(0, anonymous.get(1).getJSONArray("rows").length());
        assertTrue(anonymous.get(1).getBoolean("last"));
    }

    @Test
    public void failedReadsStillAnswer() throws Exception {
        // A missing board still answers: a self message without a self row, then error, and nearby
        // answers nearbyError, so each call gets a reply.
        StarLeaderboardBridge.load(9, "missing", 2, false);
        Host.idle();
        StarLeaderboardBridge.nearby(9, "missing", 2);
        Host.idle();
        List<String> kinds = new ArrayList<>();
        for (JSONObject message : received("Receive")) {
            kinds.add(message.getString("kind"));
            assertFalse(message.has("self"));
        }
        assertEquals(Arrays.asList("self", "error", "nearbyError"), kinds);
    }
}
