/*
 * Generates pseudo-random ints by xorshift over four longs, time-seeding the first and fixing the
 * rest.
 */
package app.core;

public final class XorShiftRandom {
    /** 伪随机数种子 */
    private long seed, state1, state2, state3, temp;

    // XorShift PRNG
    public XorShiftRandom() {
        this(System.currentTimeMillis());
    }

    private XorShiftRandom(final long seed) {
        this.seed    = seed;
        this.state1  = 362436069;
        this.state2  = 521288629;
        this.state3  = 88675123;
    }

    public final int next() {
        // Each call shifts the words down one place and builds a new last word from the old first
        // and last.
        this.temp  = seed ^ (seed << 11);
        this.seed   = state1;
        this.state1 = state2;
        this.state2 = state3;
        this.state3 = (state3 ^ (state3 >> 19)) ^ (temp ^ (temp >> 8));
        return (int) (state3 % 4294967295L);
    }
}
