/*
 * Holds a multiple sequence alignment as an ordered list of wrapped rows, each pairing a gapped
 * aligned string with a stored ungapped sequence, optionally linked by URN to the document it was
 * copied from. The constructors and initialise build the rows from aligned strings plus unaligned
 * or referenced sequences, checking that each row without gaps matches its sequence and reverse
 * complementing nucleotide copies where needed. toXML and fromXML write out and rebuild the same
 * rows and header fields. Edits set the modified flag, which hides the score and tags the name and
 * options, and rows that are not yet AlignmentSequence objects are converted on their first edit
 * or reference change. calculateScore is a separate static helper that scores a two-row alignment
 * with affine gap costs.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.EventQueue;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.alignments.Alignment;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Rows live in alignmentSequenceWrappers. Each wrapper's internal document is either an
 * AlignmentSequence, which carries the reference data, or some other SequenceDocument added
 * directly, and most methods branch on which of the two it holds.
 */
public class DefaultAlignmentDocument extends SequenceAlignmentDocument implements PluginDocument, XMLSerializableWithProgress {
    /**
     * These keys serve both as XML child element names in toXML and fromXML and as the field code
     * names answered by getFieldValue and listed by getDisplayableFields.
     */
    public static final String KEY_ALIGNMENT_OPTIONS = "alignment_options";
    public static final String KEY_ALIGNMENT_SCORE = "alignment_score";
    public static final String KEY_MATCH_REGIONS = "match_regions";
    /**
     * Holds one wrapper per alignment row, in display order. Indexes into this list are the
     * sequence indexes used by every public accessor, by reorderSequences and by
     * contigReferenceSequenceIndex.
     */
    private final ArrayList<AlignmentSequenceWrapper> alignmentSequenceWrappers = new ArrayList<AlignmentSequenceWrapper>();
    private Date creationDate;
    private String name;
    /**
     * Set by any sequence update and saved in XML. While it is true, getScore returns null and
     * getName appends a suffix.
     */
    private boolean modified = false;
    /**
     * Null when no score was given. It is written to and read from XML as the decimal text of the
     * Double.
     */
    private Double alignmentScore;
    private boolean isContig = false;
    /**
     * Saved as the inverse attribute KEY_NO_FREE_END_GAPS, so the default true value needs no XML
     * attribute.
     */
    private boolean isFreeEndGapAlignment = true;
    private boolean isQueryCentricAlignment = false;
    private static final String KEY_IS_CONTIG = "is_contig";
    /**
     * String form of Boolean.TRUE, written as the value of the boolean XML attributes and compared
     * against when reading them back.
     */
    private static final String TRUE = Boolean.TRUE.toString();
    private static final String KEY_NO_FREE_END_GAPS = "no_free_end_gaps";
    private static final String KEY_IS_QUERY_CENTRIC = "query_centric";
    /**
     * Rows whose internal document is not an AlignmentSequence carry no reference, so they always
     * report false.
     */
    @Override
    public boolean isReferencedDocumentReversed(int index) {
        SequenceDocument internal = alignmentSequenceWrappers.get(index).getInternal();
        if(internal instanceof AlignmentSequence) {
            AlignmentSequence alignmentSequence = (AlignmentSequence)internal;
            return alignmentSequence.isReferencedDocumentReversed();
        }
        return false;
    }

    /**
     * Marker type only: its class name is what getFieldValue returns for overrideDocumentType when
     * the alignment is a contig.
     */
    private static interface Contig {
        
    }
    /**
     * A value of -1 means there is no contig reference. toXML writes the attribute only for other
     * values, and reorderSequences moves the index along with its row.
     */
    private int contigReferenceSequenceIndex = -1;

    /**
     * Decides which sequence types fromXML builds and which default name is used. In the reference
     * path of initialise, it also enables the reverse complement check for nucleotides.
     */
    private SequenceDocument.Alphabet alphabet;
    private String alignmentOptions;
    /**
     * Set only through setMatchRegions or from XML, and offered as a displayable field when it is
     * non-null.
     */
    private String matchRegions;

    /**
     * Limits the warning dialog to one per document instance; any later warnings are only printed.
     */
    private boolean shownWarning = false;


    /**
     * Creates a document with no rows, alphabet or date. fromXML or initialise must fill it before
     * toXML is used, because toXML reads creationDate and alphabet directly.
     */
    public DefaultAlignmentDocument() {
    }

    /**
     * Package-level entry point for deserialising with progress reporting; all state comes from
     * fromXML.
     */
    DefaultAlignmentDocument(Element e, ProgressListener progressListener) throws XMLSerializationException {
        fromXML(e, progressListener);
    }

    /**
     * Takes sequences that are already aligned, gaps included. Each one is copied by addSequence,
     * which rejects any whose length differs from the first, and the alphabet comes from the first
     * sequence.
     */
    public DefaultAlignmentDocument(SequenceDocument[] alignedSequences, String alignmentOptions, Double alignmentScore, String name) {
        if(alignedSequences.length == 0) {
            throw new IllegalArgumentException("An alignment must contain at least 1 sequence");
        }
        initializeFields(alignmentOptions, alignmentScore, name, SequenceUtilities.getAlphabet(alignedSequences[0]));
        alignmentSequenceWrappers.ensureCapacity(alignedSequences.length);
        for (SequenceDocument alignedSequence : alignedSequences) {
            addSequence(alignedSequence);
        }
    }

    /**
     * 
     * @param unalignedSequences the sequences which are going to be stored in the alignment. These must exactly correspond with alignedSequenceCharacters with gaps
     *                           removed. If a sequenceListDocument array is provided then this array must contain non null values of the sequences
     *                           corresponding to the ones in the sequenceListDocument.
     * @param referencedDocuments The documents the sequences are referenced from, or null.
     * @param alignedSequenceCharacters The base pairs of the aligned sequence. This may contain gaps.
     * @param alignmentOptions The options used to build the alignment
     * @param alignmentScore The score associated with this alignment
     * @param proposedName The name you want the alignment to have
     */
    public DefaultAlignmentDocument(SequenceDocument[] unalignedSequences, AnnotatedPluginDocument[] referencedDocuments, CharSequence[] alignedSequenceCharacters, String alignmentOptions, Double alignmentScore, String proposedName) {
        this(unalignedSequences,
                referencedDocuments != null ? SequenceAlignmentDocument.ReferencedSequence.forSequenceDocuments(referencedDocuments) : null,
                alignedSequenceCharacters, alignmentOptions, alignmentScore, proposedName, ProgressListener.EMPTY);
    }

    /**
     * Passing no references makes initialise take the branch that inserts gaps into copies of the
     * given sequences.
     */
    public DefaultAlignmentDocument(SequenceDocument[] unalignedSequences, CharSequence[] alignedSequenceCharacters, String alignmentOptions, Double alignmentScore, String proposedName, final ProgressListener progressListener) {
        this(unalignedSequences, (List<ReferencedSequence>)null, alignedSequenceCharacters, alignmentOptions, alignmentScore, proposedName, progressListener);
    }

