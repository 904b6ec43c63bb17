import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play screen. A level runs for LEVEL_TIME ms of its clock, and each press of fire scores 50;
 * at the end the score is kept and the player goes back to level select. A soft key opens the
 * in-game menu, which stops the clock.
 */
public final class GameScreen extends Display {
    // The level atlases; level n of 0 to 6 sets bit n of spriteMask and draws tile 600 + id.
    public static final short[] levelSpriteIds = { 10, 11, 13, 15, 16, 17, 18 };
    // Level 7's atlases, which it loads whatever its mask.
    private static final short[] bonusSpriteIds = { 9, 14, 25 };
    public static final int LEVEL_TIME = 30000;
    public static final int POINTS = 50;
    public static int levelIndex = 0;
    public static int spriteMask = 0;
    public static int pendingMusic = -1;
    public static int elapsed = 0;
    public static int score = 0;
    // The level's tiles drawn once; null after a release until resume draws them again.
    public static Image spriteCache = null;
    // The in-game menu, continue and quit; null after a release, like spriteCache.
    public static Layer[] layerCache = null;
    // The selected item of the in-game menu, -1 while it is closed.
    private static int menuSelection = -1;

    /**
     * Sets what level n loads and plays; level select then shows n as the last chosen level.
     * Levels 0 to 3 play music 30 to 33, and the later ones the same again: level 5 plays 31.
     */
    public static void loadLevel(final int n) {
        GameScreen.levelIndex = n;
        GameScreen.spriteMask = n < 7 ? 1 << n : 0;
        GameScreen.pendingMusic = 30 + n % 4;
        GameController.selectedLevel = (byte) n;
    }

    public static void startLevel(final int n) {
        GameScreen.levelIndex = n;
        GameScreen.elapsed = 0;
        GameScreen.score = 0;
        GameScreen.menuSelection = -1;
        resume();
    }

    /**
     * Goes on with the current level, drawing again what a release dropped. The level's atlases
     * must be loaded.
     */
    public static void resume() {
        if (GameScreen.spriteCache == null) {
            GameScreen.spriteCache = Image.createImage(width, height);
            final Graphics g = GameScreen.spriteCache.getGraphics();
            // One band of tiles a level atlas: level 7's three, every other level its own one. Each
            // band ends where the next starts, so 320 splits as 0, 106, 213 with no line between.
            final short[] ids = GameScreen.levelIndex == 7 ? GameScreen.bonusSpriteIds : new short[] { GameScreen.levelSpriteIds[GameScreen.levelIndex] };
            for (int i = 0; i < ids.length; ++i) {
                final int top = height * i / ids.length;
                GameController.fillTiled(0, top, width, height * (i + 1) / ids.length - top, 600 + ids[i], g);
            }
        }
        if (GameScreen.layerCache == null) {
            GameScreen.layerCache = new Layer[] { new Layer(ImageAtlas.text(1), -1, null), new Layer(ImageAtlas.text(15), -1, null) };
            GameScreen.layerCache[1].kind = 15;
            for (int i = 0; i < GameScreen.layerCache.length; ++i) {
                GameScreen.layerCache[i].start(8, 0);
            }
        }
    }

    public static void release() {
        GameScreen.spriteCache = null;
        GameScreen.layerCache = null;
    }

    /**
     * Ends the level: the best score is kept if higher, reaching the target unlocks the next
     * level up to 5, and finishing level 6 gives level 7 its first score, 0. Then back to level
     * select, or after level 6 to the screen of the won game.
     */
    static void finish() {
        if (GameScreen.score > GameController.bestScores[GameScreen.levelIndex]) {
            GameController.bestScores[GameScreen.levelIndex] = (short) GameScreen.score;
        }
        if (GameScreen.levelIndex < 5 && GameScreen.levelIndex >= GameController.unlockedLevel && GameScreen.score >= GameController.targetScores[GameScreen.levelIndex]) {
            GameController.unlockedLevel = (byte) (GameScreen.levelIndex + 1);
        }
        if (GameScreen.levelIndex == 6 && GameController.bestScores[7] < 0) {
            GameController.bestScores[7] = 0;
        }
        GameController.gameStarted = false;
        GameController.saveProgress();
        ScreenManager.postEvent(GameScreen.levelIndex == 6 ? 20 : 19, GameController.playScreen);
    }

    public final void reset() {
    }

    public final void update(final int deltaTime) {
        if (GameScreen.menuSelection < 0 && GameController.gameStarted) {
            GameScreen.elapsed += deltaTime;
            if (GameScreen.elapsed >= GameScreen.LEVEL_TIME) {
                finish();
            }
        }
    }

    public final void paint(final Graphics g) {
        g.drawImage(GameScreen.spriteCache, 0, 0, Graphics.TOP | Graphics.LEFT);
        final String name = ImageAtlas.text(GameScreen.levelIndex < 7 ? GameController.scoreLabelIds[GameScreen.levelIndex] : 35);
        new Label(name, Font.STYLE_BOLD, Graphics.LEFT, -1).drawAt(g, 4, 4, 0, 0);
        new Label(ImageAtlas.text(16) + " " + GameScreen.score, Font.STYLE_PLAIN, Graphics.RIGHT, -1).drawAt(g, 0, 4, width - 4, 0);
        new Label(ImageAtlas.text(17) + " " + (GameScreen.LEVEL_TIME - GameScreen.elapsed + 999) / 1000, Font.STYLE_PLAIN, Graphics.HCENTER, -1).drawAt(g, 0, height - 24, width, 0);
        if (GameScreen.menuSelection >= 0) {
            for (int i = 0; i < GameScreen.layerCache.length; ++i) {
                final Layer layer = GameScreen.layerCache[i];
                layer.paint(g, (width - layer.label.width) >> 1, (height >> 1) - 20 + i * 24, i == GameScreen.menuSelection);
            }
        }
    }

    /**
     * Fire scores; a soft key opens the menu. In the menu, up and down choose, fire acts:
     * continue closes it and quit hands event 15 on.
     */
    public final void onKey(final int key) {
        if (GameScreen.menuSelection < 0) {
            if (key == Canvas.FIRE) {
                GameScreen.score += GameScreen.POINTS;
            }
            else if (key == ScreenManager.SOFT_LEFT || key == ScreenManager.SOFT_RIGHT) {
                GameScreen.menuSelection = 0;
            }
        }
        else if (key == Canvas.UP || key == Canvas.DOWN) {
            GameScreen.menuSelection = 1 - GameScreen.menuSelection;
        }
        else if (key == Canvas.FIRE) {
            if (GameScreen.layerCache[GameScreen.menuSelection].kind >= 0) {
                ScreenManager.postEvent(GameScreen.layerCache[GameScreen.menuSelection].kind, GameScreen.layerCache[GameScreen.menuSelection]);
            }
            GameScreen.menuSelection = -1;
        }
    }
}
