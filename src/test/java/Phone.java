import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the MIDlet Cube headless in MicroEmulator, in this JVM, and drives it the way the phone
 * does: keys, soft-key commands, pause and resume.
 */
final class Phone {

    /** The links the MIDlet asked the phone to open, in order. */
    static final Vector urls = new Vector();

    private static final String COLOURS = "RGBY";
    private static final int[] RGB = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};

    private static MIDletAccess midlet;

    /** Starts the MIDlet once in this JVM and waits for its splash. */
    static void start() throws Exception {
        // The MIDlet lives for the whole JVM, across test classes; later calls reuse it.
        if (midlet != null) {
            return;
        }
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                // A link request reaches the test only as this message; the link is what follows
                // its first ": ".
                if (text.startsWith("MIDlet requests")) {
                    urls.addElement(text.substring(text.indexOf(": ") + 2));
                }
            }
        });
        // With the system class loader the MIDlet's classes are the ones the tests read, such as
        // Cube.configHashTable.
        Headless.main(new String[] {"--usesystemclassloader", "Cube"});
        midlet = MIDletBridge.getMIDletAccess();
        waitFor(() -> current() instanceof SplashCanvas);
    }

    /** Starts the MIDlet and skips its splash with a key that the menu ignores. */
    static void menu() throws Exception {
        start();
        key(Canvas.LEFT);
        waitFor(() -> current() instanceof MenuCanvas);
    }

    /** Moves the menu's highlight down to the entry. */
    static void select(int entry) throws Exception {
        // The highlight wraps, so any entry from 0 to 9 is reached; any other entry loops forever.
        while (getInt(current(), "selectedIndex") != entry) {
            key(Canvas.DOWN);
        }
    }

    /** Moves the menu's highlight down to the entry and picks it. */
    static void pick(int entry) throws Exception {
        select(entry);
        key(Canvas.FIRE);
    }

    static MIDletAccess midlet() {
        return midlet;
    }

    static DisplayAccess display() {
        return midlet.getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Presses and releases the key of a game action (Canvas.UP, FIRE, ...) on the current canvas,
     * and returns once the MIDlet has handled it.
     */
    static void key(int gameAction) throws Exception {
        int code = ((Canvas) current()).getKeyCode(gameAction);
        display().keyPressed(code);
        display().keyReleased(code);
        // A callSerially task runs after the events queued before it, so its running means the key
        // was handled; after ten seconds this returns without failing.
        final CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        handled.await(10, TimeUnit.SECONDS);
    }

    /** Picks the command the current screen keeps in the named field, as a soft key does. */
    static void command(String field) throws Exception {
        Displayable d = current();
        display().commandAction((Command) get(d, field), d);
    }

    /** The labels of the commands the current screen offers, sorted. */
    static String commands() throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(current());
        String[] labels = new String[commands.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = "[" + ((Command) commands.elementAt(i)).getLabel() + "]";
        }
        // Sorted, so the order the screen added its commands does not matter.
        Arrays.sort(labels);
        return String.join("", labels);
    }

    /** The colour the current screen shows at a point, as the phone paints it. */
    static int pixel(int x, int y) {
        // Row by row: (2, 1) on a screen 176 wide is index 178.
        return screen()[y * current().getWidth() + x];
    }

    /** Whether the current screen shows the colour anywhere from row top to row bottom. */
    static boolean shows(int colour, int top, int bottom) {
        int[] screen = screen();
        // From row top up to, but not including, row bottom.
        for (int i = top * current().getWidth(); i < bottom * current().getWidth(); i++) {
            if (screen[i] == colour) {
                return true;
            }
        }
        return false;
    }

    private static int[] screen() {
        int width = current().getWidth();
        int height = current().getHeight();
        // Each call paints the whole screen afresh into an off-screen image.
        Image image = Image.createImage(width, height);
        display().paint(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++) {
            // Drops the alpha byte so pixels compare with 0xRRGGBB values.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** A board from eight rows of six cells, top row first: R, G, B, Y, or '.' for none. */
    static BlockCell[] board(String rows) {
        // At least 48 cells must remain once spaces are gone, or charAt throws.
        String cells = rows.replace(" ", "");
        BlockCell[] board = new BlockCell[48];
        for (int i = 0; i < 48; i++) {
            // Any character other than R, G, B or Y gives an empty cell.
            int colour = COLOURS.indexOf(cells.charAt(i));
            if (colour >= 0) {
                board[i] = new BlockCell();
                board[i].color = RGB[colour];
            }
        }
        return board;
    }

    /** The rows of a board, written as board() reads them. */
    static String rows(BlockCell[] board) {
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < 48; i++) {
            if (i > 0 && i % 6 == 0) {
                rows.append(' ');
            }
            int colour = 0;
            // Each cell's colour must be one of the four in RGB; any other runs colour past the
            // table and throws.
            while (board[i] != null && RGB[colour] != board[i].color) {
                colour++;
            }
            rows.append(board[i] == null ? '.' : COLOURS.charAt(colour));
        }
        return rows.toString();
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static int getInt(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    static Object call(Object o, String name) throws Exception {
        // Only a method with no parameters, declared by the object's own class.
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    private static Field field(Object o, String name) throws Exception {
        // Only fields declared by the object's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits up to ten seconds for the condition to hold, and fails if it does not. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested before the deadline, so one that holds at the last poll still
        // passes.
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until no game thread runs. */
    static void waitGameStopped() throws Exception {
        waitFor(() -> gameThreads() == 0);
    }

    /** The number of game threads running. */
    static int gameThreads() {
        int count = 0;
        // Counts frames, not threads: each TetrisCanvas.run frame on any stack adds one.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("TetrisCanvas") && frame.getMethodName().equals("run")) {
                    count++;
                }
            }
        }
        return count;
    }
}
