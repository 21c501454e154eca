package unnamed;

import com.nordedex.plugins.nextGenSequencing.exception.RuntimeIOException;

import java.io.IOException;

/**
 * Read-only character sequence whose length and reads may throw IOException.
 */
public abstract class CharSource {

    /**
     * @return the length of this source
     * @throws IOException if an I/O error occurs
     */
    public abstract int length() throws IOException;

    /**
     * Get the character at the specified index
     *
     * @param index the index to read
     * @return the character at the given index
     * @throws IOException if an I/O error occurs
     */
    public abstract char charAt(int index) throws IOException;

    /**
     * Get a sub-source of this source and the given range
     *
     * @param beginIndex inclusive
     * @param endIndex exclusive
     * @return the slice
     * @throws IOException if an I/O error occurs
     */
    public final CharSource slice(final int beginIndex, final int endIndex) throws IOException {
        // Bounds are checked once, when the slice is made; later changes to the parent's length
        // are not checked again.
        if(beginIndex < 0 || endIndex < 0 || beginIndex > endIndex) throw new IndexOutOfBoundsException("Expected 0 <= start <= end, but " + beginIndex + ", " + endIndex);
        final int length = length();
        if(endIndex > length) throw new IndexOutOfBoundsException("Expected end <= " + length + ", but got " + endIndex);
        return new CharSource() {
            @Override
            public int length() {
                // For example, slice(2, 5) has length 3 and its charAt(0) reads parent index 2.
                return endIndex - beginIndex;
            }

            @Override
            public char charAt(int index) throws IOException {
                // Indexes are not checked against the slice length, so an index past the slice
                // reads the parent beyond endIndex.
                return CharSource.this.charAt(index + beginIndex);
            }
        };
    }

    @Override
    public final String toString() {
        // Copies every character through asCharSequence(), so an IOException surfaces here as
        // RuntimeIOException.
        return new StringBuilder(asCharSequence()).toString();
    }

    /**
     * The instance this is called on is not used; the result reads the given sequence directly.
     */
    public final CharSource fromChars(final CharSequence chars) {
        return new CharSource() {
            @Override
            public int length() {
                return chars.length();
            }

            @Override
            public char charAt(int index) {
                return chars.charAt(index);
            }
        };
    }

    /**
     * Live view over this source: IOException from any call is rethrown as RuntimeIOException, and
     * subSequence shares storage with this source through slice().
     */
    public final CharSequence asCharSequence() {
        return new CharSequence() {
            public int length() {
                try {
                    return CharSource.this.length();
                } catch (IOException e) {
                    throw new RuntimeIOException(e);
                }
            }

            public char charAt(int index) {
                try {
                    return CharSource.this.charAt(index);
                } catch (IOException e) {
                    throw new RuntimeIOException(e);
                }
            }

            public CharSequence subSequence(int start, int end) {
                try {
                    return CharSource.this.slice(start, end).asCharSequence();
                } catch (IOException e) {
                    throw new RuntimeIOException(e);
                }
            }
        };
    }
}
