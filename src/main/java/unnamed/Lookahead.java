/*
 * Turns the pull function computeNext into a checked iterator. The first hasNext2 or next2 fetches
 * once, and each next2 hands out the held element and fetches its successor, so the source is read
 * one element ahead.
 */
package unnamed;

import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

// Keeps one element fetched ahead; a null from computeNext marks the end.
public abstract class Lookahead<T> extends CheckedIterable<T> {
  protected Lookahead() {

  }

  /**
   * Set on first access, so ensureLoaded fetches at most once; afterwards only next carries state.
   */
  private final AtomicBoolean fetched = new AtomicBoolean(false);

  protected final synchronized void ensureLoaded() throws IOException, IllegalDataException {
    if (!fetched.getAndSet(true))
      this.next = computeNext();
  }

  @Override
  public final boolean hasNext2() throws IOException, IllegalDataException {
    ensureLoaded();
    return this.next != null;
  }

  @Override
  public final T next2() throws IOException, IllegalDataException {
    ensureLoaded();

    if (!hasNext2()) {
      // Exhaustion is reported as IllegalStateException.
      throw new IllegalStateException();
    }
    T result = this.next;
    // After a null, computeNext is never called again.
    this.next = this.computeNext();
    return result;
  }

  private T next;

  protected abstract T computeNext() throws IOException, IllegalDataException;

  static <InternalT> Lookahead fromSource(final ThrowingSupplier<InternalT> supplier) {
    return new Lookahead() {
      @Override
      protected InternalT computeNext() throws IOException, IllegalDataException {
        return supplier.get();
      }
    };
  }


  @Override
  public final void remove2() {
    throw new UnsupportedOperationException();
  }
}
