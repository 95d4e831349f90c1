/**
 * Abstract base of the game (BaseGame): the hooks the platform canvas (DisplayHelper) drives.
 */
public abstract class GameCanvasBase {

    public abstract void onHide();

    public abstract void onShow();

    public abstract void handleKey(int key);

    public abstract void tick();

    public abstract void render();
}
