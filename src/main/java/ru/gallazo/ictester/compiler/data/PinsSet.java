/*
 * Keeps pin numbers sorted in ascending order without duplicates, and append adds a whole
 * collection and returns the same set so calls can be chained.
 */
package ru.gallazo.ictester.compiler.data;

import java.util.Collection;
import java.util.TreeSet;

/** A sorted set of pin numbers. */
public class PinsSet extends TreeSet<Integer> {

    public PinsSet() {
    }

    public PinsSet(final Collection<Integer> pins) {
        super(pins);
    }

    public PinsSet append(final Collection<Integer> pins) {
        addAll(pins);
        return this;
    }
}
