/*
 * Holds a mutable tick count in a public field, which starts at zero.
 */
package subtitle;

/** Counts the progress ticks of one ticker run. */
public final class Counter {
    public int count;
}
