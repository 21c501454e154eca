/*
 * Builds new sequence documents from parts of existing ones. It extracts one or more intervals and
 * joins them, and can remove gaps, reverse complement nucleotide pieces and translate to amino
 * acids, while moving feature annotations into the new coordinates. The central path is extract.
 * It first tries a shortcut for immutable sequences. Otherwise it maps positions through a gap
 * mapper and builds each interval's residue text and moved annotations, plus "extracted region"
 * annotations that record where each block came from. It then creates the output document, sets
 * its name, adds the annotations, adds an origin annotation and copies fields. Circular inputs are
 * read as a repeated copy of the residues so that intervals running past the end can be cut in one
 * piece. ExtractionOptions carries the settings, and copies of one options object share its
 * gap-mapper cache.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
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
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/**
 * Holds static helpers only; the private constructor below prevents instances.
 */
public class SequenceExtractionUtilities {
    
    /**
     * Begins with a space. It is appended to mark a reversed sequence, tested to detect reversal
     * by name, and removed to undo it. extract also uses it as the action word when every
     * extracted interval was reverse complemented.
     */
    public static final String REVERSED_NAME_SUFFIX = " (reversed)";
    
    private SequenceExtractionUtilities() {
    }
    
    /**
     * Adds or removes the reversal suffix, so applying it twice restores the name: "seq" gives
     * "seq (reversed)", and "seq (reversed)" gives "seq". An empty name gives the bare suffix, and
     * the bare suffix gives the empty name, so that case also round-trips. originalName must not
     * be null, since length() is called on it first.
     */
    public static String getReversedSequenceName(String originalName) {
        if (originalName.length() == 0) {
            return REVERSED_NAME_SUFFIX;
        }
        if (originalName.equals(REVERSED_NAME_SUFFIX)) {
            return "";
        }
        if (originalName.endsWith(REVERSED_NAME_SUFFIX)) {
            return originalName.substring(0, originalName.length()-REVERSED_NAME_SUFFIX.length());
        }
        // Also removes the suffix when it is written without the leading space, so "seq(reversed)"
        // gives "seq". The spaced form is tested first so that its space is removed with it.
        if (originalName.endsWith("(reversed)")) {
            return originalName.substring(0, originalName.length()-"(reversed)".length());
        }
        return originalName + REVERSED_NAME_SUFFIX;
    }

    /**
     * Immutable sequences report reversal through their own flag. For any other document the name
     * alone decides, and only the spaced suffix counts, so "seq(reversed)" is not treated as
     * reversed here.
     */
    public static boolean isReversedSequence(SequenceDocument seq) {
        if(seq instanceof ImmutableSequence) {
            return ((ImmutableSequence) seq).isReversed();
        }
        return seq.getName().endsWith(REVERSED_NAME_SUFFIX);
    }

    /**
     * Read only in assert expressions and in the length-mismatch branch of
     * splitAnnotationsForInterval, and not assigned anywhere else in this class.
     */
    private static boolean strictChecks = false;
    
    /**
     * Returns null when no genetic code can be resolved from the annotation, including when the
     * annotation is null, and does so before its intervals are read. Otherwise it extracts the
     * annotation's intervals with reverse complementing and gap removal, translates in frame 0
     * with residues only, and returns just the amino acid string.
     */
    @Deprecated
    public static String translate(SequenceDocument in, SequenceAnnotation annotationWithGeneticCode) {
        GeneticCode geneticCode = getGeneticCode(annotationWithGeneticCode);
        if(geneticCode == null) {
            return null;
        }

        return extractIntervals(in, null, geneticCode, 0, true, annotationWithGeneticCode.getIntervals(), true, true).getSequenceString();
    }

    public static SequenceDocument removeGaps(SequenceDocument seq) {
        // Requires a default document type, so the result can be edited.
        return removeGaps(seq, true);
    }

    /**
     * If mustGenerateDefault is set to true, the returned object is always of class DefaultNucleotide(Graph)Sequence or DefaultAminoAcideSequence
     *
     * @param seq
     * @param mustGenerateDefault
     * @return a sequence that does not contain gaps
     */
    public static SequenceDocument removeGaps(SequenceDocument seq, boolean mustGenerateDefault) {
        // Three outcomes. An immutable sequence removes its own gaps when a default type is not
        // required. A copy is extracted over the full length when a default type is required but
        // seq is not one, or whenever any gap is present. Otherwise seq itself is returned
        // unchanged, not a copy.
        if(!mustGenerateDefault && seq instanceof ImmutableSequence) {
            return ((ImmutableSequence) seq).removeGaps();
        }
        else if(!(seq instanceof DefaultSequenceDocument) && mustGenerateDefault || seq.getCharSequence().contains('-')) {
            // Uses one forward interval from 1 to the full length. extract keeps the annotations
            // and shifts them into gap-free coordinates; for a zero-length sequence this interval
            // is 1..0.
            ExtractionOptions options = new ExtractionOptions(new SequenceAnnotationInterval(1, seq.getSequenceLength(), SequenceAnnotationInterval.Direction.leftToRight));
            options.setRemoveGaps(true);
            options.setMustGenerateDefaultSequenceDocument(mustGenerateDefault);
            return extract(seq, options);
        }
        else {
            return seq;
        }
    }

    /**
     * Keeps annotations and allows reverse complementing, but leaves gaps in place. The Interval
     * overload below uses the option defaults instead, so it removes gaps.
     */
    public static DefaultSequenceDocument extractIntervals(SequenceDocument sequence, SequenceAnnotationInterval... intervals) {
        return extractIntervals(sequence, null, null, 0, false, Arrays.asList(intervals), true, false);
    }

    /**
     * Uses the ExtractionOptions defaults: gaps removed, reverse complementing allowed,
     * annotations kept, no translation.
     */
    public static DefaultSequenceDocument extractIntervals(SequenceDocument s, Interval... intervals) {
        return extractIntervals(s, new ExtractionOptions(intervals));
    }

    /**
     *
     * @param unalignedSequence sequence with gaps which will be removed for the purpose of this method
     * @param annotations a list of {@link SequenceAnnotation} objects
     */
    public static List<SequenceAnnotation> adjustAnnotationsForGapRemoval(CharSequence unalignedSequence, List<SequenceAnnotation> annotations) {
        // An empty input returns an immutable empty list, so callers must not add to the result in
        // that case. Otherwise the gap positions of unalignedSequence are indexed once and every
        // annotation is moved into gap-free coordinates.
        if(annotations.isEmpty()) {
            return Collections.<SequenceAnnotation>emptyList();
        }
        return new SequenceGapInformation(unalignedSequence).adjustAnnotationsForGapRemoval(annotations);
    }

    /**
     * Adjusts annotation intervals to account for the gaps in the given sequence.
     * 
     * @param annotations a list of {@link SequenceAnnotation} objects
     */
    public static List<SequenceAnnotation> adjustAnnotationsForGaps(CharSequence borderedSequence, List<SequenceAnnotation> annotations) {
        // The reverse of gap removal: annotations given in gap-free coordinates are moved to where
        // those residues sit in borderedSequence. An empty input again returns the immutable empty
        // list.
        if(annotations.isEmpty()) {
            return Collections.<SequenceAnnotation>emptyList();
        }
        return new SequenceGapInformation(borderedSequence).adjustAnnotationsForGapInsertion(annotations);        
    }

    /**
     * Renames the result and takes the compatible path, so extract does the work.
     */
    public static DefaultSequenceDocument reverseComplement(SequenceDocument seq) {
        return reverseComplement(seq, true);
    }

    /**
     * Every row must be a nucleotide sequence once its gaps are removed, otherwise
     * IllegalArgumentException is thrown before any result is built. Each row's gapped text is
     * reverse complemented as a whole, so the column layout stays aligned. The result also takes
     * the gap-free row documents and each row's referenced sequence. Mate pairs are carried over
     * with their expected distance negated to match the flipped orientation.
     */
    public static SequenceAlignmentDocument reverseComplement(SequenceAlignmentDocument seq) {
        int numberOfSequences = seq.getNumberOfSequences();

        CharSequence[] alignedSequences = new CharSequence[numberOfSequences];
        SequenceDocument[] sequences = new SequenceDocument[numberOfSequences];
        List rowProperties = new ArrayList(numberOfSequences);
        for(int i=0; i < numberOfSequences; i++) {
            SequenceDocument alignedSequence = seq.getSequence(i);
            sequences[i] = SequenceExtractionUtilities.removeGaps(seq.getSequence(i));
            if(!(sequences[i] instanceof NucleotideSequenceDocument)) {
                throw new IllegalArgumentException("Cannot reverse complement non-nucleotide alignments");
            }
            alignedSequences[i] = SequenceUtilities.reverseComplement(alignedSequence.getCharSequence());
            // Kept by row index, parallel to sequences and alignedSequences.
            rowProperties.add(seq.getReferencedSequence(i));
        }
        DefaultAlignmentDocument result = new DefaultAlignmentDocument(sequences, rowProperties, alignedSequences, null, null, getReversedSequenceName(seq.getName()), ProgressListener.EMPTY);
        for(int i=0; i < numberOfSequences; i++) {
            int mateIndex = seq.getMateIndex(i);
            // A negative mate index means the row has no mate.
            if(mateIndex >= 0) {
                result.setMates(i, mateIndex, -seq.getMateExpectedDistance(i));
            }
        }
        return result;
    }

    public static DefaultSequenceDocument reverseComplement(SequenceDocument seq, boolean rename) {
        // Uses the extraction path, which carries annotations, region records and graph data.
        return reverseComplement(seq, rename, true);
    }

