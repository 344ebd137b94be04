/*
 * Draws a ten-item full-screen menu over a background image and reacts to keys. UP and DOWN move
 * selectedIndex with wraparound, and FIRE acts on the selected item: item 0 calls showGameCanvas
 * on the midlet, items 1 to 8 ask the device to open a fixed address through platformRequest, and
 * item 9 calls destroyApp, then builds configHashTable and passes it to a manager whose showAtEnd
 * is called. The constructor picks the font and row layout once from the screen width, and paint
 * reads them on each repaint. Every key except the exit path ends in a repaint.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MenuCanvas extends Canvas {

    private Image backgroundImage;
    private int selectedIndex = 0;
    private Cube midlet;  // MIDlet referansı
    private String[] menuItems = new String[10];  // Menü öğesi sayısı 10

    private final Font menuFont;
    private String currentItem;
    private int textX, textY;
    private int firstItemY;
    private int itemSpacing;

    /**
     * Public and static, so other classes can change it; item 8 opens whatever value it holds at
     * the moment FIRE is pressed.
     */
    public static String homeUrl = "http://game.sitekur.example"; 
    /**
     * Static, and replaced by a fresh table each time the exit item is chosen.
     */
    static Hashtable configHashTable;
 
    public MenuCanvas(Cube midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        
        try {
            // If loading fails, the IOException is swallowed and backgroundImage stays null.
            backgroundImage = Image.createImage("/menubg.png");
        } catch (IOException e) {}  // Boş catch

        menuItems[0] = "Oyunu Başlat";
        menuItems[1] = "Daha Fazla Bedava Uygulama";
        menuItems[2] = "Chat - Sohbet";
        menuItems[3] = "Muzik - Eğlence";
        menuItems[4] = "+18";
        menuItems[5] = "Dostnet Arkadaşlık";
        menuItems[6] = "Sitekur Bedava Wap Sitesi";
        menuItems[7] = "Fotopuan Resim Oylama";
        menuItems[8] = "Daha Fazla";
        menuItems[9] = "Çıkış";

        // A width of 240 separates the two layouts: narrower screens get a small font, a base of 5
        // and 18 pixels per row, and wider ones get a medium font, 15 and 25.
        int screenWidth = getWidth();
        if (screenWidth < 240) {
            menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            textX = 7;
            firstItemY = 5;
            itemSpacing = 18;
        } else {
            menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            textX = 7;
            firstItemY = 15;
            itemSpacing = 25;
        }
    }

    protected final void paint(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        g.setColor(0xFFFFFF);
        g.setFont(menuFont);

        for (int i = 0; i < menuItems.length; i++) {
            // The selected item is drawn red and the rest white, so the white set before the loop
            // is replaced on the first pass.
            if (i == selectedIndex) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFFFF);
            }
            currentItem = menuItems[i];
            // Rows start one spacing below the base: on a narrow screen item 0 sits at 5+1*18=23
            // and item 9 at 5+10*18=185, while on a wide screen they sit at 40 and 265.
            textY = firstItemY + (i + 1) * itemSpacing;
            g.drawString(currentItem, textX, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void keyPressed(int keyCode) {
        // getGameAction maps device-specific key codes to abstract actions, so UP, DOWN and FIRE
        // match whatever keys the device assigns to them.
        switch (getGameAction(keyCode)) {
            case UP:
                selectedIndex--;
                // Pressing UP on the first item wraps to the last, index 9.
                if (selectedIndex < 0) {
                    selectedIndex = menuItems.length - 1;
                }
                break;
            case DOWN:
                selectedIndex++;
                // Pressing DOWN on the last item wraps back to index 0.
                if (selectedIndex > menuItems.length - 1) {
                    selectedIndex = 0;
                }
                break;
            case FIRE:
                switch (selectedIndex) {
                    case 0:
                        midlet.showGameCanvas();  // Oyunu başlat
                        break;
                    case 1:
                        try {
                            // If the device cannot handle the request, ConnectionNotFoundException
                            // is ignored and the menu stays as it was.
                            midlet.platformRequest("http://more.sitekur.example");
                        } catch (ConnectionNotFoundException ex) {}
                        break;
                    case 2:
                        try {
                            midlet.platformRequest("http://chat.sitekur.example");
                        } catch (ConnectionNotFoundException ex) {}
                        break;
                    case 3:
                        try {
                            midlet.platformRequest("http://music.sitekur.example");
                        } catch (ConnectionNotFoundException ex) {}
                        break;
                    case 4:
                        try {
                            midlet.platformRequest("http://adult.sitekur.example");
                        } catch (ConnectionNotFoundException ex) {}
                        break;
                    case 5:
                        try {
                            midlet.platformRequest("http://dostnet.sitekur.example");
                        } catch (ConnectionNotFoundException ex) {}
                        break;
                    case 6:
                        try {
                            midlet.platformRequest("http://www.sitekur.example");
                        } catch (ConnectionNotFoundException ex) {}
                        break;
                    case 7:
                        try {
                            midlet.platformRequest("http://fotopuan.sitekur.example");
                        } catch (ConnectionNotFoundException ex) {}
                        break;
                    case 8:
                        try {
                            midlet.platformRequest(homeUrl);
                        } catch (ConnectionNotFoundException ex) {}
                        break;
                    case 9:
                        try {
                            // A MIDletStateChangeException is only printed, and the exit flow
                            // still goes on to build the table below.
                            midlet.destroyApp(true);
                        } catch (MIDletStateChangeException ex) {
                            ex.printStackTrace();
                        }
                        configHashTable = new Hashtable();
                            // Every value is stored as a String, including flags and numbers.
                            configHashTable.put("staticAdOnlyOnFailure", "false");
                            configHashTable.put("zoneId", "ZONE_ID");
                            configHashTable.put("viewMandatory", "true");
                            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                            configHashTable.put("staticAdPosition", "0");
                            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                            configHashTable.put("showAds", "true");

                        // The manager gets both the midlet and the table, and the early return
                        // skips the repaint at the end of keyPressed.
                        VservManager vservManager = new VservManager(midlet, configHashTable);
                        vservManager.showAtEnd();
                        return;
                }
                break;
        }
        repaint();
    }
}
