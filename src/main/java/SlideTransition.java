/*
 * Paints a layer that slides in horizontally from a start offset to its resting x, slowing as it
 * gets close, and later wobbles briefly when its screen is shown again. The static
 * transitionActive flag is shared by every instance: each constructor sets it and each finished
 * slide clears it.
 */
import javax.microedition.lcdui.Graphics;

public final class SlideTransition extends Layer {
    private boolean entering;
    private int slideOffset;
    private int wobblePhase;           // >= 0 when wobbling, -1 when off
    private long lastFrameTime;
    private int elapsedMillis;
    public static boolean transitionActive;

    public SlideTransition(Label label, Container container, int startX) {
        this.label = label;
        this.container = container;
        this.entering = true;
        this.slideOffset = startX;
        this.wobblePhase = -1;
        transitionActive = true;
        this.elapsedMillis = 0;
    }

    public final void paint(Graphics g, int staticX, int staticY, boolean selected) {
        long now = System.currentTimeMillis();
        // lastFrameTime starts at 0, so the first difference is huge. The clamp to 1..50 ms caps
        // it at 50 and keeps each step small after pauses.
        int dt = (int) (now - lastFrameTime);
        lastFrameTime = now;
        if (dt < 1) {
            dt = 1;
        }
        if (dt > 50) {
            dt = 50;
        }
        elapsedMillis += dt;
        // After two seconds every slide-in in the container is stopped. A slide stopped here
        // never arrives, so it clears the shared flag as an arrival would: a slide added late
        // beside one painted for 2.1 s stops at once, and the selection arrows still come back.
        if (elapsedMillis > 2000) {
            int count = container.size();
            for (int i = 0; i < count; i++) {
                Layer layer = container.get(i);
                if (layer instanceof SlideTransition) {
                    if (((SlideTransition) layer).entering) {
                        transitionActive = false;
                    }
                    ((SlideTransition) layer).entering = false;
                }
            }
        }
        if (entering) {
            // The step is proportional to the remaining distance plus 10. With dt 20 and 200
            // pixels left, the step is 20*210/100 = 42. The minimum of 1 guarantees arrival, and a
            // start already at or past staticX snaps there at once.
            int step = (dt * (staticX - slideOffset + 10)) / 100;
            if (step < 1) {
                step = 1;
            }
            slideOffset += step;
            if (slideOffset >= staticX) {
                slideOffset = staticX;
                transitionActive = false;
                entering = false;
            }
            super.paint(g, slideOffset, staticY, false);
        } else {
            if (wobblePhase >= 0) {
                wobblePhase += dt;
                if (wobblePhase <= 720) {
                    // The divisor grows from 50 to 290 over the 720 ms, so the sine offset shrinks
                    // as the wobble runs.
                    staticX += GameController.sineTable[wobblePhase % 360] / (50 + wobblePhase / 3);
                } else {
                    wobblePhase = -1;
                }
            }
            super.paint(g, staticX, staticY, selected);
        }
    }

    public final void onShown(boolean restore) {
        // The wobble starts only on restore, after the slide has finished, and while the container
        // or a GameScreen is the current screen.
        if (restore && !entering && (ScreenManager.current() == container || (ScreenManager.current() instanceof GameScreen))) {
            wobblePhase = 0;
        }
    }
}