    /**
     * Only the nucleotide alphabet is accepted. The compatible path runs one right-to-left
     * extraction over the whole length and returns it. The other path mirrors each annotation
     * itself, reverse complements the residue text into a compact sequence, and builds a reversed
     * graph for graph sequences. Both paths copy circularity.
     */
    public static DefaultNucleotideSequence reverseComplement(SequenceDocument seq, boolean rename, boolean sequencesAreCompatible) {
        DefaultNucleotideSequence noGaps;
        if (SequenceUtilities.getAlphabet(seq) != SequenceDocument.Alphabet.NUCLEOTIDE) {
            throw new IllegalArgumentException("Can only reverse complement nucleotide sequences");
        }

        int sequenceLength = seq.getSequenceLength();
        // A zero-length sequence has nothing to reverse, so an editable copy is returned, renamed
        // if asked. The cast requires that copy to be a nucleotide default document.
        if(sequenceLength == 0) {
            DefaultSequenceDocument noGapsSequenceCopy = SequenceUtilities.createSequenceCopyEditable(seq);
            if(rename) {
                noGapsSequenceCopy.setName(getReversedSequenceName(seq.getName()));
            }
            return (DefaultNucleotideSequence)noGapsSequenceCopy;
        }

        String name = seq.getName();
        String newName = rename ? getReversedSequenceName(name) : name;

        if (sequencesAreCompatible) {
            // With direction rightToLeft and reverse complementing allowed, extract reverse
            // complements the residues. Gap removal is off, so gaps stay in place and are mirrored
            // with the residues. The name override skips extract's own naming and its unique-name
            // step.
            List<SequenceAnnotationInterval> reverseIntervals = new ArrayList<SequenceAnnotationInterval>(1);
            reverseIntervals.add(new SequenceAnnotationInterval(1, sequenceLength, SequenceAnnotationInterval.Direction.rightToLeft));
            ExtractionOptions options = new ExtractionOptions(reverseIntervals);
            options.setOverrideName(newName);
            options.setAllowReverseComplement(true);
            options.setRemoveGaps(false);
            noGaps = (DefaultNucleotideSequence)extractIntervals(seq, options);
        } else {
            // Annotations of type "extracted region" are dropped, not mirrored; every other
            // annotation is mirrored across sequenceLength.
            List<SequenceAnnotation> annotations = seq.getSequenceAnnotations();
            if(!annotations.isEmpty()) {
                List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(annotations.size());
                for(SequenceAnnotation a : annotations) {
                    if(!"extracted region".equals(a.getType())) {
                        newAnnotations.add(a.reverse(sequenceLength, SequenceDocument.Alphabet.NUCLEOTIDE));
                    }
                }
                annotations = newAnnotations;
            }

            // The reverse complement of the sequence's char sequence is cast back to
            // SequenceCharSequence before it is compacted.
            SequenceCharSequence complement = SequenceBuilder.createCompactCharSequence((SequenceCharSequence)SequenceUtilities.reverseComplement(seq.getCharSequence()));

            if(seq instanceof NucleotideGraph) {
                noGaps = new DefaultNucleotideGraphSequence(newName, null, complement, null, DefaultNucleotideGraph.reverseComplement((NucleotideGraph)seq));
            }
            else {
                noGaps = new DefaultNucleotideSequence(newName, complement);
            }

            if(!annotations.isEmpty()) {
                for(SequenceAnnotation annotation : annotations) {
                    noGaps.addSequenceAnnotation(annotation);
                }
            }
        }
        // Circularity is only ever switched on here, never switched off.
        if (seq.isCircular()) {
            noGaps.setCircular(true);
        }
        return noGaps;
    }

