/*
 * Packs sequences over sixteen symbols (the nucleotides, N, '-', '?' and the ambiguity codes R, Y,
 * M, W, S, K, B and D) at four bits each. Two characters go in each byte, after a header byte.
 * Text is encoded pair by pair and rejected on any character the table marks unsupported, and
 * packed arrays can be wrapped directly. Reads take the high nibble for even indices and the low
 * nibble for odd ones.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class Compact4BitCharSequence extends CompactCharSequence {

    /**
     * Byte 0 is 1 when the last byte holds only one character, else 0.
     */
    final byte[] packed;
    
    private final static char[] symbols =
        new char[] {'A', 'C', 'G', 'T', 'U', 'N', '-', '?', 'R', 'Y', 'M', 'W', 'S', 'K', 'B', 'D'};

    final static byte[] reverseChars = buildReverseChars(symbols);

    public Compact4BitCharSequence(byte[] packed) {
        this.packed = packed;
    }

    public Compact4BitCharSequence(CharSequence seq) {
        if(seq instanceof Compact4BitCharSequence) {
            packed = ((Compact4BitCharSequence)seq).packed;
        }
        else {
            int len = seq.length();
            // Example: 3 characters give 2 data bytes and the header, header value 1, and length()
            // later gives 4 - 1 = 3.
            packed = new byte[((len + 1) / 2) + 1];
            packed[0] = (byte)(len % 2);
            int p = 1;
            for (int i = 0; i < len; i += 2) {
                byte c1 = reverseChars[seq.charAt(i)];
                // For odd lengths the final low nibble is filled with code 0, which length()
                // leaves out.
                byte c2 = i+1 < len ? reverseChars[seq.charAt(i+1)] : 0;
                if(c1 == -1 || c2 == -1)
                    throw new IllegalArgumentException("Unsupported character");
                packed[p++] = (byte)((c1 << 4) + c2);
            }
        }
    }
    
    public static boolean supportsCharacters(CharSequence seq) {
        int len = seq.length();
        for(int i = 0; i < len; i++) {
            char c = seq.charAt(i);
            // Checks the character against the table size before indexing, so any character can be
            // tested without an exception.
            if(c < 0 || c >= reverseChars.length) {
                return false;
            }
            else if(reverseChars[c] < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return The number of characters in this sequence.
     */
    public int length() {
        // Two characters per data byte less the header's odd-length flag.
        return ((packed.length-1)*2) - packed[0];
    }

    @Override
    public char charAt(int index) {
        // The mask comes before the shift so a byte with its top bit set cannot give a negative
        // symbol index. Index 3 reads the low nibble of packed[2].
        byte block = packed[(index>>1)+1];
        return (index&1) == 0 ? symbols[(block&0xF0) >> 4] : symbols[block&0x0F];
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        byte block = packed[(index>>1)+1];
        return (index&1) == 0 ? symbols[(block&0xF0) >> 4] : symbols[block&0x0F];
    }

    @Override
    public byte[] getBytes() {
        // Gives out the internal array itself, so changes made through it change this sequence.
        return packed;
    }

    @Override
    protected byte[] getCharacterToStateIndexLookup() {
        return reverseChars;
    }
}
