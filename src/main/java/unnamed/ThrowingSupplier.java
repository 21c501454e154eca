/*
 * Supplier whose get may throw IOException or IllegalDataException; Lookahead.fromSource adapts
 * one.
 */
package unnamed;

import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.IOException;

public interface ThrowingSupplier<T> {
  T get() throws IOException, IllegalDataException;
}
