/**
 * Mutable integer 3D vector whose operations change the receiver and return it, so calls chain, as
 * in v.set(a).subtract(b).normalize3(). Scaling and normalising go through MathUtil. The distance
 * helpers write static scratch fields that every instance shares.
 */
public final class Vector3 {
   public int x;
   public int y;
   public int z;
   /**
    * Each distance call overwrites these before reading them back.
    */
   static int scratchX;
   static int scratchY;
   static int scratchZ;
   static int scratchW;

   public final Vector3 set(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
      return this;
   }

   public final Vector3 set(Vector3 other) {
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
      return this;
   }

   public final Vector3 add(int dx, int dy, int dz) {
      this.x += dx;
      this.y += dy;
      this.z += dz;
      return this;
   }

   public final Vector3 add(Vector3 other) {
      this.x += other.x;
      this.y += other.y;
      this.z += other.z;
      return this;
   }

   public final Vector3 subtract(int dx, int dy, int dz) {
      this.x -= dx;
      this.y -= dy;
      this.z -= dz;
      return this;
   }

   public final Vector3 subtract(Vector3 other) {
      this.x -= other.x;
      this.y -= other.y;
      this.z -= other.z;
      return this;
   }

   public final Vector3 normalize3() {
      int len;
      if ((len = MathUtil.length3(this.x, this.y, this.z)) == 0) {
         return this;
      } else {
         this.x = MathUtil.divide(this.x, len);
         this.y = MathUtil.divide(this.y, len);
         this.z = MathUtil.divide(this.z, len);
         return this;
      }
   }

   /**
    * The length uses only x and y, but all three components are divided by it. A zero planar
    * length leaves the vector unchanged.
    */
   public final Vector3 normalize2() {
      int len;
      if ((len = MathUtil.length2(this.x, this.y)) == 0) {
         return this;
      } else {
         this.x = MathUtil.divide(this.x, len);
         this.y = MathUtil.divide(this.y, len);
         this.z = MathUtil.divide(this.z, len);
         return this;
      }
   }

   public final Vector3 negate() {
      this.x = -this.x;
      this.y = -this.y;
      this.z = -this.z;
      return this;
   }

   public final Vector3 scale(int factor) {
      this.x = MathUtil.multiply(this.x, factor);
      this.y = MathUtil.multiply(this.y, factor);
      this.z = MathUtil.multiply(this.z, factor);
      return this;
   }

   /**
    * Uses plain integer division, which truncates toward zero, unlike scale, which goes through
    * MathUtil.multiply. A divisor of 0 throws ArithmeticException.
    */
   public final Vector3 divide(int divisor) {
      this.x /= divisor;
      this.y /= divisor;
      this.z /= divisor;
      return this;
   }

   public final Vector3 addScaled(Vector3 other, int factor) {
      this.x += MathUtil.multiply(other.x, factor);
      this.y += MathUtil.multiply(other.y, factor);
      this.z += MathUtil.multiply(other.z, factor);
      return this;
   }

   /**
    * Combines x times other.y minus y times other.x through MathUtil.multiply, and z plays no
    * part.
    */
   public final int cross2D(Vector3 other) {
      return MathUtil.multiply(this.x, other.y) - MathUtil.multiply(this.y, other.x);
   }

   /**
    * Each difference is arithmetic-shifted right by 4 before being passed on, so a difference of
    * 160 arrives as 10 and -1 arrives as -1. The result is narrowed to int.
    */
   public final int distance2D(Vector3 other) {
      scratchX = this.x - other.x >> 4;
      scratchY = this.y - other.y >> 4;
      return (int)MathUtil.squaredLength2(scratchX, scratchY);
   }

   /**
    * Uses the same shift by 4 on all three axes, and the result stays a long.
    */
   public final long distance3D(Vector3 other) {
      scratchX = this.x - other.x >> 4;
      scratchY = this.y - other.y >> 4;
      scratchZ = this.z - other.z >> 4;
      return MathUtil.squaredLength3(scratchX, scratchY, scratchZ);
   }
}
