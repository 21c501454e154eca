/*
 * Adapts a source whose reads can throw the checked IOException and IllegalDataException into a
 * plain Iterable that works in for-each loops. Subclasses implement hasMore, nextElement and
 * removeElement, and iterator returns a view that forwards each call and rethrows checked failures
 * wrapped in matching runtime exceptions.
 */
package unnamed;

import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;
import com.nordedex.plugins.nextGenSequencing.exception.RuntimeIOException;
import com.nordedex.plugins.nextGenSequencing.exception.RuntimeIllegalDataException;

import java.io.IOException;
import java.util.Iterator;

public abstract class CheckedIterable<T> implements Iterable<T> {

    public abstract boolean hasMore() throws IOException, IllegalDataException;

    public abstract T nextElement() throws IOException, IllegalDataException;

    public abstract void removeElement() throws IOException, UnsupportedOperationException;

    @Override
    public final Iterator<T> iterator() {
        // The returned iterator keeps no state of its own, so every iterator from one instance
        // advances the same underlying position.
        return new Iterator<T>() {

            @Override
            public boolean hasNext() {
                try {
                    return hasMore();
                } catch (IOException e) {
                    throw new RuntimeIOException(e);
                } catch (IllegalDataException e) {
                    throw new RuntimeIllegalDataException(e);
                }
            }

            @Override
            public T next() {
                try {
                    return nextElement();
                } catch (IOException e) {
                    throw new RuntimeIOException(e);
                } catch (IllegalDataException e) {
                    throw new RuntimeIllegalDataException(e);
                }
            }

            @Override
            public void remove() {
                try {
                    // Only IOException is wrapped here, so an UnsupportedOperationException from
                    // removeElement reaches the caller unchanged.
                    removeElement();
                } catch (IOException e) {
                    throw new RuntimeIOException(e);
                }
            }
        };
    }
}
