/*
 * Annotates the selected nucleotide sequences by posting each one to the IMGT/V-QUEST service. The
 * service's text feature table is wrapped in a minimal GenBank record and re-imported to obtain
 * the annotations. Those annotations are shifted by the bases the service trimmed. For TCR J
 * genes, a fixed prefix is added before the request and removed from the intervals afterwards.
 * generate then renames the FR/CDR and gene features, prefixes their types, and reverses them when
 * the service used the reverse complement. It also adds one numbered codon annotation per codon of
 * each FR region, driven by its AA_IMGT qualifier.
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

/**
 * Runs as a sequence annotation generator over one or more nucleotide sequences.
 */
public class ImgtVQuestAnnotator extends SequenceAnnotationGenerator {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Biologics - Annotate via IMGT/V-QUEST", "").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE) };
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new VQuestOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] aDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        return new VQuestOptions();
    }

    /**
     * Holds the species, TCR, filtering and type-prefix settings; isAvailableFor also writes
     * species and TCR from a caller's choice.
     */
    private static class VQuestOptions extends BiologicsMultiAlgorithmAnnotator.GenericIgAnnotatorOptions {

        private final Options.ComboBoxOption<Options.OptionValue> speciesOption;
        private final Options.BooleanOption tcrOption;
        private final Options.BooleanOption standardAnnotationsOption;
        private final Options.StringOption prefixOption;

        Options.OptionValue humanOption = new Options.OptionValue("human", "Homo sapiens (human)");
        Options.OptionValue mouseOption = new Options.OptionValue("mouse", "Mus musculus (house mouse)");

        public VQuestOptions() {
            speciesOption = addComboBoxOption("species", "Species", Arrays.asList(humanOption, mouseOption), humanOption);
            tcrOption = addBooleanOption("tcr", "TCR (instead of Ig)", false);
            standardAnnotationsOption = addBooleanOption("standardAnnotationsOnly", "FR/CDR/Gene annotations only", true);
            prefixOption = addStringOption("annotationTypePrefix", "Annotation Type Prefix: ", "IMGT_");
        }

        @Override
        public String getOptionPrefix() {
            return "IMGT";
        }

        @Override
        public boolean isAvailableFor(BiologicsMultiAlgorithmAnnotator.Species species, boolean isTcr, int numChains) {

            // Only human and mouse are supported; any other species returns false and leaves the
            // options as they were.
            if(species == BiologicsMultiAlgorithmAnnotator.Species.human) {
                speciesOption.setValue(humanOption);
            } else if(species == BiologicsMultiAlgorithmAnnotator.Species.mouse) {
                speciesOption.setValue(mouseOption);
            } else {
                return false;
            }
            tcrOption.setValue(isTcr);
            return true;
        }
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        VQuestOptions o = (VQuestOptions)options;
        // The service receives the option's value name, "human" or "mouse".
        String species = o.speciesOption.getValue().getName();
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        // One subtask per sequence; cancellation is checked before each web request.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, sequences.size());
        boolean tcr = o.tcrOption.getValue();
        boolean standardAnnotationsOnly = o.standardAnnotationsOption.getValue();
        String prefix = o.prefixOption.getValue();
        List<AnnotationGeneratorResult> results = new ArrayList<>();
        for(SequenceDocument sequence: sequences) {
            composite.beginSubtask();
            if(composite.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Set by runVQuest when the output reports a hit on the reverse complement.
            AtomicBoolean sequenceIsReverseComplemented = new AtomicBoolean();
            try {
                List<SequenceAnnotation> annotations = annotateSequence(sequence.getName(), sequence.getCharSequence().toString(), tcr, species, sequenceIsReverseComplemented);
                AnnotationGeneratorResult result = new AnnotationGeneratorResult();
                List<SequenceAnnotation> codonAnnotations = new LinkedList<>();
                for(SequenceAnnotation a: annotations) {
                    // Works on a copy. A null result means the annotation was filtered out as
                    // non-standard.
                    SequenceAnnotation a_ = normalizeAnnotation(new SequenceAnnotation(a), standardAnnotationsOnly);
                    if(a_ == null) {
                        continue;
                    }
                    if(a_.getNumberOfIntervals() == 0) {
                        continue;
                    }
                    // Holds the type before the prefix is added; normalizeAnnotation turns
                    // "FR1-IMGT" into type "FR", which the codon step tests for.
                    String type = a_.getType();
                    a_.setType(prefix+type);
                    // Reversal happens before codon annotations are built, so codons use the final
                    // coordinates.
                    if(sequenceIsReverseComplemented.get()) {
                        a_ = a_.reverse(sequence.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE);
                    }
                    result.addAnnotationToAdd(a_);
                    // Codon annotations are collected here and added only after all region
                    // annotations.
                    if(type.equals("FR")) {
                       codonAnnotations.addAll(buildCodonAnnotations(sequence.getName(), a_, prefix));
                    }
                }
                for(SequenceAnnotation aa: codonAnnotations) {
                    result.addAnnotationToAdd(aa);
                }
                results.add(result);
            } catch (IOException | DocumentImportException e) {
                throw new DocumentOperationException(e);
            }
        }
        return results;
    }

    /**
     * Numbers each codon of an FR region with IMGT positions taken from the AA_IMGT qualifier,
     * skipping any positions listed after the range. Throws if the region is not a whole number of
     * codons, or if the count of numbers used does not fit the range.
     */
    private List<SequenceAnnotation> buildCodonAnnotations(String sequenceName, SequenceAnnotation a, String prefix) {
        List<SequenceAnnotation> codonAnnotations = new ArrayList<>();
        if(a.getName().equals("FR4")) {
            // A complete FR4 is cut to whole codons, e.g. an interval 100..133 of length 34 ends
            // at 132 and has length 33.
            if(!a.getInterval().isTruncatedAtMinimumIndex() && !a.getInterval().isTruncatedAtMaximumIndex()) {
                a = new SequenceAnnotation(a);
                a.setIntervals(List.of(new SequenceAnnotationInterval(a.getInterval().getMinimumIndex(), a.getInterval().getMaximumIndex() - a.getInterval().getLength() % 3)));
            }
        }
        String aaIdTag = a.getQualifierValue("AA_IMGT");
        String aaRangeRegex = "AA (?<from>\\d+) to (?<to>\\d+)";
        Pattern pattern = Pattern.compile(aaRangeRegex);
        Matcher matcher = pattern.matcher(aaIdTag);
        matcher.find();
        int start_aa = Integer.parseInt(matcher.group("from"));
        int end_aa = Integer.parseInt(matcher.group("to"));
        // Any numbers after "AA x to y, " become positions that receive no codon.
        String[] s = aaIdTag.split(aaRangeRegex + ", ");
        Set<Integer> omittedCodons = new HashSet<>();
        if(s.length > 1) {
            omittedCodons.addAll(Pattern.compile("(\\d+)").matcher(s[1]).results().map(MatchResult::group).map(Integer::parseInt).collect(Collectors.toSet()));
        }

        if (a.getInterval().getLength()%3 != 0) {
            throw new IllegalStateException("annotation=" + a);
        }
        int aa;
        // A region truncated at its start is numbered backwards from end_aa so that its last codon
        // lines up. The list is then reversed into ascending order. The check only fails if
        // numbering ran below start_aa, e.g. 1..9 with end_aa 26 gives 26, 25, 24 and leaves aa at
        // 23.
        if(a.getInterval().isTruncatedAtMinimumIndex()) {
            aa = end_aa;
            for(int i=a.getInterval().getMaximumIndex()-2; i>=a.getInterval().getMinimumIndex(); i-=3) {
                while(omittedCodons.contains(aa)) {
                    --aa;
                }
                SequenceAnnotation codon = AnnotationFactory.createCodonAnnotation(i, aa, -1, AnnotationStyle.IMGT, false, BiologicsChain.Unknown);
                codon.setType(prefix+codon.getType());
                codonAnnotations.add(codon);

                --aa;
            }
            Collections.reverse(codonAnnotations);
            if(aa < (start_aa - 1)) {
                throw new IllegalStateException("Failed on sequence " + sequenceName);
            }
        } else {
            // Numbers forward from start_aa and must finish exactly one past end_aa. For example,
            // 10..18 with range 1 to 3 gives 1, 2, 3 and passes, but omitting 2 gives 1, 3, 4 and
            // throws.
            aa = start_aa;
            for(int i=a.getInterval().getMinimumIndex(); i<a.getInterval().getMaximumIndex(); i+=3) {
                while(omittedCodons.contains(aa)) {
                    ++aa;
                }
                SequenceAnnotation codon = AnnotationFactory.createCodonAnnotation(i, aa, -1, AnnotationStyle.IMGT, false, BiologicsChain.Unknown);
                codon.setType(prefix+codon.getType());
                codonAnnotations.add(codon);
                ++aa;
            }
            if(aa != (end_aa + 1)) {
                throw new IllegalStateException("Failed on sequence " + sequenceName);
            }
        }
        return codonAnnotations;
    }

    /**
     * "FR1-IMGT" becomes type "FR" with name "FR1", and "CDR3-IMGT" becomes type "CDR" with name
     * "CDR3". V/D/J-REGION features become type "gene", named from the allele qualifier with its
     * text up to the first space removed. Other types pass through unchanged, or are dropped when
     * standardAnnotationsOnly is set.
     */
    private SequenceAnnotation normalizeAnnotation(SequenceAnnotation annotation, boolean standardAnnotationsOnly) {
        String t = annotation.getType();
        for(String s: List.of("FR1","FR2","FR3","FR4","CDR1","CDR2","CDR3")) {
            if(t.equals(s+"-IMGT")) {
                annotation.setType(s.substring(0, s.length() - 1));
                annotation.setName(s);
                return annotation;
            }
        }
        for(String s: List.of("V-REGION","D-REGION","J-REGION")) {
            if(t.equals(s)) {
                annotation.setType("gene");
                String allele = annotation.getQualifierValue("allele");
                int firstSpace = allele.indexOf(' ');
                if(firstSpace > 0) {
                    allele = allele.substring(firstSpace + 1);
                    int secondSpace = allele.indexOf(' ', firstSpace+1);
                    if(secondSpace > 0) {
                        allele = allele.substring(0, secondSpace);
                    }
                }
                annotation.setName(allele);
                return annotation;
            }
        }
        return standardAnnotationsOnly ? null : annotation;
    }

    // Returns a fixed sequence to prepend for TCR J-gene names, or an empty string for anything else.
    private String getGermlineSequence(String sequenceName) {
        if(sequenceName.startsWith("TRAJ")) {
            return "GGACAAAGCCTTGAGCAGCCCTCTGAAGTGACAGCTGTGGAAGGAGCCATTGTCCAGATAAACTGCACGTACCAGACATCTGGGTTTTATGGGCTGTCCTGGTACCAGCAACATGATGGCGGAGCACCCACATTTCTTTCTTACAATGCTCTGGATGGTTTGGAGGAGACAGGTCGTTTTTCTTCATTCCTTAGTCGCTCTGATAGTTATGGTTACCTCCTTCTACAGGAGCTCCAGATGAAAGACTCTGCCTCTTACTTCTGCGCTGTGAGAGA";
        } else if(sequenceName.startsWith("TRBJ")) {
            return "GATACTGGAATTACCCAGACACCAAAATACCTGGTCACAGCAATGGGGAGTAAAAGGACAATGAAACGTGAGCATCTGGGACATGATTCTATGTATTGGTACAGACAGAAAGCTAAGAAATCCCTGGAGTTCATGTTTTACTACAACTGTAAGGAATTCATTGAAAACAAGACTGTGCCAAATCACTTCACACCTGAATGCCCTGACAGCTCTCGCTTATACCTTCATGTGGTCGCACTGCAGCAAGAAGACTCAGCTGCGTATCTCTGCACCAGCAGCCAAGA";
        } else if(sequenceName.startsWith("TRGJ")) {
            return "TCTTCCAACTTGGAAGGGAGAACGAAGTCAGTCATCAGGCAGACTGGGTCATCTGCTGAAATCACTTGTGATCTTGCTGAAGGAAGTAACGGCTACATCCACTGGTACCTACACCAGGAGGGGAAGGCCCCACAGCGTCTTCAGTACTATGACTCCTACAACTCCAAGGTTGTGTTGGAATCAGGAGTCAGTCCAGGGAAGTATTATACTTACGCAAGCACAAGGAACAACTTGAGATTGATACTGCGAAATCTAATTGAAAATGACTTTGGGGTCTATTACTGTGCCACCTGGGACGGG";
        } else if(sequenceName.startsWith("TRDJ")) {
            return "GCCCAGAAGGTTACTCAAGCCCAGTCATCAGTATCCATGCCAGTGAGGAAAGCAGTCACCCTGAACTGCCTGTATGAAACAAGTTGGTGGTCATATTATATTTTTTGGTACAAGCAACTTCCCAGCAAAGAGATGATTTTCCTTATTCGCCAGGGTTCTGATGAACAGAATGCAAAAAGTGGTCGCTATTCTGTCAACTTCAAGAAAGCAGCGAAATCCGTCGCCTTAACCATTTCAGCCTTACAGCTAGAAGATTCAGCAAAGTACTTTTGTGCTCTTGGGGAACT";
        }
        return "";
    }

    private List<SequenceAnnotation> annotateSequence(String sequenceName, String sequence, boolean tcr, String species, AtomicBoolean isRevCom) throws IOException, DocumentImportException, DocumentOperationException {
        // the germline prefix is removed again from the resulting annotation intervals
        String germline = getGermlineSequence(sequenceName);
        // Intervals lying wholly before the prefix's end are dropped and the rest shift back by
        // its length. With a prefix of length L, the interval L+20..L+50 becomes 20..50.
        // Annotations left with no intervals are discarded.
        List<SequenceAnnotation> vQuestAnnotations = runVQuest(germline + sequence, tcr, species, isRevCom);
        List<SequenceAnnotation> usedAnnotations = new ArrayList<>();
        for(SequenceAnnotation annotation: vQuestAnnotations) {
            if(!germline.isEmpty()) {
                SequenceAnnotation adjustedAnnotation = annotation.copyWithoutIntervals();
                for(SequenceAnnotationInterval interval: annotation.getIntervals()) {
                    if(interval.getMaximumIndex() < germline.length()) {
                        continue;
                    }
                    SequenceAnnotationInterval interval_ = interval.offsetBy(-germline.length());
                    adjustedAnnotation.addInterval(interval_);
                }
                if(adjustedAnnotation.getNumberOfIntervals() > 0) {
                    usedAnnotations.add(adjustedAnnotation);
                }
            } else {
                usedAnnotations.add(annotation);
            }
        }
        return usedAnnotations;
    }

    private List<SequenceAnnotation> runVQuest(String sequence, boolean tcr, String species, AtomicBoolean isRevCom) throws IOException, DocumentImportException, DocumentOperationException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("inputType", "inline");
        // The sequence is sent inline as a single FASTA record, and plain-text detailed output is
        // requested.
        params.put("sequences", ">MySequence\n" + sequence.toString() + "\n");
        params.put("dv_IMGTAutomat", "true");
        params.put("resultType", "detailed");
        params.put("outputType", "text");
        params.put("species", species);
        params.put("receptorOrLocusType", tcr ? "TR" : "IG");
        params.put("dv_nbAlignedSequence", "5");
        if(tcr) {
            params.put("seqtype", "TCR");
        }
        BufferedReader reader = NextgenBiologicsDatabaseCreatorStep2.postWithRetry(new URL("https://www.imgt.org/IMGT_vquest/analysis"), params);
        StringBuilder genbankBuilder = new StringBuilder();
        boolean inAnnots = false;
        int fivePrimeTrimmed = 0;
        int threePrimeTrimmed = 0;
        String line;
        // Reads the whole response. A trimmed-count line overrides the earlier value. Lines after
        // the "Label ... Location/Qualifiers" header, up to the next blank line, are the feature
        // table. The header itself is not copied, because the flag is set after the append check.
        while(true) {
            line = reader.readLine();
            if(line == null) {
                break;
            }
            if(line.contains("of the complementary reverse sequence")) {
                isRevCom.set(true);
            }
            fivePrimeTrimmed = parseTrimmedCount(fivePrimeTrimmed, true, line);
            threePrimeTrimmed = parseTrimmedCount(threePrimeTrimmed, false, line);
            if(inAnnots) {
                if(line.isEmpty()) {
                    inAnnots = false;
                } else {
                    genbankBuilder.append(line).append("\n");
                }
            }
            if(line.startsWith("Label                     Location/Qualifiers")) {
                inAnnots = true;
            }
        }
        // Wraps the feature lines in fixed GenBank header text with an empty ORIGIN so the
        // platform's importers can parse them; exactly one sequence must come back.
        String genbank = "LOCUS       Heavy-1_Assembly         812 bp    DNA     linear   UNA 29-NOV-2021\n" +
                "KEYWORDS    .\n" +
                "SOURCE      \n" +
                "  ORGANISM  .\n" +
                "FEATURES             Location/Qualifiers\n" +
                genbankBuilder +
                "ORIGIN      \n";
        File file = FileUtilities.createTempFile("seq", ".gb", true);
        FileUtilities.writeTextToFile(file, genbank);
        List<AnnotatedPluginDocument> docs = PluginUtilities.importDocuments(file, ProgressListener.EMPTY);
        List<SequenceDocument> seqs = SequenceUtilities.getSequences(docs, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        if(seqs.size() != 1) {
            throw new IllegalStateException("got " + seqs.size() + " sequences");
        }
        SequenceDocument seq = seqs.get(0);
        List<SequenceAnnotation> annotations = seq.getSequenceAnnotations();
        // The service annotates the trimmed sequence, so intervals are shifted by the 5' trim
        // count, or by the 3' count for a reverse-complement hit. For example, a 5' trim of 4
        // turns 1..10 into 5..14.
        offsetAnnotations(annotations, isRevCom.get() ? threePrimeTrimmed : fivePrimeTrimmed);
        return annotations;
    }

    /**
     * Replaces each annotation's intervals in place with copies shifted by offset.
     */
    private void offsetAnnotations(List<SequenceAnnotation> annotations, int offset) {
        for(SequenceAnnotation a: annotations) {
            List<SequenceAnnotationInterval> offsetIntervals = new ArrayList<>();
            for(SequenceAnnotationInterval i: a.getIntervals()) {
                offsetIntervals.add(i.offsetBy(offset));
            }
            a.setIntervals(offsetIntervals);
        }
    }

    /**
     * Parses the count from a line such as "Nb of 5' trimmed-n: 12.", giving 12 after dropping the
     * final dot. Lines without the label return default_, so the last value seen carries forward.
     */
    private int parseTrimmedCount(int default_, boolean fivePrime, String line) {
        String prefix = "Nb of " + (fivePrime ? "5" : "3") + "' trimmed-n: ";
        if(line.contains(prefix)) {
            String sub = line.substring(prefix.length());
            if(sub.endsWith(".")) {
                sub = sub.substring(0, sub.length() - 1);
            }
            return Integer.parseInt(sub);
        }
        return default_;
    }
}
