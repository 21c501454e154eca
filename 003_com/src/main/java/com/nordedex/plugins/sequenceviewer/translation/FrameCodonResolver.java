/*
 * Works out, for one cell of the alignment view, where its base falls inside a codon and which
 * codon that is, then translates it. A fixed frame is measured from the row itself or, per the
 * viewer's setting, from the alignment start, the consensus or the reference row; the
 * SelectionOrAnnotation frame follows the annotation covering the cell through
 * translateAnnotation. codonAt uses frameOffset to step back to the codon's first base and read
 * three ungapped bases, and translatedChar translates that codon. Null, -1 and char 0 mean no
 * codon at the cell.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;

import java.util.List;

import jebl.evolution.sequences.AminoAcidState;

import org.virion.jam.util.SimpleListener;

public class FrameCodonResolver {
    private SequenceViewer2 viewer;
    public FrameCodonResolver(SequenceViewer2 viewer) {
        this.viewer = viewer;
    }

    /**
     * Returns the cell base's place in its codon as 0, 1 or 2 counted left to right across the
     * columns, or -1 when the cell is a gap or no frame applies.
     */
    public int frameOffset(int gappedVerticalPosition, int gappedPosition, SequenceViewerTranslationFrame frame, SimpleListener cancel) {
        if (frame == SequenceViewerTranslationFrame.SelectionOrAnnotation) {
            if (viewer.alignment.isGap(gappedVerticalPosition, gappedPosition)) return -1;

            EditableAnnotation annotation = viewer.annotations.getAnnotationAt(gappedVerticalPosition, gappedPosition);
            if (annotation != null) {
                Integer offset = (Integer)translateAnnotation(gappedPosition, false, cancel, annotation, true);
                if (offset != null) return offset;
            }
            return -1;
        }

        int offset = frame.getFrame();
        boolean isReverse = frame.isReverse();

        SequenceViewerTranslationFrameRelativeTo relativeTo = viewer.settings.getFrameRelativeTo();
        // These settings swap the measured row for the consensus (row -1) or the reference row, so
        // the gap test and ungapped index below come from that row at the same column and every
        // row stays in step with it.
        if (relativeTo == SequenceViewerTranslationFrameRelativeTo.Consensus) {
            gappedVerticalPosition = -1;
        } else if(relativeTo == SequenceViewerTranslationFrameRelativeTo.Reference) {
            gappedVerticalPosition = viewer.referenceSequence.getIndex();
        }

        SequenceCharSequence sequence;
        if (gappedVerticalPosition == -1) {
            sequence = viewer.consensus.getSequence(false);
        } else {
            sequence = viewer.alignment.getSequence(gappedVerticalPosition);
        }
        if (sequence == null) return -1;
        // Except in Sequence mode the frame counts from the first alignment column, so gaps before
        // the row's first base (or after its last, when reversed) shift it: frame offset 0 with 4
        // leading gaps becomes (0 + 3 - 1) % 3 = 2.
        if (relativeTo != SequenceViewerTranslationFrameRelativeTo.Sequence) {
            if (isReverse) {
                offset = (offset + 3 - (sequence.getTrailingGapsLength() % 3)) % 3;
            } else {
                offset = (offset + 3 - (sequence.getLeadingGapsLength() % 3)) % 3;
            }
        }

        if (viewer.alignment.isGap(gappedVerticalPosition, gappedPosition)) {
            return -1;
        }

        int ungappedIndex = viewer.alignment.findPosition(gappedVerticalPosition, gappedPosition, cancel);
        if (ungappedIndex < 0) {
            return -1;
        }
        if (isReverse) {

            int translationIndex = viewer.alignment.getLength(gappedVerticalPosition) - 1;
            int lastUngappedIndex = viewer.alignment.findPosition(gappedVerticalPosition, translationIndex, cancel);
            if (viewer.alignment.isGap(gappedVerticalPosition, translationIndex)) lastUngappedIndex--;
            if (lastUngappedIndex < 0) return -1;
            int realOffsetFromEnd = (lastUngappedIndex - ungappedIndex + 3 - offset) % 3; 
            if (realOffsetFromEnd < 0) return -1;
            // Turns distance from the end into a left-to-right position: with offset 0 the last
            // base has distance 0 and returns 2, the right end of its triplet, which is the base
            // read first on the reverse strand.
            return 2 - realOffsetFromEnd;


        } else {
            // Example: ungapped index 5 with frame offset 2 gives (5 + 3 - 2) % 3 = 0, the first
            // base of a codon.
            int realOffset = (ungappedIndex + 3 - offset) % 3;
            if (realOffset < 0) return -1;
            return realOffset;
        }
    }


    /**
     * Gap cells give "---", which CodonTranslator maps to the gap state; with startingBaseOnly a
     * codon is returned only at its middle base (offset 1), so each codon is reported once.
     */
    public String codonAt(int gappedVerticalPosition, int gappedPosition, SequenceViewerTranslationFrame frame, SimpleListener cancel, boolean startingBaseOnly) {
        boolean gapped = viewer.alignment.isGap(gappedVerticalPosition, gappedPosition);
        if (frame == SequenceViewerTranslationFrame.SelectionOrAnnotation) {
            EditableAnnotation annotation = viewer.annotations.getAnnotationAt(gappedVerticalPosition, gappedPosition);
            if (annotation != null) {
                if (gapped) {
                    return "---";
                }
                String codon = (String)translateAnnotation(gappedPosition, startingBaseOnly, cancel, annotation, false);
                return codon;
            } else {
                return null;
            }
        }
        if (gapped) {
            return "---";
        }
        int gappedOffset = frameOffset(gappedVerticalPosition, gappedPosition, frame, cancel);
        if (gappedOffset < 0) return null;
        if (startingBaseOnly && gappedOffset != 1) return null;

        // Moves left past gappedOffset ungapped bases, skipping gap columns, so gappedPosition
        // ends on the codon's first base; running off the row start gives null.
        while (gappedOffset > 0) {
            gappedPosition--;
            if (gappedPosition < 0) {
                return null;
            }
            if (!viewer.alignment.isGap(gappedVerticalPosition, gappedPosition)) {
                gappedOffset--;
            }
        }

        String s = "";
        // Collects the next three ungapped bases, or null if the row ends first. Example: in row
        // "A-TGC" with G at offset 1, the walk stops on T and reads "TGC".
        while (gappedOffset < 3) {
            if (gappedPosition >= viewer.alignment.getLength(gappedVerticalPosition)) {
                return null;
            }
            if (!viewer.alignment.isGap(gappedVerticalPosition, gappedPosition)) {
                char base = viewer.alignment.getBase(gappedVerticalPosition, gappedPosition);
                s += base;
                gappedOffset++;
            }
            gappedPosition++;
        }
        if (frame.isReverse()) {
            return "" + viewer.alignment.complement(s.charAt(2)) + viewer.alignment.complement(s.charAt(1)) + viewer.alignment.complement(s.charAt(0));
        } else {
            return s;
        }
    }

    /**
     * Returns the column's codon phase as an Integer when offsetOnly is set, otherwise the codon
     * read in the interval's direction as a String, or null. Interval bounds are 1-based, hence
     * the +1 and -1 around each comparison, and the ungapped bases of earlier intervals are summed
     * so the phase carries across interval joins.
     */
    private Object translateAnnotation(int translationIndex, boolean startingBaseOnly, SimpleListener cancel, EditableAnnotation annotation, boolean offsetOnly) {
        int index = 0;

        int verticalIndex = annotation.getPosition();
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        int ungappedPosition = 0;
        int startIndex = viewer.alignment.getStartIndex(verticalIndex);
        int sequenceLength = viewer.alignment.getLength(verticalIndex);
        boolean circular = viewer.isCircular(verticalIndex);

        //this translation index is where the annotation starts, eg it could be right at the end of the sequence
        while (index < intervals.size()) {
            SequenceAnnotationInterval interval = intervals.get(index);
            if (EditableAnnotation.isNear(interval, translationIndex + 1, startIndex)) {
                //found point
                // check for problems
                int dist;
                // A leftward interval is read from its right end, so the distance is counted back
                // from there.
                if (interval.getDirection().isDirectedLeft()) {
                    dist = viewer.alignment.countBases(verticalIndex, translationIndex + 1, interval.getMaximumIndex() - 1, cancel);
                } else {
                    dist = viewer.alignment.countBases(verticalIndex, interval.getMinimumIndex() - 1, translationIndex - 1, cancel);
                }
                if (dist == -1) {
                    return null;
                }
                ungappedPosition += dist;
                // Subtracting the codon offset makes phase 0 the first base of the annotation's
                // first full codon; bases before it give null. Example: 10 bases in earlier
                // intervals plus 1 here with codon offset 0 gives 11 % 3 = 2, the third base of
                // its codon.
                ungappedPosition -= annotation.getCodonOffset();
                if (ungappedPosition < 0) return null;
                int realOffset = ungappedPosition % 3;

                if (offsetOnly) return realOffset;
                if (realOffset != 1 && startingBaseOnly) return null;

                // walk back to the first base of the codon, moving to earlier intervals when needed
                while (realOffset > 0) {
                    translationIndex += interval.getDirection().isDirectedLeft() ? 1 : -1;
                    while (!EditableAnnotation.isNear(interval, translationIndex + 1, startIndex)) {
                        if (index == 0) {
                            return null;
                        }

                        index--;
                        interval = intervals.get(index);
                        translationIndex = interval.getTo() - 1;
                    }
                    if (!viewer.alignment.isGap(verticalIndex, translationIndex)) realOffset--;
                }

                String translationSequence = "";
                int offsetFromStart = 0;
                // Reads three ungapped bases in the reading direction, continuing at the start of
                // the next interval when this one ends; a leftward interval's bases are
                // complemented as read, so the string is already in coding order. Indexes outside
                // the row are read only on circular sequences.
                while (offsetFromStart < 3) {
                    while (!EditableAnnotation.isNear(interval, translationIndex + 1, startIndex)) {
                        if (index == intervals.size() - 1) {
                            return null;
                        }
                        index++;
                        interval = intervals.get(index);
                        translationIndex = interval.getFrom() - 1;
                    }
                    if ( !viewer.alignment.isGap(verticalIndex, translationIndex)) {
                        if (circular || (translationIndex >= 0 && translationIndex < sequenceLength)) {
                            char base = viewer.alignment.getBase(verticalIndex, translationIndex);
                            if (interval.getDirection().isDirectedLeft()) {
                                base = viewer.alignment.complement(base);
                            }
                            translationSequence += base;
                            offsetFromStart++;
                        } else {
                            // off end of sequence
                            return null;
                        }
                    }
                    translationIndex += interval.getDirection().isDirectedLeft() ? -1 : 1;
                }
                return translationSequence;
            }
            // A -1 from countBases, here and above, ends the lookup with null.
            int didInterval = viewer.alignment.countBases(verticalIndex, interval.getMinimumIndex() - 1, interval.getMaximumIndex() - 1, cancel);
            if (didInterval == -1) return null;
            ungappedPosition += didInterval;
            index++;
        }
        throw new IllegalStateException("The given index is not contained in this annotation");
    }

    public char translatedChar(int gappedVerticalPosition, int gappedPosition, SequenceViewerTranslationFrame frame, SimpleListener cancel, boolean selectedBasesOnly) {
        String codon = codonAt(gappedVerticalPosition, gappedPosition, frame, cancel, selectedBasesOnly);
        // Char 0 stands for no codon at this cell; otherwise only the first character of the amino
        // acid's code is kept.
        if (codon == null) return (char)0;
        AminoAcidState translation = CodonTranslator.translateCodon(viewer.settings.geneticCode, codon);

        CharSequence s = translation.getCode();
        return s.charAt(0);
    }
}