    /**
     * A "Genetic code" qualifier whose value equals a code's toString() returns that code at once,
     * even if a transl_table qualifier came earlier. Otherwise the last transl_table value that
     * parses as an integer picks the code by its NCBI table number. Values that do not parse are
     * skipped. For example, transl_table "11" with no matching Genetic code qualifier selects the
     * code whose table number is 11. Returns null when nothing matches.
     */
    public static GeneticCode getGeneticCode(SequenceAnnotation annotation) {
        int ncbiTranslationTableNumber = -1;
        if(annotation != null) {
            for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if(qualifier.getName().equals("Genetic code")) {
                    String value = qualifier.getValue();
                    for(GeneticCode geneticCode : GeneticCode.getGeneticCodes()) {
                        if(geneticCode.toString().equals(value)) {
                            return geneticCode;
                        }
                    }
                }
                if(qualifier.getName().equals("transl_table")) {
                    try {
                        ncbiTranslationTableNumber = Integer.parseInt(qualifier.getValue());
                    } catch (NumberFormatException e1) {
                        //ignore
                    }
                }
            }
        }
        if(ncbiTranslationTableNumber != -1) {
            for(GeneticCode geneticCode : GeneticCode.getGeneticCodes()) {
                if(geneticCode.getNcbiTranslationTableNumber() == ncbiTranslationTableNumber) {
                    return geneticCode;
                }
            }
        }
        return null;
    }

    /**
     * @param unalignedSequence a sequence. This can contain gaps as the implementation handles them internally.
     * @param removeGaps whether to remove gaps (if true) or act as identity map (if removeGaps == false).
     * @return an object mapping between un-gap-removed indexes and gap-removed indexes. Preserves order.
     */
    private static Gaps createGaps(final CharSequence unalignedSequence, final boolean removeGaps) {
        // The gap index is built once here and shared by every method of the returned mapper, so
        // extract caches the mapper rather than rebuild it for each call.
        final SequenceGapInformation gapInformation = new SequenceGapInformation(unalignedSequence);
        return new Gaps() {
            // Converts the 0-based index to 1-based, maps it with the bias and converts back. For
            // example, in "AC--GT" index 2, which is a gap, maps forward to 2, the 'G', which is
            // the third residue. When gaps are kept it is the identity.
            public int ungappedResidue0Based(int index, boolean andForward) {
                if (!removeGaps) {
                    return index;
                }
                else {
                    return ungappedResidueEvenIfNotRemovingGaps(index + 1, andForward) - 1;
                }
            }

            // Identity when gaps are kept; otherwise it maps through the clamped form below.
            public int ungappedResidue(int index) {
                if (!removeGaps) {
                    return index;
                } else {
                    return ungappedResidueEvenIfNotRemovingGaps(index);
                }
            }

            // Clamps the 1-based index into the sequence, maps a gap to the residue before it, and
            // never returns less than 1, so leading gaps count as residue 1. For example, in
            // "--AC" position 4 ('C') maps to residue 2. The clamp uses length() - 1, so an empty
            // sequence leaves the index at -1.
            public int ungappedResidueEvenIfNotRemovingGaps(int index) {
                index--;
                if(index < 0) {
                    index = 0;
                }
                if(index >= unalignedSequence.length()) {
                    index = unalignedSequence.length() - 1;
                }
                return Math.max(1, gapInformation.getUngappedIndexOfThisOrPreviousResidue(index) + 1);
            }

            // Identity when gaps are kept; otherwise it uses the biased mapping below.
            public int ungappedResidue(int index, boolean andForward) {
                if (!removeGaps) {
                    return index;
                } else {
                    return ungappedResidueEvenIfNotRemovingGaps(index, andForward);
                }
            }

            // Unlike the one-argument form, this one neither clamps the index nor floors the
            // result at 1. When andForward is true a gap rounds to the next residue, otherwise to
            // the previous one.
            public int ungappedResidueEvenIfNotRemovingGaps(int index, boolean andForward) {
                index--;
                int ungappedIndex = andForward ? gapInformation.getUngappedIndexOfThisOrNextResidue(index) : gapInformation.getUngappedIndexOfThisOrPreviousResidue(index);
                return ungappedIndex + 1;
            }
        };
    }

    /**
     * Copies organism, taxonomy, common name, a "Taxa ID" string field and, unless the output is a
     * translation, molecule type. A value is copied only when the input has one and the output has
     * none, so values already set on the output are never overwritten. A field the output already
     * displays is not added again, but its value is still set. The method returns at once when the
     * input has no displayable fields, even if it holds values.
     */
    @SuppressWarnings({"unchecked"})
    public static void copyDocumentFields(SequenceDocument input, DefaultSequenceDocument output, boolean fromTranslation) {
        if(input.getDisplayableFields() == null || input.getDisplayableFields().isEmpty()) {
            return;
        }
        List<DocumentField> fieldsToCopy = new LinkedList<DocumentField>();
        fieldsToCopy.add(DocumentField.ORGANISM_FIELD);
        // Molecule type is left out for translations, because extract then produces an amino acid
        // document.
        if(!fromTranslation) {
            fieldsToCopy.add(DocumentField.MOLECULE_TYPE_FIELD);
        }
        fieldsToCopy.add(DocumentField.TAXONOMY_FIELD);
        fieldsToCopy.add(DocumentField.COMMON_NAME_FIELD);
        fieldsToCopy.add(DocumentField.createStringField("Taxa ID", "Taxa ID", "TaxID"));

        // Holds the codes of fields the output already displays, to avoid adding them a second
        // time.
        Set<String> fieldsToHide = new HashSet<String>();
        for(DocumentField existingField : output.getDisplayableFields()) {
            fieldsToHide.add(existingField.getCode());
        }

        for(DocumentField field : fieldsToCopy) {
            String fieldCode = field.getCode();
            Object value = input.getFieldValue(fieldCode);
            Object alreadyContainedValue = output.getFieldValue(fieldCode);
            if(value != null && alreadyContainedValue == null) {
                if(!fieldsToHide.contains(fieldCode)) {
                    output.addDisplayableField(field);
                }
                output.setFieldValue(fieldCode, value);
            }
        }
    }

    /**
     * Remembers the last gap mapper built and the inputs it was built for: the char sequence
     * object, compared by reference, the circular flag and the gap-removal flag. extract
     * synchronizes on this object, so options objects that share it do not interleave their reads
     * and writes of these fields.
     */
    private static class ExtractionGapsCache {
        private SequenceCharSequence sequence;
        private boolean circular;
        private boolean removeGaps;
        private Gaps gaps;
    }

    /**
     * Mutable settings for extract. Most setters return this for chaining, but setIntervals
     * returns nothing. The defaults are: no name override, reverse complementing allowed, gaps
     * removed, no translation, frame 0, annotations kept, annotations outside the intervals not
     * truncated, any result type allowed, trailing stop kept, partial codons allowed.
     */
    public static class ExtractionOptions {
        private String overrideName = null;
        private boolean allowReverseComplement = true;
        private boolean removeGaps = true;
        private GeneticCode geneticCode = null;
        private int translationFrame = 0;
        private boolean residuesOnly = false;
        /**
         * 1-based intervals in the order they are joined. The list is copied on every set, except
         * in the (start, end) constructor, which stores an immutable single-element list.
         */
        private List<SequenceAnnotationInterval> intervals;
        private boolean truncateAnnotations = false;
        private boolean mustGenerateDefault = false;
        private boolean trimTrailingStop = false;
        private boolean partialCodonsAllowed = true;

        /**
         * Copies every setting. The interval list is copied so each copy can change it on its own,
         * while the gap cache is shared so a mapper built for one copy is reused by the others.
         */
        public ExtractionOptions(ExtractionOptions templateForNewOptions) {
            this.overrideName = templateForNewOptions.overrideName;
            this.allowReverseComplement = templateForNewOptions.allowReverseComplement;
            this.removeGaps = templateForNewOptions.removeGaps;
            this.geneticCode = templateForNewOptions.geneticCode;
            this.translationFrame = templateForNewOptions.translationFrame;
            this.residuesOnly = templateForNewOptions.residuesOnly;
            this.intervals = new ArrayList<SequenceAnnotationInterval>(templateForNewOptions.intervals);
            this.truncateAnnotations = templateForNewOptions.truncateAnnotations;
            this.mustGenerateDefault = templateForNewOptions.mustGenerateDefault;
            this.trimTrailingStop = templateForNewOptions.trimTrailingStop;
            this.partialCodonsAllowed = templateForNewOptions.partialCodonsAllowed;
            this.gapsCache = templateForNewOptions.gapsCache;//share the cache between all new objects - will still be valid
        }

        public ExtractionOptions(int start, int end) {
            // The interval's direction is whatever the two-argument SequenceAnnotationInterval
            // constructor gives it.
            this.intervals = Collections.singletonList(new SequenceAnnotationInterval(start, end));
        }

        public ExtractionOptions(List<SequenceAnnotationInterval> intervals) {
            this.intervals = new ArrayList<SequenceAnnotationInterval>(intervals);
        }

        public ExtractionOptions(SequenceAnnotationInterval... intervals) {
            this.intervals = new ArrayList<SequenceAnnotationInterval>(Arrays.asList(intervals));
        }

        public ExtractionOptions(Interval... intervals) {
            // Converts each plain Interval into a SequenceAnnotationInterval, keeping the given
            // order.
            this.intervals = new ArrayList<SequenceAnnotationInterval>();
            for(Interval interval : intervals) {
                this.intervals.add(new SequenceAnnotationInterval(interval));
            }
        }

        /**
         * Sets the name to use for the newly created sequence
         *
         * @param overrideName the new name
         * @return this object for method chaining
         */
        public ExtractionOptions setOverrideName(String overrideName) {
            this.overrideName = overrideName;
            return this;
        }

        public void setIntervals(List<SequenceAnnotationInterval> intervals) {
            // Copies the list, so later changes to the caller's list have no effect here.
            this.intervals = new ArrayList<SequenceAnnotationInterval>(intervals);
        }

        /**
         * Sets whether to remove gaps from the resulting sequence
         *
         * @param removeGaps if true gaps will be removed.  Otherwise they will be kept
         * @return this object for method chaining
         */
        public ExtractionOptions setRemoveGaps(boolean removeGaps) {
            this.removeGaps = removeGaps;
            return this;
        }

        /**
         * Sets whether to allow reverse complementing of sub-sequences
         *
         * @param allowReverseComplement whether sub-sequences with reversed intervals should be reverse complemented
         * @return this object for method chaining
         */
        public ExtractionOptions setAllowReverseComplement(boolean allowReverseComplement) {
            this.allowReverseComplement = allowReverseComplement;
            return this;
        }

        /**
         * Sets whether to only extract residue annotations
         *
         * @param residuesOnly if true only residues will be extracted from the sequence.  Otherwise all annotations will be preserved in the new sequence
         * @return this object for method chaining
         */
        public ExtractionOptions setResiduesOnly(boolean residuesOnly) {
            this.residuesOnly = residuesOnly;
            return this;
        }

        /**
         * Sets the translation options for the new sequence.
         *
         * @param geneticCode      the genetic code to use when translating the new sequence. If this is null no translation will be performed.
         * @param translationFrame frame in which the new sequence should be translated.
         * @return this object for method chaining
         */
        @Deprecated//Use other set translation
        public ExtractionOptions setTranslation(GeneticCode geneticCode, int translationFrame) {
            // Keeps partial trailing codons and any trailing stop codon.
            return setTranslation(geneticCode, translationFrame, true, false);
        }

        /**
         * Sets the translation options for the new sequence.
         *
         * @param geneticCode            the genetic code to use when translating the new sequence. If this is null no translation will be performed.
         * @param translationFrame       frame in which the new sequence should be translated.
         * @param allowPartialCodons     if true then a trailing incomplete codon will be allowed.
         *                               If false then a trailing incomplete codon will be dropped
         * @param trimTrailingStopCodons if true a stop codon at the end of the new sequence will be removed when it is the only stop codon in it.
         * @return this object for method chaining
         */
        public ExtractionOptions setTranslation(GeneticCode geneticCode, int translationFrame, boolean allowPartialCodons, boolean trimTrailingStopCodons) {
            // The frame is the number of residues skipped at the start of the first interval that
            // yields residues, or at its end for a right-to-left interval. extract asserts it is
            // not negative.
            this.geneticCode = geneticCode;
            this.translationFrame = translationFrame;
            this.trimTrailingStop = trimTrailingStopCodons;
            this.partialCodonsAllowed = allowPartialCodons;
            return this;
        }

        /**
         * Sets whether annotations starting or ending in a truncated part of the new sequence should be truncated rather than excluded.
         *
         * @param truncateAnnotations if true then annotations that extend outside of the new sequence will be truncated.  If false then they will be excluded.
         * @return this object for method chaining
         */
        public ExtractionOptions setTruncateAnnotationsIfNecessary(boolean truncateAnnotations) {
            this.truncateAnnotations = truncateAnnotations;
            return this;
        }

        /**
         * Declared after the setters but, like the other fields, set up when an instance is
         * created; the copy constructor then replaces it with the template's cache.
         */
        private ExtractionGapsCache gapsCache = new ExtractionGapsCache();

        /**
         * Sets whether the new sequence must be a {@link DefaultNucleotideSequence} or {@link DefaultAminoAcidSequence} or if other types such as {@link ImmutableSequence}
         * are acceptable.
         *
         * @param mustBeDefault if true then the new sequence will always be an instance of {@link DefaultNucleotideSequence} or {@link DefaultAminoAcidSequence}.
         * @return this object for method chaining
         */
        public ExtractionOptions setMustGenerateDefaultSequenceDocument(boolean mustBeDefault) {
            // When true, the immutable shortcut in extract is never taken.
            this.mustGenerateDefault = mustBeDefault;
            return this;
        }
    }

    /**
     * Maps the positional arguments onto ExtractionOptions. The two-argument setTranslation keeps
     * partial codons and trailing stops, and the delegated call always produces a default
     * document.
     */
    @Deprecated//use extract()
    public static DefaultSequenceDocument extractIntervals(SequenceDocument in, String overrideName, GeneticCode geneticCode, int translationFrame, boolean residuesOnly, List<SequenceAnnotationInterval> intervals, boolean allowReverseComplement, boolean removeGaps) {
        return extractIntervals(in, new ExtractionOptions(intervals).setOverrideName(overrideName).setTranslation(geneticCode, translationFrame).
                        setResiduesOnly(residuesOnly).setAllowReverseComplement(allowReverseComplement).setRemoveGaps(removeGaps));
    }

    /**
     * Returns true for an empty list as well.
     */
    private static boolean allRightToLeft(List<SequenceAnnotationInterval> intervals) {
        for(SequenceAnnotationInterval i : intervals) {
            if(i.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tracks one source annotation while extract builds its moved copy across several extraction
     * intervals. It holds the new annotation, the index of the source interval last added, that
     * interval's original 0-based bounds, whether its section was right-to-left, and whether the
     * source interval itself ran right-to-left. reorderFromIndex is set to a source interval index
     * but is used as a position in the new annotation's interval list.
     */
    private static class AnnotationAdjustment {
        SequenceAnnotation annotation;
        int lastIntervalIndex = -1;
        int lastStart;
        int lastEnd;
        boolean lastReversed;
        boolean lastSourceRightToLeft;
        int reorderFromIndex;

        private AnnotationAdjustment(SequenceAnnotation annotation) {
            this.annotation = annotation;
        }

        /**
         * Reverses the order of the new annotation's intervals from reorderFromIndex to the end
         * and keeps the earlier ones. It acts only when that tail holds at least two intervals and
         * the last source interval's right-to-left flag differs from fullyReversed. For example,
         * [a,b,c,d] with reorderFromIndex 1 becomes [a,d,c,b]. A snapshot is taken first, then
         * every interval is removed and the new order is added back.
         */
        public void possiblyReverseOrderOfCurrentNewIntervals(boolean fullyReversed) {
            if(reorderFromIndex < annotation.getIntervals().size() - 1 && lastSourceRightToLeft != fullyReversed) {
                List<SequenceAnnotationInterval> oldIntervals = new ArrayList<SequenceAnnotationInterval>(annotation.getIntervals());
                List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
                //keep order before reorderFromIndex, reverse order starting at reorderFromIndex
                for(int i = 0; i < reorderFromIndex; i++) {
                    newIntervals.add(oldIntervals.get(i));
                }
                for(int i = reorderFromIndex; i < oldIntervals.size(); i++) {
                    newIntervals.add(oldIntervals.get((reorderFromIndex + oldIntervals.size() - 1) - i));
                }
                for(int i = oldIntervals.size() - 1; i >= 0; i--) {
                    annotation.removeInterval(oldIntervals.get(i));
                }
                for(SequenceAnnotationInterval i : newIntervals) {
                    annotation.addInterval(i);
                }
            }
        }
    }

    /**
     * Extract and translate regions of the given sequence, as defined by the intervals provided.
     * If more than one interval is provided then they will be concatenated.
     *
     * @param in            sequence to extract from
     * @param options       how the sequence should be extracted.
     * @return sequence extracted from the injected sequence
     */
    public static DefaultSequenceDocument extractIntervals(SequenceDocument in, ExtractionOptions options) {
        // Copies the options so the caller's object is left unchanged, and forces a default
        // document so the cast holds. The copy still shares the caller's gap cache.
        return (DefaultSequenceDocument)extract(in, new ExtractionOptions(options).setMustGenerateDefaultSequenceDocument(true));
    }

    /**
     * Extract and translate regions of the given sequence, as defined by the intervals provided.
     * If more than one interval is provided then they will be concatenated.
     *
     * @param in      sequence to extract from
     * @param options how the sequence should be extracted.
     * @return sequence extracted from the injected sequence
     */
    public static SequenceDocument extract(SequenceDocument in, ExtractionOptions options) {
        // A non-null result from the shortcut already honours every option that the shortcut
        // supports.
        ImmutableSequence extractedSequence = extractFromImmutable(in, options);
        if (extractedSequence != null) {
            return extractedSequence;
        }
        int translationFrame = options.translationFrame;
        GeneticCode geneticCode = options.geneticCode;
        assert translationFrame >= 0;

        boolean circular = in.isCircular();
        SequenceCharSequence importSequence = in.getCharSequence();
        // Reads the residues upper-cased, so the extracted text is always upper case.
        CharSequence inputSequence = CharSequenceUtilities.asUpperCase(importSequence);
        final int originalLength = inputSequence.length();
        // A circular sequence is repeated four times so intervals that start before 1 or run past
        // the end can be cut from one continuous string. originalLength keeps the length of a
        // single copy.
        if(circular) {
            inputSequence = CharSequenceUtilities.repeatedCharSequence(inputSequence, 4);
        }
        Gaps gaps;
        ExtractionGapsCache gapsCache = options.gapsCache;
        // The cached mapper is reused only for the very same char sequence object with the same
        // circular and gap-removal flags. For circular input it is built over the repeated text.
        synchronized (gapsCache) {
            if (gapsCache.sequence == importSequence && gapsCache.circular == circular && gapsCache.removeGaps == options.removeGaps) {
                gaps = gapsCache.gaps;
            } else {
                gaps = createGaps(inputSequence, options.removeGaps);
                gapsCache.sequence = importSequence;
                gapsCache.circular = circular;
                gapsCache.gaps = gaps;
                gapsCache.removeGaps = options.removeGaps;
            }
        }

        String sourceName = in.getName();

        String inputDescription = in.getDescription();

        List<SequenceAnnotation> remainingAnnotations = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> regionAnnotations = new ArrayList<SequenceAnnotation>();
        boolean isTranslating = geneticCode != null;

        List<CharSequence> intervalsToExtract = new ArrayList<CharSequence>();
        // translationOffset counts the extracted characters before the current interval and is
        // passed to the region annotations. translatedOffset grows by the same amount, but only
        // after the feature loop, so inside that loop it still holds the length from before this
        // interval.
        int sequenceOffset = 0;//number of non-gap residues extracted so far
        int translationOffset = 0;
        int translatedOffset = 0;
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(options.intervals);
        // When every interval runs right-to-left and reverse complementing is not allowed, the
        // interval order is reversed so the pieces are joined from the rightmost interval to the
        // leftmost.
        if(allRightToLeft(intervals) && !options.allowReverseComplement) {
            Collections.reverse(intervals);
        }
        // Starts true and is ANDed with each non-skipped interval's reverse-complement flag. It
        // stays true only if every extracted interval was reverse complemented, or if none was
        // extracted.
        boolean forceReverseIntervals = true;
        List<SequenceAnnotation> allAnnotations = in.getSequenceAnnotations();
        // Region annotations left by earlier extractions; splitAnnotationsForInterval uses them to
        // trace each block back to its first source.
        List<SequenceAnnotation> oldRegionAnnotations = SequenceUtilities.getAnnotationsOfType(in, "extracted region");

        Map<SequenceAnnotation, AnnotationAdjustment> annotationAdjustments =  new HashMap<SequenceAnnotation, AnnotationAdjustment>();
        for(int i = 0; i < intervals.size(); i++) {
            SequenceAnnotationInterval sectionInterval = intervals.get(i);
            boolean firstInterval = i == 0;
            boolean lastInterval = i == intervals.size() - 1;

            // Converts to 0-based inclusive bounds.
            int intervalStart = sectionInterval.getMinimumIndex() - 1;
            int intervalEnd = sectionInterval.getMaximumIndex() - 1;

            // Shifts by whole sequence lengths so the interval falls inside the repeated text. The
            // end is first brought down to at most three lengths, then a negative start is raised.
            // For example, with length 100, interval 350..360 becomes 0-based 349..359, then
            // 249..259, and interval -5..10 becomes -6..9, then 94..109.
            if(circular) {
                while(intervalEnd > originalLength * 3) {
                    intervalEnd = intervalEnd - originalLength;
                    intervalStart = intervalStart - originalLength;
                }
                while(intervalStart < 0) {
                    intervalStart = intervalStart + originalLength;
                    intervalEnd = intervalEnd + originalLength;
                }
            }

            SequenceAnnotationInterval.Direction direction = sectionInterval.getDirection();
            int trimmedStart = Math.max(intervalStart, 0);
            int trimmedEnd = Math.min(intervalEnd, inputSequence.length() - 1);

            // For frame f, f residues are skipped from the start of a left-to-right interval or
            // from the end of a right-to-left one. With gap removal, the gaps in front of each
            // skipped residue are skipped too, so only residues count. For example, frame 2 on
            // "-ACGT" starting at 0 skips '-', 'A' and 'C', leaving the start on 'G' at 3. Any
            // other direction throws.
            if(translationFrame != 0) {
                if(direction.equals(SequenceAnnotationInterval.Direction.leftToRight)) {
                    for(int j = 0; j < translationFrame; j++) {
                        while (options.removeGaps && trimmedStart < inputSequence.length() && inputSequence.charAt(trimmedStart) == '-') {
                            trimmedStart++;
                        }
                        trimmedStart++;
                    }
                } else {
                    if(!direction.equals(SequenceAnnotationInterval.Direction.rightToLeft)) {
                        throw new IllegalArgumentException("Translation frame != 0 for undirected extraction - don't know what to do");
                    }
                    for(int j = 0; j < translationFrame; j++) {
                        while (options.removeGaps && trimmedEnd >= 0 && inputSequence.charAt(trimmedEnd) == '-') {
                            trimmedEnd--;
                        }
                        trimmedEnd--;
                    }
                }
            }

            // An interval left empty by trimming or by frame skipping is skipped entirely, and the
            // frame stays pending for the next interval.
            if(trimmedStart > trimmedEnd) {
                continue;
            }
            // The frame applies only to the first interval that yields residues.
            translationFrame = 0;

            // Only right-to-left intervals of nucleotide documents are reverse complemented, and
            // only when allowed. Other right-to-left intervals are read forward and their
            // direction flipped to left-to-right, which the region annotations then record.
            boolean reverseComplement = direction.equals(SequenceAnnotationInterval.Direction.rightToLeft) && (options.allowReverseComplement) && (in instanceof NucleotideSequenceDocument);
            forceReverseIntervals &= reverseComplement;
            CharSequence intervalSequence = inputSequence.subSequence(trimmedStart, trimmedEnd + 1);
            if(options.removeGaps) {
                intervalSequence = SequenceUtilities.removeGaps(intervalSequence);
            }
            if(reverseComplement) {
                intervalSequence = SequenceUtilities.reverseComplement(intervalSequence);
            } else if(direction.equals(SequenceAnnotationInterval.Direction.rightToLeft)) {
                direction = direction.reverse();
            }
            intervalsToExtract.add(intervalSequence);

            // Old region annotations are used only when not translating. Each must have exactly
            // one interval lying within the input text; any other is ignored, and an assertion
            // message is built for it.
            List<SequenceAnnotation> regionAnnotationsForInterval = new ArrayList<SequenceAnnotation>();
            if(!isTranslating) {
                for(SequenceAnnotation a : oldRegionAnnotations) {
                    boolean valid = true;
                    List<SequenceAnnotationInterval> aIntervals = a.getIntervals();
                    if(aIntervals.size() == 1 && aIntervals.get(0).getMinimumIndex() >= 1 && aIntervals.get(0).getMaximumIndex() <= inputSequence.length()) {
                        //pass
                    } else {
                        String error = "Found invalid sequence extraction annotation. This should only happen when dealing with sequences created prior to 3.5. Sequence length=" + inputSequence.length() + " Annotation intervals=" + Arrays.toString(aIntervals.toArray());
                        valid = false;
                        assert strictChecks : error;
                    }
                    if(valid) {
                        regionAnnotationsForInterval.add(a);
                    }
                }
            }

            // Region annotations are built now, while translationOffset still holds the text
            // length before this interval, and are added to the output only after the feature
            // loop.
            List<SequenceAnnotation> splitOldRegionAnnotationsForInterval = splitAnnotationsForInterval(new SequenceAnnotationInterval(trimmedStart + 1, trimmedEnd + 1, direction),
                    regionAnnotationsForInterval, gaps, translationOffset, sourceName, isTranslating, circular ? originalLength : 0,
                    SequenceCharSequence.valueOf(intervalSequence), lastInterval, sequenceOffset);

            translationOffset += intervalSequence.length();
            sequenceOffset += intervalSequence.length() - CharSequenceUtilities.count('-', intervalSequence);
            // Feature annotations are moved unless only residues are wanted. Through
            // annotationAdjustments, one source annotation can collect intervals from several
            // extraction intervals.
            if(!options.residuesOnly) {
                ANNOTATION_LOOP:
                for(SequenceAnnotation annotation : allAnnotations) {
                    String type = annotation.getType();

                    // Region annotations are handled by splitAnnotationsForInterval and are not
                    // moved here.
                    if(type.equals("extracted region")) {
                        continue;
                    }

                    // Translated output drops restriction sites and any interval of length 1 or
                    // less. An annotation with no intervals left is skipped.
                    if(isTranslating) {
                        if(type.equals("restriction site")) {
                            continue;
                        }
                        annotation = trimShortIntervals(annotation);
                        if(annotation == null) {
                            continue;//too short to make sense to translate
                        }
                    }
                    AnnotationAdjustment adjustment = annotationAdjustments.get(annotation);
                    boolean canReuseAdjustment = true;
                    SequenceAnnotation newAnnotation;
                    // The first time a source annotation is seen it gets an empty copy with the
                    // same name and type. It is registered and output only if at least one of its
                    // intervals lands in this extraction interval.
                    if(adjustment == null) {
                        newAnnotation = new SequenceAnnotation(annotation.getName(), type);
                        adjustment = new AnnotationAdjustment(newAnnotation);
                        canReuseAdjustment = false;
                    } else {
                        newAnnotation = adjustment.annotation;
                    }

                    int intervalsKept = 0;//the number of intervals we kept at the moment

                    List<SequenceAnnotationInterval> intervalList = annotation.getIntervals();
                    // On circular input each interval is projected onto every copy of the sequence
                    // that overlaps the extraction window.
                    if(circular) {
                        intervalList = wrapIntervalsToCircular(originalLength, trimmedStart, trimmedEnd, intervalList);
                    }
                    for(int intervalIndex = 0; intervalIndex < intervalList.size(); intervalIndex++) {
                        SequenceAnnotationInterval interval = intervalList.get(intervalIndex);
                        int originalIntervalMinimumIndex = interval.getMinimumIndex() - 1;
                        int originalIntervalMaximumIndex = interval.getMaximumIndex() - 1;
                        boolean resultIntervalTruncatedAtStart = interval.isTruncatedAtMinimumIndex();
                        boolean resultIntervalTruncatedAtEnd = interval.isTruncatedAtMaximumIndex();

                        // Edges between joined intervals always truncate. For a forward piece the
                        // start edge is cut unless this is the first interval, and the end edge
                        // unless it is the last. A reverse-complemented piece swaps which edge is
                        // which. The outer edges follow truncateAnnotations.
                        boolean truncateAtStart = options.truncateAnnotations;
                        boolean truncateAtEnd = options.truncateAnnotations;
                        if(!firstInterval) {
                            if (reverseComplement) {
                                truncateAtEnd = true;
                            } else {
                                truncateAtStart = true;
                            }
                        }
                        if(!lastInterval) {
                            if (reverseComplement) {
                                truncateAtStart = true;
                            } else {
                                truncateAtEnd = true;
                            }
                        }

                        // Primer and restriction-site types are never cut. If any of their
                        // intervals reaches outside this extraction interval, or was already
                        // truncated, the whole annotation is skipped for this interval.
                        if(!isAdjustableType(type) && (originalIntervalMinimumIndex < trimmedStart || originalIntervalMaximumIndex > trimmedEnd || resultIntervalTruncatedAtStart || resultIntervalTruncatedAtEnd)) {
                            continue ANNOTATION_LOOP;
                        }

                        // Only the edges that may truncate are clamped to the window and flagged
                        // as truncated.
                        if(truncateAtStart && originalIntervalMinimumIndex < trimmedStart) {
                            originalIntervalMinimumIndex = trimmedStart;
                            resultIntervalTruncatedAtStart = true;
                        }
                        if(truncateAtEnd && originalIntervalMaximumIndex > trimmedEnd) {
                            originalIntervalMaximumIndex = trimmedEnd;
                            resultIntervalTruncatedAtEnd = true;
                        }


                        int intervalStartAdjusted = originalIntervalMinimumIndex;
                        int intervalEndAdjusted = originalIntervalMaximumIndex;

                        // On circular input the interval is moved by whole lengths until it is not
                        // negative and not entirely before the window.
                        if(circular) {
                            while(intervalStartAdjusted < 0) {
                                intervalStartAdjusted += originalLength;
                                intervalEndAdjusted += originalLength;
                            }
                            while(intervalStartAdjusted < trimmedStart && intervalEndAdjusted < trimmedStart) {
                                intervalStartAdjusted += originalLength;
                                intervalEndAdjusted += originalLength;
                            }
                        }

                        // Skips only this source interval; the annotation's other intervals are
                        // still tried.
                        if(intervalStartAdjusted > trimmedEnd || trimmedStart > intervalEndAdjusted) {
                            continue; //annotation out of bounds 
                        }
                        // Maps to gap-free 0-based positions, rounding gaps inward: the start
                        // moves forward and the end moves back. startAdjustment is the offset from
                        // the window's first residue. For example, with "AC--GT", window 0..5 and
                        // a feature over 2..5, the start rounds to 'G' at 2 and the end is 'T' at
                        // 3, so basePairCount is 1, startAdjustment 2 and endAdjustment 3.
                        int adjustedStart = gaps.ungappedResidue0Based(intervalStartAdjusted, true);
                        int basePairCount = gaps.ungappedResidue0Based(intervalEndAdjusted, false) - adjustedStart;
                        int startAdjustment = adjustedStart - gaps.ungappedResidue0Based(trimmedStart, true);
                        int endAdjustment = startAdjustment + basePairCount;

                        intervalsKept++;
                        SequenceAnnotationInterval.Direction newIntervalDirection = interval.getDirection();
                        // Mirrors the positions within the window's gap-free length, swaps start
                        // and end, swaps the truncation flags and flips the direction. For
                        // example, length 10 with offsets 2..4 becomes 5..7.
                        if (reverseComplement) {
                            int length = (gaps.ungappedResidue0Based(trimmedEnd, false) - gaps.ungappedResidue0Based(trimmedStart, true) + 1);
                            int newStartAdjustment = (length - 1) - startAdjustment;
                            int newEndAdjustment = (length - 1) - endAdjustment;
                            startAdjustment = newEndAdjustment;
                            endAdjustment = newStartAdjustment;
                            boolean originalTruncatedAtStart = resultIntervalTruncatedAtStart;
                            resultIntervalTruncatedAtStart = resultIntervalTruncatedAtEnd;
                            resultIntervalTruncatedAtEnd = originalTruncatedAtStart;
                            newIntervalDirection = newIntervalDirection.reverse();
                        }

                        int start = startAdjustment + translatedOffset;
                        int end = endAdjustment + translatedOffset;

                        int translationEndOffset;//A small adjustment to the end of translations to account for having an incomplete codon on the end
                        // Converts nucleotide offsets to codon indexes. A start that is not on a
                        // codon boundary is flagged as truncated and moved to the next codon,
                        // unless that would pass the end codon. An end whose following position is
                        // not on a boundary is flagged and moved back a codon under the same
                        // condition. For example, 4..13 gives codons 2..3.
                        if(isTranslating) {
                            // Handling conversion from nucleotide coordinates to amino acid coordinates
                            boolean startInsideCodon = !((start % 3) == 0);
                            resultIntervalTruncatedAtStart |= startInsideCodon;
                            // (start - 2) / 3 rounds a negative start down rather than toward
                            // zero; for example -1 gives -1.
                            if(start < 0) {
                                start = (start - 2) / 3;
                            } else {
                                start /= 3;
                            }

                            translationEndOffset = end + 1;
                            resultIntervalTruncatedAtEnd |= !(translationEndOffset % 3 == 0);
                            if(end < 0) {
                                start = (end - 2) / 3;
                            } else {
                                end /= 3;
                            }
                            if(startInsideCodon && end != start) {
                                start++;
                            }
                            if(!(translationEndOffset % 3 == 0) && end != start) {
                                end--;
                            }
                        }
                        // A new source interval starts here, so any pending run of intervals is
                        // reordered and a new run begins at this index.
                        if(adjustment.lastIntervalIndex != intervalIndex) {
                            // forceReverseIntervals reflects only the intervals handled so far,
                            // and this pass is skipped for circular input.
                            adjustment.possiblyReverseOrderOfCurrentNewIntervals(forceReverseIntervals && !circular);
                            adjustment.reorderFromIndex = intervalIndex;
                        }
                        boolean reversedAnnotation = sectionInterval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
                        SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(start + 1, end + 1, newIntervalDirection, resultIntervalTruncatedAtStart, resultIntervalTruncatedAtEnd);
                        // When the same source interval was also the last one added, in the same
                        // section direction, and both pieces are non-empty and point the same way,
                        // pieces that were separated in the source only by gaps are merged into
                        // one interval. A forward section checks the text between the previous end
                        // and this start; a reversed section checks the text between this end and
                        // the previous start. The remembered original bounds are widened to cover
                        // the merged span.
                        if(adjustment.lastIntervalIndex == intervalIndex && adjustment.lastReversed == reversedAnnotation) {
                            SequenceAnnotationInterval previousInterval = newAnnotation.getIntervals().get(newAnnotation.getIntervals().size() - 1);
                            if(previousInterval.getDirection() == newIntervalDirection && previousInterval.getLength() > 0 && newInterval.getLength() > 0) {
                                if(!reversedAnnotation && adjustment.lastEnd >= 0 && originalIntervalMinimumIndex <= originalLength - 1 && adjustment.lastEnd < originalIntervalMinimumIndex && CharSequenceUtilities.isAllGaps(inputSequence.subSequence(adjustment.lastEnd + 1, originalIntervalMinimumIndex))) {//previous interval followed by gap
                                    newInterval = new SequenceAnnotationInterval(previousInterval.getMinimumIndex(), end + 1, newIntervalDirection, previousInterval.isTruncatedAtMinimumIndex(), resultIntervalTruncatedAtEnd);
                                    originalIntervalMinimumIndex = adjustment.lastStart;
                                    newAnnotation.removeInterval(previousInterval);
                                } else if(reversedAnnotation && originalIntervalMaximumIndex >= 0 && adjustment.lastStart <= originalLength - 1 && originalIntervalMaximumIndex < adjustment.lastStart && CharSequenceUtilities.isAllGaps(inputSequence.subSequence(originalIntervalMaximumIndex + 1, adjustment.lastStart))) {
                                    newInterval = new SequenceAnnotationInterval(previousInterval.getMinimumIndex(), end + 1, newIntervalDirection, previousInterval.isTruncatedAtMinimumIndex(), resultIntervalTruncatedAtEnd);
                                    originalIntervalMaximumIndex = adjustment.lastEnd;
                                    newAnnotation.removeInterval(previousInterval);
                                }
                            }
                        }
                        newAnnotation.addInterval(newInterval);
                        // Records this piece so the next one from the same source interval can be
                        // merged with it.
                        adjustment.lastIntervalIndex = intervalIndex;
                        adjustment.lastStart = originalIntervalMinimumIndex;
                        adjustment.lastEnd = originalIntervalMaximumIndex;
                        adjustment.lastReversed = reversedAnnotation;
                        adjustment.lastSourceRightToLeft = interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
                    }

                    // Registers the new annotation the first time it gets an interval. Its
                    // qualifiers and name come from the source annotation, or from a reversed copy
                    // of it (built with length 0) when this section was reverse complemented.
                    if(!canReuseAdjustment && intervalsKept > 0) {
                        SequenceAnnotation oldAnnotation = annotation;
                        if(reverseComplement) {
                            oldAnnotation = annotation.reverse(0, SequenceUtilities.getAlphabet(in));
                        }
                        newAnnotation.addQualifiers(oldAnnotation.getQualifiers());
                        newAnnotation.setName(oldAnnotation.getName());
                        remainingAnnotations.add(newAnnotation);
                        annotationAdjustments.put(annotation, adjustment);
                    }
                }
            }
            translatedOffset += intervalSequence.length();
            regionAnnotations.addAll(splitOldRegionAnnotationsForInterval);
        }
        // After all intervals, each annotation's last run is reordered using the final
        // forceReverseIntervals, this time without the exception for circular input.
        for(AnnotationAdjustment a : annotationAdjustments.values()) {
            a.possiblyReverseOrderOfCurrentNewIntervals(forceReverseIntervals);
        }
        CharSequence concatenatedSequence = CharSequenceUtilities.concatenate(intervalsToExtract);
        // The translation keeps or drops a partial last codon according to the options. A trailing
        // '*' is removed only when it is the only stop in the result.
        if(geneticCode != null) {
            concatenatedSequence = SequenceUtilities.asTranslation(concatenatedSequence, geneticCode, options.partialCodonsAllowed);
            if(options.trimTrailingStop && endsWithStopCodon(concatenatedSequence)) {
                concatenatedSequence = concatenatedSequence.subSequence(0, concatenatedSequence.length() - 1);
            }
        }
        // Tests only the first requested interval, in the caller's order, for covering
        // 1..originalLength. An empty interval list makes get(0) throw IndexOutOfBoundsException.
        boolean wholeSequence = options.intervals.get(0).getMinimumIndex() == 1 && options.intervals.get(0).getMaximumIndex() == originalLength;
        String newName;
        // An explicit override name wins. Otherwise, for a partial extraction, the last moved
        // annotation whose interval lengths add up to the result length gives the middle part of
        // the name. For example, source "seq1" and annotation "geneA" give "seq1 - geneA
        // extraction", which is then made unique. A whole, untranslated, unreversed extraction
        // keeps the source name.
        if(options.overrideName != null) {
            newName = options.overrideName;
        } else {
            String annotationName = null;

            if(!wholeSequence) {
                for(SequenceAnnotation a : remainingAnnotations) {
                    int totalLenth = 0;
                    for(SequenceAnnotationInterval i : a.getIntervals()) {
                        totalLenth += (Math.max(i.getTo(), i.getFrom()) - Math.min(i.getTo(), i.getFrom())) + 1;
                    }
                    if(totalLenth == concatenatedSequence.length()) {
                        annotationName = a.getName();
                    }
                }
            }
            String actionName;
            if(forceReverseIntervals) {
                actionName = REVERSED_NAME_SUFFIX;
            } else if(geneticCode != null) {
                actionName = "translation";
            } else {
                actionName = "extraction";
            }
            newName = getExtractionName(actionName, annotationName, sourceName, geneticCode != null || forceReverseIntervals || wholeSequence == false);
            if(!wholeSequence) {
                newName = DocumentUtilities.getUniqueNameForDocument(newName.toString());
            }

        }
        // The document is created without a name, and the name is set right after.
        DefaultSequenceDocument outputSequence = createExtractedDocument(in, options, geneticCode, circular, inputSequence, originalLength, inputDescription, concatenatedSequence);

        outputSequence.setName(newName);
        // Moved features are added first, then region annotations, then the origin annotation,
        // which reads the annotations already present, and finally the copied fields.
        for(SequenceAnnotation annotation : remainingAnnotations) {
            outputSequence.addSequenceAnnotation(annotation);
        }
        for(SequenceAnnotation annotation : regionAnnotations) {
            outputSequence.addSequenceAnnotation(annotation);
        }
        addOriginAnnotation(in, outputSequence, options);
        copyDocumentFields(in, outputSequence, geneticCode != null);

        return outputSequence;
    }


    /**
     * True only when the sequence ends in '*' and that is its only '*'. For example, "MK*" is true
     * and "M*K*" is false.
     */
    private static boolean endsWithStopCodon(CharSequence aminoAcids) {
        return aminoAcids.length() > 0 && aminoAcids.charAt(aminoAcids.length() - 1) == '*' && CharSequenceUtilities.count('*', aminoAcids) == 1;
    }

    /**
     * Returns null whenever the request needs the general path.
     */
    private static ImmutableSequence extractFromImmutable(SequenceDocument in, ExtractionOptions options) {
        //options is overly general so we check for simple cases first and delegate where possible
        if(options.mustGenerateDefault) {
            return null;//specified to create default document
        }
        if(!(in instanceof ImmutableSequence)) {
            return null;//not immutable
        }
        if(options.geneticCode != null) {
            return null;//need to translate
        }
        if(options.intervals.size() != 1) {
            return null;//multiple intervals - not supported by this method
        }
        SequenceAnnotationInterval interval = options.intervals.get(0);
        // Reversing is refused for a left-directed interval when reverse complementing is allowed,
        // and for any left-directed interval on an amino acid sequence. A left-directed nucleotide
        // interval with reverse complementing off is read forward here.
        if(interval.getDirection().isDirectedLeft() && (options.allowReverseComplement || in instanceof AminoAcidSequenceDocument)) {
            return null;//reverse complement - not supported by this method
        }
        ImmutableSequence immutableSeq = (ImmutableSequence)in;
        // Unless only residues are wanted, the interval must start no later than the first residue
        // and end no earlier than the last, so only terminal gaps are cut. For example, with 3
        // leading gaps and trailing gaps from 0-based 10, interval 2..12 passes.
        if(!options.residuesOnly && (interval.getMinimumIndex() - 1 > immutableSeq.getLeadingGapsLength() || interval.getMaximumIndex() - 1 < immutableSeq.getTrailingGapsStartIndex() - 1)) {
            return null;//annotations might need to be extracted - not supported by this method
        }
        // subSequence takes a 0-based start and an exclusive end, so 1-based min..max becomes (min
        // - 1, max).
        ImmutableSequence immutableExtracted = (ImmutableSequence) immutableSeq.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        if(options.removeGaps) {
            immutableExtracted = immutableExtracted.removeGaps();
        }
        if(options.overrideName != null) {
            immutableExtracted = immutableExtracted.createCopyWithNewName(options.overrideName);
        }
        return immutableExtracted;
    }

    /**
     * Primer binding and restriction-site annotations are kept whole or dropped; every other type
     * may be clamped.
     */
    private static boolean isAdjustableType(String type) {
        return !type.equals("primer_bind") && !type.equals("primer_bind_reverse") && !type.equals("restriction site");
    }

    private static DefaultSequenceDocument createExtractedDocument(SequenceDocument in, ExtractionOptions options, GeneticCode geneticCode, boolean circular, CharSequence inputSequence, int originalLength, String inputDescription, CharSequence concatenatedSequence) {
        // Amino acid input, or any translation, gives an amino acid document. Nucleotide graph
        // input gives a graph document whose graph is cut to the same intervals and checked.
        // Anything else gives a plain nucleotide document. Every result is created with an empty
        // name.
        if((in instanceof AminoAcidSequenceDocument) || geneticCode != null) {
            return new DefaultAminoAcidSequence("", inputDescription, concatenatedSequence, null);
        }
        if(options.intervals.size() >= 1 && in instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraph graph = createGraphForIntervals(in, options, circular, inputSequence, originalLength);
            DefaultNucleotideGraphSequence outputSequence = new DefaultNucleotideGraphSequence("", inputDescription,         concatenatedSequence, null, graph);
            DefaultNucleotideGraphSequence.checkChromatogramValidity(outputSequence);
            return outputSequence;
        }

        return new DefaultNucleotideSequence("", inputDescription, concatenatedSequence, null);
    }

    /**
     * Cuts each requested interval into pieces that each lie within one copy of the sequence,
     * shifts them into 1..originalLength and builds a partial graph for each piece. A single piece
     * is returned as it is; more pieces are joined. For example, with length 100 the forward
     * interval 90..110 visits copies -1..2 and keeps 90..100 and 101..110, the second shifted to
     * 1..10.
     */
    private static NucleotideGraph createGraphForIntervals(SequenceDocument in, ExtractionOptions options, boolean circular, CharSequence originalSequence, int originalLength) {
        List<NucleotideGraph> graphs = new ArrayList<NucleotideGraph>();
        List<SequenceAnnotationInterval> clippedIntervals = new ArrayList<SequenceAnnotationInterval>();
        SequenceAnnotationInterval clippedInterval;
        for(SequenceAnnotationInterval i : options.intervals) {
            if(circular) {
                boolean forward = !(i.getDirection().isDirectedLeft() && options.allowReverseComplement);
                int loop1 = (i.getMinimumIndex() / originalLength) - 1;
                int loop2 = (i.getMaximumIndex() / originalLength) + 1;
                // Copies are visited in ascending order for forward pieces and in descending order
                // when the interval will be reverse complemented, matching the reversed order of
                // the residues.
                for(int loop = forward ? loop1 : loop2; loop1 <= loop && loop <= loop2; loop += forward ? 1 : -1) {
                    int first = originalLength * loop + 1;
                    clippedInterval = clipInterval(first, first + originalLength - 1, i);
                    if(clippedInterval != null) {
                        clippedIntervals.add(clippedInterval.offsetBy(-(first - 1)));
                    }
                }

            }
            else {
                clippedInterval = clipInterval(1, originalLength, i);
                if(clippedInterval != null) {
                    clippedIntervals.add(clippedInterval);
                }
            }

        }
        for(SequenceAnnotationInterval i : clippedIntervals) {
            graphs.add(new PartialNucleotideGraph(originalSequence, (NucleotideGraph) in, i, options.allowReverseComplement, options.removeGaps));
        }
        return graphs.size() == 1 ? graphs.get(0) : new ConcatenatedNucleotideGraph(graphs);
    }

    /**
     * Returns null when the interval lies wholly outside start..end, otherwise the overlap with
     * the interval's direction.
     */
    private static SequenceAnnotationInterval clipInterval(int start, int end, SequenceAnnotationInterval interval) {
        int intervalMin = interval.getMinimumIndex();
        int intervalMax = interval.getMaximumIndex();
        if(intervalMin < start) {
            intervalMin = start;
        }
        if(intervalMax > end) {
            intervalMax = end;
        }
        if(intervalMin > intervalMax) {
            return null;
        }
        return new SequenceAnnotationInterval(intervalMin, intervalMax, interval.getDirection());
    }

    /**
     * Works on a copy, so the caller's annotation is not changed. It removes every interval of
     * length 1 or less while iterating a snapshot, and returns null when none are left.
     */
    private static SequenceAnnotation trimShortIntervals(SequenceAnnotation annotation) {
        annotation = new SequenceAnnotation(annotation);
        for(SequenceAnnotationInterval i : new ArrayList<SequenceAnnotationInterval>(annotation.getIntervals())) {
            if(i.getLength() <= 1) {
                annotation.removeInterval(i);
            }
        }
        if(annotation.getIntervals().isEmpty()) {
            return null;
        }
        return annotation;
    }

    /**
     * For a circular old sequence, replaces any "origin" annotations on the new sequence with one placed where an
     * extraction interval crosses the end of the old sequence. If no interval crosses it, the new sequence is left unchanged.
     *
     * @param oldSequence  the sequence being extracted from
     * @param newSequence  the sequence created by extraction
     * @param options the options to use when extracting from the old sequence to the new sequence
     */
    @SuppressWarnings({"unchecked"})//for List<SequenceAnnotation>
    private static void addOriginAnnotation(SequenceDocument oldSequence, EditableSequenceDocument newSequence, ExtractionOptions options) {
        if(!oldSequence.isCircular()) {
            return;
        }
        // A copy of the new sequence's annotations without any origin annotation; it replaces them
        // only if a new origin is created below.
        List<SequenceAnnotation> originalAnnotations = new ArrayList<SequenceAnnotation>(newSequence.getSequenceAnnotations());
        originalAnnotations.removeAll(SequenceUtilities.getAnnotationsOfType(newSequence, "origin"));

        SequenceAnnotation origin = createOriginAnnotation(oldSequence, options);
        if(origin == null) {
            return;
        }
        originalAnnotations.add(origin);
        newSequence.setAnnotations(originalAnnotations);
    }

    /**
     * Walks the requested intervals in order, adding up their lengths, and places the origin in
     * the first interval whose end passes the sequence length. For example, with length 100 and
     * intervals [1..10, 90..110], the position is 10 + (100 - 90 + 1) = 21, which gives the empty
     * interval 22..21. Positions count requested length, before any gap removal or translation.
     */
    private static SequenceAnnotation createOriginAnnotation(SequenceDocument oldSequence, ExtractionOptions options) {
        if(!oldSequence.isCircular()) {
            return null;
        }
        int currentPosition = 0;
        for(SequenceAnnotationInterval interval : options.intervals) {
            if(extendsBeyondLength(interval, oldSequence.getSequenceLength())) {
                SequenceAnnotationInterval originInterval = emptyIntervalAt(currentPosition + (oldSequence.getSequenceLength() - interval.getMinimumIndex() + 1));
                return new SequenceAnnotation("origin", "origin", originInterval);
            }
            currentPosition +=  interval.getLength();
        }
        return null;
    }

    /**
     * An empty interval whose start is one past its end marks the boundary after that many
     * residues.
     */
    private static SequenceAnnotationInterval emptyIntervalAt(int position) {
        return new SequenceAnnotationInterval(position + 1, position, SequenceAnnotationInterval.Direction.leftToRight);
    }

    private static boolean extendsBeyondLength(SequenceAnnotationInterval interval, int length) {
        // True when the interval runs past the end of a sequence of this length, which means it
        // wrapped on a circular sequence.
        return interval.getMaximumIndex() > length;
    }

    /**
     * Projects each 1-based interval onto every copy, from two lengths below to two above, that
     * overlaps the 0-based window start..end. Each projection is clamped to the window, and a
     * clamped end is flagged as truncated. An interval that overlaps no copy is kept unchanged.
     * For example, with length 100 and window 90..109, interval 1..15 becomes 101..110, truncated
     * at its end.
     */
    private static List<SequenceAnnotationInterval> wrapIntervalsToCircular(int sequenceLength, int start, int end, List<SequenceAnnotationInterval> intervals) {
        List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval i : intervals) {
            int startAdjusted = i.getMinimumIndex() - 1;
            int endAdjusted = i.getMaximumIndex() - 1;
            while(startAdjusted < 0) {
                startAdjusted += sequenceLength;
                endAdjusted += sequenceLength;
            }
            List<Integer> loopsIncluded = new ArrayList<Integer>();
            for(int loop = -2; loop < 3; loop++) {
                if(startAdjusted + sequenceLength * loop <= end && start <= endAdjusted + sequenceLength * loop) {
                    loopsIncluded.add(loop);
                }
            }
            if(loopsIncluded.size() < 1) {
                newIntervals.add(i);
                continue;
            }
            // Copies are listed in descending order for intervals that are not directed left, and
            // in ascending order otherwise.
            if(!i.getDirection().isDirectedLeft()) {
                Collections.reverse(loopsIncluded);
            }
            for(Integer loop : loopsIncluded) {
                int newStart = startAdjusted + (sequenceLength * loop);
                int newEnd = endAdjusted + (sequenceLength * loop);
                boolean truncatedStart = i.isTruncatedAtMinimumIndex();
                boolean truncatedEnd = i.isTruncatedAtMaximumIndex();
                if(newStart < start) {
                    newStart = start;
                    truncatedStart = true;
                }
                if(newEnd > end) {
                    newEnd = end;
                    truncatedEnd = true;
                }
                newIntervals.add(new SequenceAnnotationInterval(newStart + 1, newEnd + 1, i.getDirection(), truncatedStart, truncatedEnd));
            }
        }
        return newIntervals;
    }

    
    /**
     * Builds names such as "seq1 - geneA extraction". A null newName leaves out the " - " part,
     * and when includeActionName is false the action word is left out as well.
     */
    public static String getExtractionName(String actionName, String newName, String sourceName, boolean includeActionName) {
        String result = sourceName;
        if(newName != null) {
            result = result + " - " + newName;
        }
        if(includeActionName) {
            result = result + " " + actionName;
        }
        return result;
    }

    /**
     * @param originalCircularSequenceLength length of a circular sequence before any translation was performed.
     *                                       A value of 0 or less means the sequence is not circular
     * @return a list of annotations for the given selection
     */
    private static List<SequenceAnnotation> splitAnnotationsForInterval(SequenceAnnotationInterval interval,
                                                                List<SequenceAnnotation> annotations,
                                                                Gaps gaps, 
                                                                int offset,
                                                                String sourceName,
                                                                boolean translating,
                                                                int originalCircularSequenceLength,
                                                                SequenceCharSequence extractedSequence,
                                                                boolean isLastInterval, int ungappedOffset) {
        // Cuts the extraction interval at the start and the end + 1 of each old region annotation,
        // and at the wrap point of a circular sequence. One region annotation is emitted for each
        // piece that contains residues. Its own interval, refStart..refEnd, is its place in the
        // result (in codons when translating). Its qualifier records the source range, taken from
        // an enclosing old region's "Extracted interval" when there is one, so the chain leads
        // back to the first source.
        int min = interval.getMinimumIndex();//1-based
        int max = interval.getMaximumIndex();//1-base
 
        List<Integer> splitPoints = collectSplitPoints(min, max, annotations, originalCircularSequenceLength);           
        // First and last residue of the whole interval, with gaps rounded inward.
        int firstBp = gaps.ungappedResidue(min, true);//the first non-gap BP for this whole selection
        int lastBp =  gaps.ungappedResidue(max, false);//the last bp for this whole selection

        List<SequenceAnnotation> annotationsForInterval = new ArrayList<SequenceAnnotation>();
        // Each pair of consecutive split points is one piece, from the first point to one before
        // the next.
        for(int j = 0; j < splitPoints.size() - 1; j++) {
            int currentStart = splitPoints.get(j);//1-based
            int currentEnd = splitPoints.get(j + 1) - 1;//1-based

            SequenceAnnotation sourceAnnotation = findAnnotationContaining(annotations, currentStart, currentEnd);

            int ungappedCurrentStart = gaps.ungappedResidue(currentStart, true);
            int ungappedCurrentEnd = gaps.ungappedResidue(currentEnd, false);

            if(ungappedCurrentEnd < ungappedCurrentStart) {//terminal gaps, or inner gaps
                continue;
            }

            //start and end indexes relative to the start of this block
            int innerStart = ungappedCurrentStart - firstBp;
            if(interval.getDirection().isDirectedLeft()) {
                innerStart = lastBp - ungappedCurrentEnd;
            }
            int size = ungappedCurrentEnd - ungappedCurrentStart;
            int innerEnd = innerStart + size;
            int refStart = innerStart + offset;
            int refEnd = innerEnd + offset;

            // Converts to codons. For example, refStart 6 and refEnd 14 give refStart 2 and refEnd
            // 2 + (9 / 3) - 1 = 4.
            if(translating) {
                int refDiff = refEnd - refStart;
                refStart /= 3;
                refEnd = refStart + ((refDiff + 1) / 3) - 1;
            }
            int originalLength = originalCircularSequenceLength;
            String originalSequenceName = sourceName;
            SequenceAnnotationInterval.Direction direction = interval.getDirection();

            // The piece's source range in gap-free residue numbers. On circular input it wraps
            // into 1..length, so 105 becomes 5 for length 100.
            int currentStartMinimumIndex = gaps.ungappedResidueEvenIfNotRemovingGaps(currentStart, true);//1 based
            int currentEndMaximumIndex = gaps.ungappedResidueEvenIfNotRemovingGaps(currentEnd, false);//1 based
            if (originalCircularSequenceLength > 0) {
                currentStartMinimumIndex = (currentStartMinimumIndex - 1) % originalCircularSequenceLength + 1;
                currentEndMaximumIndex = (currentEndMaximumIndex - 1) % originalCircularSequenceLength + 1;
            }
            
            // Rebases the range onto the old region's recorded source interval. For example, an
            // old region over 11..20 recorded as "101..110", with piece 13..16, gives startDiff 2
            // and endDiff 4, so 103..106. If the recorded interval runs leftward it gives 105..108
            // and the direction is flipped.
            if(sourceAnnotation != null) {//adjust coordinates and source according to "Extracted interval" qualifier
                SequenceAnnotationInterval oldAnnotationInterval = sourceAnnotation.getIntervals().get(0);
                int oldAnnotationStart = oldAnnotationInterval.getMinimumIndex();
                int oldAnnotationEnd = oldAnnotationInterval.getMaximumIndex();
                int oldAnnotationStartMinimumIndex = gaps.ungappedResidueEvenIfNotRemovingGaps(oldAnnotationStart, true);//1 based
                int oldAnnotationEndMaximumIndex = gaps.ungappedResidueEvenIfNotRemovingGaps(oldAnnotationEnd, false);//1 based
                String originalInterval = sourceAnnotation.getQualifierValue("Extracted interval");
                try {
                    int deletionsOrGaps = ((oldAnnotationEndMaximumIndex - oldAnnotationStartMinimumIndex) + 1);
                    SequenceAnnotationInterval originalQualifierInterval = new SequenceAnnotationInterval(originalInterval);
                    if(originalQualifierInterval.getLength() != deletionsOrGaps) {
                        if(!strictChecks) {
                            System.out.println("originalQualifierInterval=" + originalQualifierInterval.getLength() + "  originalIntervalLengthWithGapsRemoved=" + deletionsOrGaps);
                            assert false;
                        }
                        int minimumIndex = originalQualifierInterval.getMinimumIndex();
                        int maximumIndex = originalQualifierInterval.getMaximumIndex();

                        // Keep the end of the qualifier interval that matches the extraction direction and use the expected length
                        if(interval.getDirection().isDirectedLeft()) {
                            originalQualifierInterval = new SequenceAnnotationInterval(maximumIndex - deletionsOrGaps + 1, maximumIndex);
                        }
                        else {
                            originalQualifierInterval = new SequenceAnnotationInterval(minimumIndex, minimumIndex + deletionsOrGaps - 1);
                        }
                    }
                    //calculate relative length of the sub-interval of the sub-annotation we are splitting up
                    int startDiff = gaps.ungappedResidueEvenIfNotRemovingGaps(currentStart, true) - oldAnnotationStartMinimumIndex;//will be 0 if not split up
                    int endDiff = oldAnnotationEndMaximumIndex - gaps.ungappedResidueEvenIfNotRemovingGaps(currentEnd, false);//will be 0 if not split up
                    // A piece that reaches outside the old region it was matched to throws
                    // RuntimeException instead of producing a range.
                    if(startDiff < 0 || endDiff < 0) {
                        throw new RuntimeException("New extraction interval must be smaller than original extraction interval because it has been split up.");
                    }
                    if(originalQualifierInterval.getDirection().isDirectedLeft()) {
                        direction = direction.reverse();
                        currentEndMaximumIndex = originalQualifierInterval.getMaximumIndex() - startDiff;
                        currentStartMinimumIndex = originalQualifierInterval.getMinimumIndex() + endDiff;
                    } else {
                        currentStartMinimumIndex = originalQualifierInterval.getMinimumIndex() + startDiff;
                        currentEndMaximumIndex = originalQualifierInterval.getMaximumIndex() - endDiff;
                    }

                    // The source name is the text after " from " in the old region's name, and is
                    // null when that text is missing.
                    originalSequenceName = parseSourceName(sourceAnnotation.getName());
                    // An empty or non-numeric circular-length qualifier leaves originalLength
                    // unchanged.
                    try {
                        String originalCircularSequenceLengthString = sourceAnnotation.getQualifierValue("Original Circular Sequence Length");
                        if(originalCircularSequenceLengthString.length() > 0) {
                            originalLength = Integer.parseInt(originalCircularSequenceLengthString);
                        }
                    } catch(NumberFormatException e) {//pass
                    }
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            
            if(originalLength <= 0 && !translating) {//don't create unneeded annotations
                // Leading gaps are skipped only for the first interval with residues, and trailing
                // gaps only for the last interval. A forward piece whose first residue keeps its
                // residue number in the result is skipped.
                int gapLength = ungappedOffset == 0 ? extractedSequence.getLeadingGapsLength() : 0;

                if(refStart < gapLength) {
                    refStart = gapLength;
                }
                if(isLastInterval && refEnd >= offset + extractedSequence.getTrailingGapsStartIndex()) {
                    refEnd = offset + extractedSequence.getTrailingGapsStartIndex() - 1;
                }
                if(direction == SequenceAnnotationInterval.Direction.leftToRight && (ungappedOffset + SequenceGapInformation.getUngappedIndexOfThisOrNextResidue(extractedSequence, refStart - offset) + 1) == currentStartMinimumIndex) {
                    continue;
                }
            }
            // Pieces whose computed source range would be empty or inverted produce no annotation.
            if (currentStartMinimumIndex <= currentEndMaximumIndex) {
                annotationsForInterval.add(createRegionAnnotation(new SequenceAnnotationInterval(currentStartMinimumIndex, currentEndMaximumIndex, direction), translating, originalSequenceName, refStart, refEnd, originalLength));
            }
        }


        return annotationsForInterval;
    }

    /**
     * @param annotations to search
     * @param minimum     inclusive starting index
     * @param maximum     inclusive end index
     * @return the first annotation in the list that contains the region specified if there is one otherwise returns null.
     */
    private static SequenceAnnotation findAnnotationContaining(List<SequenceAnnotation> annotations, int minimum, int maximum) {
        // Only each annotation's first interval is tested, and the first annotation in list order
        // that contains minimum..maximum wins.
        SequenceAnnotation annotationToUse = null;
        for(SequenceAnnotation annotation : annotations) {
            if(annotation.getIntervals().isEmpty()) {
                continue;//can't find overlap in empty annotation
            }
            int oldAnnotationStart = annotation.getIntervals().get(0).getMinimumIndex();
            int oldAnnotationEnd = annotation.getIntervals().get(0).getMaximumIndex();
            if(minimum >= oldAnnotationStart && maximum <= oldAnnotationEnd) {
                annotationToUse = annotation;
                break;
            }
        }
        return annotationToUse;
    }

    /**
     * @param minimum       Minimum index
     * @param maximum       Maximum index
     * @param annotations   a list to look for annotations in
     * @param circularLength the length of a circular sequence before any translation was performed, or 0 or less if not circular
     * @return a sorted list of split points, starting with minimum and including maximum + 1
     */
    private static List<Integer> collectSplitPoints(int minimum, int maximum, List<SequenceAnnotation> annotations, int circularLength) {
        // Points must lie above minimum and at or below maximum, and contains() keeps out
        // duplicates. For example, minimum 1, maximum 20 and an old region 5..12 give [1, 5, 13,
        // 21], that is, pieces 1..4, 5..12 and 13..20.
        List<Integer> splitPoints = new ArrayList<Integer>();
        splitPoints.add(minimum);
        splitPoints.add(maximum + 1);
        for(SequenceAnnotation annotation : annotations) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            if(intervals.size() > 0) {
                int oldAnnotationStart = intervals.get(0).getFrom();
                if(!splitPoints.contains(oldAnnotationStart) && oldAnnotationStart > minimum && oldAnnotationStart <= maximum) {
                    splitPoints.add(oldAnnotationStart);
                }
                int to = intervals.get(0).getTo();
                int oldAnnotationEnd = to + 1;
                if(!splitPoints.contains(oldAnnotationEnd) && oldAnnotationEnd > minimum && oldAnnotationEnd <= maximum) {
                    splitPoints.add(oldAnnotationEnd);
                }
            }
        }
        // On circular input a point is added at length + 1 when the range covers position 1 from
        // below or crosses the end. For example, with length 100, range 90..110 gets 101.
        if (circularLength > 0 && (minimum < 1 && maximum >= 1 || minimum <= circularLength && maximum > circularLength) &&
                !splitPoints.contains(circularLength + 1)) {
            splitPoints.add(circularLength + 1);
        }
        GeneralUtilities.sort(splitPoints);
        return splitPoints;
    }

    /**
     * Returns the text after the first " from ", so "Extracted region from seq1" gives "seq1".
     * Returns null when the text is missing or at position 0.
     */
    private static String parseSourceName(String name) {
        int i = name.indexOf(" from ");
        if(i <= 0) {
            return null;
        }
        return name.substring(i + " from ".length());
    }

    /**
     * The name is "Extracted region from X" or "Translated region from X". The qualifier holds the
     * source interval text, and the annotation's own interval is the 0-based start..end converted
     * to 1-based. extract reads back only the "extracted region" type, never translated regions.
     * The circular-length qualifier is added only for a positive length.
     */
    private static SequenceAnnotation createRegionAnnotation(SequenceAnnotationInterval interval, boolean translating, String sourceName, int start, int end, int originalLength) {
        String qualifierValue = interval.toString(false);
        SequenceAnnotation a = new SequenceAnnotation((translating ? "Translated" : "Extracted") + " region" + " from " + sourceName,
                                                      translating ? "translated region" : "extracted region");
        a.addQualifier(translating ? "Translated interval" : "Extracted interval", qualifierValue);
        a.addInterval(start + 1, end + 1);
        if(originalLength > 0) {
            a.addQualifier("Original Circular Sequence Length", "" + originalLength);
        }
        return a;
    }

    /**
     * Maps gapped positions to residue numbers, and is implemented by createGaps. The
     * "EvenIfNotRemovingGaps" methods always map, while the others are the identity when gap
     * removal is off.
     */
    private static interface Gaps {
        /**
         * @param index 1 based index
         * @return corresponding index if gaps take up no space, 1 based index
         */
        int ungappedResidue(int index);

        /**
         * @param index 1 based index
         * @return index ignoring gaps, 1 based index
         */
        int ungappedResidueEvenIfNotRemovingGaps(int index);

        /**
         * @param index 0 based index
         * @param bias  in case of a gap, choose to round up if true, round down if false
         * @return 0 based index of a residue in the read
         */
        int ungappedResidue0Based(int index, boolean bias);

        /**
         * 1-based position. When bias is true a gap rounds forward to the next residue, otherwise
         * back to the previous one.
         */
        int ungappedResidue(int index, boolean bias);
        
        /**
         * Same as the biased form above, but it maps even when gap removal is off, and it neither
         * clamps the index nor floors the result.
         */
        int ungappedResidueEvenIfNotRemovingGaps(int index, boolean bias);
    }
}
