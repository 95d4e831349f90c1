/**
 * Shares hintTop, half the screen height, for example 160 on a 320-pixel screen.
 */
public interface Layout {

    public static final int hintTop = BaseGame.screenHeight >> 1;
}
