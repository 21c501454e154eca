package unnamed;

import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.IOException;

/**
 * Supplies one element per call and may fail with the checked exceptions of {@link LazyIterator#load()}.
 */
interface CheckedSupplier<T> {
    /**
     * @return the next element, or null when there are no more
     */
    T get() throws IOException, IllegalDataException;
}
