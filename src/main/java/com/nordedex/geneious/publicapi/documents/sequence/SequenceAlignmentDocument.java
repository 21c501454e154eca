package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BasicAlignment;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;

/**
 * A document containing a sequence alignment
 *
 */
public abstract class SequenceAlignmentDocument implements PluginDocument, PairedReads {
    /**
     * @return the number of sequences in this alignment
     */
    public abstract int getNumberOfSequences();

    /**
     * @param index the index of the sequence to retrieve
     * @return the sequence with the given index
     * @throws IndexOutOfBoundsException if index is not in the half-open range [0..{@link #getNumberOfSequences()})
     */
    public abstract SequenceDocument getSequence(int index);


    /**
     * @return an immutable list of the sequences in this alignment
     */
    public List<SequenceDocument> getSequences() {
        // The view is live: size and elements are read through getNumberOfSequences and
        // getSequence on each call, so it reflects later edits and rejects add or set with
        // UnsupportedOperationException.
        return new AbstractList<SequenceDocument>() {

            @Override
            public int size() {
                return getNumberOfSequences();
            }

            @Override
            public SequenceDocument get(int index) {
                return getSequence(index);
            }
        };
    }

    /**
     * @return a new immutable list of the sequences in this alignment.
     */
    public List<SequenceDocument> getSequencesInImmutableList() {
        // Copies the live view at this moment, so later changes to the alignment do not show
        // through this list.
        return java.util.Collections.unmodifiableList(new ArrayList<SequenceDocument>(getSequences()));
    }


    /**
     * @param index The position of the sequence in the alignment
     * @return The document from which the sequence came.  Null if not known.
     * @see #getReferencedSequence(int)
     */
    public AnnotatedPluginDocument getReferencedDocument(int index) {
        // Subclasses that track source documents override this; the default means every position
        // has an unknown source.
        return null;   
    }

    /**
     * @param index The position of the sequence in this alignment
     * @return the index into the referenced sequence list document of the sequence at this position, or -1 when
     * the referenced document is not a list or no sequence is referenced.
     * @see #getReferencedSequence(int)
     */
    public int getReferencedDocumentIndexInSequenceListDocument(int index) {
        ReferencedSequence referencedSequence = getReferencedSequence(index);
        return referencedSequence == null ? -1 : referencedSequence.getIndexInSequenceListDocument();
    }

    /**
     * Returns the {@link ReferencedSequence} for this sequence (i.e. an object that references both
     * document, and possibly an index if the document is a sequence list)
     *
     * @param index The position of the sequence in this alignment
     * @return A ReferencedSequence for the document referenced at this position if that document is a sequence
     * document, otherwise null.
     */
    public ReferencedSequence getReferencedSequence(int index) {
        // Only sequence documents get a ReferencedSequence here, always with index -1; a
        // referenced list or alignment yields null.
        AnnotatedPluginDocument document = getReferencedDocument(index);
        if(document != null && DocumentType.isSequence(document)) {
            return new ReferencedSequence(document);
        }
        else {
            return null;
        }
    }

    /**
     * This class represents a link between a SequenceAlignmentDocument, and SequenceDocument that has been used to
     * build that alignment.  This references a document that either is the sequence document itself, or contains
     * the sequence document (i.e. an element in a SequenceListDocument).  See {@link #indexInSequenceListDocument}.
     *
     * Two instances are equal if they have the same document and sequence index.
     */
    public static final class ReferencedSequence {
        private AnnotatedPluginDocument referencedDocument;
        private int indexInSequenceListDocument;

