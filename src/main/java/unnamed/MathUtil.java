package unnamed;

/**
 * Fixed-point helpers. Values are scaled by 2880, and angles are degrees times 2880, so 518400 is
 * 180 degrees. Angles turn counter-clockwise from the x axis with y pointing up, so callers negate
 * the y part to get a screen offset.
 */
public final class MathUtil {

    private static final int ONE = Units.TICKS_PER_UNIT;

    /**
     * atan(2^-i) in millionths of a degree, for the CORDIC steps of angle.
     */
    private static final int[] ATAN = {
        45000000, 26565051, 14036243, 7125016, 3576334, 1789911, 895174, 447614, 223811, 111906,
        55953, 27976, 13988, 6994, 3497, 1749, 874, 437, 219, 109, 55, 27, 14, 7, 3, 2
    };

    /**
     * The integer square root, rounded down; 0 for values below 1.
     */
    public static long sqrt(long n) {
        long r = (long) Math.sqrt(n);
        while (r > 0 && r > n / r) {
            r--;
        }
        while (r + 1 <= n / (r + 1)) {
            r++;
        }
        return r;
    }

    /**
     * The direction of the vector (x, y) in thousandths of a degree, from 0 up to 360000. Example:
     * (1, 1) gives 45000 and (0, -5) gives 270000. The zero vector gives 0.
     */
    public static int angle(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        // Scaled up so that short vectors keep their precision through the shifts.
        long vx = (long) x << 24;
        long vy = (long) y << 24;
        int a = 0;
        if (vx < 0) {
            vx = -vx;
            vy = -vy;
            a = 180000000;
        }
        // Rotates the vector onto the x axis, summing the turns.
        for (int i = 0; i < ATAN.length; i++) {
            long nx;
            if (vy > 0) {
                nx = vx + (vy >> i);
                vy = vy - (vx >> i);
                a += ATAN[i];
            } else {
                nx = vx - (vy >> i);
                vy = vy + (vx >> i);
                a -= ATAN[i];
            }
            vx = nx;
        }
        // Rounded from millionths to thousandths.
        return ((a + 360000000) % 360000000 + 500) / 1000 % 360000;
    }

    /**
     * Starts a hash with one value; combine(int, int) adds more.
     */
    public static int combine(int value) {
        return combine(17, value);
    }

    public static int combine(int hash, int value) {
        return hash * 31 + value;
    }

    /**
     * v raised to the power n in fixed point. Example: pow(5760, 2) is 11520 (2 squared is 4).
     */
    public static long pow(long v, int n) {
        long result = ONE;
        for (int i = 0; i < n; i++) {
            result = result * v / ONE;
        }
        return result;
    }

    /**
     * The x part of speed along angle: speed times the cosine. Example: 2016000 at 518400 gives
     * -2016000.
     */
    public static int offsetX(int speed, int angle) {
        return round(speed * Math.cos(angle * Math.PI / 518400.0));
    }

    /**
     * The y part of speed along angle, positive upwards: speed times the sine. Example: 1440000
     * at 777600 gives -1440000.
     */
    public static int offsetY(int speed, int angle) {
        return round(speed * Math.sin(angle * Math.PI / 518400.0));
    }

    private static int round(double v) {
        return (int) Math.floor(v + 0.5);
    }
}
