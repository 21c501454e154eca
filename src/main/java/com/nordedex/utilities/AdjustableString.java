/*
 * An editable view over a CharSequence that is never changed: edits are stored as a sorted list of
 * Adjustment records, not applied to a copy. Each record is either a deletion of original
 * characters or an insertion held in a nested AdjustableString. insert, remove and charAt all walk
 * this list in order and convert the position they are given into original-text coordinates,
 * adding the length of each deletion passed and subtracting the length of each insertion passed.
 * getCharSequence returns a view that remembers where its last lookup ended, which speeds up
 * reading forward, and it asserts that no edit has happened since it was created.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;

public final class AdjustableString implements CharSequence {
    private final CharSequence original;
    /**
     * Length of the edited text; insert and remove keep it current, so length() never has to walk
     * the list.
     */
    private int textLength;

    private int adjustmentCount = 0;
    /**
     * Sorted by start, and each start is a position in the original text. Insertion lengths count
     * inserted characters and deletion lengths count removed original characters.
     */
    private ArrayList<Adjustment> adjustments = new ArrayList<Adjustment>();

    public AdjustableString(CharSequence text) {
        original = text;
        textLength = text.length();
    }


    /**
     * @return the original text with no editing applied
     */
    public CharSequence getOriginalCharSequence() {
        return original;
    }

    /**
     * Inserts 'insertion' into the editbale text in the position of 'index'
     *
     * @param index index of the editable text to insert the string at
     * @param insertion String to be inserted to the editable text
     */
    public void insert(int index, String insertion) {
        // index may equal textLength, which appends at the end.
        if (index < 0 || index > textLength)
            throw new IllegalArgumentException("index =" + index + "  out of range: 0->" + textLength);
        if (insertion == null || insertion.length() == 0)
            return;

        incrementModCount();
        textLength += insertion.length();

        int i;
        // Example: "ABCDE" after remove(1,2) has the deletion (1,2) and reads "ADE". Calling
        // insert(1,"x") passes that deletion, so index becomes 3, and the new insertion is placed
        // after it at original position 3, giving "AxDE".
        for (i = 0; i < adjustmentCount; i++) {
            Adjustment adjustment = adjustments.get(i);
            if (index < adjustment.start)
                break;

            if (adjustment.insertion == null) {
                index += adjustment.length;
            } else {

                // Inserting inside (or at the end of) an inserted segment: insert into that segment directly.
                if (index <= adjustment.start + adjustment.length) {
                    adjustment.insertion.insert(index - adjustment.start, insertion);
                    adjustment.length += insertion.length();
                    return;
                }
                index -= adjustment.length;
            }
        }

        Adjustment adjustment = new Adjustment(index, insertion);
        adjustments.add(i, adjustment);
        adjustmentCount++;
    }

    /**
     * Removes characters from the editable text.
     *
     * @param index index of the editbale text to insert the string at
     * @param length length of the text to be removed
     */
    public void remove(int index, int length) {
        if (index < 0 || index > textLength)
            throw new IllegalArgumentException("index =" + index + "  out of range: 0->" + (textLength - 1));
        if (length < 0 || index + length > textLength)
            throw new IllegalArgumentException("count =" + length + "(index =" + index + ")  out of range: 0->" + (textLength - index));

        if (length == 0)
            return;

        incrementModCount();
        textLength -= length;

        assert length > 0;

        for (int i = 0; i < adjustmentCount; i++) {
            Adjustment adjustment = adjustments.get(i);

            // The walk moves index forward, so adjustments are visited in the order they cover the
            // text, and the removal is split into pieces as it goes.
            if (index >= adjustment.start) {
                if (adjustment.insertion == null) {
                    index += adjustment.length;
                } else {
                    if (index < adjustment.start + adjustment.length) {
                        int segIndex = index - adjustment.start;
                        // Only the part that lies within this insertion is taken from it; whatever
                        // is left spills over into what follows.
                        int segLength = Math.min(length, adjustment.length - segIndex);

                        adjustment.insertion.remove(segIndex, segLength);
                        adjustment.length -= segLength;

                        if (adjustment.length == 0) {
                            adjustments.remove(i);
                            adjustmentCount--;
                            // Steps back because the list just shifted left by one.
                            i--;
                        }

                        length -= segLength;

                        if (length == 0)
                            break;
                        assert length > 0;
                    }
                    // After a partial removal that reached the end of the segment, the remaining
                    // length equals segIndex, so index drops back to start: the original character
                    // just after the insertion.
                    index -= adjustment.length;

                }
            } else {
                // The stretch of original text up to the next adjustment becomes its own deletion
                // record, inserted here so the list stays sorted by start.
                int thisLength = Math.min(length, adjustment.start - index);
                if (thisLength > 0) {
                    adjustment = new Adjustment(index, thisLength);
                    adjustments.add(i, adjustment);
                    adjustmentCount++;

                    length -= thisLength;
                    index += thisLength;

                    if (length == 0)
                        break;

                    assert length > 0;
                }
            }

        }

        // Whatever is left lies after every adjustment and is added as a deletion at the end of
        // the list.
        if (length > 0) {
            Adjustment adjustment = new Adjustment(index, length);
            adjustments.add(adjustment);
            adjustmentCount++;
        }

        mergeAdjacentAdjustments();
    }

    private void mergeAdjacentAdjustments() {
        // Deletions that touch in original coordinates are joined, so (1,2) and (3,1) become
        // (1,3). Insertions are never merged here.
        for (int i = 0; i < adjustmentCount - 1; i++) {
            Adjustment adjustment = adjustments.get(i);
            Adjustment nextAdjustment = adjustments.get(i + 1);

            if (adjustment.insertion == null && nextAdjustment.insertion == null && adjustment.start + adjustment.length == nextAdjustment.start) {
                adjustment.length += nextAdjustment.length;
                adjustments.remove(i + 1);
                adjustmentCount--;
                // The same position is checked again, because the joined record may also touch the
                // one after it.
                i--;
            }
        }
    }

    /**
     * @return length of the editable text (i.e. not length of the original text)
     */
    public int length() {
        return textLength;
    }

    private void incrementModCount() {
        modCount++;
    }

    /**
     * Counts edits, so each view from getCharSequence can assert that the text has not changed
     * since it was created.
     */
    private int modCount = 0;

    /**
     * Cursor for one reader: the edited index it last read, where that index mapped to, and which
     * adjustment the walk stopped at.
     */
    private static class LookupState {
        private int lastIndex = 0;
        private int adjustedIndex = 0;
        private int adjustmentIndex = 0;
    }

    public CharSequence getCharSequence() {
        return new CharSequence() {
            LookupState lookupState = new LookupState();
            int originalModCount = modCount;

            public int length() {
                return AdjustableString.this.length();
            }

            public char charAt(int index) {
                assert index >= 0 && index < textLength;
                // The cached lookup state is only valid while the list is unchanged, which is why
                // edits after creation trip this assertion.
                assert originalModCount == modCount : "AdjustableString has been modified";

                if (adjustmentCount == 0) {
                    return original.charAt(index);
                }

                return AdjustableString.this.charAtCached(index, lookupState);
            }

            public CharSequence subSequence(int start, int end) {
                return toString().subSequence(start, end);
            }

            @Override
            public String toString() {
                if (adjustmentCount == 0) {
                    return original.toString();
                }

                StringBuilder sb = new StringBuilder(textLength);
                for (int i = 0; i < textLength; i++) {
                    sb.append(charAt(i));
                }
                return StringUtilities.extract(sb);

            }
        };
    }


    public char charAt(int index) {
        assert index >= 0 && index < textLength : "index out of bounds: " + index + " (length " + textLength + ")";
        if (adjustmentCount == 0) {
            return original.charAt(index);
        }


        // Same walk as in insert. The first adjustment that starts after the mapped index means
        // the character comes from the original text.
        for (int i = 0; i < adjustmentCount; i++) {
            Adjustment adjustment = adjustments.get(i);

            if (index < adjustment.start) {
                return original.charAt(index);
            }

            if (adjustment.insertion == null) {
                index += adjustment.length;
            } else {
                if (index < adjustment.start + adjustment.length) {
                    return adjustment.insertion.charAt(index - adjustment.start);
                }
                index -= adjustment.length;
            }
        }

        // The index lies past every adjustment, so after shifting it is a position in the original
        // text.
        return original.charAt(index);
    }

    private char charAtCached(int index, LookupState lookupState) {
        assert index >= 0 && index < textLength;

        if (adjustmentCount == 0) {
            return original.charAt(index);
        }

        int i = 0;
        int newIndex = index;
        // When reading forward, the walk resumes from the cached adjustment, with the index
        // shifted by the offset found last time. So reading 0, 1, 2 in turn does not rescan
        // earlier adjustments, while a backward jump starts again from the first one.
        if (newIndex >= lookupState.lastIndex) {
            newIndex += lookupState.adjustedIndex - lookupState.lastIndex;
            i = lookupState.adjustmentIndex;
        }
        lookupState.lastIndex = index;


        for (; i < adjustmentCount; i++) {
            Adjustment adjustment = adjustments.get(i);
            if (newIndex < adjustment.start) {
                lookupState.adjustmentIndex = i;
                lookupState.adjustedIndex = newIndex;
                return original.charAt(newIndex);
            }

            if (adjustment.insertion == null) {
                newIndex += adjustment.length;
            } else {
                if (newIndex < adjustment.start + adjustment.length) {
                    lookupState.adjustmentIndex = i;
                    lookupState.adjustedIndex = newIndex;
                    return adjustment.insertion.charAt(newIndex - adjustment.start);
                }
                newIndex -= adjustment.length;
            }
        }
        lookupState.adjustmentIndex = i;
        lookupState.adjustedIndex = newIndex;
        return original.charAt(newIndex);
    }


    @Override
    public String toString() {
        if (adjustmentCount == 0) {
            return original.toString();
        }

        StringBuilder sb = new StringBuilder(textLength);
        for (int i = 0; i < textLength; i++) {
            sb.append(charAt(i));
        }

        return StringUtilities.extract(sb);
    }


    public String substring(int start, int end) {
        if (adjustmentCount == 0) {
            return original.subSequence(start, end).toString();
        }
        // end is clamped to the edited length only when adjustments exist; with none, the
        // original's subSequence checks the bounds.
        if (end > textLength)
            end = textLength;

        StringBuilder sb = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            sb.append(charAt(i));
        }
        return StringUtilities.extract(sb);
    }

    public CharSequence subSequence(int start, int end) {
        return substring(start, end);
    }





    /**
     * One edit, placed at a position in the original text.
     */
    private static class Adjustment {
        final int start;
        int length;

        /**
         * Held as an AdjustableString so that later inserts and removes inside an inserted segment
         * can be applied to it in place.
         */
        final AdjustableString insertion; // null for deletions


        public Adjustment(int start, String insertion) {
            this.start = start;
            this.insertion = new AdjustableString(insertion);
            this.length = insertion.length();

        }

        public Adjustment(int start, int length) {
            this.start = start;
            this.length = length;
            this.insertion = null;
        }
    }


}
