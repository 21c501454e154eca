package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BasicAlignment;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;

/**
 * Represents a number of SequenceDocuments aligned to each other.
 * It is up to implementors to ensure the lengths of each SequenceDocument are the same.
 */
public abstract class SequenceAlignmentDocument implements PluginDocument {

    /**
     * Row count of the alignment. The indices accepted by getSequence and the other per-row
     * methods run from 0 up to this value minus one.
     */
    public abstract int getNumberOfSequences();

    public abstract SequenceDocument getSequence(int sequenceIndexInAlignment);

    /**
     * @return the contents of this alignment as a (unmodifiable) java.util.List of SequenceDocument
     */
    public List<SequenceDocument> getSequences() {
        // This is a live read-only view, not a snapshot. size and get delegate on each call, so
        // later changes to the alignment show through, and the view rejects set, add and remove.
        return new AbstractList<SequenceDocument>() {
            public int size() {
                return getNumberOfSequences();
            }

            public SequenceDocument get(int index) {
                return getSequence(index);
            }
        };
    }

    /**
     * @param sequenceIndexInAlignment The index of sequence to find the reference document for
     * @return The reference document for a given sequence. Returns null if there is no reference document for the sequence
     * Queries for documents of index less than {@link #getNumberOfSequences} should never fail
     */
    public AnnotatedPluginDocument getReferencedDocument(int sequenceIndexInAlignment) {
        return null;
    }

    /**
     * @param sequenceIndexInAlignment The index of sequence to find the referenced sequence for
     * @return The referenced sequence, or null if the referenced document is missing or is not a SequenceDocument
     */
    public ReferencedSequence getReferencedSequence(int sequenceIndexInAlignment) {
        AnnotatedPluginDocument referencedDocument = getReferencedDocument(sequenceIndexInAlignment);
        // A reference is returned only when the referenced document class is a SequenceDocument.
        // Sequence-list references must be built directly with an index.
        if(referencedDocument != null && SequenceDocument.class.isAssignableFrom(referencedDocument.getDocumentClass())) {
            return new ReferencedSequence(referencedDocument);
        }
        return null;
    }

    public static final class ReferencedSequence {
        private AnnotatedPluginDocument referencedDocument;
        private int indexInSequenceListDocument;

        /**
         * Creates a ReferencedSequence for the given documentArgument
         * @param indexInSequenceListDocument The index of the sequence in the given referencedDocument. Should be -1 unless document is a sequence list.
         * @see #getReferencedDocument()
         * @see #getIndexInSequenceListDocument()
         */
        public ReferencedSequence(AnnotatedPluginDocument referencedDocument, int indexInSequenceListDocument) {
            if(referencedDocument == null) {
                throw new IllegalArgumentException("Cannot reference a null referencedDocument");
            }
            this.referencedDocument = referencedDocument;
            this.indexInSequenceListDocument = indexInSequenceListDocument;
            // The fields are assigned before validation, so an index below -1 throws after they
            // are set. The instance is then never returned.
            if(indexInSequenceListDocument < -1) {
                throw new IllegalArgumentException("indexInSequenceListDocument=" + indexInSequenceListDocument);
            }

            // An invalid pairing trips the assertion when assertions are enabled. Otherwise the
            // index is corrected silently so construction succeeds. A list with -1 becomes index
            // 0, and a non-list with an index becomes -1.
            if(indexInSequenceListDocument == -1) {
                if(!SequenceDocument.class.isAssignableFrom(referencedDocument.getDocumentClass()) &&
                        !SequenceAlignmentDocument.class.isAssignableFrom(referencedDocument.getDocumentClass())) {
                    assert false : "If indexInSequenceListDocument==-1, it must reference a SequenceDocument or SequenceAlignmentDocument.";

                    if(SequenceListDocument.class.isAssignableFrom(referencedDocument.getDocumentClass())) {
                        // The client has screwed up but we'll set the index to 0 so it does not throw
                        this.indexInSequenceListDocument = 0;
                    }
                }
            } else {
                if(!SequenceListDocument.class.isAssignableFrom(referencedDocument.getDocumentClass())) {
                    assert false : "If indexInSequenceListDocument="+indexInSequenceListDocument+", it must reference a SequenceListDocument.";

                    // The client has screwed up but we'll set the index to -1 so it does not throw
                    this.indexInSequenceListDocument = -1;
                }
            }


        }

