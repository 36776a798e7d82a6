/*
 * Stand-in for the support library's ArraySet (not served at the version this app needs): a Set
 * handing on to the JDK's.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ArraySet<E> extends AbstractSet<E> {

    /**
     * Insertion-ordered, unlike the library's ArraySet.
     */
    private final Set<E> elements = new LinkedHashSet<>();

    @Override
    public boolean add(E element) {
        return elements.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
