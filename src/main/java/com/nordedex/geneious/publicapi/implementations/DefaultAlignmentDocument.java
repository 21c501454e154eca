/*
 * Holds a multiple sequence alignment as a list of rows of equal gapped length, and builds, edits
 * and persists it. Each row is a plain sequence, an ImmutableSequence or an AlignmentSequence
 * wrapper that can carry a link back to the document it was copied from. Most constructors go
 * through populate, which copies the input sequences and inserts gaps to match the aligned
 * strings. When given references, populate first fetches the rows from the referenced documents
 * and may reverse complement them. For large contigs, the rows other than the reference can stay
 * on disk in alignmentDataOnDisk while the reference sits in memory at index 0; editing calls pull
 * them into memory first. toXML and loadFromXml persist everything, either inline as XML or as a
 * binary temporary file, and pairedReadManager is replaced on every change so it always matches
 * the row count and order.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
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
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.alignments.Alignment;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A default implementation of SequenceAlignmentDocument.  This class should generally be used whenever
 * you want to create a new alignment.
 */
public class DefaultAlignmentDocument extends SequenceAlignmentDocument implements PluginDocument, PluginDocument.SizeRequiredToLoadIntoMemoryProvider, XMLSerializableWithProgress, SequenceListSummary.Provider, SequenceTrack.Manager.Provider, XMLSerializable.OldVersionCompatible {

    /**
     * When true, toXML may write the rows to a binary temporary file instead of inline XML. It is
     * package-visible and mutable, so other code in the package can turn the binary path off.
     */
    static boolean useTempFileStorage = true;
    /**
     * Lower bound for the binary path, compared with a guess of 100 plus the length of each row.
     * For example, 500 rows of 100 columns guess 100,000, which is not below the bound, so those
     * rows go to a temporary file if every row is a standard type.
     */
    static int tempFileSizeThreshold = 100000;

    /**
     * These keys serve both as field codes in getFieldValue and getDisplayableFields and as
     * element names in toXML and loadFromXml, so changing them stops saved documents from reading
     * back.
     */
    public static final String KEY_ALIGNMENT_OPTIONS = "alignment_options";
    public static final String KEY_ALIGNMENT_SCORE = "alignment_score";
    public static final String KEY_MATCH_REGIONS = "match_regions";

    /**
     * sequenceList may either contain:<p/>
     *
     * 1. SequenceDocument or subclass of SequenceDocument<br/>
     * OR<br/>
     * 2. {@link ImmutableSequence} objects<br/>
     * OR<br/>
     * 3. {@link AlignmentSequence}
     */
    private ArrayList<SequenceDocument> sequenceList = new ArrayList<SequenceDocument>();

    /**
     * Set when getSequencesInImmutableList hands out an unmodifiable view of sequenceList. The
     * mutating paths call unshareSequences first, which swaps in a fresh copy so the view already
     * handed out does not change.
     */
    private boolean listShared = false;

    private Date creationDate;
    private String name;
    /**
     * Set by updateSequenceAt and persisted as a "modified" element. Once true, getScore returns
     * null, setScore throws, getName appends " (modified)" and the options and match-region fields
     * get a prefix.
     */
    private boolean modified = false;
    /**
     * May be null. It is written to XML only when it is non-null.
     */
    private Double score;
    /**
     * Marks the alignment as an assembly. It changes the description text and the
     * overrideDocumentType field, and it forces isFreeEndGapAlignment to true.
     */
    private boolean contig = false;
    private boolean freeEndGapAlignment = true;
    /**
     * Zero means the alignment is not circular. The value is only written to XML when it is above
     * zero.
     */
    private int circularLength = 0;
    private boolean queryCentric = false;
    /**
     * Boolean attributes are written with this text, and on reading any other value or a missing
     * attribute counts as false.
     */
    private static final String TRUE_STRING = Boolean.TRUE.toString();
    /**
     * -1 means there is no reference row. While alignmentDataOnDisk is set, the reference row (if
     * any) is the only entry in sequenceList and sits at index 0.
     */
    private int contigReferenceSequenceIndex = -1;
    /**
     * Every change assigns a new manager returned by the manager's own methods, so each add,
     * remove or reorder of rows must be matched here to keep the row counts equal.
     */
    private PairedReadManager pairedReadManager;
    private List<SequenceAnnotation> annotationsOnConsensus = new ArrayList<SequenceAnnotation>();
    /** Tracks of the alignment; null until first needed. */
    private SequenceTrack.Manager trackManager;
    /**
     * While this is non-null, sequenceList holds at most the contig reference row. getSequence and
     * getNumberOfSequences combine the two sources.
     */
    private SequenceListOnDisk.AlignmentData alignmentDataOnDisk; //contains all of the sequence data other than the contig reference sequence

    /**
     * Taken from the first sequence that is added or loaded. It selects the default name, the
     * SequenceType that is reported and how residues are cleaned when old XML is read.
     */
    private SequenceDocument.Alphabet alphabet;
    private String alignmentOptions;
    private String matchRegions;

    /**
     * Shared by all instances, so while one alignment's warning dialog is up, other alignments
     * print their warnings to the console without opening a dialog.
     */
    private static boolean showingWarning = false;
    /**
     * Limits each document to at most one warning dialog.
     */
    private boolean warningShown = false;

    /**
     * The element name for the URN children that the binary format adds to the root. Their order
     * must match the order in which readSequencesFromBinary uses them.
     */
    private String referencedUrnElementName = "referencedUrn";

       @Override
    public boolean isReferencedDocumentReversed(int index) {
        // Reads sequenceList directly, so the index refers to an in-memory row. Only
        // AlignmentSequence rows carry a reversed flag, and every other row reports false.
        SequenceDocument alignmentSequence = sequenceList.get(index);
        if(alignmentSequence instanceof AlignmentSequence) {
            return ((AlignmentSequence)alignmentSequence).isReferencedDocumentReversed();
        }
        return false;
    }

    public DefaultAlignmentDocument() {
        // Starts with no rows and no alphabet. The first addSequence sets the alphabet, and the
        // zero-row paired-read manager grows by one with each row added.
        creationDate = new Date(System.currentTimeMillis());
        pairedReadManager = new PairedReadManager(0);
        this.name = "";
    }

    /**
     * Package-private path used when loading. loadFromXml sets every field from the element,
     * including the creation date and name.
     */
    DefaultAlignmentDocument(Element xml, ProgressListener progress) throws XMLSerializationException {
        loadFromXml(xml, progress);
    }

    public DefaultAlignmentDocument(String name, SequenceDocument... sequenceDocuments) {
        // Delegates to the private copying constructor, which requires equal lengths and strips
        // gaps before populate puts them back.
        this(sequenceDocuments, null, null, name);
    }

    /**
     * @param sequenceDocuments These are copied, so the original is unmodified
     * @deprecated
     * Use either {@link #DefaultAlignmentDocument(String, com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument...)}
     * or {@link #DefaultAlignmentDocument(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument[], AnnotatedPluginDocument[], CharSequence[], String, Double, String)}
     */
    @Deprecated
    public DefaultAlignmentDocument(SequenceDocument[] sequenceDocuments, String alignmentOptions, Double score, String name) {
        // Rejected before sequenceDocuments[0] is read to choose the alphabet.
        if(sequenceDocuments.length == 0){
            throw new IllegalArgumentException("An alignment must contain at least 1 sequence");
        }
        // The name is made unique here, so it can differ from the name passed in.
        initialise(alignmentOptions, score, name, SequenceUtilities.getAlphabet(sequenceDocuments[0]));
        sequenceList.ensureCapacity(sequenceDocuments.length);
        for (SequenceDocument document : sequenceDocuments) {
            // pairedReadManager is still null during this loop, so addSequence does not grow it.
            // Each call copies the sequence and checks its length against row 0.
            addSequence(document);
        }
        // Created after the loop, sized for every row that was added.
        pairedReadManager = new PairedReadManager(sequenceDocuments.length);
    }

    public DefaultAlignmentDocument(SequenceDocument[] unalignedSequences, AnnotatedPluginDocument[] referencedDocuments, CharSequence[] results, String alignmentOptions, Double score, String name) {
        // A null array stays null, which sends populate down the reference-free path. Otherwise
        // each document is wrapped as a ReferencedSequence.
        this(unalignedSequences, referencedDocuments != null ? ReferencedSequence.forSequenceDocuments(referencedDocuments) : null, results, alignmentOptions, score, name, ProgressListener.EMPTY);
    }

    /**
     * Like {@link #DefaultAlignmentDocument(SequenceDocument[], AnnotatedPluginDocument[], CharSequence[], String, Double, String)},
     * with for each referenced document the index of the sequence in it when it is a sequence list (-1 when it is a
     * sequence).
     */
    public DefaultAlignmentDocument(SequenceDocument[] unalignedSequences, AnnotatedPluginDocument[] referencedDocuments, int[] indexesInReferencedDocuments, CharSequence[] results, String alignmentOptions, Double score, String name) {
        this(unalignedSequences, referencedSequences(referencedDocuments, indexesInReferencedDocuments), results, alignmentOptions, score, name, ProgressListener.EMPTY);
    }

    /**
     * One entry per document, null where the document is null.
     */
    private static List<ReferencedSequence> referencedSequences(AnnotatedPluginDocument[] documents, int[] indexesInDocuments) {
        // indexesInDocuments must have at least as many entries as documents, because it is read
        // at the same positions.
        if (documents == null) {
            return null;
        }
        List<ReferencedSequence> referencedSequences = new ArrayList<ReferencedSequence>(documents.length);
        for (int i = 0; i < documents.length; i++) {
            // A null document gives a null entry, and populate then falls back to the unaligned
            // sequence at that position.
            referencedSequences.add(documents[i] == null ? null : new ReferencedSequence(documents[i], indexesInDocuments[i]));
        }
        return referencedSequences;
    }

    public DefaultAlignmentDocument(SequenceDocument[] unalignedSequences, CharSequence[] results, String alignmentOptions, Double score, String name, ProgressListener progress) {
        this(unalignedSequences, null, results, alignmentOptions, score, name, progress);
    }

    /**
     * @param unalignedSequences Either this or the referenced document must be non-null.
     *                           These are copied into the object & made immutable, so the original is unmodified
     * @param referencedSequences the documents the sequences refer to, or null
     * @param results the aligned sequences, including gaps
     * @param name The name of the alignment, if null, one will be generated
     */
    public DefaultAlignmentDocument(SequenceDocument[] unalignedSequences, List<ReferencedSequence> referencedSequences, CharSequence[] results, String alignmentOptions, Double score, String name, ProgressListener progress)
    {
        populate(unalignedSequences, referencedSequences, results, alignmentOptions, score, name, progress);
    }

    public DefaultAlignmentDocument(AnnotatedPluginDocument[] referencedDocuments, CharSequence[] results, String alignmentOptions, Double score) {
        // No unaligned sequences are passed, so every row must come from a referenced document.
        // The null name gets a generated one such as "Nucleotide alignment".
        this(null, referencedDocuments, results, alignmentOptions, score, null);
    }

    /**
     * Note that this will copy the name exactly. It is intended to be used to convert other types of SequenceAlignmentDocument
     * to a DefaultAlignmentDocument. In most cases it is better to just build a DefaultAlignmentDocument.
     */
    public DefaultAlignmentDocument(SequenceAlignmentDocument alignmentDocument) {
        // getSequences returns the gapped rows. The private constructor takes each row's residues
        // as the aligned string and strips the gaps for the unaligned copy.
        this(alignmentDocument.getSequences().toArray(new SequenceDocument[0]), alignmentDocument.getReferencedSequences(), alignmentOptionsOf(alignmentDocument), scoreOf(alignmentDocument), alignmentDocument.getName());
        // initialise has made the name unique, so it is set again here to keep the source name
        // exactly.
        name = alignmentDocument.getName();
    }

    private static Double scoreOf(SequenceAlignmentDocument alignmentDocument) {
        Object score = alignmentDocument.getFieldValue(KEY_ALIGNMENT_SCORE);
        // Returns null when the field is absent or holds a value of another type, so the copy
        // simply has no score.
        return score instanceof Double ? (Double)score : null;
    }

    private static String alignmentOptionsOf(SequenceAlignmentDocument alignmentDocument) {
        Object alignmentOptions = alignmentDocument.getFieldValue(KEY_ALIGNMENT_OPTIONS);
        return alignmentOptions instanceof String ? (String)alignmentOptions : null;
    }

