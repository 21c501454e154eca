/*
 * Holds one imported read together with where it sits in an alignment. Every field is final, so a
 * changed CIGAR is applied by building a new AlignedRead through the copying constructor. That
 * constructor keeps the previous read's name, flags, start, length and trim state, and the
 * previous placement's reverse flag.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;

import net.sf.samtools.Cigar;

/**
* a read and its alignment info
*
*/
class AlignedRead {
    final EditableSequenceDocument document;
    final AlignmentPlacement alignment;
    final String name;
    final Boolean reversed;
    final Orientation orientation;
    final int start;
    final boolean trimmed;
    final int length;

    public AlignedRead(EditableSequenceDocument document, AlignmentPlacement alignment, String name, Boolean reversed, Orientation orientation, int start, int length, boolean trimmed) {
        this.document = document;
        this.alignment = alignment;
        this.name = name;
        this.reversed = reversed;
        this.orientation = orientation;
        this.start = start;
        this.trimmed = trimmed;
        this.length = length;
    }

    /**
     * Only the document and the CIGAR placement change; every other field is taken from previous.
     */
    public AlignedRead(AlignedRead previous, EditableSequenceDocument document, Cigar newCigar, int cigarStart) {
        this(document, new AlignmentPlacement(newCigar, cigarStart, previous.alignment.reverse), previous.name, previous.reversed,
                previous.orientation, previous.start, previous.length, previous.trimmed);
    }

    static class AlignmentPlacement {
        final Cigar cigar;
        final int start;
        final boolean reverse;
        final int span;

        /**
         * The stored start is shifted back by the leading clip length, e.g. cigarStart 100 with a
         * 5-base leading clip stores start 95 and span 5.
         */
        public AlignmentPlacement(Cigar cigar, int start, boolean reverse) {
            this.cigar = cigar;
            this.span = CigarUtilities.getLeadingClipLength(this.cigar);
            this.start = start - span;
            this.reverse = reverse;
        }

        /**
         * Adds the span back, so it returns the start passed to the constructor (100 in the
         * example above).
         */
        public int getEnd() {
            return start + span;
        }
    }
}
