/*
 * Helpers that prepare reads for assembly and tidy the resulting contigs: reverse-complementing an
 * alignment, testing a pairwise overlap against length and identity limits, judging relative
 * strand, and sorting contig rows by their leading gap or trimmed region. trimSequence splits a
 * referenced sequence into left-trimmed, untrimmed and right-trimmed text from its "trimmed"
 * annotations, and records which annotations to add and remove. postProcessContig finds those
 * TrimmedSequence results by row name, undoing any " (reversed)" suffixes, and rebuilds the contig
 * with original names and, optionally, the trimmed ends put back.
 * applyTrimmingChangesToOriginalSequences then writes trim changes into editable originals and
 * saves each changed document once.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Utilities useful for Assembly.
 *
 */
public class AssemblyUtilities {

    /**
     * Gap character tested when measuring overlaps and leading gap regions.
     */
    private static final char GAP = '-';



    /**
     * Not instantiable; every member is static.
     */
    private AssemblyUtilities(){}

    /**
     * Returns a new alignment that equals the given alignment, except that each sequence within it is reverse
     * complemented.
     * <p/>
     * The referenced sequences are passed on unchanged, so they still point to the same documents,
     * but the aligned sequences themselves are the opposite strand.
     *
     * @param alignment The alignment to reverse complement
     * @return A new, reverse complemented alignment.
     * @throws DocumentOperationException if an error occurs.
     */
    public static SequenceAlignmentDocument reverseComplementAlignment(SequenceAlignmentDocument alignment)
            throws DocumentOperationException
    {
        List<SequenceDocument> originalSequences = alignment.getSequences();
        List<SequenceDocument> newOriginals = new ArrayList<SequenceDocument>();
        CharSequence[] reversedSequences = new CharSequence[originalSequences.size()];
        for(int i=0; i < originalSequences.size(); i++) {
            SequenceDocument sequenceDocument = originalSequences.get(i);
            // Originals are stored ungapped, while the aligned row below is reverse complemented
            // with its gaps, so gap columns are mirrored and the rows stay the same length.
            newOriginals.add(SequenceExtractionUtilities.removeGaps(sequenceDocument));
            reversedSequences[i] = SequenceUtilities.reverseComplement(sequenceDocument.getCharSequence());
        }
        // Options and score are cast from the stored fields, so a field holding another type fails
        // with ClassCastException; referenced sequences and the name carry over unchanged.
        alignment = new DefaultAlignmentDocument(newOriginals.toArray(new SequenceDocument[newOriginals.size()]),
                alignment.getReferencedSequences(),
                reversedSequences,
                (String)alignment.getFieldValue("alignment_options"),
                (Double)alignment.getFieldValue("alignment_score"),
                alignment.getName(), ProgressListener.EMPTY);
        return alignment;
    }

