package app.util;

import java.util.LinkedList;

/**
 * Keeps only the last maxSize entries added. toString() joins the entries without separators.
 */
public class BoundedList<E> extends LinkedList<E> {
    private final int maxSize;

    public BoundedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E element) {
        super.add(element);
        if (size() > maxSize) {
            removeFirst();
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (E element : this) {
            builder.append(element);
        }
        return builder.toString();
    }
}
