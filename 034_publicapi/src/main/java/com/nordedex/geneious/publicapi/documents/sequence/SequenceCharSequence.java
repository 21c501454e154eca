package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ConcurrentModificationException;

import org.jdom.Element;

/**
 * Represents an alignment line.
 * <p/>
 * Contains a char sequence and gaps or info about them. The char sequence will not begin or end with '-'.
 */
public final class SequenceCharSequence implements CharSequence, XMLSerializable, Comparable<SequenceCharSequence> {

    /**
     * The non-gap chars that are part of this alignment line.
     * <p/>
     * Will not begin or end with a gap.
     */
    private final CharSequence charSequence;


    /**
     * The number of gaps before {@link #charSequence}.
     */
    private final int gapPrefixLength;
    /**
     * The number of gaps after {@link #charSequence}.
     */
    private final int gapSuffixLength;

    /**
     * Zero-length line with no gaps, so length() is 0.
     */
    public static final SequenceCharSequence EMPTY = new SequenceCharSequence(0, "", 0, true);
    private final int internalCharSequenceLength;

    private static final boolean CHECK_FOR_MODIFICATION = true;
    /**
     * When true, the change checks are skipped; a Text argument is treated as unchanging too.
     */
    private final boolean isInternalCharSequenceGuarenteedToBeImmutable;
    /**
     * Keeps the invariant that the internal sequence has no '-' at either end. Example:
     * withTerminalGaps(2, "--AC-", 1) gives prefix 4, internal "AC", suffix 2, length 8 as before.
     */
    private SequenceCharSequence(int gapPrefixLength, CharSequence charSequence, int gapSuffixLength, boolean charSequenceIsGuaranteedNotToHaveEndGaps) {
        if (gapPrefixLength < 0 || gapSuffixLength < 0) {
            throw new IllegalArgumentException("Expected nonnegative end gap lengths, but got "
                    + gapPrefixLength + ", " + gapSuffixLength);
        }
        int newGapPrefixLength;
        int newGapSuffixLength;
        // A wrapped line is unwrapped so its end gaps add to the new ones and lines never nest.
        if (charSequence instanceof SequenceCharSequence) {
            SequenceCharSequence s = (SequenceCharSequence)charSequence;
            newGapPrefixLength = s.getLeadingGapsLength() + gapPrefixLength;
            this.charSequence = s.getInternalCharSequence();
            newGapSuffixLength = s.getTrailingGapsLength() + gapSuffixLength;
        } else {
            // Pass true only when the caller knows both ends are non-gap; otherwise ends are
            // scanned and stripped here.
            int internalGapPrefixLength = charSequenceIsGuaranteedNotToHaveEndGaps ? 0 : SequenceUtilities.getLeadingGapsLength(charSequence);
            int internalGapSuffixLength = charSequenceIsGuaranteedNotToHaveEndGaps ? 0 : SequenceUtilities.getTrailingGapsLength(charSequence);
            newGapPrefixLength = gapPrefixLength + internalGapPrefixLength;
            this.charSequence = internalGapPrefixLength == 0 && internalGapSuffixLength == 0 ? charSequence : charSequence.subSequence(
                internalGapPrefixLength, charSequence.length() - internalGapSuffixLength);
            newGapSuffixLength = gapSuffixLength + internalGapSuffixLength;
        }

        // A mutable backing sequence could change later and make the cached length and gap counts
        // stale, so it is flagged for checking.
        isInternalCharSequenceGuarenteedToBeImmutable = CharSequenceUtilities.isCharSequenceKnownToBeImmutable (charSequence)
                || charSequence instanceof Text;
        internalCharSequenceLength =  this.charSequence.length();
        // with no non-gap chars, all gaps are kept as leading gaps
        if (internalCharSequenceLength == 0) {
            newGapPrefixLength += newGapSuffixLength;
            newGapSuffixLength = 0;
        }
        this.gapPrefixLength = newGapPrefixLength;
        this.gapSuffixLength = newGapSuffixLength;

    }