        /**
         * @param referencedDocument the document that is referenced.  This must not be null
         * @param indexInSequenceListDocument if referencedDocument is a SequenceListDocument, the index into the list
         *          of the sequence that is referenced by this.  If referencedDocument is a SequenceDocument, this
         *          should be -1, even if that sequence is the 6th sequence in a sequence list
         * @throws IllegalArgumentException if referencedDocument is null, or indexInSequenceListDocument is invalid.
         */
        public ReferencedSequence(AnnotatedPluginDocument referencedDocument, int indexInSequenceListDocument) {
            // Checked before any field is set so a null document never reaches DocumentType or
            // equals.
            if(referencedDocument == null) {
                throw new IllegalArgumentException("Cannot reference a null referencedDocument");
            }
            this.referencedDocument = referencedDocument;
            this.indexInSequenceListDocument = indexInSequenceListDocument;

            // Values below -1 are rejected outright; -1 means the document itself is the sequence,
            // 0 or more is a position in a list.
            if (indexInSequenceListDocument < -1) {
                throw new IllegalArgumentException("indexInSequenceListDocument=" + indexInSequenceListDocument);
            } if(indexInSequenceListDocument == -1) {
                // With assertions off, a mismatched index is corrected instead of thrown: a list
                // with -1 becomes index 0, and other non-sequence documents keep -1.
                if (!DocumentType.isSequence(referencedDocument) && !DocumentType.isAlignment(referencedDocument)) {
                    assert(false) : "If indexInSequenceListDocument==-1, it must reference a SequenceDocument" +
                            " or SequenceAlignmentDocument.";
                    if (SequenceListDocument.class.isAssignableFrom(referencedDocument.getDocumentClass())) {
                        this.indexInSequenceListDocument = 0;
                    }
                }
            } else {
                // A non-list document given a list index falls back to -1 when assertions are off,
                // so getSequenceDocument never casts it to SequenceListDocument.
                if (!DocumentType.isSequenceList(referencedDocument)) {
                    assert (false) : "If indexInSequenceListDocument=" + indexInSequenceListDocument + ", it must" +
                            " reference a SequenceListDocument.";
                    this.indexInSequenceListDocument = -1;

                }
            }
        }

        /**
         * @param referencedDocument the referenced document. See {@link #ReferencedSequence(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument, int)}
         */
        public ReferencedSequence(AnnotatedPluginDocument referencedDocument) {
            this(referencedDocument, -1);
        }

        /**
         * @return The document referenced by this referenced sequence
         */
        public AnnotatedPluginDocument getReferencedDocument() {
            return referencedDocument;
        }

        /**
         * @return The index of the sequence in the document
         *          {@link #getReferencedDocument() that is referenced by this referencedSequence document} if this
         *          referencedSequence references a SequenceList, or -1 if it references a SequenceDocument
         */
        public int getIndexInSequenceListDocument() {
            return indexInSequenceListDocument;
        }