    /**
     * Checks whether an alignment meets the considered minimum length and identity values.
     *
     * @param alignedSeq1 First pairwise-aligned sequence. Must be the same length as {@code alignedSeq2}.
     * @param alignedSeq2 Second pairwise-aligned sequence
     * @param minOverlap Minimum overlap to consider
     * @param overlapIdentity Minimum percent identity to consider
     * @return True iff the alignment meets the requirements
     */
    public static boolean alignmentMeetsRequirements(final CharSequence alignedSeq1, final CharSequence alignedSeq2,
                                                     final int minOverlap, final int overlapIdentity) {
        assert alignedSeq1.length() == alignedSeq2.length();

        // Computes overlap start
        int overlapStart = 0;
        // The overlap is the column range whose first and last columns hold a residue in both
        // rows; gaps inside that range still count toward its length.
        int overlapEnd = alignedSeq1.length() - 1;
        // Reaching the last column means no column has residues in both rows, so only zero
        // requirements for both length and identity can pass.
        while (alignedSeq1.charAt(overlapStart) == GAP || alignedSeq2.charAt(overlapStart) == GAP) {
            if(overlapStart == overlapEnd) {
                return minOverlap == 0 && overlapIdentity == 0;
            }
            overlapStart++;
        }

        // Computes overlap end
        while (overlapEnd > overlapStart && (alignedSeq1.charAt(overlapEnd) == GAP || alignedSeq2.charAt(overlapEnd) == GAP)) {
            overlapEnd--;
        }

        // Computes overlap length
        final int overlapLength = overlapEnd + 1 - overlapStart;
        if(overlapLength < minOverlap) {
            return false;
        }

        int identityInOverlap = 0;
        // Rounded share of the overlap that must match; for an overlap of 37 at 80 percent,
        // 37*80/100 = 29.6 rounds to 30.
        final int requiredIdentities = Math.round(overlapLength * overlapIdentity / 100f);
        for(int i = overlapStart; i <= overlapEnd; i++) {
            final char char1 = Character.toUpperCase(alignedSeq1.charAt(i));
            final char char2 = Character.toUpperCase(alignedSeq2.charAt(i));


            final char[] chars;
            final int[] counts;

            // Builds the column composition that getSimilarity expects: two different symbols
            // counted once each, or one symbol counted twice.
            if(char2 != char1) {
                chars = new char[]{char1, char2};
                counts = new int[]{1,1};
            }
            else {
                //char1 == char2
                chars = new char[]{char1};
                counts = new int[]{2};
            }

            double similarity = SequenceAlignmentStatistics.getSimilarity(chars, counts, SequenceType.NUCLEOTIDE);

            // Compound assignment converts the sum back to int, so only its whole-number part is
            // kept at each column.
            identityInOverlap += similarity;

            // Returns as soon as enough matches are counted, so with a zero identity limit the
            // first overlap column already passes; false needs the whole overlap to fall short.
            if(identityInOverlap >= requiredIdentities) {
                return true;
            }

        }
        return false;
    }

    /**
     * Determines whether the sequences used to build the two {@link SequenceAlignmentDocument}s have opposite orientations
     * compared to the contigs they are in.
     *
     *
     * @param contig1 The first of the SequenceAlignmentDocuments to check.  Can be null.
     * @param contig2 The second of the SequenceAlignmentDocuments to check.  Can be null.
     * @param seq1 The {@link SequenceDocument} used to build contig1
     * @param seq2 The {@link SequenceDocument} used to build contig2
     * @return true if exactly one of the sequences is reversed in its contig; a null contig counts as not reversed
     */
    public static boolean isReversed(SequenceAlignmentDocument contig1, SequenceAlignmentDocument contig2,
                                     SequenceDocument seq1, SequenceDocument seq2)
    {
        if(contig1 == null && contig2 == null) {
            return false;
        }
        // These starting values only matter for a null contig, which then counts as not reversed.
        boolean reversed1 = contig1 != null;
        boolean reversed2 = contig2 != null;
        if(contig1 != null) {
            reversed1 = isReversed(contig1, seq1);
        }
        if(contig2 != null) {
            reversed2 = isReversed(contig2, seq2);
        }
        // True when exactly one side is reversed; with contig1 null and seq2 not found forward in
        // contig2 this is false ^ true, giving true.
        return reversed1 ^ reversed2;
    }

    /**
     * Treats the sequence as reversed unless its ungapped text equals, ignoring case, the ungapped
     * text of some contig row; a sequence absent from the contig therefore also counts as
     * reversed.
     */
    private static boolean isReversed(SequenceAlignmentDocument contig, SequenceDocument seq) {
        CharSequence noGapsSequence = SequenceUtilities.removeGaps(seq.getCharSequence());
        for(SequenceDocument alignedSeq : contig.getSequences()) {
            if (CharSequenceUtilities.equalsIgnoreCase(noGapsSequence, SequenceUtilities.removeGaps(alignedSeq.getCharSequence()))) {
                return false;
            }
        }
        return true;
    }


