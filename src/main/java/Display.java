import javax.microedition.lcdui.Graphics;

/**
 * The game's own screen type, not the MIDP one. ScreenManager shows one at a time: reset() when it
 * becomes current, then once a frame update() with the real milliseconds since the last frame and
 * paint(), and onKey() with each key the player presses.
 */
public abstract class Display {
    // The canvas size, set by GameMIDlet before GameController loads: 240 x 320 on the target phone.
    public static int width;
    public static int height;

    public abstract void reset();

    public abstract void update(int deltaTime);

    public abstract void paint(Graphics g);

    /**
     * Takes one key press: a game action such as Canvas.FIRE, or the raw key code for keys that
     * have none, such as the soft keys ScreenManager.SOFT_LEFT and SOFT_RIGHT.
     */
    public abstract void onKey(int key);
}
