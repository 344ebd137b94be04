import javax.microedition.lcdui.Graphics;

/**
 * One 12x12 cell; a blocked side has no black border line drawn on it.
 */
final class BlockCell {
    int color = 0x00FFFFFF;
    boolean topBlocked = false;
    boolean leftBlocked = false;
    boolean bottomBlocked = false;
    boolean rightBlocked = false;
    
    final void draw(Graphics gg2, final int x, final int y) {
        /*faceli doldur*/
        gg2.setColor(color);
        gg2.fillRect(x, y, 12, 12);
        /*cizgilerin rengini siyah yap*/
        gg2.setColor(0x00000000);
        if(!topBlocked) {
            gg2.drawLine(x, y, x+12, y);
        } else if(leftBlocked) {
            gg2.drawLine(x,y,x,y);
        }
        if(!rightBlocked) {
            gg2.drawLine(x+12, y, x+12, y+12);
        }
        if(!bottomBlocked) {
            gg2.drawLine(x, y+12, x+12, y+12);
        }
        if(!leftBlocked) {
            gg2.drawLine(x, y, x, y+12);
        }
    }
    
}
