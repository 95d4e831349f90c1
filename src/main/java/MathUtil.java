/**
 * Fixed-point arithmetic with 16 fractional bits. multiply and divide widen to long and shift by
 * 16. length2 and length3 sum squares in long through the squaredLength methods, shift the sum
 * back to 16.16 and pass it to sqrtFixed. multiply and both squaredLength methods leave the
 * unshifted product in the static lastProduct, and sqrtFixed keeps its running estimate in the
 * static lastQuotient, so these calls write shared state.
 */
public final class MathUtil {
    private static long lastProduct;
    private static long lastQuotient;

    private static final long sqrtFixed(long n) {
        // A zero input returns zero directly.
        if (n == 0L) return 0L;

        // Newton's method finds the root of n << 16, so a 16.16 input gives a 16.16 root. It
        // starts from (n + 1.0) / 2 and runs a fixed 17 steps: n = 4 << 16 settles at 2 << 16 =
        // 131072.
        lastQuotient = n + 0x10000 >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;
        lastQuotient = lastQuotient + (n << 16) / lastQuotient >>> 1;

        return lastQuotient;
    }

    public static final int length3(int x, int y, int z) {
        return (int) sqrtFixed(squaredLength3(x, y, z));
    }

    /**
     * length2(3 << 16, 4 << 16) sums to 25 << 32, shifts to 25 << 16 and returns 5 << 16.
     */
    public static final int length2(int x, int y) {
        return (int) sqrtFixed(squaredLength2(x, y));
    }

    public static final int divide(int a, int b) {
        // Shifting the widened dividend keeps 16 fractional bits. A b of 0 throws
        // ArithmeticException, and the cast truncates quotients beyond int range.
        return (int) (((long) a << 16) / b);
    }

    public static final int multiply(int a, int b) {
        return (int) ((lastProduct = (long) a * (long) b) >> 16);
    }

    public static final long squaredLength3(int x, int y, int z) {
        lastProduct = (long) x * (long) x + (long) y * (long) y + (long) z * (long) z;
        return lastProduct >> 16;
    }

    public static final long squaredLength2(int x, int y) {
        lastProduct = (long) x * (long) x + (long) y * (long) y;
        return lastProduct >> 16;
    }

    public static final int percentOf(int value, int percent) {
        // Multiplying by percent in 16.16 form and dividing by 100 << 16 gives value * percent /
        // 100, so percentOf(200, 25) = 5000 / 100 = 50.
        return divide(multiply(value, percent << 16), 6553600);
    }

    public static final int abs(int n) {
        if (n < 0) {
            // Integer.MIN_VALUE negates to itself and stays negative.
            return -n;
        }
        return n;
    }

}
