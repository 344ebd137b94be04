import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Cube extends MIDlet {

	private TetrisCanvas gameCanvas;
	private MenuCanvas menuCanvas;
	static Hashtable configHashTable;
	static boolean isStartInstanceRunning = false;

	protected void startMainApp() {
		SplashCanvas sc = new SplashCanvas(this);
		Display.getDisplay(this).setCurrent(sc);
	}

	final void showMenuCanvas() {
		menuCanvas = new MenuCanvas(this);
		Display.getDisplay(this).setCurrent(menuCanvas);
	}

	final void showGameCanvas() {
		// The game canvas is created once and reused, so returning to the menu keeps its state.
		if (gameCanvas == null)
			gameCanvas = new TetrisCanvas(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
		gameCanvas.handleStateChange();
	}

	protected void pauseMainApp() {
		// The game canvas does not exist until the menu has been shown
		if (gameCanvas != null)
			gameCanvas.pauseGame();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {

	}

	/**
	 * Shows the existing menuCanvas; it stays null until showMenuCanvas has run.
	 */
	final void resumeMenuCanvas() {
		Display.getDisplay(this).setCurrent(menuCanvas);
	}

	@Override
	protected void pauseApp() {
		// Before the main app has started there is no game to pause, so pausing is ignored while
		// ads are showing.
		if (!VservManager.startMainApp) {
			return;
		}
		pauseMainApp();

	}

	public void constructorMainApp() {

	}

	// Starts the main app once the ads are done; otherwise configures VservManager
	// and shows the ads at startup.
	protected void startApp() {
		// Once VservManager.startMainApp is set, every startApp call (including resumes after
		// pause) goes straight to the splash screen and skips ad setup.
		if (VservManager.startMainApp) {
			startMainApp();
			return;
		}

		// Guards against a second startApp call (e.g. after a pause before the ads finish)
		// building another VservManager and showing the start ads twice.
		if (isStartInstanceRunning) {
			return;
		}
		isStartInstanceRunning = true;
		
		configHashTable = new Hashtable();
		// Show the static ad only on failure
		
		configHashTable
				.put("staticAdOnlyOnFailure","false");

		//To put static ad template						
		configHashTable.put("staticAdTemplate","staticAd_start.txt");
		
		// Zone id which is given
		configHashTable.put("zoneId",
				"YOUR_ZONE_ID");
		// This is used for the view mandatory for the Ads 
		configHashTable.put("viewMandatory","true");
		// To put the postion for the static ads
		configHashTable.put("staticAdPosition", "0");
		// To add resource name for static ads
		configHashTable.put("staticAdResource",
				"Your_Resource_Name.Extention");
		// Supported screens separated by |
		configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
		// Enables showing the ads
		configHashTable.put("showAds","true");

		// Creates the ad manager with the configuration above
		VservManager manager = new VservManager(this, configHashTable);
		// This function will be used to show the ads before startup
		manager.showAtStart();

	}
    
}