        /**
         * Constructor for the common case where the referencedDocument is not a sequence list
         * @see #ReferencedSequence(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument, int) 
         */
        public ReferencedSequence(AnnotatedPluginDocument referencedDocument) {
            this(referencedDocument, -1);
        }

        /**
         * @return The document that holds the sequence data
         * (Note that if getIndexInSequenceListDocument() returns -1 and this document is a SequenceListDocument, then the ReferencedSequence refers to zero sequences.)
         */
        public AnnotatedPluginDocument getReferencedDocument() {
            return referencedDocument;
        }

        /**
         * @return The index of the sequence in getReferencedDocument(), if, and only if, getReferencedDocument() is a SequenceListDocument.
         * Will return -1 if the referencedDocument is not a sequence list (in this case the referencedDocument must be a SequenceDocument or SequenceAlignmentDocument).
         * Otherwise, will return the index of the referenced sequence within the referencedDocument
         */
        public int getIndexInSequenceListDocument() {
            return indexInSequenceListDocument;
        }

        /**
         * The result has one entry per argument and in the same order. Null documents give null
         * entries, so positions still line up with the input.
         */
        public static List<ReferencedSequence> forSequenceDocuments(AnnotatedPluginDocument... documents) {
            List<ReferencedSequence> results = new ArrayList<ReferencedSequence>(documents.length);
            for(AnnotatedPluginDocument document : documents) {
                if(document != null) {
                    results.add(new ReferencedSequence(document));
                } else {
                    results.add(null);
                }
            }
            return results;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReferencedSequence that = (ReferencedSequence) o;

            if (indexInSequenceListDocument != that.indexInSequenceListDocument) return false;
            //noinspection RedundantIfStatement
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
            // The index is shown only for sequence-list references, where it is 0 or above.
            return referencedDocument.getURN() + (indexInSequenceListDocument >= 0 ? " at " + indexInSequenceListDocument : "");
        }
    }

    /**
     * @return A list of references to the source documents of each row in this alignment. If this alignment is large this may be expensive.
     * See {@link #getReferencedDocument(int)}
     */
    public final List<AnnotatedPluginDocument> getReferencedDocuments() {
        // This calls getReferencedDocument once per row, so its cost grows with the number of
        // sequences.
        int length = getNumberOfSequences();
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>(length);
        for(int i = 0; i < length; i++) {
            results.add(getReferencedDocument(i));
        }
        return results;
    }

    public final List<ReferencedSequence> getReferencedSequences() {
        int length = getNumberOfSequences();
        List<ReferencedSequence> results = new ArrayList<ReferencedSequence>(length);
        for(int i = 0; i < length; i++) {
            results.add(getReferencedSequence(i));
        }
        return results;
    }

