/**
 * Holds a fixed block of twelve integers, zeroed when created.
 */
public final class TrackSegment
{
    int[] values = new int[12];
}
