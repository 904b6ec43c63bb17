/*
 * Draws a vertically centred stack: an optional icon, an optional label and, in indeterminate
 * mode, a bar with a marker that sweeps back and forth. update advances the elapsed time,
 * recomputes value for the sweep and can call ScreenManager.dispatch once a time limit passes.
 * paint reads value to place the marker. The background, icon and label are painted only while
 * needsRedraw is set, which is after construction or reset, but the bar is repainted on every
 * call.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressIndicator extends Display {
    private int range;
    private int value;
    private boolean indeterminate;
    private int direction;          // 1 forward, -1 reverse; 0 draws a plain fill bar
    public int targetId;
    public boolean notifyEnabled;
    private Label label;
    private int elapsed;
    private int color;
    private int iconId;
    private int limit;
    private int animStart;
    private boolean needsRedraw;

    /**
     * Defaults are range 100, forward direction, and no icon, label, target or limit, so the first
     * paint draws everything.
     */
    private ProgressIndicator() {
        iconId = -1;
        label = null;
        color = 7605760;
        elapsed = 0;
        range = 100;
        indeterminate = false;
        value = 0;
        targetId = -1;
        notifyEnabled = false;
        limit = -1;
        needsRedraw = true;
        direction = 1;
    }

    public static ProgressIndicator newWithIconAndColor(int iconId, int color) {
        ProgressIndicator i = new ProgressIndicator();
        i.iconId = iconId;
        i.color = color;
        return i;
    }

    public static ProgressIndicator newIndeterminate(int iconId) {
        ProgressIndicator i = new ProgressIndicator();
        i.iconId = iconId;
        i.indeterminate = true;
        return i;
    }

    public static ProgressIndicator newIndeterminateWithColor(int iconId, int color) {
        ProgressIndicator i = new ProgressIndicator();
        i.iconId = iconId;
        i.indeterminate = true;
        i.color = color;
        return i;
    }

    /**
     * Zeroes the clock and the sweep start without setting needsRedraw, so the static parts are
     * not repainted.
     */
    public final void restartWithLimit(int limit) {
        elapsed = 0;
        animStart = elapsed;
        this.limit = limit;
    }

    public final void reset() {
        elapsed = 0;
        animStart = elapsed;
        needsRedraw = true;
    }

    /**
     * Any key code triggers the dispatch, and the key value itself is ignored.
     */
    public final void onKey(int key) {
        if (targetId != -1 && notifyEnabled) {
            ScreenManager.dispatch(targetId, this);
        }
    }

    public final void update(int deltaTime) {
        elapsed += deltaTime;
        // elapsed is not reset here, so once it passes the limit the dispatch repeats on every
        // later update until restartWithLimit or reset zeroes it.
        if (targetId != -1 && limit != -1 && elapsed > limit) {
            ScreenManager.dispatch(targetId, this);
        }
        if (indeterminate && direction != 0) {
            if (elapsed - animStart >= 4000) {
                animStart = elapsed;
                direction = -direction;
            }
            // The sweep is linear over 4000 ms: with range 100, 1000 ms into a sweep gives 25
            // going forward or 75 in reverse.
            value = (range * (elapsed - animStart)) / 4000;
            if (direction < 0) {
                value = range - value;
            }
        }
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ignored) {
        }
    }

    public final void paint(Graphics g) {
        // Starts at -4 so that only the gaps between parts count. Each part adds its height plus
        // 4, and the bar's 12 is its 8-pixel height plus a gap.
        int contentHeight = -4;
        if (iconId != -1) {
            contentHeight += ImageAtlas.spriteInfo(iconId, 1) + 4;
        }
        if (label != null) {
            contentHeight += label.height + 4;
        }
        if (indeterminate) {
            contentHeight += 12;
        }
        int y = (height - contentHeight) >> 1;
        if (needsRedraw) {
            g.setColor(color);
            g.setClip(0, 0, width << 1, height << 1);
            g.fillRect(0, 0, width << 1, height << 1);
        }
        if (iconId != -1) {
            if (needsRedraw) {
                ImageAtlas.draw(((width - ImageAtlas.spriteInfo(iconId, 0)) >> 1) + ImageAtlas.spriteInfo(iconId, 2), y + ImageAtlas.spriteInfo(iconId, 3), iconId, g);
            }
            y += ImageAtlas.spriteInfo(iconId, 1) + 4;
        }
        if (label != null) {
            if (needsRedraw) {
                label.drawAt(g, 0, y, 0, 0);
            }
            y += label.height + 4;
        }
        if (indeterminate) {
            int barX = (width >> 1) - 50;
            // Scales value to 0..100 in 8-bit fixed point, then subtracts 4. Value 50 of range 100
            // gives 12800/100 = 128, times 100 shifted down by 8 = 50, so position is 46.
            int position = (((value << 8) / range) * 100 >> 8) - 4;
            g.setClip(barX, y, 100, 8);
            g.setColor(7605760);
            g.drawRect(barX, y, 99, 7);
            g.setColor(3475207);
            g.fillRect(barX + 1, y + 1, 98, 6);
            // Limits the marker or fill to the inner area inside the border.
            g.setClip(barX + 2, y, 96, 8);
            g.setColor(13857284);
            if (direction != 0) {
                g.fillRect((barX - 4) + position, y + 2, 8, 4);
            } else {
                g.fillRect(barX + 2, y + 2, position, 4);
            }
        }
        needsRedraw = false;
    }
}