    public DefaultAlignmentDocument(SequenceDocument[] unalignedSequences, List<ReferencedSequence> referencedSequences,
                                    CharSequence[] alignedSequenceCharacters, String alignmentOptions, Double alignmentScore,
                                    String proposedName, final ProgressListener progressListener) {
        // With a non-null reference list, initialise takes each row's stored sequence from its
        // referenced document where it can, checks it against the row, and may reverse complement
        // nucleotide copies.
        initialise(unalignedSequences, referencedSequences, alignedSequenceCharacters, alignmentOptions, alignmentScore, proposedName, progressListener);
    }


    /**
     * No unaligned sequences are supplied, so each referenced document must load as a
     * SequenceDocument. A SequenceListDocument or a document that is not loaded makes initialise
     * throw IllegalArgumentException.
     */
    public DefaultAlignmentDocument(AnnotatedPluginDocument[] referencedDocuments, CharSequence[] alignedSequenceCharacters, String alignmentOptions, Double alignmentScore) {
        this(null, referencedDocuments, alignedSequenceCharacters, alignmentOptions, alignmentScore, null);
    }

    public DefaultAlignmentDocument(SequenceAlignmentDocument alignment) {
        // Options and score are read back through the source's generic field values, and the
        // gapped sequences are split into rows by the private constructor below.
        this(alignment.getSequences().toArray(new SequenceDocument[0]), alignment.getReferencedSequences(), getOptions(alignment), getScore(alignment), alignment.getName());
        // Replaces the name that initializeFields passed through getUniqueNameForDocument with the
        // source name exactly as given.
        this.name = alignment.getName();
    }

    /**
     * Builds rows from a jebl alignment. Each '-' is stripped to form the unaligned sequence, the
     * raw string is kept as the aligned row, and the taxon name serves as both name and
     * description. Only the first sequence decides whether every row is nucleotide or amino acid.
     */
    public static DefaultAlignmentDocument fromJeblAlignment(Alignment alignment) {
        List<Sequence> sequences = alignment.getSequenceList();
        if(sequences.size() <= 1) {
            throw new IllegalArgumentException("The alignment must contain at least two sequences!");
        }
        boolean nucleotide = sequences.get(0).getSequenceType() == SequenceType.NUCLEOTIDE;

        SequenceDocument[] docs = new SequenceDocument[sequences.size()];
        CharSequence[] alignedSequences= new CharSequence[sequences.size()];
        for (int i = 0, sequencesSize = sequences.size(); i < sequencesSize; i++) {
            Sequence sequence = sequences.get(i);
            if(nucleotide) {
                docs[i] = new DefaultNucleotideSequence(sequence.getTaxon().getName(), sequence.getTaxon().getName(), sequence.getString().replaceAll("-", ""), new Date());
            } else {
                docs[i] = new DefaultAminoAcidSequence(sequence.getTaxon().getName(), sequence.getTaxon().getName(), sequence.getString().replaceAll("-", ""), new Date());
            }
            alignedSequences[i] = sequence.getString();
        }

        // No options or score are recorded. The name states the row count, for example "Alignment
        // of 3 sequences".
        return new DefaultAlignmentDocument(docs, alignedSequences, null, null, "Alignment of " + sequences.size() + " sequences", ProgressListener.EMPTY);
    }

    /**
     * Reads KEY_ALIGNMENT_SCORE through the generic field interface so that any
     * SequenceAlignmentDocument can be copied; a missing or non-Double value yields null.
     */
    private static Double getScore(SequenceAlignmentDocument alignment) {
        Object o = alignment.getFieldValue(KEY_ALIGNMENT_SCORE);
        if(o instanceof Double) {
            return (Double)o;
        }
        return null;
    }

    /**
     * Same lookup as getScore, for the options string; any value that is not a String becomes
     * null.
     */
    private static String getOptions(SequenceAlignmentDocument alignment) {
        Object o = alignment.getFieldValue(KEY_ALIGNMENT_OPTIONS);
        if(o instanceof String) {
            return (String)o;
        }
        return null;
    }

    /**
     * Splits each gapped row into its aligned string and a gap-free copy, then hands both to
     * initialise. Every row must share the length of the row before it, so all rows end up the
     * same length.
     */
    private DefaultAlignmentDocument(SequenceDocument[] alignedSequences, List<ReferencedSequence> referencedSequences, String options, Double score, String name) {
        SequenceDocument[] gaplessSequences = new SequenceDocument[alignedSequences.length];
        CharSequence[] results = new CharSequence[alignedSequences.length];
        for(int i = 0; i < alignedSequences.length; i++) {
            results[i] = alignedSequences[i].getCharSequence();
            if(i > 0 && results[i].length() != results[(i - 1)].length()) {
                throw new IllegalArgumentException("sequences must be the same length");
            }
            gaplessSequences[i] = AlignmentSequence.removeGaps(alignedSequences[i]);
        }
        initialise(gaplessSequences, referencedSequences, results, options, score, name, ProgressListener.EMPTY);
    }

    /**
     * Lets package code fill a document that has already been constructed. It passes no
     * references, so the gap-insertion branch of initialise is used.
     */
    static void initialise(DefaultAlignmentDocument alignmentDocument, SequenceDocument[] sequences, CharSequence[] results, String options, Double score, String name) {
        alignmentDocument.initialise(sequences, null, results, options, score, name, ProgressListener.EMPTY);
    }

