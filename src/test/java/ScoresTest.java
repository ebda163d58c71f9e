import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Methods run in name order. Each starts on the screen the previous one left, and d_ posts the 40
 * that e_ then checks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 1; i <= 9; i++) { // the best scores the stand-in knows: 40 ranks 10th
            // s1 gets 79000, down to s9 with 71000.
            server("getRankTruck.php?id=s" + i + "&score=" + (80000 - i * 1000));
        }
        canvas = Emulator.start("ANALYTICS=0");
        Emulator.toMenu(canvas, false);
        canvas.hintsEnabled = false; // no hints in the way
    }

    static String server(String request) throws Exception {
        return Emulator.get("http://games.studio.example/highscores/" + request);
    }

    /**
     * Every choice starts from the main menu, state 2, after a short pause.
     */
    private static void menuItem(int x, int y, int state) throws Exception {
        Emulator.waitFor("the main menu", () -> canvas.gameState == 2);
        Thread.sleep(100);
        Emulator.choose(canvas, x, y, state);
    }

    private static void back() throws Exception {
        Emulator.tap(canvas, 220, 20); // the top-right button
    }

    /** Plays a round that ends with the given number of rows passed. */
    private static void roundEndingWith(int rows) throws Exception {
        menuItem(60, 100, 3);
        Thread.sleep(200);
        canvas.gameWorld.passedTotal = rows;
        canvas.gameWorld.score = rows;
        canvas.world.firstY = -300;
        canvas.world.secondY = -300;
        Emulator.waitFor("a new record", () -> canvas.gameState == 14);
        Emulator.tap(canvas, 120, 250); // tap to continue
        Emulator.waitFor("post the score?", () -> canvas.gameState == 18);
    }

    @Test
    public void a_theGlobalScoresComePageByPageFromTheServer() throws Exception {
        menuItem(180, 60, 5);
        Emulator.tap(canvas, 120, 320); // Local / Global
        Emulator.waitFor("the first page", () -> canvas.scoreMode == GameCanvas.GAME_SCORE_ONLINE && canvas.blinkOn);
        assertEquals("s1", canvas.globalNames[0]);
        assertEquals("79000", canvas.globalScores[0]);
        assertEquals("s5", canvas.globalNames[4]);
        assertTrue(canvas.totalScores >= 7);
        // With n scores, the next page starts at rank 6, or at n - 5 when n < 10. For example, 7
        // scores give page 2.
        Emulator.tap(canvas, canvas.colScoreX + 10, 335); // next page: rank 6 on, or the last five
        int next = Math.min(5, canvas.totalScores - 5);
        String page = server("getdashScores.php?page=" + next);
        Emulator.waitFor("the second page", () -> canvas.currentPage == next && canvas.blinkOn);
        // Replies are '~'-separated, and field 1 is the page's first name.
        assertEquals(page.split("~")[1], canvas.globalNames[0]);
    }

    @Test
    public void b_aFailedLoadShowsTheConnectionFailure() throws Exception {
        // Relies on a_ having left the scores screen, state 5.
        assertEquals(5, canvas.gameState);
        // A host that cannot be reached makes the request fail; state 20 shows the failure.
        canvas.sendRequest("http://unreachable.example/highscores/getdashScores.php?page=0", null);
        Emulator.waitFor("the connection failure", () -> canvas.gameState == 20);
        back();
        Emulator.waitFor("the main menu", () -> canvas.gameState == 2);
    }

    @Test
    public void d_postingFetchesAndShowsTheRank() throws Exception {
        roundEndingWith(4);
        Emulator.tap(canvas, 120, 200); // Yes: post it
        Emulator.waitFor("updating scores", () -> canvas.gameState == 19);
        Emulator.waitFor("the scores", () -> canvas.gameState == 5);
        assertTrue(canvas.rankVisible);
        // The number before '~' in the server's reply must match the rank the game shows.
        String rank = server("getRankTruck.php?id=" + MainCanvas.getUserId() + "&score=40");
        assertEquals(Integer.parseInt(rank.substring(0, rank.indexOf('~'))), canvas.myRank);
        assertEquals(40, canvas.highScores[0]);
        Emulator.tap(canvas, 120, 320); // Global: the page with the own rank
        Emulator.waitFor("the rank's page", () -> canvas.scoreMode == GameCanvas.GAME_SCORE_ONLINE && canvas.blinkOn);
        assertTrue(canvas.rankVisible);
        // Nine seeded scores above 40 make it 10th, and rank 10 lies on the page starting at 5,
        // ranks 6 to 10.
        assertEquals(10, canvas.myRank);
        assertEquals("the rank's row is on the page", 5, canvas.currentPage);
        back();
    }

    @Test
    public void e_resettingTheScoresAsksFirst() throws Exception {
        Emulator.waitFor("the main menu", () -> canvas.gameState == 2);
        menuItem(50, 230, 4); // Options
        Thread.sleep(100);
        Emulator.tap(canvas, 170, 200); // reset scores
        Emulator.waitFor("reset scores?", () -> canvas.gameState == 17);
        Emulator.tap(canvas, 120, 250); // No
        Emulator.waitFor("the options", () -> canvas.gameState == 4);
        assertEquals(40, canvas.highScores[0]);
        Thread.sleep(100);
        Emulator.tap(canvas, 170, 200);
        Emulator.waitFor("reset scores?", () -> canvas.gameState == 17);
        Emulator.tap(canvas, 120, 200); // Yes
        Emulator.waitFor("the scores", () -> canvas.gameState == 5);
        assertEquals(0, canvas.highScores[0]);
        assertEquals("XXXX", canvas.highNames[0]);
        // The record store holds zeros after the reset, so syncRecord must bring back 0.
        canvas.highScores[0] = 1; // what is on the phone decides
        canvas.syncRecord(98, 100);
        assertEquals(0, canvas.highScores[0]);
    }

    /** The reply as the fetcher hands it on. */
    private static void reply(String text) {
        // bytesRead matches the text handed over. The fetcher is cleared afterwards so no later
        // reply sees it.
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.bytesRead = text.length();
        canvas.currentFetcher = fetcher;
        canvas.onHttpResponse(200, text.getBytes());
        canvas.currentFetcher = null;
    }

    @Test
    public void f_repliesAreParsedAndBadOnesFallBack() throws Exception {
        back();
        Emulator.waitFor("the main menu", () -> canvas.gameState == 2);
        menuItem(180, 160, 6); // Info: nothing loads here
        // The flag set before each reply decides how it is parsed: rankFetched a rank and name,
        // online mode a page, fetchingScores the scores to beat.
        synchronized (canvas) {
            canvas.rankFetched = true;
            reply("4~Bob");
            assertEquals(4, canvas.myRank);
            assertEquals("Bob", canvas.playerName);
            assertTrue(canvas.rankVisible);
            canvas.rankFetched = false;

            canvas.scoreMode = GameCanvas.GAME_SCORE_ONLINE;
            // Page format: total~name~score~..., here 12 in all, then a with 10 and b with 9.
            reply("12~a~10~b~9~");
            assertEquals(12, canvas.totalScores);
            assertEquals("b", canvas.globalNames[1]);
            assertEquals("9", canvas.globalScores[1]);
            canvas.scoreMode = GameCanvas.GAME_SCORE_OFFLINE;

            canvas.fetchingScores = true;
            canvas.currentScore = 15;
            // With currentScore 15 and scores 10, 20, 30, index 1 (20) is the next one above.
            // maxRows is the leading count less one: 3 gives 2, and 50 gives 49.
            reply("3~a~10~b~20~c~30~");
            assertEquals(20, canvas.stepScores[1]);
            assertEquals(1, canvas.stepIndex); // the next score above 15
            assertEquals(2, canvas.maxRows);
            assertTrue(canvas.noRowsFound);
            assertFalse(canvas.offlineFallback);

            canvas.fetchingScores = true;
            reply("50~"); // a page past the last row
            assertEquals(49, canvas.maxRows);

            canvas.fetchingScores = true;
            // A '-' reply switches to the offline fallback, keeps maxRows, and still sets a
            // threshold above the current score.
            reply("-~No rows found");
            assertTrue(canvas.offlineFallback);
            assertEquals(49, canvas.maxRows);
            assertTrue(canvas.nextScoreThreshold > canvas.currentScore);
        }
    }

    @Test
    public void z_theLocalScoresSurviveARestart() throws Exception {
        canvas.highNames[0] = "Zed";
        canvas.highScores[0] = 90;
        canvas.syncRecord(99, 100);
        // syncRecord stored the table; a fresh canvas on the same MIDlet must read it back once
        // shown.
        GameCanvas restarted = new GameCanvas(canvas.midlet);
        restarted.showNotify();
        assertEquals("Zed", restarted.highNames[0]);
        assertEquals(90, restarted.highScores[0]);
    }
}