    /**
     * @return true iff the referenced sequence document in the alignment is reversed.
     */
    public boolean isReferencedDocumentReversed(int sequenceIndexInAlignment) {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    public void reorderSequences(int[] ordering) {
        throw new UnsupportedOperationException(getUnsupportedOperationMessage("reorderSequences"));
    }

    public void removeSequence(int sequenceIndexInAlignment) {
        throw new UnsupportedOperationException(getUnsupportedOperationMessage("removeSequence"));
    }

    public boolean canAddAndRemoveSequences() {
        return false;
    }

    public void addSequence(SequenceDocument sequenceDocument) {
        throw new UnsupportedOperationException(getUnsupportedOperationMessage("addSequence"));
    }

    public void updateSequence(int sequenceIndexInAlignment, CharSequence sequenceString, List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean allowModifyingReferencedDocuments) {
        throw new UnsupportedOperationException(getUnsupportedOperationMessage("updateSequence"));
    }

    /**
     *
     * @param sequenceIndexInAlignment The index of the sequence in the alignment to set the reference document for
     * @param document The document to reference
     * @return Whether the document was successfully set.
     */
    public boolean setReferencedDocument(int sequenceIndexInAlignment, AnnotatedPluginDocument document) {
        return false;
    }

    public boolean setReferencedSequence(int sequenceIndexInAlignment, ReferencedSequence referencedSequence) {
        return false;
    }

    /**
     * Converts to an {@link Alignment}, dropping or renaming rows whose names are duplicates
     * @return A jebl Alignment
     */
    public Alignment asJeblAlignment(boolean silentlyStripDuplicates) {
        // Rows are handled in alignment order, so the first occurrence of a name always keeps it
        // unchanged.
        int count = getNumberOfSequences();
        List<jebl.evolution.sequences.Sequence> sequences = new ArrayList<jebl.evolution.sequences.Sequence>(count);
        Set<String> names = new HashSet<String>();
        for(int i = 0; i < count; i++) {
            Sequence sequence = getSequenceAsJeblSequence(i);
            String name = sequence.getTaxon().getName();
            if(silentlyStripDuplicates) {
                // In strip mode, later rows whose name was already seen are dropped from the
                // alignment entirely.
                if(names.contains(name)) {
                    continue;
                }
            } else {
                String originalName = name;
                // In rename mode, numbered suffixes are tried starting at 2 until one is free. For
                // example, three rows named "A" become "A", "A 2" and "A 3". A suffix that clashes
                // with an existing real name moves on to the next number.
                int index = 2;
                while(names.contains(name)) {
                    name = originalName + " " + index;
                    index++;
                }
                // index greater than 2 means a rename happened. The sequence is rebuilt because
                // its taxon holds the name.
                if(index > 2) {
                    sequence = new BasicSequence(sequence.getSequenceType(), Taxon.getTaxon(name), sequence.getStates());
                }
            }

            names.add(name);
            sequences.add(sequence);
        }
        return new BasicAlignment(sequences);
    }

    public Sequence getSequenceAsJeblSequence(int sequenceIndexInAlignment) {
        SequenceDocument sequence = getSequence(sequenceIndexInAlignment);
        // Any sequence that is not a NucleotideSequenceDocument is treated as amino acid.
        SequenceType sequenceType = sequence instanceof NucleotideSequenceDocument ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        Taxon taxon = Taxon.getTaxon(sequence.getName());
        taxon.setAttribute("description", sequence.getDescription());
        BasicSequence basicSequence = new BasicSequence(sequenceType, taxon, sequence.getSequenceString());
        basicSequence.setAttribute("description", sequence.getDescription());
        return basicSequence;
    }

    private String getUnsupportedOperationMessage(String functionName) {
        return isEditable() ? getClass().getName() + " is editable, but does not implement " + functionName :
                getClass().getName() + " is not editable. You should not be calling " + functionName;
    }

    public String toHTML() {
        int MAX_LENGTH = 60000;
        List<SequenceDocument> sequenceDocuments = getSequences();
        int nSeqs = sequenceDocuments.size();
        if (nSeqs <= 0) {
            return "";
        }
        // A pair of sequences shorter than MAX_LENGTH gets the pairwise text layout instead of the
        // block layout below.
        if (nSeqs == 2 && getSequence(0).getSequenceLength() < MAX_LENGTH) {
            return BlastAlignmentTextBuilder.getTextForAlignment(this);
        }

        int maximum = 0;

        int maxNameLen = 0;
        final int width = 60;
        boolean trimmed = false;
        int maximumLength = 0;

        // Find the longest name:
        for (SequenceDocument sequence : sequenceDocuments) {
            maxNameLen = Math.max(maxNameLen, sequence.getName().length());
        }

        // This picks how many 60-column blocks fit in about MAX_LENGTH characters of output. Each
        // row costs the name, the 60 columns and about 4 characters of padding. For example, with
        // 10 sequences and names of length 16, 60000/(10*80) gives 75 blocks, or 4500 columns. At
        // least one block is always shown.
        int numberOfBlocks = (MAX_LENGTH / (nSeqs * (maxNameLen + width + 4)));
        if (numberOfBlocks < 1) {
            numberOfBlocks = 1;
        }
        int max_len = numberOfBlocks * width;
        List<CharSequence> sequenceCharSequences = new ArrayList<CharSequence>();
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            CharSequence text = sequenceDocument.getCharSequence();
            maximumLength = Math.max(maximumLength, text.length());
            if (text.length() > max_len) {
                // A trimmed sequence keeps max_len - 3 residues plus "...", so it stays exactly
                // max_len long. The notice below reports max_len - 3 columns for this reason.
                text = text.subSequence(0, max_len - 3) + "...";
                trimmed = true;
            }
            maximum = Math.max(maximum, text.length());
            sequenceCharSequences.add(text);
        }
        List<String> sequenceNames = new ArrayList<String>();

        // Generate character spacing string:
        char[] s = new char[1 + maxNameLen + 3];
        Arrays.fill(s, ' ');
        String spaces = new String(s);
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            String name = sequenceDocument.getName();
            // Names are right-aligned to the longest name, so sequence text starts in the same
            // column on every row.
            sequenceNames.add(" " + spaces.substring(0, maxNameLen - name.length()) + name + "   ");
        }

