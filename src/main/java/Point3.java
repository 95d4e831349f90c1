/**
 * Plain holder for three package-visible fields, with no behaviour.
 */
public final class Point3 {
   byte row;
   short col;
   int trackPos;
}
