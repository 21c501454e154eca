/*
 * Annotates nucleotide sequences by sending each one to the IMGT/V-QUEST web service and turning
 * its text report into annotations. generate handles one sequence at a time. annotateSequence
 * prepends a joining sequence chosen from the sequence name and calls queryImgt, which posts the
 * form, extracts the feature table, imports it as GenBank and shifts the intervals by the trimmed
 * count. generate then renames the results with normalizeAnnotation, prefixes their types, maps
 * them back to the input strand and adds per-codon numbering for each FR region through
 * getFrameAnnotations. A per-sequence AtomicBoolean carries the reverse-complement flag from the
 * report parsing back to generate.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ImgtVQuestAnnotator extends SequenceAnnotationGenerator {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Biologics - Annotate via IMGT/V-QUEST", "")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new VQuestOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new VQuestOptions();
    }

    /**
     * applySettings lets the multi-algorithm annotator set species and receptor type from code
     * instead of through the dialog.
     */
    private static class VQuestOptions extends BiologicsMultiAlgorithmAnnotator.GenericIgAnnotatorOptions {

        private final ComboBoxOption<OptionValue> speciesOption;
        private final BooleanOption tcrOption;
        private final BooleanOption standardOnlyOption;
        private final StringOption prefixOption;

        OptionValue humanValue = new OptionValue("human", "Homo sapiens (human)");
        OptionValue mouseValue = new OptionValue("mouse", "Mus musculus (house mouse)");

        public VQuestOptions() {
            this.speciesOption = addComboBoxOption("species", "Species", Arrays.asList(humanValue, mouseValue), humanValue);
            this.tcrOption = addBooleanOption("tcr", "TCR (instead of Ig)", false);
            this.standardOnlyOption = addBooleanOption("standardAnnotationsOnly", "FR/CDR/Gene annotations only", true);
            this.prefixOption = addStringOption("annotationTypePrefix", "Annotation Type Prefix: ", "IMGT_");
        }

        @Override
        public String getAlgorithmName() {
            return "IMGT";
        }

        /**
         * Only human and mouse map to a species value. Any other species returns false and leaves
         * both options unchanged.
         */
        @Override
        public boolean applySettings(BiologicsMultiAlgorithmAnnotator.Species species, boolean isTcr, int threadCount) {
            if (species == BiologicsMultiAlgorithmAnnotator.Species.Human) {
                speciesOption.setValue(humanValue);
            } else if (species == BiologicsMultiAlgorithmAnnotator.Species.Mouse) {
                speciesOption.setValue(mouseValue);
            } else {
                return false;
            }
            tcrOption.setValue(isTcr);
            return true;
        }
    }

    @Override
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] docs, SelectionRange selection, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Produces one result per sequence. Cancellation is checked before each sequence, and
        // network or import failures are rethrown as DocumentOperationException.
        VQuestOptions questOptions = (VQuestOptions) options;
        String species = questOptions.speciesOption.getValue().getName();
        List<SequenceDocument> seqs = SequenceUtilities.getSequences(docs, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, seqs.size());

        boolean isTcr = questOptions.tcrOption.getValue();
        boolean standardOnly = questOptions.standardOnlyOption.getValue();
        String prefix = questOptions.prefixOption.getValue();

        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = new ArrayList<>();
        for (SequenceDocument seq : seqs) {
            composite.beginSubtask();
            if (composite.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            AtomicBoolean isReverseComplement = new AtomicBoolean();
            try {
                List<SequenceAnnotation> extraAnnotations = new LinkedList<>();
                // The query sets isReverseComplement when the report says the complementary strand
                // was analysed.
                List<SequenceAnnotation> annotations = annotateSequence(seq.getName(), seq.getCharSequence().toString(), isTcr, species, isReverseComplement);
                SequenceAnnotationGenerator.AnnotationGeneratorResult result = new AnnotationGeneratorResult();
                for (SequenceAnnotation a : annotations) {
                    // Each annotation is copied before it is normalized, so the imported one is
                    // left as it was. Annotations dropped by normalization, or left with no
                    // intervals, are skipped.
                    a = normalizeAnnotation(new SequenceAnnotation(a), standardOnly);
                    if (a == null || a.getNumberOfIntervals() == 0) {
                        continue;
                    }

                    String baseType = a.getType();
                    a.setType(prefix + baseType);

                    // When the complement was analysed, annotations are flipped into the input
                    // strand's coordinates using the sequence length.
                    if (isReverseComplement.get()) {
                        a = a.reverse(seq.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE);
                    }
                    result.addAnnotationToAdd(a);

                    // The numbering is built from the already prefixed and strand-corrected FR
                    // annotation, and these extra annotations are added after all the regular
                    // ones.
                    if (baseType.equals("FR")) {
                        extraAnnotations.addAll(getFrameAnnotations(seq.getName(), a, prefix));
                    }
                }
                for (SequenceAnnotation a : extraAnnotations) {
                    result.addAnnotationToAdd(a);
                }
                results.add(result);
            } catch (IOException | DocumentImportException e) {
                throw new DocumentOperationException(e);
            }
        }

        return results;
    }

    /**
     * Adds one numbering annotation per codon of a framework region, using the amino acid range
     * and gap positions listed in its AA_IMGT qualifier.
     */
    private List<SequenceAnnotation> getFrameAnnotations(String seqName, SequenceAnnotation fr, String annotationTypePrefix) {
        List<SequenceAnnotation> newAnnotations = new ArrayList<>();
        // For example, an FR4 spanning 100..133 has length 34, so 34 % 3 = 1 base is dropped,
        // leaving 100..132. Only an FR4 that is complete at both ends is trimmed.
        if (fr.getName().equals("FR4") && !fr.getInterval().isTruncatedAtMinimumIndex() && !fr.getInterval().isTruncatedAtMaximumIndex()) {
            // Trim a trailing partial codon from FR4
            fr = new SequenceAnnotation(fr);
            fr.setIntervals(List.of(new SequenceAnnotationInterval(fr.getInterval().getMinimumIndex(), fr.getInterval().getMaximumIndex() - fr.getInterval().getLength()%3)));
        }
        // For a value such as "AA 1 to 26, 10, 11", from is 1, to is 26, and the split leaves "10,
        // 11", which gives the gap set {10, 11}.
        String aaImgtValue = fr.getQualifierValue("AA_IMGT");
        String pattern = "AA (?<from>\\d+) to (?<to>\\d+)";
        Matcher m = Pattern.compile(pattern).matcher(aaImgtValue);
        m.find();
        int aminoAcidFrom = Integer.parseInt(m.group("from"));
        int aminoAcidTo = Integer.parseInt(m.group("to"));

        // Numbers listed after the amino acid range are gap positions, which get no codon
        List<String> split = Arrays.asList(aaImgtValue.split(pattern + ", "));
        Set<Integer> gaps = new HashSet<>();
        if (split.size() > 1) {
            gaps.addAll(Pattern.compile("(\\d+)")
                               .matcher(split.get(1)).results().map(MatchResult::group).map(Integer::parseInt)
                               .collect(Collectors.toSet()));
        }

        // The length must be whole codons, so that the three-base steps below start exactly at the
        // interval ends.
        if (fr.getInterval().getLength() % 3 != 0) {
            throw new IllegalStateException("annotation=" + fr);
        }

        if (fr.getInterval().isTruncatedAtMinimumIndex()) {
            // Start is truncated, so number the codons backwards from the end
            int aminoacid = aminoAcidTo;
            // The last codon starts two bases before the maximum index and gets the highest
            // number. Gap numbers are skipped while counting down.
            for (int firstBase = fr.getInterval().getMaximumIndex()-2; firstBase >= fr.getInterval().getMinimumIndex(); firstBase -= 3) {
                while (gaps.contains(aminoacid)) {
                    aminoacid--;
                }
                SequenceAnnotation newAnnotation = AnnotationFactory.createNumberingAnnotation(firstBase, aminoacid, -1, AnnotationStyle.IMGT, false, BiologicsChain.Unknown);
                newAnnotation.setType(annotationTypePrefix + newAnnotation.getType());
                newAnnotations.add(newAnnotation);
                aminoacid--;
            }
            // Reversing puts the numbering in ascending position order, the same as the other
            // branch.
            Collections.reverse(newAnnotations);
            if (aminoacid < aminoAcidFrom - 1) {
                // aminoAcidFrom is inclusive, -1 for the case where the first amino acid is actually a gap
                throw new IllegalStateException("Failed on sequence " + seqName);
            }
        } else {
            // For example, a 9-base interval starting at 0 with AA 1 to 4 and gap 2 numbers the
            // codons at 0, 3 and 6 as 1, 3 and 4. aminoacid ends at 5, which equals to + 1, so the
            // check passes.
            int aminoacid = aminoAcidFrom;
            for (int firstBase = fr.getInterval().getMinimumIndex(); firstBase < fr.getInterval().getMaximumIndex(); firstBase += 3) {
                while (gaps.contains(aminoacid)) {
                    aminoacid++;
                }
                SequenceAnnotation newAnnotation = AnnotationFactory.createNumberingAnnotation(firstBase, aminoacid, -1, AnnotationStyle.IMGT, false, BiologicsChain.Unknown);
                newAnnotation.setType(annotationTypePrefix + newAnnotation.getType());
                newAnnotations.add(newAnnotation);
                aminoacid++;
            }
            // The count must match the range exactly, so too few or too many codons throws.
            if (aminoacid != aminoAcidTo + 1) {
                throw new IllegalStateException("Failed on sequence " + seqName);
            }
        }
        return newAnnotations;
    }

    /**
     * Maps IMGT region types to the plugin's types. For example, "CDR2-IMGT" gets type "CDR" and
     * name "CDR2", and "FR1-IMGT" gets type "FR" and name "FR1", since the trailing digit is cut
     * off for the type.
     */
    private SequenceAnnotation normalizeAnnotation(SequenceAnnotation a, boolean onlyStandardAnnotations) {
        String type = a.getType();
        for (String t : List.of("FR1", "FR2", "FR3", "FR4", "CDR1", "CDR2", "CDR3")) {
            if (type.equals(t + "-IMGT")) {
                a.setType(t.substring(0, t.length()-1));
                a.setName(t);
                return a;
            }
        }

        // V, D and J regions become "gene" annotations whose name is taken from the allele
        // qualifier, after its first space.
        for (String t : List.of("V-REGION", "D-REGION", "J-REGION")) {
            if (type.equals(t)) {
                a.setType("gene");
                // Use the part of the allele qualifier that follows the first space
                String gene = a.getQualifierValue("allele");
                int firstSpace = gene.indexOf(' ');
                if (firstSpace > 0) {
                    gene = gene.substring(firstSpace+1);
                    int secondSpace = gene.indexOf(' ', firstSpace+1);
                    if (secondSpace > 0) {
                        gene = gene.substring(0, secondSpace);
                    }
                }
                a.setName(gene);
                return a;
            }
        }
        // Any other type is returned unchanged, or as null when only standard annotations are
        // wanted, and generate then skips it.
        return onlyStandardAnnotations ? null : a;
    }

    /**
     * The returned prefixes are fixed literals. An empty string for other names leaves the query
     * and its coordinates unchanged.
     */
    private String getJoiningSequence(String seqName) {
        // Sequence prepended before the query, chosen by the J gene prefix of the sequence name
        if (seqName.startsWith("TRAJ")) {
            return "GGACAAAGCCTTGAGCAGCCCTCTGAAGTGACAGCTGTGGAAGGAGC" +
                    "CATTGTCCAGATAAACTGCACGTACCAGACATCTGGGTTTTATGGGCTGTCC" +
                    "TGGTACCAGCAACATGATGGCGGAGCACCCACATTTCTTTCTTACAATGCTC" +
                    "TGGATGGTTTGGAGGAGACAGGTCGTTTTTCTTCATTCCTTAGTCGCTCTGA" +
                    "TAGTTATGGTTACCTCCTTCTACAGGAGCTCCAGATGAAAGACTCTGCCTCT" +
                    "TACTTCTGCGCTGTGAGAGA";
        } else if (seqName.startsWith("TRBJ")) {
            return "GATACTGGAATTACCCAGACACCAAAATACCTGGTCACAGCAATGGG" +
                    "GAGTAAAAGGACAATGAAACGTGAGCATCTGGGACATGATTCTATGTATTG" +
                    "GTACAGACAGAAAGCTAAGAAATCCCTGGAGTTCATGTTTTACTACAACT" +
                    "GTAAGGAATTCATTGAAAACAAGACTGTGCCAAATCACTTCACACCTGAAT" +
                    "GCCCTGACAGCTCTCGCTTATACCTTCATGTGGTCGCACTGCAGCAAGAAG" +
                    "ACTCAGCTGCGTATCTCTGCACCAGCAGCCAAGA";
        } else if (seqName.startsWith("TRGJ")) {
            return "TCTTCCAACTTGGAAGGGAGAACGAAGTCAGTCATCAGGCAGACTGGG" +
                    "TCATCTGCTGAAATCACTTGTGATCTTGCTGAAGGAAGTAACGGCTACATCC" +
                    "ACTGGTACCTACACCAGGAGGGGAAGGCCCCACAGCGTCTTCAGTACTATG" +
                    "ACTCCTACAACTCCAAGGTTGTGTTGGAATCAGGAGTCAGTCCAGGGAAGT" +
                    "ATTATACTTACGCAAGCACAAGGAACAACTTGAGATTGATACTGCGAAATC" +
                    "TAATTGAAAATGACTTTGGGGTCTATTACTGTGCCACCTGGGACGGG";
        } else if (seqName.startsWith("TRDJ")) {
            return "GCCCAGAAGGTTACTCAAGCCCAGTCATCAGTATCCATGCCAGTGAGGA" +
                    "AAGCAGTCACCCTGAACTGCCTGTATGAAACAAGTTGGTGGTCATATTATA" +
                    "TTTTTTGGTACAAGCAACTTCCCAGCAAAGAGATGATTTTCCTTATTCGCC" +
                    "AGGGTTCTGATGAACAGAATGCAAAAAGTGGTCGCTATTCTGTCAACTTCA" +
                    "AGAAAGCAGCGAAATCCGTCGCCTTAACCATTTCAGCCTTACAGCTAGAAG" +
                    "ATTCAGCAAAGTACTTTTGTGCTCTTGGGGAACT";
        } else {
            return "";
        }
    }

    private List<SequenceAnnotation> annotateSequence(String seqName, String seq, boolean isTcr, String species, AtomicBoolean isReverseComplement) throws IOException, DocumentImportException, DocumentOperationException {
        String padding = getJoiningSequence(seqName);
        List<SequenceAnnotation> annotations = queryImgt(padding + seq, isTcr, species, isReverseComplement);
        List<SequenceAnnotation> results = new ArrayList<>();
        for (SequenceAnnotation a : annotations) {
            // Without padding, the annotations pass through untouched.
            if (padding.isEmpty()) {
                results.add(a);
            } else {
                SequenceAnnotation a2 = a.copyWithoutIntervals();
                for(SequenceAnnotationInterval interval : a.getIntervals()) {
                    // Intervals ending inside the padding are dropped
                    if (interval.getMaximumIndex() >= padding.length()) {
                        // For example, with a 300-base padding, an interval 310..400 on the padded
                        // query becomes 10..100 on the input sequence.
                        a2.addInterval(interval.offsetBy(-padding.length()));
                    }
                }
                // An annotation whose intervals all fell inside the padding is dropped entirely.
                if (a2.getNumberOfIntervals() > 0) {
                    results.add(a2);
                }
            }
        }
        return results;
    }

    private List<SequenceAnnotation> queryImgt(String seq, boolean isTcr, String species, AtomicBoolean isReverseComplement) throws IOException, DocumentImportException, DocumentOperationException {
        // The form fields are kept in insertion order and request a detailed text report for the
        // chosen species and receptor type.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("inputType", "inline");
        query.put("sequences", ">MySequence\n" + seq.toString() + "\n");
        query.put("dv_IMGTAutomat", "true");
        query.put("resultType", "detailed");
        query.put("outputType", "text");
        query.put("species", species);
        query.put("receptorOrLocusType", isTcr ? "TR" : "IG");
        query.put("dv_nbAlignedSequence", "5"); // number of aligned sequences
        if (isTcr) {
            query.put("seqtype", "TCR");
        }

        BufferedReader in = NextgenBiologicsDatabaseCreatorStep2.postForm(new URL("https://www.imgt.org/IMGT_vquest/analysis"), query);
        StringBuilder genbank = new StringBuilder();
        String line = null;
        boolean parsingFeatures = false;
        int count5Prime = 0;
        int count3Prime = 0;
        // Each line is checked for the reverse-complement phrase and for the two trimmed counts,
        // keeping the last value seen. Lines after the feature-table header, up to the next blank
        // line, are collected as feature text.
        while ((line = in.readLine()) != null) {
            if (line.contains("of the complementary reverse sequence")) {
                isReverseComplement.set(true);
            }
            count5Prime = parseTrimmedCount(count5Prime, true, line);
            count3Prime = parseTrimmedCount(count3Prime, false, line);
            if (parsingFeatures) {
                if (line.isEmpty()) {
                    parsingFeatures = false;
                } else {
                    genbank.append(line).append("\n");
                }
            }
            if (line.startsWith("Label                     Location/Qualifiers")) { //currently need to specify all the white spaces
                parsingFeatures = true;
            }
        }
        // The collected feature lines are wrapped in a minimal GenBank header with nothing after
        // ORIGIN, so that the importer reads them as a single record.
        genbank =    new StringBuilder("LOCUS       Heavy-1_Assembly         812 bp    DNA     linear   UNA 29-NOV-2021\n" +
                "KEYWORDS    .\n" +
                "SOURCE      \n" +
                "  ORGANISM  .\n" +
                "FEATURES             Location/Qualifiers\n" +
                genbank +
                "ORIGIN      \n");

        // Writing to a temp file lets the standard document importer parse the text. Any result
        // other than exactly one sequence throws.
        File tempFile = FileUtilities.createTempFile("seq", ".gb", true);
        FileUtilities.writeTextToFile(tempFile, genbank.toString());
        List<SequenceDocument> seqs = SequenceUtilities.getSequences(PluginUtilities.importDocuments(tempFile, ProgressListener.EMPTY), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        if (seqs.size() != 1) {
            throw new IllegalStateException("got " + seqs.size() + " sequences");
        }
        List<SequenceAnnotation> annotations = seqs.get(0).getSequenceAnnotations();
        // Intervals are shifted by the 3' trimmed count when the complement was analysed, and by
        // the 5' count otherwise.
        offsetIntervals(annotations, isReverseComplement.get() ? count3Prime : count5Prime);
        return annotations;
    }

    /**
     * Replaces each annotation's intervals in place with copies shifted by the given count.
     * Despite the parameter name, it is also called with the 3' count.
     */
    private void offsetIntervals(List<SequenceAnnotation> annotations, int count5Prime) {
        for (SequenceAnnotation a : annotations) {
            List<SequenceAnnotationInterval> newIntervals = new ArrayList<>();
            for (SequenceAnnotationInterval i : a.getIntervals()) {
                newIntervals.add(i.offsetBy(count5Prime));
            }
            a.setIntervals(newIntervals);
        }
    }

    /**
     * When the line contains the label, drops the label's length from the start and any trailing
     * period, then parses the rest. For example, "Nb of 5' trimmed-n: 12." gives 12. Lines without
     * the label return the previous value, so the caller keeps the last count seen. A non-numeric
     * remainder throws NumberFormatException.
     */
    private int parseTrimmedCount(int count5Prime, boolean is5Prime, String line) {
        String fivePrime = "Nb of " + (is5Prime ? "5" : "3") + "' trimmed-n: ";
        if (line.contains(fivePrime)) {
            line = line.substring(fivePrime.length());
            if (line.endsWith(".")) {
                line = line.substring(0, line.length()-1);
            }
            count5Prime = Integer.parseInt(line);
        }
        return count5Prime;
    }
}
