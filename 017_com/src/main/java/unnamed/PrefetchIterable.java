package unnamed;

import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lazily-evaluated {@code CheckedIterable} that reads one element ahead.
 *
 * @param <T> the type of the elements
 */
public abstract class PrefetchIterable<T> extends CheckedIterable<T> {
    private T buffered;

    protected PrefetchIterable() {
    }

    private final AtomicBoolean started = new AtomicBoolean(false);

    // Computes the first element only once, on first access.
    protected final synchronized void fetch() throws IOException, IllegalDataException {
        // getAndSet makes the first computeNext run exactly once, even if several threads reach
        // this point together.
        if (!started.getAndSet(true)) {
            buffered = computeNext();
        }
    }

    @Override
    public final boolean hasMore() throws IOException, IllegalDataException {
        fetch();
        // A null buffer means the end, so a source cannot yield null as an element.
        return buffered != null;
    }

    @Override
    public final T nextElement() throws IOException, IllegalDataException {
        fetch();
        // Calling past the end throws IllegalStateException instead of returning null.
        if (!hasMore())
            throw new IllegalStateException();

        T value = buffered;
        // Fetching the following element now keeps hasMore a plain null check; this read is
        // outside the lock.
        buffered = computeNext();
        return value;
    }

    // Returns null once there are no more elements.
    protected abstract T computeNext() throws IOException, IllegalDataException;

    /**
     * Elements are computed, not stored, so removal is never supported.
     */
    @Override
    public final void removeElement() {
        throw new UnsupportedOperationException();
    }
}
