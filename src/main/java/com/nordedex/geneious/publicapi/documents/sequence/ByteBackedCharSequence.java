/*
 * Stores a character sequence as one byte per character and reads it back by casting each byte to
 * a char. The char-based constructors accept only characters 0-127 and throw for anything higher.
 * The byte[] constructor, the copy from another instance and getBytes all use the backing array
 * directly, so writes to it show through.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

/**
 * Use a byte array to back the data.  This uses less memory than a String as only characters
 * that fit in a byte are allowed.
 */
public class ByteBackedCharSequence implements CharSequence {
    private final byte[] bytes;

    /**
     * Constructs a ByteBackedSequence from the byte array given.  The byte array is not copied.
     */
    public ByteBackedCharSequence(byte[] bytes) {
        this.bytes = bytes;
    }

    public ByteBackedCharSequence(CharSequence sequence) {
        if(sequence instanceof ByteBackedCharSequence) {
            // Another instance's array is shared, not duplicated.
            bytes = ((ByteBackedCharSequence)sequence).bytes;
        } else {
            bytes = new byte[sequence.length()];
            for (int i = 0; i < sequence.length(); i++) {
                char c = sequence.charAt(i);
                // A char is never below Byte.MIN_VALUE, so in practice this rejects only
                // characters above 127, for example 'é'.
                if(c < Byte.MIN_VALUE || c > Byte.MAX_VALUE)throw new IllegalArgumentException("Character " + c + " is not a valid byte");
                bytes[i] = (byte)c;
            }
        }
    }


    public ByteBackedCharSequence(char[] c) {
        bytes = new byte[c.length];
        for (int i = 0; i < c.length; i++) {
            char character = c[i];
            if(character < Byte.MIN_VALUE || character > Byte.MAX_VALUE) {
                throw new IllegalArgumentException("Character " + character + " is not a valid byte");
            }
            bytes[i] = (byte)character;
        }
    }

    public int length() {
        return bytes.length;
    }

    public char charAt(int index) {
        return (char) bytes[index];
    }

    public CharSequence subSequence(int start, int end) {
        return CharSequenceUtilities.subSequence(this, start, end);
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(bytes.length);
        for(byte b : bytes) {
            builder.append((char)b);
        }
        // Each byte goes through the same char cast as charAt, so toString agrees with charAt at
        // every index.
        return StringUtilities.extract(builder);
    }
}
