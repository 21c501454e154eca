/*
 * Stores a character sequence over a 29-symbol alphabet (A–Z, '-', '?', '*') packed at 5 bits per
 * character, so every 8 characters take 5 bytes. Byte 0 of the array holds the length modulo 8,
 * and the packed bits start at byte 1. Constructors size the array with allocateBytes and fill it
 * with encodeCharAt, while charAt and charAtIgnoringEndGaps unpack the same bit layout. Lowercase
 * input is accepted but reads back as uppercase, because the reverse table maps both cases to one
 * index.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class Compact5BitCharSequence extends CompactCharSequence {

    /**
     * Backing array: one header byte followed by 5-byte groups of packed characters; it may be
     * shared with other instances built from this one.
     */
    final byte[] bytes;
    private static final char[] alphabet = new char[]{
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
            '-', '?', '*'
    };
    /**
     * Maps a character code (0–255) to its alphabet index, or to -1 when the character cannot be
     * encoded.
     */
    static final byte[] charToStateIndex = buildReverseChars(alphabet);

    /**
     * Bytes needed for the last r = length&7 characters, which is ceil(5r/8); for example, 7
     * characters need 35 bits, so 5 bytes.
     */
    private static final int[] remainderByteCounts = new int[]{0, 1, 2, 2, 3, 4, 4, 5};

    public Compact5BitCharSequence(byte[] bytes) {
        this.bytes = bytes;
    }

    public Compact5BitCharSequence(CharSequence charSequence) {
        if(charSequence instanceof Compact5BitCharSequence) {
            // Reuses the existing packed bytes instead of encoding them again.
            this.bytes = ((Compact5BitCharSequence)charSequence).bytes;
        } else {
            int length = charSequence.length();
            this.bytes = allocateBytes(length);
            for (int i=0; i<length; i++){
                encodeCharAt(i, charSequence.charAt(i));
            }
        }
    }

    private static byte[] allocateBytes(int length) {
        // Example: length 13 gives 5*1 bytes for the full group, plus remainderByteCounts[5] = 4,
        // plus 1 header byte, for 10 bytes.
        byte[] bytes = new byte[5*(length>>3) + remainderByteCounts[length&7]+1];
        bytes[0] = (byte)(length&7);
        // A remainder of 7 fills a whole 5-byte group, so length() would count that group as 8
        // characters; storing -1 cancels the extra one. Example: length 7 gives 6 bytes, and
        // (6-1)/5*8 + (-1) = 7.
        if(bytes[0] == 7) {
            bytes[0] = -1;
        }
        return bytes;
    }

    /**
     * ORs the 5-bit index into place, so it needs a freshly zeroed array and one call per
     * position. Characters are packed high bit first: position 0 uses bits 7..3 of the group's
     * first byte, and position 1 uses that byte's bits 2..0 plus bits 7..6 of the next byte, and
     * so on. Example: 'C' (index 2) at position 0 sets bytes[1] |= 16.
     */
    private void encodeCharAt(int i, char c) {
        if(!(c >= 0 && c <= 127)) {
            throw new IllegalArgumentException("Character " + c + " is not a valid byte");
        }
        byte charIndex = charToStateIndex[c];
        if(charIndex == -1) {
            throw new IllegalArgumentException("Character "+c+" is not a valid sequence character");
        }

        // Start of this character's group; each 8 characters take 5 bytes after the header.
        int base = 5*(i>>3)+1;
        switch(i&7) {
            case 0:
                bytes[base] |= (charIndex<<3);
                break;
            case 1:
                bytes[base] |= (charIndex&28)>>2;
                bytes[base+1] |= (charIndex&3)<<6;
                break;
            case 2:
                bytes[base+1] |= (charIndex)<<1;
                break;
            case 3:
                bytes[base+1] |= (charIndex&0x10)>>4;
                bytes[base+2] |= (charIndex&0xF)<<4;
                break;
            case 4:
                bytes[base+2] |= (charIndex&0x1E)>>1;
                bytes[base+3] |= (charIndex&0x1)<<7;
                break;
            case 5:
                bytes[base+3] |= (charIndex)<<2;
                break;
            case 6:
                bytes[base+3] |= (charIndex&0x18)>>3;
                bytes[base+4] |= (charIndex&0x07)<<5;
                break;
            case 7:
                bytes[base+4] |= (charIndex);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    public Compact5BitCharSequence(char[] chars) {
        int length = chars.length;
        this.bytes = allocateBytes(length);
        for(int i=0; i<length; i++) {
            encodeCharAt(i, chars[i]);
        }
    }

    public int length() {
        // Full groups times 8, plus the header remainder. Example: 11 bytes with header -1 give
        // 2*8 - 1 = 15.
        return (((bytes.length-1)/5)<<3) + bytes[0];
    }
    /**
     * Reverses encodeCharAt. Each byte is masked before shifting, so the sign of Java's signed
     * byte never leaks into the alphabet index.
     */
    public char charAt(int i) {
        int base = 5*(i>>3)+1;
        switch(i&7) {
            case 0:
                return alphabet[(int) (bytes[base]&248)>>3];
            case 1:
                return alphabet[(int) ((bytes[base]&7)<<2) + ((bytes[base+1]&192)>>6)];
            case 2:
                return alphabet[(int) (bytes[base+1]&62)>>1];
            case 3:
                return alphabet[(int) ((bytes[base+1]&1)<<4) + ((bytes[base+2]&240)>>4)];
            case 4:
                return alphabet[(int) ((bytes[base+2]&15)<<1) + ((bytes[base+3]&128)>>7)];
            case 5:
                return alphabet[(int) (bytes[base+3]&124)>>2];
            case 6:
                return alphabet[(int) ((bytes[base+3]&3)<<3) + ((bytes[base+4]&224)>>5)];
            case 7:
                return alphabet[(int) (bytes[base+4]&31)];
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Uses the same decoding as charAt; here the index counts stored characters only, which is how
     * the end-gap subclass calls it after subtracting its leading gaps.
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int base = 5*(index>>3)+1;
        switch(index&7) {
            case 0:
                return alphabet[(int) (bytes[base]&248)>>3];
            case 1:
                return alphabet[(int) ((bytes[base]&7)<<2) + ((bytes[base+1]&192)>>6)];
            case 2:
                return alphabet[(int) (bytes[base+1]&62)>>1];
            case 3:
                return alphabet[(int) ((bytes[base+1]&1)<<4) + ((bytes[base+2]&240)>>4)];
            case 4:
                return alphabet[(int) ((bytes[base+2]&15)<<1) + ((bytes[base+3]&128)>>7)];
            case 5:
                return alphabet[(int) (bytes[base+3]&124)>>2];
            case 6:
                return alphabet[(int) ((bytes[base+3]&3)<<3) + ((bytes[base+4]&224)>>5)];
            case 7:
                return alphabet[(int) (bytes[base+4]&31)];
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public byte[] getBytes() {
        // Returns the backing array itself, not a copy.
        return bytes;
    }

    /**
     * True when every character, in either case, is in the alphabet; an empty sequence passes.
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    public static boolean supportsCharacters(CharSequence charSequence) {
        return isEncodable(charSequence, charToStateIndex);
    }

    @Override
    protected byte[] getCharacterToStateIndexLookup() {
        return charToStateIndex;
    }
}
