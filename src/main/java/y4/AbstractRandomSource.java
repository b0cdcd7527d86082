package y4;

import java.util.Random;

/**
 * A source of random values for the calling code.
 */
public abstract class AbstractRandomSource {
    /**
     * Returns a random int in [origin, bound).
     */
    public abstract int nextInt2(int origin, int bound);

    public abstract Random getRandom();
}
