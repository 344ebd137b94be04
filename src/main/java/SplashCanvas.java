/*
 * Shows a splash image, shrunk to the screen width when it is wider, then switches to the menu
 * after a 3000 ms wait or on the first key press, whichever comes first. The constructor loads and
 * scales the image and starts threads that execute run. run waits on this canvas's monitor, while
 * keyPressed is synchronized on the same monitor. Both paths call finishSplash, whose finished
 * flag lets showMenuCanvas run at most once.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 3 saniye splash gösterir, tuşa basılınca hemen geçiş yapar.
 */
public final class SplashCanvas extends Canvas implements Runnable {

    private final Cube midlet;
    private Image splashImage;
    private volatile boolean finished = false;

    public SplashCanvas(Cube midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);

        try {
            splashImage = Image.createImage("/splash.png");
            int w = splashImage.getWidth();
            int h = splashImage.getHeight();
            int sw = w;
            int sh = h;
            if (w > getWidth()) {
                sw = getWidth();
                // Height keeps the aspect ratio: a 300x200 image on a 240-wide screen becomes 240
                // by 200*240/300=160.
                sh = (h * sw) / w;
            }
            if (sw != w || sh != h) {
                splashImage = scaleImage(splashImage, sw, sh);
            }
            Thread t = new Thread(this);
            t.start();
        } catch (IOException e) {
            // boş catch
        }
        new Thread(this).start();
    }

    public final void run() {
        synchronized (this) {
            try {
                // wait releases the monitor, so a synchronized keyPressed can run while the timer
                // is pending.
                this.wait(3000);
            } catch (InterruptedException ex) {
                // boş catch
            }
            finishSplash();
        }
    }

    public final void paint(Graphics g) {
        int cw = getWidth();
        int ch = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, cw, ch);
        g.drawImage(splashImage, 0, 0, 0);
    }

    public final synchronized void keyPressed(int keyCode) {
        finishSplash();
    }

    /**
     * The finished flag makes the switch to the menu happen only once, whichever of the timer
     * or a key press comes first.
     */
    private void finishSplash() {
        if (!finished) {
            finished = true;
            midlet.showMenuCanvas(); // Menü göster
        }
    }

    private static Image scaleImage(Image src, int targetW, int targetH) {
        // getRGB copies the whole source into a row-major ARGB array whose scanlength equals the
        // source width.
        int[] srcRgb = new int[src.getWidth() * src.getHeight()];
        src.getRGB(srcRgb, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        int[] dstRgb = new int[targetW * targetH];
        for (int y = 0; y < targetH; y++) {
            int yOffset = y * targetW;
            // Nearest-neighbour sampling: the source row is y*srcH/targetH with integer division,
            // pre-multiplied by the source width to give that row's start offset.
            int srcY = (y * src.getHeight() / targetH) * src.getWidth();
            for (int x = 0; x < targetW; x++) {
                // Source column is x*srcW/targetW; when 300 pixels shrink to 240, target x=4 reads
                // source x=5.
                dstRgb[yOffset + x] = srcRgb[srcY + (x * src.getWidth() / targetW)];
            }
        }
        // Passing true keeps the alpha channel, so transparent pixels stay transparent.
        return Image.createRGBImage(dstRgb, targetW, targetH, true);
    }
}
