/*
 * Turns the text typed in the dialog into a SelectedRegion of sequence rows and residue columns,
 * and formats intervals back into text. Input splits at its last colon. The part before selects
 * sequences by name, by 1-based number or range, or by an open "N-" start. The part after gives
 * 1-based positions, which become 0-based half-open intervals. Range checks throw
 * DocumentOperationException with a message for the user, and null means the text fits no form.
 */
package com.nordedex.plugins.sequenceviewer.actions.gotoresidue;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

/**
 * Takes input like 500 or sequence_1: 500-1000 and returns a {@link SelectedRegion} with sequence and residue intervals, {@link Interval}
 */
class ResidueParser {

    /**
     * Interprets a user entered string / text and returns what user entered as a {@link SelectedRegion}
     *
     * @param entry the user entered string / text
     * @param sequenceData about the  current sequences
     * @param defaultSelection the region whose sequences are used when only a position is entered
     * @return a selected region or null if cannot be deduced
     * @throws DocumentOperationException if the entered sequences or positions are out of range
     */
    static SelectedRegion parseSelection(String entry, SequenceData sequenceData, SelectedRegion defaultSelection) throws DocumentOperationException {
        entry = entry.trim();
        // Splitting at the last colon lets the name part itself contain colons: "chr x: 500-700"
        // gives name "chr x" and position "500-700".
        int lastColonIndex = entry.lastIndexOf(":");

        // With no colon the split point is the end of the text, which sends the entry to the
        // second branch.
        if(lastColonIndex == -1) {
            lastColonIndex = entry.length();
        }
        // True only when text follows the colon; entries ending in ":" or with no colon take the
        // second branch.
        if(lastColonIndex < entry.length() - 1) {
            String namePart = entry.substring(0, lastColonIndex).trim();
            String positionName = entry.substring(lastColonIndex+1).trim();
            Interval position = parseInterval(positionName);
            // If the text after the colon is not a number or range, the whole entry is retried as
            // a sequence name, such as a name containing a colon.
            if(position == null) {
                return parseSimpleRegion(entry, sequenceData);
            }
            // ":500-700" selects all sequences [0,count) with residues [499,700).
            if(namePart.isEmpty()) { // ie ":10-20" ie residue range
                return makeRegion(new Interval(0, sequenceData.getSequenceCount(false)), position, sequenceData);
            }
            // "2-:500-700" gives start 2 and so sequences [1,count). A non-numeric start such as
            // "x-" falls through to name lookup.
            if(namePart.endsWith("-")) {
                try {
                    int startIndex = Integer.parseInt(namePart.substring(0, namePart.indexOf('-')));
                    return makeRegion(new Interval(startIndex - 1, sequenceData.getSequenceCount(false)), position, sequenceData);
                } catch (NumberFormatException e) {
                    // Ignore: it isn't of the right form
                }
            }
            // Names are tried before numbers, so a sequence named "5" wins over sequence number 5.
            int index = sequenceData.findSequence(namePart);
            if(index != -1) {
                Interval sequenceRange = new Interval(index, index+1);
                checkZoomable(sequenceData, position, sequenceRange);
                return makeRegion(sequenceRange, position, sequenceData);
            }
            // "5-7" gives sequences [4,7), checked against the sequence count and the lower bound
            // before use.
            Interval sequenceRange = parseInterval(namePart);
            if(sequenceRange != null) {
                checkSequenceRange(sequenceData, sequenceRange);
                checkZoomable(sequenceData, position, sequenceRange);
                return makeRegion(sequenceRange, position, sequenceData);
            }
            return null;
        } else {
            String entryWithoutColon = entry.substring(0, lastColonIndex).trim();
            // The whole entry is tried as a name first; parseSimpleRegion strips a trailing colon
            // when retrying.
            SelectedRegion region = parseSimpleRegion(entry, sequenceData);
            if(region != null) {
                return region;
            }
            Interval parsedInterval = parseInterval(entryWithoutColon);
            if(parsedInterval == null) {
                return null;
            }
            // A trailing colon means sequences only: "5:" gives sequence interval [4,5).
            if(!entryWithoutColon.equals(entry)) { // ie the entry ends with a colon
                checkSequenceRange(sequenceData, parsedInterval);
                // For a single alignment row, the residue bounds come from the manager's residue
                // start and end for that row rather than from 0.
                if(parsedInterval.getLength() == 1 && parsedInterval.getFrom() >= 0 && sequenceData.getManager().isAlignment()) {
                    return new SelectedRegion(parsedInterval, new Interval(
                            sequenceData.getManager().residues.getResidueStart(parsedInterval.getFrom()),
                            sequenceData.getManager().residues.getResidueEnd(parsedInterval.getFrom())));
                }
                // Otherwise the residues run from 0 to the longest length among the chosen
                // sequences.
                return new SelectedRegion(parsedInterval, new Interval(0, sequenceData.getMaxLength(parsedInterval)));
            } else {
                Interval sequenceInterval = defaultSelection.getSequences();
                int maxLength = sequenceData.getMaxLength(sequenceInterval);
                // A bare position such as "600" gives [599,600) on the default selection's
                // sequences. It is checked only when it runs past the longest of them.
                boolean goneIntoGap = parsedInterval.getMaxExclusive() > maxLength;
                if (goneIntoGap) {
                    checkZoomable(sequenceData, parsedInterval, sequenceInterval);
                }
                return makeRegion(sequenceInterval, parsedInterval, sequenceData);
            }
        }
    }