    /**
     * Makes a {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence}.
     * <p/>
     */
    public static SequenceCharSequence withTerminalGaps(int gapPrefixLength, CharSequence charSequence, int gapSuffixLength) {
        // Checked here as well so the error is raised before any scanning of the argument.
        if (gapPrefixLength < 0 || gapSuffixLength < 0) {
            throw new IllegalArgumentException("Expected nonnegative end gap lengths, but got "
                    + gapPrefixLength + ", " + gapSuffixLength);
        }
        return new SequenceCharSequence(gapPrefixLength, charSequence, gapSuffixLength, false);
    }

    /**
     * Wraps a char sequence, detecting any end gaps it has.
     * <p/>
     * Returns the argument itself if it already is a SequenceCharSequence.
     */
    public static SequenceCharSequence valueOf(CharSequence charSequence) {
        // Returns the same instance for a line, so callers must not rely on getting a new object.
        if (charSequence == null) {
            throw new IllegalArgumentException("null charSequence");
        }
        if (charSequence instanceof SequenceCharSequence) {
            return (SequenceCharSequence)charSequence;
        }
        return withTerminalGaps(0, charSequence, 0);
    }

    public boolean contains(char c) {
        // End gaps are stored only as counts, so '-' is found there without scanning.
        if (c == '-' && (getLeadingGapsLength() > 0 || getTrailingGapsLength() > 0)) {
            return true;
        }
        return CharSequenceUtilities.contains(getInternalCharSequence(), c);
    }

    public int count(char c) {
        int count = CharSequenceUtilities.count(c, getInternalCharSequence());
        if (c == '-') {
            count += (getLeadingGapsLength() + getTrailingGapsLength());
        }
        return count;
    }

    /**
     * Reads an attribute first and falls back to a child element; 0 if neither is present.
     * Non-numeric text throws NumberFormatException.
     */
    private int getGapValue(Element element, String fieldName) {
        String value = element.getAttributeValue(fieldName);
        if (value == null) {
            value = element.getChildText(fieldName);
        }
        if (value != null) {
            return Integer.valueOf(value);
        }
        return 0;
    }

    /**
     * Sequence sources are tried in order: serialized object, "sequence" child, "string" child,
     * then the element's own text, which is where toXML writes a plain sequence.
     */
    public SequenceCharSequence(Element element) throws XMLSerializationException {

        gapPrefixLength = getGapValue(element, "gapPrefixLength");
        gapSuffixLength = getGapValue(element, "gapSuffixLength");

        Element xmlSerializedSequence = element.getChild("xmlSerializedSequence");
        if(xmlSerializedSequence != null) {
            charSequence = (CharSequence) XMLSerializer.classFromXML(xmlSerializedSequence);
        } else {
            String sequenceString = element.getChildText("sequence");
            if(sequenceString == null) {
                sequenceString = element.getChildText("string");
            }
            if(sequenceString == null) {
                sequenceString = element.getText();
            }
            charSequence = sequenceString;
        }
        internalCharSequenceLength = charSequence.length();
        isInternalCharSequenceGuarenteedToBeImmutable = CharSequenceUtilities.isCharSequenceKnownToBeImmutable(charSequence);
    }

    public Element toXML() {
        Element result = new Element("XMLSerialisableRootElement");
        // Only gap counts above zero are written; reading treats a missing count as 0.
        if (charSequence instanceof XMLSerializable) {
            result.addContent(XMLSerializer.classToXML("xmlSerializedSequence", (XMLSerializable)charSequence));
        } else {
            result.setText(charSequence.toString());
        }
        if (gapPrefixLength > 0) {
            result.setAttribute("gapPrefixLength", ""+gapPrefixLength);
        }
        if (gapSuffixLength > 0) {
            result.setAttribute("gapSuffixLength", ""+gapSuffixLength);
        }
        return result;
    }


    /**
     * Fields are final, so reading from XML goes through the Element constructor instead.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException();
    }

    /**
     *
     * @return the number of leading gap chars
     */
    public final int getLeadingGapsLength() {
        assertInternalCharSequenceHasntChanged();
        return gapPrefixLength;
    }


    /**
     *
     * @return the number of trailing gap chars
     */
    public final int getTrailingGapsLength() {
        assertInternalCharSequenceHasntChanged();
        return gapSuffixLength;
    }

