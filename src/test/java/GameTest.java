import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

    private static final int YELLOW = 0xFFFF00;
    private static final int WHITE = 0xFFFFFF;
    /** The grey shadow behind the "Durdur" and "Kaybettin" messages. */
    private static final int SHADOW = 0xBBBBBB;

    private static TetrisCanvas game;

    @BeforeClass
    public static void showGame() throws Exception {
        Phone.menu();
        Phone.pick(0);
        Phone.waitFor(() -> Phone.current() instanceof TetrisCanvas);
        game = (TetrisCanvas) Phone.current();
    }

    /** Each test begins on the game start screen with no game running. */
    @Before
    public void showGameStartScreen() throws Exception {
        // State 2 is play and state 0 the start screen.
        if (Phone.getInt(game, "state") == 2) {
            Phone.command("quitCommand");
        }
        Phone.waitFor(() -> Phone.getInt(game, "state") == 0);
        // A game thread still running would move the board under the next test.
        Phone.waitGameStopped();
    }

    @Test
    public void baslaShowsItsMessageThenPlays() throws Exception {
        assertEquals("[Başla][Daha Fazlası][Çıkış]", Phone.commands());
        Phone.command("startCommand");
        long started = System.currentTimeMillis();
        // State 1 holds the message while no command is offered.
        assertEquals(1, Phone.getInt(game, "state"));
        Phone.waitFor(() -> Phone.commands().equals(""));
        Phone.waitFor(() -> Phone.getInt(game, "state") == 2);
        assertTrue(System.currentTimeMillis() - started > 1400);
        assertEquals("[Durdur][Çıkış]", Phone.commands());
    }

    @Test
    public void aPairSpawnsFallsAndAnswersTheGameKeys() throws Exception {
        play();
        // Cell 2 is row 0, column 2; a pair shows there once it spawns.
        Phone.waitFor(() -> board()[2] != null);
        BlockCell[] next = (BlockCell[]) Phone.get(game, "nextPiece");
        // The preview stands right of the board, which ends at x = 3 + 6 × 12 = 75, one font line
        // below the board's top.
        assertEquals(next[0].color, Phone.pixel(84 + 6, top() + Font.getDefaultFont().getHeight() + 6));
        int colour = board()[2].color;
        assertEquals(colour, shownAt(2));
        // The pair falls by itself, and the next pair spawns after it.
        Phone.waitFor(() -> board()[8] != null);
        assertEquals(colour, board()[8].color);

        // Pivot R at cell 8 (row 1, column 2), and rotation 1 puts Y to its right; a fall delay of
        // 1000 keeps it still while keys are tried.
        lay("...... ..RY.. ...... ...... ...... ...... ...... ......", 8, 1, 0);
        Phone.key(Canvas.RIGHT);
        assertEquals("...... ...RY. ......", rows(3));
        Phone.key(Canvas.LEFT);
        // UP and FIRE each turn the pair a quarter turn clockwise about R: right, below, left,
        // above.
        Phone.key(Canvas.UP);
        assertEquals("...... ..R... ..Y...", rows(3));
        Phone.key(Canvas.FIRE);
        assertEquals("...... .YR... ......", rows(3));
        Phone.key(Canvas.UP);
        assertEquals("..Y... ..R... ......", rows(3));
        Phone.key(Canvas.FIRE);
        // FIRE turns Y back to the right, and DOWN moves the pair one row.
        Phone.key(Canvas.DOWN);
        assertEquals("...... ...... ..RY..", rows(3));
    }

    @Test
    public void thePairStopsAtTheWallsAndAtOtherCells() throws Exception {
        play();
        String rows = "...... ...... ...... ...... ...... R..... BG.... ......";
        // Pivot B at 36 with R above it; the wall stops LEFT, and the green at 37 stops RIGHT and
        // the turn to the right.
        lay(rows, 36, 0, 0);
        Phone.key(Canvas.LEFT);
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.UP);
        assertEquals(rows, Phone.rows(board()));
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        assertEquals("...... ...... ...... ...... ...... ...... RG.... B.....", Phone.rows(board()));

        rows = "...... ...... ...... ...... ...... ...... ...... ...GBR";
        // Pivot B at 46 with R to its right; the wall stops RIGHT, the green stops LEFT, and the
        // floor stops DOWN and the turn below.
        lay(rows, 46, 1, 0);
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.LEFT);
        Phone.key(Canvas.UP);
        Phone.key(Canvas.DOWN);
        assertEquals(rows, Phone.rows(board()));

        rows = "RB.... ...... ...... ...... ...... ...... ...... ......";
        // Rotation 3 puts R left of pivot B at cell 1; the wall stops LEFT, and the turn to above
        // would leave the board.
        lay(rows, 1, 3, 0);
        Phone.key(Canvas.LEFT);
        Phone.key(Canvas.UP);
        assertEquals(rows, Phone.rows(board()));
    }

    @Test
    public void landingSettlesJoinsAndClearsGroupsScoringEachChainStep() throws Exception {
        play();
        // Half of the pair lands over a gap and falls into it; three yellows do not clear, but
        // are drawn joined.
        lay("...... ...... ...... ...... ...... ...... YY.... Y.....", 36, 1, 999);
        // A new pair shows in row 0 only after the landing is done; substring(7) skips that row.
        Phone.waitFor(() -> !Phone.rows(board()).startsWith("......"));
        assertEquals("...... ...... ...... ...... ...... Y..... YY....", Phone.rows(board()).substring(7));
        // x = 15 is where columns 0 and 1 of row 7 meet, yellow only when no border is drawn
        // between the two yellows.
        assertEquals(YELLOW, Phone.pixel(15, top() + 7 * 12 + 6));

        // Five yellows, joined when a vertical pair meets another across the landed pair, clear
        // for 100 + 100; the green then falls into a row of four greens: 100, times chain step 2.
        Phone.set(game, "score", Long.valueOf(0));
        // The pair lands at 40 and 41, making row 6 YYY over the yellows at 45 and 47; the green
        // at 33 then falls to 45.
        lay("...... ...... ...... ...... ...... ...G.. ...YYY GGGYBY", 40, 1, 999);
        Phone.waitFor(() -> !Phone.rows(board()).startsWith("......"));
        // 200 + 2 × 100 = 400.
        assertEquals(400, Phone.getInt(game, "score"));
        assertEquals("...... ...... ...... ...... ...... ...... ....B.", Phone.rows(board()).substring(7));
    }

    @Test
    public void collapseDropsEveryStackInOrder() throws Exception {
        play();
        pause();
        Phone.set(game, "board", Phone.board("...... ...... .....Y Y..... .....R B..... G..... ......"));
        // Each column's cells drop to the floor in the order they stood; cells move on this board,
        // and the call gives true.
        assertEquals(Boolean.TRUE, Phone.call(game, "collapseColumns"));
        assertEquals("...... ...... ...... ...... ...... Y..... B....Y G....R", Phone.rows(board()));
    }

    @Test
    public void everyFifthPieceFallsFasterDownToTwoTicks() throws Exception {
        play();
        // A spawn at count 3 leaves the delay at 3; the fifth piece lowers it to 2 and resets the
        // count; at 2 it goes no lower.
        spawnWith(3, 3);
        assertEquals(3, Phone.getInt(game, "fallDelay"));
        spawnWith(4, 3);
        assertEquals(2, Phone.getInt(game, "fallDelay"));
        assertEquals(0, Phone.getInt(game, "pieceCount"));
        spawnWith(4, 2);
        assertEquals(2, Phone.getInt(game, "fallDelay"));
    }

    @Test
    public void aTakenSpawnCellEndsTheGameAndKeepsTheBestScore() throws Exception {
        play();
        pause();
        // Column 3 is full up to row 0, so a cell where pairs spawn is taken.
        Phone.set(game, "board", Phone.board("...G.. ...G.. ...G.. ...G.. ...G.. ...G.. ...G.. ...G.."));
        Phone.set(game, "spawnPending", Boolean.TRUE);
        Phone.set(game, "score", Long.valueOf(700));
        resume();
        // State 5 holds the lost message, over its shadow, before the start screen returns.
        Phone.waitFor(() -> Phone.getInt(game, "state") == 5);
        long lost = System.currentTimeMillis();
        assertEquals(700, Phone.getInt(game, "bestScore"));
        assertTrue(Phone.shows(SHADOW, 0, game.getHeight()));
        Phone.waitFor(() -> Phone.getInt(game, "state") == 0);
        assertTrue(System.currentTimeMillis() - lost > 4500);
        assertEquals("[Başla][Daha Fazlası][Çıkış]", Phone.commands());
    }

    @Test
    public void durdurHidesThePiecesAndDevamEtResumes() throws Exception {
        play();
        Phone.waitFor(() -> board()[2] != null);
        pause();
        assertEquals("[Devam Et][Çıkış]", Phone.commands());
        int cursor = Phone.getInt(game, "cursor");
        // While paused the pair's cell is drawn white, hiding its colour.
        assertEquals(WHITE, shownAt(cursor));
        assertTrue(Phone.shows(SHADOW, 0, game.getHeight()));
        Thread.sleep(1500);
        // No tick runs while paused, so the pair has not moved.
        assertEquals(cursor, Phone.getInt(game, "cursor"));

        // Nine ticks go by before it falls again.
        Phone.set(game, "fallTicks", Integer.valueOf(0));
        resume();
        assertEquals("[Durdur][Çıkış]", Phone.commands());
        assertEquals(board()[cursor].color, shownAt(cursor));
        Phone.waitFor(() -> Phone.getInt(game, "cursor") != cursor);

        // Durdur and Devam Et while a landed pair is still being cleared: one game plays on.
        landOnASquare();
        Phone.command("pauseCommand");
        resume();
        Phone.waitFor(() -> board()[2] != null);
        assertEquals(1, Phone.gameThreads());
    }

    @Test
    public void quitDuringPlayKeepsTheBestScore() throws Exception {
        play();
        Phone.set(game, "score", Long.valueOf(300));
        Phone.command("quitCommand");
        assertEquals(0, Phone.getInt(game, "state"));
        assertEquals(300, Phone.getInt(game, "bestScore"));
        assertEquals("[Başla][Daha Fazlası][Çıkış]", Phone.commands());

        // Called directly to reach the start screen, with no game thread running, before the next
        // play.
        showGameStartScreen();
        play();
        Phone.set(game, "score", Long.valueOf(200));
        Phone.command("quitCommand");
        assertEquals(300, Phone.getInt(game, "bestScore"));

        // Çıkış and Başla while a landed pair is still being cleared: one game plays.
        play();
        landOnASquare();
        Phone.command("quitCommand");
        play();
        assertEquals(1, Phone.gameThreads());
    }

    @Test
    public void phonePauseDuringPlayOffersDevamEtBackOnTheGameScreen() throws Exception {
        play();
        // As the phone does when it takes the screen away: the game is marked paused and its
        // thread stops.
        Phone.midlet().pauseApp();
        assertEquals(Boolean.TRUE, Phone.get(game, "paused"));
        Phone.waitGameStopped();
        Phone.midlet().startApp();
        Phone.waitFor(() -> Phone.current() instanceof SplashCanvas);
        Phone.menu();
        Phone.pick(0);
        // The same game shows again, still paused.
        Phone.waitFor(() -> Phone.current() == game);
        assertEquals("[Devam Et][Çıkış]", Phone.commands());
        resume();
        assertEquals(Boolean.FALSE, Phone.get(game, "paused"));
    }

    /** Starts a new game and waits until it is played. */
    private static void play() throws Exception {
        Phone.command("startCommand");
        Phone.waitFor(() -> Phone.getInt(game, "state") == 2);
    }

    private static void pause() throws Exception {
        Phone.command("pauseCommand");
        Phone.waitGameStopped();
    }

    private static void resume() throws Exception {
        Phone.command("resumeCommand");
    }

    /**
     * Pauses the game, lays out its board with the falling pair's pivot at cursor, and plays on;
     * the pair falls after fallTicks more ticks of a thousand.
     */
    private static void lay(String rows, int cursor, int rotation, int fallTicks) throws Exception {
        // Pausing first stops the game thread, so it cannot act on half-set fields.
        pause();
        Phone.set(game, "board", Phone.board(rows));
        Phone.set(game, "cursor", Integer.valueOf(cursor));
        Phone.set(game, "rotation", Short.valueOf((short) rotation));
        Phone.set(game, "fallDelay", Integer.valueOf(1000));
        // With 999 of 1000 ticks gone, the pair falls on the next tick.
        Phone.set(game, "fallTicks", Integer.valueOf(fallTicks));
        // No pair spawns over the laid board, and keys act at once.
        Phone.set(game, "spawnPending", Boolean.FALSE);
        Phone.set(game, "inputEnabled", Boolean.TRUE);
        resume();
    }

    /** Lays a pair on a square of its colour, and waits until the game begins to clear it. */
    private static void landOnASquare() throws Exception {
        // The pair at 36 and 37 lands on the reds at 42 and 43, making a square of four.
        lay("...... ...... ...... ...... ...... ...... RR.... RR....", 36, 1, 999);
        // Input goes off once the pair has landed and its clearing begins.
        Phone.waitFor(() -> !((Boolean) Phone.get(game, "inputEnabled")).booleanValue());
    }

    /** Lets the next pair spawn on an empty board after pieceCount pieces at fallDelay ticks. */
    private static void spawnWith(int pieceCount, int fallDelay) throws Exception {
        pause();
        Phone.set(game, "board", new BlockCell[48]);
        Phone.set(game, "pieceCount", Integer.valueOf(pieceCount));
        Phone.set(game, "fallDelay", Integer.valueOf(fallDelay));
        Phone.set(game, "spawnPending", Boolean.TRUE);
        resume();
        Phone.waitFor(() -> !((Boolean) Phone.get(game, "spawnPending")).booleanValue());
    }

    private static BlockCell[] board() throws Exception {
        return (BlockCell[]) Phone.get(game, "board");
    }

    /** The first rows of the board. */
    private static String rows(int count) throws Exception {
        // Each row is six cells and a space; three rows are 3 × 7 − 1 = 20 characters, without the
        // last space.
        return Phone.rows(board()).substring(0, count * 7 - 1);
    }

    /** The colour shown in the middle of a board cell. */
    private static int shownAt(int cell) {
        // Cells are 12 pixels square from x = 3; cell 8 has its middle at (33, top() + 18).
        return Phone.pixel(12 * (cell % 6) + 3 + 6, 12 * (cell / 6) + top() + 6);
    }

    /** The y of the board's top row: the well stands on the bottom of the screen. */
    private static int top() {
        // Eight rows of 12 pixels make 96, with 3 pixels left below.
        return game.getHeight() - 96 - 3;
    }
}