        /**
         * Keeps one entry per input in the same order; a null document gives a null entry so
         * positions still line up with the alignment.
         */
        public static List<ReferencedSequence> forSequenceDocuments(AnnotatedPluginDocument... documents) {
            List<ReferencedSequence> referencedSequences = new ArrayList<ReferencedSequence>(documents.length);
            for (AnnotatedPluginDocument document : documents) {
                if(document != null) {
                    referencedSequences.add(new ReferencedSequence(document));
                }else {
                    referencedSequences.add(null);
                }
            }
            return referencedSequences;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReferencedSequence that = (ReferencedSequence) o;

            if (indexInSequenceListDocument != that.indexInSequenceListDocument) return false;
            // The null branch cannot be reached through the constructor, which rejects a null
            // document.
            if (referencedDocument != null ? !referencedDocument.equals(that.referencedDocument) : that.referencedDocument != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = referencedDocument != null ? referencedDocument.hashCode() : 0;
            result = 31 * result + indexInSequenceListDocument;
            return result;
        }

        @Override
        public String toString() {
            // The " at n" part appears only for list references; -1 prints the URN alone.
            return referencedDocument.getURN() + (indexInSequenceListDocument >= 0 ? " at " + indexInSequenceListDocument : "");
        }

        /**
         * Retrieves the actual SequenceDocument that this ReferencedSequence references. If this ReferencedSequence
         * references a SequenceListDocument then it will return the element of the list that is referenced. If it references
         * a SequenceDocument it will be returned.
         *
         * @param alphabet The type of sequence to retrieve if this ReferencedSequence references a SequenceListDocument
         * @return The SequenceDocument represented by this ReferencedSequence, or null if the referenced document is
         * not a sequence.
         * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
         *          if this ReferencedSequence references a SequenceListDocument and the document cannot be retrieved
         *          from the underlying document.
         */
        public SequenceDocument getSequenceDocument(SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
            // Checked even when the alphabet would not be used, so callers fail the same way for
            // both reference kinds.
            if(alphabet == null) {
                throw new IllegalArgumentException("alphabet must not be null");
            }

            PluginDocument document = getReferencedDocument().getDocument();
            int indexInSequenceListDocument = getIndexInSequenceListDocument();
            // A -1 reference to a non-sequence, such as an alignment, gives null rather than an
            // exception.
            if(indexInSequenceListDocument == -1) {
                if(DocumentType.isSequence(document)) {
                    return (SequenceDocument)document;
                }else {
                    return null;
                }
            }else {
                SequenceListDocument sequenceListDocument = (SequenceListDocument)document;
                // Any alphabet other than NUCLEOTIDE selects the amino acid list, so the index
                // must be valid for that list.
                List<? extends SequenceDocument> sequenceList = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ?
                        sequenceListDocument.getNucleotideSequences() : sequenceListDocument.getAminoAcidSequences();
                return sequenceList.get(indexInSequenceListDocument);
            }
        }


        /**
         * Null-safe convenience method to retrieve the sequence represented by a ReferencedSequence.
         * @param referencedSequences A ReferencedSequence, may be null.
         *          See {@link #getSequenceDocument(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet)}
         * @param alphabet The type of sequence to retrieve if the ReferencedSequence references a SequenceListDocument
         * @return The SequenceDocument represented by the given ReferencedSequence, or null if it is null.
         * @throws DocumentOperationException When a retrieving a sequence from an underlying SequenceListDocument failed.
         */
        public static SequenceDocument getSequenceDocument(ReferencedSequence referencedSequences, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
            return referencedSequences == null ? null : referencedSequences.getSequenceDocument(alphabet);
        }
    }


    /**
     * One entry per sequence, in alignment order; entries may be null where the source is unknown.
     */
    public final List<AnnotatedPluginDocument> getReferencedDocuments() {
        int numberOfSequences = getNumberOfSequences();
        List<AnnotatedPluginDocument> referencedDocuments = new ArrayList<AnnotatedPluginDocument>(numberOfSequences);
        for (int i = 0; i < numberOfSequences; i++) {
            referencedDocuments.add(getReferencedDocument(i));
        }
        return referencedDocuments;
    }

    /**
     * One entry per sequence, in alignment order; null where getReferencedSequence returns null.
     */
    public final List<ReferencedSequence> getReferencedSequences() {
        int numberOfSequences = getNumberOfSequences();
        List<ReferencedSequence> referencedSequences = new ArrayList<ReferencedSequence>(numberOfSequences);
        for (int i = 0; i < numberOfSequences; i++) {
            referencedSequences.add(getReferencedSequence(i));
        }
        return referencedSequences;
    }

    /**
     * Returns true to indicate that the sequence indexed by sequenceIndex
     * is reversed from its original orientation.  The default implementation
     * always returns false indicating that the originalSequence and the
     * sequence in this alignment are identical.
     * @param sequenceIndex index of the sequence
     * @return true if the sequence in the alignment does not match the original sequence
     * @see #getReferencedDocument(int)
     */
    public boolean isReferencedDocumentReversed(int sequenceIndex) {
        return false;
    }

