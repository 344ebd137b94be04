import javax.microedition.lcdui.Graphics;

/**
 * One 12x12 cell; a side joined to a same-coloured neighbour has no black border line drawn on it.
 */
final class BlockCell {
    int color = 0x00FFFFFF;
    boolean topJoined = false;
    boolean leftJoined = false;
    boolean bottomJoined = false;
    boolean rightJoined = false;
    
    final void draw(Graphics g, final int x, final int y) {
        /*faceli doldur*/
        g.setColor(color);
        g.fillRect(x, y, 12, 12);
        /*cizgilerin rengini siyah yap*/
        g.setColor(0x00000000);
        if(!topJoined) {
            g.drawLine(x, y, x+12, y);
        } else if(leftJoined) {
            g.drawLine(x,y,x,y);
        }
        if(!rightJoined) {
            g.drawLine(x+12, y, x+12, y+12);
        }
        if(!bottomJoined) {
            g.drawLine(x, y+12, x+12, y+12);
        }
        if(!leftJoined) {
            g.drawLine(x, y, x, y+12);
        }
    }
    
}
