/*
 * Yields a BufferedReader's lines through Lookahead; readLine's null at end of input ends the
 * iteration.
 */
package unnamed;

import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.BufferedReader;
import java.io.IOException;

public final class LineIterator extends Lookahead {
  final BufferedReader reader;

  public LineIterator(BufferedReader reader) {
    this.reader = reader;
  }

  protected String readLine() throws IOException {
    return reader.readLine();
  }

  @Override
  protected Object computeNext() throws IOException, IllegalDataException {
    return readLine();
  }
}
