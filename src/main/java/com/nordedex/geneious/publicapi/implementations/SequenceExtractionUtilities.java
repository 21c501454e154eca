package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/**
 * For code just dealing with plain nucleotide sequences, consider using methods in {@link SequenceUtilities} instead
 * <p/>
 * Methods dealing with extracting pieces of a sequence and reverse complementing.
 *
 */
public class SequenceExtractionUtilities {

    /**
     * When sequences are translated/reverse complemented/extracted etc. the new sequence is named.  This is the
     * suffix appended.  Valid only for reverse complementing
     */
    public static final String REVERSED_NAME_SUFFIX = " (reversed)";

    /**
     * {@link #REVERSED_NAME_SUFFIX} without its leading space, also recognised when toggling a reversed name.
     */
    private static final String REVERSED_MARKER = "(reversed)";

    private SequenceExtractionUtilities() {
    }

    /**
     * Returns the name that a sequence would be given if it was reverse-complemented.  Toggles whether
     * the string " (reversed)" occurs at the end of the provided string.  If it occurs half-way through it will have
     * this suffix appended to it, which can make things look a little weird but it is not so common.
     *
     * @param name The name to return the reversed version of
     * @return The reversed name.
     * @see #isReversedSequence(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument)
     * @see #REVERSED_NAME_SUFFIX
     */
    public static String getReversedSequenceName(String name) {
        if (name.length() == 0) {     // Special case
            return REVERSED_NAME_SUFFIX;
        } else if (name.equals(REVERSED_NAME_SUFFIX)) {
            return "";
        } else if (name.endsWith(REVERSED_NAME_SUFFIX)) {
            return name.substring(0, name.length() - REVERSED_NAME_SUFFIX.length());
        } else if (name.endsWith(REVERSED_MARKER)) {
            return name.substring(0, name.length() - REVERSED_MARKER.length());
        } else {
            return name + REVERSED_NAME_SUFFIX;
        }
    }

    /**
     * Works out if the sequence is reversed
     *
     * @param sequenceDocument the sequence to check
     * @return true if the sequence is a reversed sequence
     * @see #getReversedSequenceName(String)
     */
    public static boolean isReversedSequence (SequenceDocument sequenceDocument) {
        if(sequenceDocument instanceof ImmutableSequence) {
            return ((ImmutableSequence)sequenceDocument).isReversed();
        }
        // Non-immutable sequences are judged by their name alone.
        return sequenceDocument.getName().endsWith(REVERSED_NAME_SUFFIX);
    }
    private static boolean warnOnInvalidAnnotations = false;


    /**
     * @param sequence    The sequence
     * @param orf         The ORF to translate (assumes that the ORF lies withing the given sequence)
     * @return The translation of the annotation or null if no genetic code could be determined for the annotation.
     * @deprecated use {@link #extract(SequenceDocument, ExtractionOptions)} instead
     */
    @Deprecated
    public static String translate(SequenceDocument sequence, final SequenceAnnotation orf) {
        GeneticCode code = getGeneticCode(orf);
        if (code == null)  {
            return null;
        }
        return extractIntervals(sequence, null, code, 0, true, orf.getIntervals(), true, true).getSequenceString();
    }


    /**
     * Removes gaps from a sequence. If the source is not a {@link DefaultSequenceDocument}, or contains gaps,
     * a new {@link DefaultSequenceDocument} is generated.
     *
     * @param sequenceDocument The source sequence document
     * @return A copy of the sequence with no gaps, or the source document if it is a {@link DefaultSequenceDocument} without gaps
     * @see #removeGaps(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument, boolean)
     */
    public static SequenceDocument removeGaps(SequenceDocument sequenceDocument) {
        return removeGaps(sequenceDocument, true);
    }

    /**
     * Removes gaps from a sequence.
     *
     * @param sequenceDocument       the sequence
     * @param mustGenerateCopy whether a generated copy of the sequence is required. If this false and the
     *                               sequenceDocument is an immutable implementation, an immutable sequence that doesn't
     *                               extend {@link DefaultSequenceDocument} may be returned. Specify this as true, if the
     *                               sequence that's returned is required to be a mutable
     *                               {@link DefaultSequenceDocument}. Be aware of the trade off in efficiency.
     * @return sequenceDocument minus any gaps.
     */
    public static SequenceDocument removeGaps(SequenceDocument sequenceDocument, boolean mustGenerateCopy) {
        // Immutable sources may return their own gap-free view when a DefaultSequenceDocument copy
        // isn't required.
        if (!mustGenerateCopy && sequenceDocument instanceof ImmutableSequence) {
            return ((ImmutableSequence) sequenceDocument).removeGaps();
        }
        // Copies are made only when a DefaultSequenceDocument is required but the source isn't
        // one, or when there are gaps. Otherwise the same instance is returned.
        if (((!(sequenceDocument instanceof DefaultSequenceDocument) && mustGenerateCopy) ||
                sequenceDocument.getCharSequence().contains('-'))) {
            ExtractionOptions options = new ExtractionOptions(new SequenceAnnotationInterval(1,sequenceDocument.getSequenceLength(), SequenceAnnotationInterval.Direction.leftToRight));
            options.setRemoveGaps(true);
            options.setMustGenerateDefaultSequenceDocument(mustGenerateCopy);
            return extract(sequenceDocument, options);
        }
        return sequenceDocument;
    }

    /**
     * Extracts a piece of the sequenceDocument and returns this as a {@link DefaultNucleotideSequence} if the source was
     * {@link NucleotideSequenceDocument} or as as {@link DefaultAminoAcidSequence} if the source sequence was
     * {@link AminoAcidSequenceDocument}.
     *
     * @param sequenceDocument the sequence to extract a piece of
     * @param intervals 1 based Intervals which themselves have a direction
     * @return A sequence which will be either a {@link DefaultNucleotideSequence} or a {@link DefaultAminoAcidSequence}
     *         depending on the type of the source document
     */
    public static DefaultSequenceDocument extractIntervals(SequenceDocument sequenceDocument, SequenceAnnotationInterval... intervals) {
        return extractIntervals(sequenceDocument, null, null, 0, false, Arrays.asList(intervals), true, false);
    }

