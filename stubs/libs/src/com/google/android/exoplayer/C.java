// Stands in for ExoPlayer v1's C (constants).
package com.google.android.exoplayer;

public final class C {

    public static final long UNKNOWN_TIME_US = -1L;
    public static final int LENGTH_UNBOUNDED = -1;
    public static final int RESULT_END_OF_INPUT = -1;

    private C() {
    }
}
