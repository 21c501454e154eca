/*
 * Annotates antibody variable-domain sequences by running the external ANARCI command once per
 * selected numbering scheme and turning its CSV output into sequence annotations. generate merges
 * nucleotide and protein sequences into one list whose indexes become FASTA ids. runAnarci writes
 * that list to a temporary directory with writeFasta, runs ANARCI there, finds the per-chain CSV
 * files with findResultFiles and passes each one to parseResults. parseResults maps every numbered
 * residue back to sequence coordinates, adding one annotation per residue and, optionally, FR/CDR
 * region annotations chosen by classifyRegion. All schemes append into one shared map from
 * sequence index to annotations, which generate turns into one result per sequence.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.WindowsProcessUtilities;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

/**
 * Menu action under Annotate and Predict that accepts any number of nucleotide or protein
 * sequences; AnarciOptions supplies the settings and generate does the work.
 */
public class AnarciAnnotator extends SequenceAnnotationGenerator {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(
                "Biologics - Annotation via ANARCI", "").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE)
        };
    }


    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedPluginDocument, SelectionRange selectionRange) {
        return new AnarciOptions();
    }

    /**
     * Splits an ANARCI column label such as "52A" into its leading digits (52) and its insertion
     * code ("A"), then dispatches on scheme and chain; Martin reuses the Chothia boundaries. IMGT
     * and AHo ignore the chain, while Kabat, Chothia and Martin only handle "H" and "KL", so
     * chains "A" or "B" fall through to the exception. A label with no leading digit makes
     * parseInt throw NumberFormatException.
     */
    private String classifyRegion(String scheme, String chain, String position) {
        int i;
        for (i=0; i<position.length(); i++) {
            if (!Character.isDigit(position.charAt(i))) {
                break;
            }
        }
        int positionWithoutInsCode = Integer.parseInt(position.substring(0, i));
        String insertionCode = position.substring(i);
        if (scheme.equalsIgnoreCase("IMGT")){
            return classifyImgtRegion(positionWithoutInsCode);
        } else if (scheme.equalsIgnoreCase("AHo")) {
            return classifyAHoRegion(positionWithoutInsCode);
        } else if (scheme.equalsIgnoreCase("KABAT")) {
            if (chain.equalsIgnoreCase("H")) {
                return classifyKabatHRegion(positionWithoutInsCode);
            } else if (chain.equalsIgnoreCase("KL")) {
                return classifyKabatKLRegion(positionWithoutInsCode);
            }
        } else if (scheme.equalsIgnoreCase("chothia") || scheme.equalsIgnoreCase("martin")) {
            if (chain.equalsIgnoreCase("H")) {
                return classifyChothiaHRegion(positionWithoutInsCode, insertionCode);
            } else if (chain.equalsIgnoreCase("KL")) {
                return classifyChothiaKLRegion(positionWithoutInsCode);
            }
        }
        throw new UnsupportedOperationException("Unsupported scheme " + scheme + " chain " + chain);
    }

    /**
     * Each test is an inclusive upper bound checked in order, so 26-32 is CDR1, 50-52 is CDR2 and
     * 91-96 is CDR3; for example, 51 returns "CDR2". Insertion codes play no part here.
     */
    private String classifyChothiaKLRegion(int position) {
        if (position <= 25) {
            return "FR1";
        }
        if (position <= 32) {
            return "CDR1";
        }
        if (position <= 49) {
            return "FR2";
        }
        if (position <= 52) {
            return "CDR2";
        }
        if (position <= 90) {
            return "FR3";
        }
        if (position <= 96) {
            return "CDR3";
        }
        return "FR4";
    }

    /**
     * Same ordered upper-bound scheme, plus the insertion code at 52: 31 gives CDR1, 52 gives FR2,
     * 52A gives CDR2, and 100 gives CDR3.
     */
    private String classifyChothiaHRegion(int position, String insertionCode) {
        if (position <= 25) {
            return "FR1";
        }
        if (position <= 32) {
            return "CDR1";
        }
        // Position 52 itself is still FR2; its insertions (52A, ...) already belong to CDR2
        boolean is52WithoutInsertion = position == 52 && insertionCode.isEmpty();
        if (position <= 51 || is52WithoutInsertion) {
            return "FR2";
        }
        if (position <= 55) {
            return "CDR2";
        }
        if (position <= 95) {
            return "FR3";
        }
        if (position <= 101) {
            return "CDR3";
        }
        return "FR4";
    }

    /**
     * Kabat light chain: 24-34 is CDR1, 50-56 is CDR2 and 89-97 is CDR3, so 50 returns "CDR2" and
     * 98 returns "FR4".
     */
    private String classifyKabatKLRegion(int position) {
        if (position <= 23) {
            return "FR1";
        }
        if (position <= 34) {
            return "CDR1";
        }
        if (position <= 49) {
            return "FR2";
        }
        if (position <= 56) {
            return "CDR2";
        }
        if (position <= 88) {
            return "FR3";
        }
        if (position <= 97) {
            return "CDR3";
        }
        return "FR4";
    }

    /**
     * Kabat heavy chain: 31-35 is CDR1, 50-65 is CDR2 and 95-102 is CDR3; insertions such as 82A
     * share their base number's region.
     */
    private String classifyKabatHRegion(int position) {
        if (position <= 30) {
            return "FR1";
        }
        if (position <= 35) {
            return "CDR1";
        }
        if (position <= 49) {
            return "FR2";
        }
        if (position <= 65) {
            return "CDR2";
        }
        if (position <= 94) {
            return "FR3";
        }
        if (position <= 102) {
            return "CDR3";
        }
        return "FR4";
    }

    /**
     * AHo boundaries, independent of chain: 27-40 is CDR1, 58-67 is CDR2 and 107-137 is CDR3.
     */
    private String classifyAHoRegion(int position) {
        if (position <= 26) {
            return "FR1";
        }
        if (position <= 40) {
            return "CDR1";
        }
        if (position <= 57) {
            return "FR2";
        }
        if (position <= 67) {
            return "CDR2";
        }
        if (position <= 106) {
            return "FR3";
        }
        if (position <= 137) {
            return "CDR3";
        }
        return "FR4";
    }

    /**
     * IMGT boundaries, independent of chain: 27-38 is CDR1, 56-65 is CDR2 and 105-117 is CDR3; for
     * example, 30 returns "CDR1".
     */
    private String classifyImgtRegion(int position) {
        if (position <= 26) {
            return "FR1";
        }
        if (position <= 38) {
            return "CDR1";
        }
        if (position <= 55) {
            return "FR2";
        }
        if (position <= 65) {
            return "CDR2";
        }
        if (position <= 104) {
            return "FR3";
        }
        if (position <= 117) {
            return "CDR3";
        }
        return "FR4";
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedPluginDocument, SelectionRange selectionRange, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        AnarciOptions options = (AnarciOptions) _options;
        // Nucleotide sequences come first, then proteins, and a sequence's index in this combined
        // list is the id written to the FASTA file and the key that parseResults uses.
        List<SequenceDocument> sequences = new ArrayList<>(SequenceUtilities.getSequences(annotatedPluginDocument, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY));
        sequences.addAll(SequenceUtilities.getSequences(annotatedPluginDocument, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY));
        // Shared by every scheme run, so a sequence's list collects annotations from all selected
        // schemes.
        Map<Integer, List<SequenceAnnotation>> sequenceIndexToResultAnnotations = new LinkedHashMap<>();
        List<String> schemes = options.getSelectedSchemes();
        // One subtask per selected scheme; each ANARCI run reports into its own share of the
        // progress.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, schemes.size());
        for (String scheme: schemes) {
            compositeProgressListener.beginSubtask();
            this.runAnarci(sequences, scheme, options.speciesOption.getValueAsString(), options.isIncludeFrAndCdr(), compositeProgressListener, sequenceIndexToResultAnnotations);
        }


        // Every sequence gets a result in list order, and the result is empty when ANARCI matched
        // nothing or no scheme was selected.
        List<AnnotationGeneratorResult> result = new ArrayList<>();
        for (int i = 0; i < sequences.size(); i++) {
            AnnotationGeneratorResult current = new AnnotationGeneratorResult();
            List<SequenceAnnotation> resultAnnotations = sequenceIndexToResultAnnotations.get(i);
            if (resultAnnotations != null) {
                for (SequenceAnnotation resultAnnotation : resultAnnotations) {
                    current.addAnnotationToAdd(resultAnnotation);
                }
            }
            result.add(current);
        }
        return result;
    }

    private void runAnarci(List<? extends SequenceDocument> sequences, String scheme, String species, boolean includeFrAndCdr, ProgressListener progressListener, Map<Integer, List<SequenceAnnotation>> sequenceIndexToResultAnnotations) throws DocumentOperationException {
        File temp = null;
        try {
            // Each scheme gets a fresh directory holding the input, the outputs and, on Windows,
            // the captured streams; it is removed in the finally block.
            temp = FileUtilities.createTempDir(false);
            File tempFile = new File(temp, "input.fasta");
            File out = new File(temp, "out");
            writeFasta(sequences, tempFile);
            List<String> args = new ArrayList<>();
            args.add("ANARCI");
            args.add("-i");
            // Relative names work because ANARCI runs with the temporary directory as its working
            // directory.
            args.add("input.fasta");
            args.add("--outfile");
            args.add(out.getName());
            args.add("--csv");
            args.add("--use_species");
            args.add(species);
            args.add("--scheme");
            // The scheme goes to ANARCI in lower case; annotation types keep the original casing.
            args.add(scheme.toLowerCase());

            File stdoutFile = null;
            File stderrFile = null;
            // On Windows the command line is rewrapped so that standard output and error are
            // written to these files, which are then handed to execute.
            if (SystemUtilities.isWindows()) {
                stdoutFile = new File(temp, "stdout.txt");
                stderrFile = new File(temp, "stderr.txt");
                args = WindowsProcessUtilities.redirectOutputToFiles(args, false, stdoutFile, stderrFile);
            }
            ExecutionForOperation.OutputListenerThatNotifiesProgressListener execution = ExecutionForOperation.execute("ANARCI", args, Collections.emptyMap(), temp, progressListener, 1000000, null, null, stdoutFile, stderrFile);
            List<File> resultFiles = findResultFiles(out.getPath());
            // Missing output is only printed; this scheme then adds nothing and the remaining
            // schemes still run.
            if (resultFiles.isEmpty()) {
                String errorMessage = "ANARCI found no results: stdout" + execution.getStandardOut() + " stderr:" + execution.getStandardError();
                GeneralUtilities.println("ANARCI failed: " + errorMessage);
            }

            for (File resultFile: resultFiles) {
                this.parseResults(resultFile, sequenceIndexToResultAnnotations, scheme, sequences, includeFrAndCdr);
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } finally {
            if (temp != null) {
                FileUtilities.deleteDirectory(temp, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Reads one per-chain CSV: the header names the numbering columns, and each row is one input
     * record whose id encodes the sequence index and reading frame. Residues are walked in column
     * order while a 0-based sequence coordinate advances by one residue or one codon per non-gap
     * cell.
     */
    private void parseResults(File resultFile, Map<Integer, List<SequenceAnnotation>> sequenceIndexToResultAnnotations, String scheme, List<? extends SequenceDocument> sequences, boolean includeFrAndCdr) throws IOException, DocumentOperationException {
        String fileName = resultFile.getName();
        // Takes the chain from the file name between the first '_' and the first '.', so
        // "out_H.csv" yields "H" and "out_KL.csv" yields "KL".
        String chain = fileName.substring(fileName.indexOf('_') + 1, fileName.indexOf('.'));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(resultFile), StandardCharsets.UTF_8.newDecoder()))) {
            String headerLine = reader.readLine();
            if (headerLine == null) {
                throw new DocumentOperationException("No header line in results file");
            }
            List<String> header = Arrays.asList(headerLine.split(","));
            // Column "1" is taken as the first numbering column, and every column from there to
            // the end of the row is treated as a residue position.
            int positionsStartIndex = header.indexOf("1");
            int rangeStartIndex = header.indexOf("seqstart_index");
            String line;
            while ((line = reader.readLine()) != null) {
                Logs.info("line: " + line);
                List<String> data = Arrays.asList(line.split(","));
                String idAndframe = data.get(0);
                int underScoreIndex = idAndframe.indexOf('_');
                // An id such as "3_4" means sequence 3, frame 4, as written by writeFasta.
                int documentIndex = Integer.parseInt(idAndframe.substring(0, underScoreIndex));
                List<SequenceAnnotation> resultAnnotations = sequenceIndexToResultAnnotations.computeIfAbsent(documentIndex, integer -> new ArrayList<>());
                int frame = Integer.parseInt(idAndframe.substring(underScoreIndex + 1));
                // Frame 6 marks a protein record; frames 3-5 are reverse translations, and frame %
                // 3 is the codon offset.
                boolean protein = frame==6;
                boolean negativeStrand = !protein && frame>=3;
                int multiplier = negativeStrand ? -1 : 1;
                int offset = frame % 3;
                // Converts ANARCI's residue start into a 0-based nucleotide coordinate; for frame
                // 1 with seqstart_index 4 this gives 1 + 4*3 = 13. Proteins start at 0.
                int position = protein ? 0 : offset + Integer.parseInt(data.get(rangeStartIndex)) * 3;
                if (negativeStrand) {
                    // Reverse frames count from the 3' end. With length 100, frame 4 and start 0,
                    // the first codon's highest base is 100 - 1 - 1 = 98.
                    position = sequences.get(documentIndex).getSequenceLength() - 1 - position;

                }
                String currentRegion = "";
                int currentRegionStartPosition = position;
                // Last numeric label seen, used to spot non-consecutive numbering; starting at 0
                // means column "1" is not flagged.
                int lastValue = 0;
                for (int i = positionsStartIndex; i <data.size() ; i++) {
                    String header1 = header.get(i);
                    String aminoAcid = data.get(i);
                    // Gap cells add no annotation and do not advance the coordinate, so the next
                    // numbered residue after a skipped column is flagged as an insertion (for
                    // example 4 after 2).
                    if (aminoAcid.equalsIgnoreCase("-")) {
                        continue;
                    }
                    SequenceAnnotation aminoAcidAnnotation = new SequenceAnnotation(header1, "Anarci-" + scheme);
                    // 1-based codon span: forward position 13 gives 14..16, and reverse position
                    // 98 gives 97..99. Proteins get a single residue, position+1 on both ends.
                    aminoAcidAnnotation.addInterval(new SequenceAnnotationInterval(position + 1 + (negativeStrand ? -2 : 0), position + 1 + (negativeStrand || protein ? 0 : 2), SequenceAnnotationInterval.Direction.none));
                    aminoAcidAnnotation.addQualifier("Amino Acid", aminoAcid);
                    boolean isInsertion = false;
                    try {
                        int currentValue = Integer.parseInt(header1);
                        // Labels like "111A" fail parseInt and count as insertions; numeric labels
                        // count as insertions only when they do not follow the previous one by
                        // exactly 1.
                        isInsertion = currentValue!=lastValue + 1;
                        lastValue = currentValue;
                    } catch (NumberFormatException e) {
                        isInsertion = true;
                    }
                    if (isInsertion) {
                        aminoAcidAnnotation.addQualifier("Highlight", "true");
                    }
                    resultAnnotations.add(aminoAcidAnnotation);

                    if (!header1.isEmpty()) {
                        // With region derivation off, regionName and currentRegion both stay "",
                        // so no region annotation is ever produced.
                        String regionName = includeFrAndCdr ? classifyRegion(scheme, chain, header1) : "";
                        if (!regionName.equalsIgnoreCase(currentRegion)) {
                            if (!currentRegion.isEmpty()) {
                                // Closes the previous region when the name changes. The type drops
                                // the label's last character ("IMGT_FR", "IMGT_CDR"). The end,
                                // position - multiplier + 1, is the 1-based last base of the
                                // preceding residue: forward 16 for the next codon at 16, reverse
                                // 18 for the next codon at 16, and for proteins the previous
                                // residue.
                                SequenceAnnotation regionAnnotation = new SequenceAnnotation(currentRegion, scheme + "_" + currentRegion.substring(0, currentRegion.length() - 1));
                                regionAnnotation.addInterval(new SequenceAnnotationInterval(currentRegionStartPosition + 1, position - multiplier + 1));
                                resultAnnotations.add(regionAnnotation);
                            }
                            currentRegion = regionName;
                            currentRegionStartPosition = position;
                        }
                    }
                    // Moves one residue forward for proteins, three bases forward on the forward
                    // strand, or three bases backward on the reverse strand.
                    position+=(protein ? 1 : 3) * multiplier;
                }
                // After the loop, position is one residue past the last one, so the same end
                // formula closes the final region.
                if (!currentRegion.isEmpty()) {
                    SequenceAnnotation regionAnnotation = new SequenceAnnotation(currentRegion, scheme + "_" + currentRegion.substring(0, currentRegion.length() - 1));
                    regionAnnotation.addInterval(new SequenceAnnotationInterval(currentRegionStartPosition + 1, position - multiplier + 1));
                    resultAnnotations.add(regionAnnotation);
                }
            }
        }
    }

    /**
     * Writes each sequence as "index_frame": proteins use frame 6, nucleotides are translated
     * in frames 0-2 (forward) and 3-5 (reverse).
     */
    private void writeFasta(List<? extends SequenceDocument> sequences, File outFile) throws IOException {
        // Records are written in list order, so the index in each header matches the index used by
        // generate and parseResults.
        SafePrintWriter writer = new SafePrintWriter(new BufferedOutputStream(new FileOutputStream(outFile)));
        for (int i = 0; i < sequences.size(); i++) {
            SequenceDocument sequence = sequences.get(i);
            if (sequence instanceof AminoAcidSequenceDocument) {
                String name = i + "_6";
                writer.println(">" + name);
                writer.println(sequence.getSequenceString());
            } else {
                for (int frame = 0; frame < 6; frame++) {
                    boolean reverse = frame >= 3;
                    int offset = frame % 3;
                    // Reverse frames extract from the last base to the first, so frames 3-5 read
                    // the opposite strand. Frame % 3 supplies the same 0-2 translation offset that
                    // parseResults adds back.
                    SequenceExtractionUtilities.ExtractionOptions extractionOptions = reverse ? new SequenceExtractionUtilities.ExtractionOptions(sequence.getSequenceLength(), 1) : new SequenceExtractionUtilities.ExtractionOptions(1, sequence.getSequenceLength());
                    extractionOptions.setTranslation(GeneticCode.UNIVERSAL, offset, false, false);
                    SequenceDocument translated = SequenceExtractionUtilities.extract(sequence, extractionOptions);
                    String name = i + "_" + frame;
                    writer.println(">" + name);
                    assert translated != null;
                    writer.println(translated.getSequenceString());
                }
            }
        }
        writer.close();
    }


    /**
     * Settings for one run: the species passed to ANARCI, which schemes to run, and whether region
     * annotations are derived. Also lets callers force a single scheme through setSchemeFlags.
     */
    private static class AnarciOptions extends Options implements BiologicsCompareNumberingAnnotator.NumberingComparer {

        private final ComboBoxOption<OptionValue> speciesOption;
        private final BooleanOption imgtOption;
        private final BooleanOption kabatOption;
        private final BooleanOption chothiaOption;
        private final BooleanOption martinOption;
        private final BooleanOption ahoOption;
        private final BooleanOption includeFrAndCdrOption;
        OptionValue humanValue = new OptionValue("human", "Human");
        OptionValue mouseValue = new OptionValue("mouse", "Mouse");

        public AnarciOptions() {
            // Species defaults to human; its value string is passed to ANARCI's --use_species.
            this.speciesOption = addComboBoxOption("species", "Species", Arrays.asList(humanValue, mouseValue), humanValue);
            // Every scheme is on by default, so an untouched dialog runs ANARCI five times.
            this.imgtOption = addBooleanOption("IMGT", "IMGT", true);
            this.kabatOption = addBooleanOption("Kabat", "Kabat", true);
            this.chothiaOption = addBooleanOption("Chothia", "Chothia", true);
            this.martinOption = addBooleanOption("Martin", "Martin", true);
            this.ahoOption = addBooleanOption("AHo", "AHo", true);
            includeFrAndCdrOption = addBooleanOption("includeFrAndCdrAnnotations", "Derive FR and CDR annotations from ANARCI output numbers", true);
        }

        /**
         * The fixed order here (IMGT, Kabat, Chothia, Martin, AHo) is the order in which schemes
         * run and their annotations are appended.
         */
        public List<String> getSelectedSchemes() {
            List<String> schemes = new ArrayList<>();
            if (imgtOption.getValue()) {
                schemes.add("IMGT");
            }
            if (kabatOption.getValue()) {
                schemes.add("Kabat");
            }
            if (chothiaOption.getValue()) {
                schemes.add("Chothia");
            }
            if (martinOption.getValue()) {
                schemes.add("Martin");
            }
            if (ahoOption.getValue()) {
                schemes.add("AHo");
            }
            return schemes;
        }

        @Override
        public String getAnnotatorName() {
            return "Anarci";
        }

        @Override
        public boolean setSchemeFlags(NextgenBiologicsAnnotatorOptions.NumberingScheme scheme) {
            boolean isKabat = scheme.equals(NextgenBiologicsAnnotatorOptions.NumberingScheme.KABAT);
            boolean isChothia = scheme.equals(NextgenBiologicsAnnotatorOptions.NumberingScheme.CHOTHIA);
            boolean isImgt = scheme.equals(NextgenBiologicsAnnotatorOptions.NumberingScheme.IMGT);
            boolean isMartin = scheme.equals(NextgenBiologicsAnnotatorOptions.NumberingScheme.MARTIN);
            boolean isAho = scheme.equals(NextgenBiologicsAnnotatorOptions.NumberingScheme.AHO);
            this.kabatOption.setValue(isKabat);
            this.chothiaOption.setValue(isChothia);
            this.imgtOption.setValue(isImgt);
            this.martinOption.setValue(isMartin);
            this.ahoOption.setValue(isAho);
            return isKabat || isChothia || isImgt || isMartin || isAho;
        }

        public boolean isIncludeFrAndCdr() {
            return includeFrAndCdrOption.getValue();
        }
    }

    /**
     * Probes "<base>_KL.csv", "_H.csv", "_A.csv" and "_B.csv" in that order and keeps only the
     * files that exist, so the result may be empty.
     */
    private List<File> findResultFiles(String base) {
        List<String> chains = Arrays.asList("KL", "H", "A", "B");
        ArrayList<File> files = new ArrayList<>();
        chains.forEach(chain -> {
            File file = new File(base + "_" + chain + ".csv");
            if (FileUtilities.exists(file)) {
                files.add(file);
            }
        });
        return files;
    }

}
