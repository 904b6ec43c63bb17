/*
 * Drives the game's startup, suspend and resume handling, menu events, level entry and exit, saved
 * progress, and a few shared drawing helpers. onLifecycle(1) loads resources and then blocks on
 * lock twice. It first waits until loadStage passes 4, which happens on the sound choice (events 4
 * or 5). It then waits until loadStage reaches 7, the end of the timed progress steps of event 6,
 * so onEvent must run on another thread to move it on. screenState and resumePending let a suspend
 * that arrives during loading or level entry be finished later. Progress persists as a 17-byte
 * record "j" and the chosen language as a one-byte record "l".
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameController {
    /**
     * -1 until a language is chosen or read from record "l"; otherwise a row index into labels,
     * also passed to ImageAtlas.setLanguage.
     */
    private static int language = -1;
    /**
     * Filled on the first buildMenu call. In each row, column 0 is the menu item text and column 1
     * a locale prefix; columns 2 and 3 are the first item and the title used for that language.
     */
    private static String[][] labels = null;
    /**
     * Startup progress on the onLifecycle(1) side: 4 once the first resources are loaded, 5 once
     * sounds are handled and it waits for loadStage 7.
     */
    private static int loadPhase = 1;
    /**
     * Progress on the event side: 4 after the language is applied, 5 after the sound choice, 6
     * during the progress steps and 7 when they are done.
     */
    private static int loadStage = 1;
    private static Object lock = new Object();
    /**
     * Current progress step of event 6, starting at -1 or 0 and ending at 2; it indexes the icon
     * and time-limit arrays there.
     */
    private static int pendingStep = -1;
    /**
     * Set when a suspend arrives while screenState is 1, so resume leaves the screen choice to the
     * code still loading. showScreen clears it and startGame turns it into event 8.
     */
    private boolean resumePending = false;
    private boolean active = true;
    private int pendingMusic = -1;
    /**
     * Display restored on resume; null makes showScreen fall back to message screen 41.
     */
    private Display savedScreen = null;
    /**
     * 1 while loading or switching, 2 after showScreen, 3 while the game screen is shown.
     */
    public int screenState = 1;
    public static boolean gameStarted = false;
    public static GameScreen playScreen = null;
    /**
     * Shared byte cursor for loadSave and saveProgress, reset to 0 before each use.
     */
    private static short saveIndex;
    public static int highScore = 0;
    /**
     * Each entry is roughly 360 times the sine of that whole degree, so callers divide products by
     * 360.
     */
    public static short[] sineTable = new short[360];
    public static Random random = new Random();
    private static long seed = 0L;
    /**
     * 5/12 of the screen width, for example 100 px on a 240 px display.
     */
    public static final int orbitSize;
    private static long lastTime;
    private static int frameDelta;
    /**
     * Milliseconds of menu animation time, advanced only by drawOrbit and read by
     * drawSelectArrows.
     */
    private static int animClock;
    private boolean sfxLoaded = false;
    public static byte unlockedLevel = 0;
    public static byte selectedLevel = 0;
    /**
     * Entries 0 to 5 pair with targetScores, 6 is a further score, and 7 is -1 until set.
     */
    public static short[] bestScores;
    public static int bannerY;
    public static short[] scoreLabelIds;
    public static short[] targetScores;

    static {
        orbitSize = 5 * Display.width / 12;
        lastTime = System.currentTimeMillis();
        // Starting at 10000 keeps t in drawOrbit positive even for the last dot, which lags 440
        // ms. A negative t would give a negative index into sineTable.
        animClock = 10000;
        bestScores = new short[8];
        scoreLabelIds = new short[]{27, 28, 29, 30, 31, 32, 33};
        // Targets shown as best/target in menu 7; the unlock check reads entries 0 to 5.
        targetScores = new short[]{450, 1300, 2400, 1300, 800, 450, 0};
    }

    public GameController() {
        buildSineTable();
    }

    // Fills the sine table with an incremental rotation recurrence instead of floating point math.
    private static void buildSineTable() {
        // step and acc act as cosine and sine scaled by 20520, turned about one degree (1/57 rad)
        // per pass, and value is acc/57. The first passes give value 0 with acc then 360, value 6
        // with acc then 719, and value 12. These are close to 360·sin 1° = 6.3 and 360·sin 2° =
        // 12.6.
        int step = 20520;
        int i = 0;
        int acc = 0;
        while (i < 360) {
            int value = acc / 57;
            step -= value;
            acc += step / 57;
            sineTable[i++] = (short) value;
        }
    }

    /**
     * Returns a value between the two bounds inclusive, in either order; v >>> 1 drops the sign so
     * the remainder cannot be negative. With bounds 7 and 3 the span is 5 and the result runs from
     * 3 to 7. Only the shared random field is drawn from; any other generator argument, null
     * included, is ignored in favour of nextRandom.
     */
    public static int randomInRange(final int bound, final int otherBound, final Random generator) {
        int v;
        if (generator == GameController.random) {
            v = generator.nextInt();
        }
        else {
            v = nextRandom();
        }
        if (bound > otherBound) {
            return (v >>> 1) % (bound - otherBound + 1) + otherBound;
        }
        return (v >>> 1) % (otherBound - bound + 1) + bound;
    }

    // 48-bit linear congruential generator, same constants as java.util.Random.
    private static int nextRandom() {
        GameController.seed = (GameController.seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL);
        // Taking the top 32 of the 48 bits matches Random.next(32). After setSeed(s), the values
        // therefore equal those of new Random(s).nextInt().
        return (int)(GameController.seed >>> 16);
    }

    public static final void setSeed(final long seed) {
        // The XOR with the multiplier is the same scramble java.util.Random applies to a new seed.
        GameController.seed = (seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
    }

    /**
     * Builds the language menu, with one Layer of kind 2 per labels row. With n at -1, the title
     * and first item come from row 0, no item 1 is added, and the device locale picks the
     * selection.
     */
    private static Container buildMenu(int n) {
        // Labels are read once. preload(26) is given a fresh six-row pendingLabels array, labels
        // keeps whatever that field holds afterwards, and the static field is cleared again.
        if (GameController.labels == null) {
            ImageAtlas.pendingLabels = new String[6][];
            ImageAtlas.preload(26);
            GameController.labels = ImageAtlas.pendingLabels;
            ImageAtlas.pendingLabels = null;
        }
        final Container container = new Container();
        container.setTitle(GameController.labels[((n == -1) ? 0 : n)][3], -1);
        container.addItem(0, GameController.labels[((n == -1) ? 0 : n)][2], -2, -1, true);
        if (n >= 0) {
            container.addItem(1, ImageAtlas.text(6), -3, 42, true);
        }
        for (int i = 0; i < GameController.labels.length; ++i) {
            final Layer layer = new Layer(GameController.labels[i][0], -1, container);
            layer.kind = 2;
            container.add(layer);
        }
        String property;
        // Only the first two characters of the locale are compared, so "en-US" matches a row whose
        // prefix starts with "en". The loop does not stop at a match, so the last matching row
        // wins; with no match nothing is selected.
        if (n == -1 && (property = System.getProperty("microedition.locale")) != null) {
            if (property.length() > 2) {
                property = property.substring(0, 2);
            }
            for (int j = 0; j < GameController.labels.length; ++j) {
                if (GameController.labels[j][1].startsWith(property)) {
                    n = j;
                }
            }
        }
        if (n != -1) {
            container.select(n);
        }
        return container;
    }

    /**
     * n 1 runs the startup sequence, 2 hides the screen and stops music, 3 restores them, and 4
     * releases the music player; other values do nothing.
     */
    public final void onLifecycle(final int n) {
        switch (n) {
            case 1: {
                // Sound stays off during startup until events 4 or 5 set it from the user's
                // choice.
                MusicPlayer.setEnabled(false);
                try {
                    // A missing or empty record throws and leaves language at -1. That posts event
                    // 1, the language menu, instead of event 3, which applies the saved language.
                    GameController.language = ScreenManager.loadBytes("l")[0];
                }
                catch (Exception ex) {
                    GameController.language = -1;
                }
                ScreenManager.postEvent(GameController.language == -1 ? 1 : 3, this);
                GameController.bannerY = 220;
                ImageAtlas.load(12);
                ImageAtlas.load(22);
                ImageAtlas.flush();
                synchronized (GameController.lock) {
                    GameController.loadPhase = 4;
                    // If the sound choice came first, event 4 or 5 saw loadPhase below 4 and
                    // stopped at progress step 0. Event 6 is posted here to move on to step 1.
                    if (GameController.loadStage >= 5) {
                        ScreenManager.postEvent(6, this);
                    }
                }
                ImageAtlas.preload(21);
                Container.controller = this;
                loadSave();
                beginLoading();
                synchronized (GameController.lock) {
                    // Waits until event 4 or 5 sets loadStage to 5 and notifies; an interrupt just
                    // repeats the wait.
                    while (GameController.loadStage <= 4) {
                        try {
                            GameController.lock.wait();
                        }
                        catch (InterruptedException ex) {}
                    }
                }
                // Effects load here only if sound was chosen; event 0 loads them later if sound is
                // turned on.
                if (MusicPlayer.isEnabled()) {
                    loadSounds();
                }
                synchronized (GameController.lock) {
                    GameController.loadPhase = 5;
                    // Event 6 notifies on reaching 7 only when loadPhase is already 5. If 7 was
                    // reached earlier, this loop does not wait at all.
                    while (GameController.loadStage < 7) {
                        try {
                            GameController.lock.wait();
                        }
                        catch (InterruptedException ex) {}
                    }
                    this.showScreen(null);
                    ImageAtlas.unload(12);
                }
                return;
            }
            case 2: {
                this.active = false;
                // While screenState is 1 another path is mid-switch, so only resumePending is set
                // and the screen is left alone.
                if (this.screenState == 1) {
                    this.resumePending = true;
                    return;
                }
                this.resumePending = false;
                // A running game is released rather than kept, so resume posts event 8 to rebuild
                // the menu side.
                if (this.screenState == 3) {
                    GameScreen.release();
                    this.savedScreen = null;
                }
                else {
                    this.savedScreen = ScreenManager.current();
                }
                ScreenManager.show(null, false);
                MusicPlayer.stopMusic();
                return;
            }
            case 3: {
                this.active = true;
                if (this.pendingMusic != -1) {
                    MusicPlayer.playMidi(this.pendingMusic, -1);
                }
                // A load still in progress shows its own screen when it finishes.
                if (this.resumePending) {
                    return;
                }
                if (this.screenState == 3) {
                    ScreenManager.postEvent(8, this);
                    return;
                }
                // Restores only when nothing is shown, as after case 2 cleared the screen.
                if (ScreenManager.current() == null) {
                    this.showScreen(this.savedScreen);
                    this.savedScreen = null;
                    return;
                }
                break;
            }
            case 4: {
                MusicPlayer.releasePlayer();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The source o may be a menu Container or a Layer inside one; other sources leave menu null.
     * Cases 2 and 9 read menu.selection and so need such a source.
     */
    public final void onEvent(final int n, final Object o) {
        Container menu = null;
        if (o instanceof Container) {
            menu = (Container)o;
        }
        else if (o instanceof Layer) {
            menu = ((Layer)o).container;
        }
        switch (n) {
            case 0: {
                // Toggles sound and relabels item 1 with text 24 or 25. Turning sound on loads the
                // effects at most once, starts music 29 and shows the menu again after a progress
                // screen.
                MusicPlayer.setEnabled(!MusicPlayer.isEnabled());
                if (menu != null) {
                    final Layer layer = menu.get(1);
                    layer.setText(ImageAtlas.text(MusicPlayer.isEnabled() ? 24 : 25), layer.label.font);
                }
                if (MusicPlayer.isEnabled()) {
                    ScreenManager.show(ProgressIndicator.newIndeterminate(-1), true);
                    loadSounds();
                    MusicPlayer.playMidi(29, -1);
                    ScreenManager.show(menu, true);
                    return;
                }
                return;
            }
            case 1: {
                ScreenManager.show(buildMenu(GameController.language), true);
                return;
            }
            case 2: {
                GameController.language = menu.selection;
                try {
                    ScreenManager.saveBytes(new byte[]{(byte) GameController.language}, "l");
                }
                catch (Exception ex) {}
                // continues with applying the chosen language
            }
            case 3: {
                ScreenManager.show(ProgressIndicator.newIndeterminate(-1), true);
                ImageAtlas.setLanguage(GameController.language);
                ImageAtlas.unload(27);
                ImageAtlas.preload(27);
                ImageAtlas.unload(28);
                ImageAtlas.preload(28);
                // After startup has finished (phase 5), a language change shows message 42 and
                // leaves loadStage alone. During startup, loadStage becomes 4 and message screen
                // 45 is shown.
                if (GameController.loadPhase == 5) {
                    ScreenManager.show(Container.messageScreen(42), true);
                    return;
                }
                synchronized (GameController.lock) {
                    GameController.loadStage = 4;
                    ScreenManager.show(Container.messageScreen(45), true);
                }
                return;
            }
            case 4:
            case 5: {
                synchronized (GameController.lock) {
                    MusicPlayer.setEnabled(n == 4);
                    GameController.loadStage = 5;
                    GameController.lock.notify();
                    // pendingStep becomes 0 when startup has reached phase 4, so case 6 goes
                    // straight to step 1. Otherwise it becomes -1, and case 6 shows step 0, an
                    // indeterminate screen with no time limit, until onLifecycle posts event 6.
                    GameController.pendingStep = GameController.loadPhase == 4 ? 0 : -1;
                }
                // continues with the next loading step
            }
            case 6: {
                // Each pass shows the next step. Step 1 uses icon 151 with limit 3000 and step 2
                // uses icon 531 with limit 6000, both with targetId 6 and notifyEnabled set. A
                // call with pendingStep already at 2 detaches the indicator and sets loadStage to
                // 7.
                if (GameController.pendingStep < 2) {
                    GameController.loadStage = 6;
                    ++GameController.pendingStep;
                    final int[] icons = { -1, 151, 531 };
                    final int[] colors = { 7605760, 7605760, 7605760 };
                    final int[] limits = { 0, 3000, 6000 };
                    ProgressIndicator progressIndicator;
                    if (GameController.pendingStep == 1) {
                        progressIndicator = ProgressIndicator.newWithIconAndColor(icons[GameController.pendingStep], colors[GameController.pendingStep]);
                    }
                    else {
                        progressIndicator = ProgressIndicator.newIndeterminateWithColor(icons[GameController.pendingStep], colors[GameController.pendingStep]);
                    }
                    if (GameController.pendingStep > 0) {
                        progressIndicator.targetId = 6;
                        progressIndicator.notifyEnabled = true;
                        progressIndicator.restartWithLimit(limits[GameController.pendingStep]);
                    }
                    ScreenManager.show(progressIndicator, true);
                    return;
                }
                if (ScreenManager.current() instanceof ProgressIndicator) {
                    ((ProgressIndicator)ScreenManager.current()).targetId = -1;
                }
                synchronized (GameController.lock) {
                    GameController.loadStage = 7;
                    if (GameController.loadPhase == 5) {
                        GameController.lock.notify();
                    }
                }
                return;
            }
            case 7: {
                ScreenManager.exit();
                return;
            }
            case 8:
            case 15:
            case 19:
            case 20: {
                // Leaves the game. screenState becomes 1 first, so a suspend meanwhile only sets
                // resumePending; then music and level sprites are released and menu atlas 22 is
                // reloaded. Event 8 ends on message 41, events 15 and 19 on 48, and event 20 on
                // 47.
                this.screenState = 1;
                ScreenManager.show(ProgressIndicator.newIndeterminate(-1), true);
                MusicPlayer.releasePlayer();
                releaseLevel();
                System.gc();
                beginLoading();
                if (n != 15 && n != 19) {
                    if (n == 20) {
                        showScreen(Container.messageScreen(47));
                        return;
                    }
                    showScreen(null);
                    return;
                }
                showScreen(Container.messageScreen(48));
                return;
            }
            case 9:
            case 12: {
                this.screenState = 1;
                int level;
                // Event 9 starts the menu's selected level from scratch. Event 12 reenters
                // GameScreen.levelIndex and keeps gameStarted, so a started game is resumed rather
                // than reloaded.
                if (n == 9) {
                    GameController.gameStarted = false;
                    level = menu.selection;
                }
                else {
                    level = GameScreen.levelIndex;
                }
                enterLevel(level);
                startGame(level);
                return;
            }
            case 11: {
                ScreenManager.show(ProgressIndicator.newIndeterminate(-1), true);
                // resetSave also writes the cleared record at once.
                resetSave();
                GameController.gameStarted = false;
                ScreenManager.show(Container.messageScreen(42), true);
                return;
            }
            case 13: {
                ScreenManager.show(ProgressIndicator.newIndeterminate(-1), true);
                ScreenManager.show(Container.messageScreen(46), true);
                return;
            }
            case 14: {
                return;
            }
            case 18: {
                // Posted by startGame; plays the level music only if GameScreen has set one.
                if (GameScreen.pendingMusic > -1) {
                    MusicPlayer.playMidi(GameScreen.pendingMusic, -1);
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Replaces each item with a SlideTransition over the same label, starting left of the screen
     * by half the width plus 100 px per index. On a 240 px screen, item 0 starts at -120 and item
     * 2 at -320. Removal runs from the end so the indexes stay valid.
     */
    public static void layoutMenu(final Container container) {
        final int size = container.size();
        final SlideTransition[] array = new SlideTransition[size];
        for (int i = 0; i < size; ++i) {
            final Layer layer = container.get(i);
            array[i] = new SlideTransition(layer.label, container, -(Display.width >> 1) - i * 100);
            array[i].order = layer.order;
            array[i].kind = layer.kind;
            array[i].gap = layer.gap;
            array[i].visible = layer.visible;
            array[i].start(8, 0);
        }
        for (int j = size - 1; j >= 0; --j) {
            container.remove(j);
        }
        for (int k = 0; k < size; ++k) {
            container.add(array[k]);
        }
    }

    /**
     * Adjusts a menu by menuId before it is shown, then starts its slide-in. Menu 7 selects
     * selectedLevel instead of calling layout.
     */
    public static void prepareMenu(final Container container, final int menuId) {
        if (menuId == 0) {
            GameController.highScore = container.getValue(5);
            // Item 0 is removed while no game has been started.
            if (!GameController.gameStarted) {
                container.remove(0);
            }
        }
        if (menuId == 1) {
            // Item 1 shows the sound state as text 24 or 25.
            final Layer layer = container.get(1);
            layer.setText(ImageAtlas.text(MusicPlayer.isEnabled() ? 24 : 25), layer.label.font);
            if (GameController.unlockedLevel == 0) {
                container.get(0).visible = false;
            }
        }
        if (menuId == 7) {
            // Items up to unlockedLevel show best/target, such as "…  450/1300". Later items up
            // to item 5 are hidden.
            for (int i = GameController.unlockedLevel + 1; i < 6; ++i) {
                container.get(i).visible = false;
            }
            for (int i = 0; i <= GameController.unlockedLevel; ++i) {
                final Layer layer = container.get(i);
                layer.label = new Label(ImageAtlas.text(GameController.scoreLabelIds[i]) + "  " + GameController.bestScores[i] + "/" + GameController.targetScores[i], layer.label.style, layer.label.anchor, layer.label.font);
            }
            boolean allReached = true;
            // The next-to-last item stays visible only if each of the first six best scores
            // reaches its target. For example, a bestScores[0] of 450 meets 450, but 449 hides the
            // item.
            for (int i = 0; i < 6; ++i) {
                if (GameController.bestScores[i] < GameController.targetScores[i]) {
                    container.get(container.size() - 2).visible = false;
                    allReached = false;
                    break;
                }
            }
            if (allReached) {
                // With eight items this index is 6, pairing text 33 with bestScores[6] as menu 2
                // does, and no target is shown.
                final int index = container.size() - 2;
                final Layer layer = container.get(index);
                layer.label = new Label(ImageAtlas.text(GameController.scoreLabelIds[index]) + "  " + GameController.bestScores[index], layer.label.style, layer.label.anchor, layer.label.font);
            }
            // -1 is the never-set mark from resetSave, so that item is hidden.
            if (GameController.bestScores[7] == -1) {
                container.get(container.size() - 1).visible = false;
            }
            else {
                final Layer layer = container.get(container.size() - 1);
                layer.label = new Label(ImageAtlas.text(35) + "  " + GameController.bestScores[7], layer.label.style, layer.label.anchor, layer.label.font);
            }
        }
        if (menuId == 2) {
            // Item 0 shows the sum of the six level scores, for example 1750 for 450 and 1300 with
            // the rest at 0. An unset bestScores[7] of -1 is shown as 0.
            int total = 0;
            for (int i = 0; i < 6; ++i) {
                total += GameController.bestScores[i];
            }
            final short score6 = GameController.bestScores[6];
            short score7;
            if ((score7 = GameController.bestScores[7]) < 0) {
                score7 = 0;
            }
            final Layer totalItem = container.get(0);
            totalItem.label = new Label(ImageAtlas.text(36) + " " + total, totalItem.label.style, totalItem.label.anchor, totalItem.label.font);
            final Layer score6Item = container.get(1);
            score6Item.label = new Label(ImageAtlas.text(33) + " " + score6, score6Item.label.style, score6Item.label.anchor, score6Item.label.font);
            final Layer score7Item = container.get(2);
            score7Item.label = new Label(ImageAtlas.text(35) + " " + score7, score7Item.label.style, score7Item.label.anchor, score7Item.label.font);
        }
        if (menuId == 6) {
            // Item 0 is replaced by a layer with text 34 formatted with a fixed argument.
            final Layer layer = new Layer(ImageAtlas.format(34, new String[] { "1.13" }), -1, container);
            container.remove(0);
            container.insert(layer, 0);
        }
        layoutMenu(container);
        if (menuId == 7) {
            container.select(GameController.selectedLevel);
            return;
        }
        container.layout();
    }

    /**
     * Tiles the rectangle (x, y, width, height) with tile, clipped so edge tiles are cut, then
     * restores the caller's clip. A 100 px width with 32 px tiles draws four columns, the last cut
     * to 4 px. Tile sizes must be positive or the loop never ends.
     */
    public static void fillTiled(final int x, final int y, final int width, final int height, final int tile, final Graphics graphics) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        int tileX = x;
        int tileY = y;
        final int tileWidth = ImageAtlas.spriteInfo(tile, 0);
        final int tileHeight = ImageAtlas.spriteInfo(tile, 1);
        while (true) {
            if (tileX < x + width) {
                ImageAtlas.draw(tileX, tileY, tile, graphics);
                tileX += tileWidth;
                continue;
            }
            // A new row starts only while the current row ends above the bottom edge. A height of
            // 50 with 32 px tiles gives rows at y and at y + 32.
            if (tileY + tileHeight >= y + height) {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
            tileY += tileHeight;
            tileX = x;
        }
    }

    // Draws two trails of dots moving on a pseudo 3D orbit; the second pass is mirrored horizontally.
    public static void drawOrbit(final Graphics graphics) {
        // Draws only after startup has fully finished, when loadStage is 7 and loadPhase is 5.
        if (GameController.loadStage >= 7 && GameController.loadPhase >= 5) {
            final long now = System.currentTimeMillis();
            GameController.frameDelta = (int)(now - GameController.lastTime);
            GameController.lastTime = now;
            // A zero gap between frames still advances the clock by 1 ms.
            if (GameController.frameDelta < 1) {
                GameController.frameDelta = 1;
            }
            GameController.animClock += GameController.frameDelta;
            for (int i = 0; i < 2; ++i) {
                int lag = 0;
                for (int j = 0; j < 23; ++j) {
                    // Dot j lags 20·j ms behind the head, which is one angle unit per dot since t
                    // advances one unit per 20 ms. The second trail runs 3500 ms ahead.
                    final int t = (GameController.animClock - lag + i * 3500) / 20;
                    lag += 20;
                    final int angle2 = t * 2 % 360;
                    final int angle4 = t * 4 % 360;
                    final int angle5 = t * 5 % 360;
                    // x mixes the 4× and 2× angles and y the 5× and 4× angles, each pair at
                    // orbitSize and orbitSize/2 after the /360 scaling.
                    final int x = sineTable[angle4] * orbitSize / 360 + sineTable[angle2] * orbitSize / 2 / 360;
                    final int y = sineTable[angle5] * orbitSize / 360 + sineTable[angle4] * orbitSize / 2 / 360;
                    // depth runs from about orbitSize to 3·orbitSize with the 2× angle and grows
                    // 0.3% per dot, reaching 6.6% at j = 22. maxDepth is its unscaled top, and x
                    // and y are scaled by depth/maxDepth.
                    final int depth = (10000 + j * 30) * (sineTable[angle2] * orbitSize / 360 + orbitSize * 2) / 10000;
                    final int maxDepth = sineTable[90] * orbitSize / 360 + orbitSize * 2;
                    final int projectedX = (10000 + j * 30) * (x * depth / maxDepth) / 10000;
                    final int projectedY = (10000 + j * 30) * (y * depth / maxDepth) / 10000;
                    final int centerX = projectedX + (Display.width >> 1);
                    final int centerY = projectedY + (Display.height >> 1);
                    int shade;
                    // Shade is 100 at the smallest depths (clamped from about 113) and falls to 0
                    // at maxDepth. Trail 0 is red at that shade; trail 1 goes from (100, 0, 0) at
                    // shade 100 to (200, 200, 200) at shade 0.
                    if ((shade = 170 - 170 * depth / maxDepth) < 0) {
                        shade = 0;
                    }
                    if (shade > 100) {
                        shade = 100;
                    }
                    if (i == 0) {
                        graphics.setColor(shade, 0, 0);
                    }
                    else {
                        graphics.setColor(200 - shade, 200 - (shade << 1), 200 - (shade << 1));
                    }
                    if (i == 0) {
                        // The diameter is depth/8 at the head, falling to depth/15 at j = 22.
                        graphics.fillArc(centerX - (depth / 10 >> 1), centerY - (depth / 10 >> 1), depth / (8 + j / 3), depth / (8 + j / 3), 0, 360);
                    }
                    else {
                        final int left = centerX - (depth / 10 >> 1);
                        int mirrorOffset;
                        // Both branches move left to its mirror image about the centre, width -
                        // left for an even width. For example, left 150 on a 240 px screen becomes
                        // 90.
                        if (left > Display.width >> 1) {
                            mirrorOffset = -2 * (left - (Display.width >> 1));
                        }
                        else {
                            mirrorOffset = 2 * ((Display.width >> 1) - left);
                        }
                        graphics.fillArc(left + mirrorOffset, centerY - (depth / 10 >> 1), depth / (8 + j / 3), depth / (8 + j / 3), 0, 360);
                    }
                }
            }
            return;
        }
    }

    /**
     * Draws sprites 527 and 528 either side of the layer's label, bobbing in and out by up to 4 px
     * every 720 ms; nothing is drawn during a slide transition. Menus recentre x on the screen and
     * use animClock, the game centres on 120 and uses GameScreen.elapsed. Other displays keep the
     * given x with offset 0.
     */
    public static void drawSelectArrows(final Graphics graphics, final Layer layer, int x, final int y, final int rowHeight) {
        if (!SlideTransition.transitionActive) {
            int clock = 0;
            final int labelWidth = layer.label.width;
            final Display display = ScreenManager.current();
            if (display instanceof Container) {
                clock = GameController.animClock;
                x = (Display.width >> 1) - (labelWidth >> 1);
            }
            else if (display instanceof GameScreen) {
                clock = GameScreen.elapsed;
                x = 120 - (labelWidth >> 1);
            }
            final int offset = sineTable[(clock >> 1) % 360] / 80;
            ImageAtlas.draw(x + offset - 8, y + (rowHeight >> 1) - 1, 527, graphics);
            ImageAtlas.draw(x + labelWidth - offset + 8, y + (rowHeight >> 1) - 1, 528, graphics);
        }
    }

    private void loadSounds() {
        // Loads the effect atlases once per controller; sfxLoaded stays true even if sound is
        // later turned off.
        if (this.sfxLoaded) {
            return;
        }
        this.sfxLoaded = true;
        ImageAtlas.load(33);
        ImageAtlas.load(30);
        ImageAtlas.load(31);
        ImageAtlas.load(29);
        ImageAtlas.load(32);
        ImageAtlas.flush();
    }

    private static void loadSave() {
        try {
            GameController.saveIndex = 0;
            // Record layout is one byte of unlockedLevel, then eight big-endian shorts of bestScores,
            // 17 bytes in all. Any exception, including a shorter record, falls back to resetSave.
            final byte[] bytes = ScreenManager.loadBytes("j");
            GameController.unlockedLevel = bytes[GameController.saveIndex++];
            // selectedLevel starts at the highest unlocked level.
            GameController.selectedLevel = GameController.unlockedLevel;
            for (int i = 0; i <= 7; ++i) {
                GameController.bestScores[i] = readShort(bytes);
            }
        }
        catch (Exception ex) {
            resetSave();
        }
    }

    private static void resetSave() {
        // Scores 0 to 6 become 0 and score 7 becomes -1, the unset mark. The fresh record is
        // written at once, replacing any unreadable one.
        GameController.unlockedLevel = 0;
        GameController.selectedLevel = 0;
        for (int i = 0; i < 7; ++i) {
            GameController.bestScores[i] = 0;
        }
        GameController.bestScores[7] = -1;
        saveProgress();
    }

    private static int toUnsigned(final byte b) {
        return b & 0xFF;
    }

    private static short readShort(final byte[] array) {
        // Reads big-endian: bytes 0x05 and 0x14 give 1300. Masking each byte stops sign extension,
        // and the short cast turns 0xFF, 0xFF back into -1.
        return (short)((toUnsigned(array[GameController.saveIndex++]) << 8) | toUnsigned(array[GameController.saveIndex++]));
    }

    private static void writeShort(final byte[] array, final int i) {
        // Writes the low 16 bits, high byte first; -1 becomes 0xFF, 0xFF.
        array[GameController.saveIndex++] = (byte)(i >> 8 & 0xFF);
        array[GameController.saveIndex++] = (byte)(i & 0xFF);
    }

    public static void saveProgress() {
        // 1 byte for unlockedLevel plus 8 × 2 bytes of scores. Store failures are ignored.
        final byte[] array = new byte[17];
        GameController.saveIndex = 0;
        array[GameController.saveIndex++] = GameController.unlockedLevel;
        for (int i = 0; i < 8; ++i) {
            writeShort(array, GameController.bestScores[i]);
        }
        try {
            ScreenManager.saveBytes(array, "j");
            return;
        }
        catch (Exception ex) {}
    }

    /**
     * Shows display, or message screen 41 for null, and sets screenState 2. While paused, music 29
     * is kept in pendingMusic and started on resume.
     */
    private void showScreen(final Display display) {
        if (this.active) {
            this.pendingMusic = -1;
            MusicPlayer.playMidi(29, -1);
        }
        else {
            this.pendingMusic = 29;
        }
        if (display == null) {
            ScreenManager.show(Container.messageScreen(41), true);
        }
        else {
            ScreenManager.show(display, true);
        }
        this.screenState = 2;
        // Clearing resumePending lets the next resume restore or replay as usual, since a screen
        // is now in place.
        this.resumePending = false;
    }

    private void startGame(final int n) {
        // Starts level n fresh when no game has been started, otherwise resumes the existing one.
        // If a suspend arrived meanwhile, event 8 is posted instead of showing the game.
        if (!GameController.gameStarted) {
            GameScreen.startLevel(n);
            GameController.gameStarted = true;
        }
        else {
            GameScreen.resume();
        }
        if (this.active) {
            // Event 18 starts the level music; it is skipped while suspended.
            ScreenManager.postEvent(18, GameController.playScreen);
        }
        if (this.resumePending) {
            ScreenManager.postEvent(8, this);
            return;
        }
        ScreenManager.show(GameController.playScreen, true);
        this.screenState = 3;
    }

    private static void beginLoading() {
        // Menu atlas 22 is loaded for the menus and unloaded by enterLevel before the level
        // sprites load.
        ImageAtlas.load(22);
        ImageAtlas.flush();
    }

    private static void endLoading() {
        ImageAtlas.unload(22);
    }

    private static void prepareLevel(final int n) {
        // A resumed game keeps its loaded level.
        if (!GameController.gameStarted) {
            GameScreen.loadLevel(n);
        }
    }

    private static void loadLevelSprites(final int n) {
        // Level 7 loads a fixed set. Other levels load each levelSpriteIds entry whose bit is set
        // in spriteMask; mask 5 loads entries 0 and 2.
        if (n == 7) {
            ImageAtlas.load(9);
            ImageAtlas.load(14);
            ImageAtlas.load(25);
        }
        else {
            for (int i = 0; i < GameScreen.levelSpriteIds.length; ++i) {
                if ((GameScreen.spriteMask & 1 << i) != 0) {
                    ImageAtlas.load(GameScreen.levelSpriteIds[i]);
                }
            }
        }
        ImageAtlas.flush();
    }

    private static void releaseLevel() {
        // Drops the GameScreen caches and unloads every level sprite, whatever the mask was.
        GameScreen.spriteCache = null;
        GameScreen.layerCache = null;
        for (int i = 0; i < GameScreen.levelSpriteIds.length; ++i) {
            ImageAtlas.unload(GameScreen.levelSpriteIds[i]);
        }
    }

    private void enterLevel(final int n) {
        // Music and menu atlas 22 are released and gc is requested before level data loads. One
        // GameScreen is created and reused for every level.
        ScreenManager.show(ProgressIndicator.newIndeterminate(-1), true);
        MusicPlayer.releasePlayer();
        endLoading();
        System.gc();
        if (GameController.playScreen == null) {
            GameController.playScreen = new GameScreen();
        }
        prepareLevel(n);
        loadLevelSprites(n);
    }
}