    /**
     * Removes the soft-trimmed ends of a sequence: the regions of its "trimmed" annotations that reach the start or
     * the end (trims inside the sequence stay).
     *
     * @return the part between the end trims (with its quality, annotations and fields), the sequence itself when
     * its ends are not trimmed, or an empty sequence when the trims cover it all
     */
    public static SequenceDocument getTruncatedSequenceByHardTrimmingSoftTrimmedRegions(SequenceDocument sequenceDocument) {
        int length = sequenceDocument.getSequenceLength();
        int first = 1;
        int last = length;
        for (SequenceAnnotation annotation : SequenceUtilities.getSequenceAnnotationsIncludingImmutableSequencesTrims(sequenceDocument)) {
            if (!SequenceAnnotation.TYPE_TRIMMED.equals(annotation.getType())) {
                continue;
            }
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if (interval.getMinimumIndex() <= 1) {
                    first = Math.max(first, interval.getMaximumIndex() + 1);
                }
                if (interval.getMaximumIndex() >= length) {
                    last = Math.min(last, interval.getMinimumIndex() - 1);
                }
            }
        }
        if (first == 1 && last == length) {
            return sequenceDocument;
        }
        if (last < first) {
            // the trims cover the whole sequence: nothing of it is left
            return sequenceDocument instanceof NucleotideSequenceDocument
                    ? new DefaultNucleotideSequence(sequenceDocument.getName(), sequenceDocument.getDescription(), "", sequenceDocument.getCreationDate())
                    : new DefaultAminoAcidSequence(sequenceDocument.getName(), sequenceDocument.getDescription(), "", sequenceDocument.getCreationDate());
        }
        return extractIntervals(sequenceDocument, new SequenceAnnotationInterval(first, last));
    }

    public static DefaultSequenceDocument extractIntervals(SequenceDocument sequenceDocument, Interval... intervals) {
        return extractIntervals(sequenceDocument, new ExtractionOptions(intervals));
    }

    /**
     * Adjusts annotations on the sequence to remove any regions covered by the specified sequence gaps.
     *
     *
     * @param sequence    the sequence
     * @param annotations the annotations to adjust
     * @return annotations adjusted to not cover gaps in the given sequence.  If all of the annotations fall on
     *         sequence gaps, an empty list will be returned.  Any annotations passed in which fall entirely inside
     *         gaps
     *         will not be returned.
     */
    public static List<SequenceAnnotation> adjustAnnotationsForGapRemoval(CharSequence sequence, List<SequenceAnnotation> annotations) {
        if (annotations.isEmpty()) {
            return Collections.emptyList();
        }
        SequenceGapInformation gapInformation = new SequenceGapInformation(sequence);
        return gapInformation.adjustAnnotationsForGapRemoval(annotations);
    }

    /**
     * Adjusts the positions of the given annotations in the specified sequence to take into account new gaps inserted
     * into the sequence.
     *
     * @param sequence    sequence into which new gaps have been inserted. This must be in it's final state (i..e with
     *                    the new gaps)
     * @param annotations actions to adjust
     *
     * @return a list of adjusted annotations. These will be in the same order as they are passed in <code>annotation</code>
     * and there will only ever be one SequenceAnnotation returned from this method for every one passed into <code>annotation</code>
     *         regardless of how many gaps are inserted within the interval of the annotation.
     */
    public static List<SequenceAnnotation> adjustAnnotationsForGaps(CharSequence sequence, List<SequenceAnnotation> annotations) {
        if (annotations.isEmpty()) {
            return Collections.emptyList();
        }
        SequenceGapInformation sequenceGapInfo = new SequenceGapInformation(sequence);
        return sequenceGapInfo.adjustAnnotationsForGapInsertion(annotations);
    }

    /**
     * See the {@link #reverseComplement(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument, boolean)
     * variant that takes in a boolean} for more details
     *
     * @param sequenceDocument the sequence to reverse complement
     * @return The reverse complement of sequenceDocument
     */
  
    public static DefaultSequenceDocument reverseComplement(SequenceDocument sequenceDocument) {
        return reverseComplement(sequenceDocument, true);
    }

    /**
     * Creates a new alignment that is the reverse complement of the original. Only nucleotide alignments are supported
     *
     * @param alignment Alignment to reverse complement.  This alignment should be nucleotide alignment
     * @return The reverse complemented alignment
     * @throws IllegalArgumentException if {@code alignment} is not a nucleotide alignment or cannot be reverse complemented for some other reason
     */
    public static SequenceAlignmentDocument reverseComplement(SequenceAlignmentDocument alignment) {
        return reverseComplement(alignment, ProgressListener.EMPTY);
    }

    /**
     * Reverse complements a nucleotide alignment, reporting progress while the new alignment is built.
     *
     * @param alignment        the alignment to reverse complement
     * @param progressListener for progress
     * @return the reverse complemented alignment
     * @throws IllegalArgumentException if {@code alignment} is not a nucleotide alignment
     */
    public static DefaultAlignmentDocument reverseComplement(SequenceAlignmentDocument alignment, ProgressListener progressListener) {
        int sequencesCount = alignment.getNumberOfSequences();
        CharSequence[] complementedSequences = new CharSequence[sequencesCount];
        SequenceDocument[] reversedSequences = new SequenceDocument[sequencesCount];
        List<SequenceAlignmentDocument.ReferencedSequence> referenceDocuments = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>(sequencesCount);
        // Each sequence is ungapped for the new alignment's sequences. The gapped text is reverse
        // complemented separately, so column positions reverse and the alignment is kept.
        for (int i = 0; i < sequencesCount; i++) {
            SequenceDocument originalSequence = alignment.getSequence(i);
            reversedSequences[i] = removeGaps(alignment.getSequence(i));
            if(!(reversedSequences[i] instanceof NucleotideSequenceDocument)) {
                throw new IllegalArgumentException("Cannot reverse complement non-nucleotide alignments");
            }
            complementedSequences[i] = SequenceUtilities.reverseComplement(originalSequence.getCharSequence());
            referenceDocuments.add(alignment.getReferencedSequence(i));
        }

        DefaultAlignmentDocument reversedAlignment = new DefaultAlignmentDocument(reversedSequences, referenceDocuments, complementedSequences, null, null,
                getReversedSequenceName(alignment.getName()), progressListener);
        // Mates keep their pairing, but the expected distance is negated because the orientation
        // flips.
        for (int i = 0; i < sequencesCount; i++) {
            int mateIndex = alignment.getMateIndex(i);
            if(mateIndex >= 0) {
                reversedAlignment.setMates(i, mateIndex, -alignment.getMateExpectedDistance(i));
            }
        }
        return reversedAlignment;
    }

    /**
     * Creates a copy of an alignment whose sequences carry no annotations; residues, gaps, name,
     * referenced sequences and mates are kept.
     *
     * @param alignment        the alignment to copy
     * @param progressListener for progress
     * @return the alignment without annotations
     */
    public static DefaultAlignmentDocument withoutAnnotations(SequenceAlignmentDocument alignment, ProgressListener progressListener) {
        int sequencesCount = alignment.getNumberOfSequences();
        CharSequence[] gappedSequences = new CharSequence[sequencesCount];
        SequenceDocument[] plainSequences = new SequenceDocument[sequencesCount];
        List<SequenceAlignmentDocument.ReferencedSequence> referenceDocuments = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>(sequencesCount);
        for (int i = 0; i < sequencesCount; i++) {
            SequenceDocument originalSequence = alignment.getSequence(i);
            SequenceDocument ungapped = removeGaps(originalSequence);
            if (ungapped.getSequenceLength() == 0) {
                plainSequences[i] = ungapped;
            } else {
                ExtractionOptions options = new ExtractionOptions(new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, ungapped.getSequenceLength())});
                options.setResiduesOnly(true);
                plainSequences[i] = extract(ungapped, options);
            }
            gappedSequences[i] = originalSequence.getCharSequence();
            referenceDocuments.add(alignment.getReferencedSequence(i));
        }
        DefaultAlignmentDocument result = new DefaultAlignmentDocument(plainSequences, referenceDocuments, gappedSequences, null, null,
                alignment.getName(), progressListener);
        for (int i = 0; i < sequencesCount; i++) {
            int mateIndex = alignment.getMateIndex(i);
            if (mateIndex >= 0) {
                result.setMates(i, mateIndex, alignment.getMateExpectedDistance(i));
            }
        }
        return result;
    }


    /**
     * Creates a new {@link DefaultSequenceDocument} that is a the reverse complement of the original. Only nucleotide
     * sequences are supported
     * sequenceDocument Sequence to reverse complement.  This sequence should be nucleotide
     *
     * @param sequenceDocument the sequence to reverse complement
     * @param renameSequence   Whether to rename the sequence by appending a
     *                         suffix designating that it has been reverse complemented or not. See the {@link
     *                         #REVERSED_NAME_SUFFIX} for details
     * @return A document that is the reverse complement of the original.
     * @throws IllegalArgumentException if {@code sequenceDocument} is not a nucleotide sequence
     * @see #removeGaps(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument)
     * @see #reverseComplement(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument, boolean)
     */
    public static DefaultSequenceDocument reverseComplement(SequenceDocument sequenceDocument, boolean renameSequence) {
        return reverseComplement(sequenceDocument, renameSequence, true);
    }

    /**
     * Creates a new {@link DefaultSequenceDocument} that is a the reverse complement of the original. Only nucleotide
     * sequences are supported
     * sequenceDocument Sequence to reverse complement.  This sequence should be nucleotide
     *
     * @param sequenceDocument the sequence to reverse complement
     * @param useExtraction whether to use {@link #extractIntervals(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument, ExtractionOptions)} to extract the whole source sequence right to left.
     * @param renameSequence   Whether to rename the sequence by appending a
     *                         suffix designating that it has been reverse complemented or not. See the {@link
     *                         #REVERSED_NAME_SUFFIX} for details
     * @return A document that is the reverse complement of the original.
     * @throws IllegalArgumentException if {@code sequenceDocument} is not a nucleotide sequence
     * @see #removeGaps(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument)
     * @see #reverseComplement(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument, boolean)
     */
    public static DefaultNucleotideSequence reverseComplement(SequenceDocument sequenceDocument, boolean renameSequence, boolean useExtraction) {
        if(SequenceUtilities.getAlphabet(sequenceDocument) != SequenceDocument.Alphabet.NUCLEOTIDE) {
            throw new IllegalArgumentException("Can only reverse complement nucleotide sequences");
        }
        int sequenceLength = sequenceDocument.getSequenceLength();
        // An empty sequence has nothing to complement, so the result is an editable copy, renamed
        // if asked.
        if (sequenceLength == 0) {
            DefaultSequenceDocument returnSequence = SequenceUtilities.createSequenceCopyEditable(sequenceDocument);
            if (renameSequence) {
                returnSequence.setName(getReversedSequenceName(sequenceDocument.getName()));
            }
            return (DefaultNucleotideSequence) returnSequence;
        }
        String name = sequenceDocument.getName();
        name = renameSequence ? getReversedSequenceName(name) : name;
        DefaultNucleotideSequence reverseComplementSequence;
        if (useExtraction) {
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(1);
            intervals.add(new SequenceAnnotationInterval(1, sequenceLength, SequenceAnnotationInterval.Direction.rightToLeft));
            ExtractionOptions options = new ExtractionOptions(intervals);
            options.setOverrideName(name);
            options.setAllowReverseComplement(true);
            options.setRemoveGaps(false);
            reverseComplementSequence =(DefaultNucleotideSequence)extractIntervals(sequenceDocument, options);
        } else {
            List<SequenceAnnotation> sequenceAnnotations = SequenceUtilities.getSequenceAnnotationsIncludingImmutableSequencesTrims(sequenceDocument);
            if (!sequenceAnnotations.isEmpty()) {
                List<SequenceAnnotation> reversedSequenceAnnotations = new ArrayList<SequenceAnnotation>(sequenceAnnotations.size());
                for(SequenceAnnotation annotation : sequenceAnnotations) {
                    // Extracted-region annotations are dropped, since their recorded source
                    // coordinates would be wrong on the reversed strand.
                    if(!"extracted region".equals(annotation.getType())) {
                        reversedSequenceAnnotations.add(annotation.reverse(sequenceLength, SequenceDocument.Alphabet.NUCLEOTIDE));
                    }
                }
                sequenceAnnotations = reversedSequenceAnnotations;
            }
            final SequenceCharSequence reverseComplementedSequence =  SequenceBuilder.createCompactCharSequence((SequenceCharSequence)SequenceUtilities.reverseComplement(sequenceDocument.getCharSequence()));
            if (sequenceDocument instanceof NucleotideGraph) {
                reverseComplementSequence = new DefaultNucleotideGraphSequence(name, null,
                        reverseComplementedSequence, null, DefaultNucleotideGraph.reverseComplement((NucleotideGraph) sequenceDocument));
            } else {
                reverseComplementSequence = new DefaultNucleotideSequence(name, reverseComplementedSequence);
            }
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequenceDocument);
            if (trackManager != null) {
                SequenceTrack.Manager trackManager1 = reverseComplementSequence.getTrackManager(false);
                for (SequenceTrack track : trackManager.getTracks()) {
                    final SequenceTrack newTrack = track.createCopyWithoutAnnotations();
                    final List<SequenceAnnotation> reverseAnnotations = new ArrayList<SequenceAnnotation>();
                    for (SequenceAnnotation annotation : track.getSequenceAnnotations(ProgressListener.EMPTY)) {
                        reverseAnnotations.add(new SequenceAnnotation(annotation).reverse(sequenceLength, SequenceDocument.Alphabet.NUCLEOTIDE));
                    }
                    newTrack.setAnnotations(reverseAnnotations);
                    trackManager1.addTrack(newTrack);
                }
            }
            if (!sequenceAnnotations.isEmpty()) {
                for (SequenceAnnotation sequenceAnnotation : sequenceAnnotations) {
                    reverseComplementSequence.addSequenceAnnotation(sequenceAnnotation);
                }
            }
        }
        if(sequenceDocument.isCircular()) {
            reverseComplementSequence.setCircular(true);
        }
        return reverseComplementSequence;
    }

    /**
     * A "Genetic code" qualifier whose value matches a code's name wins at once. Otherwise the
     * last parseable "transl_table" number is matched against table numbers. It returns null when
     * neither matches.
     */
    public static GeneticCode getGeneticCode(SequenceAnnotation orf) {
        int geneticCodeNumber = -1;
        if (orf != null) {
            for (SequenceAnnotationQualifier qualifier : orf.getQualifiers()) {
                if (qualifier.getName().equals("Genetic code")) {
                    String geneticCodeName = qualifier.getValue();
                    for (GeneticCode code : GeneticCode.getGeneticCodes()) {
                        if (code.toString().equals(geneticCodeName)) {
                            return code;
                        }
                    }
                }
                if (qualifier.getName().equals("transl_table")) {
                    try {
                        geneticCodeNumber = Integer.parseInt(qualifier.getValue());
                    } catch (NumberFormatException e) {/* ignore */}
                }
            }
        }
        if (geneticCodeNumber != -1) {
            for (GeneticCode code : GeneticCode.getGeneticCodes()) {
                if (code.getNcbiTranslationTableNumber() == geneticCodeNumber) {
                    return code;
                }
            }
        }
        return null;
    }

    private static Gaps createGaps(final boolean removeGaps, final SequenceGapInformation gapInformation) {
        return new Gaps() {
            public int ungappedResidueTreatingEndGapsLikeInternalGaps(int index, boolean forwards) {
                if(!removeGaps) {
                    return index;
                }
                return ungappedResidueEvenIfNotRemovingGapsTreatingEndGapsLikeInternalGaps(index, forwards);
            }

            public int ungappedResidueTreatingEndGapsLikeInternalGaps0Based(int index, boolean forwards) {
                if(!removeGaps) {
                    return index;
                }
                // Converts the 0-based index to 1-based, maps it, and converts back.
                return ungappedResidueEvenIfNotRemovingGapsTreatingEndGapsLikeInternalGaps(index + 1, forwards) - 1;
            }

            // Maps a 1-based gapped index to a 1-based ungapped one. A gap position moves to the
            // next residue when forwards is set, otherwise to the previous.
            public int ungappedResidueEvenIfNotRemovingGapsTreatingEndGapsLikeInternalGaps(int index, boolean forwards) {
                --index;
                return (forwards ? gapInformation.getUngappedIndexOfNextResidue(index) : gapInformation.getUngappedIndexOfResidueBefore(index)) + 1;
            }

            public SequenceGapInformation getSequenceGapInformation() {
                return gapInformation;
            }
        };
    }

    /**
     * Copies a fixed set of taxonomy fields only where the source has a value and the target has
     * none. Translations skip the molecule type, since it would no longer apply.
     */
    public static void copyDocumentFields(SequenceDocument sequenceDocument, DefaultSequenceDocument returnDocument, boolean isTranslation) {
        copyDocumentFields((com.nordedex.geneious.publicapi.documents.PluginDocument) sequenceDocument, returnDocument, isTranslation);
    }

    /**
     * As {@link #copyDocumentFields(SequenceDocument, DefaultSequenceDocument, boolean)}, for any documents, e.g. from
     * one sequence list to another.
     */
    public static void copyDocumentFields(com.nordedex.geneious.publicapi.documents.PluginDocument sequenceDocument, com.nordedex.geneious.publicapi.documents.AbstractPluginDocument returnDocument, boolean isTranslation) {
        if (sequenceDocument.getDisplayableFields() != null && !sequenceDocument.getDisplayableFields().isEmpty()) {
            List<DocumentField> fieldsToCopy = new LinkedList<DocumentField>();
            fieldsToCopy.add(DocumentField.ORGANISM_FIELD);
            if (!isTranslation) {
                fieldsToCopy.add(DocumentField.MOLECULE_TYPE_FIELD);
            }
            fieldsToCopy.add(DocumentField.TAXONOMY_FIELD);
            fieldsToCopy.add(DocumentField.COMMON_NAME_FIELD);
            fieldsToCopy.add(DocumentField.createStringField("Taxa ID", "Taxa ID", "TaxID"));

            Set<String> alreadyExists = new HashSet<String>();
            for (DocumentField documentField : returnDocument.getDisplayableFields()) {
                alreadyExists.add(documentField.getCode());
            }
            for (DocumentField documentField : fieldsToCopy) {
                String code = documentField.getCode();
                Object newValue = sequenceDocument.getFieldValue(code);
                Object originalValue = returnDocument.getFieldValue(code);
                if (newValue != null && originalValue == null) {
                    if (!alreadyExists.contains(code)) {
                        returnDocument.addDisplayableField(documentField);
                    }
                    returnDocument.setFieldValue(code, newValue);
                }
            }
        }
    }

    /**
     * Gap data for the last sequence instance extracted with these options, so repeated
     * extractions avoid rebuilding it.
     */
    private static class ExtractionGapsCache  {
        private SequenceCharSequence cachedSequence;
        private boolean cachedCircular;
        private boolean cachedRemoveGaps;
        private Gaps cachedGaps;
    }

    public static class ExtractionOptions {

        
        private String overrideName = null;
        private boolean allowReverseComplement = true;
        private boolean removeGaps = true;
        private GeneticCode geneticCode = null;
        private int translationFrame = 0;
        private boolean residuesOnly = false;
        /**
         * Intervals must be 1-based
         */
        private List<SequenceAnnotationInterval> intervals;
        private boolean truncateAnnotations = false;
        private boolean mustGenerateDocument = false;
        private boolean trimStopCodon = false;
        private boolean translateIncompleteCodons = true;

        
        private ExtractionGapsCache gapsCache = new ExtractionGapsCache();
        private ExtractionAnnotationCache annotationCache = new ExtractionAnnotationCache();

        /**
         * Shares the caches with the original rather than copying them, so copies made in
         * extractIntervals still reuse earlier work.
         */
        public ExtractionOptions(ExtractionOptions original) {
            overrideName = original.overrideName;
            allowReverseComplement = original.allowReverseComplement;
            removeGaps = original.removeGaps;
            geneticCode = original.geneticCode;
            translationFrame = original.translationFrame;
            residuesOnly = original.residuesOnly;
            intervals = new ArrayList<SequenceAnnotationInterval>(original.intervals);
            truncateAnnotations = original.truncateAnnotations;
            mustGenerateDocument = original.mustGenerateDocument;
            trimStopCodon = original.trimStopCodon;
            translateIncompleteCodons = original.translateIncompleteCodons;
            gapsCache = original.gapsCache;
            annotationCache = original.annotationCache;
        }

        /**
         * Extract a single interval from min to maxIncl.
         *
         * @param min    1-based start of the interval
         * @param maxIncl 1-based inclusive end of the interval. For example
         *               to extract a 10bp start at 1 and end at 10
         * @see #ExtractionOptions(java.util.List)
         */
        public ExtractionOptions(final int min, int maxIncl) {
            intervals = Collections.singletonList(new SequenceAnnotationInterval(min, maxIncl));
        }

        public ExtractionOptions(List<SequenceAnnotationInterval> intervals) {
            this.intervals = new ArrayList<SequenceAnnotationInterval>(intervals);
        }

        public ExtractionOptions(SequenceAnnotationInterval... intervals) {
            this.intervals = new ArrayList<SequenceAnnotationInterval>(Arrays.asList(intervals));
        }

        public ExtractionOptions(Interval... intervals) {
            this.intervals = new ArrayList<SequenceAnnotationInterval>();
            for(Interval interval : intervals) {
                this.intervals.add(new SequenceAnnotationInterval(interval));
            }
        }

        /**
         * Rename extracted sequence
         *
         * @param name sequence name override
         * @return same options
         */
        public ExtractionOptions setOverrideName(String name) {
            this.overrideName = name;
            return this;
        }

        public void setIntervals(List<SequenceAnnotationInterval> intervals) {
            this.intervals = new ArrayList<SequenceAnnotationInterval>(intervals);
        }

        /**
         * Ungap the extracted sequence?
         *
         * @param removeGaps whether to remove gaps form the result
         * @return same options
         */
        public ExtractionOptions setRemoveGaps(boolean removeGaps) {
            this.removeGaps = removeGaps;
            return this;
        }

        public ExtractionOptions setAllowReverseComplement(boolean rev) {
            this.allowReverseComplement = rev;
            return this;
        }

        /**
         * Sets whether to skip copying the original annotations and tracks onto the extracted sequence.
         *
         * @param residuesOnly whether to skip copying the original annotations.
         * @return same options
         */
        public ExtractionOptions setResiduesOnly(boolean residuesOnly) {
            this.residuesOnly = residuesOnly;
            return this;
        }

        /**
         * Extract directly to a translation.  Equivalent to calling
         * {@link #setTranslation(jebl.evolution.sequences.GeneticCode, int, boolean, boolean)}
         * with translateIncompleteCodons true and trimStopCodon false
         *
         * @param code        the code to use
         * @param frame       0-based frame the same as ORF offsets
         * @return same options
         * @see #ExtractionOptions(List)
         */
        @Deprecated
        public ExtractionOptions setTranslation(GeneticCode code, final int frame) {
            return setTranslation(code, frame, true, false);
        }

        /**
         * Extract directly to a translation.
         *
         * @param code code for translation
         * @param frameOffset 0-based frame the same as ORF offsets
         * @param translateIncompleteCodons whether to translate incomplete codons, eg X
         * @param trimStopCodon whether to trim a stop codon
         * @return same options
         *
         */
        public ExtractionOptions setTranslation(GeneticCode code, final int frameOffset, final boolean translateIncompleteCodons, final boolean trimStopCodon) {
            this.geneticCode = code;
            this.translationFrame = frameOffset;
            this.trimStopCodon = trimStopCodon;
            this.translateIncompleteCodons = translateIncompleteCodons;
            return this;
        }

        /**
         * Truncate annotations on the start and/or end of an interval where necessary rather than keeping the part of
         * the annotation inside the extraction interval intact and discarding the rest.  If you only want to keep the
         * part of an annotation inside the extraction interval then don't call this method (this is default behaviour)
         *
         * @param truncate whether to truncate annotations where necessary
         * @return same options
         */
        public ExtractionOptions setTruncateAnnotationsIfNecessary(boolean truncate) {
            this.truncateAnnotations = truncate;
            return this;
        }

        /**
         * If the source document is an {@link ImmutableSequence} then by default
         * extraction may return an {@link ImmutableSequence} which doesn't support changing the underlying sequence.
         * Unless you really care about the result being a {@link DefaultSequenceDocument} then
         * leave this as the default of false.
         * @param mustGenerateDocument whether to return a {@link DefaultSequenceDocument}.
         * @return same options
         */
        public ExtractionOptions setMustGenerateDefaultSequenceDocument(boolean mustGenerateDocument) {
            this.mustGenerateDocument = mustGenerateDocument;
            return this;
        }
    }

    /**
     * Extract regions and optionally translate
     * <p/>
     * Extraction intervals are 1-based, so extraction starts at character index 1 (which is the first character on
     * the sequence).
     *
     *
     * @param sequenceDocument      The document to extract sequence regions from.
     * @param overrideName          A new name to call the new sequence, or null to generate one
     * @param geneticCode           The genetic code used to translate the sequence. If <code>null</code> no translation
     *                              will be done
     * @param frameOffset           The offset in the sequence regions from which translation should start
     * @param residuesOnly          if set to true no annotations from the source sequence will be copied.
     * @param intervals             Intervals to extract new sequences from. Must not be empty
     * @param allowReverseComplemen If set to true and an interval is right to
     *                              left definition, it will be used as a definition for a region to reverse
     *                              complement. If false, no region should be reverse complemented.
     * @param removeGaps            whether to remove gaps from the extracted sequence
     * @return The sequence extracted from the given intervals.
     */
    @Deprecated
    public static DefaultSequenceDocument extractIntervals(SequenceDocument sequenceDocument, String overrideName,
                                                           GeneticCode geneticCode, int frameOffset, boolean residuesOnly, List<SequenceAnnotationInterval> intervals,
                                                           boolean allowReverseComplemen, boolean removeGaps) {
        ExtractionOptions options = new ExtractionOptions(intervals);
        options.setOverrideName(overrideName);
        options.setTranslation(geneticCode, frameOffset);
        options.setResiduesOnly(residuesOnly);
        options.setAllowReverseComplement(allowReverseComplemen);
        options.setRemoveGaps(removeGaps);

        return extractIntervals(sequenceDocument, options);
    }

    private static boolean allRightToLeft(List<SequenceAnnotationInterval> intervals) {
        for(SequenceAnnotationInterval interval : intervals) {
            if(interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                return false;
            }
        }
        return true;
    }

    private static class AnnotationAdjustment {

        SequenceAnnotation annotation;
        int lastIntervalIndex = -1;
        int lastMinIndex;
        int lastMaxIndex;
        boolean lastReversed;
        boolean lastInputReversed;
        int reverseFromIndex;

        private AnnotationAdjustment(SequenceAnnotation annotation) {
            this.annotation = annotation;
        }

        /**
         * Reverses the order of the intervals added since reverseFromIndex when the direction
         * asked for differs from the last input direction. This keeps an annotation's intervals in
         * reading order.
         */
        public void possiblyReverseOrderOfCurrentNewIntervals(boolean reverse) {
            // reverse the order of all intervals from reverseFromIndex onwards when the direction differs
            if(reverseFromIndex < annotation.getIntervals().size() - 1 && lastInputReversed != reverse) {
                List<SequenceAnnotationInterval> original = new ArrayList<SequenceAnnotationInterval>(annotation.getIntervals());
                List<SequenceAnnotationInterval> fixed = new ArrayList<SequenceAnnotationInterval>();
                for(int i=0; i < reverseFromIndex; i++) {
                    fixed.add(original.get(i));
                }
                for(int i = reverseFromIndex; i < original.size(); i++) {
                    // Mirrors index i within the range from reverseFromIndex to the end. For
                    // example, with reverseFromIndex 1 and size 4, positions 1, 2, 3 take items 3,
                    // 2, 1.
                    fixed.add(original.get(reverseFromIndex + original.size() - 1 - i));
                }
                for(int i = original.size() - 1; i >=0; i--) {
                    annotation.removeInterval(original.get(i));
                }
                for(SequenceAnnotationInterval replacement : fixed) {
                    annotation.addInterval(replacement);
                }
            }
        }
    }
    /**
     * Works on a copy of the options so the caller's options never change, while forcing a
     * DefaultSequenceDocument result.
     */
    public static DefaultSequenceDocument extractIntervals(SequenceDocument sequenceDocument, ExtractionOptions options) {
        return (DefaultSequenceDocument)extract(sequenceDocument, new ExtractionOptions(options).setMustGenerateDefaultSequenceDocument(true));
    }

    /**
     * Core extraction. Each interval is cut from the uppercase gapped sequence, optionally
     * ungapped and reverse complemented, then concatenated and optionally translated. Annotations,
     * tracks and extracted-region annotations are remapped into output coordinates. The caches in
     * options are reused across calls that share those options.
     */
    public static SequenceDocument extract(SequenceDocument sequenceDocument, ExtractionOptions options) {
        ImmutableSequence sequenceFromImmutable = extractFromImmutable(sequenceDocument, options);
        if(sequenceFromImmutable != null) {
            return sequenceFromImmutable;
        }
        int frameOffset = options.translationFrame;
        GeneticCode geneticCode = options.geneticCode;
        assert frameOffset >= 0;

        boolean isCircular = sequenceDocument.isCircular();
        SequenceCharSequence gappedCharSequence = sequenceDocument.getCharSequence();

        CharSequence gappedSequence = CharSequenceUtilities.asUpperCase(gappedCharSequence);
        final int ungappedSequenceLength = gappedSequence.length();
        // A circular sequence is repeated four times so that intervals that run past the end, or
        // start before 1, can be cut as one plain subsequence after the shifting below.
        if (isCircular) {
            gappedSequence = CharSequenceUtilities.repeatedCharSequence(gappedSequence, 4);
        }

        // reuse the gap information from the previous call on the same sequence
        Gaps gaps;
        ExtractionGapsCache cache = options.gapsCache;
        synchronized (cache) {
            // The cached gap data is used only if the exact same char sequence instance,
            // circularity and removeGaps setting are seen. Any difference rebuilds it.
            if (cache.cachedSequence != gappedCharSequence
                    || cache.cachedCircular != isCircular
                    || cache.cachedRemoveGaps != options.removeGaps) {
                gaps = createGaps(options.removeGaps, (sequenceDocument instanceof DefaultSequenceDocument) ? ((DefaultSequenceDocument)sequenceDocument).getSequenceGapInformation() : new SequenceGapInformation(gappedCharSequence));
                cache.cachedSequence = gappedCharSequence;
                cache.cachedCircular = isCircular;
                cache.cachedGaps = gaps;
                cache.cachedRemoveGaps = options.removeGaps;
            }
            else {
                gaps = cache.cachedGaps;
            }
        }

        ExtractionAnnotationCache.CacheList newCache;
        Map<SequenceTrack, ? extends ExtractionAnnotationCache.CacheList> trackAnnotations;
        // Synchronized because the same options, and so the same caches, may be shared by
        // extractions on other threads.
        synchronized (options.annotationCache) {
            // we still need to synch on the cache - in case it is cleared from another thread.
            options.annotationCache.rebuild(sequenceDocument, gaps.getSequenceGapInformation());
            newCache = options.annotationCache.getAllAnnotationsCache();
            trackAnnotations = options.annotationCache.getTrackCaches();
        }

        String originalName = sequenceDocument.getName();
        String description = sequenceDocument.getDescription();
        
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> extractedRegionAnnotations = new ArrayList<SequenceAnnotation>();
        boolean isTranslating = geneticCode != null;

        List<CharSequence> sequenceResults = new ArrayList<CharSequence>();
        int nGaps = 0;
        int nApproxCodonNumber = 0;

        int cumulativeWritten = 0;

        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(options.intervals);
        // If no interval may be reverse complemented, all-right-to-left intervals are processed in
        // reverse list order. The output then follows the forward strand.
        if(allRightToLeft(intervals) && !options.allowReverseComplement) {
            Collections.reverse(intervals);
        }

        boolean allIntervalsReversed = true;
        List<SequenceAnnotation> extractionRegions = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "extracted region", false);
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequenceDocument);
        List<SequenceTrack> sequenceTracks = trackManager != null ? trackManager.getTracks() : Collections.<SequenceTrack>emptyList();
        Map<SequenceTrack, List<SequenceAnnotation>> trackAnnotationMap = new LinkedHashMap<SequenceTrack, List<SequenceAnnotation>>();
        Map<SequenceTrack, List<SequenceAnnotation>> trackNewAnnotations = new LinkedHashMap<SequenceTrack, List<SequenceAnnotation>>();
        for (SequenceTrack sequenceTrack : sequenceTracks) {
            trackAnnotationMap.put(sequenceTrack, sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY));
            trackNewAnnotations.put(sequenceTrack, new ArrayList<SequenceAnnotation>());

        }
        Map<SequenceAnnotation, AnnotationAdjustment> oldAnnotationsToAdjustments = new HashMap<SequenceAnnotation, AnnotationAdjustment>();

        // A gap-removing, non-translating extraction of a single interval covering every residue
        // of a circular sequence. Its result is marked circular and no extracted-region
        // annotations are made for it.
        boolean extractingFromCircularWholeSequence = !isTranslating && options.removeGaps && reachesSequenceEnds(isCircular, intervals, gappedCharSequence);
        for(int intervalN = 0; intervalN < intervals.size(); intervalN++) {
            SequenceAnnotationInterval interval = intervals.get(intervalN);
            boolean isFirstInterval = (intervalN == 0);
            boolean isLastInterval = (intervalN == intervals.size() - 1);

            int min = interval.getMinimumIndex();
            int max = interval.getMaximumIndex();
            
            // interval coordinates are 1-based, so we decrement them here to make internal processing easier.
            --min;
            --max;

            // Brings the 0-based interval into the repeated sequence. The end is kept at or below
            // three lengths and the start at or above 0. For example, with length 100, the range
            // -5..10 becomes 95..110.
            if (isCircular) {
                while(max > 3 * ungappedSequenceLength) {
                    min -= ungappedSequenceLength;
                    max -= ungappedSequenceLength;
                }
                while(min < 0) {
                    min += ungappedSequenceLength;
                    max += ungappedSequenceLength;
                }
            }

            SequenceAnnotationInterval.Direction direction = interval.getDirection();

            if (!isCircular) {
                min = Math.max(min, 0);
                max = Math.min(max, gappedSequence.length() - 1);
            }

            // The frame offset skips that many residues at the start of the interval, stepping
            // over gaps when they are removed. It applies only to the first non-empty interval,
            // because frameOffset is then set to 0.
            if(frameOffset != 0) {
                if(direction.equals(SequenceAnnotationInterval.Direction.leftToRight)) {
                    // we've got to cope with case where offset >= number of ungapped characters
                    for ( int i = 0; i < frameOffset; ++i) {
                        while(options.removeGaps && min < gappedSequence.length() && gappedSequence.charAt(min) == '-') {
                            ++min;
                        }
                        ++min;    
                    }
                } else if(direction.equals(SequenceAnnotationInterval.Direction.rightToLeft)) {
                    // we've got to cope with case where offset >= number of ungapped characters
                    for (int i = 0; i < frameOffset; ++i) {
                        while(options.removeGaps && max >= 0 && gappedSequence.charAt(max) == '-') {
                            --max;
                        }
                        --max;
                    }
                } else {
                    throw new IllegalArgumentException("Translation frame != 0 for undirected extraction - don't know what to do");
                }
            }

            // Intervals left empty, for example because the frame offset consumed them, are
            // skipped, and the offset is carried into the next interval.
            if(min > max) {
                // skip intervals that are empty, e.g. after applying the frame offset
                continue;
            }
            frameOffset = 0;
            boolean isRightToLeft = direction.equals(SequenceAnnotationInterval.Direction.rightToLeft);
            // Reverse complementing requires a right-to-left interval, permission in the options
            // and a nucleotide source. A right-to-left interval that is not complemented is
            // treated as left-to-right.
            boolean reverse = isRightToLeft && options.allowReverseComplement && sequenceDocument instanceof NucleotideSequenceDocument;
            allIntervalsReversed &= reverse;
            CharSequence extraction = gappedSequence.subSequence(min, max + 1);
            if (options.removeGaps) {
                extraction = SequenceUtilities.removeGaps(extraction);
            }

            if (reverse) {
                extraction = SequenceUtilities.reverseComplement(extraction);
            } else if(isRightToLeft) {
                direction = direction.reverse();
            }

            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            if (!isTranslating) {
                for(SequenceAnnotation sourceAnnotation : extractionRegions) {
                    List<SequenceAnnotationInterval> sourceIntervals = sourceAnnotation.getIntervals();
                    boolean isStandardAnnotation = sourceIntervals.size() == 1 && sourceIntervals.get(0).getMinimumIndex() >= 1 && sourceIntervals.get(0).getMaximumIndex() <= gappedSequence.length();
                    if(isStandardAnnotation) {
                        annotations.add(sourceAnnotation);
                        continue;
                    } else if(!warnOnInvalidAnnotations) {
                        String message = "Found invalid sequence extraction annotation. This should only happen when dealing with sequences created prior to 3.5. Sequence length=" + gappedSequence.length() + " Annotation intervals=" + Arrays.toString(sourceIntervals.toArray());
                        assert false : message;
                    }
                }
            }

            List<SequenceAnnotation> extractedRegions = extractingFromCircularWholeSequence ? Collections.<SequenceAnnotation>emptyList() :
                    extractWithAnnotations(new SequenceAnnotationInterval(min + 1, max + 1, direction), annotations, gaps, cumulativeWritten, originalName, isTranslating,
                        isCircular ? ungappedSequenceLength : 0, SequenceCharSequence.valueOf(extraction), isLastInterval, nApproxCodonNumber);
            sequenceResults.add(extraction);

            nGaps += extraction.length();
            nApproxCodonNumber += extraction.length() - CharSequenceUtilities.count('-', extraction);

            // Annotations are not mapped for a sequence with no residues, since the ungapped index
            // lookups have nothing to map to.
            boolean doAnnotationHandling = !options.residuesOnly && gaps.getSequenceGapInformation().getUngappedSequenceLength() != 0;

            if(doAnnotationHandling) {
                List<SequenceAnnotation> originalAnnotations = newCache == null ? SequenceUtilities.getSequenceAnnotationsIncludingImmutableSequencesTrims(sequenceDocument) :
                        newCache.getAnnotations(options.intervals);
                collectAnnotations(newAnnotations, originalAnnotations, oldAnnotationsToAdjustments, sequenceDocument, options, isCircular, gappedSequence, ungappedSequenceLength,
                        gaps, isTranslating, cumulativeWritten, allIntervalsReversed, interval, isFirstInterval, isLastInterval, min, max, reverse);


                for (SequenceTrack sequenceTrack : sequenceTracks) {
                    List<SequenceAnnotation> trackAnnos = trackAnnotations == null ? sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY) :
                            trackAnnotations.get(sequenceTrack).getAnnotations(options.intervals);
                    collectAnnotations(trackNewAnnotations.get(sequenceTrack), trackAnnos,
                            oldAnnotationsToAdjustments, sequenceDocument, options, isCircular, gappedSequence,
                            ungappedSequenceLength, gaps, isTranslating, cumulativeWritten, allIntervalsReversed,
                            interval, isFirstInterval, isLastInterval, min, max, reverse);
                }
            }

            cumulativeWritten += extraction.length();

            extractedRegionAnnotations.addAll(extractedRegions);
        }
        // Flushes the last run of each annotation's intervals, since reordering otherwise happens
        // only when a new source interval starts.
        for (AnnotationAdjustment oldIntervalHandler : oldAnnotationsToAdjustments.values()) {
            oldIntervalHandler.possiblyReverseOrderOfCurrentNewIntervals(allIntervalsReversed);
        }
        CharSequence documentSequence = CharSequenceUtilities.concatenate(sequenceResults);
        if(extractingFromCircularWholeSequence) {
            mergeOriginIntervals(newAnnotations, documentSequence.length());
        }
        if (geneticCode != null) {
            // translation options
            documentSequence = SequenceUtilities.asTranslation(documentSequence, geneticCode, options.translateIncompleteCodons);
            if(options.trimStopCodon && hasSingleTerminalStop(documentSequence)) {
                documentSequence = documentSequence.subSequence(0, documentSequence.length() - 1);
            }
        }

        // Only the first interval is tested. A first interval covering 1..length counts as a
        // full-sequence extraction even if more intervals follow.
        boolean isFullSequenceExtraction = options.intervals.get(0).getMinimumIndex() == 1 && options.intervals.get(0).getMaximumIndex() == ungappedSequenceLength;

        String save;
        if(options.overrideName != null) {
            save = options.overrideName;
        } else {
            // If an output annotation's intervals together are as long as the result, the result
            // is named after that annotation. The last such annotation wins.
            String extractedRegion = null;
            if(!isFullSequenceExtraction) {
                for(SequenceAnnotation annotation : newAnnotations) {
                    List<SequenceAnnotationInterval> annotationIntervals = annotation.getIntervals();
                    int totalSize = 0;
                    for(SequenceAnnotationInterval interval : annotationIntervals) {
                        totalSize += Math.max(interval.getTo(), interval.getFrom()) - Math.min(interval.getTo(), interval.getFrom()) + 1;
                    }
                    if(totalSize == documentSequence.length()) {
                        extractedRegion = annotation.getName();
                    }
                }
            }

            String extractionType;
            if(allIntervalsReversed) {
                extractionType = SequenceExtractionUtilities.REVERSED_NAME_SUFFIX;
            } else if(geneticCode != null) {
                extractionType = "translation";
            } else {
                extractionType = "extraction";
            }
            save = SequenceExtractionUtilities.getExtractionName(extractionType, extractedRegion, originalName, geneticCode != null || allIntervalsReversed || !isFullSequenceExtraction);
        }
        DefaultSequenceDocument extractedSequence = createResultDocument(sequenceDocument, options, geneticCode, isCircular, gappedSequence, ungappedSequenceLength, description, documentSequence);

        if(extractingFromCircularWholeSequence) {
            extractedSequence.setCircular(true);
        }

        extractedSequence.setName(save);
        for(SequenceAnnotation annotation : newAnnotations) {
            extractedSequence.addSequenceAnnotation(annotation);
        }
        for(SequenceAnnotation annotation : extractedRegionAnnotations) {
            extractedSequence.addSequenceAnnotation(annotation);
        }
        addOriginAnnotation(sequenceDocument, extractedSequence, options);
        
        for(Map.Entry<SequenceTrack, List<SequenceAnnotation>> entry : trackNewAnnotations.entrySet()) {
            SequenceTrack originalTrack = entry.getKey();
            List<SequenceAnnotation> annotations = entry.getValue();
            // Tracks are copied even when empty for full-sequence extractions, so the result keeps
            // the same set of tracks.
            if(!annotations.isEmpty() || isFullSequenceExtraction) {
                SequenceTrack newTrack = originalTrack.createCopyWithoutAnnotations();
                newTrack.setAnnotations(annotations);
                extractedSequence.getTrackManager(false).addTrack(newTrack);
            }
        }

        copyDocumentFields(sequenceDocument, extractedSequence, geneticCode != null);
        return extractedSequence;
    }

    /**
     * Rejoins annotations that the circular origin split into a piece ending at the sequence end
     * and a piece starting at 1, both truncated at the cut and in the same direction. They become
     * one interval running past the end. For example, with length 100, 95..100 and 1..5 become
     * 95..105.
     */
    private static void mergeOriginIntervals(List<SequenceAnnotation> newAnnotations, int length) {
        for(SequenceAnnotation annotation : newAnnotations) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            if(intervals.size() > 1) {
                SequenceAnnotationInterval startInterval = null;
                SequenceAnnotationInterval lastInterval = null;
                for(SequenceAnnotationInterval interval : intervals) {
                    if(interval.getMinimumIndex() == 1 && interval.isTruncatedAtMinimumIndex()) {
                        startInterval = interval;
                    } else if(interval.getMaximumIndex() == length && interval.isTruncatedAtMaximumIndex()) {
                        lastInterval = interval;
                    }
                }
                if(startInterval != null && lastInterval != null && startInterval.getDirection() == lastInterval.getDirection()) {
                    annotation.removeInterval(startInterval);
                    annotation.removeInterval(lastInterval);
                    SequenceAnnotationInterval mergedInterval = new SequenceAnnotationInterval(lastInterval.getMinimumIndex(), startInterval.getMaximumIndex() + length, lastInterval.getDirection(),
                            lastInterval.isTruncatedAtMinimumIndex(), startInterval.isTruncatedAtMaximumIndex());
                    annotation.addInterval(mergedInterval);
                }
            }
        }
    }

    /**
     * True only for a single interval on a circular sequence that covers everything between the
     * leading and trailing end gaps.
     */
    private static boolean reachesSequenceEnds(boolean isCircular, List<SequenceAnnotationInterval> intervals, SequenceCharSequence sequence) {
        if(!isCircular || intervals.size() > 1) {
            return false;
        }
        SequenceAnnotationInterval interval = intervals.get(0);
        if(interval.getMinimumIndex() > sequence.getLeadingGapsLength() + 1) {
            return false;
        } else if(interval.getMaximumIndex() < sequence.getTrailingGapsStartIndex()) {
            return false;
        }
        return true;
    }

    /**
     * Maps the source annotations onto the part of the output written for one extraction interval.
     * Every output interval is placed relative to cumulative output so far (reverseGapAligned) and
     * converted to ungapped, output-local coordinates. An annotation seen in an earlier interval
     * is looked up in oldAnnotationsToAdjustments, so its new pieces are appended to the same
     * output annotation instead of producing a duplicate.
     */
    private static void collectAnnotations(List<SequenceAnnotation> newAnnotations, List<SequenceAnnotation> originalAnnotations,
                                           Map<SequenceAnnotation, AnnotationAdjustment> oldAnnotationsToAdjustments, SequenceDocument sequenceDocument,
                                           ExtractionOptions options, boolean isCircular, CharSequence gappedSequence, int ungappedSequenceLength, Gaps gaps,
                                           boolean isTranslating, int reverseGapAligned, boolean allIntervalsReversed, SequenceAnnotationInterval interval,
                                           boolean isFirstInterval, boolean isLastInterval, int min, int max, boolean reverse) {
        List<SequenceAnnotationInterval> baseIntervals = offsetIntervals(options.intervals, isCircular ? ungappedSequenceLength : -1);
        annotationLoop:
        for(SequenceAnnotation originalAnnotation : originalAnnotations) {

            String type = originalAnnotation.getType();
            if(type.equals("extracted region")) {
                // extracted region annotations are handled separately
                continue;
            }

            if(isTranslating) {
                if(type.equals("restriction site")) {
                    // throw out restriction sites.
                    continue;
                }
                originalAnnotation = withoutShortIntervals(originalAnnotation);
                if(originalAnnotation == null) {
                    continue;
                }
            }

            // Need to track this for keeping new intervals in order
            AnnotationAdjustment annotationAdjustment = oldAnnotationsToAdjustments.get(originalAnnotation);
            boolean previouslyAdded = true;
            SequenceAnnotation annotation;
            if(annotationAdjustment == null) {
                annotation = new SequenceAnnotation(originalAnnotation.getName(), type);
                previouslyAdded = false;
                annotationAdjustment = new AnnotationAdjustment(annotation);
            } else {
                annotation = annotationAdjustment.annotation;
            }

            int numberOfMatchingIntervals = 0;

            List<SequenceAnnotationInterval> originalIntervals = originalAnnotation.getIntervals();

            // When every interval of the annotation equals an extraction interval once wrapped
            // into one copy of a circular sequence, only the interval matching the current
            // extraction interval is mapped. This stops the same piece being emitted once per
            // extraction interval.
            boolean allIntevalsWithinAllowedInterval = baseIntervals.containsAll(offsetIntervals(originalIntervals, isCircular ? ungappedSequenceLength : -1));
            // A circular source is extracted from a four-fold repeat of itself, so each annotation
            // interval is expanded into the copies that overlap the current window [min, max].
            if (isCircular) {
                originalIntervals = adjustIntervalsForGaps(min, max, originalIntervals, gaps.getSequenceGapInformation());
            }

            for(int intervalN = 0; intervalN < originalIntervals.size(); intervalN++) {
                SequenceAnnotationInterval originalInterval = originalIntervals.get(intervalN);
                if(allIntevalsWithinAllowedInterval) {
                    if(!sameAfterFrameShift(interval, originalInterval, isCircular ? ungappedSequenceLength : -1)) {
                        continue;
                    }
                }
                int oldMin = originalInterval.getMinimumIndex() - 1;
                int oldMax = originalInterval.getMaximumIndex() - 1;
                boolean truncatedAtMinimumIndex = originalInterval.isTruncatedAtMinimumIndex();
                boolean truncatedAtMaximumIndex = originalInterval.isTruncatedAtMaximumIndex();

                boolean truncateNewIntervalStart = options.truncateAnnotations;
                boolean truncateNewIntervalEnd = options.truncateAnnotations;

                // The direction of the extraction decides which end of the new interval may have
                // been cut. Reversed output swaps start and end, so the flags are swapped here as
                // well.
                if(!isFirstInterval) {
                    // If this isn't the first interval that we're writing to the new sequence, then some of the
                    // annotation might have been trimmed off at the start.
                    if(reverse) {
                        truncateNewIntervalEnd = true;
                    } else {
                        truncateNewIntervalStart = true;
                    }
                }

                if(!isLastInterval) {
                    // If this isn't the last interval that we're writing, then some of the annotation might have been
                    // trimmed off at the end.
                    if(reverse) {
                        truncateNewIntervalStart = true;
                    } else {
                        truncateNewIntervalEnd = true;
                    }
                }

                // Primer and restriction-site annotations are dropped outright if any part of them
                // falls outside the window or was already truncated. They are never kept as
                // partial pieces.
                if(!isExtractableType(type)) {
                    if(oldMin < min || oldMax > max || truncatedAtMinimumIndex || truncatedAtMaximumIndex) {
                        // we don't want to include part of an annotation that was trimmed, eg a primer
                        // that has been trimmed so that it doesn't bind to the sequence.
                        continue annotationLoop;
                    }
                }

                if(truncateNewIntervalStart) {
                    if(oldMin < min) {
                        oldMin = min;
                        truncatedAtMinimumIndex = true;
                    }
                }

                if(truncateNewIntervalEnd) {
                    if(oldMax > max) {
                        oldMax = max;
                        truncatedAtMaximumIndex = true;
                    }
                }

                int initialMin = oldMin;
                int initialMax = oldMax;

                // These shifts bring the interval onto the copy of the circular sequence that
                // overlaps the window. First any negative start is raised by whole sequence
                // lengths, then lengths are added until it no longer lies entirely before min.
                if (isCircular) {
                    while (oldMin < 0) {
                        oldMin += ungappedSequenceLength;
                        oldMax += ungappedSequenceLength;
                    }
                    while (oldMin < min && oldMax < min) {
                        oldMin += ungappedSequenceLength;
                        oldMax += ungappedSequenceLength;
                    }
                }

                if(oldMin <= max && min <= oldMax) {
                    numberOfMatchingIntervals++;
                }

                // Intervals that cannot be truncated are written even when they fall outside the
                // window. Truncatable ones are written only when they overlap it.
                boolean shouldWriteInterval = !truncateNewIntervalStart && !truncateNewIntervalEnd;
                if(shouldWriteInterval || (oldMin <= max && min <= oldMax)) {
                    int trimStartBefore = options.removeGaps ? countEdgeGaps(sequenceDocument, oldMin, oldMax)[0] : 0;
                    int trimEndAfter = options.removeGaps ? countEdgeGaps(sequenceDocument, oldMin, oldMax)[1] : 0;
                    int documentLeadingGapsLength = sequenceDocument.getCharSequence().getLeadingGapsLength();
                    int ungappedoldMin;
                    // Leading end gaps are counted as positions rather than collapsed. For
                    // example, with 3 leading gaps, oldMin 1 maps to -2, so the annotation keeps
                    // its offset relative to the first residue.
                    if(isCircular || oldMin >= documentLeadingGapsLength) {
                        ungappedoldMin = gaps.ungappedResidueTreatingEndGapsLikeInternalGaps0Based(oldMin, true) - trimStartBefore;
                    } else {
                        ungappedoldMin = oldMin - documentLeadingGapsLength;
                    }
                    int documentTrailingGapsStartIndex = sequenceDocument.getCharSequence().getTrailingGapsStartIndex();
                    int ungappedoldMax;
                    // The mirror case for trailing end gaps. Past the trailing gap start, the
                    // distance into the gap run is added to the ungapped index.
                    if(!isCircular && oldMax > documentTrailingGapsStartIndex) {
                        ungappedoldMax = oldMax + gaps.ungappedResidueTreatingEndGapsLikeInternalGaps0Based(oldMax, true) - documentTrailingGapsStartIndex;
                    } else {
                        ungappedoldMax = gaps.ungappedResidueTreatingEndGapsLikeInternalGaps0Based(oldMax, false) + trimEndAfter;
                    }

                    int length = ungappedoldMax - ungappedoldMin;

                    int start = ungappedoldMin - gaps.ungappedResidueTreatingEndGapsLikeInternalGaps0Based(min, true);

                    int end = start + length;

                    SequenceAnnotationInterval.Direction intervalDirection = originalInterval.getDirection();

                    // Mirrors start and end within the window's ungapped length. For example, with
                    // length 10, an interval spanning 2..4 becomes 5..7.
                    if(reverse) {
                        // reverse start/end indices of interval
                        int finalNewSequenceLength = gaps.ungappedResidueTreatingEndGapsLikeInternalGaps0Based(max, false)
                                - gaps.ungappedResidueTreatingEndGapsLikeInternalGaps0Based(min, true) + 1;
                        int tmp = finalNewSequenceLength - 1 - start;
                        start = finalNewSequenceLength - 1 - end;
                        end = tmp;

                        boolean b = truncatedAtMinimumIndex;
                        truncatedAtMinimumIndex = truncatedAtMaximumIndex;
                        truncatedAtMaximumIndex = b;

                        intervalDirection = intervalDirection.reverse();
                    }

                    start += reverseGapAligned;
                    end += reverseGapAligned;

                    // Nucleotide offsets are converted to codon indices. Negative values are
                    // floor-divided, so -1 gives -1, not 0. An interval that starts or ends
                    // mid-codon loses that partial codon and is marked truncated, unless only one
                    // codon remains.
                    if(isTranslating) {
                        // This is expecting only complete codons
                        
                        boolean expectedStart = start % 3 == 0;
                        if(start < 0) {
                            start = (start - 2) / 3;
                        } else {
                            start = start / 3;
                        }

                        boolean expectedEnd = (end + 1) % 3 == 0;
                        if(end < 0) {
                            end = (end - 2) / 3;
                        } else {
                            end = end / 3;
                        }

                        truncatedAtMinimumIndex |= !expectedStart;
                        truncatedAtMaximumIndex |= !expectedEnd;
                        if(!expectedStart && end != start) {
                            // first codon is partial
                            start++;
                        }
                        if(!expectedEnd && end != start) {
                            // last codon is partial
                            end--;
                        }
                    }


                    // The first piece produced from a source interval closes off the previous run.
                    // That run is reversed if the previous source interval ran the other way.
                    if(annotationAdjustment.lastIntervalIndex != intervalN) {
                        // new interval
                        boolean reverseNewIntervals = allIntervalsReversed && !isTranslating;
                        annotationAdjustment.possiblyReverseOrderOfCurrentNewIntervals(reverseNewIntervals);
                        annotationAdjustment.reverseFromIndex = intervalN;
                    }
                    boolean originalIntervalReversed = interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;

                    SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(start + 1, end + 1, intervalDirection,
                            truncatedAtMinimumIndex, truncatedAtMaximumIndex);


                    // Consecutive pieces of the same source interval are merged into one interval
                    // when only gaps separate them in the source. This undoes the splitting caused
                    // by circular copies or gap removal.
                    if(annotationAdjustment.lastIntervalIndex == intervalN && annotationAdjustment.lastReversed == originalIntervalReversed) {
                        // join with previous interval
                        SequenceAnnotationInterval lastInterval = annotation.getIntervals().get(annotation.getIntervals().size() - 1);
                        if(lastInterval.getDirection() == intervalDirection && lastInterval.getLength() > 0 && newInterval.getLength() > 0) {
                            // diff should be gaps
                            
                            //noinspection SimplifiableIfStatement
                            if(!originalIntervalReversed && annotationAdjustment.lastMaxIndex >= 0 && initialMin <= ungappedSequenceLength - 1 &&
                                    (annotationAdjustment.lastMaxIndex < initialMin && CharSequenceUtilities.isAllGaps(gappedSequence.subSequence(annotationAdjustment.lastMaxIndex + 1, initialMin)))) {
                                // joining
                                newInterval = new SequenceAnnotationInterval(lastInterval.getMinimumIndex(), end + 1, intervalDirection,
                                        lastInterval.isTruncatedAtMinimumIndex(), truncatedAtMaximumIndex);
                                initialMin = annotationAdjustment.lastMinIndex;
                                annotation.removeInterval(lastInterval);
                            } else if(originalIntervalReversed && initialMax >= 0 && annotationAdjustment.lastMinIndex <= ungappedSequenceLength - 1
                                    && initialMax < annotationAdjustment.lastMinIndex &&
                                    (CharSequenceUtilities.isAllGaps(gappedSequence.subSequence(initialMax + 1, annotationAdjustment.lastMinIndex)))) {
                                // joining
                                newInterval = new SequenceAnnotationInterval(lastInterval.getMinimumIndex(), end + 1, intervalDirection,
                                        lastInterval.isTruncatedAtMinimumIndex(), truncatedAtMaximumIndex);
                                initialMax = annotationAdjustment.lastMaxIndex;
                                annotation.removeInterval(lastInterval);
                            }
                        }
                    }

                    annotation.addInterval(newInterval);
                    annotationAdjustment.lastIntervalIndex = intervalN;
                    annotationAdjustment.lastMinIndex = initialMin;
                    annotationAdjustment.lastMaxIndex = initialMax;
                    annotationAdjustment.lastReversed = originalIntervalReversed;
                    annotationAdjustment.lastInputReversed = originalInterval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;

                }

            }

            // An annotation is added only once, on the first interval where it overlaps the
            // output. Its qualifiers and name come from a reversed copy when the output is reverse
            // complemented.
            if(!previouslyAdded && numberOfMatchingIntervals > 0) {
                SequenceAnnotation originalChecked = originalAnnotation;
                if(reverse) {
                    originalChecked = originalChecked.reverse(0, SequenceUtilities.getAlphabet(sequenceDocument));
                }
                annotation.addQualifiers(originalChecked.getQualifiers());
                annotation.setName(originalChecked.getName());
                newAnnotations.add(annotation);
                oldAnnotationsToAdjustments.put(originalAnnotation, annotationAdjustment);
            }
        }
    }

    /**
     * Counts how far an interval reaches into the leading and trailing end gaps. These positions
     * are added back so annotations keep their reach into end gaps. Circular sequences have no end
     * gaps here.
     */
    private static int[] countEdgeGaps(SequenceDocument sequenceDocument, int min, int max) {
        if(sequenceDocument.isCircular()) {
            return new int[]{0, 0};
        }
        SequenceCharSequence sequence = sequenceDocument.getCharSequence();
        int leadingGapsTrimmed = Math.max(0, sequence.getLeadingGapsLength() - min);
        int trailingGapsRemoved = Math.max(0, max - sequence.getTrailingGapsStartIndex() + 1);
        return new int[]{leadingGapsTrimmed, trailingGapsRemoved};
    }

    private static List<SequenceAnnotationInterval> offsetIntervals(List<SequenceAnnotationInterval> intervals, int wrapInFrame) {
        if(wrapInFrame <= 0) {
            return intervals;
        }
        List<SequenceAnnotationInterval> offsets = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval interval : intervals) {
            offsets.add(wrapIntoFrame(interval, wrapInFrame));
        }
        return offsets;
    }

    /**
     *
     * @param interval the 1-based interval to shift
     * @param frameSize offsets will be added to the interval to bring it into interval [1..frameSize]. Use a value <= 0 to leave it unshifted
     * @return a version of interval shifted into the above frame
     */
    static SequenceAnnotationInterval wrapIntoFrame(SequenceAnnotationInterval interval, int frameSize) {
        // Shifts by whole frame lengths into 1..frameSize. For example, with frameSize 100,
        // 205..210 becomes 5..10 and -3..2 becomes 97..102. Zero-length intervals at 1 are placed
        // at the far end, frameSize + 1, so both ends compare as equal.
        if(frameSize <= 0) {
            return interval;
        }
        int min = interval.getMinimumIndex();
        if(interval.getLength() ==0 && min == frameSize + 1) {
            return interval;
        }
        if(interval.getLength() == 0 && min == 1) {
            return interval.offsetBy(frameSize);
        }
        if(min > frameSize) {
            interval = interval.offsetBy(-frameSize * ((min - 1) / frameSize));
        }
        if(min < 1) {
            interval = interval.offsetBy(-frameSize * ((min / frameSize) - 1));
        }
        return interval;
    }

    private static boolean sameAfterFrameShift(SequenceAnnotationInterval lhsFrame, SequenceAnnotationInterval anchor, int frameSize) {
        return wrapIntoFrame(lhsFrame, frameSize).equals(wrapIntoFrame(anchor, frameSize));
    }

    /**
     * The stop is trimmed only when the sole '*' is the last character, so a translation with
     * internal stops keeps its final one.
     */
    private static boolean hasSingleTerminalStop(CharSequence translation) {
        return translation.length() > 0 && translation.charAt(translation.length() - 1) == '*' && CharSequenceUtilities.count('*', translation) == 1;
    }

    /**
     * Fast path that returns an immutable subsequence instead of building a new document. It
     * returns null whenever translation, multiple intervals, reverse complementing, a required
     * DefaultSequenceDocument, or annotations that would be cut off need the general path.
     */
    private static ImmutableSequence extractFromImmutable(SequenceDocument sequenceDocument, ExtractionOptions options) {
        if(options.mustGenerateDocument) {
            return null;
        }
        if(!(sequenceDocument instanceof ImmutableSequence)) {
            return null;
        }
        if(options.geneticCode != null) {
            return null;
        }
        if(options.intervals.size() != 1) {
            return null;
        }
        SequenceAnnotationInterval interval = options.intervals.get(0);
        if(interval.getDirection().isDirectedLeft() && (options.allowReverseComplement || sequenceDocument instanceof AminoAcidSequenceDocument)) {
            return null;
        }
        ImmutableSequence sourceSequence = (ImmutableSequence)sequenceDocument;

        if(!options.residuesOnly) {
            // When annotations are being kept, the single interval must span at least from the
            // last leading gap to the first trailing gap. Otherwise annotations could fall outside
            // the subsequence.
            if(interval.getMinimumIndex() - 1 > sourceSequence.getLeadingGapsLength() || interval.getMaximumIndex() - 1 < sourceSequence.getTrailingGapsStartIndex() - 1) {
                // this extraction region does not cover all of the residues
                return null;
            }
        }

        ImmutableSequence extractedSequence = (ImmutableSequence) sourceSequence.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        if(options.removeGaps) {
            extractedSequence = extractedSequence.removeGaps();
        }

        if(options.overrideName != null) {
            extractedSequence = extractedSequence.createCopyWithNewName(options.overrideName);
        }

        return extractedSequence;
    }

    private static boolean isExtractableType(String type) {
        return !type.equals("primer_bind") && !type.equals("primer_bind_reverse") && !type.equals("restriction site");
    }

    private static DefaultSequenceDocument createResultDocument(SequenceDocument sequenceDocument, ExtractionOptions options, GeneticCode geneticCode,
                                                                boolean wasCircular, CharSequence gappedSequence, int ungappedSequenceLength, String description, final CharSequence documentSequence) {
        DefaultSequenceDocument extractedSequence;
        // A translated or amino acid source gives an amino acid document. A chromatogram is
        // rebuilt only for nucleotide graph sources; others give a plain nucleotide document.
        if(sequenceDocument instanceof AminoAcidSequenceDocument || geneticCode != null) {
            extractedSequence = new DefaultAminoAcidSequence("", description, documentSequence, null);
        } else if (options.intervals.size() < 1 || !(sequenceDocument instanceof NucleotideGraphSequenceDocument)) {
            extractedSequence = new DefaultNucleotideSequence("", description, documentSequence, null);
        } else {
            NucleotideGraph graph = buildGraph(sequenceDocument, options, wasCircular, gappedSequence, ungappedSequenceLength);
            extractedSequence = new DefaultNucleotideGraphSequence("", description, documentSequence, null, graph);
            DefaultNucleotideGraphSequence.checkChromatogramValidity((DefaultNucleotideGraphSequence) extractedSequence);
        }
        return extractedSequence;
    }

    private static NucleotideGraph buildGraph(SequenceDocument sequenceDocument, ExtractionOptions options, boolean wasCircular, CharSequence gappedSequence, int ungappedSequenceLength) {
        NucleotideGraph graph;
        List<NucleotideGraph> graphs = new ArrayList<NucleotideGraph>();
        List<SequenceAnnotationInterval> graphIntervals = new ArrayList<SequenceAnnotationInterval>();
        // collect the intervals that we want the graph for
        for(SequenceAnnotationInterval interval : options.intervals) {
            // For circular sources, each interval is split into pieces that each lie within one
            // copy of the sequence. Pieces are taken in reverse order when the interval is reverse
            // complemented, so the graph matches the sequence order.
            if(wasCircular) {
                boolean leftToRight = !interval.getDirection().isDirectedLeft() || !options.allowReverseComplement;
                int minFrame = interval.getMinimumIndex() / ungappedSequenceLength - 1;
                int maxFrame = interval.getMaximumIndex() / ungappedSequenceLength + 1;
                int start = leftToRight ? minFrame : maxFrame;
                int dir = leftToRight ? 1 : -1;
                for(int frame = start; minFrame <= frame && frame <= maxFrame; frame += dir) {
                    int frameStart = frame * ungappedSequenceLength + 1;
                    SequenceAnnotationInterval subinterval = clipInterval(frameStart, frameStart + ungappedSequenceLength - 1, interval);
                    if(subinterval != null) {
                        graphIntervals.add(subinterval.offsetBy(-(frameStart - 1)));
                    }
                }
            } else {
                SequenceAnnotationInterval subinterval = clipInterval(1, ungappedSequenceLength, interval);
                if(subinterval != null) {
                    graphIntervals.add(subinterval);
                }
            }
        }
        for(SequenceAnnotationInterval interval : graphIntervals) {
            PartialNucleotideGraph graphSequence = new PartialNucleotideGraph(gappedSequence,
                    (NucleotideGraph)sequenceDocument, interval, options.allowReverseComplement, options.removeGaps);
            graphs.add(graphSequence);
        }
        if(graphs.size() == 1) {
            graph = graphs.get(0);
        } else {
            graph = new ConcatenatedNucleotideGraph(graphs);
        }
        return graph;
    }

    /**
     * Clips to min..max, keeping the direction. It returns null when nothing is left.
     */
    private static SequenceAnnotationInterval clipInterval(int min, int max, SequenceAnnotationInterval original) {
        int start = original.getMinimumIndex();
        int end = original.getMaximumIndex();
        if(start < min) {
            start = min;
        }
        if(end > max) {
            end = max;
        }
        if(start > end) {
            return null;
        }
        return new SequenceAnnotationInterval(start, end, original.getDirection());
    }

    /**
     * Translation drops intervals of 1 residue or less, which cannot cover a codon. It returns
     * null if nothing is left.
     */
    private static SequenceAnnotation withoutShortIntervals(SequenceAnnotation annotation) {
        SequenceAnnotation returnAnnotation = new SequenceAnnotation(annotation);
        for(SequenceAnnotationInterval interval : new ArrayList<SequenceAnnotationInterval>(returnAnnotation.getIntervals())) {
            if(interval.getLength() <= 1) {
                returnAnnotation.removeInterval(interval);
            }
        }
        return returnAnnotation.getIntervals().isEmpty() ? null : returnAnnotation;
    }

    /**
     * Replaces any existing origin annotation with one placed where the first interval crossing
     * the end of the circular source wraps. No origin is added when no interval crosses the end.
     */
    private static void addOriginAnnotation(SequenceDocument sourceSequence, EditableSequenceDocument extractedSequence, ExtractionOptions options) {
        if(!sourceSequence.isCircular()) {
            return;
        }
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(extractedSequence.getSequenceAnnotations());
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(extractedSequence, "origin", false));
        SequenceAnnotation origin = createOriginAnnotation(sourceSequence, options);
        if(origin == null) {
            return;
        }
        annotations.add(origin);
        extractedSequence.setAnnotations(annotations);
    }

    private static SequenceAnnotation createOriginAnnotation(SequenceDocument sourceSequence, ExtractionOptions options) {
        if(!sourceSequence.isCircular()) {
            return null;
        }
        int excisionPoint = 0;
        for(SequenceAnnotationInterval interval : options.intervals) {
            if(crossesEnd(interval, sourceSequence.getSequenceLength())) {
                // The origin lies between the last base before the wrap and the next one. For
                // example, with length 100, an interval 91..110 as the first interval puts the
                // origin between output positions 10 and 11.
                int originPosition = excisionPoint + (sourceSequence.getSequenceLength() - interval.getMinimumIndex() + 1);
                SequenceAnnotationInterval originIndex = SequenceAnnotationInterval.between(originPosition, originPosition + 1);
                return new SequenceAnnotation("origin", "origin", originIndex);
            }
            excisionPoint += interval.getLength();
        }
        return null;
    }

    private static boolean crossesEnd(SequenceAnnotationInterval interval, int sequenceLength) {
        return interval.getMaximumIndex() > sequenceLength;
    }

    //replaces annotations that cover part of circular seq with copies that have been wrapped to the new origin

    static List<SequenceAnnotationInterval> adjustIntervalsForGaps(int start, int end, List<SequenceAnnotationInterval> originalIntervals, SequenceGapInformation gapInformation) {
        // Expands each interval of a circular annotation into every copy, from two frames before
        // to two frames after, that overlaps the residue span of the window. Each copy is clipped
        // to that span and flagged as truncated where it was cut.
        List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
        GappedIndexIncrementer strategy = new GappedIndexIncrementer(gapInformation);
        boolean includesGap = gapInformation.getUngappedSequenceLength() != gapInformation.getGappedSequenceLength();
        int startIndex = includesGap ? Math.max(start, strategy.getStartIndex()) : start;
        int endIndex = includesGap ? Math.min(end, strategy.getEndIndex() - 1) : end;

        for (SequenceAnnotationInterval originalInterval : originalIntervals) {
            if (originalInterval.getLength() == 0) {
                newIntervals.add(originalInterval);
                continue;
            }
            int max = originalInterval.getMaximumIndex() - 1;
            int min = originalInterval.getMinimumIndex() - 1;
            int ungappedLength = gapInformation.getUngappedSequenceLength();
            int startGappedIndex = gapInformation.getGappedIndex(0);
            // Intervals starting before the first residue are first moved forward by enough whole
            // lengths to reach the first residue.
            int numberInitialFrames = min >= startGappedIndex ? 0 : (startGappedIndex - min - 1) / ungappedLength + 1;
            int minIndex = strategy.shiftByFrames(min, numberInitialFrames);
            int maxIndex = strategy.shiftByFrames(max, numberInitialFrames);

            // "visibleIntervals" are annotations that would "appear" visible to the user.
            // So we don't want to include, for example, start -3, end -1, but we do want
            // start -2, end 1.
            List<Integer> visibleIntervals = new ArrayList<Integer>();
            for (int i = -2; i < 3; i++) {
                int nudgedStart = strategy.shiftByFrames(minIndex, i);
                int nudgedEnd = strategy.shiftByFrames(maxIndex, i);
                if (nudgedStart <= endIndex && startIndex <= nudgedEnd) {
                    visibleIntervals.add(i);
                }
            }


            if (visibleIntervals.size() < 1) {
                newIntervals.add(originalInterval);
                continue;
            }
            // Forward intervals get the later copies first, so the order they are added in matches
            // the reversal later applied per run.
            if (!originalInterval.getDirection().isDirectedLeft()) {
                Collections.reverse(visibleIntervals);
            }
            for (Integer visibleInterval : visibleIntervals) {
                int newMin = strategy.shiftByFrames(minIndex, visibleInterval);
                int newMax = strategy.shiftByFrames(maxIndex, visibleInterval);
                boolean overlapsOriginLeft = originalInterval.isTruncatedAtMinimumIndex();
                boolean overlapsOriginRight = originalInterval.isTruncatedAtMaximumIndex();
                if (newMin < startIndex) {
                    newMin = startIndex;
                    overlapsOriginLeft = true;
                }
                if (newMax > endIndex) {
                    newMax = endIndex;
                    overlapsOriginRight = true;
                }
                SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(newMin + 1, newMax + 1, originalInterval.getDirection(), overlapsOriginLeft, overlapsOriginRight);
                newIntervals.add(newInterval);
            }

        }
        return newIntervals;
    }

    static class GappedIndexIncrementer {
        private final int ungappedLength;
        private final int firstGappedIndex;
        private final int endGappedIndex;
        private final SequenceGapInformation gapInformation;

        GappedIndexIncrementer(SequenceGapInformation gapInformation) {
            this.gapInformation = gapInformation;
            ungappedLength = gapInformation.getUngappedSequenceLength();
            firstGappedIndex = gapInformation.getGappedIndexOfNextResidue(0);
            endGappedIndex = gapInformation.getGappedIndexOfNextResidue(ungappedLength - 1) + 1;
        }

        /**
         * Positions before the first residue or after the last are extended linearly, as negative
         * or past-length ungapped indices, so shifting by whole lengths still works outside the
         * residue span.
         */
        private int toUngappedIndex(int gappedIndex) {
            if (gappedIndex < firstGappedIndex) {
                return gappedIndex - firstGappedIndex;
            } else if (gappedIndex >= endGappedIndex) {
                return ungappedLength + gappedIndex - endGappedIndex;
            } else {
                return gapInformation.getUngappedIndexOfResidueBefore(gappedIndex);
            }
        }

        private int toGappedIndex(int ungappedIndex) {
            // Index zero corresponds to start of actual sequence
            if (ungappedIndex >= ungappedLength) {
                int newRegionUngappedIndexFromZero = ungappedIndex - ungappedLength;
                return endGappedIndex + newRegionUngappedIndexFromZero;
            } else if (ungappedIndex < 0) {
                return firstGappedIndex + ungappedIndex;
            } else {
                return gapInformation.getGappedIndexOfNextResidue(ungappedIndex);
            }
        }

        /**
         * Moves a gapped index by whole sequence lengths, measured in residues, so that the gaps
         * are not counted.
         */
        int shiftByFrames(int originalGappedIndex, int numberFrames) {
            return toGappedIndex(toUngappedIndex(originalGappedIndex) + ungappedLength * numberFrames);
        }

        int getStartIndex() {
            return firstGappedIndex;
        }

        int getEndIndex() {
            return endGappedIndex;
        }
    }

    /**
     * Creates a name for an extracted sequence
     * @param extractionType String that will get appended the sequence, eg "translation"
     * @param gene name of the extracted region.  Can be null if there is none
     * @param originalSequenceName The name of the original sequence
     * @param addPrefix whether to append extractionType to the name
     * @return A name for a sequence, NOT trimmed to fit into either the Document Table (where the sequence name might
     * be too long and have to be truncated, or for naming in other programs like BLAST where a space ends the name
     */
    public static String getExtractionName(String extractionType, String gene, String originalSequenceName, boolean addPrefix) {
        String result = originalSequenceName;
        
        if(gene != null) {
            result += " - " + gene;
        }
        if(addPrefix) {
            result +=  " " + extractionType;
        }
        return result;
    }

    /**
     *
     * @param interval the source interval
     * @param annotations the annotations to check whether they are within a source interval
     * @param gaps the gaps information
     * @param cumulativeWritten how many characters of the final sequence have been written
     * @param originalName the name of the original sequence
     * @param isTranslating if the source sequence is being translated into an amino acid sequence
     * @param wrapAround length of the circular sequence, 0 if it is not circular
     * @param outputSequenceRegion the actual region that is being extracted.  May be removed gaps
     * @param isLastInterval Whether this is the last interval for a larger extraction
     * @param nGaps number of ungapped letters written before the start
     * @return extracted region annotations
     */
    private static List<SequenceAnnotation> extractWithAnnotations(SequenceAnnotationInterval interval, List<SequenceAnnotation> annotations, Gaps gaps,
                                                                   int cumulativeWritten, String originalName, boolean isTranslating, int wrapAround,
                                                                   SequenceCharSequence outputSequenceRegion, boolean isLastInterval, int nGaps) {
        int start = interval.getMinimumIndex();
        int end = interval.getMaximumIndex();

        // The points[i-1] is the first base and points[i] is 1 past the last base for some annotation
        List<Integer> points = splitPoints(start, end, annotations, wrapAround);
        // Bounds of the whole interval in ungapped coordinates. Offsets of each piece are measured
        // from originalStart, or from originalEnd for right-to-left intervals, whose output runs
        // backwards.
        int originalStart = gaps.ungappedResidueTreatingEndGapsLikeInternalGaps(start, true);
        int originalEnd = gaps.ungappedResidueTreatingEndGapsLikeInternalGaps(end, false);

        List<SequenceAnnotation> returnAnnotations = new ArrayList<SequenceAnnotation>();
        for (int splitpoint = 0; splitpoint < points.size() - 1; splitpoint++) {
            final int annotationLeftStart = points.get(splitpoint);

            final int annotationRightEnd = points.get(splitpoint + 1) - 1;

            final SequenceAnnotation originalLonIntervalString = findContainingAnnotation(annotations, annotationLeftStart, annotationRightEnd);

            int samplesStart = gaps.ungappedResidueTreatingEndGapsLikeInternalGaps(annotationLeftStart, true);
            int samplesEnd = gaps.ungappedResidueTreatingEndGapsLikeInternalGaps(annotationRightEnd, false);

            if(samplesEnd < samplesStart) {
                // e.g. everything between this and next shift interval is gaps
                continue;
            }

            int offsetStart = samplesStart - originalStart;
            if(interval.getDirection().isDirectedLeft()) {
                offsetStart = originalEnd - samplesEnd;
            }
            int offsetEnd =  offsetStart + (samplesEnd - samplesStart);

            int startUngappedWithoutGaps = offsetStart + cumulativeWritten;
            int endUngappedWithoutGaps = offsetEnd + cumulativeWritten;

            // Converts to amino acid positions. For example, nucleotide offsets 3..8 become
            // residues 1..2, 0-based.
            if(isTranslating) {
                // Convert nucleotide offsets to amino acid offsets
                int nUngapped = endUngappedWithoutGaps - startUngappedWithoutGaps;
                startUngappedWithoutGaps = startUngappedWithoutGaps / 3;
                endUngappedWithoutGaps = startUngappedWithoutGaps + (nUngapped + 1) / 3 - 1;
            }

            String qualifierSource = originalName;
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            int originalOriginalStart = gaps.ungappedResidueEvenIfNotRemovingGapsTreatingEndGapsLikeInternalGaps(annotationLeftStart, true);
            int originalOriginalEnd = gaps.ungappedResidueEvenIfNotRemovingGapsTreatingEndGapsLikeInternalGaps(annotationRightEnd, false);

            // For a circular source, coordinates past the end wrap back into 1..length. For
            // example, with length 100, 105 becomes 5.
            if(wrapAround > 0) {
                originalOriginalStart = ((originalOriginalStart - 1) % wrapAround) + 1;
                originalOriginalEnd = ((originalOriginalEnd - 1) % wrapAround) + 1;
            }
            int wrapSize = wrapAround;
            // When this piece lies inside an earlier extracted-region annotation, the reported
            // source coordinates are taken from that annotation's saved interval, adjusted by this
            // piece's offsets. Coordinates then refer back to the first source rather than the
            // intermediate sequence.
            if(originalLonIntervalString != null) {
                SequenceAnnotationInterval originalQualifierInterval = originalLonIntervalString.getIntervals().get(0);
                int originalQualifierStart = originalQualifierInterval.getMinimumIndex();
                int originalQualifierEnd = originalQualifierInterval.getMaximumIndex();

                // Clip to original qualifier interval if needed
                int originalQualifierStartCannonical = gaps.ungappedResidueEvenIfNotRemovingGapsTreatingEndGapsLikeInternalGaps(originalQualifierStart, true);
                int originalQualifierEndCannonical = gaps.ungappedResidueEvenIfNotRemovingGapsTreatingEndGapsLikeInternalGaps(originalQualifierEnd, false);
                String intervalString = originalLonIntervalString.getQualifierValue("Extracted interval");
                try {
                    int intervalSize = originalQualifierEndCannonical - originalQualifierStartCannonical + 1;
                    SequenceAnnotationInterval originalQualifierIntervalSaved = new SequenceAnnotationInterval(intervalString);
                    if(originalQualifierIntervalSaved.getLength() != intervalSize) {
                        if(!warnOnInvalidAnnotations) {
                            System.out.println("originalQualifierInterval=" +originalQualifierIntervalSaved.getLength() + "  originalIntervalLengthWithGapsRemoved=" + intervalSize);
                            assert false;
                        }
                        int originalStartSaved = originalQualifierIntervalSaved.getMinimumIndex();
                        int originalEndSaved = originalQualifierIntervalSaved.getMaximumIndex();
                        if(interval.getDirection().isDirectedLeft()) {
                            originalQualifierIntervalSaved = new SequenceAnnotationInterval(originalEndSaved-intervalSize + 1, originalEndSaved);
                        } else {
                            originalQualifierIntervalSaved = new SequenceAnnotationInterval(originalStartSaved, originalStartSaved+intervalSize - 1);
                        }
                    }

                    int offsetFromLeft = gaps.ungappedResidueEvenIfNotRemovingGapsTreatingEndGapsLikeInternalGaps(annotationLeftStart, true) - originalQualifierStartCannonical;
                    int offsetFromRight = originalQualifierEndCannonical - gaps.ungappedResidueEvenIfNotRemovingGapsTreatingEndGapsLikeInternalGaps(annotationRightEnd, false);
                    // A piece must lie inside the containing extracted region. Since points are
                    // split at that region's bounds, crossing them is reported as an error.
                    if(offsetFromLeft < 0  || offsetFromRight < 0) {
                        throw new RuntimeException("New extraction interval must be smaller than original extraction interval because it has been split up.");
                    }

                    if(originalQualifierIntervalSaved.getDirection().isDirectedLeft()) {
                        direction = direction.reverse();
                        originalOriginalEnd = originalQualifierIntervalSaved.getMaximumIndex() - offsetFromLeft;
                        originalOriginalStart = originalQualifierIntervalSaved.getMinimumIndex() + offsetFromRight;
                    } else {
                        originalOriginalStart = originalQualifierIntervalSaved.getMinimumIndex() + offsetFromLeft;
                        originalOriginalEnd = originalQualifierIntervalSaved.getMaximumIndex() - offsetFromRight;
                    }

                    qualifierSource = extractSourceName(originalLonIntervalString.getName());
                    try {
                        String fromString = originalLonIntervalString.getQualifierValue("Original Circular Sequence Length");
                        if(fromString.length() > 0) {
                            wrapSize = Integer.parseInt(fromString);
                        }
                    } catch (NumberFormatException e) {
                        // continue
                    }
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }

            // For linear non-translated output, the region is clamped to the residues in the
            // output. A left-to-right region starting at its own original position is skipped,
            // since it would only restate an identity mapping.
            if(wrapSize <= 0 && !isTranslating) {
                // Keep the region within the leading and trailing gaps of the extracted region.
                int leadingTrimmed = nGaps == 0 ? outputSequenceRegion.getLeadingGapsLength() : 0;

                if(startUngappedWithoutGaps < leadingTrimmed)  {
                    startUngappedWithoutGaps = leadingTrimmed;
                }
                if(isLastInterval) {
                    if(endUngappedWithoutGaps >= cumulativeWritten + outputSequenceRegion.getTrailingGapsStartIndex()) {
                        endUngappedWithoutGaps = cumulativeWritten + outputSequenceRegion.getTrailingGapsStartIndex() - 1;
                    }
                }


                if (direction == SequenceAnnotationInterval.Direction.leftToRight) {
                    int originalStartUngappedNoGapsAdjusted = nGaps + SequenceGapInformation.countUngappedBefore(outputSequenceRegion, startUngappedWithoutGaps - cumulativeWritten) + 1;
                    if(originalStartUngappedNoGapsAdjusted == originalOriginalStart) {
                        continue;
                    }
                }

            }

            if(originalOriginalStart <= originalOriginalEnd) {
                SequenceAnnotation newAnnotationInterval = createExtractedAnnotation(
                        new SequenceAnnotationInterval(originalOriginalStart, originalOriginalEnd, direction), isTranslating, qualifierSource, startUngappedWithoutGaps, endUngappedWithoutGaps, wrapSize);

                returnAnnotations.add(newAnnotationInterval);
            }
        }

        return returnAnnotations;
    }

    private static SequenceAnnotation findContainingAnnotation(List<SequenceAnnotation> originalAnnotations, int zeroBasedStartWithGaps, int zeroBasedEndWithGapsInclusive) {

        for (SequenceAnnotation annotation : originalAnnotations) {
            if(!annotation.getIntervals().isEmpty()) {
                SequenceAnnotationInterval annotationInterval = annotation.getIntervals().get(0);
                if (zeroBasedStartWithGaps >= annotationInterval.getMinimumIndex() && zeroBasedEndWithGapsInclusive <= annotationInterval.getMaximumIndex()) {
                    return annotation;
                }
            }

        }
        return null;
    }

    /**
     * Returns sorted boundaries. Each consecutive pair marks a sub-range that is covered by at
     * most the same extracted-region annotation throughout. An extra point at wrapAround + 1
     * splits a circular interval at the origin.
     */
    private static List<Integer> splitPoints(final int start, final int end, final List<SequenceAnnotation> originalAnnotations, int wrapAround) {
        List<Integer> points = new ArrayList<Integer>();
        // add start and end first so that points[0] = start and the last point is end+1
        points.add(start);
        points.add(end + 1);

        for(SequenceAnnotation annotation : originalAnnotations) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            if(intervals.size() > 0) {
                SequenceAnnotationInterval annotationInterval = intervals.get(0);
                int intervalFrom = annotationInterval.getFrom();
                if(!points.contains(intervalFrom) && intervalFrom > start &&  intervalFrom <= end) {
                    points.add(intervalFrom);
                }
                int intervalTo = annotationInterval.getTo() + 1;
                if(!points.contains(intervalTo) &&  intervalTo > start &&  intervalTo <= end) {
                    // +1 because this is one past the last base of the interval
                    points.add(intervalTo);
                }
            }
        }

        if(wrapAround > 0 && ( ((start < 1 && end >= 1) || (start <= wrapAround && end > wrapAround)) && !points.contains(wrapAround + 1))) {
            // wrapAround = length of sequence (not wrap around point) for circular sequence
            points.add(wrapAround + 1);
        }

        GeneralUtilities.sort(points);

        return points;

    }
    
    /**
     * Takes everything after the first " from " in the name. It returns null when the label is
     * absent or at the very start.
     */
    private static String extractSourceName(String extractedIntervalInfo) {
        String sourceLabel = " from ";
        int sourceIndex = extractedIntervalInfo.indexOf(sourceLabel);
        if(sourceIndex <= 0) {
            return null;
        }
        return extractedIntervalInfo.substring(sourceIndex + sourceLabel.length());

    }

    private static SequenceAnnotation createExtractedAnnotation(SequenceAnnotationInterval intervalExtracted, boolean isTranslating, String name, int min, int max, int wrapAround) {// min and max are 0-based, so add 1 to each
        String interval = intervalExtracted.toString(false);
        SequenceAnnotation newAnnotationInterval = new SequenceAnnotation(
                (isTranslating ? "Translated" : "Extracted") + " region" + " from " + name,
                isTranslating ? "translated region" : "extracted region");
        newAnnotationInterval.addQualifier(isTranslating ? "Translated interval" : "Extracted interval", interval);
        newAnnotationInterval.addInterval(min + 1, max + 1);
        if(wrapAround > 0) {
            newAnnotationInterval.addQualifier("Original Circular Sequence Length", wrapAround + "");
        }
        return newAnnotationInterval;
    }

    private static String reverseString(final String extractedIntervalInfo) {
        return new StringBuilder(extractedIntervalInfo).reverse().toString();
    }

    private interface Gaps {

        /**
         * Converts a 1-based index into the gapped sequence into the corresponding ungapped index, or returns it
         * unchanged when gaps are not being removed.
         *
         * @param indexInclusive index into gapped sequence
         * @param forward when an index falls on a gap, whether to move to the next residue (true) or the previous one
         * @return the corresponding index on the ungapped sequence
         */
        int ungappedResidueTreatingEndGapsLikeInternalGaps(int indexInclusive, boolean forward);

        int ungappedResidueTreatingEndGapsLikeInternalGaps0Based(int indexInclusive, boolean preferNextWhenGapping);

        // Converts to ungapped coordinates even when gaps are not being removed
        int ungappedResidueEvenIfNotRemovingGapsTreatingEndGapsLikeInternalGaps(int indexInclusive, boolean forward);

        SequenceGapInformation getSequenceGapInformation();
    }
}
