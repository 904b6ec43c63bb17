import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One item of a menu. What choosing it does is all in its fields, since layoutMenu copies only
 * those: kind is the event it hands the controller (a language item's 2), or -2 to choose the
 * menu's selected item, -3 to open screen order, -1 for nothing.
 */
public class Layer {
    public Label label;
    public int kind = -1;
    public int order = -1;
    // Space in px above the item.
    public int gap = 0;
    public boolean visible = true;
    public Container container;
    // Set by start: the row is padding px taller than its label, and the label sits indent px right.
    int padding = 0;
    private int indent = 0;

    public Layer() {
    }

    public Layer(final String text, final int font, final Container owner) {
        label = new Label(text, Font.STYLE_PLAIN, Graphics.LEFT | Graphics.TOP, font);
        container = owner;
    }

    public final void setText(final String text, final int font) {
        label = new Label(text, label.style, label.anchor, font);
    }

    /**
     * Starts the item's row: start(8, 0) makes it 8 px taller than the text, 4 above and 4 below.
     */
    public final void start(final int padding, final int indent) {
        this.padding = padding;
        this.indent = indent;
    }

    /**
     * Draws the label with its left edge at x in the row starting at y; the selected item also
     * gets the bobbing arrows.
     */
    public void paint(final Graphics g, final int x, final int y, final boolean selected) {
        label.drawAt(g, x + indent, y + (padding >> 1), 0, 0);
        if (selected) {
            GameController.drawSelectArrows(g, this, x, y, label.height + padding);
        }
    }

    // The menu holding this item has just been shown.
    public void onShown(final boolean restore) {
    }
}