    /**
     * Returns true if the alignment is editable.  Subclasses wishing to be
     * editable should override this method to return true and override
     * {@link #updateSequence(int, CharSequence, java.util.List, NucleotideGraph, boolean)} to perform the actual
     * edit.
     * @return true if the alignment is editable.  The default implementation always returns false.
     */
    public boolean isEditable() {
        return false;
    }

    /**
     * Returns true if {@link #setAnnotations(int, java.util.List, boolean)} has been implemented.
     * @return true if the default implementation has been overridden
     */
    public boolean canSetAnnotations() {
        return false;
    }

    /**
     * Reorders the sequences numbered {0..length-1} (where length == {@link #getNumberOfSequences()}) according to the
     * given newOrder of the sequences. E.g. the sequence with index 0 will move to position newOrder[0] in the alignment
     *
     * The default implementation throws an UnsupportedOperationException.
     *
     * @param newOrder - An array that maps current sequence index to new position.  E.g. newOrder[index]=position
     */
    public void reorderSequences(int[] newOrder) {
        throw new UnsupportedOperationException(unsupportedMessage("reorderSequences"));
    }

    public void removeSequence(int index) {
        throw new UnsupportedOperationException(unsupportedMessage("removeSequence"));
    }

    /**
     * Returns true if implements addSequence. Sub classes should override this method if they implement addSequence.
     * @return true if this alignment implements addSequence, false otherwise
     */
    public boolean canAddAndRemoveSequences() {
        return false;
    }

    /**
     * Add new sequence to alignment
     * @param newSequence the sequence to insert
     */
    public void addSequence(SequenceDocument newSequence) {
        throw new UnsupportedOperationException(unsupportedMessage("addSequence"));
    }

    /**
     * Update the given sequence in the alignment with a new sequence.
     *
     * It is up to the subclass to make a copy of any of the parameters if necessary.
     * @param seqIndex - the index of sequence to update.
     * @param newSequence - the new non-gapped version of the sequence.
     * @param newAnnotations - the new set of annotations.
     * @param newGraph -  The new nucleotide graph if required.  If unable to update the nucleotide graph it should
     *                    be set to null, in which case the subclass should allow the graph to be cleared if it is able
     *                    to determine that it is corrupt (e.g. the length of the sequence changed).
     * @param keepTrimmingInfo if true, the new sequence should have the same trimming start and end as the old sequence.
     *                         If this is false, the default trim start and end should be used.
     */
    public void updateSequence(int seqIndex, CharSequence newSequence, List<SequenceAnnotation> newAnnotations, NucleotideGraph newGraph, boolean keepTrimmingInfo) {
        throw new UnsupportedOperationException(unsupportedMessage("updateSequence"));
    }

    /**
     * Replaces all annotations with new annotations on the underlying Sequence.
     * <p/>
     * This method will not replace characters of the Sequence i.e. the Sequences will remain identical. If you wish to
     * replace the actual sequences characters use {@link #updateSequence(int, CharSequence, java.util.List, NucleotideGraph, boolean)}.
     * @param index The index of the sequence to set the annotations on in the underlying document
     * @param newAnnotations The potentially empty list of annotations
     * @param keepTrimmingInfo Whether to keep trimming information for each document. If this is false it resets any trimming info and uses the default for each document.
     * @throws UnsupportedOperationException always in the default implementation
     */
    public void setAnnotations(int index, List<SequenceAnnotation> newAnnotations, boolean keepTrimmingInfo) {
        // The message tells an implementer who advertised support apart from a caller who ignored
        // canSetAnnotations.
        String desc = canSetAnnotations() ?
                getClass().getName() + " returned true from isEditableAnnotations, but does not implement updateAnnotations" :
                getClass().getName() + " returned false from isEditableAnnotations. You should not be calling updateAnnotations";
            throw new UnsupportedOperationException(desc);
    }

