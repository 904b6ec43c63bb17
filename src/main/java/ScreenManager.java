import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The one canvas. Its thread runs the screens: each frame it hands queued events to the
 * controller, queued keys to the current screen, then updates and paints that screen into a
 * buffer that is kept between frames, so a screen may redraw only what changed.
 */
public final class ScreenManager extends Canvas implements Runnable {
    // Key codes of the left and right soft keys, which have no game action.
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static GameMIDlet midlet;
    // Held for a whole frame, and by GameMIDlet around pause and resume, so a pause never frees
    // what a screen is drawing.
    public static final Object frameLock = new Object();
    private static volatile Display screen = null;
    // Pairs of an Integer event code and its source, in the order they were posted.
    private static final Vector events = new Vector();
    private static volatile boolean running = true;
    private final Vector keys = new Vector();
    private final Image buffer;

    public ScreenManager() {
        setFullScreenMode(true);
        buffer = Image.createImage(getWidth(), getHeight());
    }

    public final void run() {
        long last = System.currentTimeMillis();
        final Graphics g = buffer.getGraphics();
        while (ScreenManager.running) {
            final long now = System.currentTimeMillis();
            final int delta = (int) (now - last);
            last = now;
            synchronized (ScreenManager.frameLock) {
                while (!ScreenManager.events.isEmpty()) {
                    final Object[] event = (Object[]) ScreenManager.events.elementAt(0);
                    ScreenManager.events.removeElementAt(0);
                    ScreenManager.midlet.controller.onEvent(((Integer) event[0]).intValue(), event[1]);
                }
                while (!keys.isEmpty()) {
                    final int key = ((Integer) keys.elementAt(0)).intValue();
                    keys.removeElementAt(0);
                    if (ScreenManager.screen != null) {
                        ScreenManager.screen.onKey(key);
                    }
                }
                if (ScreenManager.screen != null) {
                    ScreenManager.screen.update(delta);
                }
                // update may have shown another screen, which is then drawn from its reset state.
                if (ScreenManager.screen != null) {
                    g.setClip(0, 0, Display.width, Display.height);
                    ScreenManager.screen.paint(g);
                }
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(20L);
            }
            catch (InterruptedException ex) {}
        }
    }

    protected final void paint(final Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Queues the key for the screens' thread. Keys with a game action pass that action, so the
     * arrows and the number keys 2, 4, 6, 8, 5 act alike; the soft keys pass their own codes.
     */
    protected final void keyPressed(final int keyCode) {
        int key = keyCode;
        if (keyCode != ScreenManager.SOFT_LEFT && keyCode != ScreenManager.SOFT_RIGHT && getGameAction(keyCode) != 0) {
            key = getGameAction(keyCode);
        }
        keys.addElement(new Integer(key));
    }

    /**
     * Queues an event for GameController.onEvent on the screens' thread, from any thread. The
     * controller is taken from the MIDlet, so events posted during startup, before
     * Container.controller is set, still arrive.
     */
    public static void postEvent(final int code, final Object source) {
        ScreenManager.events.addElement(new Object[] { new Integer(code), source });
    }

    /**
     * Hands an event to the controller at once; the caller is already on the screens' thread.
     */
    public static void dispatch(final int code, final Object source) {
        ScreenManager.midlet.controller.onEvent(code, source);
    }

    /**
     * Makes display current; with notify it is reset first, and a menu tells its items it is
     * shown. null shows nothing, as during a pause.
     */
    public static void show(final Display display, final boolean notify) {
        ScreenManager.screen = display;
        if (display != null && notify) {
            display.reset();
        }
    }

    public static Display current() {
        return ScreenManager.screen;
    }

    /**
     * Ends the program through the host, after the same release that destroyApp does.
     */
    public static void exit() {
        ScreenManager.running = false;
        ScreenManager.midlet.destroyApp(true);
        ScreenManager.midlet.notifyDestroyed();
    }

    /**
     * Reads the one record of store name. A missing store throws, and so does an empty one.
     */
    public static byte[] loadBytes(final String name) throws RecordStoreException {
        final RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        }
        finally {
            store.closeRecordStore();
        }
    }

    /**
     * Writes data as the one record of store name, creating the store on the first save.
     */
    public static void saveBytes(final byte[] data, final String name) throws RecordStoreException {
        final RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
        }
        finally {
            store.closeRecordStore();
        }
    }
}
