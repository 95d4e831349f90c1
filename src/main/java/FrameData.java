/**
 * Holds per-frame animation arrays together with a frame count, flags and a loaded marker.
 */
public final class FrameData {
    int frameCount;
    byte flags;
    byte[][] frameFaces;
    int[][] frameVertices;
    int[] frameTimes;
    short[][] frameOffsets;
    boolean loaded;
}
