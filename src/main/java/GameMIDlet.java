/**
 * The start: the MIDlet that the phone runs. It maps the MIDlet lifecycle onto
 * GameController.onLifecycle: the first startApp is 1, pauseApp 2, a later startApp 3 and
 * destroyApp 4.
 */
public final class GameMIDlet extends javax.microedition.midlet.MIDlet implements Runnable {
    public GameController controller = null;

    protected final void startApp() {
        if (controller != null) {
            synchronized (ScreenManager.frameLock) {
                controller.onLifecycle(3);
            }
            return;
        }
        ScreenManager.midlet = this;
        final ScreenManager canvas = new ScreenManager();
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        // GameController's static block reads the size, so it is set before the class is touched.
        Display.width = canvas.getWidth();
        Display.height = canvas.getHeight();
        controller = new GameController();
        new Thread(canvas).start();
        // Startup blocks until the player has answered the first screens, so it has a thread of
        // its own while the canvas thread runs those screens.
        new Thread(this).start();
    }

    public final void run() {
        controller.onLifecycle(1);
    }

    protected final void pauseApp() {
        synchronized (ScreenManager.frameLock) {
            controller.onLifecycle(2);
        }
    }

    public final void destroyApp(final boolean unconditional) {
        controller.onLifecycle(4);
    }
}
