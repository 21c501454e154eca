/*
 * Presents an edited view of a character sequence without copying it. The original text is never
 * changed; instead, an ordered list of adjustments records where original characters are skipped
 * (deletions) and where new text appears (insertions). The public insert and delete methods copy
 * the object and apply the edit to the copy, so each edit yields a new instance and leaves the
 * receiver as it was. charAt, toString, substring and subSequence map a visible index either to an
 * original position or to a position inside an insertion. They do this by walking the adjustments
 * in order, adding the length of each deletion they pass and subtracting the length of each
 * insertion.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;

/**
 * Represents an editable String whose deletes and inserts are recorded as adjustments to the original sequence.
 */
final class AdjustableString implements CharSequence {
    /**
     * The unedited text; edits never touch it, and every character that does not come from an
     * insertion is read from it at a translated index.
     */
    private final CharSequence original;
    /**
     * Visible length after all edits, kept in step by applyInsert and applyDelete so that length()
     * needs no walk of the adjustments.
     */
    private int length;

    public AdjustableString(CharSequence sequence) {
        original = sequence;
        length = sequence.length();
    }

    /**
     * Kept equal to adjustments.size(), since every add or remove is paired with an increment or
     * decrement; the loops bound themselves by this count.
     */
    private int adjustmentCount = 0;
    /**
     * Sorted by start, where start is a position in original: an insertion at s shows before
     * original character s, and a deletion at s covers original characters s to s+length-1.
     */
    private ArrayList<Adjustment> adjustments = new ArrayList<Adjustment>();

    /**
     * Constructs a copy of string.
     *
     * @param source the source to copy.
     */
    private AdjustableString(AdjustableString source) {
        original = source.original;
        length = source.length;
        adjustmentCount = source.adjustmentCount;
        // Each Adjustment is copied because edits change length and insertion in place; the
        // insertion reference may be shared, since edits replace that field with a new instance
        // rather than changing it.
        adjustments = new ArrayList(source.adjustments.size());
        for (Adjustment a : source.adjustments) {
            adjustments.add(new Adjustment(a));
        }
    }

    /**
     * Converts index from visible to original coordinates while scanning. Example: on "ABCDE" with
     * "xy" inserted at 2 ("ABxyCDE"), insert(5,"z") passes that insertion (5-2=3), finds no later
     * adjustment, and adds an insertion at original 3, giving "ABxyCzDE".
     */
    private void applyInsert(int index, String string) {
        if (index < 0 || index > this.length) {
            throw new IllegalArgumentException("index =" + index + "  out of range: 0->" + this.length);
        }
        // Empty text returns before length changes, so no zero-length insertion is stored by this
        // path.
        if (string == null || string.length() == 0) {
            return;
        }
        prepareForEdit();
        length += string.length();
        int i;
        for (i = 0; i < adjustmentCount; ++i) {
            Adjustment adjustment = adjustments.get(i);
            // Because adjustments are sorted, the first one starting after index marks where the
            // new insertion belongs.
            if (index < adjustment.start) {
                break;
            }
            else if (adjustment.insertion == null) {
                index += adjustment.length;
            }
            else if (index <= adjustment.start + adjustment.length) { // can be == start or == end
                adjustment.insertion = adjustment.insertion.insert(index - adjustment.start, string);
                adjustment.length += string.length();
                return;
            }
            else {
                index -= adjustment.length;
            }
        }
        Adjustment a = new Adjustment(index, string);
        adjustments.add(i, a);
        adjustmentCount++;
    }

    public AdjustableString insert(int index, String string) {
        AdjustableString result = new AdjustableString(this);
        result.applyInsert(index, string);
        return result;
    }

    /**
     * Consumes the deletion piece by piece. Original characters before the next adjustment become
     * a new deletion entry, characters inside an insertion are cut from it, and any remainder
     * after the last adjustment is appended. Example: deleting 1 for 3 on "ABxyCDE" records
     * deletion (1,1) for "B", then empties and drops "xy", leaving "ACDE".
     */
    private void applyDelete(int startIndex, int deletionLength) {
        if (startIndex < 0 || startIndex > this.length) {
            throw new IllegalArgumentException("index =" + startIndex + "  out of range: 0->" + (this.length - 1));
        }
        if (deletionLength < 0 || startIndex + deletionLength > this.length) {
            throw new IllegalArgumentException("count =" + deletionLength + "(index =" + startIndex + ")  out of range: 0->" + (this.length - startIndex));
        }
        if (deletionLength == 0) {
            return;
        }

        prepareForEdit();

        // The total is subtracted up front because deletionLength is consumed as pieces are
        // recorded.
        length -= deletionLength;
        assert deletionLength > 0;
        for (int i = 0; i < adjustmentCount; i++) {
            Adjustment adjustment = adjustments.get(i);
            if (startIndex >= adjustment.start) {  // can be == start
                if (adjustment.insertion == null) {
                    startIndex += adjustment.length;
                    continue;
                }
                else if (startIndex < adjustment.start + adjustment.length) { // can't be == end
                    int offset = startIndex - adjustment.start;
                    int deleted = Math.min(deletionLength, adjustment.length - offset);
                    adjustment.insertion = adjustment.insertion.delete(offset, offset + deleted);
                    adjustment.length -= deleted;
                    // An emptied insertion is dropped, and i is stepped back so the loop does not
                    // skip the entry that shifts into its slot.
                    if (adjustment.length == 0) { // remove the adjustment entirely
                        adjustments.remove(i);
                        adjustmentCount--;
                        i--;
                    }
                    deletionLength -= deleted;
                    if (deletionLength == 0) {
                        mergeAdjacent();
                        return;
                    }
                    assert deletionLength > 0;
                    // The insertion was cut up to its end, so this leaves startIndex at the
                    // insertion's start, which is the original character that follows it.
                    startIndex -= adjustment.length;
                }
                else {
                    startIndex -= adjustment.length;
                    continue;
                }
            }
            else { // startIndex < adjustment.start
                // Original characters up to the next adjustment's start are deleted first; the new
                // entry goes at i and pushes the current adjustment to i+1, which the loop's i++
                // then visits.
                int deleted = Math.min(deletionLength, adjustment.start - startIndex);
                if (deleted > 0) {
                    adjustment = new Adjustment(startIndex, deleted);
                    adjustments.add(i, adjustment);
                    adjustmentCount++;
                    deletionLength -= deleted;
                    startIndex += deleted;
                    if (deletionLength == 0) {
                        mergeAdjacent();
                        return;
                    }
                    assert deletionLength > 0;
                }
            }
        }
        Adjustment adjustment = new Adjustment(startIndex, deletionLength);
        adjustments.add(adjustment);
        adjustmentCount++;
        // Pieces recorded separately can touch, e.g. deletions (1,1) and (2,3); merging turns them
        // into one entry (1,4).
        mergeAdjacent();
    }