    /**
     * @param alignment The Alignment will not be modified
     * @return new alignment document
     */
    public static DefaultAlignmentDocument fromJeblAlignment(Alignment alignment) {
        // The jebl Alignment is only read. Sequences are rebuilt from their strings and taxon
        // names, which serve as both name and description.
        List<Sequence> sequences = alignment.getSequenceList();
        if(sequences.size() <= 1) {
            throw new IllegalArgumentException("The alignment must contain at least two sequences!");
        }
        // The type of the first sequence decides the type for every row, so a mixed alignment is
        // built entirely as nucleotide or entirely as protein.
        boolean isNucleotide = sequences.get(0).getSequenceType() == SequenceType.NUCLEOTIDE;
        SequenceDocument[] sequenceDocuments = new SequenceDocument[sequences.size()];
        CharSequence[] sequenceStrings = new CharSequence[sequences.size()];
        for (int i = 0; i < sequences.size(); i++) {
            Sequence sequence = sequences.get(i);
            if(isNucleotide) {
                // Only '-' is stripped to form the unaligned residues, while the full string with
                // gaps becomes the aligned result at that position.
                sequenceDocuments[i] = new DefaultNucleotideSequence(sequence.getTaxon().getName(), sequence.getTaxon().getName(), sequence.getString().replaceAll("-", ""), new Date());
            }else {
                sequenceDocuments[i] = new DefaultAminoAcidSequence(sequence.getTaxon().getName(), sequence.getTaxon().getName(), sequence.getString().replaceAll("-", ""), new Date());
            }
            sequenceStrings[i] = sequence.getString();
        }
        // The name counts the rows, for example "Alignment of 3 sequences". initialise then makes
        // it unique.
        return new DefaultAlignmentDocument(sequenceDocuments, sequenceStrings, null, null, "Alignment of "+sequences.size()+" sequences", ProgressListener.EMPTY);
    }

    private DefaultAlignmentDocument(SequenceDocument[] documents, List<ReferencedSequence> referencedSequences, String alignmentOptions, Double score, String name) {
        // Each input row's own residues, gaps included, become its aligned string, so the rows
        // must already be aligned to each other.
        SequenceDocument[] cleanedSequences = new SequenceDocument[documents.length];
        CharSequence[] results = new CharSequence[documents.length];
        for(int i = 0; i < documents.length; i++) {
            results[i] = documents[i].getCharSequence();
            // Each length is compared with the row before it. For example, lengths 10, 10 and 9
            // throw at the third row.
            if(i > 0 && results[i].length() != results[i-1].length()) {
                throw new IllegalArgumentException("sequences must be the same length");
            }
            // The unaligned copy has the gaps removed, and populate later puts them back to match
            // results.
            cleanedSequences[i] = AlignmentSequence.removeGaps(documents[i]);
        }
        populate(cleanedSequences, referencedSequences, results, alignmentOptions, score, name, ProgressListener.EMPTY);
    }

    static void populate(DefaultAlignmentDocument doc, SequenceDocument[] unalignedSequences, CharSequence[] results, String alignmentOptions, Double score, String name) {
        // Lets package code refill an existing document without references, using an empty
        // progress listener.
        doc.populate(unalignedSequences, null, results, alignmentOptions, score, name, ProgressListener.EMPTY);
    }

    private static SequenceDocument matchDocumentToSequence(SequenceDocument sequence, CharSequence alignmentString) {
        // Gaps are stripped first, so a sequence that already holds gaps is still accepted.
        sequence = SequenceExtractionUtilities.removeGaps(sequence, false);
        CharSequence gapless = SequenceUtilities.removeGaps(alignmentString);
        // The comparison ignores case. As an example, "A-AGT" strips to "AAGT", which matches the
        // sequence "aagt" as given.
        if(CharSequenceUtilities.equalsIgnoreCase(gapless, sequence.getCharSequence())) {
            return sequence;
        } else if(sequence instanceof NucleotideSequenceDocument && CharSequenceUtilities.equalsIgnoreCase(
                SequenceUtilities.reverseComplement(gapless), sequence.getCharSequence())) {
            return SequenceExtractionUtilities.reverseComplement(sequence);
        } else {
            // Both forms of the alignment string are printed to standard output before the
            // exception, so the mismatch can be seen in the console.
            System.out.println("gapped="+alignmentString);
            System.out.println("gapless="+gapless);
            System.out.println("seq    ="+sequence.getSequenceString());
            throw new IllegalArgumentException("Sequence "+sequence.getName()+" does not match the given alignment sequence string with gaps removed. Lengths=" + alignmentString.length() + '/' + gapless.length() +'/'+sequence.getSequenceLength()+" gapped="+alignmentString+" result="+gapless +" seq="+sequence.getSequenceString());
        }
    }

    /**
     * Populates with data.
     * @param referencedSequencesOrNull After copying, the alignment will refer to these sequences.
     *   Can be set to null if referenced sequences are not available.
     * @param unalignedSequences These are copied; the behavior is undefined if the sequences are modified subsequently
     * @param results These are used directly
     */
    /**
     * Fills a newly constructed alignment (used by subclasses that build their sequences after construction).
     */
    static void initialise(DefaultAlignmentDocument alignmentDocument, SequenceDocument[] sequences, CharSequence[] results, String options, Double score, String name) {
        // Same as the static populate above. It always uses an empty progress listener and no
        // references.
        alignmentDocument.populate(sequences, null, results, options, score, name, ProgressListener.EMPTY);
    }

