package unnamed;

import java.util.Random;

/**
 * The play field's random numbers (colours of new chains and of the launcher, shuffles), seeded
 * once at start-up; nextInt(n) comes from java.util.Random.
 */
public final class SeededRandom extends Random {
    public SeededRandom(long seed) {
        super(seed);
    }
}