    /**
     *
     * @return exclusive end index of non-end gap chars
     */
    public final int getTrailingGapsStartIndex() {
        return gapPrefixLength + internalCharSequenceLength;
    }

    /**
     *
     * @return true iff all length() characters are end gaps
     */
    public final boolean isAllGaps() {
        // Relies on an all-gap line keeping its gaps as leading gaps, as the main constructor
        // arranges.
        return gapPrefixLength == length();
    }

    /*
     * @return the length of all the chars, plus gaps
     */
    public final int length() {
        assertInternalCharSequenceHasntChanged();
        return gapPrefixLength + internalCharSequenceLength + gapSuffixLength;
    }

    /**
     * Catches a mutable backing sequence that changed length or gained end gaps after
     * construction; runs on length() and on the gap getters.
     */
    private void assertInternalCharSequenceHasntChanged() throws ConcurrentModificationException {
        if (isInternalCharSequenceGuarenteedToBeImmutable) {
            return;
        }

        if (charSequence.length() != internalCharSequenceLength) {
            throw new ConcurrentModificationException("Internal char sequence has changed from length "
                    + internalCharSequenceLength + " to " + charSequence.length());
        }
        if (internalCharSequenceLength > 0
                && (charSequence.charAt(0) == '-' || charSequence.charAt(internalCharSequenceLength - 1) == '-')) {
            throw new ConcurrentModificationException("Internal char sequence got new terminal gaps that it didn't initially have: "
                    + charSequence);
        }
    }

    /**
     * Example: prefix 2, "AC", suffix 1 reads "--AC-": indices 0 and 1 and 4 are '-'.
     */
    public final char charAt(int index) {
        checkIndexInRange(index);
        if (index < gapPrefixLength) {
            return '-';
        }
        int ungappedIndex = index - gapPrefixLength;
        if (ungappedIndex < internalCharSequenceLength) {
            return charSequence.charAt(ungappedIndex);
        }
        return '-';
    }

