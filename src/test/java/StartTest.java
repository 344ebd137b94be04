/*
 * Checks how the MIDlet starts: with the ad manager counting the start ads as done at once, the
 * start-ad template is set and the splash shows. The splash is scaled to the screen's width at a
 * 240 by 320 ratio, and it gives way to the menu either after its timer or on a key. A timer that
 * ends later must not bring up a second menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheSplashOnceTheStartAdsAreDone() throws Exception {
        // Waits for the splash, and fails if it does not show.
        Phone.start();
        assertEquals("staticAd_start.txt", Cube.configHashTable.get("staticAdTemplate"));
    }

    @Test
    public void splashFitsTheScreenAndGivesWayToTheMenuOnce() throws Exception {
        Phone.menu();
        // Each return to the MIDlet shows the splash again.
        Phone.midlet().pauseApp();
        Phone.midlet().startApp();
        Phone.waitFor(() -> Phone.current() instanceof SplashCanvas);
        Image splash = (Image) Phone.get(Phone.current(), "splashImage");
        assertEquals(Phone.current().getWidth(), splash.getWidth());
        // On a 176-pixel-wide screen, the height is 320 * 176 / 240 = 234 in integer division.
        assertEquals(320 * splash.getWidth() / 240, splash.getHeight());
        long shown = System.currentTimeMillis();
        Phone.waitFor(() -> Phone.current() instanceof MenuCanvas);
        assertTrue(System.currentTimeMillis() - shown > 2500);

        Phone.midlet().pauseApp();
        Phone.midlet().startApp();
        Phone.waitFor(() -> Phone.current() instanceof SplashCanvas);
        shown = System.currentTimeMillis();
        // LEFT skips the splash at once, well before its timer ends.
        Phone.key(Canvas.LEFT);
        Phone.waitFor(() -> Phone.current() instanceof MenuCanvas);
        assertTrue(System.currentTimeMillis() - shown < 1000);
        // The splash's timer, when it ends, shows no second menu.
        Displayable menu = Phone.current();
        // This wait outlasts the more than 2500 ms the splash took by itself above, so its timer
        // has ended.
        Thread.sleep(3500);
        assertSame(menu, Phone.current());
    }
}
