/*
 * Lets iteration steps that throw checked IOException or IllegalDataException be used through the
 * plain Iterator and for-each loop. Subclasses implement hasNext2, next2 and remove2, and
 * iterator() returns an adapter that calls them, rethrowing each checked exception wrapped in its
 * runtime counterpart. wrap goes the other way, exposing a plain Iterator through the checked
 * methods.
 */
package unnamed;

import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;
import com.nordedex.plugins.nextGenSequencing.exception.RuntimeIOException;
import com.nordedex.plugins.nextGenSequencing.exception.RuntimeIllegalDataException;

import java.io.IOException;
import java.util.Iterator;

public abstract class CheckedIterator<T> implements Iterable<T> {

    public abstract boolean hasNext2() throws IOException, IllegalDataException;
    public abstract T next2() throws IOException, IllegalDataException;

    public abstract void remove2() throws IOException, UnsupportedOperationException;

    /**
     * The returned object delegates every call to the given iterator and uses none of this
     * instance's state.
     */
    public final CheckedIterator<T> wrap(final Iterator<T> iterator) {
        return new CheckedIterator<T>() {
            @Override
            public boolean hasNext2() {
                return iterator.hasNext();
            }

            @Override
            public T next2() {
                return iterator.next();
            }

            @Override
            public void remove2() throws UnsupportedOperationException{
                iterator.remove();
            }
        };
    }

    /**
     * Each call returns a new adapter, but all adapters share one position because they call the
     * same hasNext2 and next2.
     */
    public final Iterator<T> iterator() {
        return new Iterator<T>() {

            public boolean hasNext() {
                try {
                    return hasNext2();
                } catch (IOException e) {
                    throw new RuntimeIOException(e);
                } catch (IllegalDataException e) {
                    throw new RuntimeIllegalDataException(e);
                }
            }

            public T next() {
                try {
                    return next2();
                } catch (IOException e) {
                    throw new RuntimeIOException(e);
                } catch (IllegalDataException e) {
                    throw new RuntimeIllegalDataException(e);
                }
            }

            // remove2 declares no IllegalDataException, so only IOException needs wrapping here.
            public void remove() {
                try {
                    remove2();
                } catch (IOException e) {
                    throw new RuntimeIOException(e);
                }
            }
        };
    }
}
