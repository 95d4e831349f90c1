public final class ScoreBuffer
{
    int[] values = new int[12];
}
