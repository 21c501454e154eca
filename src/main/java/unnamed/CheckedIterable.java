/*
 * Lets sources whose checked methods may throw IOException or IllegalDataException act as ordinary
 * Iterables: iterator() rethrows those as RuntimeIOException or RuntimeIllegalDataException, and
 * fromIterator goes the other way. All cursor state lives in the subclass.
 */
package unnamed;

import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;
import com.nordedex.plugins.nextGenSequencing.exception.RuntimeIOException;
import com.nordedex.plugins.nextGenSequencing.exception.RuntimeIllegalDataException;

import java.io.IOException;
import java.util.Iterator;

public abstract class CheckedIterable<T> implements Iterable<T> {
  public abstract boolean hasNext2() throws IOException, IllegalDataException;

  public abstract T next2() throws IOException, IllegalDataException;

  public abstract void remove2() throws IOException, UnsupportedOperationException;

  /**
   * Each method passes straight to the given iterator, so its own exceptions surface unchanged,
   * and the receiver instance is not used.
   */
  public final CheckedIterable<T> fromIterator(final Iterator<T> iterator) {
    return new CheckedIterable<T>() {
      @Override
      public boolean hasNext2() {
        return iterator.hasNext();
      }

      @Override
      public T next2() {
        return iterator.next();
      }

      @Override
      public void remove2() throws UnsupportedOperationException {
        iterator.remove();
      }
    };
  }

  @Override
  public final Iterator<T> iterator() {

    // The adapter keeps no position, so every iterator() call shares one cursor, and a second loop
    // continues rather than restarts.
    return new Iterator<T>() {
      @Override
      public boolean hasNext() {
        try {
          return hasNext2();
        } catch (IOException e) {
          throw new RuntimeIOException(e);
        } catch (IllegalDataException e) {
          throw new RuntimeIllegalDataException(e);
        }
      }

      @Override
      public T next() {
        try {
          return next2();
        } catch (IOException e) {
          throw new RuntimeIOException(e);
        } catch (IllegalDataException e) {
          throw new RuntimeIllegalDataException(e);
        }
      }

      @Override
      public void remove() {

        // UnsupportedOperationException is unchecked and passes through unwrapped.
        try {
          remove2();
        } catch (IOException e) {
          throw new RuntimeIOException(e);
        }
      }
    };
  }
}