        StringBuilder html = new StringBuilder("");
        html.append("<p><b><pre>\n");
        html.append(spaces).append("1        10        20        30        40        50        60\n");
        html.append(spaces).append("|        |         |         |         |         |         | \n");
        int i = 0;
        // Sequences shorter than the current block print their name with empty text, keeping every
        // block at nSeqs rows.
        while (i < max_len && i <= maximum) {
            int k = 0;
            for (CharSequence sequenceCharSequence : sequenceCharSequences) {
                int end = Math.min(i + 60, sequenceCharSequence.length());
                CharSequence text = "";
                if (end > i) {
                    text = CharSequenceUtilities.asUpperCase(sequenceCharSequence.subSequence(i, end));
                }
                html.append(sequenceNames.get(k));
                k++;
                html.append(text);
                html.append("\n");
            }
            html.append("\n");
            i += 60;

        }
        html.append("</pre></b></p>");
        if (trimmed) {
            html.append("<h3>This alignment is very long (").append(maximumLength).append(nSeqs > 1 ? (" x " + nSeqs) : "").append("). " + "Only the first ").append(max_len - 3).append(" columns are shown.</h3>");
        }
        return html.toString();
    }


    public boolean isContig() {
        return false;
    }

    public boolean canSetSequenceNames() {
        return false;
    }

    public void setSequenceName(int sequenceIndexInAlignment, String newName, boolean allowModifyingReferencedDocuments) {
        throw new UnsupportedOperationException(getUnsupportedOperationMessage("setSequenceName"));
    }

    public boolean isFreeEndGapAlignment() {
        return true;
    }

    /**
     * If the suffix is already present, everything after its first occurrence is cut off instead
     * of adding it again. For example, "X - refined 2" gives "X - refined". Null is returned
     * unchanged.
     */
    @SuppressWarnings({"SameParameterValue"})
    private static String setSuffix(String s, String suffix) {
        if (s != null) {
            if (!s.contains(suffix)) {
                s = s + suffix;
            } else {
                s = s.substring(0, s.indexOf(suffix) + suffix.length());
                assert s.endsWith(suffix) : "name not split correctly";
            }
        }
        return s;
    }

    public static String getRefinedName(String name) {
        return setSuffix(name, " - refined");
    }

    public static String getRealignedName(String name) {
        return setSuffix(name, " - realigned");
    }

    /**
     *
     * @return The contig's reference sequence index, -1 if this is not a contig
     */
    public int getContigReferenceSequenceIndex() {
        return -1;
    }

    /**
     * @return true iff this alignment is determined by a specific query sequence.
     */
    public boolean isQueryCentricAlignment(){ return false;}

}