     /**
     * Sorts the sequences of a contig by the length of their leading gap or trimmed region
     *
     * @param contig contig to sort
     * @param keepReferenceAtTop if true, reference will be kept at the top
     */
    static void sortContig(SequenceAlignmentDocument contig, final boolean keepReferenceAtTop) {
        final Integer[] indices = new Integer[contig.getNumberOfSequences()];
        final Integer[] gapCounts = new Integer[contig.getNumberOfSequences()];

        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
            SequenceDocument sequenceDocument = contig.getSequence(i);
            // Sort key for each row is the length of its leading gap plus trimmed region.
            gapCounts[i] = getLeadingTrimmedOrGapRegionLength(sequenceDocument);
        }

        if(keepReferenceAtTop) {
            //reference at the top
            gapCounts[0] = -1;
        }

        // Sorting Integer objects with Arrays.sort is stable, so rows with equal keys keep their
        // current relative order.
        Arrays.sort(indices, new Comparator<Integer>() {
            public int compare(Integer o1, Integer o2) {
                return gapCounts[o1].compareTo(gapCounts[o2]);
            }
        });

        int[] indicesResult = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            indicesResult[i] = indices[i];
        }
        contig.reorderSequences(indicesResult);
    }

    /**
     * Returns the number of leading characters that are gaps or fall inside "trimmed" intervals,
     * which use 1-based positions. For "--ACGTAC" with a trim interval 3..5, the two leading gaps
     * give 2, position 3 lies in the interval so the count jumps to 5, and index 5 holds 'T', so 5
     * is returned.
     */
    static int getLeadingTrimmedOrGapRegionLength(SequenceDocument sequenceDocument) {
        SequenceCharSequence sequence = sequenceDocument.getCharSequence();
        List<SequenceAnnotationInterval> trimIntervals = getAnnotationIntervalsByType("trimmed", sequenceDocument);

        //merge and copy into a modifiable list, since intervals are removed from it below
        trimIntervals = new LinkedList<SequenceAnnotationInterval>(SequenceAnnotationInterval.merge(trimIntervals, true));
        int gapAndTrimmedRegionLength = sequence.getLeadingGapsLength();
        // Drops intervals that end within the leading gaps, since they add nothing to the region.
        while (!trimIntervals.isEmpty() && trimIntervals.get(0).getMaximumIndex() <= gapAndTrimmedRegionLength) {
            trimIntervals.remove(0);
        }
        while(gapAndTrimmedRegionLength < sequence.length()) {
            // Only the first remaining interval is tested; if it covers the next 1-based position,
            // the count jumps to its end, capped at the sequence length.
            if(!trimIntervals.isEmpty() && trimIntervals.get(0).contains(gapAndTrimmedRegionLength + 1)) {
                gapAndTrimmedRegionLength = Math.min(sequence.length(), trimIntervals.get(0).getMaximumIndex());
                trimIntervals.remove(0);
            }
            else if(sequence.charAt(gapAndTrimmedRegionLength) == GAP) {
                gapAndTrimmedRegionLength++;
            }
            else {
                // The first residue that is neither a gap nor trimmed ends the region.
                break;
            }
        }
        return gapAndTrimmedRegionLength;

    }

    /**
     * Collects the intervals of every annotation of the given type into one flat list.
     */
    private static List<SequenceAnnotationInterval> getAnnotationIntervalsByType(String type, SequenceDocument sequenceDocument) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(sequenceDocument, type)) {
            intervals.addAll(annotation.getIntervals());
        }
        return Collections.unmodifiableList(intervals);
    }

    static TrimmedSequence trimSequence(SequenceAlignmentDocument.ReferencedSequence referencedSequence,
                                                TrimOptionsForAssembly options,
                                                boolean isReferenceSequence)
            throws DocumentOperationException
    {
        List<SequenceAnnotation> trimAnnos = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> newTrimAnnos = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> removeAnnos = new ArrayList<SequenceAnnotation>();
        // The referenced document is either a single sequence or a sequence list; for a list, the
        // nucleotide sequence at the stored index is used and wrapped in a new document so the
        // trim generator can take it.
        AnnotatedPluginDocument document = referencedSequence.getReferencedDocument();
        SequenceDocument sequence;
        AnnotatedPluginDocument documentToTrim;
        if(SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
            sequence = (SequenceDocument)document.getDocument();
            documentToTrim = document;
        } else {
            assert SequenceListDocument.class.isAssignableFrom(document.getDocumentClass());
            sequence = (SequenceDocument)((SequenceListDocument)document.getDocument()).getNucleotideSequences().get(referencedSequence.getIndexInSequenceListDocument());
            documentToTrim = DocumentUtilities.createAnnotatedPluginDocument(sequence);
        }

        // Reference sequences and the None method are never trimmed, while TrimNow creates fresh
        // trims; any other method on a non-reference read reuses the existing trims and removes
        // none.
        boolean doNotTrim = isReferenceSequence || options.getMethod() == TrimOptionsForAssembly.Method.None;
        boolean newTrims = !isReferenceSequence && options.getMethod() == TrimOptionsForAssembly.Method.TrimNow;

        List<SequenceAnnotation> existingAnnos = SequenceUtilities.getAnnotationsOfType(sequence, "trimmed");

        // Existing trims are queued for removal both when new trims replace them and when trimming
        // is turned off.
        if(newTrims || doNotTrim) {
            removeAnnos.addAll(existingAnnos);
        }
        if(newTrims) {
            newTrimAnnos = generateTrimAnnotations(documentToTrim, options);
            trimAnnos.addAll(newTrimAnnos);
        }
        else if(!doNotTrim) {
            trimAnnos.addAll(existingAnnos);
        }
        CharSequence sequenceCharSequence = sequence.getCharSequence();

        // Without trims the whole sequence is the untrimmed part and both ends are empty.
        if(trimAnnos.isEmpty()) {
            return new TrimmedSequence("", "", sequenceCharSequence, referencedSequence, newTrimAnnos, removeAnnos);
        }

        StringBuilder untrimmedSequence = new StringBuilder();
        StringBuilder leftTrimmedSequence = new StringBuilder();
        StringBuilder rightTrimmedSequence = new StringBuilder();
        boolean untrimmedReached = false;
        boolean rightTrimReached = false;
        // Each character is tested, by 1-based position, against every interval of every trim
        // annotation.
        for(int i=0; i < sequenceCharSequence.length(); i++) {
            final char aChar = sequenceCharSequence.charAt(i);
            boolean append = true;
for(SequenceAnnotation lowQuality : trimAnnos) {
                for(SequenceAnnotationInterval interval : lowQuality.getIntervals()) {
                    if(interval.contains(i+1))
                        append = false;
                    if(!append)
                        break;
                }
                if(!append)
                    break;
            }
            // Trimmed characters before the first untrimmed one go to the left end, later ones to
            // the right end. For length 10 with trims 1..2 and 9..10 this gives 2, 6 and 2
            // characters; a trim of 4..5 sends those to the right end, and the untrimmed character
            // 6 then throws.
            if(append) {
                if(rightTrimReached) {
                    throw new DocumentOperationException("Cannot assemble because the sequence "+document.getName() + " contains a trim region which is not at the end of the sequence. Remove such trims before"+ " assembling.");
                }
                untrimmedReached = true;
                untrimmedSequence.append(aChar);
            }
            else {
                if(untrimmedReached) {
                    rightTrimReached = true;
                    rightTrimmedSequence.append(aChar);
                }
                else {
                    leftTrimmedSequence.append(aChar);
                }
            }
        }
        return new TrimmedSequence(leftTrimmedSequence.toString(), rightTrimmedSequence.toString(), untrimmedSequence.toString(), referencedSequence, newTrimAnnos, removeAnnos);
    }

    private static List<SequenceAnnotation> generateTrimAnnotations(AnnotatedPluginDocument document, TrimOptionsForAssembly options) throws DocumentOperationException {
        int sequenceLength = ((SequenceDocument)document.getDocument()).getSequenceLength();
        // Selection covers the whole sequence, and get(0) takes the annotation list for the only
        // document passed in.
        final SequenceAnnotationGenerator.SelectionRange selectionRange = new SequenceAnnotationGenerator.SelectionRange(0, 0, 0, sequenceLength);
        return new TrimAnnotationGenerator(false).generateAnnotations(new AnnotatedPluginDocument[]{document}, selectionRange, ProgressListener.EMPTY, options.getTrimOptions()).get(0);
    }

    /**
     * Returns the alignment options stored on an alignment.
     *
     * @param alignment alignment
     * @return alignment options, or null if none are stored as a String
     */
    public static String getAlignmentOptions(SequenceAlignmentDocument alignment) {
        Object o = alignment.getFieldValue("alignment_options");
        return o instanceof String ? (String)o : null;
    }

    /**
     * Cuts out the last " (reversed)", keeping any text after it, so "r (reversed) (reversed)"
     * becomes "r (reversed)"; null, rather than the name, signals that no suffix is left.
     */
    private static String removeReversedNameSuffix(String name) {
        final int lastIndexOfReversed = name.lastIndexOf(" (reversed)");
        if(lastIndexOfReversed != -1) {
            return name.substring(0, lastIndexOfReversed) + name.substring(lastIndexOfReversed + " (reversed)".length());
        }
        return null;
    }

    static DefaultAlignmentDocument postProcessContig(SequenceAlignmentDocument contig, Map<String, TrimmedSequence> trimmedSequences, boolean reattachTrimmedEnds) {
        int sequenceCount  = contig.getSequences().size();

        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
        List<SequenceDocument> originalSequences = new ArrayList<SequenceDocument>();
        List<CharSequence> alignedSequences = new ArrayList<CharSequence>();
        // Extra leading gaps per row, needed when another row's reattached left end reaches back
        // past column 0.
        int[] gapsToAdd = new int[sequenceCount];

        for(int i = 0; i < sequenceCount; i++) {
            SequenceDocument alignedSequence = contig.getSequences().get(i);
            String seqName = alignedSequence.getName();
            // Throws RuntimeException if no trimmed entry matches the row name in any suffix form.
            TrimmedSequence trimmed = getOriginalTrimmedSequenceFromAlignedSequence(trimmedSequences, seqName);
            boolean reversed = isReversedComparedToOriginal(seqName);

            SequenceDocument originalSequence = trimmed.getOriginalSequence();
            if(originalSequence != null) {
                contig.setSequenceName(i, originalSequence.getName(), true);
            }

            SequenceCharSequence alignedCharSequence = alignedSequence.getCharSequence();
            CharSequence leftTrimmed = trimmed.getLeftTrim();
            CharSequence rightTrimmed = trimmed.getRightTrim();

            // Trim ends were taken in the original orientation; in a reversed row the original
            // right end sits on the left, complemented, so the two ends swap and are reverse
            // complemented.
            if(reversed) {
                //we are reversed so we unreverse the trimmed regions
                CharSequence temp = rightTrimmed;
                rightTrimmed = SequenceUtilities.reverseComplement(leftTrimmed);
                leftTrimmed = SequenceUtilities.reverseComplement(temp);
            }

            CharSequence newAlignedCharSequence;
            if(reattachTrimmedEnds) {
                final int firstNonGap = SequenceUtilities.getLeadingGapsLength(alignedCharSequence);
                final int trailingGapsLength = SequenceUtilities.getTrailingGapsLength(alignedCharSequence);
                // Places the left trim, the row's residues and the right trim between the row's
                // existing leading and trailing gap counts, which at first shifts the residues
                // right by the left trim length.
                newAlignedCharSequence = SequenceCharSequence.withTerminalGaps(firstNonGap, leftTrimmed.toString() + alignedCharSequence.getInternalCharSequence() + rightTrimmed.toString(), trailingGapsLength);

                // Dropping leftTrim.length leading characters moves the residues back into their
                // columns, with the left trim in the former gap columns. With 5 leading gaps and a
                // 3-character trim, 2 gaps remain and the trim fills columns 2 to 4.
                int substringIndex = leftTrimmed.length();
                // With 2 leading gaps and a 3-character trim only 2 characters can be dropped, so
                // this row's residues shift right by 1 and every other row gets 1 gap added at its
                // start to stay in line.
                if(firstNonGap < leftTrimmed.length()) {
                    substringIndex = firstNonGap;
                    //add gaps to all other sequences
                    for(int j=0; j < gapsToAdd.length; j++) {
                        if(i != j) {
                            gapsToAdd[j] += leftTrimmed.length() - firstNonGap;
                        }
                    }
                }

                newAlignedCharSequence = newAlignedCharSequence.subSequence(substringIndex, newAlignedCharSequence.length());

            } else {
                newAlignedCharSequence = alignedCharSequence;
            }
            alignedSequences.add(newAlignedCharSequence);

            // Rows without an original keep the aligned sequence as their original and get a null
            // reference.
            if(originalSequence != null) {
                originalSequences.add(trimmed.getOriginalSequence());
                referencedSequences.add(trimmed.getReferencedSequence());
            }
            else {
                originalSequences.add(alignedSequence);
                referencedSequences.add(null);
            }
        }

        // Adds the queued start gaps first, then trims or pads every row to a common length, since
        // reattached right ends can make rows uneven.
        if(reattachTrimmedEnds) {
            alignedSequences = addGapsToSequenceStarts(gapsToAdd, alignedSequences);
        

            alignedSequences = equalizeContig(alignedSequences);
        }

        // The score is carried over only from a DefaultAlignmentDocument; otherwise it stays null.
        Double score = null;
        if(contig instanceof DefaultAlignmentDocument) {
            DefaultAlignmentDocument dad = ((DefaultAlignmentDocument)contig);
            score = dad.getScore();
        }
        DefaultAlignmentDocument newContig = new DefaultAlignmentDocument(originalSequences.toArray(new SequenceDocument[originalSequences.size()]), new ArrayList(referencedSequences),
                alignedSequences.toArray(new CharSequence[alignedSequences.size()]),
                getAlignmentOptions(contig), score, null, ProgressListener.EMPTY);
        newContig.setContig(true);
        return newContig;
    }


    /**
     * Skips results without an original, with an original that is not editable, or, when
     * reattaching, with no annotations to add or remove.
     */
    static void applyTrimmingChangesToOriginalSequences(boolean reattachTrimmedEnds, List<TrimmedSequence> trimmingResults, ProgressListener progressListener) {
        Set<AnnotatedPluginDocument> documentsToSave = new HashSet<AnnotatedPluginDocument>();

        for(TrimmedSequence trimmed : trimmingResults) {
            final List<SequenceAnnotation> removeAnnotations = trimmed.getRemoveAnnotations();
            SequenceDocument originalSequence = trimmed.getOriginalSequence();
            final List<SequenceAnnotation> newTrims = trimmed.getNewTrimAnnotations();
            if(originalSequence == null || (newTrims.isEmpty() && removeAnnotations.isEmpty() && reattachTrimmedEnds) || !(originalSequence instanceof EditableSequenceDocument)) {
                continue;
            }
            EditableSequenceDocument editable = (EditableSequenceDocument)originalSequence;
            // When trimmed ends are not reattached, the original is cut down to its untrimmed part
            // so it matches its contig row, and trims queued for removal are dropped from the kept
            // annotations.
            if(!reattachTrimmedEnds) {
                if(trimmed.getLeftTrim().length() == 0 && trimmed.getRightTrim().length() == 0 && removeAnnotations.isEmpty()) {
                    continue;
                }
                int from = trimmed.getLeftTrim().length();
                int to = originalSequence.getSequenceLength() - trimmed.getRightTrim().length();
                DefaultSequenceDocument trimmedSequence = SequenceExtractionUtilities.extractIntervals(originalSequence, new Interval(from, to));
                List<SequenceAnnotation> annos = new ArrayList<SequenceAnnotation>(trimmedSequence.getSequenceAnnotations());
                annos.removeAll(removeAnnotations);
                // A graph sequence is written through the graph setter so its graph data is
                // replaced along with the residues.
                if(trimmedSequence instanceof DefaultNucleotideGraphSequence) {
                    DefaultNucleotideGraphSequence trimmedGraphSequence = ((DefaultNucleotideGraphSequence)trimmedSequence);
                    ((EditableNucleotideGraphSequenceDocument)editable).setSequenceAndAnnotationsAndGraph(trimmedGraphSequence.getCharSequence(), annos, trimmedGraphSequence);
                } else {
                    editable.setSequenceAndAnnotations(trimmedSequence.getCharSequence(), annos);
                }

            }
            else {
                // When ends are reattached the residues stay, and only the trim annotations are
                // swapped: old ones removed, new ones added.
                List<SequenceAnnotation> annos = new ArrayList<SequenceAnnotation>(originalSequence.getSequenceAnnotations());
                annos.removeAll(removeAnnotations);
                annos.addAll(newTrims);
                editable.setAnnotations(annos);
            }
            // The set keeps each document once, so a sequence list holding several changed reads
            // is saved once.
            documentsToSave.add(trimmed.getOriginalDocument());
        }
        if(!documentsToSave.isEmpty()) {
            // Progress is split evenly across the documents being saved.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, documentsToSave.size());
            for(AnnotatedPluginDocument doc : documentsToSave) {
                compositeProgress.beginSubtask();
                doc.saveDocument();
            }
        }
    }

    /**
     * Flips the result for each " (reversed)" found, so an odd count means reversed and "r
     * (reversed) (reversed)" is not. The search starts at index 1, so an occurrence at index 0 is
     * not counted.
     */
    static boolean isReversedComparedToOriginal(String alignedSeqName) {
        int searchIndex = 0;
        boolean reversed = false;
        while (searchIndex != -1) {
            searchIndex = alignedSeqName.indexOf(" (reversed)", searchIndex + 1);
            if (searchIndex != -1) {
                reversed = !reversed;
            }
        }
        return reversed;
    }

    static TrimmedSequence getOriginalTrimmedSequenceFromAlignedSequence(Map<String, TrimmedSequence> trimmedSequences, String seqName) {
        //ugly, but if the sequence has been reversed then the sequence name has multiple " (reversed)" appended to them
        //so we have to find the correct reversed number if this is the case
        String tempName = seqName;
        // Tries the exact name first, then the name with one more suffix, then strips suffixes one
        // at a time. For "r (reversed)" with key "r", the tries are "r (reversed)", "r (reversed)
        // (reversed)", "r (reversed)", then "r", which matches.
        TrimmedSequence trimmed = trimmedSequences.get(tempName);
        if(trimmed == null) {
            tempName = tempName + " (reversed)";
            trimmed = trimmedSequences.get(tempName);
            while(trimmed == null) {
                tempName = removeReversedNameSuffix(tempName);
                if(tempName == null) {
                    throw new RuntimeException("Could not find original sequence amongst trimmed sequences.  Name: " + seqName +
                            " all names: " + StringUtilities.join(", ", trimmedSequences.keySet()));
                }
                trimmed = trimmedSequences.get(tempName);
            }
        }
        return trimmed;
    }

    /**
     * Returns rows of equal length, without columns that are gaps in every row at either end. Rows
     * are cut or padded to the furthest start of trailing gaps: with starts 10 and 13, every row
     * ends up 13 long. Then the smallest leading gap count is removed from all of them.
     */
    static List<CharSequence> equalizeContig(List<CharSequence> sequences) {
        List<CharSequence> newSequences = new ArrayList<CharSequence>();
        int lastTrailingGapsStart = 0;
        int firstNonGap = Integer.MAX_VALUE;
        for(CharSequence sequence : sequences) {
            lastTrailingGapsStart = Math.max(lastTrailingGapsStart, SequenceUtilities.getTrailingGapsStartIndex(sequence));
            firstNonGap = Math.min(firstNonGap, SequenceUtilities.getLeadingGapsLength(sequence));
        }
        for(CharSequence sequence : sequences) {
            if(sequence.length() > lastTrailingGapsStart) {
                sequence = sequence.subSequence(0, lastTrailingGapsStart);
            }
            else if(sequence.length() < lastTrailingGapsStart) {
                int gapsToAppend = lastTrailingGapsStart - sequence.length();
                sequence = SequenceCharSequence.withTerminalGaps(0, sequence, gapsToAppend);
            }
            sequence = sequence.subSequence(firstNonGap, sequence.length());
            newSequences.add(sequence);
        }
        return newSequences;
    }

    /**
     * Prepends gapsToAdd[i] gaps to row i, so the array must have at least one entry per row.
     */
    static List<CharSequence> addGapsToSequenceStarts(int[] gapsToAdd, List<CharSequence> sequences) {
        List<CharSequence> newSequences = new ArrayList<CharSequence>();
        int i = 0;
        for(CharSequence sequence : sequences) {
            final int gaps = gapsToAdd[i];
            newSequences.add(SequenceCharSequence.withTerminalGaps(gaps, sequence, 0));
            i++;
        }
        return newSequences;
    }

    /**
     * Get the entries from a {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument},
     * {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument} or {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument}.
     * A {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument} or {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument}
     * generates one Entry per sequence.
     *
     * @param annotatedPluginDocument document to get the entries from
     * @return entries in this document
     */
    static List<DocumentBackedDocumentEntry> getEntries(AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        Class<? extends PluginDocument> cl = annotatedPluginDocument.getDocumentClass();
        if(SequenceDocument.class.isAssignableFrom(cl)) {
            // Index -1 marks an entry for a whole standalone sequence rather than a row of a list
            // or alignment.
            return Collections.singletonList(new DocumentBackedDocumentEntry(annotatedPluginDocument, -1));
        }
        else if(SequenceAlignmentDocument.class.isAssignableFrom(cl)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedPluginDocument.getDocument();
            return getEntries(annotatedPluginDocument, alignment.getSequences().size());
        }
        // Any class that is neither a sequence nor an alignment is treated as a sequence list, and
        // one entry is made per nucleotide sequence.
        assert SequenceListDocument.class.isAssignableFrom(cl);
        SequenceListDocument sequenceListDocument = (SequenceListDocument)annotatedPluginDocument.getDocument();
        return getEntries(annotatedPluginDocument, sequenceListDocument.getNucleotideSequences().size());
    }

    /**
     * Makes one entry per row index, from 0 to sequenceCount - 1, all backed by the same document.
     */
    private static List<DocumentBackedDocumentEntry> getEntries(AnnotatedPluginDocument annotatedPluginDocument, int sequenceCount) throws DocumentOperationException {
        List<DocumentBackedDocumentEntry> entries = new ArrayList<DocumentBackedDocumentEntry>();
        for(int i=0; i < sequenceCount; i++) {
            entries.add(new DocumentBackedDocumentEntry(annotatedPluginDocument, i));
        }
        return entries;
    }


}