    /**
     * Sets the given pluginDocument to be associated with sequence indexed by sequenceIndex.
     *
     * @param index      the position in this alignment to replace
     * @param document the new document to be associated with this position
     * @return whether the document was set. The default implementation returns false.
     */
    public boolean setReferencedDocument(int index, AnnotatedPluginDocument document) {
        return false;
    }

    /**
     * Override to have {@link #setReferencedSequence(int, ReferencedSequence)} work correctly
     * @param index See {@link #setReferencedDocument(int, com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument)}
     * @param referencedSequence The referenced sequence of the sequence.
     * @param indexInSequenceListDocument if the referencedSequence document is a list of sequences, the index into the
     *          list
     * @return See {@link #setReferencedDocument(int, com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument)}
     */
    public boolean setReferencedSequence(int index, ReferencedSequence referencedSequence, int indexInSequenceListDocument) {
        return false;
    }

    /**
     * See {@link #setReferencedSequence(int, ReferencedSequence, int)}.  This is equilvalent to setReferencedSequence(int,
     * ReferencedSequence, -1)
     */
    public boolean setReferencedSequence(int index, ReferencedSequence referencedSequence) {
        // Passes -1, so the index is taken from the ReferencedSequence or not used by the
        // override.
        return setReferencedSequence(index, referencedSequence, -1);
    }

    /**
     * Create and return an alignment in jebl format.
     * Warning: If the subclass returns true from isEditable, then it must override this method with a version that
     * does not return cached alignments.
     *
     * @param skipDuplicateNames whether to skip a sequence if an earlier sequence already has the same name (if
     * this is false then duplicate names get a numeric suffix, e.g. "name 2", to make them unique)
     * @return An alignment in jebl format.
     * @throws IllegalStateException if the alignment mixes nucleotide and amino acid sequences
     */
    public Alignment asJeblAlignment(boolean skipDuplicateNames) {
        SequenceType sequenceType = null;
        int numberOfSequences = getNumberOfSequences();
        List<Sequence> jeblSequences = new ArrayList<Sequence>(numberOfSequences);

        Set<String> names = new HashSet<String>();

        for (int i = 0; i < numberOfSequences; i++) {
            Sequence jeblSequence = getSequenceAsJeblSequence(i);
            // The first sequence fixes the type; every later one must match it exactly or the
            // whole conversion fails.
            if(i == 0) {
                sequenceType = jeblSequence.getSequenceType();  
            }else if(sequenceType != jeblSequence.getSequenceType()) {
                throw new IllegalStateException("Alignment contains a mixture of nucleotide and amino acid " +
                        "sequences. The alignment class is: " + getClass() + ". The first sequence is of " +
                        "class " + getSequence(0).getClass() + " and the first sequence with a different " +
                        "sequence type was of class " + getSequence(i).getClass() + ". See GEN-8147");
            }
            String name = jeblSequence.getTaxon().getName();
            if (skipDuplicateNames) {
                // A skipped duplicate is never added to the result, so the alignment can have
                // fewer sequences than this document.
                if (names.contains(name)) {
                    continue;
                }
            } else {
                String originalName = name;
                // Suffixes start at 2, so the second "x" becomes "x 2", the third "x 3"; a
                // suffixed name already taken is skipped as well.
                int number = 2;
                while (names.contains(name)) {
                    name = originalName + " " + number++;
                }
                // Only renamed sequences are rebuilt; a new Taxon is needed because the name lives
                // on the taxon, and the attributes are copied so nothing besides the name changes.
                if (number>2) {
                    Map<String, Object> originalAttributes = jeblSequence.getTaxon().getAttributeMap();
                    jeblSequence = new BasicSequence(jeblSequence.getSequenceType(),
                            Taxon.getTaxon(name),
                            jeblSequence.getStates());
                    for (Map.Entry<String, Object> att : originalAttributes.entrySet()) {
                        jeblSequence.getTaxon().setAttribute(att.getKey(), att.getValue());
                    }
                }

            }
            // Every kept name, suffixed or not, is recorded so later duplicates are checked
            // against it.
            names.add(name);
            jeblSequences.add(jeblSequence);

        }
        return new BasicAlignment(jeblSequences);
    }

