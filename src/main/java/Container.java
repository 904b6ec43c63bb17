import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu screen: a title, items stacked down the middle and up to two soft keys. Up and down move
 * among the visible items, fire chooses the selected one, and each soft key acts by its kind.
 */
public final class Container extends Display {
    public static GameController controller = null;
    // The index of the selected item, -1 for none.
    public int selection = -1;
    private final Vector items = new Vector();
    private final Layer[] softKeys = new Layer[2];
    private Label title = null;
    // The y of the first item once layout has centred them; -1 starts them under the title.
    private int top = -1;

    /**
     * Reads screen id from screens.txt and has GameController.prepareMenu fill it for menu
     * id - 41. Each line is "screen what text kind order gap": what is title, item or soft, text
     * a text id, and for a soft key the last number is its slot.
     */
    public static Container messageScreen(final int id) {
        final Container container = new Container();
        final String[] lines = ImageAtlas.lines("/screens.txt");
        for (int i = 0; i < lines.length; ++i) {
            final String[] cells = ImageAtlas.split(lines[i], ' ');
            if (Integer.parseInt(cells[0]) != id) {
                continue;
            }
            final String text = ImageAtlas.text(Integer.parseInt(cells[2]));
            if (cells[1].equals("title")) {
                container.setTitle(text, -1);
                continue;
            }
            final int kind = Integer.parseInt(cells[3]);
            final int order = Integer.parseInt(cells[4]);
            final int last = Integer.parseInt(cells[5]);
            if (cells[1].equals("soft")) {
                container.addItem(last, text, kind, order, true);
                continue;
            }
            final Layer layer = new Layer(text, -1, container);
            layer.kind = kind;
            layer.order = order;
            layer.gap = last;
            container.add(layer);
        }
        GameController.prepareMenu(container, id - 41);
        return container;
    }

    public final void setTitle(final String text, final int font) {
        title = new Label(text, Font.STYLE_BOLD, Graphics.HCENTER | Graphics.TOP, font);
    }

    /**
     * Puts a soft key in slot 0 (left) or 1 (right); it acts like an item of the given kind.
     */
    public final void addItem(final int slot, final String text, final int kind, final int order, final boolean visible) {
        final Layer layer = new Layer();
        layer.label = new Label(text, Font.STYLE_PLAIN, (slot == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM, -1);
        layer.container = this;
        layer.kind = kind;
        layer.order = order;
        layer.visible = visible;
        softKeys[slot] = layer;
    }

    public final void add(final Layer layer) {
        items.addElement(layer);
    }

    public final void insert(final Layer layer, final int index) {
        items.insertElementAt(layer, index);
    }

    public final void remove(final int index) {
        items.removeElementAt(index);
    }

    public final Layer get(final int index) {
        return (Layer) items.elementAt(index);
    }

    public final int size() {
        return items.size();
    }

    public final void select(final int index) {
        selection = index;
    }

    // The value item index stands for: the event it hands the controller.
    public final int getValue(final int index) {
        return get(index).kind;
    }

    /**
     * Centres the visible items between the title and the soft keys, and moves a selection that
     * is missing or hidden to the first visible item.
     */
    public final void layout() {
        int total = 0;
        for (int i = 0; i < size(); ++i) {
            if (get(i).visible) {
                total += rowHeight(get(i));
            }
        }
        final int below = titleBottom();
        top = below + Math.max(0, (height - Font.getDefaultFont().getHeight() - below - total) >> 1);
        if (selection < 0 || !get(selection).visible) {
            selection = -1;
            move(1);
        }
    }

    public final void reset() {
        for (int i = 0; i < size(); ++i) {
            get(i).onShown(true);
        }
    }

    public final void update(final int deltaTime) {
    }

    public final void paint(final Graphics g) {
        g.setColor(7605760);
        g.fillRect(0, 0, width, height);
        GameController.drawOrbit(g);
        if (title != null) {
            title.drawAt(g, 0, 4, width, 0);
        }
        int y = top < 0 ? titleBottom() : top;
        for (int i = 0; i < size(); ++i) {
            final Layer layer = get(i);
            if (layer.visible) {
                layer.paint(g, (width - layer.label.width) >> 1, y + layer.gap, i == selection);
                y += rowHeight(layer);
            }
        }
        for (int slot = 0; slot < 2; ++slot) {
            if (softKeys[slot] != null && softKeys[slot].visible) {
                softKeys[slot].label.drawAt(g, 2, 0, width - 4, height - 2);
            }
        }
    }

    public final void onKey(final int key) {
        if (key == Canvas.UP || key == Canvas.DOWN) {
            move(key == Canvas.UP ? -1 : 1);
        }
        else if (key == Canvas.FIRE && selection >= 0) {
            act(get(selection));
        }
        else if (key == ScreenManager.SOFT_LEFT || key == ScreenManager.SOFT_RIGHT) {
            final Layer soft = softKeys[key == ScreenManager.SOFT_LEFT ? 0 : 1];
            if (soft != null && soft.visible) {
                act(soft);
            }
        }
    }

    private void act(final Layer layer) {
        if (layer.kind == -2 && selection >= 0) {
            act(get(selection));
        }
        else if (layer.kind == -3) {
            ScreenManager.show(messageScreen(layer.order), true);
        }
        else if (layer.kind >= 0) {
            Container.controller.onEvent(layer.kind, layer);
        }
    }

    /**
     * Steps the selection to the next visible item, wrapping at the ends; from no selection, down
     * goes to the first item and up to the last. Hidden items are stepped over.
     */
    private void move(final int step) {
        final int n = size();
        int i = selection >= 0 ? selection : (step > 0 ? -1 : n);
        for (int tries = 0; tries < n; ++tries) {
            i = (i + step + n) % n;
            if (get(i).visible) {
                selection = i;
                return;
            }
        }
    }

    private int titleBottom() {
        return title == null ? 4 : title.height + 12;
    }

    private static int rowHeight(final Layer layer) {
        return layer.gap + layer.label.height + layer.padding;
    }
}
