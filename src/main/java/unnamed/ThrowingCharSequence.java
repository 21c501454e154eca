/*
 * Models a character sequence whose reads may throw IOException and bridges it to CharSequence.
 * asCharSequence wraps failures in RuntimeIOException, slice builds views that read through to the
 * parent, and fromCharSequence wraps a plain sequence.
 */
package unnamed;

import com.nordedex.plugins.nextGenSequencing.exception.RuntimeIOException;

import java.io.IOException;

public abstract class ThrowingCharSequence {

  public abstract int length2() throws IOException;

  public abstract char charAt2(int index) throws IOException;

  public final ThrowingCharSequence slice(final int start, final int end) throws IOException {
    if (start < 0 || end < 0 || start > end) {
      throw new IndexOutOfBoundsException("Expected 0 <= start <= end, but " + start + ", " + end);
    }
    // The parent's length is checked only here; the view keeps end - start as its length
    // afterwards.
    final int length = length2();
    if (end > length) {
      throw new IndexOutOfBoundsException("Expected end <= " + length + ", but got " + end);
    }

    return new ThrowingCharSequence() {
      @Override
      public int length2() {
        return end - start;
      }

      @Override
      public char charAt2(int index) throws IOException {
        // For slice(2, 5), length2 is 3 and index 0 reads parent index 2.
        return ThrowingCharSequence.this.charAt2(index + start);
      }
    };
  }

  @Override
  public final String toString() {
    // StringBuilder reads the length and each char through the adapter, so an IOException surfaces
    // as RuntimeIOException.
    return new StringBuilder(asCharSequence()).toString();
  }

  public final ThrowingCharSequence fromCharSequence(final CharSequence sequence) {
    return new ThrowingCharSequence() {
      @Override
      public int length2() {
        return sequence.length();
      }

      @Override
      public char charAt2(int index) {
        return sequence.charAt(index);
      }
    };
  }

  public final CharSequence asCharSequence() {

    return new CharSequence() {
      @Override
      public int length() {
        try {
          return ThrowingCharSequence.this.length2();
        } catch (IOException e) {
          throw new RuntimeIOException(e);
        }
      }

      @Override
      public char charAt(int index) {
        try {
          return ThrowingCharSequence.this.charAt2(index);
        } catch (IOException e) {
          throw new RuntimeIOException(e);
        }
      }

      @Override
      public CharSequence subSequence(int start, int end) {
        try {
          // Bad bounds raise IndexOutOfBoundsException from slice; nested subSequence calls stack
          // their offsets.
          return ThrowingCharSequence.this.slice(start, end).asCharSequence();
        } catch (IOException e) {
          throw new RuntimeIOException(e);
        }
      }
    };
  }
}