    private void checkIndexInRange(int index) {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Expected index in [0, " + length() + "), but got " + index);
        }
    }

    public SequenceCharSequence subSequence(int start, int end) {
        if (start < 0 || end < 0 || start > end || end > length()) {
            throw new IndexOutOfBoundsException("Expected 0 <= start <= end <= " + length() + ", got " + start + ", " + end);
        }
        if (start == 0 && end == length()) {
            return this;
        }
        // Range lies wholly in end gaps; the constructor keeps these gaps as leading gaps.
        if (start >= gapPrefixLength + internalCharSequenceLength || end <= gapPrefixLength) {
            //fully gapped
            return withTerminalGaps(0, "", end - start);
        }
        int beginIndex = Math.max(0, start - gapPrefixLength);
        int endIndex = Math.min(internalCharSequenceLength, end - gapPrefixLength);
        CharSequence newCharSequence;
        boolean newCharSequenceDefinitelyHasNoEndGaps;
        // The slice of the internal sequence may begin or end with an inner '-', so only the full
        // internal sequence skips the end-gap scan.
        if (beginIndex == 0 && endIndex == internalCharSequenceLength) {
            newCharSequence = charSequence;
            newCharSequenceDefinitelyHasNoEndGaps = true;
        } else {
            newCharSequence = charSequence.subSequence(beginIndex, endIndex);
            newCharSequenceDefinitelyHasNoEndGaps = false;
        }
        // Example: "--ACGT---" with subSequence(1, 4) gives prefix 1, internal "AC", suffix 0, so
        // "-AC", length 3.
        int newGapPrefixLength = Math.max(0, gapPrefixLength - start);
        int newGapSuffixLength = Math.max(0, end - gapPrefixLength - internalCharSequenceLength);
        SequenceCharSequence result =
                new SequenceCharSequence(newGapPrefixLength, newCharSequence, newGapSuffixLength, newCharSequenceDefinitelyHasNoEndGaps);

        assert result.length() == end - start;
        return result;
    }

    /**
     * Returns a CharSequence with no leading or trailing gaps.
     */
    public final CharSequence getInternalCharSequence() {
        return charSequence;
    }

    /**
     * Returns a String of all the characters (including any end gaps) in this sequence.
     */
    @Override
    public final String toString() {
        return CharSequenceUtilities.toString(this);
    }

    /**
     * Cached on first use; fields are final, so the value stays valid unless the backing sequence
     * changes.
     */
    private Integer hashCode = null;

    @Override
    public int hashCode() {
        if(hashCode == null) {
            int result = charSequence.toString().hashCode();
            result = 31 * result + gapPrefixLength;
            result = 31 * result + gapSuffixLength;
            hashCode = result;
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SequenceCharSequence)) {
            return false;
        }
        SequenceCharSequence that = (SequenceCharSequence)obj;
        return gapPrefixLength == that.gapPrefixLength
            && gapSuffixLength == that.gapSuffixLength
            && CharSequenceUtilities.equals(charSequence, that.charSequence);
    }

    /**
     * Reuses the internal Text when there is one; otherwise copies the characters into a new Text.
     */
    private Text getInternalText() {
        if (charSequence instanceof Text) {
            return (Text)charSequence;
        }
        return new Text(charSequence.toString());
    }

    /**
     * Inserts a char sequence into the char sequence of this
     * <p/>
     * @param index index into this sequence, including end gaps (will add gaps if necessary)
     * @param charSequence the char sequence to insert (may include end gaps if inserting at beginning or end)
     */
    public SequenceCharSequence insert(final int index, final CharSequence charSequence) {
        // index == length() appends. An index at or inside the leading gaps takes the first branch
        // even when the line is all gaps.
        if(index < 0 || index > length()) {
            throw new IndexOutOfBoundsException("Index=" + index + " but expected in range [0," + length() + "]");
        } else if(index <= getLeadingGapsLength()) {
            //inserting at the beginning (must handle specially so we can split the insert char sequence into gaps and non-gaps)

            int insertNonGapBegin = SequenceUtilities.getLeadingGapsLength(charSequence);
            // Leading gaps of the inserted sequence join the line's leading gaps, so the result
            // still has no internal end gaps.
            int newLeadingGapsLength = insertNonGapBegin + index;
            if(getLeadingGapsLength() == length()) {
                //no non-gap characters
                int insertNonGapEnd = SequenceUtilities.getTrailingGapsStartIndex(charSequence);
                // Example: "---" insert "-A-" at 1 gives leading 2, "A", trailing 3-1+1 = 3, so
                // "--A---".
                int newTrailingGapsLength = length() - index + (charSequence.length() - insertNonGapEnd);
                Text newText = new Text(charSequence.subSequence(insertNonGapBegin, insertNonGapEnd).toString());
                return withTerminalGaps(newLeadingGapsLength, newText, newTrailingGapsLength);
            } else {
                //add to the text to insert leading gaps (to pad between where we are inserting and the current leading gaps end)
                Text newText = new Text(charSequence.subSequence(insertNonGapBegin, charSequence.length()).toString());
                // withTerminalGaps(n, "", 0) prints as n '-' chars; these fill the space between
                // the insert point and the old non-gap start. Example: "--AC" insert "-GT" at 1
                // gives "--GT-AC".
                newText = newText.concat(new Text(withTerminalGaps(getLeadingGapsLength() - index, "", 0).toString()));
                newText = newText.concat(getInternalText());
                return withTerminalGaps(newLeadingGapsLength, newText, getTrailingGapsLength());
            }
        } else if(index >= getTrailingGapsStartIndex()) {
            //inserting at the end (must handle specially so we can split the insert char sequence into gaps and non-gaps)

            int insertNonGapEnd = SequenceUtilities.getTrailingGapsStartIndex(charSequence);
            // Example: "AC--" insert "T-" at 3: text "AC" + "-" + "T", trailing 4-3+1 = 2, so
            // "AC-T--".
            int newTrailingGapsLength = length() - index + (charSequence.length() - insertNonGapEnd);
            Text text = getInternalText();
            //add to the new text trailing gaps to pad between where we are inserting and the old trailing gaps
            text = text.concat(new Text(withTerminalGaps(index - getTrailingGapsStartIndex(), "", 0).toString()));
            text = text.concat(new Text(charSequence.subSequence(0, insertNonGapEnd).toString()));

            return withTerminalGaps(getLeadingGapsLength(), text, newTrailingGapsLength);
        } else { //inserting into the middle, just insert this into the internal char sequence
            // Any '-' in the inserted sequence stays internal here; it is not between end gaps.
            Text text = getInternalText().insert(index - getLeadingGapsLength(), new Text(charSequence.toString()));

            return withTerminalGaps(getLeadingGapsLength(), text, getTrailingGapsLength());
        }
    }

    /**
     * Deletes chars from this sequence
     * @param deletionBegin begin index, inclusive
     * @param deletionEnd end index, exclusive
     */
    public SequenceCharSequence delete(int deletionBegin, int deletionEnd) {
        // deletionBegin == deletionEnd is allowed and removes nothing.
        if(deletionBegin < 0 || deletionEnd > length() || deletionBegin > deletionEnd) {
            throw new IllegalArgumentException("Expected 0 <= deletionBegin < deletionEnd, but got " + deletionBegin +", "+deletionEnd);
        }
        int nonGapBegin = getLeadingGapsLength();
        int nonGapEnd = length()  - getTrailingGapsLength();
        if (deletionBegin >= nonGapBegin && deletionEnd <= nonGapEnd) {
            Text text = getInternalText().delete(deletionBegin - getLeadingGapsLength(), deletionEnd - getLeadingGapsLength());
            // Deleting an edge residue can expose an inner '-', which withTerminalGaps then turns
            // into an end gap.
            return withTerminalGaps(getLeadingGapsLength(), text, getTrailingGapsLength());
        } else { //deletion has to deal with end gaps
            // Overlap of the deleted range with each end-gap run. Example: "--ACGT--" delete(1,
            // 4): 1 leading gap and 0 trailing gaps go, internal becomes "GT", so "-GT--".
            int numTrailingGapsDeleted = Math.max(deletionEnd, getTrailingGapsStartIndex()) - Math.max(deletionBegin, getTrailingGapsStartIndex());
            int numLeadingGapsDeleted = Math.min(deletionEnd, getLeadingGapsLength()) - Math.min(deletionBegin, getLeadingGapsLength());
            int newLeadingGaps = getLeadingGapsLength() - numLeadingGapsDeleted;
            int newTrailingGaps = getTrailingGapsLength() - numTrailingGapsDeleted;

            CharSequence newCharSequence;
            // Only rebuild the internal text when the range reaches into it.
            if (deletionEnd > getLeadingGapsLength() && deletionBegin < getTrailingGapsStartIndex()) {
                Text text;
                if (deletionBegin <= getLeadingGapsLength() && deletionEnd >= getTrailingGapsStartIndex()) {
                    text = new Text("");
                } else if (deletionBegin < getLeadingGapsLength()) {
                    text = getInternalText().subtext(deletionEnd - getLeadingGapsLength());
                } else {
                    text = getInternalText().subtext(0, deletionBegin - getLeadingGapsLength());
                }
                newCharSequence = text;
            } else {
                newCharSequence = getInternalCharSequence();
            }
            return withTerminalGaps(newLeadingGaps, newCharSequence, newTrailingGaps);
        }
    }


    /**
     * Sort order for alignment lines (highest-level sort) - case-sensitive
     * dictionary ordering on all characters in the line including end gaps
     */
    public final int compareTo(SequenceCharSequence that) {
        // End gaps take part in the ordering, so "-A" and "A" differ.
        return CharSequenceUtilities.CASE_SENSITIVE_ORDER.compare(this, that);
    }

    public final boolean equalsIgnoreCase(SequenceCharSequence that) {
        // Only internal sequences are compared; end gap counts are ignored.
        return CharSequenceUtilities.equalsIgnoreCase(charSequence, that.charSequence);
    }

    public int indexOf(CharSequence subSequence) {
        // Searches the full line including end gaps; -1 when absent.
        return toString().indexOf(subSequence.toString());
    }


    /**
     * Is this character an end gap?
     */
    public boolean isEndGap(int index) {
        checkIndexInRange(index);
        return index < getLeadingGapsLength() || index >= getTrailingGapsStartIndex();
    }

    public boolean isGap(int index) {
        // Gaps inside the internal sequence count as well as end gaps.
        return isEndGap(index) || charAt(index) == '-';
    }
}
