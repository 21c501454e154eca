/*
 * Scans the columns of an alignment or contig and turns positions where reads differ from the
 * reference row into annotations. Without a reference row, a position qualifies only when at least
 * two distinct residues pass the filters. findVariants walks the chosen columns in order, tallies
 * each one, and builds a MutationColumn of the residues that pass. It either holds single-variant
 * columns in a MutationColumnRun or reports the column at once, and any column that does not join
 * the run flushes it first. flushRun and buildAnnotation turn columns into annotations, and
 * addCodingEffects translates the codons of an overlapping CDS to classify the protein effect;
 * MutationSettings carries the options and reference row these static helpers share.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.CharacterCounts;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class MutationFinderAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * Used both as the menu action's description and as the help text.
     */
    private final String description = "Find variations such as SNPs and INDELs " +
            "in nucleotide alignments and contigs";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find Variations/SNPs...", description).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.25). // Place in the Annotate & Predict menu
                setInPopupMenu(false). // Explicitly state that this generator is not in the Annotate & Predict pop-up menu
                setProOnly(true);
    }

    public String getHelp() {
        return description;
    }

    /**
     * The selection is limited to nucleotide alignments; getOptions and generate read only the
     * first selected document.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE)};
    }

    /**
     * Builds the option state from the first document: whether its first row is nucleotide,
     * whether a reference row exists, whether that reference has a CDS annotation, plus the
     * selection and the contig flag.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        SequenceAlignmentDocument doc = (SequenceAlignmentDocument) documents[0].getDocument();
        // The sequence type is taken from the first row only.
        SequenceType seqType = SequenceUtilities.getSequenceType(doc.getSequence(0));

        // Whether the alignment has a reference sequence
        boolean hasContigDoc = doc.getContigReferenceSequenceIndex() >= 0;

        // Stays false without a reference, because CDS annotations are read only from the
        // reference row.
        boolean hasCodingSequenceTrack = false;
        if (hasContigDoc) {
            // Check the reference sequence to see if it has any CDS annotations
            for (SequenceAnnotation ann : doc.getSequence(doc.getContigReferenceSequenceIndex()).getSequenceAnnotations()) {
                if (isCdsAnnotation(ann)) {
                    hasCodingSequenceTrack = true;
                    break;
                }
            }
        }

        return new MutationFinderOptions(seqType == SequenceType.NUCLEOTIDE, hasContigDoc, hasCodingSequenceTrack, selectionRange, doc.isContig());
    }

    /**
     * Delegates the scan to findVariants and targets one row. With a reference the annotations go
     * on that row; without one they go on index docSize, and the row count grows by one to include
     * a consensus row. Example: 5 sequences and no reference give 6 rows, with annotations on
     * index 5.
     */
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generate(
            AnnotatedPluginDocument[] selectedAnnotatedDocuments, SequenceAnnotationGenerator.SelectionRange selectionRange,
            ProgressListener progressListener, Options options) throws DocumentOperationException {

        final SequenceAlignmentDocument doc = (SequenceAlignmentDocument) selectedAnnotatedDocuments[0].getDocument();
        final int referenceIndex = doc.getContigReferenceSequenceIndex();
        final int docSize = doc.getNumberOfSequences();

        MutationFinderOptions opt = (MutationFinderOptions) options;

        AnnotationGeneratorResult annotationGeneratorResult = findVariants(doc, opt, selectionRange, progressListener);
        final boolean consensus = referenceIndex < 0;

        int annotatedSequenceIndex = consensus ? docSize : referenceIndex;

        return new AnnotationGeneratorResultsOnSingleSequence(docSize + (consensus ? 1 : 0), annotatedSequenceIndex, annotationGeneratorResult);
    }

    /**
     * One residue in a column, with its read count and its share of the column's coverage, which
     * excludes the reference row.
     */
    private static class MutationVariant implements Comparable<MutationVariant> {
        char base;
        double frequency;
        private int occurrences;

        private MutationVariant(char base, int occurrences, int total) {
            this.base = base;
            // Multiplying by 1.0 forces floating division, so 3 of 12 gives 0.25 rather than 0.
            frequency = (occurrences / (total * 1.0));
            this.occurrences = occurrences;
        }

        /**
         * Orders by frequency, then by uppercase base, with a gap ranking below other bases at
         * equal frequency. After flushRun sorts and reverses the list, it runs from most to least
         * frequent, with ties in alphabetical order and gaps last; A 0.3, - 0.3, C 0.5 becomes C,
         * A, -.
         */
        @Override
        public int compareTo(MutationVariant o) {
            // Ascending by frequency; callers reverse the sorted list.
            double diff = frequency - o.frequency;
            if (diff < 0) return -1;
            if (diff > 0) return 1 ;
            char otherChar = Character.toUpperCase(o.base);
            char base = Character.toUpperCase(this.base);
            if(otherChar == base) return 0;
            if(otherChar == '-') return 1;
            if(base == '-') return -1;
            // The reversed difference makes equal-frequency letters end up alphabetical once the
            // caller reverses the list.
            return (otherChar - base);
        }
    }

    /**
     * One column that passed the filters. It holds its variants, the covering CDS annotation and
     * interval (null outside a CDS), the 1-based CDS position (-1 outside), the uppercase
     * reference base (0 without a reference), and the coverage excluding the reference row.
     */
    private static class MutationColumn {
        final List<MutationVariant> variants = new ArrayList<MutationVariant>();
        private final boolean nucleotide;
        private final SequenceAnnotation annotation;
        private final SequenceAnnotationInterval interval;
        private final int codonPosition;
        final char referenceBase;
        /**
         * Reads carrying the reference base, not counting the reference row itself.
         */
        final int referenceCount;
        final int totalCount;

        public MutationColumn(SequenceAnnotation annotation, SequenceAnnotationInterval interval, int codonPosition,
                              boolean nucleotide, char referenceBase, int referenceCount, int totalCount) {
            this.annotation = annotation;
            this.interval = interval;
            this.codonPosition = codonPosition;
            this.nucleotide = nucleotide;
            this.referenceBase = referenceBase;
            this.referenceCount = referenceCount;
            this.totalCount = totalCount;
        }

        /**
         * Builds one annotation for a run of adjacent columns ending before the 0-based column
         * end, which is exclusive. It returns null when the SNPs-only setting or the coding filter
         * rejects the change. Only a lone column with several variants is written in the 'A/G'
         * form with per-variant frequencies; otherwise the single variants of the run are joined
         * into one string.
         */
        public static SequenceAnnotation buildAnnotation(int end, MutationSettings settings, MutationColumnRun columnRun, boolean equalLengthVariations) {
            // A run of 3 columns with end 10 covers columns 7, 8 and 9, and the annotation
            // interval becomes 8..10 in 1-based coordinates.
            final int start = end - columnRun.columns.size();
            StringBuilder variantBuilder = new StringBuilder();
            StringBuilder referenceBuilder = new StringBuilder();
            final boolean variableLengths = columnRun.columns.size() == 1 && columnRun.columns.get(0).variants.size() > 1;
            // Starts true only for a multi-variant column whose reference base is not a gap. Any
            // gap variant clears it below, and while it stays true the change passes the SNPs-only
            // filter.
            boolean variableLengthViaDeletion = variableLengths && columnRun.columns.get(0).referenceBase != '-';
            boolean changeInTypeOfVariations = variableLengths;
            StringBuilder frequencyBuilder = variableLengths ? new StringBuilder() : null;
            int minCoverage = Integer.MAX_VALUE;
            double minFreq = 1.0;
            double maxFreq = 0.0;
            // Reference base 0 marks the consensus case: no reference string, Change qualifier or
            // coding effects are produced then.
            boolean hasReference = columnRun.columns.get(0).referenceBase != 0;
            for(MutationColumn column : columnRun.columns) {
                // Asserts that a column with several variants appears only alone and outside a
                // CDS.
                if(column.variants.size() > 1 && !(columnRun.columns.size() == 1 && column.annotation == null)) {
                    assert false;
                }
                if(hasReference)
                    referenceBuilder.append(column.referenceBase);
                // The coverage reported is the smallest column coverage in the run.
                minCoverage = Math.min(minCoverage, column.totalCount);
                for(MutationVariant mutationVariant : column.variants) {
                    // Separators go between variants, so alleles A and - give 'A/-' with matching
                    // frequencies such as '60.0%/40.0%'.
                    if(changeInTypeOfVariations) {
                        if(variantBuilder.length() > 0) {
                            variantBuilder.append('/');
                            frequencyBuilder.append('/');
                        }
                        if(mutationVariant.base == '-') {
                            variableLengthViaDeletion = false;
                        }
                        frequencyBuilder.append(formatPercent(mutationVariant.frequency));
                    }
                    variantBuilder.append(mutationVariant.base);
                    minFreq = Math.min(minFreq, mutationVariant.frequency);
                    maxFreq = Math.max(maxFreq, mutationVariant.frequency);
                }
            }

            String variant = variantBuilder.toString();
            String reference = referenceBuilder.toString();
            // Multi-variant strings keep their gaps, so the '/'-separated parts stay aligned with
            // the frequencies. Otherwise gaps are removed: a deletion '---' against 'ACG' gives
            // variant '' and reference 'ACG'.
            String gaplessVariant = changeInTypeOfVariations ? variant : stripGaps(variant);
            String gaplessReference = changeInTypeOfVariations ? reference : stripGaps(reference);
            SequenceAnnotation ret = new SequenceAnnotation(gaplessVariant, settings.annotationType);
            // Converts the 0-based half-open run to a 1-based inclusive interval with no strand.
            ret.addInterval(start+1, start + columnRun.columns.size(), SequenceAnnotationInterval.Direction.none);
            if(hasReference) {
                addChangeQualifier(ret, gaplessReference, gaplessVariant);
            }

            // Counts as a SNP when both sides are one residue after gap removal, or in the
            // multi-variant case flagged above; with requireChange set, anything else is dropped.
            boolean isNucleotideSnp = variableLengthViaDeletion || (gaplessReference.length() == 1 && gaplessVariant.length() == 1);
            if(settings.requireChange && !isNucleotideSnp)
                return null;

            String bitsOrBase = settings.nucleotide ? "Nucleotide(s)" : "Amino Acid(s)";

            MutationColumn mutationColumn = columnRun.columns.get(0);
            if(hasReference) {
                ret.addQualifier("Reference " + bitsOrBase, gaplessReference);
                // Reference frequency uses the first column's counts; 18 of 24 reads gives 75.0%.
                if(isNucleotideSnp && mutationColumn.referenceCount > 0)
                    ret.addQualifier("Reference Frequency", formatPercent(mutationColumn.referenceCount / (mutationColumn.totalCount*1.0)));

            }
            ret.addQualifier("Coverage", "" + minCoverage);
            // Without a reference the gapped string is kept, so a gap allele stays visible.
            ret.addQualifier("Variant " + bitsOrBase, hasReference ? gaplessVariant : variant);
            if(changeInTypeOfVariations) {
                ret.addQualifier("Variant Frequency", frequencyBuilder.toString());
            }
            else {                
                // A run whose columns differ in frequency reports a range, such as 40.0% -> 55.0%.
                ret.addQualifier("Variant Frequency", minFreq == maxFreq ? formatPercent(minFreq) : (formatPercent(minFreq) + " -> " + formatPercent(maxFreq)));
            }

            if(hasReference) {
                // Coding effects take end - 1 as the inclusive last column. A false result means
                // the synonymous or non-synonymous filter rejected the change, so no annotation is
                // made.
                if(!addCodingEffects(ret, mutationColumn.annotation, mutationColumn.codonPosition, settings, start, end - 1, gaplessReference, gaplessVariant)) {
                    return null;
                }
            }
            else {
                // Any gap allele makes a consensus column an Indel; equal-length alleles are a SNP
                // for nucleotides and a Substitution otherwise.
                String type = equalLengthVariations ? (settings.nucleotide ? "SNP" : "Substitution") : "Indel";
                ret.addQualifier("Polymorphism Type", type);
            }

            return ret;
        }

        /**
         * Insertions print as '+ACG', deletions as '-ACG', and everything else as 'A -> G'.
         */
        private static void addChangeQualifier(SequenceAnnotation ann, String reference, String variant) {
            if(reference.length() == 0 && variant.length() > 0) {
                ann.addQualifier("Change", "+" + variant);
            }
            else if(variant.length() == 0 && reference.length() > 0) {
                ann.addQualifier("Change", "-" + reference);
            }
            else {
                ann.addQualifier("Change", reference + " -> " + variant);
            }
        }

        /**
         * Joining a run needs a reference and exactly one variant, so consensus columns never join
         * one.
         */
        public boolean hasSingleVariant() {
            if(referenceBase == 0) {
                return false;
            }
            if(variants.size() != 1) {
                return false;
            }
            return true;
        }

        /**
         * Returns the longest period p, with 2 <= p <= len/2 and len divisible by p, for which seq
         * is an exact repetition of its first p characters. It returns 1 if there is none. Longer
         * periods are tried first, so 'ATATATAT' gives 4 and 'ATATAT' gives 2; any string shorter
         * than 4 gives 1.
         */
        private static int findRepeatPeriod(String seq) {
            int len = seq.length();
            for(int i=len/2; i>=2; i--) {
                if(len % i == 0) {
                    int copies = len / i;
                    boolean exactRepeats = true;
                    for(int k=1; k<copies && exactRepeats; k++) {
                        for(int j=0; j<i  && exactRepeats; j++) {
                            if(seq.charAt(j) != seq.charAt(j + k * i)) {
                                exactRepeats = false;
                            }
                        }
                    }
                    if(exactRepeats) {
                        return i;
                    }
                }
            }
            return 1;
        }

        /**
         * Adds the polymorphism type. Inside a CDS it also adds position, product and gene
         * qualifiers, and for nucleotides the codon and amino acid effect; start and end are the
         * inclusive 0-based columns of the change. It returns false only when the synonymous or
         * non-synonymous reporting option excludes the change, so outside a CDS or for protein
         * alignments it returns true.
         */
        private static boolean addCodingEffects(SequenceAnnotation ret, SequenceAnnotation cds, int codonPosition,
                                                MutationSettings settings, int start, int end, String reference, String variant) {
            addPolymorphismType(ret, settings, start, end, reference, variant);
            if(cds == null)
                return true;

            ret.addQualifier("CDS Position", ""+codonPosition);

            String gaplessReference = stripGaps(reference);
            String gaplessVariant = stripGaps(variant);

            copyQualifier(ret, cds, "product");
            copyQualifier(ret, cds, "gene");

            if(settings.nucleotide) {
                // First the reference codons overlapping the changed columns, then the same codons
                // with the variant spliced in.
                String codon = translateCodingSequence(cds, settings.reference, start, end, null);
                String codonVariant = translateCodingSequence(cds, settings.reference, start, end, variant);

                // A genetic code carried by the CDS annotation takes precedence over the one
                // chosen in the options.
                GeneticCode gcode = SequenceExtractionUtilities.getGeneticCode(cds);
                if(gcode == null)
                    gcode = settings.geneticCode;
                String aa = translate(gcode, codon);
                String aaVariant = translate(gcode, codonVariant);

                // Identical translations mean a synonymous change, and the Amino Acid Change
                // qualifier is left empty.
                if(aa.equals(aaVariant)) {
                    if(!settings.reportSynonymous)
                        return false;
                    addCodonChange(ret, codon, codonVariant);
                    ret.addQualifier("Amino Acid Change", "");
                    ret.addQualifier("Protein Effect", "None");
                }
                else {
                    if(!settings.reportNonSynonymous)
                        return false;
                    // Stop codons are checked before lengths, so a gained stop is a Truncation and
                    // a lost stop is an Extension whatever the indel size.
                    if(!aa.contains("*") && aaVariant.contains("*")) {
                        ret.addQualifier("Protein Effect", "Truncation");
                    }
                    else if(aa.contains("*") && !aaVariant.contains("*")) {
                        ret.addQualifier("Protein Effect", "Extension");
                    }
                    else if(gaplessVariant.length() == gaplessReference.length()) {
                        // no insertions/deletions
                        addCodonChange(ret, codon, codonVariant);
                        ret.addQualifier("Amino Acid Change", aa + " -> " + aaVariant);
                        ret.addQualifier("Protein Effect", "Substitution");
                    }
                    else if(gaplessVariant.length() % 3 == gaplessReference.length() % 3) {
                        // insertion/deletion in multiples of 3
                        addCodonChange(ret, codon, codonVariant);
                        // Reaching here means the lengths differ but agree modulo 3, which keeps
                        // the reading frame: deleting 3 bases from 6 is in frame.
                        ret.addQualifier("Amino Acid Change", aa + " -> " + aaVariant);
                        ret.addQualifier("Protein Effect", gaplessVariant.length() > gaplessReference.length() ? "Insertion" : "Deletion");
                    }
                    else {
                        // Lengths that differ modulo 3, such as 2 bases deleted from 6, shift the
                        // reading frame.
                        ret.addQualifier("Protein Effect", "Frame Shift");
                    }
                }

            }
            return true;
        }

        /**
         * Shows codons in groups of three, such as 'AAA,CCC -> AAA,CGC'.
         */
        private static void addCodonChange(SequenceAnnotation ret, String codon, String aaVariant) {
            ret.addQualifier("Codon Change", withCodonSeparators(codon) + " -> " + withCodonSeparators(aaVariant));
        }

        /**
         * Classifies the change from gap-free lengths. It is a Deletion when the reference is
         * longer than every allele, an Insertion when shorter than every allele, a SNP for a
         * one-to-one nucleotide change, a Substitution for equal lengths, and otherwise a Mixture.
         * Several '/'-separated alleles give the min and max sizes. A pure single deletion or
         * insertion is also tested for a tandem repeat against the reference flanks, which
         * rewrites the Change qualifier.
         */
        private static void addPolymorphismType(SequenceAnnotation ret, MutationSettings settings, int start, int end,
                                                String reference, String variant) {
            int minVarSize;
            int maxVarSize;
            final String originalReference = reference;
            final String originalVariant = variant;
            reference = stripGaps(reference);
            variant = stripGaps(variant);

            boolean single = !variant.contains("/");

            if(single) {
                minVarSize = maxVarSize = variant.length();
            }
            else {
                minVarSize = Integer.MAX_VALUE;
                maxVarSize = 0;
                // The -1 limit keeps empty trailing parts, so 'A/' gives sizes 1 and 0.
                String[] parts = variant.split("/", -1);
                for(String part : parts) {
                    int size = part.length();
                    if(size < minVarSize)
                        minVarSize = size;
                    if(size > maxVarSize)
                        maxVarSize = size;
                }
            }
            String type;
            if(reference.length() > maxVarSize) {
                type = "Deletion";

                // Only a full deletion, with every allele empty, is tested for a tandem repeat.
                if(maxVarSize == 0) {
                    // Deletion

                    // Is this an exact tandem repeat?
                    final int period = findRepeatPeriod(reference);

                    if(period >= 2) {
                        int numTimes = reference.length() / period;
                        String baseUnit = reference.subSequence(0, period).toString();
                        // Counts the reference bases that match the repeat on each side of the
                        // deleted columns; numTimesTotal is the number of whole units that remain.
                        // Example: reference row CGATATATATC with columns 2..5 (ATAT) deleted
                        // gives 0 on the left and 4 on the right. So 2 units remain, the reference
                        // had 4, and Change becomes '(AT)4 -> (AT)2'.
                        int numCopiesLeft = countRepeatsBackward(baseUnit, settings.reference, start);
                        int numCopiesRight = countRepeatsForward(baseUnit, settings.reference, end);
                        int numTimesTotal = (numCopiesLeft + numCopiesRight) / period;

                        if(numTimesTotal > 1) {
                            // Rotates the unit so it reads from the leftmost repeat base; one
                            // matching T on the left turns unit AT into TA.
                            int rotation = numCopiesLeft % period;
                            String mainBits = baseUnit.substring(baseUnit.length() - rotation);
                            String endBits = baseUnit.substring(0, baseUnit.length() - rotation);
                            String rotatedUnit = mainBits + endBits;
                            
                            int adjustedPeriod = numTimesTotal + numTimes;

                            ret.setQualifier("Change", "(" + rotatedUnit + ")" + (adjustedPeriod) + " -> (" + rotatedUnit + ")" + numTimesTotal);
                            type += " (tandem repeat)";
                        }
                    }
                }
            }
            else if(reference.length() < minVarSize){
                type = "Insertion";

                // The tandem-repeat test applies only to a single insertion with no reference
                // residues.
                if(reference.length() == 0 && single) {
                    // insert
                    // Is this an exact tandem repeat?
                    final int period = findRepeatPeriod(variant);

                    if(period >= 2) {
                        int numTimes = variant.length() / period;
                        String baseUnit = variant.subSequence(0, period).toString();
                        int numCopiesLeft = countRepeatsBackward(baseUnit, settings.reference, start);
                        int numCopiesRight = countRepeatsForward(baseUnit, settings.reference, end);
                        int numTimesTotal = (numCopiesLeft + numCopiesRight) / period;

                        if(numTimesTotal > 1) {
                            int rotation = numCopiesLeft % period;
                            String mainBits = baseUnit.substring(baseUnit.length() - rotation);
                            String endBits = baseUnit.substring(0, baseUnit.length() - rotation);
                            String rotatedUnit = mainBits + endBits;

                            // Example: reference row CGAT----ATC with ATAT inserted at columns
                            // 4..7 gives 2 bases on each side. That makes 2 flanking units, so
                            // Change is '(AT)2 -> (AT)4'.
                            ret.setQualifier("Change", "(" + rotatedUnit + ")" + numTimesTotal + " -> (" + rotatedUnit + ")" + (numTimesTotal + numTimes));
                            type += " (tandem repeat)";
                        }
                    }
                }
            }
            else if(reference.length() == 1 && settings.nucleotide && minVarSize == 1 && maxVarSize == 1) {
                type = "SNP";
                // The transition or transversion label needs one allele, and both bases must be
                // recognised nucleotide states.
                if(single) {
                    NucleotideState refNuc = Nucleotides.getState(reference);
                    NucleotideState variantNuc = Nucleotides.getState(variant);
                    if(refNuc != null && variantNuc != null) {
                        if (Nucleotides.isTransition(refNuc, variantNuc)) {
                            type += " (transition)";
                        } else if (Nucleotides.isTransversion(refNuc, variantNuc)) {
                            type += " (transversion)";
                        }
                    }
                }
            }
            else if(minVarSize == maxVarSize && reference.length() == minVarSize) {
                type = settings.nucleotide ? "Substitution" : "Substitution";
            }
            else {
                // With one allele the min and max sizes are equal, so a branch above always
                // matches; only multi-allele sets with differing lengths reach Mixture.
                if(single)
                    throw new IllegalStateException("Should be single variant for '"  + originalReference + "' and '" + originalVariant + "'");
                type = "Mixture";
            }
            ret.addQualifier("Polymorphism Type", type);
        }

        /**
         * Counts the reference bases that match the unit read backwards and cyclically, starting
         * just left of end (callers pass the first changed column). It stops at the sequence start
         * or the first mismatch; the result is in bases, not units.
         */
        private static int countRepeatsBackward(CharSequence baseUnit, SequenceCharSequence reference, int end) {
            int len = 0;
            int period = baseUnit.length();
            int refPos = end-1;
            int unitPos = period-1;
            while(refPos >= 0 && reference.charAt(refPos) == baseUnit.charAt(unitPos)) {
                refPos--;
                // Steps the unit index back with wrap-around; adding period before the modulo
                // keeps it non-negative.
                unitPos = (unitPos + period - 1) % period;
                len++;
            }
            return len;
        }

        /**
         * Mirror of the backward count: starts just right of the inclusive last changed column and
         * reads the unit forward from its first base, stopping at the sequence end or a mismatch.
         */
        private static int countRepeatsForward(CharSequence baseUnit, SequenceCharSequence reference, int end) {
            int len = 0;
            int refPos = end+1;
            int unitPos = 0;
            int period = baseUnit.length();
            while(refPos < reference.length() && reference.charAt(refPos) == baseUnit.charAt(unitPos)) {
                refPos++;
                unitPos = (unitPos + 1) % period;
                len++;
            }
            return len;
        }

        /**
         * Translates whole codons only and drops a trailing partial codon, so 7 bases give 2 amino
         * acids.
         */
        private static String translate(GeneticCode gcode, String codon) {
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<codon.length()-2; i+= 3) {
                sb.append(gcode.getTranslation(codon.substring(i, i + 3)));
            }
            return sb.toString();
        }

        /**
         * Reads the CDS intervals in order, complementing leftward intervals and reading them
         * right to left. It collects complete codons from the one holding the first changed base;
         * gap characters are skipped and do not advance the frame. A non-null replacement takes
         * the place of columns start..end and may differ in length. Example: CDS 1..9 over
         * ATGAAACCC with start = end = 4 returns AAA without a replacement and AGA with G.
         */
        static String translateCodingSequence(SequenceAnnotation cds, SequenceCharSequence seq, int start, int end, String replacement) {
            StringBuilder ret = new StringBuilder();
            boolean started = false;
            boolean hasAllCodons = false;
            char[] codon = new char[3];
            int codonPos = 0;

            // adjust codon position for codon_start marker
            String codonStartAdjustment = cds.getQualifierValue("codon_start");
            // codon_start 2 or 3 makes appendCodonBase skip the first one or two bases; other or
            // unparsable values leave the frame at 0.
            if(codonStartAdjustment != null && codonStartAdjustment.length() > 0) {
                try {
                    int i = Integer.parseInt(codonStartAdjustment);
                    int q = i - 1;
                    if(q == 1)
                        codonPos = -1;
                    if(q == 2)
                        codonPos = -2;
                } catch (NumberFormatException e) {
                    // ignore
                }
            }

            for(SequenceAnnotationInterval interval : cds.getIntervals()) {
                // Intervals between bases hold no residues.
                if(interval.isBetweenBases())
                    continue;

                if(interval.getDirection().isDirectedLeft()) {
                    for(int i = interval.getMaximumIndex() - 1; i >= interval.getMinimumIndex() - 1; i--) {
                        // A leftward walk meets the last changed column first, so collection
                        // starts at end and the change is fully covered at start.
                        if(i == end) {
                            started = true;
                        }
                        char base;
                        // The replacement is complemented and fed last to first.
                        if(replacement != null && i >= start && i <= end) {
                            // substitution
                            for(int j = replacement.length()-1; j >= 0; j--) {
                                codonPos = appendCodonBase(codon, codonPos, complementTable[replacement.charAt(j)], started, ret);
                            }
                            // Jumps to start so the replaced columns are not read again.
                            i = start;
                        }
                        else {
                            // Positions outside the sequence read as N.
                            base = i >= 0 && i < seq.length() ? complementTable[seq.charAt(i)] : 'N';

                            codonPos = appendCodonBase(codon, codonPos, base, started, ret);
                        }
                        if(started && i == start) {
                            hasAllCodons = true;
                        }
                        // Stops this interval at the first codon boundary after the change is
                        // covered, so the last overlapping codon is complete.
                        if(hasAllCodons && codonPos == 0) {
                            // we stop after end of codon
                            break;
                        }
                    }
                }
                else {
                    // normal direction
                    for(int i = interval.getMinimumIndex() - 1; i <= interval.getMaximumIndex() - 1; i++) {
                        // In forward intervals collection starts at the first changed column.
                        if(i == start) {
                            started = true;
                        }
                        char base;
                        if(replacement != null && i >= start && i <= end) {
                            // substitution
                            for(int j = 0; j < replacement.length(); j++) {
                                codonPos = appendCodonBase(codon, codonPos, replacement.charAt(j), started, ret);
                            }
                            // Jumps to end so the loop resumes after the replaced columns.
                            i = end;
                        }
                        else {
                            base = i >= 0 && i < seq.length() ? seq.charAt(i) : 'N';

                            codonPos = appendCodonBase(codon, codonPos, base, started, ret);
                        }
                        if(started && i == end) {
                            hasAllCodons = true;
                        }
                        if(hasAllCodons && codonPos == 0) {
                            // we stop after end of codon
                            break;
                        }
                    }
                }
            }

            return ret.toString();
        }

        /**
         * Puts a comma before every third character after the first: 'AAACCCG' gives 'AAA,CCC,G'.
         */
        private static String withCodonSeparators(String codon) {
            StringBuilder ret = new StringBuilder();
            for(int i=0; i<codon.length(); i++) {
                if(i > 0 && i % 3 == 0) {
                    ret.append(",");
                }
                ret.append(codon.charAt(i));
            }
            return ret.toString();
        }

        /**
         * Adds one base to the three-slot codon buffer and returns the new slot. Gaps are ignored,
         * and a negative slot left by codon_start counts up toward 0, which skips the base. A
         * completed codon is appended to ret only when start is true, so codons finished before
         * the change are discarded.
         */
        private static int appendCodonBase(char[] codon, int codonPos, char base, boolean start, StringBuilder ret) {
            if(base != '-') {
                if(codonPos < 0) {
                    codonPos++;
                }
                else {
                    codon[codonPos] = base;
                    codonPos = (codonPos + 1) % 3;
                    if(start) {
                        if(codonPos == 0) {
                            ret.append(codon);
                        }
                    }
                }
            }
            return codonPos;
        }

        /**
         * Copies a CDS qualifier only when its value is non-empty.
         */
        private static void copyQualifier(SequenceAnnotation ret, SequenceAnnotation cds, String qualifierName) {
            String value = cds.getQualifierValue(qualifierName);
            if(value != null && value.length() > 0) {
                ret.addQualifier(qualifierName, value);
            }
        }

        /**
         * Reports a lone column through the same path as a run; end is its exclusive end.
         */
        public static void addColumn(AnnotationGeneratorResult res, MutationColumn mutationColumn, MutationSettings settings, int end) {
            final MutationColumnRun run = new MutationColumnRun(mutationColumn);
            flushRun(res, run, settings, end);
        }

        /**
         * Turns the pending columns into annotations and empties the run so the caller can reuse
         * it. end must be the exclusive end of the run's columns; this holds because findVariants
         * flushes the run, or it is empty, whenever a column does not join it. A lone column gets
         * its variants sorted by falling frequency, and a multi-column run yields one annotation.
         */
        public static void flushRun(AnnotationGeneratorResult res, MutationColumnRun run, MutationSettings settings, int end) {
            if(run.columns.isEmpty()) {
                return;
            }
            if(run.columns.size() == 1) {
                MutationColumn column = run.columns.get(0);
                Collections.sort(column.variants);
                Collections.reverse(column.variants);
                // Any gap allele marks the column as unequal in length, which makes a consensus
                // column an Indel.
                boolean equalLengthVariations = true;
                for(MutationVariant variant : column.variants) {
                    if(variant.base == '-')
                        equalLengthVariations = false;
                }
                if(column.annotation == null && !settings.reportEachVariant) { // variants are only split up in coding regions or when each variant is reported separately
                    SequenceAnnotation ann = MutationColumn.buildAnnotation(end, settings, new MutationColumnRun(column), equalLengthVariations);
                    if(ann != null) {
                        res.addAnnotationToAdd(ann);
                    }
                }
                else {
                    for(int i=0; i<column.variants.size(); i++) {
                        MutationVariant variant = column.variants.get(i);
                        // Each copy keeps the column's counts but holds one variant, so its
                        // frequencies stay relative to the full coverage.
                        MutationColumn mutationColumn = new MutationColumn(column.annotation, column.interval, column.codonPosition, column.nucleotide, column.referenceBase, column.referenceCount, column.totalCount);
                        mutationColumn.variants.add(variant);
                        SequenceAnnotation ann = MutationColumn.buildAnnotation(end, settings, new MutationColumnRun(mutationColumn), equalLengthVariations);
                        if(ann != null) {
                            res.addAnnotationToAdd(ann);
                        }
                    }
                }
            }
            else {
                SequenceAnnotation ann = MutationColumn.buildAnnotation(end, settings, run, false);
                if(ann != null) {
                    res.addAnnotationToAdd(ann);
                }
            }

            run.columns.clear();
        }
    }

    /**
     * A stretch of consecutive single-variant columns that is reported as one multi-base change.
     */
    private static class MutationColumnRun {
        List<MutationColumn> columns;

        private MutationColumnRun() {
            columns = new ArrayList<MutationColumn>();
        }

        private MutationColumnRun(MutationColumn mutationColumn) {
            columns = new ArrayList<MutationColumn>();
            columns.add(mutationColumn);
        }

        /**
         * Decides whether next may follow the run's last column, which is column end - 1. An empty
         * run accepts any column with a reference and one variant. Otherwise the reads must link
         * the two variants both ways: those carrying the new variant must mostly carry the
         * previous one at end - 1, and the reverse.
         */
        public boolean canExtend(SequenceGraph.SequencePropertyRetriever retriever, MutationColumn next, EndGapsManager endGapsManager, int end, boolean nucleotide) {
            if(!next.hasSingleVariant())
                return false;

            if(columns.isEmpty())
                return true;

            // Identity comparison: the annotation and interval must be the very same objects as
            // the first column's, and both are null outside a CDS.
            if(next.annotation != columns.get(0).annotation || next.interval != columns.get(0).interval)
                return false;

            final MutationVariant last = next.variants.get(0);
            final MutationVariant first = columns.get(columns.size() - 1).variants.get(0);
            return isColumnAgreeing(retriever, endGapsManager, end, last, end-1, first, nucleotide) &&
                    isColumnAgreeing(retriever, endGapsManager, end-1, first, end, last, nucleotide);
        }
    }

    /**
     * Looks at reads covering column end that are neither trimmed nor end-gapped there and carry
     * variant1. A read disagrees if, at column end1, it shows a base other than variant2 that is
     * neither an end gap nor trimmed; end gaps or trimming at end1 count as agreement. The total
     * must equal variant1's occurrence count, or an IllegalStateException is thrown.
     */
    private static boolean isColumnAgreeing(SequenceGraph.SequencePropertyRetriever retriever, EndGapsManager endGapsManager, int end, MutationVariant variant1, int end1, MutationVariant variant2, boolean nucleotide) {
        int[] pots = endGapsManager.getPotentialSequencesCoveringArray(end);
        int agree = 0;
        int disagree = 0;
        for(int pot : pots) {
            if(retriever.isTrimmed(pot, end)) {
                continue;
            }
            SequenceCharSequence charSequence = endGapsManager.getSequence(pot);
            if(charSequence.isEndGap(end))
                continue;
            char c = charSequence.charAt(end);
            if(basesMatch(c, variant1.base, nucleotide)) {
                if(!charSequence.isEndGap(end1) && !basesMatch(charSequence.charAt(end1), variant2.base, nucleotide) && !retriever.isTrimmed(pot, end1))
                    disagree++;
                else
                    agree++;
            }
        }
        // Check our consistency
        if(agree + disagree != variant1.occurrences) {
            // The tally comes from the same reads as the column counts, so a mismatch means the
            // two disagree.
            throw new IllegalStateException("agreements=" + agree + " disagreements=" + disagree + " variant1.occurrences=" + variant1.occurrences + " for " + variant1.base + " in column " + end + " vs " + end1);
        }

        // Allows occurrences/10 + 1 disagreements, but none below 5 occurrences: 4 reads allow 0,
        // 5 allow 1, 20 allow 3.
        int allowedDisagreements = variant1.occurrences/10 + 1; // 10% disagreements allowed
        if(variant1.occurrences < 5)
            allowedDisagreements = 0;
        if(disagree <= allowedDisagreements)
            return true;
        return false;
    }

    /**
     * Compares without case; for nucleotides U and T count as the same base.
     */
    private static boolean basesMatch(char c, char base, boolean nucleotide) {
        if(c == base)
            return true;
        c = Character.toLowerCase(c);
        base = Character.toLowerCase(base);
        if(nucleotide) {
            if(c == 'u')
                c = 't';
            if(base == 'u')
                base = 't';
        }
        return c == base;
    }

    /**
     * Calls the library only when a gap is present; otherwise it returns the same string.
     */
    private static String stripGaps(String variant) {
        if(variant.contains("-"))
            return SequenceUtilities.removeGaps(variant).toString();
        return variant;
    }

    /**
     * Percent with one decimal in the default locale, so 0.125 gives '12.5%'.
     */
    private static String formatPercent(double freq) {
        return String.format("%1.1f%%", freq * 100);
    }

    /**
     * Options and shared inputs for the static annotation builders. reference is the reference
     * row, indexed by the same column numbers as the scan, and is null without a reference.
     */
    private static class MutationSettings {
        String annotationType;
        SequenceCharSequence reference;
        boolean nucleotide;
        GeneticCode geneticCode;
        /**
         * Set from the SNPs-only option; buildAnnotation then drops anything that is not a
         * single-residue change.
         */
        boolean requireChange;
        private boolean reportSynonymous;
        private boolean reportNonSynonymous;
        private boolean reportEachVariant;

        private MutationSettings(String annotationType, SequenceCharSequence reference, boolean nucleotide, GeneticCode geneticCode, boolean requireChange, boolean reportSynonymous, boolean reportNonSynonymous, boolean reportEachVariant) {
            this.geneticCode = geneticCode;
            this.annotationType = annotationType;
            this.reference = reference;
            this.nucleotide = nucleotide;
            this.requireChange = requireChange;
            this.reportSynonymous = reportSynonymous;
            this.reportNonSynonymous = reportNonSynonymous;
            this.reportEachVariant = reportEachVariant;
        }
    }

    /**
     * Looks for variations in an alignment.
     *
     * @param doc the alignment to look in.
     * @param options options controlling what variations to look for.
     * @param selectionRange optional selection range. If null will look at whole document.
     * @param progressListener listener for progress of operation
     * @return the annotations.
     * @throws DocumentOperationException
     *          if the operation is canceled
     */
    SequenceAnnotationGenerator.AnnotationGeneratorResult findVariants(SequenceAlignmentDocument doc,
                                                                       MutationFinderOptions options,
                                                                       SequenceAnnotationGenerator.SelectionRange selectionRange,
                                                                       ProgressListener progressListener) throws DocumentOperationException {
        // The retriever and end-gaps manager give per-read coverage, trimming and end-gap state,
        // and CharacterCounts tallies each column from them.
        SequenceGraph.SequencePropertyRetriever retriever = SequenceGraph.SequencePropertyRetriever.forAlignment(doc);
        EndGapsManager endGapsManager = retriever.getEndGapsManager();
        CharacterCounts counts = new CharacterCounts(endGapsManager, retriever, SequenceUtilities.getSequenceType(doc.getSequence(0)));

        AnnotationGeneratorResult annotations = new AnnotationGeneratorResult();

        final boolean nucleotide = doc.getSequence(0) instanceof NucleotideSequenceDocument;
        // The alignment length is taken from the first row of the end-gaps manager.
        final int alignmentLength = endGapsManager.getSequence(0).length();
        final int coverageThreshold = options.getMinimumCoverage();
        final double minimumFreq = options.getMinimumFrequency();

        // Get the contig document
        final int referenceIndex = doc.getContigReferenceSequenceIndex();
        final SequenceDocument contigDoc = referenceIndex >= 0 ? doc.getSequence(referenceIndex) : null;
        SequenceCharSequence reference = contigDoc != null ? contigDoc.getCharSequence() : null;
        MutationSettings settings = new MutationSettings(getAnnotationType(), reference, nucleotide, options.getGeneticCode(), options.isSnpsOnly(), options.reportsSynonymous(), options.reportsNonSynonymous(), options.isSeparateAnnotationsForEachVariation());
        boolean hasReference = reference != null;
        MutationColumnRun columnRun = new MutationColumnRun();

        int refLen = reference != null ? reference.length() : 0;

        boolean circular = contigDoc != null && contigDoc.isCircular();
        // CDS annotations are indexed only when translation effects are analysed, so cdsAnnotation
        // is null everywhere otherwise. The ignored and only-in types come from the reference row
        // and match nothing without one.
        AnnotationIndex cdsIndex = new AnnotationIndex(options.isAnalyzeTranslationEffects() ? getCdsAnnotations(contigDoc) : Collections.<SequenceAnnotation>emptyList(), refLen, circular);
        AnnotationIndex ignore = new AnnotationIndex(getAnnotationsOfTypes(contigDoc, options.getIgnoredAnnotationTypes()), refLen, circular);
        // onlyIn is null when its flag is off, and then restricts no column.
        AnnotationIndex onlyIn = options.onlyInAnnotationTypesFlag.getValue() ? new AnnotationIndex(getAnnotationsOfTypes(contigDoc, options.getOnlyInAnnotationTypes()), refLen, circular) : null;

        final boolean specificOnly = options.isLimitedToCds();
        final boolean allowInsertAdjacent = options.isMergeAdjacentVariations();

        List<Interval> selectedIntervals = null;
        boolean onlySelection = selectionRange != null && options.isFindInSelectedRegionOnly();
        if(onlySelection) {
            selectedIntervals = selectionRange.getResidueIntervals();
        }

        // Scans the bounding range of the selected intervals, and columns between them are skipped
        // inside the loop; intervals [10,20) and [30,40) give start 10 and finish 40.
        int start = 0;
        int finish = alignmentLength;
        if(onlySelection) {
            start = Integer.MAX_VALUE;
            finish = Integer.MIN_VALUE;
            for (Interval interval : selectedIntervals) {
                start = Math.min(start, interval.getMin());
                finish = Math.max(finish, interval.getMaxExclusive());
            }
        }

        // A column that is skipped, or cannot extend the pending run, flushes the run first, so a
        // run always covers consecutive columns ending just before end.
        for (int end = start; end < finish; end++) {
            if((end % 256) == 0) {
                // Progress is reported every 256 columns, and a true result from setProgress
                // cancels the operation.
                if(progressListener.setProgress((end-start)/(finish-start*1.0))) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            if(selectedIntervals != null && !Interval.contains(selectedIntervals, end)) {
                MutationColumn.flushRun(annotations, columnRun, settings, end);
                continue;
            }

            // Filter out column: Does this column overlap with any ignorable variation annotation
            if(ignore.annotationAt(end) != null) {
                MutationColumn.flushRun(annotations, columnRun, settings, end);
                continue;
            }
            if(onlyIn != null && onlyIn.annotationAt(end) == null) {
                MutationColumn.flushRun(annotations, columnRun, settings, end);
                continue;
            }
            
            // Find the CDS annotation covering this column
            SequenceAnnotation cdsAnnotation = cdsIndex.annotationAt(end);
            // findIntervalAt and offsetInAnnotation throw if a CDS returned for this column does
            // not contain it.
            SequenceAnnotationInterval cdsInterval = findIntervalAt(cdsAnnotation, end);
            int codonPosition = offsetInAnnotation(cdsAnnotation, end);

            if(specificOnly && cdsAnnotation == null) {
                MutationColumn.flushRun(annotations, columnRun, settings, end);
                continue;
            }

            // If the counts cannot select the column directly, they are primed with look-ahead
            // over the reads covering it and selected again.
            if (!counts.selectColumn(end)) {
                // Fall back to selecting the column with look-ahead when direct selection fails
                int[] potentials = endGapsManager.getPotentialSequencesCoveringArray(end);
                counts.selectColumnWithLookAhead(end, endGapsManager.getSamePotentialSequencesUpperBoundExclusive(end), potentials, null, true, -1);
                counts.selectColumn(end);
            }
            int numTotalCharacters = counts.getNumTotalCharacters();
            if(reference != null) {
                numTotalCharacters--; // don't count the reference
            }

            // Skips columns whose characters are all identical or whose coverage, without the
            // reference, is below the minimum.
            if (counts.isIdentical() || numTotalCharacters < coverageThreshold) {
                MutationColumn.flushRun(annotations, columnRun, settings, end);
                continue;
            }
            // Upper-cased with U mapped to T so it compares with the upper-cased counted
            // characters.
            char referenceBase = hasReference ? Character.toUpperCase(reference.charAt(end)) : 0;
            if(referenceBase == 'U')
                referenceBase = 'T';
            // The minimum read count for a variant: 30 reads at frequency 0.2 need 6, and 31 reads
            // need ceil(6.2) = 7.
            int minChangeBases = (int) Math.ceil(numTotalCharacters * minimumFreq);
            // The minus one removes the reference row's own base from the reference count.
            MutationColumn mutationColumn = new MutationColumn(cdsAnnotation, cdsInterval, codonPosition, nucleotide,
                    referenceBase, counts.getCharacterCount(referenceBase)-1, numTotalCharacters);
            for (int i = 0; i < counts.getNumberOfUniqueCharacters(); i++) {
                char c2 = Character.toUpperCase(counts.getCharacter(i));
                if (c2 != referenceBase) {
                    int count = counts.getCharacterCount(i);
                    if (count >= minChangeBases) {
                        mutationColumn.variants.add(new MutationVariant(c2, count, numTotalCharacters));
                    }
                }
            }
            // The run is flushed before this column is handled, so a column that cannot join
            // closes the run ending at end.
            if(!columnRun.canExtend(retriever, mutationColumn, endGapsManager, end, nucleotide)) {
                MutationColumn.flushRun(annotations, columnRun, settings, end);
            }

            // With a reference one differing allele is enough; without one every character is a
            // candidate, so two alleles are needed.
            if(mutationColumn.variants.size() < (hasReference ? 1 : 2)) {
                continue;
            }

            // When merging adjacent variations is on, single-variant columns wait in the run and
            // are annotated when it is flushed.
            if(allowInsertAdjacent && mutationColumn.hasSingleVariant()) {
                columnRun.columns.add(mutationColumn);
                continue;
            }

            // end + 1 is the exclusive end of this single column.
            MutationColumn.addColumn(annotations, mutationColumn, settings, end + 1);
        }
        // Any run left here ends at the last scanned column, so finish is its exclusive end.
        MutationColumn.flushRun(annotations, columnRun, settings, finish);
        return annotations;
    }

    /**
     * Returns the CDS interval that holds column end, tested with the 1-based end + 1, and throws
     * if none does.
     */
    private SequenceAnnotationInterval findIntervalAt(SequenceAnnotation cdsAnnotation, int end) {
        if(cdsAnnotation == null)
            return null;
        for(SequenceAnnotationInterval interval : cdsAnnotation.getIntervals()) {
            if(interval.contains(end+1)) {
                return interval;
            }
        }
        throw new IllegalArgumentException("Annotation " + cdsAnnotation + " does not contain " + end);
    }

    /**
     * Returns -1 without an annotation, otherwise the 1-based position of column end along the
     * CDS. That is the length of the intervals listed before the containing one, plus the offset
     * inside it, counted from its maximum for leftward intervals. Example: forward intervals 1..10
     * and 21..30 with column 22 give 10 + 3 = 13, and a leftward 1..30 with column 27 gives 30 -
     * 28 + 1 = 3.
     */
    private int offsetInAnnotation(SequenceAnnotation cdsAnnotation, int end) {
        if(cdsAnnotation == null)
            return -1;
        int len = 0;
        for(SequenceAnnotationInterval interval : cdsAnnotation.getIntervals()) {
            if(interval.contains(end+1)) {
                end++;
                if(interval.getDirection().isDirectedLeft()) {
                    len += interval.getMaximumIndex() - (end) + 1;
                }
                else {
                    len += end - interval.getMinimumIndex() + 1;
                }
                return len;
            }
            len += interval.getLength();
        }
        throw new IllegalArgumentException("Annotation " + cdsAnnotation + " does not contain " + end);    
    }


    /**
     * Type name given to every generated annotation.
     */
    private String getAnnotationType() {
        return "Polymorphism";
    }

    /**
     * Collects reference annotations whose type matches any of types without regard to case;
     * without a reference the list is empty.
     */
    private List<SequenceAnnotation> getAnnotationsOfTypes(SequenceDocument contigDoc, List<String> types) {
        List<SequenceAnnotation> ret = new ArrayList<SequenceAnnotation>();
        Set<String> typeSet = new HashSet<String>();
        for(String type : types) {
            typeSet.add(type.toUpperCase());
        }
        if(contigDoc != null) {
            for(SequenceAnnotation ann : contigDoc.getSequenceAnnotations()) {
                if(typeSet.contains(ann.getType().toUpperCase()))
                    ret.add(ann);
            }
        }
        return ret;
    }

    /**
     * CDS annotations of the reference, or an empty list without one.
     */
    private List<SequenceAnnotation> getCdsAnnotations(SequenceDocument contigDoc) {
        List<SequenceAnnotation> ret = new ArrayList<SequenceAnnotation>();
        if(contigDoc != null) {
            for(SequenceAnnotation ann : contigDoc.getSequenceAnnotations()) {
                if(isCdsAnnotation(ann)) {
                    ret.add(ann);
                }
            }
        }
        return ret;
    }

    /**
     * The type comparison ignores case, so 'cds' also matches.
     */
    private boolean isCdsAnnotation(SequenceAnnotation ann) {
        return "CDS".equalsIgnoreCase(ann.getType());
    }

    /**
     * Complement lookup by ASCII code: characters that Nucleotides recognises map to the code of
     * their complement, and all others map to themselves; translateCodingSequence indexes it
     * directly with base characters.
     */
    private static final char[] complementTable = new char[128];
    static {
        for (char c = 0; c < 128; c++) {
            complementTable[c] = c;
            NucleotideState state = Nucleotides.getState(c);
            if(state != null) {
                complementTable[c] = Nucleotides.getComplementaryState(state).getCode().charAt(0);
            }
        }
    }
}
