import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.fail;

/**
 * Runs the game in MicroEmulator's Headless host, as the phone runs it, and presses its keys.
 * Each test class gets a JVM of its own (see pom.xml), so each starts the game once.
 */
final class Phone {
    static ScreenManager canvas;

    static void start(final String rms) {
        org.microemu.app.Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet" });
        waitFor("the canvas", () -> ScreenManager.midlet != null && javax.microedition.lcdui.Display.getDisplay(ScreenManager.midlet).getCurrent() != null);
        canvas = (ScreenManager) javax.microedition.lcdui.Display.getDisplay(ScreenManager.midlet).getCurrent();
    }

    // A game action such as Canvas.FIRE, or a soft key's code.
    static void press(final int key) {
        canvas.keyPressed(key < 0 ? key : canvas.getKeyCode(key));
    }

    static void waitFor(final String what, final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            sleep(10);
        }
    }

    static Container menu(final String kinds) {
        waitFor("menu " + kinds, () -> ScreenManager.current() instanceof Container && kinds((Container) ScreenManager.current()).equals(kinds));
        return (Container) ScreenManager.current();
    }

    // The kinds of a menu's visible items, which tell its screen: the options are "13,0,1".
    static String kinds(final Container menu) {
        final StringBuffer s = new StringBuffer();
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.get(i).visible) {
                s.append(s.length() > 0 ? "," : "").append(menu.get(i).kind);
            }
        }
        return s.toString();
    }

    // Answers the first run's screens, sound off, and skips the loading steps with a key.
    static Container reachMainMenu() {
        menu("2,2,2,2,2,2");
        choose(0);
        menu("4,5");
        choose(1);
        skipSteps();
        return menu("-3,-3,-3,-3,7");
    }

    // Ends each loading step with a key until the main menu shows.
    static void skipSteps() {
        while (!(ScreenManager.current() instanceof Container)) {
            press(Canvas.FIRE);
            sleep(150);
        }
    }

    // The host's own pause and resume, as when its window is iconified and restored.
    static void pause() {
        org.microemu.MIDletBridge.getMIDletAccess(ScreenManager.midlet).pauseApp();
    }

    static void resume() throws Exception {
        org.microemu.MIDletBridge.getMIDletAccess(ScreenManager.midlet).startApp();
    }

    static Object music() {
        try {
            final java.lang.reflect.Field player = MusicPlayer.class.getDeclaredField("player");
            player.setAccessible(true);
            return player.get(null);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static void sleep(final int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {}
    }

    static Container moveTo(final int index) {
        final Container menu = (Container) ScreenManager.current();
        while (menu.selection != index) {
            final int before = menu.selection;
            press(Canvas.DOWN);
            waitFor("the selection to move", () -> menu.selection != before);
        }
        return menu;
    }

    // Moves to item index of the current menu with the keys, then chooses it with fire.
    static void choose(final int index) {
        final Container menu = moveTo(index);
        press(Canvas.FIRE);
        waitFor("the menu to act", () -> ScreenManager.current() != menu);
    }
}
