/*
 * Stand-in for the support library's ArraySet, which is not served in the version this app calls:
 * a set kept in an array list, for the few elements the app keeps in it.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
    private final ArrayList<E> elements = new ArrayList<>();

    @Override
    public boolean add(E element) {
        return !elements.contains(element) && elements.add(element);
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