    private void initialise(SequenceDocument[] sequences, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences, CharSequence[] results, String options, Double score, String name, final ProgressListener progressListener) {
        // The list is copied so that clearing an entry for a mismatched row further down does not
        // alter the caller's list.
        if(referencedSequences != null) {
            referencedSequences = new ArrayList<ReferencedSequence>(referencedSequences);
        }
        // With no references, each sequence is copied with gaps inserted at the positions its
        // aligned row gives, and addSequence enforces equal lengths. canAddAndRemoveSequences
        // always returns true in this class, so only an override returning false would route
        // reference-free input to the path below.
        if(referencedSequences == null && canAddAndRemoveSequences()) {
            initializeFields(options, score, name, SequenceUtilities.getAlphabet(sequences[0]));
            int sequenceCount = sequences.length;
            if(results.length != sequenceCount) {
                throw new IllegalArgumentException("sequences.length="+sequenceCount+" but results.length="+results.length);
            }
            alignmentSequenceWrappers.ensureCapacity(sequenceCount);
            for (int i = 0; i < sequenceCount; i++) {
                // Cancelling returns at once, leaving only the rows added so far; the same holds
                // for every progress check in this method.
                if(progressListener.setProgress(i, sequenceCount)) {
                    return;
                }
                addSequence(SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(sequences[i], results[i]));
            }
            return;
        }
        int numberOfSequences = results.length;
        if(numberOfSequences == 0) {
            throw new IllegalArgumentException("Document has no sequences");
        }

        // storedSequences collects one gap-free sequence per row. reversed records which of them
        // were reverse complemented to match their row.
        DefaultSequenceDocument[] storedSequences = new DefaultSequenceDocument[numberOfSequences];
        boolean[] reversed = new boolean[numberOfSequences];
        // Three subtasks follow: resolving the stored sequences, checking them against the rows,
        // and building the AlignmentSequence objects.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener (progressListener, 3);
        for (int i=0; i<numberOfSequences; i++) {
            if(compositeProgressListener.setProgress(i, numberOfSequences)) {
                return;
            }

            // A loaded referenced document supplies the stored sequence. A sequence list
            // contributes the entry at the referenced index, taken from its amino acid list or its
            // nucleotide list according to the type of the matching unaligned sequence.
            if (referencedSequences != null && referencedSequences.get(i) != null) {
                ReferencedSequence referencedSequence = referencedSequences.get(i);
                AnnotatedPluginDocument document = referencedSequence.getReferencedDocument();
                PluginDocument pluginDocument = document.getDocumentOrNull();
                if(pluginDocument instanceof SequenceListDocument) {
                    SequenceListDocument sequenceListDocument = (SequenceListDocument) pluginDocument;
                    if(sequences == null || sequences[i] == null) {
                        throw new IllegalArgumentException("When referencing SequenceListDocuments, you must supply the aligned sequences too");
                    }
                    List<? extends SequenceDocument> sequencesInSequenceList;
                    if(sequences[i] instanceof AminoAcidSequenceDocument) {
                        sequencesInSequenceList = sequenceListDocument.getAminoAcidSequences();
                    } else {
                        sequencesInSequenceList = sequenceListDocument.getNucleotideSequences();
                    }
                    int indexInSequenceList = referencedSequence.getIndexInSequenceListDocument();
                    // An out-of-range list index leaves the slot empty, so the unaligned sequence
                    // is used instead.
                    if(indexInSequenceList >= 0 && indexInSequenceList < sequencesInSequenceList.size()) {
                        storedSequences[i] = createSequenceCopy(sequencesInSequenceList.get(indexInSequenceList));
                    }
                }
                else if (pluginDocument instanceof SequenceDocument) {
                    storedSequences[i] = createSequenceCopy((SequenceDocument) pluginDocument);
                }
            }
            // Falls back to the caller's sequence. Any '-' characters are removed so the copy can
            // be compared with the gap-free row.
            if(storedSequences[i] == null) {
                if(sequences == null || sequences[i] == null) {
                    throw new IllegalArgumentException("Sequence index "+i+" must either have a non-null entry in referencedDocuments or unalignedSequences");
                }
                storedSequences[i] = createSequenceCopy(sequences[i]);
                if (storedSequences[i].getSequenceString().indexOf('-') >= 0) {
                    storedSequences[i] = AlignmentSequence.removeGaps(storedSequences[i]);
                }
            }
        }
        // The alphabet comes from the first stored sequence, which may be a referenced copy rather
        // than the caller's sequence.
        initializeFields(options, score, name, SequenceUtilities.getAlphabet(storedSequences[0]));
        // Every row must match the length of the first row; the exception message shows both
        // strings.
        int length = results[0].length();
        for (CharSequence result: results) {
            if(result.length() != length) {
                throw new IllegalArgumentException("alignment results should all be the same length, but got " +
                        results[0] + ", " + result);
            }
        }

        compositeProgressListener.beginNextSubtask();
        for (int i = 0; i < results.length; i++) {
            if(compositeProgressListener.setProgress(i, results.length)) {
                return;
            }
            CharSequence result = results[i];
            CharSequence alignmentWithoutGaps = SequenceUtilities.removeGaps(result);
            reversed[i] = false;
            // A nucleotide row that matches only the reverse complement of its stored sequence is
            // handled by storing the reverse complement and marking the row reversed; the
            // comparisons ignore case. Example: stored AACG with row CG-TT gives CGTT without
            // gaps. That differs from AACG but equals its reverse complement, so the stored copy
            // becomes CGTT and reversed is true.
            if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE &&
               !CharSequenceUtilities.equalsIgnoreCase(alignmentWithoutGaps, storedSequences[i].getCharSequence()) &&
               CharSequenceUtilities.equalsIgnoreCase(alignmentWithoutGaps, SequenceUtilities.reverseComplement(storedSequences[i].getCharSequence()))) {
                storedSequences[i] = SequenceExtractionUtilities.reverseComplement(storedSequences[i]);
                reversed[i] = true;
            }
            // If there is still no match, the row's residues win. With assertions enabled the
            // assert fails; otherwise the code warns and rebuilds the stored sequence from the
            // gap-free row. That loses annotations and any graph, clears the reversed flag and
            // drops the reference, so the row no longer points at a document it does not match.
            if(!CharSequenceUtilities.equalsIgnoreCase(alignmentWithoutGaps, storedSequences[i].getCharSequence())) {
                System.out.println("alignment ="+result);
                System.out.println("sequence ="+storedSequences[i].getSequenceString());
                System.out.println("alignmentWithoutGaps ="+alignmentWithoutGaps);
                assert false : "original sequence and the alignment with the gaps removed are not identical";
                showWarning("The original sequence has been modified while building the alignment.\n" +
                        "Any annotation and chromatogram information will not be included in the alignment just built.\n\n" +
                        "If you have not modified the original sequence while this alignment was being built, then please\n" +
                        "report this as a bug to bug-reports@vendor.example and attach the sequences/alignments\n" +
                        "you were trying to align together with what alignment settings you used.", false               
                );
                DefaultSequenceDocument storedSequence = storedSequences[i];
                storedSequences[i] = SequenceUtilities.createSequenceDocument(
                        SequenceUtilities.getSequenceType(storedSequence),
                        storedSequence.getName(),
                        storedSequence.getDescription(),
                        SequenceUtilities.removeGaps(result),
                        storedSequence.getCreationDate() 
                );
                reversed[i] = false;
                if(referencedSequences != null) {
                    referencedSequences.set(i, null);
                }
            }
        }
        compositeProgressListener.beginNextSubtask();

