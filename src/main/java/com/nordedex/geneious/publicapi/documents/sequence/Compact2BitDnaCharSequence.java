/*
 * Stores a DNA sequence of A, C, G and T at two bits per base, four bases to a byte, behind a
 * one-byte header. Text is packed in order and rejected if it holds any other character. A packed
 * array, or the array of another instance, is taken over as is and not copied. Reads use the
 * header to get the length, then pick a two-bit field from the byte that holds the index.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class Compact2BitDnaCharSequence extends CompactCharSequence {
    /**
     * Byte 0 holds how many slots in the last byte are padding (0 to 3); each byte after it holds
     * four bases, the first base in the top two bits.
     */
    final byte[] packed;

    private final static char[] symbols = new char[] {'A', 'C', 'G', 'T'};

    /**
     * Maps a character to its two-bit code; an entry of -1 marks a character this class cannot
     * store.
     */
    final static byte[] reverseChars = buildReverseChars(symbols);

    public Compact2BitDnaCharSequence(byte[] packed) {
        this.packed = packed;
    }

    public Compact2BitDnaCharSequence(CharSequence seq) {
        if(seq instanceof Compact2BitDnaCharSequence) {
            packed = ((Compact2BitDnaCharSequence)seq).packed;
        }
        else {
            int len = seq.length();
            // Example: 5 bases need 2 data bytes plus the header, so 3 bytes, and byte 0 becomes 4
            // - 1 = 3 padding slots.
            packed = new byte[((len + 3) / 4) + 1];
            packed[0] = (byte)(len % 4);
            if(packed[0] != 0) {
                packed[0] = (byte)(4 - packed[0]);
            }
            assert(len == length());
            int p = 1;
            for (int i = 0; i < len; i += 4) {
                byte c1 = reverseChars[seq.charAt(i)];      // Left shift 6 bits
                // Slots past the end get code 0; length() leaves them out, so they do not count as
                // bases.
                byte c2 = i+1 < len ? reverseChars[seq.charAt(i+1)] : 0;      // Left shift 4 bits
                byte c3 = i+2 < len ? reverseChars[seq.charAt(i+2)] : 0;      // Left shift 2 bits
                byte c4 = i+3 < len ? reverseChars[seq.charAt(i+3)] : 0;
                if(c1 == -1 || c2 == -1 || c3 == -1 || c4 == -1)
                    throw new IllegalArgumentException("Unsupported character");

                packed[p++] = (byte)((c1 << 6) + (c2 << 4) + (c3 << 2) + c4);
            }
        }
    }

    /**
     * @return The number of characters in this sequence.
     */
    public int length() {
        // Four slots per data byte minus the padding count; 3 bytes with header 3 give 8 - 3 = 5.
        return ((packed.length-1)*4) - packed[0];
    }

    @Override
    public char charAt(int index) {
        // Skips the header, then selects the field with index&3, top bits first. Masking before
        // the shift keeps a sign-extended byte from giving a negative symbol index. Index 5 reads
        // bits 0x30 of packed[2].
        byte block = packed[(index>>2)+1];
        switch(index&3) {
            case 0:  return symbols[(block&0xC0) >> 6];
            case 1:  return symbols[(block&0x30) >> 4];
            case 2:  return symbols[(block&0x0C) >> 2];
            case 3:  return symbols[block&0x03];
            default: throw new IllegalStateException();
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        byte block = packed[(index>>2)+1];
        switch(index&3) {
            case 0:  return symbols[(block&0xC0) >> 6];
            case 1:  return symbols[(block&0x30) >> 4];
            case 2:  return symbols[(block&0x0C) >> 2];
            case 3:  return symbols[block&0x03];
            default: throw new IllegalStateException();
        }
    }

    public static boolean supportsCharacters(CharSequence seq) {
        return isEncodable(seq, reverseChars);
    }

    @Override
    public byte[] getBytes() {
        // Returns the live array, so changes a caller makes to it show up in this sequence.
        return packed;
    }

    @Override
    protected byte[] getCharacterToStateIndexLookup() {
        return reverseChars;
    }

    @Override
    public int countGaps(int start, int end) {
        return 0;
    }
}