    /**
     * Creates a jebl {@link jebl.evolution.sequences.Sequence} from the sequence at the specified index.
     * This will call {@link com.nordedex.geneious.publicapi.utilities.SequenceUtilities#asJeblSequence(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument, com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument)}.
     * The Sequence is retrieved using {@link #getSequence(int)} and the AnnotatedPluginDocument from {@link #getReferencedDocument(int)}.
     * @param i The index of the sequence to retrieve
     * @return A jebl Sequence
     */
    public Sequence getSequenceAsJeblSequence(int i) {
        return SequenceUtilities.asJeblSequence(getReferencedDocument(i), getSequence(i));
    }

    private String unsupportedMessage(String methodName) {
        // The wording depends on isEditable so the exception says whether the subclass or the
        // caller is at fault.
        return isEditable() ?
                getClass().getName() + " is editable, but does not implement " + methodName :
                getClass().getName() + " is not editable. You should not be calling " + methodName;
    }


    /**
     * Should be overridden if a less memory intensive version of toHTML exists
     * @return An html representation of the document.
     */
    public String toHTML() {
        int MAX_NBR_NUCLETIDE_CHARS_TO_SHOW = 60000;

        List<SequenceDocument> sequences = getSequences();
        boolean truncated = false; // One or more individual sequences are shortened
        boolean numSeqLimitRequired = false; // Not all sequences are shown because there are too many

        final int allSeqCount = sequences.size();
        // Only the first 500 sequences are rendered; allSeqCount keeps the real total for the
        // notice below.
        if (allSeqCount > 500) {
            numSeqLimitRequired = true;
            sequences = sequences.subList(0, 500);
        }
        final int seqCount = sequences.size();
        if (seqCount <= 0) {
            return "";
        }

        // Special-case for when showing two sequences -- display them in Blast format instead
        if (seqCount == 2 && getSequence(0).getSequenceLength() < MAX_NBR_NUCLETIDE_CHARS_TO_SHOW) {
            return BlastAlignmentTextBuilder.toHtml(this);
        }

        int maxSeqL       = 0;  // The maximum number of characters to display for a sequence
        int maxNameL      = 0;  // Max length of all the names
        int lineLength    = 60;
        int maxSequenceLength  = 0; // Maximum length of possible sequences
        int maxLengthToShow  = 0; // Maximum length once we have truncated the sequences


        for (SequenceDocument seq : sequences) {
            maxNameL = Math.max(maxNameL, seq.getName().length());
        }

        // Splits the character budget across rows, each a name, 60 columns and 4 padding spaces.
        // For example 10 sequences with 16-character names give 60000 / (10 * 80) = 75 lines, so
        // 75 * 60 = 4500 columns each.
        maxSeqL = (MAX_NBR_NUCLETIDE_CHARS_TO_SHOW / (seqCount * (maxNameL + lineLength + 4)));
        // At least one line of 60 columns is always shown, even when the budget is exceeded by
        // many sequences.
        if (maxSeqL < 1) {
            maxSeqL = 1;
        }
        maxSeqL *= lineLength;

        List<CharSequence> sequencesToShow = new ArrayList<CharSequence>();
        for (SequenceDocument seq : sequences) {
            CharSequence sequenceToShow = seq.getCharSequence();
            maxSequenceLength = Math.max(maxSequenceLength, sequenceToShow.length());
            if (sequenceToShow.length() > maxSeqL) {
                truncated = true;
                // The cut keeps maxSeqL - 3 characters plus "..." so a truncated row is exactly
                // maxSeqL long.
                sequenceToShow = sequenceToShow.subSequence(0, maxSeqL - 3) + "...";
            }
            maxLengthToShow = Math.max(maxLengthToShow, sequenceToShow.length());
            sequencesToShow.add(sequenceToShow);
        }
        // We always pad names with 1 space on the left and 3 on the right
        List<String> paddedNames = new ArrayList<String>();
        char[] prefix = new char[1 + maxNameL + 3];
        Arrays.fill(prefix, ' ');
        String prefixString = new String(prefix);
        for (SequenceDocument seq : sequences) {
            String name = seq.getName();
            // Right-aligns each name to the longest one by prefixing spaces: 1 space left,
            // padding, name, 3 spaces right.
            paddedNames.add(" " + prefixString.substring(0, maxNameL - name.length()) + name + "   ");
        }

        StringBuilder sb = new StringBuilder("");

        sb.append("<p><b><pre>\n");
        sb.append(prefixString).append("1        10        20        30        40        50        60\n");
        sb.append(prefixString).append("|        |         |         |         |         |         | \n");

        // Rows are printed in 60-column blocks, one line per sequence per block; shorter sequences
        // print an empty line once they run out.
        for (int offset = 0; offset < maxSeqL && offset <= maxLengthToShow; offset += lineLength) {
            int seqVal = 0;
            for (CharSequence seqChars : sequencesToShow) {
                CharSequence base;
                int endIndex = Math.min(offset + lineLength, seqChars.length());
                if (endIndex > offset) {
                    base = CharSequenceUtilities.asUpperCase(seqChars.subSequence(offset, endIndex));
                } else {
                    base = "";
                }

                sb.append(paddedNames.get(seqVal));
                seqVal++;

                sb.append(base).append("\n");
            }
            sb.append("\n");
        }
        sb.append("</pre></b></p>");

        if (truncated || numSeqLimitRequired) {
            sb.append("<h3>This alignment is very long (").append(StringUtilities.commaFormat(maxSequenceLength));
            sb.append(seqCount > 1 ? " x " + StringUtilities.commaFormat(allSeqCount) : "");
            sb.append("). ");

            if (truncated) {
                // maxSeqL - 3 is the number of real characters kept before the "...".
                sb.append(" Only first first ").append(StringUtilities.commaFormat(maxSeqL - 3)).append(" columns are shown.");
            }
            if (numSeqLimitRequired) {
                sb.append(" Only first first ").append(seqCount).append(" sequences are shown.");
            }
            sb.append("</h3>");
        }
        return sb.toString();
    }


