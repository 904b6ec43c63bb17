import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of white text in MIDP's system font. style is the font style (Font.STYLE_BOLD), font
 * the font size (Font.SIZE_LARGE, or -1 for the default medium size), and anchor the Graphics
 * anchor that places the text in the box drawAt is given.
 */
public final class Label {
    final String text;
    private final Font face;
    public final int style;
    public final int anchor;
    public final int font;
    public final int width;
    public final int height;

    public Label(final String text, final int style, final int anchor, final int font) {
        this.text = text;
        this.style = style;
        this.anchor = anchor;
        this.font = font;
        face = Font.getFont(Font.FACE_SYSTEM, style, font == -1 ? Font.SIZE_MEDIUM : font);
        width = face.stringWidth(text);
        height = face.getHeight();
    }

    /**
     * Draws the text in the box at (x, y) of size w by h, placed by anchor: HCENTER in a box 240
     * wide puts a 100 px text at x + 70, and a box of 0 by 0 is just the point.
     */
    public final void drawAt(final Graphics g, int x, int y, final int w, final int h) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x += (w - width) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x += w - width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - height;
        }
        g.setFont(face);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