    private static SelectedRegion makeRegion(Interval sequenceRange, Interval positionInterval, SequenceData sequenceData) throws DocumentOperationException {
        if(sequenceRange.getLength() == 1) {
            int index = sequenceRange.getMin();
            // A single selected sequence is typed in ungapped positions, so both ends are mapped
            // to gapped columns.
            if(index != -1 && index == sequenceData.getSelectedSequenceIndex()) {
                positionInterval = clampToSequence(positionInterval, sequenceData, index);
            } else {
                // A descending interval on a circular sequence has its end moved forward by the
                // sequence length plus one past its inclusive end, so the region runs across the
                // origin.
                if(sequenceData.isCircular() && positionInterval.getFrom() > positionInterval.getToExclusive()) {
                    int adjustedEnd = positionInterval.getToInclusive() + sequenceData.getSequenceLength2(index) + 1;
                    positionInterval = new Interval(positionInterval.getFrom(), adjustedEnd);
                }
            }
        }
        return new SelectedRegion(sequenceRange, positionInterval);
    }

    private static Interval clampToSequence(Interval positionInterval, SequenceData sequenceData, int index) {
        int newMin = sequenceData.getGappedIndex(index, positionInterval.getMin());
        int newMaxExclusive = sequenceData.getGappedIndex(index, positionInterval.getMaxExclusive());
        return new Interval(newMin, newMaxExclusive);
    }

    private static void checkZoomable(SequenceData sequenceData, Interval position, Interval sequenceRange) throws DocumentOperationException {
        int maxLength = sequenceData.getMaxLength(sequenceRange);
        // A circular sequence allows an end up to twice the longest length, but the start must lie
        // within it. With a longest length of 1000, circular [899,1500) passes, while non-circular
        // [599,1200) throws.
        if(position.getMaxExclusive() > maxLength * (sequenceData.isCircular() ? 2 : 1) || (sequenceData.isCircular() && position.getMin() >= maxLength)) {
            String alphabetString = alphabetName(sequenceData);
            throw new DocumentOperationException("Cannot zoom to " + alphabetString + " " + formatInterval(position) + "; the longest of these sequences has only " + maxLength + " " + alphabetString);
        }
    }

    private static String alphabetName(SequenceData sequenceData) {
        return sequenceData.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE ? "bases" : "residues";
    }

