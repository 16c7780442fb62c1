/*
 * Lazily turns each source item into any number of output items through the subclass's process
 * method and hands them out in the order they were added.
 */
package oracle.dbtools.common.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the items that {@link #process} makes of each source item: none, one or several.
 */
public abstract class M2NIterator<S, T> implements Iterator<T> {
    private final Iterator<S> source;
    /**
     * Holds the items made but not yet returned, first in first out.
     */
    private final Deque<T> ready = new ArrayDeque<>();

    protected M2NIterator(Iterator<S> source) {
        this.source = source;
    }

    /**
     * Makes the items of one source item, each given to {@link #add}.
     */
    protected abstract void process(S item);

    protected void add(T item) {
        ready.add(item);
    }

    @Override
    public boolean hasNext() {
        // Keeps pulling source items past any that make nothing: for source a, b, where process(a)
        // adds nothing and process(b) adds x and y, one call processes both and leaves x and y
        // ready.
        while (ready.isEmpty() && source.hasNext()) {
            process(source.next());
        }
        return !ready.isEmpty();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Once hasNext has filled the buffer, the following next calls drain it without touching
        // the source.
        return ready.poll();
    }
}
