/**
 * MathUtil provides functions for fast fixed point arithmetic.
 * <p/>
 * The numbers are represented with fixed point, which is effectively integer
 * math. The point is placed after BITS number of bits.
 */
public class MathUtil {
    /**
     * Precision bits
     */
    private static final int BITS = 12;

    /**
     * Fixed-point 1.0 is 4096, and BITS / 3 = 4 is the number of decimal digits parseFixed keeps.
     */
    private static final int UNIT = 1 << BITS;

    /**
     * Scale factor table.
     */
    private static int[] SCALE_TABLE = {
            1 << BITS,
            11134,
            30266,
            82270,
            223636
    };

    /**
     * The default scale factor.
     */
    public static int DEFAULT_SCALE = SCALE_TABLE[1];

    /**
     * Creates a fixed point number from string with max four digits.
     *
     * @param num the string representing the number with maximal four decimal
     *            digits
     * @return fixed point integer
     */
    public static int parseFixed(final String num) {
        // num must be non-empty. Example: "1.5" pads to "5000", so (5001 * 4096) / 10000 = 2048,
        // plus 1 << 12 gives 6144. With no point, "-1" + 1 makes the fraction 0. Extra digits are
        // cut, not rounded.
        int start = 0;
        int stop = -1;
        String decimals = "-1";
        if (num.charAt(0) == '-') {
            start++;
        }
        stop = num.indexOf('.');
        if (stop >= 0) {
            decimals = num.substring(stop + 1, num.length());
            while (decimals.length() < BITS / 3) {
                decimals += "0";
            }
            if (decimals.length() > BITS / 3) {
                decimals = decimals.substring(0, BITS / 3);
            }
        } else {
            stop = num.length();
        }
        int sgn = 0;
        if (start != stop) {
            sgn = Integer.parseInt(num.substring(start, +stop));
        }
        int fract = (Integer.parseInt(decimals) + 1) * UNIT / 10000;
        fract += sgn << BITS;
        return num.charAt(0) == '-' ? -fract : fract;
    }

    /**
     * Multiplies two fixed point numbers.
     *
     * @param r1 the multiplier
     * @param r2 the multiplicand
     * @return fixed point integer to hold the result
     */
    public static int multiply(final int r1, final int r2) {
        // The product is formed in a long before the 12-bit shift. Example: 8192 * 12288 >> 12 =
        // 24576, so 2.0 * 3.0 = 6.0.
        return (int) (((long) r1 * (long) r2) >> BITS);
    }

    /**
     * Divides the numerator and denominator as fixed point integers.
     *
     * @param n the numerator.
     * @param d the denominator.
     * @return the division as a fixed point number, or 0 when d is 0.
     */
    public static int divide(final int n, final int d) {
        if (d == 0) {
            return 0;
        }
        // Shifting n left by 24 and the quotient right by 12 keeps the scale. Example: 24576 /
        // 8192 gives 12288, so 6.0 / 2.0 = 3.0.
        return (int) ((((long) n << (BITS * 2)) / d) >> BITS);
    }

    /**
     * Returns the absolute value as fixed point number.
     *
     * @param r a number
     * @return positive fixed point number
     */
    public static int abs(final int r) {
        return r < 0 ? -r : r;
    }

    /**
     * Calculates the square root of a fixed point numbers.
     *
     * @param x     the radicand
     * @param iters the number of iterations
     * @return the square root, or 0 for non-positive input
     */
    public static int sqrt(final int x, final int iters) {
        if (x < 0) {
            return 0;
        }
        if (x == 0) {
            return 0;
        }
        // Newton iteration starting at (x + 1.0) / 2; for x = 16384 (4.0) the first guess is 10240
        // (2.5).
        int r = (x + UNIT) >> 1;
        for (int i = 0; i < iters; i++) {
            r = (r + divide(x, r)) >> 1;
        }
        if (r < 0) {
            return 0;
        }
        return r;
    }

    /**
     * Calculates the square root of a fixed point numbers with default number
     * of iterations.
     *
     * @param x the radicand
     * @return the square root
     */
    public static int sqrtDefault(final int x) {
        return sqrt(x, 16);
    }

    /**
     * Computes the arc sine, 6434 (pi/2) - sqrt(1 - |x|) * p(|x|) for x in -UNIT..UNIT, where p is
     * a fixed point polynomial; the sign of x is carried over to the result.
     *
     * @param x the argument
     * @return fixed point value, or 0 when |x| exceeds UNIT
     */
    public static int asin(final int x) {
        if (abs(x) > UNIT) {
            return 0;
        }
        boolean neg = x < 0;
        int dx = x < 0 ? -x : x;

        // Horner's rule on |x|; the sign is restored at the end, so the result is odd in x.
        int p = multiply(multiply(multiply(multiply(35, dx) - 146, dx) + 347, dx) - 877, dx) + 6434;
        p = 6434
                - multiply(sqrtDefault(UNIT - dx), p);

        return neg ? -p : p;
    }

    /**
     * Computes the arc tangent as the arc sine of r / sqrt(1 + r * r).
     *
     * @param r value argument
     * @return result fixed point number
     */
    public static int atan(final int r) {
        // The ratio is mathematically within -1.0..1.0, the range asin accepts.
        // multiply(r, r) must fit an int, so |r| must stay below about 724.0.
        return asin(divide(r, sqrtDefault(UNIT + multiply(r, r))));
    }

}
