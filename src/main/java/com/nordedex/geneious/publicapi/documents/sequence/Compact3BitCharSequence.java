/*
 * Packs sequences over eight symbols (A, C, G, T, U, N, '-' and '?') at three bits each, so eight
 * characters fill a three-byte packet after a one-byte header. Text or a char array is encoded one
 * character at a time by OR-ing its code into a zeroed array sized by allocate(). A packed array
 * can also be wrapped directly. Reads find the packet from index>>3 and the slot from index&7;
 * slots 2 and 5 are split across two bytes.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class Compact3BitCharSequence extends CompactCharSequence {
    final byte[] packed;

    private final static char[] symbols = new char[] {'A', 'C', 'G', 'T', 'U', 'N', '-', '?'};
    final static byte[] reverseChars = buildReverseChars(symbols);
    
    /**
     * 1 or 2 leftovers fit in one byte, 3 to 5 need two, and 6 or 7 need a full three.
     */
    private final static int[] remainderBytes = {0, 1, 1, 2, 2, 2, 3, 3}; // Bytes required for leftover chars in last packet

    public Compact3BitCharSequence(byte[] packed) {
        this.packed = packed;
     }

    public Compact3BitCharSequence(CharSequence seq) {
        if (seq instanceof Compact3BitCharSequence) {
            packed = ((Compact3BitCharSequence) seq).packed;
        } else {
            // 3 bytes for every 8 characters, plus the bytes needed for the leftover characters,
            // plus 1 byte that stores the length modulo 8.
            int len = seq.length();
            packed = allocate(len);
            for (int i = 0; i < len; i++) encodeChar(i, seq.charAt(i));
        }
     }

    private static byte[] allocate(int len) {
        // Example: 13 characters give one packet (3 bytes), plus 2 bytes for the 5 leftovers, plus
        // the header, so 6 bytes; 7 characters give 0 + 3 + 1 = 4.
        byte[] packed = new byte[(3 * (len >> 3)) + remainderBytes[len & 7] + 1];
        packed[0] = (byte)(len & 7); // modulo 8
        // 6 or 7 leftover chars take a full 3-byte packet, so store the offset back from a full packet
        if (packed[0] == 7) packed[0] = -1;
        if (packed[0] == 6) packed[0] = -2;
        return packed;
    }

    /**
     * Depends on the target bits still being zero, as allocate() leaves them; encoding the same
     * index twice would merge the two codes.
     */
    private void encodeChar(int i, char c) {
        // Rejecting non-ASCII characters first means the lookup only sees codes 0 to 127.
        if (c < 0 || c > 127) throw new IllegalArgumentException("Character " + c + " is not a valid byte");
        byte b = reverseChars[c];
        if (b == -1) throw new IllegalArgumentException("Character " + c + " is not a valid sequence character");
        int firstByte = 3 * (i >> 3) + 1; // 8 packed into 3 bytes
        switch (i & 7) {
            case 0: packed[firstByte    ] |=  b    << 5; break; // ***.....
            case 1: packed[firstByte    ] |=  b    << 2; break; // ...***..
            // Slot 2 straddles two bytes: the code's top two bits end the first byte and its low
            // bit starts the second. Code 5 (binary 101) puts 10 in the first byte's low bits and
            // 1 in the second byte's top bit.
            case 2: packed[firstByte    ] |= (b&6)>>1; // ......**
                    packed[firstByte + 1] |= (b&1)<<7; break; // *.......
            case 3: packed[firstByte + 1] |=  b   << 4; break; // .***....
            case 4: packed[firstByte + 1] |=  b   << 1; break; // ....***.
            // Slot 5 also straddles: the code's top bit ends the second byte and its low two bits
            // start the third.
            case 5: packed[firstByte + 1] |= (b&4)>>2; // .......*
                    packed[firstByte + 2] |= (b&3)<<6; break; // **......
            case 6: packed[firstByte + 2] |=  b   << 3; break; // ..***...
            case 7: packed[firstByte + 2] |=  b; break;        // .....***
            default: throw new IllegalStateException();
        }
    }

    /**
     * Encodes the same way as the CharSequence constructor, but always into a newly allocated
     * array.
     */
    public Compact3BitCharSequence(char[] seq) {
        int len = seq.length;
        packed = allocate(len);
        for(int i = 0; i < len; i++) encodeChar(i, seq[i]);
    }

    /**
     * @return The number of characters in this sequence.
     */
    public int length() {
        // Whole packets times eight plus the header. With 6 or 7 leftovers the full third byte
        // makes the division count one extra packet, and the negative header takes it back.
        // Example: 4 bytes with header -1 give 8 - 1 = 7; 6 bytes with header 5 give 8 + 5 = 13.
        return ((packed.length-1)/3 << 3) + packed[0];
    }

    @Override
    public char charAt(int index) {
        // Each packet starts at 3*(index>>3)+1, past the header. Masking before the shift keeps
        // sign extension of a byte with its top bit set out of the symbol index.
        int firstByte = 3 * (index >> 3) + 1;
        switch (index&7) {
            case 0:  return symbols[(packed[firstByte    ]&0xE0)>>5]; // ***..... ........
            case 1:  return symbols[(packed[firstByte    ]&0x1C)>>2]; // ...***.. ........
            // Slot 2 rebuilds its code from the first byte's low two bits, shifted up one, plus
            // the second byte's top bit.
            case 2:  return symbols[((packed[firstByte    ]&0x03)<<1)+ // ......** *.......
                                    ((packed[firstByte + 1]&0x80)>>7)];
            case 3:  return symbols[(packed[firstByte + 1]&0x70)>>4]; // .***.... ........
            case 4:  return symbols[(packed[firstByte + 1]&0x0E)>>1]; // ....***. ........
            case 5:  return symbols[((packed[firstByte + 1]&0x01)<<2)+ // .......* **......
                                    ((packed[firstByte + 2]&0xC0)>>6)];
            case 6:  return symbols[(packed[firstByte + 2]&0x38)>>3]; // ..***... ........ 
            case 7:  return symbols[ packed[firstByte + 2]&0x07   ]; // .....*** ........
            default: throw new IllegalStateException();
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int firstByte = 3 * (index >> 3) + 1;
        switch (index&7) {
            case 0:  return symbols[(packed[firstByte    ]&0xE0)>>5]; // ***..... ........
            case 1:  return symbols[(packed[firstByte    ]&0x1C)>>2]; // ...***.. ........
            case 2:  return symbols[((packed[firstByte    ]&0x03)<<1)+ // ......** *.......
                                    ((packed[firstByte + 1]&0x80)>>7)];
            case 3:  return symbols[(packed[firstByte + 1]&0x70)>>4]; // .***.... ........
            case 4:  return symbols[(packed[firstByte + 1]&0x0E)>>1]; // ....***. ........
            case 5:  return symbols[((packed[firstByte + 1]&0x01)<<2)+ // .......* **......
                                    ((packed[firstByte + 2]&0xC0)>>6)];
            case 6:  return symbols[(packed[firstByte + 2]&0x38)>>3]; // ..***... ........
            case 7:  return symbols[ packed[firstByte + 2]&0x07   ]; // .....*** ........
            default: throw new IllegalStateException();
        }
    }

    @Override
    public byte[] getBytes() {
        // Returns the live array, so changes made by a caller affect this sequence.
        return packed;
    }

    public static boolean supportsCharacters(CharSequence seq) {
        return isEncodable(seq, reverseChars);
    }

    @Override
    protected byte[] getCharacterToStateIndexLookup() {
        return reverseChars;
    }
}