    private static void checkSequenceRange(SequenceData sequenceData, Interval sequenceRange) throws DocumentOperationException {
        boolean isRange = sequenceRange.getLength() > 1;
        int sequenceCount = sequenceData.getSequenceCount(false);
        if(sequenceRange.getMaxExclusive() > sequenceCount) {
            throw new DocumentOperationException("Cannot zoom to sequence" + (isRange ? "s " : " ") +
                    formatInterval(sequenceRange) +
                    (sequenceCount == 1 ? "; there is only 1 sequence" : "; there are only " +  sequenceCount + " sequences"));
        }
        // A negative start is rejected unless isSingleSequenceMode is true, which it is for
        // alignments.
        if(!sequenceData.isSingleSequenceMode() && sequenceRange.getMin() < 0) {
            throw new DocumentOperationException("<html>Cannot zoom to sequence" + (isRange ? "s " : " ") +
                    formatInterval(sequenceRange) + "; sequence indices must be &ge; 1</html>");
        }
    }

    static String formatInterval(Interval residueInterval) {
        // Converts 0-based half-open intervals to 1-based text, with grouping separators from the
        // default locale: [599,600) gives "600" and [1699,1800) gives "1,700-1,800".
        return residueInterval.getLength() == 1
                ? String.format("%,d", residueInterval.getMaxExclusive())
                : String.format("%,d-%,d", residueInterval.getMin() + 1, residueInterval.getMaxExclusive());
    }

    static String formatIntervalResidues(Interval residueInterval, SequenceData sequenceData) throws DocumentOperationException {
        int residueCount = sequenceData.getResidueCount(true);
        // A circular region past the residue count has its end wrapped modulo that count: with
        // 1000 residues, [899,1100) gives "900-100".
        if(sequenceData.isCircular() && residueInterval.getToExclusive() > residueCount) {
            return String.format("%,d-%,d", residueInterval.getFrom() + 1, residueInterval.getToExclusive() % residueCount);
        }
        return formatInterval(residueInterval);
    }

    private static SelectedRegion parseSimpleRegion(String entry, SequenceData sequenceData) throws DocumentOperationException {
        // Selects a whole sequence by name. A trailing colon is stripped and the rest retried, so
        // "chr x:" selects all of "chr x".
        int sequenceIndex = sequenceData.findSequence(entry);
        if(sequenceIndex != -1) {
            int length = sequenceData.getSequenceLength2(sequenceIndex);
            return new SelectedRegion(sequenceIndex, sequenceIndex+1, 0, length);
        }
        if(entry.endsWith(":")) {
            return parseSimpleRegion(entry.substring(0, entry.length()- 1), sequenceData);
        }
        return null;
    }

    private static Interval parseInterval(String entry) {
        // Commas go first so "1,700-1,800" parses. Splitting on '-' means more than one dash, or a
        // minus sign, yields null.
        entry = entry.replace(",", "");
        String[] parts = entry.split("-");
        if(parts.length == 1) {
            int position = parseIntOrMinusOne(parts[0].trim());
            if(position == -1) {
                return null;
            }
            // A single number n gives [n-1, n).
            return new Interval(position-1, position);
        }
        if(parts.length == 2) {
            int[] positions = new int[2];
            for (int i = 0; i < 2; i++) {
                positions[i] = parseIntOrMinusOne(parts[i].trim());
                if(positions[i] == -1) {
                    return null;
                }
            }
            // A descending pair such as "900-100" is built with 899 and 98, which makeRegion
            // treats as wrapping on a circular sequence.
            if (positions[0] > positions[1]) {
                return new Interval(positions[0] - 1, positions[1] - 2);
            }
            return new Interval(positions[0] - 1, positions[1]);
        }
        return null;
    }

    private static int parseIntOrMinusOne(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // Any non-integer text, including empty text, gives -1, which parseInterval treats as
            // failure.
            return -1;
        }
    }
}