    private void populate(SequenceDocument[] unalignedSequences, List<ReferencedSequence> referencedSequencesOrNull, CharSequence[] results, String alignmentOptions, Double score, String name, ProgressListener progress) {
        // Done before anything is written to sequenceList, so a view already handed out keeps its
        // old contents.
        unshareSequences();

        if(referencedSequencesOrNull != null) {
            // Make a defensive copy as we are about to start modifying it
            referencedSequencesOrNull = new ArrayList<ReferencedSequence>(referencedSequencesOrNull);
        }

        //if there are no document references then we can  fill the sequences in directly
       if(referencedSequencesOrNull == null && canAddAndRemoveSequences()) {
          // canAddAndRemoveSequences always returns true here, so a null reference list always
          // takes this branch. The alphabet comes from element 0, so unalignedSequences must be
          // non-null and non-empty.
          initialise(alignmentOptions, score, name, SequenceUtilities.getAlphabet(unalignedSequences[0]));
           int n = unalignedSequences.length;
           // There must be exactly one result string per unaligned sequence.
           if(results.length != n) {
               throw new IllegalArgumentException("sequences.length="+n+" but results.length="+results.length);
           }
           sequenceList.ensureCapacity(n);
           for(int i = 0; i < n; i++) {
               // On cancellation it returns at once, and only the rows added so far stay in the
               // list.
               if(progress.setProgress(i, n)) {
                   return;
               }
               SequenceDocument document = unalignedSequences[i];
               // A sequence that already equals its result, ignoring case, is added as it is.
               // Otherwise it is matched, possibly reverse complemented, and given gaps at the
               // columns of results[i].
               if(!CharSequenceUtilities.equalsIgnoreCase(document.getCharSequence(), results[i])) {
                   document = matchDocumentToSequence(unalignedSequences[i], results[i]);
                   document = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(document, results[i]);
               }
               // addSequence copies again and checks the length against row 0, which enforces that
               // all results line up.
               addSequence(document);
           }
           // Replaced regardless of what addSequence did, so the manager matches the n rows.
           pairedReadManager = new PairedReadManager(n);
           return;
       } else {  //otherwise we have to create the sequences from the references
           int n = results.length;
           if(n == 0) {
               throw new IllegalArgumentException("Document has no sequences");
           }
           // Rows built in this branch have no mate pairs.
           pairedReadManager = new PairedReadManager(n);
           DefaultSequenceDocument[] sequences = new DefaultSequenceDocument[n];
           // Records rows that had to be reverse complemented here to fit their result. The flag
           // is later passed to createAlignmentSequence as storedAsRevComp.
           boolean[] reversedNotInRef = new boolean[n];

           // Progress is split into three equal parts: fetching sequences, checking them against
           // the results, and wrapping them.
           CompositeProgressListener summingProgress = new CompositeProgressListener(progress, 3);
           for(int i = 0; i < n; i++) {
               if(summingProgress.setProgress(i, n)) {
                   return;
               }
               if(referencedSequencesOrNull != null && referencedSequencesOrNull.get(i) != null) {
                   ReferencedSequence referencedSequence = referencedSequencesOrNull.get(i);
                   PluginDocument referencedDocument = referencedSequence.getReferencedDocument().getDocumentOrNull();
                   // For a sequence list, the type of the unaligned sequence picks the amino-acid
                   // or nucleotide list, and the stored index selects one entry from it.
                   if (DocumentType.isSequenceList(referencedDocument)) {
                       SequenceListDocument slDoc = (SequenceListDocument)referencedDocument;
                       // Sequence lists need the unaligned sequence, both to pick the list by type
                       // and as a fallback.
                       if (unalignedSequences == null || unalignedSequences[i] == null) {
                           throw new IllegalArgumentException("When referencing SequenceListDocuments, you must supply the aligned sequences too");
                       }
                       List<? extends SequenceDocument> referencedSequences;
                       if (unalignedSequences[i] instanceof AminoAcidSequenceDocument) {
                           referencedSequences = slDoc.getAminoAcidSequences();
                       } else {
                           referencedSequences = slDoc.getNucleotideSequences();
                       }
                       int referencedSequenceIndex = referencedSequence.getIndexInSequenceListDocument();
                       // An index outside the list leaves sequences[i] null, so the copy of the
                       // unaligned sequence is used.
                       if (referencedSequenceIndex >= 0 && referencedSequenceIndex < referencedSequences.size()) {
                           sequences[i] = SequenceUtilities.createSequenceCopyEditable(referencedSequences.get(referencedSequenceIndex));
                       }
                   }
                   else if(DocumentType.isSequence(referencedDocument)) {
                       sequences[i] = SequenceUtilities.createSequenceCopyEditable((SequenceDocument)referencedDocument);
                   }
               }
               // Reached when there is no reference, the reference is not loaded or the reference
               // is of another type. The unaligned sequence must then exist.
               if(sequences[i] == null) {
                   if(unalignedSequences == null || unalignedSequences[i] == null) {
                       throw new IllegalArgumentException("Sequence index "+i+" must either have a non-null entry in referencedDocuments or unalignedSequences");
                   }
                   sequences[i] = SequenceUtilities.createSequenceCopyEditable(unalignedSequences[i]);
                   // Any '-' in the copy is stripped so that only residues are left to match
                   // against the gapless result.
                   if(sequences[i].getSequenceString().indexOf('-') >= 0) {
                       sequences[i] = AlignmentSequence.removeGaps(sequences[i]);
                   }
               }
           }
           // Run only after all rows exist, because the alphabet comes from the first fetched row.
           initialise(alignmentOptions, score, name, SequenceUtilities.getAlphabet(sequences[0]));

           //check all results are the same length
           int columns = results[0].length();
           // Every result must have as many columns as the first one.
           for(CharSequence result : results) {
               if(result.length() != columns) {
                   throw new IllegalArgumentException("alignment results should all be the same length, but got "+results[0]+", "+result);
               }
           }
           summingProgress.beginNextSubtask();

           //adjust sequences to include gaps
           for(int i = 0; i < results.length; i++) {
               if(summingProgress.setProgress(i, results.length)) {
                   return;
               }
               CharSequence result = results[i];
               CharSequence gapless = SequenceUtilities.removeGaps(result);
               reversedNotInRef[i] = false;
               // Only for nucleotides. If the gapless result does not match the row but matches
               // its reverse complement, the row is flipped. For example, result "GG-T" strips to
               // "GGT" and the row "ACC" reverse complements to "GGT", so the row is flipped and
               // its flag set.
               if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && !CharSequenceUtilities.equalsIgnoreCase(gapless, sequences[i].getCharSequence())
                                  && CharSequenceUtilities.equalsIgnoreCase(gapless, SequenceUtilities.reverseComplement(sequences[i].getCharSequence()))) {
                   sequences[i] = SequenceExtractionUtilities.reverseComplement(sequences[i]);
                   reversedNotInRef[i] = true;
               }
               // A row that still does not match is rebuilt from the result's own residues. It
               // keeps only the name, description, type and date, so its annotations and
               // chromatogram data are lost.
               if(!CharSequenceUtilities.equalsIgnoreCase(gapless, sequences[i].getCharSequence())) {
                   System.out.println("alignment ="+result);
                   System.out.println("sequence ="+sequences[i].getSequenceString());
                   System.out.println("alignmentWithoutGaps ="+gapless);
                   // The assertion fires only when assertions are enabled. Otherwise a warning is
                   // printed and shown once in a dialog.
                   assert false : "original sequence and the alignment with the gaps removed are not identical";
                   addWarning("The original sequence has been modified while building the alignment.\nAny annotation and chromatogram information will not be included in the alignment just built.\n\nIf you have not modified the original sequence while this alignment was being built, then please\nreport this as a bug to bugs@software.example and attach the sequences/alignments\nyou were trying to align together with what alignment settings you used.", false);
                   DefaultSequenceDocument o = sequences[i];
                   //We get here if the user has edited a sequence.  Lets ditch any gaps they have added.
                   sequences[i] = SequenceUtilities.createSequenceDocument(SequenceUtilities.getSequenceType(o), o.getName(), o.getDescription(), SequenceUtilities.removeGaps(result), o.getCreationDate());
                   // The rebuilt row is in its original orientation, so the reverse flag is
                   // cleared.
                   reversedNotInRef[i] = false;

                   //The rebuilt sequence no longer matches the referenced document, so drop the reference.
                   if(referencedSequencesOrNull != null) {
                       referencedSequencesOrNull.set(i, null);
                   }
               }
           }
           
           //now we can create the alignment sequences
           summingProgress.beginNextSubtask();
           // Third pass, which wraps every row with its reference data and adds it to the list.
           for (int i = 0; i < n; i++) {
               URN urnToStore = null;
               if(summingProgress.setProgress(i, n)) {
                   return;
               }
               int referencedDocumentRevisionNumber = -1;
               int indexInSequenceListDocument = -1;
               if(referencedSequencesOrNull != null && referencedSequencesOrNull.get(i) != null) {
                   ReferencedSequence referencedSequence = referencedSequencesOrNull.get(i);
                   AnnotatedPluginDocument referencedDocument = referencedSequence.getReferencedDocument();
                   // The URN and revision tie the row to its source. The sequence-list index is
                   // set only when the source is a sequence list, and stays -1 otherwise.
                   urnToStore = referencedDocument.getURN();
                   referencedDocumentRevisionNumber = referencedDocument.getRevisionNumber();

                   if (DocumentType.isSequenceList(referencedDocument)) {
                       indexInSequenceListDocument = referencedSequence.getIndexInSequenceListDocument();
                   }
               }
               // Inserts the gaps of results[i] into the row and wraps it in the AlignmentSequence
               // subclass that matches its type.
               AlignmentSequence alignmentSequence = createAlignmentSequence(sequences[i], results[i], urnToStore, referencedDocumentRevisionNumber, reversedNotInRef[i], indexInSequenceListDocument);
               sequenceList.add(alignmentSequence);
           }
       }
    }

    /**
     * Resets the creation date to now. A given name is made unique, and a null name becomes a
     * unique "Nucleotide alignment" or "Protein alignment" depending on the alphabet.
     */
    private void initialise(String alignmentOptions, Double score, String name, SequenceDocument.Alphabet alphabet) {
        this.alphabet = alphabet;
        creationDate = new Date(System.currentTimeMillis());
        if(name == null) {
            setDefaultName(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE);
        } else {
            this.name = DocumentUtilities.getUniqueNameForDocument(name);
        }
        this.alignmentOptions = alignmentOptions;
        this.score = score;
    }

    /**
     * Adds the alignment results to the given unaligned sequence so that it now matches the alignment string.
     *
     * @param unalignedSequence - this sequence should match the alignment string apart from gaps
     * @param alignmentString - this sequence should match the unaligned sequence apart from gaps
     * @param referencedDocumentRevisionNumber - the revision number of the document referenced, if you can not get this from the document, set this to -1
     * @param storedAsRevComp - true if the unaligned sequences was reverse complemented in order to create this alignment
     * @param sequenceIndexInReferencedSequenceListDocument - if the sequence index in referencedDocument is a SequenceListDocument and this alignment sequence was derived from one of those sequences, this should be the index in the referencedDocument. Otherwise this should be -1.
     * @return the new sequence fixed for the alignment
     */
    static AlignmentSequence createAlignmentSequence(DefaultSequenceDocument unalignedSequence, CharSequence alignmentString, URN referencedDocumentURN, int referencedDocumentRevisionNumber, boolean storedAsRevComp, int sequenceIndexInReferencedSequenceListDocument) {
        try {
            // Passes false for loadFullDocumentOrThrow, so the referenced document is fetched with
            // getDocumentOrNull.
            return createAlignmentSequence(unalignedSequence, alignmentString, referencedDocumentURN, referencedDocumentRevisionNumber,
                    storedAsRevComp, sequenceIndexInReferencedSequenceListDocument, false);
        }
        catch(XMLSerializationException e) {
            // The checked exception is rethrown unchecked, so callers do not have to declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the alignment results to the given unaligned sequence so that it now matches the alignment string.
     *
     * @param unalignedSequence - this sequence should match the alignment string apart from gaps
     * @param alignmentString - this sequence should match the unaligned sequence apart from gaps
     * @param referencedDocumentRevisionNumber - the revision number of the document referenced, if you can not get this from the document, set this to -1
     * @param storedAsRevComp - true if the unaligned sequences was reverse complemented in order to create this alignment
     * @param sequenceIndexInReferencedSequenceListDocument - if the sequence index in referencedDocument is a SequenceListDocument and
     * this alignment sequence was derived from one of those sequences, this should be the index in the referencedDocument. Otherwise this should be -1.
     * @param loadFullDocumentOrThrow if true, the referenced document is fully loaded, and an exception is thrown if that fails. If false the normal
     * getDocumentOrNull() method will be used.
     * @return the new sequence fixed for the alignment
     * @throws XMLSerializationException if there was a problem loading the referenced document when loadFullDocumentOrThrow is true
     */
    static AlignmentSequence createAlignmentSequence(DefaultSequenceDocument unalignedSequence, CharSequence alignmentString,
                                               URN referencedDocumentURN, int referencedDocumentRevisionNumber, boolean storedAsRevComp,
                                               int sequenceIndexInReferencedSequenceListDocument, boolean loadFullDocumentOrThrow) throws XMLSerializationException {
        if(referencedDocumentRevisionNumber < 0) {
            //without a revision number, take the chromatogram data from the referenced graph sequence if its length matches
            AnnotatedPluginDocument referencedDocument = referencedDocumentURN == null ? null : DocumentUtilities.getDocumentByURN(referencedDocumentURN);
            // When loadFullDocumentOrThrow is set, the document is fully loaded and any failure
            // propagates as XMLSerializationException. Otherwise an unloaded document yields null
            // and is skipped.
            PluginDocument  referencedPluginDocument = referencedDocument == null ? null : loadFullDocumentOrThrow ? referencedDocument.getDocumentOrThrow(false, ProgressListener.EMPTY, XMLSerializationException.class) : referencedDocument.getDocumentOrNull();
            if(referencedPluginDocument instanceof NucleotideGraphSequenceDocument) {
                NucleotideGraphSequenceDocument graphSequenceDocument = (NucleotideGraphSequenceDocument)referencedPluginDocument;
                SequenceCharSequence charSequence = unalignedSequence.getCharSequence();
                SequenceCharSequence referenceCharSequence = graphSequenceDocument.getCharSequence();
                // If the lengths differ, the graph data cannot line up with the residues, and the
                // row keeps its own data.
                if(charSequence.length() == referenceCharSequence.length()) {
                    // The graph document is reverse complemented to match the stored sequence when
                    // AlignmentSequence.isReversedMatch reports they differ in orientation.
                    if(AlignmentSequence.isReversedMatch(charSequence, referenceCharSequence)) {
                        graphSequenceDocument = (NucleotideGraphSequenceDocument)SequenceExtractionUtilities.reverseComplement(graphSequenceDocument);
                    }
                    // The copy takes its chromatogram and annotations from the referenced document
                    // but keeps the row's own residues, which are set on the next line.
                    unalignedSequence = SequenceUtilities.createSequenceCopyEditable(graphSequenceDocument);
                    unalignedSequence.setSequenceAndAnnotations(charSequence, unalignedSequence.getSequenceAnnotations());
                }
            }
        }

        // This is the step that inserts the gaps of alignmentString into the row.
        unalignedSequence = (DefaultSequenceDocument)SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(unalignedSequence, alignmentString);
        return wrapAlignmentSequence(unalignedSequence, referencedDocumentURN, referencedDocumentRevisionNumber, storedAsRevComp, sequenceIndexInReferencedSequenceListDocument);
    }

    static AlignmentSequence wrapAlignmentSequence(DefaultSequenceDocument unalignedSequence, URN referencedDocumentURN,
                                                   int referencedDocumentRevisionNumber, boolean storedAsRevComp, int sequenceIndexInReferencedSequenceListDocument) {
        // The runtime type picks the wrapper, with amino acid checked first and then graph.
        // Anything else is cast to DefaultNucleotideSequence.
        if(unalignedSequence instanceof DefaultAminoAcidSequence) {
            return new AminoAcidAlignmentSequence((DefaultAminoAcidSequence)unalignedSequence, referencedDocumentURN, referencedDocumentRevisionNumber, storedAsRevComp, sequenceIndexInReferencedSequenceListDocument);
        } else if(unalignedSequence instanceof DefaultNucleotideGraphSequence) {
            return new NucleotideGraphAlignmentSequence((DefaultNucleotideGraphSequence)unalignedSequence, referencedDocumentURN, referencedDocumentRevisionNumber, storedAsRevComp, sequenceIndexInReferencedSequenceListDocument);
        }
        return new NucleotideAlignmentSequence((DefaultNucleotideSequence)unalignedSequence, referencedDocumentURN, referencedDocumentRevisionNumber, storedAsRevComp, sequenceIndexInReferencedSequenceListDocument);
    }

    private void setDefaultName(boolean isNucleotide) {
        // The prefix follows the alphabet, and DocumentUtilities makes the resulting name unique.
        name = DocumentUtilities.getUniqueNameForDocument((isNucleotide ? "Nucleotide " : "Protein ") + "alignment");
    }

    private static void addTextElement(Element root, String name, String value) {
        Element element = new Element(name);
        element.setText(value);
        root.addContent(element);
    }

    public Element toXML() {
        // Serializes with an empty progress listener, so the call cannot be cancelled.
        return toXML(ProgressListener.EMPTY);
    }

    public Element toXML(ProgressListener progress) {
        // The XML holds, in order, the header values, the on-disk data, the rows (binary or
        // inline), the consensus annotations and the tracks. It returns null if the progress
        // listener cancels.
        Element root = new Element("DefaultAlignmentDocument");
        // The date is stored as milliseconds, and loadFromXml parses it back with Long.parseLong.
        addTextElement(root, "date", creationDate.getTime()+"");
        addTextElement(root, "alphabet", alphabet.name());
        addTextElement(root, "name", name);
        if(modified) {
            addTextElement(root, "modified", "true");
        }
        assert contigReferenceSequenceIndex < getNumberOfSequences();
        if(contigReferenceSequenceIndex != -1) {
            // Written only when a reference row exists. A missing attribute reads back as -1.
            root.setAttribute("contigReferenceSequenceIndex", contigReferenceSequenceIndex+"");
        }
        if(alignmentOptions != null) {
            addTextElement(root, KEY_ALIGNMENT_OPTIONS, alignmentOptions);
        }
        if(matchRegions != null) {
            addTextElement(root, KEY_MATCH_REGIONS, matchRegions);
        }
        if(contig) {
            root.setAttribute("is_contig", TRUE_STRING);
        }
        if(queryCentric) {
            root.setAttribute("query_centric", TRUE_STRING);
        }
        // Stored inverted, so the default of free end gaps writes nothing.
        if(!freeEndGapAlignment) {
            root.setAttribute("no_free_end_gaps", TRUE_STRING);
        }
        if(circularLength > 0) {
            root.setAttribute("circular_length", Integer.toString(circularLength));
        }
        if(score != null) {
            addTextElement(root, KEY_ALIGNMENT_SCORE, score+"");
        }
        int n = sequenceList.size();
        // Each row gets one subtask of the progress.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, n);
        boolean useTempFile = false;
        if(alignmentDataOnDisk != null) {
            // Refuses to save when row 0 and the on-disk rows have different column counts, and it
            // does so before any rows are written.
            if(sequenceList != null && sequenceList.size() > 0 && sequenceList.get(0).getSequenceLength() != alignmentDataOnDisk.getSequences().getSummary().getAlignmentNumberOfColumns()) {
                throw new IllegalStateException("Can't save alignment where reference sequence length doesn't match read lengths");
            }
            root.addContent(alignmentDataOnDisk.toXML("nonReferenceSequenceDataOnDisk"));
        }

        // Each row adds 100 plus its length to the guess. For example, 1,000 rows of 150 columns
        // guess 250,000, which is above the bound, so the binary path is used unless some row is
        // not a standard type.
        if(useTempFileStorage) {
            long sizeGuess = 0;
            useTempFile = true;
            for(int i = 0; i < n; i++) {
                SequenceDocument sequence = sequenceList.get(i);
                sizeGuess += (100 + sequence.getSequenceLength());
                // Any row that is not a standard type forces inline XML, because writeBinary has
                // type tags only for the standard classes.
                if(!isStandardSequence(sequence)) {
                    useTempFile = false;
                }
            }
            if(sizeGuess < tempFileSizeThreshold) {
                useTempFile = false;
            }
        }
        if(useTempFile) {
            root = writeBinary(root, n, compositeProgress);
        } else {
            root = writeSequencesToXml(root, n, compositeProgress);
        }
        // Both writers return null when cancelled, and this check turns that into a null result
        // for the whole document.
        if(compositeProgress.isCanceled()) {
            return null;
        }
        if(!annotationsOnConsensus.isEmpty()) {
            Element annotationsOnConsensusElement = new Element("annotationsOnConsensus");
            for (SequenceAnnotation annotation : annotationsOnConsensus) {
                annotationsOnConsensusElement.addContent(annotation.toXML());
            }
            root.addContent(annotationsOnConsensusElement);
        }
        // A track manager with no tracks is not written, so it reads back as null.
        if(trackManager != null && !trackManager.getTracks().isEmpty()) {
            root.addContent(trackManager.toXML().setName("tracks"));
        }
        return root;
    }

    /**
     * Writes the sequences to a temporary binary file whose path is stored in the "xmlFileData" attribute of root.
     */
    private Element writeBinary(Element root, int n, CompositeProgressListener progress) {
        // Stream layout: an identification integer, version 2, the row count, then a type byte and
        // the data for each row. When no on-disk data exists, a paired-read flag follows. The file
        // path is stored on root as xmlFileData.
        try {
            File file = FileUtilities.createTempFile("DefaultAlignmentDocument", ".dat", true);
            FileOutputStream fos = new FileOutputStream(file);
            GeneiousObjectOutputStream oos = new GeneiousObjectOutputStream(new BufferedOutputStream(fos), 100);
            // readSequencesFromBinary rejects a file that does not start with this integer.
            // Version 2 means the paired-read flag is present.
            oos.writeInt(7235619);
            oos.writeInt(2);        //version number
            oos.writeInt(n);
            for(int i = 0; i < n; i++) {
                progress.beginSubtask();
                if(progress.isCanceled()) {
                    return null;
                }
                SequenceDocument sequenceDocument = sequenceList.get(i);
                if(sequenceDocument instanceof AlignmentSequence) {
                    AlignmentSequence alignmentSequence = (AlignmentSequence)sequenceDocument;
                    // The byte tag tells the reader which class to read: 0 for AlignmentSequence,
                    // 1 for DefaultSequenceDocument and 2 for ImmutableSequence. These values must
                    // match readSequencesFromBinary.
                    oos.writeByte(0);
                    alignmentSequence.writeObject(oos, progress);
                    URN referencedDocumentUrn = alignmentSequence.getReferencedDocumentUrn();
                    if(referencedDocumentUrn != null) {
                        // URNs are added to root in row order: the row's own URN first, if any,
                        // then the URNs held by its stored sequence. The reader gives them back in
                        // the same order by position.
                        root.addContent(referencedDocumentUrn.toXML(referencedUrnElementName));
                    }
                    DefaultSequenceDocument sequenceStoredInAlignmentDocument = alignmentSequence.getSequenceStoredInAlignmentDocument();
                    addReferencedDocumentUrns(root, sequenceStoredInAlignmentDocument);
                } else if(sequenceDocument instanceof ImmutableSequence) {
                    oos.writeByte(2);
                    ((ImmutableSequence)sequenceDocument).writeObject(oos, progress);
                } else {
                    oos.writeByte(1);
                    // Only standard rows reach the binary path, so any row that is neither wrapper
                    // nor immutable is a DefaultSequenceDocument.
                    DefaultSequenceDocument defaultSequenceDocument = (DefaultSequenceDocument)sequenceDocument;
                    defaultSequenceDocument.writeObject(oos, progress);
                    addReferencedDocumentUrns(root, defaultSequenceDocument);
                }
            }

            if(alignmentDataOnDisk == null) {
                // The boolean tells the reader whether the paired reads follow in the stream or
                // are in the "pairedReadManager" XML element.
                if(pairedReadManager.hasNoDataFile()) {
                    oos.writeBoolean(true);
                    pairedReadManager.toOutputStream(oos);
                } else {
                    oos.writeBoolean(false);
                    root.addContent(pairedReadManager.toXml("pairedReadManager"));
                }
            }

            // The stream is closed before the path is recorded, so the file is complete once root
            // refers to it.
            oos.close();
            root.setAttribute("xmlFileData", file.toString());

            return root;
        } catch (IOException e) {
            // An I/O failure while cancelled gives null rather than an exception.
            if(progress.isCanceled()) {
                return null;
            }
            throw new RuntimeException(e);
        }
    }

    private Element writeSequencesToXml(Element root, int n, CompositeProgressListener progress) {
        // AlignmentSequence rows become "sequence" elements holding the gapped stored sequence, an
        // optional URN, a reversed flag and reference fields. Every other row is serialized whole
        // as a "seq" element.
        Element sequences = new Element("sequences");
        for(int i = 0; i < n; i++) {
            progress.beginSubtask();
            if(progress.isCanceled()) {
                return null;
            }
            SequenceDocument sequenceDocument = sequenceList.get(i);
            if(sequenceDocument instanceof AlignmentSequence) {
                AlignmentSequence alignmentSequence = (AlignmentSequence)sequenceDocument;
                Element sequenceElement = new Element("sequence");
                if(isReferencedDocumentReversed(i)) {
                    addTextElement(sequenceElement, "reversed", "true");
                }
                sequenceElement.addContent(
                        XMLSerializer.classToXML("gappedSequence", alignmentSequence.getSequenceStoredInAlignmentDocument()));
                URN referencedDocumentUrn = alignmentSequence.getReferencedDocumentUrn();
                if(referencedDocumentUrn != null) {
                    sequenceElement.addContent(referencedDocumentUrn.toXML("URN"));
                }
                alignmentSequence.addReferenceFields(sequenceElement);
                sequences.addContent(sequenceElement);
            } else {
                Element n1 = XMLSerializer.classToXML("seq", sequenceDocument);
                sequences.addContent(n1);
            }
        }
        root.addContent(sequences);

        // The inline format names this element "pairedReads", while the binary path uses
        // "pairedReadManager".
        if(alignmentDataOnDisk == null) {
            root.addContent(pairedReadManager.toXml("pairedReads"));
        }
        return root;
    }

    private static boolean isStandardSequence(SequenceDocument sequenceDocument) {
        // These are exactly the rows writeBinary can tag. A DefaultSequenceDocument qualifies only
        // when isStandardImplementation is true.
        if(sequenceDocument instanceof DefaultSequenceDocument) {
            DefaultSequenceDocument defaultSequenceDocument = (DefaultSequenceDocument)sequenceDocument;
            if(defaultSequenceDocument.isStandardImplementation()) {
                return true;
            }
        }
        if(sequenceDocument instanceof ImmutableSequence) {
            return true;
        }
        if(sequenceDocument instanceof AlignmentSequence) {
            return true;
        }
        return false;
    }

    private void addWarning(final String message, final boolean loadProblem) {
        // Always printed. At most one dialog per document is queued to the event thread, and only
        // when no dialog from this class is already showing.
        System.out.println(message);
        if(!warningShown && !showingWarning) {
            warningShown = true;
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    String message2 = message;
                    if(loadProblem) {
                        // Load problems get a leading explanation added to the message.
                        message2 = "A problem was encountered loading an alignment.\n"+ "This should only have happened when loading an invalid document created with old versions of Geneious.\n\n" + message;
                    }
                    // Raised around the dialog call so that warnings from other documents only
                    // print meanwhile.
                    showingWarning = true;
                    Dialogs.showMessageDialog(message2, "Warning", null, Dialogs.DialogIcon.WARNING);
                    showingWarning = false;
                }
            });
        }
    }

    public void fromXML(Element root) throws XMLSerializationException {
        loadFromXml(root, ProgressListener.EMPTY);
    }

    void loadFromXml(Element root, ProgressListener progress) throws XMLSerializationException {
        // Documents without an alphabet element are read as nucleotide.
        String alphabetString = root.getChildText("alphabet");
        if(alphabetString != null) {
            alphabet = SequenceDocument.Alphabet.valueOf(alphabetString);
        } else {
            alphabet = SequenceDocument.Alphabet.NUCLEOTIDE;
        }
        unshareSequences();
        // Clears the list so that loading into an existing object does not keep old rows.
        sequenceList.clear();
        String dateString = root.getChildText("date");
        // Defaults to now, and is replaced below if the stored milliseconds parse. Text that does
        // not parse leaves the time at now.
        creationDate = new Date(System.currentTimeMillis());
        String nameString = root.getChildText("name");
        if(nameString != null) {
            name = nameString;
        } else {
            name = "";
        }

        // Only the presence of the element matters, not its text.
        modified = root.getChild("modified") != null;

        String referenceSequenceIndexString = root.getAttributeValue("contigReferenceSequenceIndex");
        if(referenceSequenceIndexString != null) {
            contigReferenceSequenceIndex = Integer.parseInt(referenceSequenceIndexString);
        } else {
            contigReferenceSequenceIndex = -1;
        }

        String contigString = root.getAttributeValue("is_contig");
        contig = TRUE_STRING.equals(contigString);

        String queryCentricString = root.getAttributeValue("query_centric");
        queryCentric = TRUE_STRING.equals(queryCentricString);

        String noFreeEndGapString = root.getAttributeValue("no_free_end_gaps");
        freeEndGapAlignment = !TRUE_STRING.equals(noFreeEndGapString);

        String circularLengthString = root.getAttributeValue("circular_length");
        circularLength = circularLengthString == null ? 0 : Integer.parseInt(circularLengthString);

        alignmentOptions = root.getChildText(KEY_ALIGNMENT_OPTIONS);
        matchRegions = root.getChildText(KEY_MATCH_REGIONS);

        String scoreString = root.getChildText(KEY_ALIGNMENT_SCORE);
        // When there is no score element, the field keeps its current value, which is null on a
        // new object.
        if(scoreString != null) {
            score = Double.parseDouble(scoreString);
        }
        if(dateString != null) {
            try {
                long time = Long.parseLong(dateString);
                creationDate = new Date(time);
            } catch(NumberFormatException ignore) {

            }
        }
        Element pairedReadLayout = root.getChild("linkNoPairsLayout");
        // Documents that hold this layout element are rejected outright.
        if (pairedReadLayout != null)
            throw new XMLSerializationException("This alignment was created using a no longer supported early 5.4 development format. " +
                    "Sorry, you'll need to recreate your document");

        Element nonContigReferenceSequences = root.getChild("nonReferenceSequenceDataOnDisk");
        // Read before the rows, because both row readers skip the paired reads when on-disk data
        // exists.
        if(nonContigReferenceSequences != null) {
            alignmentDataOnDisk = new SequenceListOnDisk.AlignmentData(nonContigReferenceSequences);
        }
        String xmlFileData = root.getAttributeValue("xmlFileData");
        // The xmlFileData attribute selects the binary reader, and its absence selects the inline
        // one.
        if(xmlFileData != null) {
            readSequencesFromBinary(root, xmlFileData, progress);
        } else {
            readSequencesFromXml(root, progress);
        }

        Element annotationsOnConsensusElement = root.getChild("annotationsOnConsensus");
        annotationsOnConsensus = new ArrayList<SequenceAnnotation>();
        if(annotationsOnConsensusElement != null) {
            for (Element annotationElement : (List<Element>) annotationsOnConsensusElement.getChildren()) {
                annotationsOnConsensus.add(new SequenceAnnotation(annotationElement));
            }
        }
        Element tracksElement = root.getChild("tracks");
        trackManager = tracksElement != null ? new SequenceTrack.Manager(this, tracksElement) : null;
        if(alignmentDataOnDisk != null) {
            // The row readers left the paired reads alone in this case, so the manager comes from
            // the on-disk data.
            pairedReadManager = alignmentDataOnDisk.getPairedReadManager();
            // With the reference at row 0, the on-disk paired-read manager is shifted by withExtraSequence to
            // allow for that extra leading row.
            if(getContigReferenceSequenceIndex() == 0) {
                pairedReadManager = pairedReadManager.withExtraSequence();
            }
        }
    }

    static void checkMemoryAvailable(long known) throws XMLSerializationException {
        // Throws when SystemUtilities reports less available memory than 50 plus the given amount.
        if(SystemUtilities.isAvailableMemoryLessThan(50 + known)) {
            throw new XMLSerializationException("Not enough free memory to load document. Try increasing available memory in the preferences general tab.");
        }
    }

    private void readSequencesFromBinary(Element root, String filename, ProgressListener progress) throws XMLSerializationException {
        unshareSequences();
        // The URN elements are read before the stream, because the rows in the stream are matched
        // to them by position.
        List<URN> referencedDocumentUrns = readReferencedDocumentUrns(root);
        File file = new File(filename);
        try {
            GeneiousObjectInputStream ois = new GeneiousObjectInputStream(new BufferedInputStream(new ProgressInputStream(progress, file)));
            int magicNumber = ois.readInt();
            // A file that does not start with the identification integer written by writeBinary is
            // rejected.
            if(magicNumber != 7235619) {
                throw new RuntimeException("Unexpected data reading from "+filename);
            }
            int version = ois.readInt();
            // Files written by a newer version than 2 are not read.
            if(version > 2) {
                throw new RuntimeException("Core Geneious should have prevented accesss to future format document version "+version);
            }
            int n = ois.readInt();
            sequenceList.ensureCapacity(n);
            int urnIndex = 0;
            for(int i = 0; i < n; i++) {
                // Memory is checked every 1,024 rows, at i = 0, 1024, 2048 and so on, to keep the
                // check cheap.
                if((i & 1023) == 0) {
                    checkMemoryAvailable(0);
                }
                byte type = ois.readByte();
                SequenceDocument sequenceDocument;
                if(type == 0) {
                    AlignmentSequence alignmentSequence = AlignmentSequence.readObject(ois);
                    // The URN read from the stream is replaced by the next one in the XML list,
                    // but only when the stream had one, which mirrors the write order.
                    if(alignmentSequence.getReferencedDocumentUrn() != null) {
                        alignmentSequence.setReferencedDocumentUrn(referencedDocumentUrns.get(urnIndex++));
                    }
                    DefaultSequenceDocument sequenceStoredInAlignmentDocument = alignmentSequence.getSequenceStoredInAlignmentDocument();
                    if(sequenceStoredInAlignmentDocument != null) {
                        urnIndex = assignReferencedUrns(referencedDocumentUrns, urnIndex, sequenceStoredInAlignmentDocument);
                    }
                    sequenceDocument = alignmentSequence;
                } else if(type == 1) {
                    DefaultSequenceDocument defaultSequenceDocument = DefaultSequenceDocument.readObject(ois);
                    urnIndex = assignReferencedUrns(referencedDocumentUrns, urnIndex, defaultSequenceDocument);
                    sequenceDocument = defaultSequenceDocument;
                } else if(type == 2) {
                    sequenceDocument = (SequenceDocument)ImmutableSequence.readObject(ois);
                } else {
                    throw new RuntimeException("Unexpected sequence type "+type+" reading from "+filename);
                }
                sequenceList.add(sequenceDocument);
            }
            // Every URN in the XML should have been used by the time the last row is read.
            assert urnIndex == referencedDocumentUrns.size();
            if(alignmentDataOnDisk == null) {
                // Version 2 reads a flag that says where the paired reads are. Version 1 always
                // has them in the stream. Older files get a manager with no pairs for n rows.
                if(version >= 2) {
                    boolean hasReadPairsLayout = ois.readBoolean();
                    if(hasReadPairsLayout) {
                        pairedReadManager = new PairedReadManager(ois);
                    } else {
                        pairedReadManager = new PairedReadManager(root.getChild("pairedReadManager"));
                    }
                } else  if(version == 1) {
                    pairedReadManager = new PairedReadManager(ois);
                } else {
                    pairedReadManager = new PairedReadManager(n);
                }
            }
        } catch (IOException e) {
            throw new XMLSerializationException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void readSequencesFromXml(Element root, ProgressListener progress) throws XMLSerializationException {
        unshareSequences();
        Element sequencesElement = root.getChild("sequences");
        List<Element> sequenceElements = sequencesElement.getChildren();
        // Protein uses the amino-acid residue rules, and every other alphabet uses the nucleotide
        // rules.
        SequenceType sequenceType = alphabet == SequenceDocument.Alphabet.PROTEIN ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
        // Track the longest sequence so that shorter ones can be padded with gaps
        int maxLength = -1;
        List<CharSequence> sequencesWithInvalidIUPACCharactersRemoved = new ArrayList<CharSequence>();
        sequenceList.ensureCapacity(sequenceElements.size());
        // Two subtasks per element, because there are two passes over the elements.
        CompositeProgressListener stepOne = new CompositeProgressListener(progress, sequenceElements.size() * 2);
        for (Element sequence : sequenceElements) {
            stepOne.beginSubtask();
            if(stepOne.isCanceled()) {
                // Cancelling during a load throws instead of leaving a partial alignment.
                throw new XMLSerializationException("Canceled");
            }
            if (sequence.getName().equals("sequence")) {
                // gappedSequence entries are the current format and are read whole in the second
                // pass. Only legacy entries need cleaning here.
                if (sequence.getChild("gappedSequence") != null) {
                    sequencesWithInvalidIUPACCharactersRemoved.add(null);
                } else {
                    String alignmentText = sequence.getChildText("alignment");
                    SequenceCharSequence sequenceAsAlignmentString = null;
                    if(alignmentText != null) {
                        sequenceAsAlignmentString = SequenceCharSequence.valueOf(alignmentText);
                    } else {
                        Element sequenceAlignmentElement = sequence.getChild("alignmentSequence");
                        if(sequenceAlignmentElement != null) {
                            sequenceAsAlignmentString = SequenceCharSequence.fromXml(sequenceAlignmentElement);
                        }
                    }
                    // A legacy entry without a name or alignment string gets a null placeholder
                    // and is skipped in the second pass, with a one-time warning.
                    if (sequence.getChildText("name") == null || sequenceAsAlignmentString == null) {
                        addWarning("It contained blank names or alignment strings. Some sequences may be missing from it.", true);
                        sequencesWithInvalidIUPACCharactersRemoved.add(null);
                        continue;
                    }

                    SequenceCharSequence sequenceAsAlignmentStringCleaned = SequenceCharSequence.valueOf(SequenceUtilities.removeInvalidResidues(sequenceAsAlignmentString, sequenceType, true));
                    // Compares references, so the warning fires whenever valueOf returns a new
                    // object for the cleaned string.
                    if (sequenceAsAlignmentStringCleaned != sequenceAsAlignmentString) {
                        addWarning("It contained invalid residues that have been removed.", true);
                    }

                    // The longest cleaned string sets the target width for padding in the second
                    // pass.
                    maxLength = Math.max(maxLength, sequenceAsAlignmentStringCleaned.length());
                    sequencesWithInvalidIUPACCharactersRemoved.add(sequenceAsAlignmentStringCleaned);
                }
            } else if(sequence.getName().equals("seq")) {
                sequencesWithInvalidIUPACCharactersRemoved.add(null);
            }
        }

        int j = 0;
        for (Element sequence : sequenceElements) {
            stepOne.beginSubtask();
            if(stepOne.isCanceled()) {
                throw new XMLSerializationException("Canceled");
            }
            if (sequence.getName().equals("sequence")) {
                DefaultSequenceDocument sequenceDocument;
                Element gappedSequenceDoc = sequence.getChild("gappedSequence");
                if(gappedSequenceDoc != null) {
                    sequenceDocument = XMLSerializer.classFromXML(gappedSequenceDoc, DefaultSequenceDocument.class);
                } else {
                    CharSequence sequenceAsAlignmentString = sequencesWithInvalidIUPACCharactersRemoved.get(j++);
                    if (sequenceAsAlignmentString == null) {
                        continue;
                    }
                    String sequenceName = sequence.getChildText("name");

                    // Make the sequence the same length as the longest sequence in the alignment. We don't know the leading/trailing
                    // gap lengths for the old document type so lets just put it all at the end.
                    int thisLength = sequenceAsAlignmentString.length();
                    // Shorter legacy rows are padded only at the end. For example, with maxLength
                    // 12 a row of 9 gets 3 trailing gaps.
                    if(thisLength < maxLength) {
                        addWarning("It contained sequences of different lengths. Gaps have been appended to shorter sequences.", true);
                        sequenceAsAlignmentString = SequenceCharSequence.withTerminalGaps(0, sequenceAsAlignmentString, maxLength - thisLength);
                    }

                    // The row is built from the residues without gaps, and the gaps are put back
                    // after its fields and annotations are attached.
                    CharSequence sequenceCharSequenceWithoutGaps = SequenceUtilities.removeGaps(sequenceAsAlignmentString);
                    Element graphProperties = sequence.getChild("graphProperties");
                    String sequenceDescription = sequence.getChildText("description");
                    Element creationDateElement = sequence.getChild("created");
                    Date creationDate = null;
                    if(creationDateElement != null) {
                        creationDate = (Date)XMLSerializer.getFieldValue(creationDateElement);
                    }
                    DefaultSequenceDocument defaultSequenceDocument;

                    // A graphProperties element means a chromatogram sequence. Otherwise the
                    // alphabet picks a nucleotide or amino-acid row.
                    if(graphProperties != null) {
                        SequencePropertiesStorage properties = new SequencePropertiesStorage(graphProperties);
                        defaultSequenceDocument = new DefaultNucleotideGraphSequence(sequenceName, sequenceDescription, sequenceCharSequenceWithoutGaps, creationDate, properties);
                    } else if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE){
                        defaultSequenceDocument = new DefaultNucleotideSequence(sequenceName, sequenceDescription, sequenceCharSequenceWithoutGaps, creationDate);
                    } else {
                        assert alphabet == SequenceDocument.Alphabet.PROTEIN;
                        defaultSequenceDocument = new DefaultAminoAcidSequence(sequenceName, sequenceDescription, sequenceCharSequenceWithoutGaps, creationDate);
                    }

                    Element storedFields = sequence.getChild("storedFields");
                    if (storedFields != null) {
                        // Load the field definitions before the field values
                        for (Object o : storedFields.getChildren("field")) {
                            if (!(o instanceof Element))
                                continue;
                            Element fieldElement = (Element) o;
                            try {
                                // A field definition that fails to load is printed and skipped,
                                // and the row is still built.
                                defaultSequenceDocument.addDisplayableField(XMLSerializer.classFromXML(fieldElement, DocumentField.class));
                            } catch (XMLSerializationException e) {
                                e.printStackTrace();   // Just ignore this field
                            }
                        }

                    }
                    Element fields = sequence.getChild("fields");
                    if (fields != null) {
                        // The values are applied after the definitions above, so that displayable
                        // fields exist before they are filled.
                        Map<String, Object> customFields = new HashMap<String, Object>();
                        XMLSerializer.fieldsFromElement(fields, customFields);
                        for (String field : customFields.keySet()) {
                            defaultSequenceDocument.setFieldValue(field, customFields.get(field));
                        }
                    }

                    Element sequenceAnnotationsElement = sequence.getChild("sequenceAnnotations");
                    if (sequenceAnnotationsElement != null) {
                        for (Object o : sequenceAnnotationsElement.getChildren()) {
                            if (o instanceof Element)
                                defaultSequenceDocument.addSequenceAnnotation(new SequenceAnnotation((Element)o));
                        }
                    }
                    // Inserts the gaps of the padded alignment string, giving the row the full
                    // alignment width.
                    sequenceDocument = (DefaultSequenceDocument) SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(defaultSequenceDocument, sequenceAsAlignmentString);
                }

                Element urnElement = sequence.getChild("URN");
                URN urn = null;
                try {
                    // Tries the structured URN element first. If that is malformed, the element's
                    // text is parsed as a URN instead.
                    urn = URN.fromXML(urnElement);
                } catch (MalformedURNException e) {
                    // Fall back to parsing the element text as a URN
                    String pathOfUrn = sequence.getChildText("URN");
                    if(pathOfUrn != null) {
                        try {
                            urn = new URN(pathOfUrn);
                        } catch (MalformedURNException e1) {
                            System.err.println("malformed URN in alignment document ="+pathOfUrn);
                            continue;
                        }
                    }
                }
                // The revision, reversed flag and sequence-list index are read from the element by
                // AlignmentSequence helpers.
                AlignmentSequence alignmentSequence = wrapAlignmentSequence(sequenceDocument, urn,
                        AlignmentSequence.getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom(sequence),
                        AlignmentSequence.getIsReferencingOriginalSequenceReversed(sequence),
                        AlignmentSequence.getSequenceIndexInReferencedSequenceListDocument(sequence));
                sequenceList.add(alignmentSequence);
            } else if(sequence.getName().equals("seq")) {
                // Keeps j in step with the placeholder that the first pass added for this "seq"
                // element.
                j++;
                SequenceDocument sequenceDocument = XMLSerializer.classFromXML(sequence, SequenceDocument.class);
                sequenceList.add(sequenceDocument);
            }
        }
        if(alignmentDataOnDisk == null) {
            Element pairedReadsElement = root.getChild("pairedReads");
            if(pairedReadsElement != null) {
                pairedReadManager = new PairedReadManager(pairedReadsElement);
            } else {
                // With no stored pairs, the manager is sized to the rows actually loaded.
                pairedReadManager = new PairedReadManager(getNumberOfSequences());
            }
        }
    }

    public List<DocumentField> getDisplayableFields() {
        // A field is offered only when its value is set, so an alignment without a score shows no
        // score column.
        ArrayList<DocumentField> fields = new ArrayList<DocumentField>();
        if(alignmentOptions != null) {
            fields.add(DocumentField.createStringField("Alignment options", "The options used to create the alignment", KEY_ALIGNMENT_OPTIONS, false, false));
        }
        if(score != null) {
            fields.add(DocumentField.createDoubleField("Alignment score", "The score of the alignment", KEY_ALIGNMENT_SCORE, false, false));
        }
        if(matchRegions != null) {
            fields.add(DocumentField.createStringField("Match Regions", "The regions in the original sequences that the local alignment matched on", KEY_MATCH_REGIONS, false, false));
        }
        return fields;
    }

    public Double getScore() {
        // A manually edited alignment no longer has the score it was built with, so none is
        // reported.
        return modified ? null : score;
    }

    public void setScore(Double score) {
        if(modified) {
            throw new IllegalStateException("Alignment has been manually modified. setScore cannot be called.");
        }
        this.score = score;
    }

    public Object getFieldValue(String code) {
        // Options and match regions stay readable after editing, but they are prefixed with a note
        // that the alignment was modified.
        if(code.equals(KEY_ALIGNMENT_OPTIONS)) {
            if(modified) {
                return "Alignment has been manually modified. Original options: "+alignmentOptions;
            } else {
                return alignmentOptions;
            }
        } else if(code.equals(KEY_MATCH_REGIONS)) {
            if(modified) {
                return "Alignment has been manually modified. Original match regions: "+matchRegions;
            } else {
                return matchRegions;
            }
        } else if(code.equals("overrideDocumentType")) {
            // Contigs report the class name of the private Contig marker here, and other
            // alignments report null.
            return contig ? Contig.class.getName() : null;
        } else if(code.equals(KEY_ALIGNMENT_SCORE)) {
            return getScore();
        } else {
            return null;
        }
    }

    public String getName() {
        // The suffix is only for display. The stored name, and the name written to XML, stay
        // plain.
        return modified ? name + " (modified)" : name;
    }

    public URN getURN() {
        // Always null, so this object has no URN of its own.
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription(boolean full) {
        // As an example, a contig of 5 rows whose reference at index 0 is named "ref" is described
        // as "4 reads assembled to ref".
        int n = getNumberOfSequences();
        String description = "Alignment of " + StringUtilities.commaFormat(n) + " sequences";
        if(contig) {
            if(getContigReferenceSequenceIndex() >= 0 && getContigReferenceSequenceIndex() < n) {
                description = String.format("%,d reads assembled to %s", n-1, getSequence(getContigReferenceSequenceIndex()).getName());
            } else {
                description = String.format("Assembly of %,d reads", n);
            }
        }
        // Row names are listed only for 10 rows or fewer, and the list stops with "..." once the
        // text passes 1,000 characters. Names come only from the rows held in sequenceList.
        if(n <= 10) {
            description += ": ";
            boolean first = true;
            for (SequenceDocument sequence : sequenceList) {
                if(description.length() > 1000) {
                    description += "...";
                    break;
                }
                if(!first) {
                    description += ", ";
                }
                first = false;
                description += sequence.getName();
            }
        }
        if(full) {
            // The full form adds the creation time and date, formatted for the default locale.
            description += "<br>";
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
            description += "Generated at " + timeFormat.format(creationDate) + " on " + dateFormat.format(creationDate);
        }
        return description;
    }

    public String getDescription() {
        return getDescription(false);
    }

    public SequenceDocument getSequence(int index) {
        // With the reference at index 0, on-disk rows are shifted by one, so index 5 reads on-disk
        // entry 4. With no reference, every index reads the disk directly.
        if(alignmentDataOnDisk != null) {
            if(getContigReferenceSequenceIndex() == 0) {
                if(index == 0) {
                    return sequenceList.get(0);
                } else {
                    return (SequenceDocument)alignmentDataOnDisk.getSequences().get(index - 1);
                }
            } else {
                return (SequenceDocument)alignmentDataOnDisk.getSequences().get(index);
            }
        }
        return sequenceList.get(index);
    }

    public int getNumberOfSequences() {
        if(alignmentDataOnDisk != null) {
            // Counts the reference row in memory plus all the on-disk rows.
            return alignmentDataOnDisk.getSequences().size() + (getContigReferenceSequenceIndex() >= 0 ? 1 : 0);
        }  else {
            return sequenceList.size();
        }
    }

    public void updateSequence(int index, CharSequence geneiousSequenceDocument, List<SequenceAnnotation> sequenceAnnotations, NucleotideGraph newNucleotideGraph, boolean expand) {
        updateSequenceAt(index, SequenceCharSequence.valueOf(geneiousSequenceDocument), sequenceAnnotations, newNucleotideGraph, expand);
    }

    private void updateSequenceAt(int index, SequenceCharSequence geneiousSequenceDocument, List<SequenceAnnotation> sequenceAnnotations, NucleotideGraph newNucleotideGraph, boolean expand) {
        // Recorded before prepareForEdit may clear the on-disk data, so the error message below
        // can report it.
        boolean seqOnDisk = alignmentDataOnDisk != null;
        // Pulls the on-disk rows into memory unless the row being edited is the contig reference.
        // The list access below relies on this.
        prepareForEdit(index);
        modified = true;
        assert index >= 0 && index < sequenceList.size();
        SequenceDocument sd = sequenceList.get(index);
        // When both old and new rows are immutable and there are no annotations, the new object
        // simply replaces the row. With annotations, a graph is taken from the new sequence if it
        // has one.
        if(sd instanceof ImmutableSequence && geneiousSequenceDocument instanceof ImmutableSequence) {
            if(sequenceAnnotations.isEmpty()) {
                unshareSequences();
                sequenceList.set(index, (SequenceDocument) geneiousSequenceDocument);
                return;
            } else {
               if(newNucleotideGraph == null && geneiousSequenceDocument instanceof NucleotideGraph) {
                   newNucleotideGraph = (NucleotideGraph)geneiousSequenceDocument;
               }
            }
        }
        // The row type picks the update: wrapper rows update themselves, graph rows need a graph,
        // and plain editable rows must not be given one.
        if(sd instanceof AlignmentSequence) {
            ((AlignmentSequence)sd).update(geneiousSequenceDocument, sequenceAnnotations, newNucleotideGraph, expand);
        } else if (sd instanceof EditableNucleotideGraphSequenceDocument) {
            EditableNucleotideGraphSequenceDocument sequenceDocument = (EditableNucleotideGraphSequenceDocument) sd;
            if(newNucleotideGraph == null) {
                throw new RuntimeException("null graph when updating sequence at index "+index+" of "+sequenceList.size()+". refSeq="+contigReferenceSequenceIndex+" wasSeqOnDisk="+seqOnDisk+" internal class="+sd.getClass()+" newSeqClass="+geneiousSequenceDocument.getClass());
            }
            sequenceDocument.setSequenceAndAnnotationsAndGraph(geneiousSequenceDocument, sequenceAnnotations, newNucleotideGraph);
        } else if (sd instanceof EditableSequenceDocument) {
            EditableSequenceDocument sd0 = (EditableSequenceDocument) sd;
            if(newNucleotideGraph != null) {
                throw new IllegalArgumentException("Can't add graph properties to a non-graph");
            }
            sd0.setSequenceAndAnnotations(geneiousSequenceDocument, sequenceAnnotations);
        } else  {
            // Any other row is first replaced by an AlignmentSequence wrapper, which is then
            // updated.
            getAlignmentSequence(index).update(geneiousSequenceDocument, sequenceAnnotations, newNucleotideGraph, expand);
        }
    }

    public void setMatchRegions(String matchRegions) {
        this.matchRegions = matchRegions;
    }

    public static double calculateScore(Scores scoringMatrix, CharSequence[] sequences, double gapOpenPenalty, double gapExtendPenalty, boolean freeEndGaps, boolean subtractFullOpenPenalty) {
        // Scores a pairwise alignment. Each run of gaps costs gapOpenPenalty plus gapExtendPenalty
        // for every gap after the first, and each column without a gap adds the matrix score.
        double score = 0;

        // Only two rows are scored, and both are read to the length of the first.
        assert sequences.length == 2;

        int n = sequences[0].length();

        int gapsInA = 0;
        int gapsInB = 0;

        if(subtractFullOpenPenalty) {
            // With this flag set, a single gap costs open plus extend instead of open alone.
            gapOpenPenalty += gapExtendPenalty;
        }

        //initialize the gap count to very negative numbers, so that we don't subtract negative scores, so we will
        //NOT include the gap score until it has a non-nagative score.
        if(freeEndGaps) {
            // Starting the counters at Integer.MIN_VALUE keeps leading gap runs negative, so they
            // are never charged. A residue column sets them back to 0.
            gapsInA = Integer.MIN_VALUE;
            gapsInB = Integer.MIN_VALUE;
        }

        for (int i = 0; i < n; i++) {
            char a = sequences[0].charAt(i);
            char b = sequences[1].charAt(i);
            // The first row is checked first, so a column with gaps in both rows counts as a gap
            // in the first row.
            if(a == '-') {
                //this is a gap in the first sequence
                if(gapsInB > 0) {
                    //the last column ended a run of gaps in the second sequence, so we need to subtract those gaps
                    score -= gapOpenPenalty + gapExtendPenalty *  (gapsInB - 1);
                }
                gapsInB = 0;
                gapsInA++;
            } else if(b == '-') {
                //gap in the second sequence
                if(gapsInA > 0) {
                    score -= gapOpenPenalty + gapExtendPenalty  * (gapsInA - 1);
                }
                gapsInA = 0;
                gapsInB++;
            } else {
                // Any gap run is charged when it closes. For example, rows "A-C" and "AGC" with
                // open 10 and extend 1 charge 10 at column 2 for the single gap, then add the C/C
                // score.
                if(gapsInA > 0) {
                    score -= gapOpenPenalty + gapExtendPenalty  * (gapsInA - 1);
                }
                gapsInA = 0;
                if(gapsInB > 0) {
                    score -= gapOpenPenalty + gapExtendPenalty  * (gapsInB - 1);
                }
                gapsInB = 0;
                score += scoringMatrix.getScore(a, b);
            }
        }

        //we need to subtract the gaps at the end
        if(!freeEndGaps) {
            if(gapsInA > 0) {
                score -= gapOpenPenalty + gapExtendPenalty  * (gapsInA - 1);
            }
            if(gapsInB > 0) {
                score -= gapOpenPenalty + gapExtendPenalty  * (gapsInB - 1);
            }
        }

        // Rounds to three decimal places. For example, 12.34567 becomes 12346 and then 12.346.
        score = Math.round(score * 1000);
        score = score / 1000;

        return score;
    }

    public boolean isEditable() {
        return true;
    }

    /**
     * Returns the document reference for position i.  This method will return null if there is no reference for position i,
     * or if the referenced document could not be located.
     *
     * @param i  The position in the alignment for which the reference should be obtained
     * @return The document reference at position i or null if it could not be obtained (see above)
     */
    public AnnotatedPluginDocument getReferencedDocument(int i) {
        // Rows on disk carry no references, so only the in-memory reference row can return one.
        if(alignmentDataOnDisk != null && i != contigReferenceSequenceIndex) {
            return null;
        }
        if(i >= sequenceList.size()) {
            throw new IndexOutOfBoundsException("get index "+i+" of "+sequenceList.size()+" hasNonReferenceSequenceDataOnDisk="+(alignmentDataOnDisk != null)+" contigReferenceSequenceIndex="+contigReferenceSequenceIndex);
        }
        Object o = sequenceList.get(i);
        if(o instanceof AlignmentSequence) {
            AlignmentSequence alignmentSequence = (AlignmentSequence)o;
            // A row whose reference was discarded, or whose URN cannot be found, gives null.
            if(alignmentSequence.hasDiscardedReference()) {
                return null;
            }
            URN urn = alignmentSequence.getReferencedDocumentUrn();
            AnnotatedPluginDocument result = DocumentUtilities.getDocumentByURN(urn);
            if(result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public ReferencedSequence getReferencedSequence(int index) {
        if(alignmentDataOnDisk != null && index != contigReferenceSequenceIndex) {
            return null;
        }
        Object o = sequenceList.get(index);
        if(o instanceof AlignmentSequence) {
            AlignmentSequence alignmentSequence = (AlignmentSequence)o;
            if(alignmentSequence.hasDiscardedReference()) {
                return null;
            }
            URN urn = alignmentSequence.getReferencedDocumentUrn();
            AnnotatedPluginDocument referencedDocument = DocumentUtilities.getDocumentByURN(urn);
            if(referencedDocument != null) {
                // The sequence-list index stored in the row is returned along with the document.
                return new ReferencedSequence(referencedDocument, alignmentSequence.getReferencedDocumentIndexInSequenceListDocument());
            }
        }
        return null;
    }

    public void reorderSequences(int[] order) {
        // Works only on in-memory rows, so the on-disk rows are pulled in first.
        materialiseSequencesOnDisk();
        unshareSequences();
        // order[i] is the old index of the row that moves to position i. That is why the reference
        // index is updated by searching order for its old value.
        GeneralUtilities.reorder(sequenceList, order);
        pairedReadManager = pairedReadManager.reorderSequences(order);
        for(int i = 0; i < order.length; i++) {
            // For example, order {2, 0, 1} with the reference at 2 moves the reference to 0. A
            // value of -1 is never found, so it stays -1.
            if(order[i] == contigReferenceSequenceIndex) {
                contigReferenceSequenceIndex = i;
                break;
            }
        }
    }

    public void removeSequence(int remove) {
        // While rows are on disk, sequenceList holds only the reference, so removing it empties
        // the list and takes the pairs from the on-disk data.
        if(alignmentDataOnDisk != null && remove == contigReferenceSequenceIndex) {
            //the reference to remove is the contigReferenceSequenceIndex, so we know we only have one sequence
            if(sequenceList.size() != 1) {
                throw new IllegalStateException("size="+sequenceList.size());
            }
            sequenceList.clear();
            contigReferenceSequenceIndex = -1;
            pairedReadManager = alignmentDataOnDisk.getPairedReadManager();
            return;
        }
        materialiseSequencesOnDisk();
        unshareSequences();
        int n = sequenceList.size();
        // The row is first rotated to the end so that the list and the paired-read manager both
        // only need to drop the last row. For example, n = 4 and remove = 1 give order {0, 2, 3,
        // 1}.
        if(remove != n - 1) {
            //move 'remove' to the end, shifting the later sequences up by one
            int[] order = new int[n];
            for(int i = 0; i < remove; i++) {
                order[i] = i;
            }
            for(int i = remove; i < n - 1; i++) {
                order[i] = i + 1;
            }
            order[n-1]= remove;
            reorderSequences(order);
        }
        sequenceList.remove(n - 1);

        // The manager was reordered by reorderSequences, so the removed row is now its last one
        // too.
        pairedReadManager = pairedReadManager.removeSequence(n - 1);
    }

    public boolean canAddAndRemoveSequences() {
        return true;
    }

    @Override
    public void addSequence(SequenceDocument sequence) {
        // Adding rows needs every row in memory, so the on-disk rows are pulled in first.
        materialiseSequencesOnDisk();
        if(alphabet == null) {
            alphabet = SequenceUtilities.getAlphabet(sequence);
        }
        // A copy is stored, so later changes to the caller's sequence do not reach the alignment.
        SequenceDocument sequenceDocument = SequenceUtilities.createSequenceCopy(sequence);
        unshareSequences();
        sequenceList.add(sequenceDocument);
        // Each new row must have the same length as row 0. The first row is compared with itself
        // and always passes.
        if(sequenceDocument.getSequenceLength() != sequenceList.get(0).getSequenceLength()) {
            throw new IllegalArgumentException("All sequences in an alignment must be the same length. "+sequenceDocument.getSequenceLength()+" vs "+sequenceList.get(0).getSequenceLength());
        }
        // Null only during construction, where the caller creates the manager afterwards.
        if(pairedReadManager != null) {
            pairedReadManager = pairedReadManager.addSequence();
        }
    }

    private void unshareSequences() {
        // Copy on write: the list that was handed out keeps the old contents, and this object
        // continues on a private copy.
        if(listShared) {
            sequenceList = new ArrayList<SequenceDocument>(sequenceList);
            listShared = false;
        }
    }

    public boolean setReferencedDocument(int i, AnnotatedPluginDocument referencedDocument) {
        // Turns the row into an AlignmentSequence if it is not one already, then sets the
        // reference with no list index and no revision (both -1).
        return getAlignmentSequence(i).setReferencedDocument(referencedDocument, -1, -1);
    }

    @Override
    public boolean setReferencedSequence(int index, ReferencedSequence referencedSequence, int referencedDocumentRevisionNumber) {
        AlignmentSequence alignmentSequence = getAlignmentSequence(index);
        // A null ReferencedSequence clears the row's reference.
        if(referencedSequence == null) {
            return alignmentSequence.setReferencedDocument(null, -1, -1);
        }
        return alignmentSequence.setReferencedDocument(referencedSequence.getReferencedDocument(), referencedSequence.getIndexInSequenceListDocument(), referencedDocumentRevisionNumber);
    }

    public boolean setReferencedSequenceListDocument(int i, AnnotatedPluginDocument refInDoc, int sequenceIndex) {
        return getAlignmentSequence(i).setReferencedDocument(refInDoc, sequenceIndex, -1);
    }

    public void setContig(boolean c) {
        contig = c;
    }

    public boolean isContig() {
        return contig;
    }

    @Override
    public boolean isFreeEndGapAlignment() {
        // Contigs always report free end gaps, whatever the stored flag says.
        return isContig() || freeEndGapAlignment;
    }

    public void setFreeEndGapAlignment(boolean freeEndGapAlignment) {
        this.freeEndGapAlignment = freeEndGapAlignment;
    }

    @Override
    public int getCircularLength() {
        return circularLength;
    }

    /**
     * @param circularLength the length of the circular sequence this alignment is laid out on, or 0 if it is not circular
     */
    public void setCircularLength(int circularLength) {
        this.circularLength = circularLength;
    }

    /**
     * This document has a single XML format, readable since version 6.0.
     */
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        return Geneious.MajorVersion.Version6_0;
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        // The same XML is written for any requested version.
        return toXML(progressListener);
    }

    public void setSequenceName(int i, String s, boolean alsoSetNameInReferencedDocument) {
        // Pulls the on-disk rows into memory unless the row is the contig reference.
        prepareForEdit(i);
        SequenceDocument sequenceDocument = sequenceList.get(i);
        // Immutable rows are replaced by a renamed copy, plain rows are renamed in place, and only
        // wrapper rows can also rename the referenced document.
        if(sequenceDocument instanceof ImmutableSequence) {
            ImmutableSequence oldSequence = (ImmutableSequence)sequenceDocument;
            unshareSequences();
            sequenceList.set(i, (SequenceDocument)oldSequence.createCopyWithNewName(s));
        } else if (sequenceDocument instanceof DefaultSequenceDocument) {
            DefaultSequenceDocument alignmentSequence = (DefaultSequenceDocument)sequenceDocument;
            alignmentSequence.setName(s);
        } else {
            getAlignmentSequence(i).setName(s, alsoSetNameInReferencedDocument);
        }
    }

    private AlignmentSequence getAlignmentSequence(int i) {
        // May pull the on-disk rows into memory so the list index is valid.
        prepareForEdit(i);
        SequenceDocument sequenceDocument = sequenceList.get(i);
        if(!(sequenceDocument instanceof AlignmentSequence)) {
            // Other types are copied to an editable sequence and stored back as a wrapper with no
            // reference, so later calls find an AlignmentSequence at this index.
            DefaultSequenceDocument defaultSequenceDocument = sequenceDocument instanceof DefaultSequenceDocument ? (DefaultSequenceDocument)sequenceDocument : SequenceUtilities.createSequenceCopyEditable(sequenceDocument);
            AlignmentSequence alignmentSequence = wrapAlignmentSequence(defaultSequenceDocument, null,
                    -1, false, 0);
            unshareSequences();
            sequenceList.set(i, alignmentSequence);
            return alignmentSequence;
        } else {
            return (AlignmentSequence)sequenceDocument;
        }
    }

    public boolean canSetSequenceNames() {
        return true;
    }

    public void setName(String documentName) {
        this.name = documentName;
    }

    public void setCreationDate(Date date) {
        this.creationDate = date;
    }

    public void setAlignmentOptions(String options) {
        this.alignmentOptions = options;
    }

    public void setContigReferenceSequenceIndex(int sequenceIndex) {
        // Setting the same index is a no-op, which avoids pulling on-disk rows into memory.
        if(contigReferenceSequenceIndex == sequenceIndex) {
            return;
        }
        // Only the upper bound is checked, so any negative value passes this check.
        if(sequenceIndex >= getNumberOfSequences()) {
            throw new IllegalArgumentException("setContigReferenceSequenceIndex="+sequenceIndex+" is not in the range [0,"+getNumberOfSequences()+")");
        }
        // getSequence only handles a reference at index 0 or none, so the rows must be in memory
        // before the index moves.
        materialiseSequencesOnDisk();
        contigReferenceSequenceIndex = sequenceIndex;
    }

    public int getContigReferenceSequenceIndex() {
        return contigReferenceSequenceIndex;
    }

    public boolean isQueryCentricAlignment() {
        return queryCentric;
    }

    public void setQueryCentricAlignment(boolean b) {
        this.queryCentric = b;
    }

    private void addReferencedDocumentUrns(Element root, DefaultSequenceDocument sequenceStoredInAlignmentDocument) {
        // Nothing is written for a row without a stored sequence, which matches the reader's null
        // check.
        if(sequenceStoredInAlignmentDocument == null) {
            return;
        }
        List<URN> childUrns = sequenceStoredInAlignmentDocument.getReferencedDocumentUrns();
        if(!childUrns.isEmpty()) {
            for (URN childUrn : childUrns) {
                root.addContent(childUrn.toXML(referencedUrnElementName));
            }
        }
    }

    private List<URN> readReferencedDocumentUrns(Element root) throws XMLSerializationException {
        // A malformed URN fails the whole load rather than being skipped.
        List children = root.getChildren(referencedUrnElementName);
        List<URN> urnsToFindMainDocumentWith = new ArrayList<URN>();
        for (Object aChildren : children) {
            Element child = (Element) aChildren;
            try {
                urnsToFindMainDocumentWith.add(URN.fromXML(child));
            } catch (MalformedURNException e) {
                throw new XMLSerializationException(e);
            }
        }
        return urnsToFindMainDocumentWith;
    }

    private int assignReferencedUrns(List<URN> referencedDocumentUrns, int urnIndex, DefaultSequenceDocument sequenceStoredInAlignmentDocument) {
        // The number of URNs already on the deserialized sequence decides how many are taken from
        // the list. They are replaced in order, and the advanced index is returned.
        int n = sequenceStoredInAlignmentDocument.getReferencedDocumentUrns().size();
        if(n > 0) {
            sequenceStoredInAlignmentDocument.clearReferencedDocumentUrns();
            for(int j = 0; j < n; j++) {
                sequenceStoredInAlignmentDocument.addReferencedDocumentUrn(referencedDocumentUrns.get(urnIndex++));
            }
        }
        return urnIndex;
    }

    public void setMates(int sequenceIndex1, int sequenceIndex2, int distanceBetweenMateCenters) {
        // Clearing the reference row's mate while rows are on disk is a no-op, so the on-disk rows
        // stay on disk.
        if(alignmentDataOnDisk != null && sequenceIndex1 == getContigReferenceSequenceIndex() && sequenceIndex2 == -1) {
            //clearing the mate of the contig reference sequence
            return;
        }
        materialiseSequencesOnDisk();
        pairedReadManager = pairedReadManager.setMates(sequenceIndex1, sequenceIndex2, distanceBetweenMateCenters);
    }

    public int getMateExpectedDistance(int sequenceIndex) {
        return pairedReadManager.getMateExpectedDistance(sequenceIndex);
    }

    public int getMateIndex(int sequenceIndex) {
        return pairedReadManager.getMateIndex(sequenceIndex);
    }

    public PairedReadManager getImmutablePairedReadManager() {
        return pairedReadManager.getImmutablePairedReadManager();
    }

    @Override
    public boolean canSetAnnotationsOnConsensus() {
        return true;
    }
    public List<SequenceAnnotation> getAnnotationsOnConsensus() {
        if(annotationsOnConsensus.isEmpty()) {
            // An empty list gives a shared immutable empty list, and otherwise the caller gets a
            // copy it may change.
            return Collections.emptyList();
        } else {
            return new ArrayList<SequenceAnnotation>(annotationsOnConsensus);
        }
    }

    public void setAnnotationsOnConsensus(List<SequenceAnnotation> annotations) {
        // Copied, so later changes to the caller's list do not affect the alignment.
        annotationsOnConsensus = new ArrayList<SequenceAnnotation>(annotations);
    }

    @Override
    public List<SequenceDocument> getSequencesInImmutableList() {
        if(alignmentDataOnDisk != null) {
            if(getContigReferenceSequenceIndex() == 0) {
                // Returns a lazy view that puts the in-memory reference in front of the on-disk
                // rows.
                return new SequencesOnDiskWithReferenceSequenceAsImmutableList(getSequence(0), alignmentDataOnDisk.getSequences());
            }
            return alignmentDataOnDisk.getSequences();
        } else {
            // The raw list is wrapped rather than copied, so listShared makes the next change copy
            // it first.
            listShared = true;
            return Collections.unmodifiableList(sequenceList);
        }
    }

    @Override
    public boolean canSetAnnotations() {
        return true;
    }

    @Override
    public void setAnnotations(int rowIndex, List<SequenceAnnotation> sequenceAnnotations, boolean expand) {
        // Row -1 stands for the consensus, whose annotations are stored apart from the rows.
        if(rowIndex == -1) {
            setAnnotationsOnConsensus(sequenceAnnotations);
        }else {
            SequenceDocument document = getSequence(rowIndex);
            // The row keeps its own residues, plus its graph if it has one, and only its
            // annotations change. This still marks the alignment as modified.
            updateSequenceAt(rowIndex, document.getCharSequence(), sequenceAnnotations,
                    document instanceof NucleotideGraph ? (NucleotideGraph)document : null, expand);
        }
    }

    public SequenceListSummary getSummary() {
        // A summary exists only for on-disk rows. For in-memory alignments it is null.
        return alignmentDataOnDisk != null ? alignmentDataOnDisk.getSequences().getSummary() : null;
    }

    /**
     * Sets the non-reference sequences to be kept on disk rather than in memory. This is only allowed while the alignment
     * holds at most the contig reference sequence. Note that the reference data is not stored in the alignment data object.
     *
     * @param alignmentDataOnDisk the list of non-reference sequences
     */
    public void setAlignmentDataForSequencesNotInMemory(SequenceListOnDisk.AlignmentData alignmentDataOnDisk) {
        if(sequenceList != null) {
            // Allowed only on an empty alignment or one that holds just its reference row.
            if(sequenceList.size() > 1) {
                throw new IllegalStateException("Can't set non reference sequences when there are already "+sequenceList.size()+" sequences in this alignment");
            } else if(sequenceList.size() == 1 && getContigReferenceSequenceIndex() < 0) {
                throw new IllegalStateException("Can't set non reference sequences when there are already "+sequenceList.size()+" non-reference sequences in this alignment");
            }
        }
        this.alignmentDataOnDisk = alignmentDataOnDisk;
        if(this.alignmentDataOnDisk.getSequences().size() > 0) {
            // The alphabet comes from the first on-disk row, if there is one.
            alphabet = SequenceUtilities.getAlphabet((SequenceDocument)this.alignmentDataOnDisk.getSequences().get(0));
        }
        pairedReadManager = alignmentDataOnDisk.getPairedReadManager();
        // With a reference already present at the front, the on-disk paired reads are shifted by
        // withExtraSequence.
        if(sequenceList != null && sequenceList.size() > 0) {
            pairedReadManager = pairedReadManager.withExtraSequence();
        }
    }

    public SequenceListOnDisk.AlignmentData getAlignmentDataForSequencesNotInMemory() {
        return alignmentDataOnDisk;
    }

    /**
     * Adds a reference sequence as the first sequence of this alignment/contig.
     *
     * @param referenceSequence the sequence to copy and use as the contig reference
     */
    public void addContigReferenceSequence(SequenceDocument referenceSequence) {
        // An alignment can hold only one reference row.
        if(getContigReferenceSequenceIndex() >= 0) {
            throw new IllegalStateException("This alignment/contig already has a reference sequence: "+getContigReferenceSequenceIndex());
        }
        // With rows on disk, the copy goes into the empty sequenceList, so it lands at index 0
        // without any reordering.
        if(alignmentDataOnDisk != null) {
            SequenceDocument sequenceDocument = SequenceUtilities.createSequenceCopy(referenceSequence);
            //Assume that the number of columns is correct in the summary so we don't have to read all sequences
            //to check that the reference sequence is the same length as the alignment sequences
            unshareSequences();
            sequenceList.add(sequenceDocument);
            pairedReadManager = alignmentDataOnDisk.getPairedReadManager().withExtraSequence();
            contigReferenceSequenceIndex = 0;
        }
        else {
            // Without on-disk data, the row is appended and then rotated to the front. For 3 rows
            // after the add, newOrder is {2, 0, 1}, and reorderSequences also updates the paired
            // reads.
            addSequence(referenceSequence);
            int[] newOrder = new int[getNumberOfSequences()];
            for(int i = 1; i < getNumberOfSequences(); i++) {
                newOrder[i] = i - 1;
            }
            newOrder[0] = getNumberOfSequences() - 1;
            reorderSequences(newOrder);
            contigReferenceSequenceIndex = 0;
        }

    }

    @Override
    public List<SequenceDocument> getSequences() {
        if(alignmentDataOnDisk != null) {
            // With rows on disk, the combined read-only view is returned rather than a copy of the
            // rows.
            return getSequencesInImmutableList();
        } else {
            return super.getSequences();
        }
    }

    public SequenceType getSequenceType() {
        // Any alphabet other than nucleotide is reported as amino acid.
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
    }

    public long getSizeRequiredToLoadIntoMemory() {
        if(alignmentDataOnDisk != null) {
            int contigReferenceIndex = getContigReferenceSequenceIndex();
            // Rows on disk are counted as a fixed 5,000,000, plus an estimate for the in-memory
            // reference. A fully in-memory alignment reports 0.
            long result = 5000000;
            if(contigReferenceIndex >= 0) {
                result += estimateSize(getSequence(contigReferenceIndex));
            }
            return result;
        }
        return 0;
    }

    /**
     * Used only for its class name, which getFieldValue reports for contigs.
     */
    private interface Contig {}

    private static long estimateSize(SequenceDocument sequenceDocument) {
        if(sequenceDocument instanceof ImmutableSequence) {
            return estimateSize((SequenceCharSequence)(ImmutableSequence)sequenceDocument);
        }
        // A rough estimate. As an example, 1,000 residues with one two-interval annotation holding
        // a qualifier "note"="abc" gives 2000 + 1032 + 100 + 200 + 50 + 8 + 6 = 3396.
        long result = 2000;
        result += estimateSize(sequenceDocument.getCharSequence());
        List<SequenceAnnotation> sequenceAnnotations = sequenceDocument.getSequenceAnnotations();
        for (SequenceAnnotation sequenceAnnotation : sequenceAnnotations) {
            result += 100 + 100 * sequenceAnnotation.getIntervals().size();
            for (SequenceAnnotationQualifier qualifier : sequenceAnnotation.getQualifiers()) {
                result += 50 + qualifier.getName().length()*2 + qualifier.getValue().length()*2;
            }
        }
        return result;
    }

    private static long estimateSize(SequenceCharSequence charSequence) {
        if(charSequence instanceof ImmutableSequence) {
            // Immutable storage counts 4 per stored integer, and other sequences count 1 per
            // residue, each plus 32.
            return 32 + (((ImmutableSequence)charSequence).getNumberOfIntegersOfStorage() * 4);
        }
        return 32 + charSequence.length();
    }

    private void prepareForEdit(int rowIndex) {
        // The reference row is always in memory, so editing it leaves the on-disk rows where they
        // are.
        if(rowIndex == contigReferenceSequenceIndex) {
            return;
        }
        materialiseSequencesOnDisk();
    }

    private void materialiseSequencesOnDisk() {
        if(alignmentDataOnDisk != null) {
            // The warning fails an assertion in tests. Otherwise it prints a stack trace, and the
            // dialog appears only when assertions are enabled and the caught AssertionError
            // triggers it.
            if(warnOnConversionToMemory) {
                String warning = "Ideally code shouldn't be converting an alignment with non-reference sequences on disk to an in memory version. Use more efficient editing methods if possible.";
                if(TestGeneious.isRunningTest()) {
                    assert false : warning;
                }else {
                    GeneralUtilities.println(warning);
                    Thread.dumpStack();
                    try {
                        assert false;
                    } catch (Throwable e) {
                        Dialogs.showMessageDialog(warning + " (this message is only displayed in development versions)");
                    }
                }

            }
            // The on-disk rows are appended after the reference row already in the list. Clearing
            // the field afterwards means later calls do nothing.
            sequenceList.addAll(alignmentDataOnDisk.getSequences());
            alignmentDataOnDisk = null;
        }
    }

    /**
     * Package-visible and mutable, so code in the package can silence the warning above.
     */
    static boolean warnOnConversionToMemory = true;

    /**
     * A read-only list whose index 0 is the reference and whose later indexes map to on-disk
     * entries shifted by one. Its size is the on-disk size plus one.
     */
    private static class SequencesOnDiskWithReferenceSequenceAsImmutableList extends AbstractList<SequenceDocument> {
        private final SequenceDocument referenceSequence;
        private final SequenceListOnDisk<SequenceDocument> sequencesOnDisk;

        private SequencesOnDiskWithReferenceSequenceAsImmutableList(SequenceDocument referenceSequence, SequenceListOnDisk<SequenceDocument> sequencesOnDisk) {
            this.referenceSequence = referenceSequence;
            this.sequencesOnDisk = sequencesOnDisk;
        }

        public SequenceDocument get(int index) {
            if(index == 0) {
                return referenceSequence;
            } else {
                return sequencesOnDisk.get(index - 1);
            }
        }

        public int size() {
            return sequencesOnDisk.size() + 1;
        }
    }

    /**
     * @param nullIfAbsent true to return null if no track manager exists yet,
     *                     false to create one if necessary
     * @return the track manager of the alignment
     */
    public SequenceTrack.Manager getTrackManager(boolean nullIfAbsent) {
        // Created on first request unless nullIfAbsent is true. loadFromXml sets it only when the
        // XML has a tracks element.
        if(trackManager == null && !nullIfAbsent) {
            trackManager = new SequenceTrack.Manager(this);
        }
        return trackManager;
    }
}
