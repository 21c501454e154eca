/*
 * Stores an RNA sequence of A, C, G and U at two bits per base, four bases to a byte, after a
 * one-byte header. Text is packed in order and any character outside the alphabet is rejected. A
 * packed array, or another instance's array, is adopted without a copy. Reads take the length from
 * the header and pull one two-bit field from the byte that holds the requested index.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class Compact2BitRnaCharSequence extends CompactCharSequence {
    /**
     * Byte 0 holds the count of unused slots (0 to 3) in the last byte; each later byte packs four
     * bases, the first in its top two bits.
     */
    final byte[] packed;

    private final static char[] symbols = new char[] {'A', 'C', 'G', 'U'};

    /**
     * Gives each character its two-bit code, with -1 for characters that cannot be stored.
     */
    final static byte[] reverseChars = buildReverseChars(symbols);

    public Compact2BitRnaCharSequence(byte[] packed) {
        this.packed = packed;
    }

    public Compact2BitRnaCharSequence(CharSequence seq) {
        if(seq instanceof Compact2BitRnaCharSequence) {
            packed = ((Compact2BitRnaCharSequence)seq).packed;
        }
        else {
            int len = seq.length();
            // Example: 6 bases need 2 data bytes and the header, so 3 bytes, and byte 0 becomes 4
            // - 2 = 2 unused slots.
            packed = new byte[((len + 3) / 4) + 1];
            packed[0] = (byte)(len % 4);
            if(packed[0] != 0) {
                packed[0] = (byte)(4 - packed[0]);
            }
            assert(len == length());
            int p = 1;
            for (int i = 0; i < len; i += 4) {
                byte c1 = reverseChars[seq.charAt(i)];      // Left shift 6 bits
                // Missing slots at the end take code 0 and are not counted by length().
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
        // Four slots per data byte less the unused count; 3 bytes with header 2 give 8 - 2 = 6.
        return ((packed.length-1)*4) - packed[0];
    }

    @Override
    public char charAt(int index) {
        // The +1 skips the header, and index&3 selects the field, top bits first. The mask comes
        // before the shift so a negative byte cannot give a negative symbol index. Index 6 reads
        // bits 0x0C of packed[2].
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
        // Hands out the internal array, so any change to it changes this sequence.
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
