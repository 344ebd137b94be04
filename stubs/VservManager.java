import java.util.Hashtable;

/**
 * Stand-in for the Vserv ad SDK's VservManager, which cannot be had here. It shows no ad and
 * fetches nothing: the start ads count as done at once, and the end ad ends the MIDlet.
 */
public class VservManager {

    /**
     * False until the ads at start are done; Cube.startApp then goes straight to the main app.
     */
    static boolean startMainApp = false;

    private Cube midlet;

    public VservManager(Cube midlet, Hashtable config) {
        this.midlet = midlet;
    }

    /**
     * The start ads are done, so control goes back to the MIDlet's startApp.
     */
    public void showAtStart() {
        startMainApp = true;
        midlet.startApp();
    }

    /**
     * After the end ad the application ends.
     */
    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
