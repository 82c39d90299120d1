package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Single full screen canvas on which screens are shown.
 */
public final class GameDisplay extends GameCanvas {

    public boolean inKeyEvent;
    private static GameDisplay instance;
    /**
     * The constructor fetches graphics again after entering full-screen mode, replacing the one
     * taken here.
     */
    public Graphics graphics = getGraphics();
    public Screen currentScreen;

    public static GameDisplay getInstance() {
        if (instance == null) {
            instance = new GameDisplay();
        }
        return instance;
    }

    private GameDisplay() {
        super(false);


        setFullScreenMode(true);
        graphics = getGraphics();
    }

    public final void showNotify() {
        if (currentScreen != null) {
            currentScreen.paint();
        }
    }

    /**
     * Paints at once, so the screen must not be null.
     */
    public final void setScreen(Screen currentScreen) {
        this.currentScreen = currentScreen;
        currentScreen.paint();
    }

    /**
     * Handles the key pressed event.
     *
     */
    public final synchronized void keyPressed(int keyCode) {

        // The flag makes flushGraphics called from a key handler wait until its repaint is shown.
        inKeyEvent = true;
        currentScreen.handleKey(keyCode);
        inKeyEvent = false;
    }

    public final synchronized void keyRepeated(int keyCode) {
        // Repeats act as presses; the lock already held is re-entered.
        keyPressed(keyCode);
    }

    /**
     * Shows what was drawn. Only a key's own drawing waits until it is shown: another thread
     * draws holding this display, and a key queued before its repaint waits for the display.
     */
    public final void flushGraphics() {
        repaint();
        if (inKeyEvent) {
            serviceRepaints();
        }
    }

    /**
     * Pointer events need a current screen and are not synchronized with key events.
     */
    public final void pointerPressed(int x, int y) {
        currentScreen.handlePointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        currentScreen.handlePointerReleased(x, y);
    }

    public final void pointerDragged(int x, int y) {
        currentScreen.handlePointerDragged(x, y);
    }

    /**
     * Called when the size of the canvas changes; resizes and
     * repaints the current screen.
     */
    public final void sizeChanged(int w, int h) {
        // Size changes before any screen is set are ignored.
        if (currentScreen != null) {
            currentScreen.setSize(w, h);
            currentScreen.paint();
        }
    }
}