    public boolean isContig()
    {
    	return false;	
    }

    /**
     * @return the length of the circular sequence this alignment is laid out on, or 0 if the alignment
     * is not circular. The default implementation returns 0.
     */
    public int getCircularLength() {
        return 0;
    }

   /**
     * @return true if {@link #setSequenceName(int, String, boolean)} is supported. The default implementation
     * returns false.
     */
    public boolean canSetSequenceNames() {
        return false;
    }

    /**
     * Changes the name of one of the sequences.
     * @param seqIndex the index of the sequence to rename
     * @param newName the new name of the sequence
     * @throws UnsupportedOperationException in the default implementation.
     */
    public void setSequenceName(int seqIndex, String newName, boolean modifyDocumentName) {
        throw new UnsupportedOperationException(unsupportedMessage("setSequenceName"));
    }

    /**
     * Documents which are not free-end-gap alignments must override this method to return false.
     * @return true if this is a free-end-gap alignment. The default implementation returns true.
     */
    public boolean isFreeEndGapAlignment() {
        return true;
    }

    private static String ensureSuffix(String pluginDocName, String suffix) {
        if(pluginDocName != null ) {
            if (!pluginDocName.contains(suffix)) {
                pluginDocName += suffix;
            } else {
                // Cuts everything after the first occurrence, so "a - refined - refined" and "a -
                // refined copy" both become "a - refined".
                pluginDocName = pluginDocName.substring(0, pluginDocName.indexOf(suffix) + suffix.length());
                assert pluginDocName.endsWith(suffix) : "name not split correctly";
            }
        }
        return pluginDocName;
    }

