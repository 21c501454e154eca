/*
 * Builds a SHA-1 digest over one or more sequences fed through addSequence and addInt, with
 * getDigest returning the hash.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteAccumulator {
    private MessageDigest digest;

    public ByteAccumulator() {
        try {
            digest = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hashes the leading and trailing gap lengths as four big-endian bytes each, then the internal
     * characters 256 at a time; each char is cast to byte, keeping only its low 8 bits.
     */
    public ByteAccumulator addSequence(SequenceCharSequence sequence) {
        addInt(sequence.getLeadingGapsLength());
        addInt(sequence.getTrailingGapsLength());
        CharSequence chars = sequence.getInternalCharSequence();

        final int bufferSize = 256;
        byte[] buffer = new byte[bufferSize];

        final int len = chars.length();
        int offset = 0;
        while(offset < len) {
            int bytesUsed = Math.min(bufferSize, len - offset);
            for(int i = 0; i < bytesUsed; i++) {
                buffer[i] = (byte) chars.charAt(offset+i);
            }
            digest.update(buffer, 0, bytesUsed);
            offset += bufferSize;
        }

        return this;
    }

    /**
     * Add an int to the digest.
     * @param number the number to write
     */
    public void addInt(int number) {
        digest.update(ByteBuffer.allocate(4).putInt(number).array());
    }

    /**
     * MessageDigest.digest also resets the digest, so a second call hashes as if nothing had been
     * added.
     */
    public byte[] getDigest() {
        return digest.digest();
    }
}