    /**
     * endIndex is exclusive; an endIndex below startIndex gives a negative length, which
     * applyDelete rejects.
     */
    public AdjustableString delete(int startIndex, int endIndex) {
        int deletionLength = endIndex - startIndex;
        AdjustableString result = new AdjustableString(this);
        result.applyDelete(startIndex, deletionLength);
        return result;
    }

    /**
     * Called before each edit; currently does nothing.
     */
    private void prepareForEdit() {
    }

    /**
     * Only consecutive deletions whose ranges touch are joined; i is stepped back so the merged
     * entry is compared with its new neighbour.
     */
    private void mergeAdjacent() {
        for (int i = 0; i < adjustmentCount - 1; i++) {
            Adjustment first = adjustments.get(i);
            Adjustment secondt = adjustments.get(i + 1);
            if (first.insertion == null && secondt.insertion == null && first.start + first.length == secondt.start) {
                first.length += secondt.length;
                adjustments.remove(i + 1);
                adjustmentCount--;
                --i;
            }
        }
    }

    public int length() {
        return length;
    }

    /**
     * Example: with "xy" inserted at 2 in "ABCDE", i=3 falls inside the insertion and returns 'y',
     * while i=5 passes it (5-2=3) and returns original 'D'.
     */
    public char charAt(int i) {
        assert i >= 0 && i < length : "index out of bounds: " + i + " (length " + length + ")";
        if (adjustmentCount == 0) {
            return original.charAt(i);
        }
        for (int j = 0; j < adjustmentCount; j++) {
            Adjustment adjustment = adjustments.get(j);
            // Once i precedes an adjustment's start it is already an original position, because
            // every later adjustment starts further on.
            if (i < adjustment.start) {
                return original.charAt(i);
            }
            else if (adjustment.insertion == null) {
                i += adjustment.length;
                continue;
            }
            else if (i < adjustment.start + adjustment.length) {
                return adjustment.insertion.charAt(i - adjustment.start);
            }
            else {
                i -= adjustment.length;
            }
        }
        // A translated index outside original is logged before the read, which is left to
        // original's own charAt.
        if (i < 0 || i >= original.length()) {
            GeneralUtilities.println("index=" + i + " / " + original.length());
        }
        return original.charAt(i);
    }

    public String toString() {
        if (adjustmentCount == 0) {
            return original.toString();
        }
        // Each charAt walks the adjustment list, so building the string costs about length times
        // the number of adjustments.
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            s.append(charAt(i));
        }
        return StringUtilities.extract(s);
    }

    String toDebugString() {
        StringBuilder result = new StringBuilder(toString());
        assert adjustmentCount == adjustments.size();
        result.append("\nadjustments =").append(adjustmentCount).append(" original text: ").append(original).append("\n");
        for (Adjustment a : adjustments) {
            if (a.insertion != null) {
                result.append("insert: ").append(a.start).append(",").append(a.length).append(",").append(a.insertion).append("\n");
            }
            else {
                result.append("remove: ").append(a.start).append(",").append(a.length).append("\n");
            }
        }
        return result.toString();
    }

    public String substring(int start, int end) {
        if (adjustmentCount == 0) {
            return original.subSequence(start, end).toString();
        }
        // Only the edited path clamps end to the current length.
        if (end > length) {
            end = length;
        }
        StringBuilder s = new StringBuilder(end - start);
        for (int i = start; i < end; ++i) {
            s.append(charAt(i));
        }
        return StringUtilities.extract(s);
    }

    public CharSequence subSequence(int start, int end) {
        if (adjustmentCount == 0) {
            return original.subSequence(start, end);
        }
        // The tail is cut first so that start still addresses the same character; cutting the head
        // first would shift end.
        return delete(end, length()).delete(0, start);
    }

    public CharSequence subSequence(int start) {
        if (adjustmentCount == 0) {
            return original.subSequence(start, length());
        }
        return delete(0, start);
    }


    /**
     * One recorded edit. A null insertion means length original characters are removed from start;
     * otherwise insertion holds length characters shown before original position start.
     */
    private static class Adjustment {
        final int start;
        int length;

        /**
         * Held as an AdjustableString so that later edits inside an insertion are themselves
         * recorded as adjustments.
         */
        AdjustableString insertion;

        private Adjustment(Adjustment a) {
            this.start = a.start;
            this.length = a.length;
            this.insertion = a.insertion;
        }

        /**
         * Callers pass non-empty text, because applyInsert returns early on null or empty strings.
         */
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
