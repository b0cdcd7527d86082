/*
 * Checks that ThreadLocalSource gives values in the given range and always hands back the same
 * random generator on one thread.
 */
package app.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs on the app's host: Kotlin's Random looks up android.os.Build when it is first loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadLocalSourceTest {

    @Test
    public void givesValuesFromOriginUpToBoundAndTheThreadsRandom() {
        ThreadLocalSource source = new ThreadLocalSource();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 1000; i++) {
            int value = source.nextInt(-2, 3);
            assertTrue(value >= -2 && value < 3);
            seen.add(value);
        }
        // The bound is exclusive, so -2 to 2 gives five values. All five are expected to show up
        // in 1000 draws.
        assertEquals(5, seen.size());

        assertSame(source.getImpl(), source.getImpl());
    }
}