        for (int i = 0; i < numberOfSequences; i++) {
            URN urn = null;
            if(compositeProgressListener.setProgress(i, numberOfSequences)) {
                return;
            }

            // Reference data stays at -1 for unreferenced rows. The list index is recorded only
            // when the referenced document's class is a SequenceListDocument.
            int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom = -1;
            int sequenceIndexInReferencedSequenceListDocument = -1;
            if (referencedSequences != null && referencedSequences.get(i) != null) {
                ReferencedSequence referencedSequence = referencedSequences.get(i);
                AnnotatedPluginDocument referencedDocument = referencedSequence.getReferencedDocument();
                urn = referencedDocument.getURN();
                referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom = referencedDocument.getRevisionNumber();
                if(SequenceListDocument.class.isAssignableFrom(referencedDocument.getDocumentClass())) {
                    sequenceIndexInReferencedSequenceListDocument = referencedSequence.getIndexInSequenceListDocument();
                }
            }
            AlignmentSequence alignmentSequence = createAlignmentSequence(storedSequences[i], results[i],
                    urn, referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, reversed[i], sequenceIndexInReferencedSequenceListDocument);
            // Rows are appended in input order, so row i matches index i of the inputs and of
            // reversed.
            alignmentSequenceWrappers.add(AlignmentSequenceWrapper.create(alignmentSequence));
        }
    }

    /**
     * Runs before any rows exist. creationDate is always set to now. A supplied name goes through
     * getUniqueNameForDocument, while a null name gets a default based on the alphabet.
     */
    private void initializeFields(String options, Double score, String name, SequenceDocument.Alphabet alphabet) {
        this.alphabet = alphabet;
        creationDate = new Date(System.currentTimeMillis());
        if(name == null) {
            createName(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE);
        } else {
            this.name = DocumentUtilities.getUniqueNameForDocument(name);
        }

        alignmentOptions = options;
        alignmentScore = score;
    }

    /**
     * Picks the AlignmentSequence subclass from the stored sequence's concrete type. When no
     * revision number was recorded (negative) and the URN resolves to a loaded nucleotide graph
     * document of the same length, the stored copy is rebuilt from that document. It is reverse
     * complemented if the stored residues are closer to the reverse, keeps the stored residues,
     * and takes its annotations and graph from the referenced copy.
     */
    private static AlignmentSequence createAlignmentSequence(
            DefaultSequenceDocument storedSequence, 
            CharSequence alignmentSequence, 
            URN referencedDocumentUrn,
            int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, 
            boolean isReferencedSequenceReversed,
            int sequenceIndexInReferencedSequenceListDocument) {
        if(referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom < 0) {
            AnnotatedPluginDocument document = referencedDocumentUrn != null ? DocumentUtilities.getDocumentByURN(referencedDocumentUrn) : null;
            if(document != null) {
                PluginDocument pluginDocument = document.getDocumentOrNull();
                if(pluginDocument instanceof NucleotideGraphSequenceDocument) {
                    NucleotideGraphSequenceDocument nucleotideGraphSequenceDocument = (NucleotideGraphSequenceDocument)pluginDocument;
                    SequenceCharSequence storedString = storedSequence.getCharSequence();
                    SequenceCharSequence referencedString = nucleotideGraphSequenceDocument.getCharSequence();
                    if(storedString.length() == referencedString.length()) {
                        if(AlignmentSequence.isCloserToReverse(storedString, referencedString)) {
                            nucleotideGraphSequenceDocument = (NucleotideGraphSequenceDocument) SequenceExtractionUtilities.reverseComplement(nucleotideGraphSequenceDocument);
                        }
                        storedSequence = createSequenceCopy(nucleotideGraphSequenceDocument);
                        storedSequence.setSequenceAndAnnotations(storedString, storedSequence.getSequenceAnnotations());
                    }
                }
            }
        }
        // Anything that is neither amino acid nor graph is cast to DefaultNucleotideSequence, so
        // callers must pass one of these three types.
        if(storedSequence instanceof DefaultAminoAcidSequence) {
            return new AminoAcidAlignmentSequence((DefaultAminoAcidSequence) storedSequence,
                    alignmentSequence,
                    referencedDocumentUrn,
                    referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom,
                    isReferencedSequenceReversed, 
                    sequenceIndexInReferencedSequenceListDocument);
        } else if(storedSequence instanceof DefaultNucleotideGraphSequence) {
            return new NucleotideGraphAlignmentSequence((DefaultNucleotideGraphSequence) storedSequence,
                    alignmentSequence,
                    referencedDocumentUrn,
                    referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom,
                    isReferencedSequenceReversed, 
                    sequenceIndexInReferencedSequenceListDocument);
        } else {
            return new NucleotideAlignmentSequence((DefaultNucleotideSequence) storedSequence,
                    alignmentSequence,
                    referencedDocumentUrn,
                    referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom,
                    isReferencedSequenceReversed, 
                    sequenceIndexInReferencedSequenceListDocument);
        }

    }

    /**
     * Produces "Nucleotide alignment" or "Protein alignment" before the uniqueness step.
     */
    private void createName(boolean isNucleotide) {
        name = DocumentUtilities.getUniqueNameForDocument((isNucleotide ? "Nucleotide " : "Protein ") + "alignment");
    }

    private static void addTextElement(Element root, String name, String value) {
        Element element = new Element(name);
        element.setText(value);
        root.addContent(element);
    }

    public Element toXML() {
        return toXML(ProgressListener.EMPTY);
    }

    /**
     * Writes header values as child text or attributes, then adds one child of the sequences
     * element per row, in row order. Flags and optional values are written only when they differ
     * from their defaults, which matches what fromXML assumes when they are absent. Returns null
     * if the progress listener cancels.
     */
    public Element toXML(ProgressListener progressListener) {
        Element root = new Element("DefaultAlignmentDocument");
        Element sequencesElement = new Element("sequences");
        // The date is stored as milliseconds since the epoch; fromXML parses it back with
        // Long.parseLong.
        addTextElement(root, "date", creationDate.getTime()+"");
        addTextElement(root, "alphabet", alphabet.name());
        addTextElement(root, "name", name);
        if(modified) {
            addTextElement(root, "modified", "true");
        }
        if(contigReferenceSequenceIndex != -1) {
            root.setAttribute("contigReferenceSequenceIndex", ""+contigReferenceSequenceIndex);
        }
        if(alignmentOptions != null) {
            addTextElement(root, KEY_ALIGNMENT_OPTIONS, alignmentOptions);
        }
        if(matchRegions != null) {
            addTextElement(root, KEY_MATCH_REGIONS, matchRegions);
        }
        if(isContig) {
            root.setAttribute(KEY_IS_CONTIG, TRUE);
        }
        if(isQueryCentricAlignment) {
            root.setAttribute(KEY_IS_QUERY_CENTRIC, TRUE);
        }
        if(!isFreeEndGapAlignment) {
            root.setAttribute(KEY_NO_FREE_END_GAPS, TRUE);
        }
        if(alignmentScore != null) {
            addTextElement(root, KEY_ALIGNMENT_SCORE, ""+alignmentScore);
        }

        // One progress subtask is used per row.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, alignmentSequenceWrappers.size());
        for (int i = 0; i < alignmentSequenceWrappers.size(); i++) {
            compositeProgressListener.beginSubtask();
            if(compositeProgressListener.isCanceled()) {
                return null;
            }
            AlignmentSequenceWrapper wrapper = alignmentSequenceWrappers.get(i);
            SequenceDocument internal = wrapper.getInternal();
            // AlignmentSequence rows are written field by field as a "sequence" element. Any other
            // internal document is serialised whole as a "seq" element through XMLSerializer.
            if(internal instanceof AlignmentSequence) {

                AlignmentSequence alignmentSequence = (AlignmentSequence)internal;
                Element sequenceElement = new Element("sequence");
                sequenceElement.addContent(alignmentSequence.getCharSequence().toXML().setName("alignmentSequence"));
                // The "reversed" child is written only for true, so its absence reads back as not
                // reversed.
                if(isReferencedDocumentReversed(i)) {
                    addTextElement(sequenceElement, "reversed", "true");
                }
                SequenceDocument sequence = alignmentSequence.getStoredSequence();
                addTextElement(sequenceElement, "name", sequence.getName());
                Element annotations = new Element("sequenceAnnotations");
                for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                    Element child = annotation.toXML();
                    annotations.addContent(child);
                }
                sequenceElement.addContent(annotations);
                // Graph data are stored separately with an empty annotation list, because the
                // annotations were already written above. fromXML rebuilds a graph sequence
                // whenever this element is present.
                if(sequence instanceof NucleotideGraphSequenceDocument) {
                    NucleotideGraph nucleotideGraph = (NucleotideGraph) sequence;
                    SequencePropertiesStorage properties = new SequencePropertiesStorage();
                    assert sequence.getSequenceString().length() == nucleotideGraph.getSequenceLength();
                    properties.setSequenceAndAnnotationsAndGraph(sequence.getCharSequence(), Collections.<SequenceAnnotation>emptyList(), nucleotideGraph);

                    Element graph = properties.toXML("graphProperties");
                    sequenceElement.addContent(graph);
                }

                URN urn = alignmentSequence.getReferencedDocumentUrn();
                if(urn != null) {
                    sequenceElement.addContent(urn.toXML("URN"));
                }
                // The AlignmentSequence adds its own reference details, which fromXML reads back
                // through AlignmentSequence's static getters.
                alignmentSequence.addReferenceFields(sequenceElement);
                sequencesElement.addContent(sequenceElement);
            } else {
                sequencesElement.addContent(XMLSerializer.classToXML("seq", internal));
            }
        }

        root.addContent(sequencesElement);
        return root;
    }

    /**
     * Every message goes to standard output, but the dialog appears only once per document. It is
     * posted to the Swing event thread with invokeLater. Messages raised while loading get a
     * prefix explaining that the document was invalid.
     */
    private void showWarning(String message, boolean causedByOldVersionDocument) {
        System.out.println(message);
        if(shownWarning) {
            return;
        }
        shownWarning = true;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                String msg = causedByOldVersionDocument ?
                        "A problem was encounterd loading an alignment.\n"+
                                "This should only have happened when loading an invalid document created with old versions of Geneious.\n\n" + message : message;
                JOptionPane.showMessageDialog(null, msg, "Warning", JOptionPane.WARNING_MESSAGE);
            }
        });
    }
    public void fromXML(Element e) throws XMLSerializationException {
        fromXML(e, ProgressListener.EMPTY);
    }
    /**
     * Resets this document from XML in two passes over the children of the sequences element, so
     * that every row can be padded to the longest row before any rows are built. A missing
     * alphabet defaults to nucleotide, a missing name to the empty string, and absent attributes
     * to the class defaults. Cancelling throws XMLSerializationException.
     */
    void fromXML(Element doc, ProgressListener progressListener) throws XMLSerializationException {
        String alphabetText = doc.getChildText("alphabet");
        if(alphabetText != null) {
            alphabet = SequenceDocument.Alphabet.valueOf(alphabetText);
        } else {
            alphabet = SequenceDocument.Alphabet.NUCLEOTIDE;
        }
        alignmentSequenceWrappers.clear();
        String dateText = doc.getChildText("date");
        // Now is used unless a parsable "date" child is found below. The date is parsed before the
        // rows, so the stored sequences get the loaded date.
        creationDate = new Date(System.currentTimeMillis());
        String alignmentName = doc.getChildText("name");
        if(alignmentName != null) {
            name = alignmentName;
        } else {
            name = "";
        }
        modified = doc.getChild("modified") != null;
        String refSeqAttribute = doc.getAttributeValue("contigReferenceSequenceIndex");
        if(refSeqAttribute != null) {
            contigReferenceSequenceIndex = Integer.parseInt(refSeqAttribute);
        } else {
            contigReferenceSequenceIndex = -1;
        }
        isContig = TRUE.equals(doc.getAttributeValue(KEY_IS_CONTIG));
        isQueryCentricAlignment = TRUE.equals(doc.getAttributeValue(KEY_IS_QUERY_CENTRIC));
        // When the attribute is absent, the alignment uses free end gaps.
        isFreeEndGapAlignment = !TRUE.equals(doc.getAttributeValue(KEY_NO_FREE_END_GAPS));

        alignmentOptions = doc.getChildText(KEY_ALIGNMENT_OPTIONS);
        matchRegions = doc.getChildText(KEY_MATCH_REGIONS);
        String scoreText = doc.getChildText(KEY_ALIGNMENT_SCORE);
        if(scoreText != null) {
            // alignmentScore is assigned only when a score child exists.
            alignmentScore = Double.parseDouble(scoreText);
        }
        if (dateText != null) {
            try {
                long time = Long.parseLong(dateText);
                creationDate = new Date(time);
            } catch (NumberFormatException e) {
                //ignore. invalid date format
            }
        }

        Element sequencesElement = doc.getChild("sequences");
        List<Element> children = sequencesElement.getChildren();
        SequenceType sequenceType = alphabet == SequenceDocument.Alphabet.PROTEIN ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
        int maximumSequenceLength = -1;
        List<CharSequence> alignedSequences = new ArrayList<CharSequence>();
        alignmentSequenceWrappers.ensureCapacity(children.size());

        // Two subtasks per child, one for each pass.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, children.size() * 2);
        for (Element element : children) {
            compositeProgressListener.beginSubtask();
            if(compositeProgressListener.isCanceled()) {
                throw new XMLSerializationException("Canceled");
            }
            // First pass: collect each row's aligned string, accepting either the plain
            // "alignment" text or a serialised "alignmentSequence" element, and track the longest
            // length. alignedSequences keeps one entry per "sequence" or "seq" child, with null
            // for "seq" children and for broken rows, so the second pass can walk it in step.
            if(element.getName().equals("sequence")) {
                String alignedSequenceString = element.getChildText("alignment");
                SequenceCharSequence alignmentSequence;
                if(alignedSequenceString != null) {
                    alignmentSequence = SequenceCharSequence.valueOf(alignedSequenceString);
                } else {
                    Element alignmentSequenceElement = element.getChild("alignmentSequence");
                    if(alignmentSequenceElement != null) {
                        alignmentSequence = new SequenceCharSequence(alignmentSequenceElement);
                    } else {
                        alignmentSequence = null;
                    }
                }
                String name = element.getChildText("name");
                if(name == null || alignmentSequence == null) {
                    showWarning("It contained blank names or alignment strings. Some sequences may be missing from it.", true);
                    alignedSequences.add(null);
                    continue;
                }
                // Residues that are invalid for the alphabet are stripped. The warning depends on
                // object identity: it shows whenever valueOf returns an object other than the
                // original.
                SequenceCharSequence validAlignedSequence = SequenceCharSequence.valueOf(SequenceUtilities.removeInvalidResidues(alignmentSequence, sequenceType, true));
                if(validAlignedSequence != alignmentSequence) {
                    showWarning("It contained invalid residues that have been removed.", true);
                }
                alignedSequences.add(validAlignedSequence);
                maximumSequenceLength = Math.max(maximumSequenceLength, validAlignedSequence.length());

            } else if(element.getName().equals("seq")) {
                alignedSequences.add(null);
            }
        }
        // Second pass: alignedStringsIndex advances for every "sequence" and "seq" child, so it
        // stays in step with the list built by the first pass.
        int alignedStringsIndex = 0;
        for (Element element : children) {
            compositeProgressListener.beginSubtask();
            if(compositeProgressListener.isCanceled()) {
                throw new XMLSerializationException("Canceled");
            }
            if(element.getName().equals("sequence")) {

                CharSequence alignedSequence = alignedSequences.get(alignedStringsIndex++);
                if(alignedSequence == null) {
                    continue;
                }
                String name = element.getChildText("name");
                int thisSequenceLength = alignedSequence.length();
                // Shorter rows are padded with trailing gaps up to the longest length. For
                // example, with lengths 10 and 7, three gaps are appended to the shorter row.
                if(thisSequenceLength < maximumSequenceLength) {
                    showWarning("It contained sequences of different lengths. Gaps have been appended to shorter sequences.", true);
                    int difference = maximumSequenceLength - thisSequenceLength;
                    alignedSequence = SequenceCharSequence.withTerminalGaps(0, alignedSequence, difference);
                }

                Element urnElement = element.getChild("URN");
                URN urn = null;
                try {
                    urn = URN.fromXML(urnElement);
                }
                catch(MalformedURNException m) {
                    // older documents store the URN as plain text
                    String urnText = element.getChildText("URN");
                    if(urnText != null) {
                        try {
                            urn = new URN(urnText);
                        } catch (MalformedURNException e) {
                            System.err.println("malformed URN in alignment document ="+urnText);
                            // A URN that fails both the XML form and the plain text form drops
                            // this row entirely.
                            continue;
                        }
                    }
                }
                // The stored sequence is the row without gaps. Its description is left empty and
                // it reuses the document's creation date.
                CharSequence sequence = SequenceUtilities.removeGaps(alignedSequence);
                DefaultSequenceDocument storedSequence;

                Element graphProperties = element.getChild("graphProperties");
                // A "graphProperties" child makes this row a graph sequence whatever the alphabet.
                if(graphProperties != null){
                    NucleotideGraph graph = new SequencePropertiesStorage(graphProperties);
                    storedSequence = new DefaultNucleotideGraphSequence(name, "", sequence, creationDate, graph);
                }
                else if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                    storedSequence = new DefaultNucleotideSequence(name, "", sequence, creationDate);
                } else {
                    assert alphabet == SequenceDocument.Alphabet.PROTEIN;
                    storedSequence = new DefaultAminoAcidSequence(name, "", sequence, creationDate);
                }

                Element annotations = element.getChild("sequenceAnnotations");
                if(annotations != null) {
                    for (Object object : annotations.getChildren()) {
                        if (object instanceof Element) {
                            Element annotationElement= (Element) object;
                            storedSequence.addSequenceAnnotation(new SequenceAnnotation(annotationElement));
                        }
                    }
                }
                // The reference revision, the reversed flag and the list index are read from the
                // element by AlignmentSequence's helpers.
                AlignmentSequence alignmentSequence = createAlignmentSequence(storedSequence, alignedSequence, urn, 
                        AlignmentSequence.getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom(element), 
                        AlignmentSequence.getIsReferencingOriginalSequenceReversed(element), 
                        AlignmentSequence.getSequenceIndexInReferencedSequenceListDocument(element));
                alignmentSequenceWrappers.add(AlignmentSequenceWrapper.create(alignmentSequence));
            } else if(element.getName().equals("seq")) {
                alignedStringsIndex++;
                // "seq" children are deserialised whole and wrapped without conversion, mirroring
                // toXML.
                SequenceDocument sequenceDocument = XMLSerializer.classFromXML(element, SequenceDocument.class);
                alignmentSequenceWrappers.add(AlignmentSequenceWrapper.create(sequenceDocument));
            }
        }

    }

    /**
     * Only fields that have stored values are listed, each keyed by the same code name that
     * getFieldValue answers.
     */
    public List<DocumentField> getDisplayableFields() {
        ArrayList<DocumentField> fields = new ArrayList<DocumentField>();
        if(alignmentOptions != null) {
            fields.add(DocumentField.createStringField("Alignment options", "The options used to create the alignment", KEY_ALIGNMENT_OPTIONS, false, false));
        }
        if(alignmentScore != null) {
            fields.add(DocumentField.createDoubleField("Alignment score", "The score of the alignment", KEY_ALIGNMENT_SCORE, false, false));
        }
        if(matchRegions != null) {
            fields.add(DocumentField.createStringField("Match Regions", "The regions in the original sequences that the local alignment matched on", KEY_MATCH_REGIONS, false, false));
        }
        return fields;
    }

    /**
     * After any edit the original score no longer describes the rows, so null is returned.
     */
    public Double getScore() {
        if(modified) {
            return null;
        }
        return alignmentScore;
    }

    /**
     * Options and match regions stay readable after an edit but get a prefix noting the change.
     * overrideDocumentType is reported only for contigs, as the Contig marker's class name, and
     * unknown names give null.
     */
    public Object getFieldValue(String fieldCodeName) {
        if(fieldCodeName.equals(KEY_ALIGNMENT_OPTIONS)) {
            if(modified) {
                return "Alignment has been manually modified. Original options: "+alignmentOptions;
            }
            return alignmentOptions;
        } else if(fieldCodeName.equals(KEY_MATCH_REGIONS)) {
            if(modified) {
                return "Alignment has been manually modified. Original match regions: "+matchRegions;
            }
            return matchRegions;
        } else if(fieldCodeName.equals("overrideDocumentType")) {
            return isContig ? Contig.class.getName() : null;
        } else if(fieldCodeName.equals(KEY_ALIGNMENT_SCORE)) {
            return getScore();
        } else {
            return null;
        }
    }

    /**
     * Adds " (modified)" after edits. The stored name itself is unchanged, and that is what toXML
     * writes.
     */
    public String getName() {
        return modified ? name +" (modified)" : name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Lists row names only when there are at most 10 rows, and stops with "..." once the text
     * passes 1000 characters. With includeDate, it adds an HTML line break and the creation time
     * in the default locale's short time and full date formats.
     */
    public String getDescription(boolean includeDate) {
        String text = "Alignment of " + alignmentSequenceWrappers.size() + " sequences: ";
        if (alignmentSequenceWrappers.size() <= 10) {
            boolean first = true;
            for (SequenceDocument sequence : alignmentSequenceWrappers) {
                if (text.length() > 1000) {
                    text += "...";
                    break;
                }
                if (!first) {
                    text += ", ";
                }
                first = false;
                text += sequence.getName();
            }
        }
        if(includeDate) {
            text += "<br>";
            DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
            DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.FULL);
            text += "Generated at "+ timeFormatter.format(creationDate) +" on "+dateFormatter.format(creationDate);
        }
        return text;
    }

    public String getDescription() {
        return getDescription(false);
    }

    @Override
    public SequenceDocument getSequence(int index) {
        // Returns the wrapper itself, not its internal document, so a later conversion inside the
        // wrapper stays visible to callers holding it.
        return alignmentSequenceWrappers.get(index);
    }

    @Override
    public int getNumberOfSequences() {
        return alignmentSequenceWrappers.size();
    }

    @Override
    public void updateSequence(int index, CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean allowModifyingOriginals) {
        updateSequenceAndAnnotations(index, SequenceCharSequence.valueOf(sequence), annotations, graph, allowModifyingOriginals);
    }

    /**
     * Marks the document modified before changing anything, then updates the row according to its
     * internal type. An AlignmentSequence handles its own references, editable graph documents
     * take the graph, plain editable documents reject a graph with IllegalArgumentException, and
     * any other type is first converted to an AlignmentSequence.
     */
    private void updateSequenceAndAnnotations(int index, SequenceCharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean allowModifyingOriginals) {
        modified = true;

        assert index >= 0 && index < alignmentSequenceWrappers.size();
        AlignmentSequenceWrapper wrapper = alignmentSequenceWrappers.get(index);
        SequenceDocument internal = wrapper.getInternal();
        if(internal instanceof AlignmentSequence) {
            AlignmentSequence alignmentSequence = (AlignmentSequence) internal;
            alignmentSequence.update(sequence, annotations, graph, allowModifyingOriginals);
        } else if(internal instanceof EditableNucleotideGraphSequenceDocument) {
            EditableNucleotideGraphSequenceDocument editableSequenceDocument = (EditableNucleotideGraphSequenceDocument) internal;
            editableSequenceDocument.setSequenceAndAnnotationsAndGraph(sequence, annotations, graph);
        } else if(internal instanceof EditableSequenceDocument) {
            EditableSequenceDocument editableSequenceDocument = (EditableSequenceDocument) internal;
            if(graph != null) {
                throw new IllegalArgumentException("Can't add graph properties to a non-graph");
            }
            editableSequenceDocument.setSequenceAndAnnotations(sequence, annotations);
        } else {
            AlignmentSequence alignmentSequence = getAlignmentSequenceConvertingIfNecessary(index);
            alignmentSequence.update(sequence, annotations, graph, allowModifyingOriginals);
        }
    }
    public void setMatchRegions(String matchRegions) {
        this.matchRegions = matchRegions;
    }

    /**
     * Scores a pairwise alignment using affine gap costs, rounded to three decimal places.
     */
    public static double calculateScore(Scores scores, CharSequence[] alignment, double gapOpen, double gapExtend, boolean freeEndGaps, boolean applyGapExtendCostToFirstGapResidue) {
        double score = 0;
        assert alignment.length == 2;
        int gapLength1=0, gapLength2=0;
        if(applyGapExtendCostToFirstGapResidue) {
            gapOpen = gapOpen + gapExtend;
        }
        // Free end gaps start both run counters at Integer.MIN_VALUE, so leading gaps count upward
        // while staying negative and are never charged. A counter resets to 0 at the first residue
        // column or at a gap in the other row. Trailing gaps are left uncharged because the final
        // block is skipped.
        if(freeEndGaps) {
            gapLength1 = Integer.MIN_VALUE;
            gapLength2 = Integer.MIN_VALUE;
        }
        for (int i = 0; i < alignment[0].length(); i++) {
            char c1 = alignment[0].charAt(i);
            char c2 = alignment[1].charAt(i);
            if(c1 == '-') {
                if(gapLength2 > 0) {
                    score -= gapOpen + gapExtend*(gapLength2-1);
                }
                gapLength2 = 0;
                gapLength1++;
            } else if(c2 == '-') {
                if(gapLength1 > 0) {
                    score -= gapOpen + gapExtend*(gapLength1-1);
                }
                gapLength1 = 0;
                gapLength2++;
            } else {
                if(gapLength1 > 0) {
                    score -= gapOpen + gapExtend*(gapLength1-1);
                }
                gapLength1 = 0;
                if(gapLength2 > 0) {
                    score -= gapOpen + gapExtend*(gapLength2-1);
                }
                gapLength2 = 0;
                score += scores.getScore(c1, c2);
            }
        }
        // Without free end gaps, a run still open at the last column is charged here.
        if(!freeEndGaps) {
            if(gapLength1 > 0) {
                score -= gapOpen + gapExtend*(gapLength1-1);
            }
            if(gapLength2 > 0) {
                score -= gapOpen + gapExtend*(gapLength2-1);
            }
        }
        // Rounds to three decimals; for example, -12.34567 becomes -12346 / 1000 = -12.346.
        score = Math.round(score * 1000);
        score /= 1000;
        return score;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * Returns null when the row holds no AlignmentSequence or its reference was discarded;
     * otherwise it returns whatever the lookup by the stored URN gives.
     */
    @Override
    public AnnotatedPluginDocument getReferencedDocument(int sequenceIndexInAlignment) {
        AlignmentSequenceWrapper wrapper = alignmentSequenceWrappers.get(sequenceIndexInAlignment);
        SequenceDocument seq = wrapper.getInternal();
        if(seq instanceof AlignmentSequence) {
            AlignmentSequence alignmentSequence = (AlignmentSequence) seq;
            if(alignmentSequence.hasDiscardedReference()) {
                return null;
            }
            return DocumentUtilities.getDocumentByURN(alignmentSequence.getReferencedDocumentUrn());
        } else {
            return null;
        }
    }

    /**
     * Applies the same checks as getReferencedDocument and also returns null when the URN lookup
     * fails. The list index comes from the AlignmentSequence.
     */
    @Override
    public SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int sequenceIndexInAlignment) {
        AlignmentSequenceWrapper wrapper = alignmentSequenceWrappers.get(sequenceIndexInAlignment);
        SequenceDocument seq = wrapper.getInternal();
        if(seq instanceof AlignmentSequence) {
            AlignmentSequence alignmentSequence = (AlignmentSequence) seq;
            if(alignmentSequence.hasDiscardedReference()) {
                return null;
            }
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(alignmentSequence.getReferencedDocumentUrn());
            if(doc == null) {
                return null;
            }
            return new SequenceAlignmentDocument.ReferencedSequence(doc, alignmentSequence.getReferencedDocumentIndexInSequenceListDocument());
        } else {
            return null;
        }
    }

    /**
     * ordering[i] names the old index of the row that moves to position i. The contig reference
     * index then moves to the new position of its row.
     */
    @Override
    public void reorderSequences(int[] ordering) {
        reorder(alignmentSequenceWrappers, ordering);

        for (int i = 0; i < ordering.length; i++) {
            if(ordering[i] == contigReferenceSequenceIndex) {
                contigReferenceSequenceIndex = i;
                break;
            }
        }

    }

    /**
     * Moves the row to the end by rotation and removes the last element, so contig reference
     * tracking goes through reorderSequences. Example: with 4 rows and index 1, the ordering is
     * [0,2,3,1], and then position 3, holding the old row 1, is removed.
     */
    @Override
    public void removeSequence(int index) {
        int count = alignmentSequenceWrappers.size();
        int[] ordering = new int[count];
        for (int i = 0; i < index; i++) {
            ordering[i] = i;
        }
        for (int i = index; i < count - 1; i++) {
            ordering[i] = i + 1;
        }
        ordering[count - 1] = index;
        reorderSequences(ordering);
        alignmentSequenceWrappers.remove(count - 1);
    }

    @Override
    public boolean canAddAndRemoveSequences() {
        return true;
    }

    /**
     * Appends a copy and compares its length with row 0, so the first sequence added sets the
     * alignment length.
     */
    @Override
    public void addSequence(SequenceDocument sequence) {
        DefaultSequenceDocument copy = createSequenceCopy(sequence);
        alignmentSequenceWrappers.add(AlignmentSequenceWrapper.create(copy));
        if(copy.getSequenceLength() != alignmentSequenceWrappers.get(0).getSequenceLength()) {
            throw new IllegalArgumentException("All sequences in an alignment must be the same length");
        }
    }

    /**
     * Converts a plain row to an AlignmentSequence first. The -1 index is the same value used for
     * references that are not entries of a sequence list.
     */
    @Override
    public boolean setReferencedDocument(int index, AnnotatedPluginDocument document) {
        AlignmentSequence alignmentSequence = getAlignmentSequenceConvertingIfNecessary(index);
        return alignmentSequence.setReferencedDocument(document, -1);
    }

    /**
     * A null referencedSequence clears the reference.
     */
    @Override
    public boolean setReferencedSequence(int sequenceIndexInAlignment, SequenceAlignmentDocument.ReferencedSequence referencedSequence) {
        AlignmentSequence alignmentSequence = getAlignmentSequenceConvertingIfNecessary(sequenceIndexInAlignment);
        if(referencedSequence == null) {
            return alignmentSequence.setReferencedDocument(null, -1);
        }
        return alignmentSequence.setReferencedDocument(referencedSequence.getReferencedDocument(), referencedSequence.getIndexInSequenceListDocument());
    }

    public boolean setReferencedSequenceListDocument(int sequenceIndexInAlignment, AnnotatedPluginDocument sequenceListDocument, int sequenceIndexInSequenceListDocument) {
        AlignmentSequence alignmentSequence = getAlignmentSequenceConvertingIfNecessary(sequenceIndexInAlignment);
        return alignmentSequence.setReferencedDocument(sequenceListDocument, sequenceIndexInSequenceListDocument);
    }

    /**
     * Position i receives the element previously at ordering[i]. The elements are gathered into a
     * temporary array before being written back, so no read sees a partly reordered list. The size
     * check is an assertion only.
     */
    static <T> void reorder(List<T> list, int[] ordering) {
        assert list.size() == ordering.length;
        Object[] temporary = new Object[list.size()];
        for (int i = 0; i < ordering.length; i++) {
            temporary[i] = list.get(i);
        }
        Object bad = new Object();
        for (int i=0; i<ordering.length; i++) {
            temporary[i] = bad;
        }
        for (int i = 0; i < ordering.length; i++) {
            temporary[i] = list.get(ordering[i]);
        }
        for (int i = 0; i < ordering.length; i++) {
            if(temporary[i] == bad) {
                throw new IllegalArgumentException("ordering array must specify each index exactly once");
            }
        }
        
        for (int i = 0; i < ordering.length; i++) {
            //noinspection unchecked : It's ok as we are just putting what was there back, but in a different order
            list.set(i, (T)temporary[i]);
        }
    }

    /**
     * Also changes isFreeEndGapAlignment and the document type reported through getFieldValue.
     */
    public void setContig(boolean isContig) {
        this.isContig = isContig;
    }
    @Override
    public boolean isContig() {
        return isContig;
    }

    /**
     * Contigs always report free end gaps, whatever the stored flag says.
     */
    @Override
    public boolean isFreeEndGapAlignment() {
        return isContig() || isFreeEndGapAlignment;
    }
    public void setFreeEndGapAlignment(boolean freeEndGapAlignment) {
        isFreeEndGapAlignment = freeEndGapAlignment;
    }

    /**
     * Converts the row if needed; allowModifyingOriginals is passed on to the AlignmentSequence.
     */
    @Override
    public void setSequenceName(int index, String newName, boolean allowModifyingOriginals) {
        getAlignmentSequenceConvertingIfNecessary(index).setName(newName, allowModifyingOriginals);

    }

    /**
     * Replaces a plain row with an AlignmentSequence built from a gap-free copy and the row's
     * current gapped residues, with no reference and no reversal. It stores the result back in the
     * wrapper, so each row is converted only once.
     */
    private AlignmentSequence getAlignmentSequenceConvertingIfNecessary(int index) {
        AlignmentSequenceWrapper wrapper = alignmentSequenceWrappers.get(index);
        SequenceDocument internal = wrapper.getInternal();
        if(internal instanceof AlignmentSequence) {
            return (AlignmentSequence) internal;
        }
        DefaultSequenceDocument ungappedSequence = createSequenceCopy(SequenceExtractionUtilities.removeGaps(internal));
        AlignmentSequence alignmentSequence = createAlignmentSequence(ungappedSequence, internal.getCharSequence(), null, -1, false, 0);
        wrapper.setInternal(alignmentSequence);
        return alignmentSequence;
    }

    @Override
    public boolean canSetSequenceNames() {
        return true;
    }

    /**
     * Sets the raw name without the uniqueness step used by initializeFields.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setAlignmentOptions(String alignmentOptions) {
        this.alignmentOptions = alignmentOptions;
    }

    /**
     * Chooses the copy type from the original's interfaces: graph nucleotide, then plain
     * nucleotide, and amino acid for anything else. Each annotation is copied with the
     * SequenceAnnotation copy constructor, and for graphs the original itself is passed as the
     * graph source.
     */
    static DefaultSequenceDocument createSequenceCopy(SequenceDocument original) {
        String name = original.getName();
        String description = original.getDescription();
        Date creationDate = original.getCreationDate();
        CharSequence residues = original.getCharSequence();
        DefaultSequenceDocument result;
        if(original instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graphSequence = (NucleotideGraphSequenceDocument) original;
            result = new DefaultNucleotideGraphSequence(name, description, residues, creationDate, graphSequence);
        } else if(original instanceof NucleotideSequenceDocument) {
            result = new DefaultNucleotideSequence(name, description, residues, creationDate);
        } else {
            result = new DefaultAminoAcidSequence(name, description, residues, creationDate);
        }
        for (SequenceAnnotation annotation : original.getSequenceAnnotations()) {
            result.addSequenceAnnotation(new SequenceAnnotation(annotation));
        }
        return result;
    }

    /**
     * The range check is an assertion only, so without assertions enabled any value is stored; -1
     * means there is no contig reference.
     */
    public void setContigReferenceSequenceIndex(int referenceSequenceIndex) {
        if(referenceSequenceIndex >= getNumberOfSequences()) {
            assert false : "setContigReferenceSequenceIndex="+referenceSequenceIndex+" is not in the range [0,"+getNumberOfSequences()+")";
        }
        this.contigReferenceSequenceIndex = referenceSequenceIndex;
    }

    @Override
    public int getContigReferenceSequenceIndex() {
        return contigReferenceSequenceIndex;
    }

    @Override
    public boolean isQueryCentricAlignment() {
        return isQueryCentricAlignment;
    }
    public void setQueryCentricAlignment(boolean isQueryCentricAlignment) {
        this.isQueryCentricAlignment = isQueryCentricAlignment;
    }
}
