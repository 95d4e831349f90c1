public interface Layout {

    public static final int halfHeight = BaseGame.screenHeight >> 1;
}
