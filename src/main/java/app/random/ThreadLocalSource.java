package app.random;

import java.util.concurrent.ThreadLocalRandom;

import x4.Checks;
import y4.AbstractRandomSource;

public final class ThreadLocalSource extends AbstractRandomSource {
    @Override
    public int nextInt2(int origin, int bound) {
        // Result lies in [origin, bound); origin must be below bound.
        return ThreadLocalRandom.current().nextInt(origin, bound);
    }

    @Override
    public java.util.Random getRandom() {
        // The returned instance belongs to the calling thread.
        java.util.Random current = ThreadLocalRandom.current();
        Checks.checkNotNull(current, "current()");
        return current;
    }
}
