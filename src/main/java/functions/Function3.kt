package functions

import kotlin.Function

/**
 * A function that takes 3 arguments.
 */
public interface Function3<in P1, in P2, in P3, out R> : Function<R> {
    /**
     * @param t1 the first function argument
     * @param t2 the second function argument
     * @param t3 the third function argument
     * @return the function result
     */
    public operator fun invoke(t1: P1, t2: P2, t3: P3): R
}
