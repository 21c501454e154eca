/*
 * Static helpers for turning nucleotide alignments into assembled contigs. They reverse-complement
 * an alignment, test whether the overlap of a pairwise alignment is long and similar enough, and
 * decide relative orientation from existing contigs. They also order contig rows by how far their
 * leading gap or trimmed region reaches, and split reads into left-trimmed, untrimmed and
 * right-trimmed parts. Callers collect the TrimmedSequence values from trimSequence into a map
 * keyed by the names the aligned rows carry. postProcessContig later resolves each row through
 * that map, reattaches or cuts off the trimmed ends, and updates and saves the original documents.
 * It then evens the rows out with addGapsToSequenceStarts and equalizeContig.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.SequenceAlignmentStatistics;
import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class AssemblyUtilities {

    private static final char GAP = '-';
    private AssemblyUtilities() {
        // empty constructor to prevent instantiation
    }

    /**
     * Builds a new alignment whose rows are the reverse complement of each gapped row, so the
     * column structure is mirrored rather than broken. The rows are paired with gap-free forward
     * copies of the sequences, and the referenced documents, options, score and name are carried
     * over.
     */
    static SequenceAlignmentDocument reverseComplementAlignment(DefaultAlignmentDocument alignment) throws DocumentOperationException {
        List<SequenceDocument> originalSequences = alignment.getSequences();
        List<SequenceDocument> newOriginals = new ArrayList<SequenceDocument>();

        CharSequence[] reversedSequences = new CharSequence[originalSequences.size()];
        for (int i = 0; i < originalSequences.size(); i++) {
            SequenceDocument sequenceDocument = originalSequences.get(i);
            newOriginals.add(SequenceExtractionUtilities.removeGaps(sequenceDocument));
            // The gapped char sequence is reverse-complemented, not the ungapped one, so gaps stay
            // in the mirrored columns and all rows keep equal length.
            reversedSequences[i] = SequenceUtilities.reverseComplement(sequenceDocument.getCharSequence());
        }

        alignment = new DefaultAlignmentDocument(
            newOriginals.toArray(new SequenceDocument[newOriginals.size()]),
            alignment.getReferencedDocuments().toArray(new AnnotatedPluginDocument[alignment.getReferencedDocuments().size()]),
            reversedSequences,
            (String)alignment.getFieldValue("alignment_options"),
            (Double)alignment.getFieldValue("alignment_score"),
            alignment.getName()
        );
        return alignment;
    }

    /**
     * Finds the overlap as the span between the first and last columns where neither sequence has
     * a gap, then rejects it if shorter than minOverlap. It then sums per-column similarity until
     * the sum reaches overlapIdentity percent of the overlap length, returning true as soon as it
     * does. Both inputs must be the same length and non-empty, since charAt(0) is read
     * unconditionally.
     */
    static boolean alignmentMeetsRequirements(CharSequence alignedSeq1, CharSequence alignedSeq2, int minOverlap, int overlapIdentity) {
        assert alignedSeq1.length() == alignedSeq2.length();

        int overlapStart = 0;
        int overlapEnd = alignedSeq1.length() - 1;

        // If every column has a gap in at least one sequence, there is no overlap at all, and the
        // alignment passes only when both thresholds are zero.
        while(alignedSeq1.charAt(overlapStart) == GAP || alignedSeq2.charAt(overlapStart) == GAP) {
            if(overlapStart == overlapEnd) {
                return minOverlap == 0 && overlapIdentity == 0;
            }
            overlapStart++;
        }

        // The guard stops at overlapStart, which is known to be gap-free in both rows, so the
        // overlap is always at least one column.
        while(overlapEnd > overlapStart && (alignedSeq1.charAt(overlapEnd) == GAP || alignedSeq2.charAt(overlapEnd) == GAP)) {
            overlapEnd--;
        }

        int overlapLength = overlapEnd + 1 - overlapStart;

        if(overlapLength < minOverlap) {
            return false;
        }

        // Rounded percentage of the overlap length; for example, 7 overlap columns at 80 percent
        // gives 5.6, rounded to 6 required identities. With overlapIdentity 0 the requirement is
        // 0, and the first column already satisfies it.
        int requiredIdentities = Math.round(overlapLength * overlapIdentity / 100f);
        int identities = 0;

        for (int i = overlapStart; i <= overlapEnd; i++) {
            // Upper-casing makes the comparison ignore case, so a lowercase residue is not scored
            // against its uppercase form as a mismatch.
            char char1 = Character.toUpperCase(alignedSeq1.charAt(i));
            char char2 = Character.toUpperCase(alignedSeq2.charAt(i));

            char[] chars;
            int[] counts;
            // The two residues of the column are described as a character/count table for
            // getSimilarity: two distinct characters with one count each, or one character counted
            // twice.
            if(char2 != char1) {
                chars = new char[] { char1, char2 };
                counts = new int[] { 1, 1 };
            } else {
                chars = new char[] { char1 };
                counts = new int[] { 2 };
            }

            identities += SequenceAlignmentStatistics.getSimilarity(chars, counts, SequenceType.NUCLEOTIDE);

            if(identities >= requiredIdentities) {
                return true;
            }
        }

        // Reached only when the similarity summed over the whole overlap stays below the required
        // count.
        return false;
    }

    /**
     *
     * @param contig1 An optional contig of sequences
     * @param contig2 An optional contig of sequences
     * @param seq1 The sequence to test for being present in contig1
     * @param seq2 The sequence to test for being present in contig2
     * @return Whether the sequences being considered are reversed relative to each other according to the contigs,
     *  or false if both contigs are null
     */
    static boolean isReversed(SequenceAlignmentDocument contig1, SequenceAlignmentDocument contig2, SequenceDocument seq1, SequenceDocument seq2) {
        // With no contig there is no evidence about orientation, so the pair is treated as not
        // reversed.
        if(contig1 == null && contig2 == null) {
            return false;
        }

        // A missing contig contributes false, so with one contig the result is that sequence's own
        // orientation. For example, contig1 given and seq1 not found gives true XOR false, which
        // is true.
        boolean reversed1 = contig1 != null;
        boolean reversed2 = contig2 != null;
        if(contig1 != null) {
            reversed1 = isReversed(contig1, seq1);
        }

        if(contig2 != null) {
            reversed2 = isReversed(contig2, seq2);
        }

        // XOR: the two sequences are reversed relative to each other only when exactly one of them
        // is reversed relative to its contig.
        return reversed1 ^ reversed2;
    }

    /**
     * A sequence counts as forward if its gap-free residues equal, ignoring case, the gap-free
     * residues of any row of the contig. Otherwise it is reported as reversed, including when it
     * matches no row in either orientation.
     */
    private static boolean isReversed(SequenceAlignmentDocument contig, SequenceDocument seq) {
        CharSequence noGapsSequence = SequenceUtilities.removeGaps(seq.getCharSequence());
        for(SequenceDocument alignedSeq : contig.getSequences()) {
            if(CharSequenceUtilities.equalsIgnoreCase(noGapsSequence, SequenceUtilities.removeGaps(alignedSeq.getCharSequence()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reorders the contig rows by ascending length of their leading gap-plus-trimmed region, so
     * rows that start earlier come first. Arrays.sort on objects is stable, so rows with equal
     * lengths keep their relative order. For example, lengths [5, 0, 3] give the order [1, 2, 0].
     */
    static void sortContig(SequenceAlignmentDocument contig, boolean keepReferenceAtTop) {
        //TODO: Is this really the best way to do this??
        //Shouldn't gap regions at the end be sorted as well?
        final Integer[] indices = new Integer[contig.getNumberOfSequences()];
        final Integer[] gapCounts = new Integer[contig.getNumberOfSequences()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
            SequenceDocument sequenceDocument = contig.getSequence(i);
            // The comparator below reads these lengths through the row indices, so gapCounts must
            // stay indexed by original row position.
            gapCounts[i] = getLeadingTrimmedOrGapRegionLength(sequenceDocument);
        }

        // Real region lengths are never negative, so -1 forces row 0 ahead of every other row. For
        // example, [5, 0, 3] becomes [-1, 0, 3] and the order stays [0, 1, 2].
        if(keepReferenceAtTop) {
            //The first sequence is treated as the reference and sorts before all others
            gapCounts[0] = -1;
        }

        Arrays.sort(indices, new Comparator<Integer>() {
            public int compare(Integer o1, Integer o2)
            {
                return gapCounts[o1].compareTo(gapCounts[o2]);
            }
        });

        // reorderSequences takes a primitive array, so the sorted boxed indices are unboxed here.
        int[] indicesResult = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            indicesResult[i] = indices[i];
        }

        contig.reorderSequences(indicesResult);
    }

    /**
     * Starts after the leading gaps and walks forward, jumping over a merged "trimmed" interval
     * when it begins at the next position, or stepping over a gap character. It stops at the first
     * residue that is neither. For example, "--ACGT" with a trimmed interval 3..4 (one-based)
     * starts at 2, jumps to 4 and stops at 'G', returning 4.
     */
    static int getLeadingTrimmedOrGapRegionLength(SequenceDocument sequenceDocument) {
        SequenceCharSequence sequence = sequenceDocument.getCharSequence();

        List<SequenceAnnotationInterval> trimIntervals = getAnnotationIntervalsByType("trimmed", sequenceDocument);
        // A copy is needed because getAnnotationIntervalsByType returns a read-only list, and the
        // loops below repeatedly remove the head. Only the head interval is ever examined.
        trimIntervals = new LinkedList<SequenceAnnotationInterval>(SequenceAnnotationInterval.merge(trimIntervals, true));
        int gapAndTrimmedRegionLength = sequence.getLeadingGapsLength();

        // Intervals whose one-based end lies inside the leading gaps are already covered and are
        // dropped.
        while(!trimIntervals.isEmpty() && trimIntervals.get(0).getMaximumIndex() <= gapAndTrimmedRegionLength) {
            trimIntervals.remove(0);
        }
        while(gapAndTrimmedRegionLength < sequence.length()) {
            if(!trimIntervals.isEmpty() && trimIntervals.get(0).contains(gapAndTrimmedRegionLength + 1)) {
                // The cap keeps an interval that runs past the sequence end from pushing the
                // result beyond the sequence length.
                gapAndTrimmedRegionLength = Math.min(sequence.length(), trimIntervals.get(0).getMaximumIndex());
                trimIntervals.remove(0);
            } else if(sequence.charAt(gapAndTrimmedRegionLength) == '-') {
                gapAndTrimmedRegionLength++;
            } else {
                break;
            }
        }
        return gapAndTrimmedRegionLength;
    }

    /**
     * Gathers the intervals of every annotation of the given type into one list, which is returned
     * unmodifiable, so callers must copy it before changing it.
     */
    private static List<SequenceAnnotationInterval> getAnnotationIntervalsByType(String type, SequenceDocument sequenceDocument) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(sequenceDocument, type)) {
            intervals.addAll(annotation.getIntervals());
        }
        return Collections.unmodifiableList(intervals);
    }

    /**
     *
     * @param isReferenceSequence Reference sequences are never trimmed
     */
    static TrimmedSequence trimSequence(final AnnotatedPluginDocument document, TrimOptionsForAssembly options, boolean isReferenceSequence) throws DocumentOperationException {
        List<SequenceAnnotation> trimAnnos = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> newTrimAnnos = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> removeAnnos = new ArrayList<SequenceAnnotation>();
        final SequenceDocument sequence = (SequenceDocument)document.getDocument();

        boolean doNotTrim = isReferenceSequence || options.getMethod() == TrimOptionsForAssembly.Method.None;
        boolean newTrims = !isReferenceSequence && options.getMethod() == TrimOptionsForAssembly.Method.TrimNow;

        List<SequenceAnnotation> existingAnnos = SequenceUtilities.getAnnotationsOfType(sequence, "trimmed");
        if(newTrims || doNotTrim) {
            //Either we are going to be trimming the sequence again or we aren't trimming it at all
            removeAnnos.addAll(existingAnnos);
        }
        if(newTrims) {
            newTrimAnnos = generateTrimAnnotations(document, options);
            trimAnnos.addAll(newTrimAnnos);
        } else if(!doNotTrim) {
            //we aren't trimming the sequence again, but we need to ignore the regions that it has already been trimmed to
            trimAnnos.addAll(existingAnnos);
        }

        CharSequence sequenceCharSequence = sequence.getCharSequence();
        // With nothing to trim, the whole sequence is the untrimmed part, but removeAnnos is still
        // returned so that existing trims can be deleted later.
        if(trimAnnos.isEmpty()) {
            return new TrimmedSequence("", "", sequenceCharSequence, document, newTrimAnnos, removeAnnos);
        }

        StringBuilder untrimmedSequence = new StringBuilder();
        StringBuilder leftTrimmedSequence = new StringBuilder();
        StringBuilder rightTrimmedSequence = new StringBuilder();

        boolean untrimmedReached = false;
        boolean rightTrimReached = false;
        // Positions are zero-based here while annotation intervals are tested with i + 1, that is,
        // as one-based positions. For example, "AACGTT" with trims 1..2 and 5..6 splits into "AA",
        // "CG" and "TT".
        for (int i = 0; i < sequenceCharSequence.length(); i++) {
            char aChar = sequenceCharSequence.charAt(i);
            boolean append = true;
            for (SequenceAnnotation lowQuality : trimAnnos) {
                for (SequenceAnnotationInterval interval : lowQuality.getIntervals()) {
                    if (interval.contains(i + 1)) {
                        append = false;
                    }
                    if (!append) {
                        break;
                    }
                }
                if (!append) {
                    break;
                }
            }
            if (append) {
                if (rightTrimReached) {
                    // An uncovered residue after the right trim began means a trimmed region lies
                    // between untrimmed residues. Such a read cannot be split into three parts, so
                    // it is rejected.
                    throw new DocumentOperationException("Cannot assemble because the sequence " + document.getName() + " contains a trim region which is not at the end of the sequence. Remove such trims before assembling.");
                }
                untrimmedReached = true;
                untrimmedSequence.append(aChar);
            } else if (untrimmedReached) {
                rightTrimReached = true;
                rightTrimmedSequence.append(aChar);
            } else {
                leftTrimmedSequence.append(aChar);
            }
        }
        return new TrimmedSequence(leftTrimmedSequence.toString(), rightTrimmedSequence.toString(), untrimmedSequence.toString(), document, newTrimAnnos, removeAnnos);
    }

    /**
     * Runs the trim annotation generator over the full length of this one document with the
     * configured trim options, and returns the first entry of the result, which is the annotation
     * list for that document.
     */
    private static List<SequenceAnnotation> generateTrimAnnotations(AnnotatedPluginDocument document, TrimOptionsForAssembly options) throws DocumentOperationException {
        int sequenceLength = ((SequenceDocument)document.getDocument()).getSequenceLength();
        SequenceAnnotationGenerator.SelectionRange selectionRange = new SequenceAnnotationGenerator.SelectionRange(
                0, 0, 0, sequenceLength);
        return new TrimAnnotationGenerator(false).generateAnnotations(
                new AnnotatedPluginDocument[] {document}, selectionRange, ProgressListener.EMPTY, options.getTrimOptions()
        ).get(0);
    }

    /**
     * Returns null when the field is absent or not a String; postProcessContig passes this value
     * to the new contig.
     */
    static String getAlignmentOptions(DefaultAlignmentDocument alignment) {
        Object o = alignment.getFieldValue("alignment_options");
        return o instanceof String ? (String)o : null;
    }

    /**
     * Removes the last occurrence of " (reversed)" wherever it sits in the name; for example, "r1
     * (reversed) (reversed)" becomes "r1 (reversed)". It returns null when there is none, which
     * postProcessContig treats as a failed lookup.
     */
    private static String removeReversedNameSuffix(String name) {
        int lastIndexOfReversed = name.lastIndexOf(" (reversed)");
        if(lastIndexOfReversed != -1) {
            return name.substring(0, lastIndexOfReversed) + name.substring(lastIndexOfReversed + " (reversed)".length());
        }
        return null;
    }

    /**
     * Takes all the assembly results provided in arguments and converts them to a single contig alignment document
     *
     * @param contig Result of alignment of temporary sequences, not the original documents
     * @param trimmedSequences The sequences broken into thirds associated with the contig so that the names of the the originals can be worked out
     * @param reattachTrimmedEnds Whether to add trimmed ends back in or to trim them out and remove them from sequence document(s)
     */
    static DefaultAlignmentDocument postProcessContig(DefaultAlignmentDocument contig, Map<String, TrimmedSequence> trimmedSequences, boolean reattachTrimmedEnds) throws DocumentOperationException {
        final int sequenceCount = contig.getSequences().size();

        List<AnnotatedPluginDocument> originalDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<SequenceDocument> originalSequences = new ArrayList<SequenceDocument>();
        List<CharSequence> alignedSequences = new ArrayList<CharSequence>();
        int[] gapsToAdd = new int[sequenceCount];
        for (int i = 0; i < sequenceCount; i++) {
            SequenceDocument alignedSequence = contig.getSequences().get(i);
            String tempName = alignedSequence.getName();
            boolean reversed = false;
            // Rows are looked up by the temporary name they carry in the contig; a direct hit
            // means the row has the same orientation as the trimmed sequence.
            TrimmedSequence trimmed = trimmedSequences.get(tempName);
            if(trimmed == null) {
                //trimmedSequences includes a copy of all the sequences taken to assemble, including a reverse complement of those
                //sequences.  If we could not find the original trimmed sequence, we need to find the RC version and reverse the sequences from the alignment.
                reversed = true;
                tempName = tempName + " (reversed)";
                trimmed = trimmedSequences.get(tempName);
                // Each suffix added or stripped flips the orientation. For example, a row named
                // "r1 (reversed)" with only "r1" in the map tries "r1 (reversed) (reversed)", then
                // "r1 (reversed)", then finds "r1" with reversed true.
                while(trimmed == null) {
                    tempName = removeReversedNameSuffix(tempName);
                    if(tempName == null) {
                        throw new RuntimeException("Could not find original sequence amongst trimmed sequences.  Name: " + alignedSequence.getName() + " all names: " + StringUtilities.join(", ", trimmedSequences.keySet()));
                    }
                    reversed = !reversed;
                    trimmed = trimmedSequences.get(tempName);
                }
            }
            AnnotatedPluginDocument originalDocument = trimmed.getOriginalDocument();
            if(originalDocument != null) {
                // Once the trimmed entry is found the temporary name is not needed, and the row
                // takes the original document's name.
                contig.setSequenceName(i, originalDocument.getName(), true);
            }
            SequenceCharSequence alignedCharSequence = alignedSequence.getCharSequence();

            CharSequence leftTrimmed = trimmed.getLeftTrim();
            CharSequence rightTrimmed = trimmed.getRightTrim();

            int untrimmedFrom;
            int untrimmedTo;
            // The trims were cut from the forward sequence, so a reversed row gets them swapped
            // and reverse-complemented. In both branches untrimmedFrom equals the forward
            // left-trim length, so the bounds locate the untrimmed part in the original document's
            // own coordinates.
            if(reversed) {
                CharSequence temp = rightTrimmed;
                rightTrimmed = SequenceUtilities.reverseComplement(leftTrimmed);
                leftTrimmed = SequenceUtilities.reverseComplement(temp);
                untrimmedFrom = rightTrimmed.length();
                untrimmedTo = rightTrimmed.length() + trimmed.getUntrimmed().length();
            } else {
                untrimmedFrom = leftTrimmed.length();
                untrimmedTo = leftTrimmed.length() + trimmed.getUntrimmed().length();
            }

            CharSequence newAlignedCharSequence;
            List<SequenceAnnotation> newTrims;
            if(reattachTrimmedEnds) {
                int firstNonGap = SequenceUtilities.getLeadingGapsLength(alignedCharSequence);
                int trailingGapsLength = SequenceUtilities.getTrailingGapsLength(alignedCharSequence);
                // Keeps the row's terminal gaps and places the trimmed ends directly around its
                // internal characters, so the left trim initially sits after the leading gaps.
                newAlignedCharSequence = SequenceCharSequence.withTerminalGaps(
                    firstNonGap,
                    leftTrimmed.toString()+alignedCharSequence.getInternalCharSequence()+rightTrimmed.toString(),
                    trailingGapsLength
                );
                // Correct the gaps so that the leftTrimmed length + firstNonGap aren't both applied and if the firstNonGap is hanging off then all sequences except the
                // one with the hanging off bit get a proportionate lengthening of the leftTrimmed length
                int substringIndex = leftTrimmed.length();
                // Cutting leftTrimmed.length() characters lets the left trim occupy former gap
                // columns. If the trim is longer than the leading gaps, only the gaps are cut, and
                // every other row gets the shortfall as extra leading gaps. For example, 3 gaps
                // and a 5-character trim cut 3 here and add 2 to every other row.
                if(firstNonGap < leftTrimmed.length()) {
                    substringIndex = firstNonGap;
                    for(int j = 0; j < gapsToAdd.length; j++) {
                        if(i != j) {
                            gapsToAdd[j] += leftTrimmed.length() - firstNonGap;
                        }
                    }
                }
                newAlignedCharSequence = newAlignedCharSequence.subSequence(substringIndex, newAlignedCharSequence.length());
                // Only when ends are reattached are the newly generated trims recorded as
                // annotations; otherwise the sequence itself is cut down instead.
                newTrims = trimmed.getNewTrimAnnotations();
            } else {
                newAlignedCharSequence = alignedCharSequence;
                newTrims = Collections.emptyList();
            }

            List<SequenceAnnotation> removeAnnotations = trimmed.getRemoveAnnotations();

            //TODO: Seems a bit wasteful to save when there are no changes to make
            if(originalDocument != null && (!newTrims.isEmpty() || !removeAnnotations.isEmpty() || !reattachTrimmedEnds)) {
                SequenceDocument originalSequence = (SequenceDocument)originalDocument.getDocument();
                EditableSequenceDocument editable;
                // Changes are applied through an editable sequence; if the stored document is not
                // editable, one is created from the original document.
                if(originalDocument.getDocument() instanceof EditableSequenceDocument) {
                    editable = (EditableSequenceDocument)originalSequence;
                } else {
                    editable = (EditableSequenceDocument) SequenceCreation.createEditableSequence(originalDocument).getDocument();
                }
                // Cutting off the ends replaces the sequence with just the untrimmed interval.
                // That interval takes the annotations carried by the extracted piece, minus the
                // scheduled removals, plus the new trims, which are empty on this path.
                if(!reattachTrimmedEnds) {
                    SequenceDocument sequenceDocument = (SequenceDocument)originalDocument.getDocument();
                    DefaultSequenceDocument trimmedSequence = SequenceExtractionUtilities.extractIntervals(
                        sequenceDocument,
                        new Interval[]{new Interval(untrimmedFrom, untrimmedTo)}
                    );
                    List<SequenceAnnotation> annos = new ArrayList<SequenceAnnotation>(trimmedSequence.getSequenceAnnotations());
                    annos.removeAll(removeAnnotations);
                    annos.addAll(newTrims);
                    // Graph sequences are set through the graph-aware setter so that their graph
                    // data is replaced along with the characters.
                    if(trimmedSequence instanceof DefaultNucleotideGraphSequence) {
                        DefaultNucleotideGraphSequence trimmedGraphSequence = (DefaultNucleotideGraphSequence)trimmedSequence;
                        ((EditableNucleotideGraphSequenceDocument)editable).setSequenceAndAnnotationsAndGraph(
                            trimmedGraphSequence.getCharSequence(),
                            annos,
                            trimmedGraphSequence
                        );
                    } else {
                        editable.setSequenceAndAnnotations(trimmedSequence.getCharSequence(), annos);
                    }
                } else {
                    // When ends are reattached the full sequence is kept, and only the trim
                    // annotations are swapped.
                    List<SequenceAnnotation> annos = new ArrayList<SequenceAnnotation>(originalSequence.getSequenceAnnotations());
                    annos.removeAll(removeAnnotations);
                    annos.addAll(newTrims);
                    editable.setAnnotations(annos);
                }
                //noinspection ConstantConditions
                originalDocument.saveDocument();
            }
            alignedSequences.add(newAlignedCharSequence);
            //if we have saved the original document we should add it to the alignment
            if(originalDocument != null) {
                originalSequences.add(null);
                originalDocuments.add(originalDocument);
            }
            //otherwise if this was a temporary sequence then we should save a copy
            else {
                originalSequences.add(alignedSequence);
                originalDocuments.add(null);
            }
        }
        // The start gaps must be added before equalizing, because equalizeContig measures leading
        // gaps across all rows and would otherwise misplace the shifted rows.
        if(reattachTrimmedEnds) {
            alignedSequences = addGapsToSequenceStarts(gapsToAdd, alignedSequences);
            alignedSequences = equalizeContig(alignedSequences);
        }
        DefaultAlignmentDocument newContig = new DefaultAlignmentDocument(
            originalSequences.toArray(new SequenceDocument[originalSequences.size()]),
            originalDocuments.toArray(new AnnotatedPluginDocument[originalDocuments.size()]),
            alignedSequences.toArray(new CharSequence[alignedSequences.size()]),
            AssemblyUtilities.getAlignmentOptions(contig),
            contig.getScore(),
            null
        );
        // Marks the result as a contig; it carries no name, while the options and score come from
        // the input contig.
        newContig.setContig(true);
        return newContig;
    }

    /**
     * Calculates the starting coordinate for the first non gap character in the leftmost sequence start and
     * the ending coordinate for the rightmost sequence end.
     * Subsequences can then be taken which use these coordinates to get equal sized sequences.
     * @param sequences  An alignment of sequences
     * @return equal length sequences with gap only columns at both ends removed
     */
    static List<CharSequence> equalizeContig(List<CharSequence> sequences) {
        // Brings every row to the length of the largest trailing-gap start index, by cutting or
        // padding with gaps, then drops the smallest leading-gap count from every row. For
        // example, trailing gaps starting at 4 and 6 with leading gaps of 2 and 3 give rows padded
        // or cut to 6, then stripped of 2, leaving length 4. An empty list yields an empty list.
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
            } else if(sequence.length() < lastTrailingGapsStart) {
                int gapsToAppend = lastTrailingGapsStart - sequence.length();
                sequence = SequenceCharSequence.withTerminalGaps(0, sequence, gapsToAppend);
            }
            sequence = sequence.subSequence(firstNonGap, sequence.length());
            newSequences.add(sequence);
        }
        return newSequences;
    }

    /**
     * Prepends gapsToAdd[i] gaps to row i and leaves the row ends unchanged. The array must have
     * at least as many entries as there are rows.
     */
    static List<CharSequence> addGapsToSequenceStarts(int[] gapsToAdd, List<CharSequence> sequences) {
        List<CharSequence> newSequences = new ArrayList<CharSequence>();
        int i = 0;
        for(CharSequence sequence : sequences) {
            int gaps = gapsToAdd[i];
            newSequences.add(SequenceCharSequence.withTerminalGaps(gaps, sequence, 0));
            i++;
        }
        return newSequences;
    }
}
