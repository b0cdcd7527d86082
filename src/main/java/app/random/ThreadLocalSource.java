/*
 * Kotlin Random backed by the calling thread's ThreadLocalRandom, looked up again on each call
 * instead of being held in a field.
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

public final class ThreadLocalSource extends AbstractPlatformRandom {
    @Override
    public int nextInt(int origin, int bound) {
        // Origin is inclusive and bound exclusive; ThreadLocalRandom throws
        // IllegalArgumentException unless origin is less than bound.
        return ThreadLocalRandom.current().nextInt(origin, bound);
    }

    @Override
    public Random getImpl() {
        Random current = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(current, "current()");
        return current;
    }
}
