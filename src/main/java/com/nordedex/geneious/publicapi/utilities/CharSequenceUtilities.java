package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.util.Comparator;
import java.util.List;

/**
 * Static helpers that work on any {@link CharSequence} through {@link CharSequence#charAt(int)} and
 * {@link CharSequence#length()} only, so CharSequence implementations can use them for their own
 * toString, equals and subSequence. Where a method returns a changed copy of a
 * {@link SequenceCharSequence}, the copy is a SequenceCharSequence too, with the same end gaps.
 */
public class CharSequenceUtilities {

    private CharSequenceUtilities() {
    }

    /**
     * Orders CharSequences by their characters, as {@link String#compareTo(String)} orders Strings.
     */
    public static final Comparator<CharSequence> CASE_SENSITIVE_ORDER = new Comparator<CharSequence>() {
        public int compare(CharSequence a, CharSequence b) {
            int length = Math.min(a.length(), b.length());
            for (int i = 0; i < length; i++) {
                char ca = a.charAt(i);
                char cb = b.charAt(i);
                if (ca != cb) {
                    return ca - cb;
                }
            }
            return a.length() - b.length();
        }
    };

    /**
     * @return the characters of the sequence as a String, read with charAt
     */
    public static String toString(CharSequence sequence) {
        if (sequence instanceof String) {
            return (String) sequence;
        }
        int length = sequence.length();
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = sequence.charAt(i);
        }
        return new String(chars);
    }

    /**
     * @return true if both sequences have the same characters
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        int length = a.length();
        if (length != b.length()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if both sequences have the same characters when case is ignored
     */
    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        int length = a.length();
        if (length != b.length()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char ca = a.charAt(i);
            char cb = b.charAt(i);
            if (ca != cb && Character.toUpperCase(ca) != Character.toUpperCase(cb)
                    && Character.toLowerCase(ca) != Character.toLowerCase(cb)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the number of times the character occurs in the sequence
     */
    public static int count(char character, CharSequence sequence) {
        int count = 0;
        int length = sequence.length();
        for (int i = 0; i < length; i++) {
            if (sequence.charAt(i) == character) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return true if the character occurs in the sequence
     */
    public static boolean contains(CharSequence sequence, char character) {
        int length = sequence.length();
        for (int i = 0; i < length; i++) {
            if (sequence.charAt(i) == character) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if every character of the sequence is a gap ('-'); true for an empty sequence
     */
    public static boolean isAllGaps(CharSequence sequence) {
        int length = sequence.length();
        for (int i = 0; i < length; i++) {
            if (sequence.charAt(i) != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies part of a sequence without calling its own subSequence method.
     *
     * @return the characters from start (inclusive) to end (exclusive)
     */
    public static CharSequence subSequence(CharSequence sequence, int start, int end) {
        if (start < 0 || end > sequence.length() || start > end) {
            throw new IndexOutOfBoundsException("Expected 0 <= start <= end <= " + sequence.length() + ", got " + start + ", " + end);
        }
        if (sequence instanceof String) {
            return ((String) sequence).substring(start, end);
        }
        char[] chars = new char[end - start];
        for (int i = start; i < end; i++) {
            chars[i - start] = sequence.charAt(i);
        }
        return new String(chars);
    }

    /**
     * @return the sequence in upper case; the sequence itself if it has no lower case characters
     */
    public static CharSequence asUpperCase(CharSequence sequence) {
        return changeCase(sequence, true);
    }

    /**
     * @return the sequence in lower case; the sequence itself if it has no upper case characters
     */
    public static CharSequence asLowerCase(CharSequence sequence) {
        return changeCase(sequence, false);
    }

    private static CharSequence changeCase(CharSequence sequence, boolean upper) {
        CharSequence characters = sequence instanceof SequenceCharSequence ? ((SequenceCharSequence) sequence).getInternalCharSequence() : sequence;
        int length = characters.length();
        int firstToChange = -1;
        for (int i = 0; i < length; i++) {
            char c = characters.charAt(i);
            if ((upper ? Character.toUpperCase(c) : Character.toLowerCase(c)) != c) {
                firstToChange = i;
                break;
            }
        }
        if (firstToChange < 0) {
            return sequence;
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            char c = characters.charAt(i);
            chars[i] = i < firstToChange ? c : (upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
        }
        String changed = new String(chars);
        if (sequence instanceof SequenceCharSequence) {
            SequenceCharSequence original = (SequenceCharSequence) sequence;
            return SequenceCharSequence.withTerminalGaps(original.getLeadingGapsLength(), changed, original.getTrailingGapsLength());
        }
        return changed;
    }

    /**
     * @return the characters of the sequence in reverse order
     */
    public static CharSequence reverse(CharSequence sequence) {
        if (sequence instanceof SequenceCharSequence) {
            SequenceCharSequence original = (SequenceCharSequence) sequence;
            String reversedInternal = new StringBuilder(toString(original.getInternalCharSequence())).reverse().toString();
            return SequenceCharSequence.withTerminalGaps(original.getTrailingGapsLength(), reversedInternal, original.getLeadingGapsLength());
        }
        return new StringBuilder(toString(sequence)).reverse().toString();
    }

    /**
     * @return the sequences one after another
     */
    public static CharSequence concatenate(List<? extends CharSequence> sequences) {
        int length = 0;
        for (CharSequence sequence : sequences) {
            length += sequence.length();
        }
        StringBuilder builder = new StringBuilder(length);
        for (CharSequence sequence : sequences) {
            builder.append(sequence);
        }
        return builder.toString();
    }

    /**
     * @return a view of the sequence repeated the given number of times, without copying it
     */
    public static CharSequence repeatedCharSequence(CharSequence sequence, int times) {
        return new Repeated(sequence, times);
    }

    /**
     * A sequence repeated a number of times end to end, read through the original.
     */
    public static final class Repeated implements CharSequence {
        private final CharSequence internal;
        private final int times;

        private Repeated(CharSequence internal, int times) {
            if (times < 0) {
                throw new IllegalArgumentException("times must not be negative: " + times);
            }
            this.internal = internal;
            this.times = times;
        }

        /**
         * @return the sequence that is repeated
         */
        public CharSequence getInternalCharSequence() {
            return internal;
        }

        public int length() {
            return internal.length() * times;
        }

        public char charAt(int index) {
            if (index < 0 || index >= length()) {
                throw new IndexOutOfBoundsException("index=" + index + " length=" + length());
            }
            return internal.charAt(index % internal.length());
        }

        public CharSequence subSequence(int start, int end) {
            return CharSequenceUtilities.subSequence(this, start, end);
        }

        @Override
        public String toString() {
            return CharSequenceUtilities.toString(this);
        }
    }
}