    /**
     * Makes sure passed in name ends with " - refined" (once), dropping anything after an existing occurrence.
     *
     * @param pluginDocName the name to add a suffix to
     * @return the name ending with the suffix, or null if pluginDocName is null
     */
    public static String getRefinedName(String pluginDocName) {
        return ensureSuffix(pluginDocName, " - refined");
    }
    /**
     * Makes sure passed in name ends with " - realigned" (once), dropping anything after an existing occurrence.
     *
     * @param pluginDocName the name to add a suffix to
     * @return the name ending with the suffix, or null if pluginDocName is null
     */
    public static String getRealignedName(String pluginDocName) {
        return ensureSuffix(pluginDocName, " - realigned");
    }

    /**
     * @return The index of the sequence in this alignment that acts as the reference sequence, or -1 if there is none.
     *          See {@link #isQueryCentricAlignment()}
     */
    public int getContigReferenceSequenceIndex() {
        return -1;
    }

    public boolean isQueryCentricAlignment() {
        return false;
    }

    /**
     * See {@link com.nordedex.geneious.publicapi.documents.sequence.PairedReads} for more info.
     *
     * @param index the index of this sequence
     * @return the expected distance across the gap from this sequence to the
     *          paired sequence.  The default implementation returns 0.
     * @see #getMateIndex(int)
     */
    public int getMateExpectedDistance(int index) {
        return 0;
    }

    /**
     * If an alignment implements {@link com.nordedex.geneious.publicapi.documents.sequence.PairedReads} then this method should return
     * the index of the mated sequence.  If this alignment does not implement paired-reads, then this method should
     * return -1.  If the sequence is not mated, it should return -1.
     * @param index the index of this sequence
     * @return the mate index.  See above for special values.
     */
    public int getMateIndex(int index) {
        return -1;
    }

    public PairedReadManager getImmutablePairedReadManager() {
        // The default is simply that no pairs exist.
        return new PairedReadManager(getNumberOfSequences());
    }

    /**
     * This should be overridden if the sequence alignment document supports paired reads. See {@link #getMateIndex(int)}
     * @param fromIndex The index of the sequence that gets a mate
     * @param mateIndex The index of the sequence that is the mate of the sequence at fromIndex
     * @param expectedDistance The expected distance between the two sequences. See {@link #getImmutablePairedReadManager()}
     */
    public void setMates(int fromIndex, int mateIndex, int expectedDistance) {
        throw new UnsupportedOperationException("setMates is not supported on this alignment");
    }


    public boolean canSetAnnotationsOnConsensus() {
        return false;
    }

    public List<SequenceAnnotation> getAnnotationsOnConsensus() {
        return Collections.emptyList();
    }

    public void setAnnotationsOnConsensus(List<SequenceAnnotation> annotations) {
        // Reaching this means either an override is missing or the caller ignored
        // canSetAnnotationsOnConsensus; the exception type tells which.
        if(canSetAnnotationsOnConsensus()) {
            throw new IllegalStateException("SequenceAlignment class " + getClass() + " must implement " +
                    "setAnnotationsOnConsensus if it returns true from canSetAnnotationsOnConsensus()");
        }
        else {
            throw new IllegalArgumentException("You can't call setAnnotationsOnConsensus when canSetAnnotationsOnConsensus()==false");
        }
    }

    /**
     * @return the sequence type of the first sequence in the alignment or, if there are no sequences, NUCLEOTIDE
     */
    public SequenceType getSequenceType() {
        // An empty alignment is unexpected; with assertions off NUCLEOTIDE is returned rather than
        // failing on getSequence(0).
        if(getNumberOfSequences() <= 0) {
            assert(false) : "0 sequences in alignment";
            return SequenceType.NUCLEOTIDE;
        }
        return SequenceUtilities.getSequenceType(getSequence(0));
    }

}
