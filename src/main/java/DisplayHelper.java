/*
 * Builds the game on construction; start() records the screen size, gives the canvas graphics to
 * PlatformUtil and starts the loop thread. Each pass ticks the game and, only when a repaint was
 * requested, renders and flushes. Keys become game codes for BaseGame, hide and show go to the
 * game, and shutdown ends the loop, the sounds and the MIDlet.
 */
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The MIDP canvas and the game loop: creates the game (MenuScreen), runs tick/render on a thread
 * of its own, and turns MIDP key codes into the game's key codes 1..21.
 */
public final class DisplayHelper extends GameCanvas implements Runnable {
    /** Frame period in milliseconds. */
    static int framePeriod = 50;
    static int width;
    static int height;
    /** Set by PlatformUtil.requestRepaint(): the frame is ready to be drawn. */
    static boolean repaintRequested;

    private static DisplayHelper canvas;
    private static GameCanvasBase game;
    /**
     * Volatile so the loop thread sees the false that shutdown writes from another thread.
     */
    private static volatile boolean running;

    public DisplayHelper() {
        super(false);
        canvas = this;
        PlatformUtil.loadFonts();
        game = new MenuScreen();
    }

    public final void start() {
        width = this.getWidth();
        height = this.getHeight();
        PlatformUtil.instance.graphics = this.getGraphics();
        running = true;
        new Thread(this).start();
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            game.tick();
            if (repaintRequested) {
                // Cleared before rendering, so a request made during render survives to the next
                // pass.
                repaintRequested = false;
                game.render();
                this.flushGraphics();
            }

            // Sleeps the rest of the period: a 30 ms pass sleeps 20 ms; an overrun passes zero or
            // less.
            PlatformUtil.sleep((int)(framePeriod - (System.currentTimeMillis() - start)));
        }
    }

    public static void flush() {
        canvas.flushGraphics();
    }

    public static void shutdown() {
        running = false;
        Sound.stopAll();
        PlatformMIDlet.instance.notifyDestroyed();
    }

    protected final void hideNotify() {
        game.onHide();
    }

    protected final void showNotify() {
        game.onShow();
    }

    protected final void keyPressed(int keyCode) {
        int key = this.translateKey(keyCode);
        // 0 marks a key with no game code, and that key is dropped.
        if (key != 0) {
            BaseGame.instance.handleKey(key);
        }
    }

    /** A held key repeats as presses: the race reads its keys afresh every frame. */
    protected final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        int key = this.translateKey(keyCode);
        if (key != 0) {
            BaseGame.handleKeyRelease(key);
        }
    }

    private int translateKey(int keyCode) {
        // Digits '0'..'9' (48..57) become 1..10, so '5' (53) gives 6.
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 47;
        }

        // Raw codes are checked before game actions, so these keys keep their own codes 11..15.
        switch (keyCode) {
            case -8:
                return 13;
            case -7:
                return 15;
            case -6:
                return 14;
            case 35:
                return 11;
            case 42:
                return 12;
        }

        int action;
        // getGameAction throws for a code that is not a valid key, which is then treated as
        // unmapped.
        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }

        switch (action) {
            case FIRE:
                return 16;
            case UP:
                return 17;
            case DOWN:
                return 18;
            case LEFT:
                return 19;
            case RIGHT:
                return 20;
            default:
                return 0;
        }
    }
}
