import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {

    @Test
    public void exitEntryShowsTheEndAdAndEndsTheMidlet() throws Exception {
        Phone.menu();
        // Entry 9 is the last of the ten entries, the one UP wraps to from entry 0.
        Phone.select(9);
        // Pressed without waiting for the MIDlet, which ends and handles no more events.
        Phone.display().keyPressed(((Canvas) Phone.current()).getKeyCode(Canvas.FIRE));
        // The launcher becomes current once the MIDlet has ended.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertEquals("staticAd_end.txt", MenuCanvas.configHashTable.get("staticAdTemplate"));
    }
}
