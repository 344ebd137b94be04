/*
 * Drives the MIDlet's main menu through Phone: moving the red highlight with wraparound, reusing
 * one game screen, link entries that ask the phone to open a link, and the More and Exit commands
 * on the game start screen. Each test begins on the menu: the setup starts the MIDlet only if it
 * is not yet running, leaves the game screen through its exit command, and clears the recorded
 * links so that each test counts only its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    private static final int RED = 0xFF0000;

    private MenuCanvas menu;

    @Before
    public void showMenu() throws Exception {
        if (Phone.midlet() == null) {
            Phone.menu();
        }
        if (Phone.current() instanceof TetrisCanvas) {
            Phone.command("exitCommand");
        }
        Phone.waitFor(() -> Phone.current() instanceof MenuCanvas);
        menu = (MenuCanvas) Phone.current();
        Phone.urls.clear();
    }

    @Test
    public void upAndDownMoveTheRedHighlightAndWrap() throws Exception {
        // select only presses DOWN until selectedIndex is 0, so entry 0's band, 5 + 18 = 23 to 41,
        // holds the red.
        Phone.select(0);
        // On a screen narrower than 240 pixels, entry i is drawn from y = 5 + 18 * (i + 1).
        assertTrue(Phone.shows(RED, 23, 41));
        // UP from entry 0 wraps to the last entry, 9, whose band runs from 5 + 18 * 10 = 185 to
        // 203.
        Phone.key(Canvas.UP);
        assertEquals(9, Phone.getInt(menu, "selectedIndex"));
        assertFalse(Phone.shows(RED, 23, 41));
        assertTrue(Phone.shows(RED, 185, 203));
        Phone.key(Canvas.UP);
        assertEquals(8, Phone.getInt(menu, "selectedIndex"));
        // From entry 8, one DOWN reaches 9 and the second wraps back to 0.
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.DOWN);
        assertEquals(0, Phone.getInt(menu, "selectedIndex"));
    }

    @Test
    public void startEntryShowsTheGameCreatedOnceWithItsState() throws Exception {
        Phone.pick(0);
        Phone.waitFor(() -> Phone.current() instanceof TetrisCanvas);
        Displayable game = Phone.current();
        // The changed best score survives leaving and coming back only if the menu shows the same
        // game object again instead of a new one.
        Phone.set(game, "bestScore", Long.valueOf(1234));
        Phone.command("exitCommand");
        Phone.waitFor(() -> Phone.current() == menu);
        // The highlight is still on entry 0, so FIRE picks the game entry again.
        Phone.key(Canvas.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof TetrisCanvas);
        assertSame(game, Phone.current());
        assertEquals(1234, Phone.getInt(game, "bestScore"));
    }

    @Test
    public void linkEntriesAskThePhoneToOpenThemAndTheMenuStays() throws Exception {
        Phone.pick(1);
        Phone.pick(7);
        Phone.pick(8);
        // The links come in through Phone's message listener, so the test waits for all three
        // before checking their order.
        Phone.waitFor(() -> Phone.urls.size() == 3);
        assertEquals("http://more.sitekur.example", Phone.urls.elementAt(0));
        assertEquals("http://fotopuan.sitekur.example", Phone.urls.elementAt(1));
        assertEquals(MenuCanvas.homeUrl, Phone.urls.elementAt(2));
        assertSame(menu, Phone.current());
    }

    @Test
    public void moreOnTheGameStartScreenOpensTheHomeLink() throws Exception {
        Phone.pick(0);
        Phone.waitFor(() -> Phone.current() instanceof TetrisCanvas);
        Phone.command("moreCommand");
        Phone.waitFor(() -> Phone.urls.size() == 1);
        assertEquals(MenuCanvas.homeUrl, Phone.urls.elementAt(0));
    }

    @Test
    public void exitOnTheGameStartScreenReturnsToTheMenu() throws Exception {
        Phone.pick(0);
        Phone.waitFor(() -> Phone.current() instanceof TetrisCanvas);
        assertEquals("[Başla][Daha Fazlası][Çıkış]", Phone.commands());
        Phone.command("exitCommand");
        Phone.waitFor(() -> Phone.current() == menu);
    }
}
