/*
 * Buffers one element ahead. The first hasNext2 or next2 call loads the first element, and each
 * next2 returns the buffered element and loads the one after it. A null from load marks the end,
 * and removal always throws.
 */
package unnamed;

import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LazyIterator<T> extends CheckedIterator<T> {

    private T value;
    protected LazyIterator() {}

    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Synchronized, so the first load runs at most once even when callers race.
     */
    protected final synchronized void ensureLoaded() throws IOException, IllegalDataException {
        if(!initialized.getAndSet(true)) {
            value = load();
        }
    }

    @Override
    public final boolean hasNext2() throws IOException, IllegalDataException {
        ensureLoaded();
        return value != null;
    }

    @Override
    public final T next2() throws IOException, IllegalDataException {
        ensureLoaded();
        if(!hasNext2()) throw new IllegalStateException();
        T result = value;
        // Loading the following element now lets hasNext2 answer without reading, and a null here
        // ends iteration.
        value = load();
        return result;
    }

    /**
     * @return the next element, or null when there are no more
     */
    protected abstract T load() throws IOException, IllegalDataException;

    static <InternalT> LazyIterator of(CheckedSupplier<InternalT> supplier) {
        return new LazyIterator<InternalT>() {
            @Override
            protected InternalT load() throws IOException, IllegalDataException {
                return supplier.get();
            }
        };
    }

    @Override
    public final void remove2() {
        throw new UnsupportedOperationException();
    }
}
