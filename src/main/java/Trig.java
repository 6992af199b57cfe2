/**
 * Sine in fixed point: sin(degrees) << 12, so 4096 stands for 1. A table holds 0 to 90 degrees; the
 * other quadrants are mirrored from it.
 */
public final class Trig {
    private static final short[] SINE = {
            0, 71, 143, 214, 286, 357, 428, 499, 570, 641,
            711, 782, 852, 921, 991, 1060, 1129, 1198, 1266, 1334,
            1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986,
            2048, 2110, 2171, 2231, 2290, 2349, 2408, 2465, 2522, 2578,
            2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996, 3044, 3091,
            3138, 3183, 3228, 3271, 3314, 3355, 3396, 3435, 3474, 3511,
            3547, 3582, 3617, 3650, 3681, 3712, 3742, 3770, 3798, 3824,
            3849, 3873, 3896, 3917, 3937, 3956, 3974, 3991, 4006, 4021,
            4034, 4046, 4056, 4065, 4074, 4080, 4086, 4090, 4094, 4095,
            4096};

    private Trig() {
    }

    /** Any angle, negative ones too: -30 gives -2048. */
    public static int sin(int degrees) {
        // Java's % keeps the sign: -30 stays -30, then becomes 330, and 330 > 180 gives -sin(150)
        // = -sin(30) = -2048.
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        if (degrees > 180) {
            return -sin(degrees - 180);
        }
        // 91 entries cover 0 to 90. Above 90 mirrors: 120 reads entry 60, and 180 reads entry 0.
        return SINE[degrees > 90 ? 180 - degrees : degrees];
    }
}
