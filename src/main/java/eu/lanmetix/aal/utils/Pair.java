package eu.lanmetix.aal.utils;

/**
 * Holds two final values. Either may be null, and equality and hash follow both values.
 */
public class Pair<F, S> {

    public final F first;

    public final S second;

    /**
     * Constructor for a Pair. Either object may be null.
     *
     * @param first  the first object in the Pair
     * @param second the second object in the pair
     */

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A a, B b) {
        return new Pair<A, B>(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Pair) {
            Pair p = (Pair) o;
            boolean firstEquals = (p.first == null) ? (first == null) : p.first.equals(first);
            boolean secondEquals = (p.second == null) ? (second == null) : p.second.equals(second);
            return firstEquals && secondEquals;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XOR gives Pair(a, b) and Pair(b, a) the same hash, and Pair(x, x) hashes to 0. equals
        // still tells them apart.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }
}
